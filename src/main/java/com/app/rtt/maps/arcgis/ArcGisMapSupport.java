/*
 * Switches a MapView to ArcGIS satellite imagery with two label overlays on top, and turns those
 * labels on or off. configureSatelliteLayer posts its work to the view, replaces the tile provider
 * and adds or re-enables one overlay per label layer through ensureLabelsOverlay. setLabelsEnabled
 * toggles every label overlay at once.
 */
package com.app.rtt.maps.arcgis;

import android.content.Context;
import android.graphics.Color;

import com.lib.logger.Logger;

import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public final class ArcGisMapSupport {
    private static final String TAG = "ArcGisMapSupport";

    private ArcGisMapSupport() {
    }

    public static void configureSatelliteLayer(Context context, MapView map) {
        Logger.i(TAG, "Init ArcGIS tiles", true);
        // Null arguments are logged and nothing is posted.
        if (context == null || map == null) {
            Logger.e(TAG, "Error: context or mapView is null", true);
            return;
        }

        // The posted block changes the provider, zoom and overlays together on the view's thread.
        // The maximum zoom of 23 matches the sources' top level, and the zoom resets to 16 on
        // every call.
        map.post(() -> {
            ArcGisSatelliteTileSource tileSource = new ArcGisSatelliteTileSource();
            map.setTileProvider(new OnlineOnlyMapTileProvider(context, tileSource));
            map.setMaxZoomLevel(23d);
            map.getController().setZoom(16d);
            ensureLabelsOverlay(context, map, createBoundariesAndPlacesSource(), ArcGisLabelsOverlay.Layer.BOUNDARIES_AND_PLACES);
            ensureLabelsOverlay(context, map, createTransportationSource(), ArcGisLabelsOverlay.Layer.TRANSPORTATION);
            map.invalidate();
        });
    }

    public static void setLabelsEnabled(MapView map, boolean enabled) {
        if (map == null) {
            return;
        }
        // Applies to every ArcGisLabelsOverlay, whichever layer it carries.
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof ArcGisLabelsOverlay) {
                overlay.setEnabled(enabled);
            }
        }
        map.invalidate();
    }

    /**
     * The URL path is zoom/row/column. For example, z5 x17 y11 gives
     * ".../tile/5/11/17?blankTile=false".
     */
    private static OnlineTileSourceBase createBoundariesAndPlacesSource() {
        return new OnlineTileSourceBase("ESRI Boundaries and Places", 0, 23,
                256, ".png", new String[]{"https://services.arcgisonline.com/ArcGIS/rest/services/Reference/World_Boundaries_and_Places/MapServer/tile/"}) {
            @Override
            public String getTileURLString(long pMapTileIndex) {
                return getBaseUrl()
                        + MapTileIndex.getZoom(pMapTileIndex) + "/"
                        + MapTileIndex.getY(pMapTileIndex) + "/"
                        + MapTileIndex.getX(pMapTileIndex) + "?blankTile=false";
            }
        };
    }

    /**
     * Uses the same z/y/x path as the boundaries source, but without the blankTile query.
     */
    private static OnlineTileSourceBase createTransportationSource() {
        return new OnlineTileSourceBase("ESRI Labels", 0, 23,
                256, ".png", new String[]{"https://services.arcgisonline.com/ArcGIS/rest/services/Reference/World_Transportation/MapServer/tile/"}) {
            @Override
            public String getTileURLString(long pMapTileIndex) {
                return getBaseUrl()
                        + MapTileIndex.getZoom(pMapTileIndex) + "/"
                        + MapTileIndex.getY(pMapTileIndex) + "/"
                        + MapTileIndex.getX(pMapTileIndex);
            }
        };
    }

    /**
     * An existing overlay for the layer is re-enabled and kept, which undoes an earlier
     * setLabelsEnabled(false) and avoids stacking duplicates. A new overlay gets transparent
     * loading colours so that label tiles not yet loaded do not paint over the imagery.
     */
    private static void ensureLabelsOverlay(Context context, MapView map, ITileSource tileSource,
                                            ArcGisLabelsOverlay.Layer layer) {
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof ArcGisLabelsOverlay && ((ArcGisLabelsOverlay) overlay).isLayer(layer)) {
                overlay.setEnabled(true);
                return;
            }
        }

        ArcGisLabelsOverlay labels = new ArcGisLabelsOverlay(context, tileSource, layer);
        labels.setUseDataConnection(true);
        labels.setLoadingLineColor(Color.TRANSPARENT);
        labels.setLoadingBackgroundColor(Color.TRANSPARENT);
        map.getOverlays().add(labels);
    }
}
