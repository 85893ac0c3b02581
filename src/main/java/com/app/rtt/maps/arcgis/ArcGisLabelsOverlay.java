/*
 * A tiles overlay that draws one label layer from its own online-only provider. The Layer tag lets
 * callers find an existing overlay for a layer, which avoids adding a duplicate.
 */
package com.app.rtt.maps.arcgis;

import android.content.Context;

import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.views.overlay.TilesOverlay;

final class ArcGisLabelsOverlay extends TilesOverlay {

    enum Layer {
        BOUNDARIES_AND_PLACES,
        TRANSPORTATION
    }

    private final Layer layer;

    ArcGisLabelsOverlay(Context context, ITileSource tileSource, Layer layer) {
        super(new OnlineOnlyMapTileProvider(context, tileSource), context);
        this.layer = layer;
    }

    boolean isLayer(Layer candidate) {
        return layer == candidate;
    }
}
