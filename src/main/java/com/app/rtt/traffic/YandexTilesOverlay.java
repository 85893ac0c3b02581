package com.app.rtt.traffic;

import android.content.Context;
import android.graphics.Color;

import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.views.overlay.TilesOverlay;

/**
 * The traffic layer drawn over the map: tiles of the traffic service (TileUpdater's tile source)
 * with nothing painted where a tile has not loaded, so the map below stays visible.
 */
public class YandexTilesOverlay extends TilesOverlay {

    public YandexTilesOverlay(MapTileProviderBasic provider, Context context, int tileSize) {
        super(provider, context);
        setLoadingBackgroundColor(Color.TRANSPARENT);
        setLoadingLineColor(Color.TRANSPARENT);
    }
}
