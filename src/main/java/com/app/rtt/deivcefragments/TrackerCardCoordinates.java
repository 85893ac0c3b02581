/*
 * Decides whether a tracker's latitude and longitude can be shown. `isUsable` requires both values
 * to be present, finite and in range, the position packet to be anything but "S" in any case, and
 * the pair not to be one of three placeholder pairs. `isCachedUsable` applies the same checks to
 * stored values.
 */
package com.app.rtt.deivcefragments;

/** Geographic validation for tracker card coordinates. */
public final class TrackerCardCoordinates {
    private TrackerCardCoordinates() {
    }

    public static boolean isPlaceholder(double latitude, double longitude) {
        // A pair counts as a placeholder only when both coordinates equal the same one of these
        // values.
        return matchesPair(latitude, longitude, 0.123)
                || matchesPair(latitude, longitude, 1.1)
                || matchesPair(latitude, longitude, 1.1001);
    }

    private static boolean matchesPair(double latitude, double longitude, double expected) {
        // A tolerance of 1e-6 absorbs floating-point error instead of needing exact equality.
        return Math.abs(latitude - expected) < 0.000001
                && Math.abs(longitude - expected) < 0.000001;
    }

    public static boolean isCachedUsable(double latitude, double longitude) {
        // Marks both values present and passes packet "A" so that only the numeric checks apply.
        return isUsable(true, true, latitude, longitude, "A");
    }

    public static boolean isUsable(boolean hasLatitude,
                                   boolean hasLongitude,
                                   double latitude,
                                   double longitude,
                                   String positionPacket) {
        // A null packet passes, because `equalsIgnoreCase` returns false for null.
        return hasLatitude && hasLongitude
                && !Double.isNaN(latitude) && !Double.isNaN(longitude)
                && !Double.isInfinite(latitude) && !Double.isInfinite(longitude)
                && latitude >= -90.0 && latitude <= 90.0
                && longitude >= -180.0 && longitude <= 180.0
                && !"S".equalsIgnoreCase(positionPacket)
                && !isPlaceholder(latitude, longitude);
    }
}
