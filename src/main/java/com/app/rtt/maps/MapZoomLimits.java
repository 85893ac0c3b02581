/*
 * Stops the map from zooming out beyond the level where tiles cover the view's diagonal, and
 * blocks vertical wrapping past the tile system's latitude bounds. install sets the limits once.
 * It then re-runs apply after every layout change and once after the view is first laid out,
 * because apply depends on the view's size.
 */
package com.app.rtt.maps;

import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;

public final class MapZoomLimits {

    private MapZoomLimits() {}

    public static void install(MapView mapView) {
        mapView.setVerticalMapRepetitionEnabled(false);
        mapView.setScrollableAreaLimitLatitude(MapView.getTileSystem().getMaxLatitude(),
                MapView.getTileSystem().getMinLatitude(), 0);
        mapView.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                apply(mapView));
        // Posting defers the first apply until the view has been measured. Before that, the width
        // and height are 0 and apply returns without doing anything.
        mapView.post(() -> apply(mapView));
    }

    /**
     * fitZoom is log2(diagonal / tileSize). For example, a 1080×1920 view with 256 px tiles has a
     * diagonal of about 2202.9 px, which gives log2(8.6), about 3.1. The minimum zoom is the
     * larger of that and the source's own minimum, capped at the map's maximum. A current zoom
     * below it is raised to it.
     */
    public static void apply(MapView mapView) {
        if (mapView == null || mapView.getWidth() <= 0 || mapView.getHeight() <= 0 || mapView.getTileProvider() == null) {
            return;
        }
        ITileSource source = mapView.getTileProvider().getTileSource();
        int tileSize = TileSystem.getTileSize();
        if (source == null || tileSize <= 0) {
            return;
        }
        double fitZoom = Math.log(Math.hypot(mapView.getWidth(), mapView.getHeight()) / tileSize) / Math.log(2.0);
        double minZoom = Math.max(source.getMinimumZoomLevel(), fitZoom);
        minZoom = Math.min(mapView.getMaxZoomLevel(), minZoom);
        mapView.setMinZoomLevel(minZoom);
        if (mapView.getZoomLevelDouble() < minZoom) {
            mapView.getController().setZoom(minZoom);
        }
    }
}
