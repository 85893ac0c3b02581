/*
 * Small stand-in for the osmbonuspack library's RoadManager, written for this project (the
 * library is served by no registry here).
 */
package org.osmdroid.bonuspack.routing;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Polyline;

import java.util.ArrayList;

public abstract class RoadManager {

    /** Builds a route through the way points, in order. */
    public abstract Road getRoad(ArrayList<GeoPoint> waypoints);

    /** A map line along the road's route points. */
    public static Polyline buildRoadOverlay(Road road) {
        Polyline polyline = new Polyline();
        polyline.setPoints(road.mRouteHigh);
        return polyline;
    }
}
