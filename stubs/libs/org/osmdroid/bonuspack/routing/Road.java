/*
 * Small stand-in for the osmbonuspack library's Road, written for this project (the library is
 * served by no registry here). Holds what the callers read of a computed route.
 */
package org.osmdroid.bonuspack.routing;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

public class Road {
    public static final int STATUS_OK = 0;
    /** The route could not be built, e.g. from fewer than two way points. */
    public static final int STATUS_INVALID = -1;

    public int mStatus = STATUS_INVALID;
    /** Points of the route line, in order. */
    public ArrayList<GeoPoint> mRouteHigh = new ArrayList<>();
    /** Length in kilometres. */
    public double mLength;
    /** Duration in seconds. */
    public double mDuration;
    public BoundingBox mBoundingBox;
}
