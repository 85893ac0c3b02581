/*
 * Small stand-in for the osmbonuspack library's OSRMRoadManager, written for this project (the
 * library is served by no registry here). No routing server is reachable, so the road runs in
 * straight segments from way point to way point: its length is the sum of the great-circle
 * distances, its duration that length at a plain average speed.
 */
package org.osmdroid.bonuspack.routing;

import android.content.Context;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

public class OSRMRoadManager extends RoadManager {
    private static final double AVERAGE_SPEED_KMH = 50;

    public OSRMRoadManager(Context context, String userAgent) {
    }

    @Override
    public Road getRoad(ArrayList<GeoPoint> waypoints) {
        Road road = new Road();
        if (waypoints == null || waypoints.size() < 2) {
            return road;
        }
        road.mRouteHigh = new ArrayList<>(waypoints);
        double metres = 0;
        for (int i = 1; i < waypoints.size(); i++) {
            metres += waypoints.get(i - 1).distanceToAsDouble(waypoints.get(i));
        }
        road.mLength = metres / 1000;
        road.mDuration = road.mLength / AVERAGE_SPEED_KMH * 3600;
        road.mBoundingBox = BoundingBox.fromGeoPoints(waypoints);
        road.mStatus = Road.STATUS_OK;
        return road;
    }
}
