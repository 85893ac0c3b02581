/*
 * Switches a fixed colour matrix on or off for the base tiles overlay to give a night look.
 * invalidate redraws the map at once with or without the filter.
 */
package com.app.rtt.maps;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;

import org.osmdroid.views.MapView;

public final class NightMapTileFilter {

    /**
     * One filter instance is shared by every map. The last row leaves alpha unchanged, and each
     * colour row adds the same constant offset.
     */
    private static final ColorFilter FILTER = new ColorMatrixColorFilter(new float[]{
            0.4879f, -1.2155f, -0.1224f, 0f, 216.75f,
            -0.3621f, -0.3655f, -0.1224f, 0f, 216.75f,
            -0.3621f, -1.2155f, 0.7276f, 0f, 216.75f,
            0f, 0f, 0f, 1f, 0f
    });

    private NightMapTileFilter() {}

    public static void apply(MapView mapView, boolean enabled) {
        mapView.getOverlayManager().getTilesOverlay().setColorFilter(enabled ? FILTER : null);
        mapView.invalidate();
    }
}
