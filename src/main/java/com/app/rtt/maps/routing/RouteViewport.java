/*
 * Frames a route on an osmdroid map. getBounds merges the route bounds with the start and
 * timeline-end points and widens the box to a minimum size. fit zooms the map to that box once the
 * view has a size.
 */
package com.app.rtt.maps.routing;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public final class RouteViewport {
  private static final int PADDING_DP = 24;
  private static final double MIN_HALF_SIZE_METERS = 75.0d;

  private RouteViewport() {
  }

  public static void fit(MapView mapView, BoundingBox routeBounds,
                         GeoPoint start, GeoPoint timelineEnd) {
    if (mapView == null) return;
    BoundingBox bounds = getBounds(routeBounds, start, timelineEnd);
    if (bounds == null) return;
    // Posted so the width and height are read after layout; a zero-sized view skips the zoom.
    // Padding is 24 dp but capped at a quarter of the smaller side: a 200 px side at density 3
    // asks for 72 and gets 50.
    mapView.post(() -> {
      int side = Math.min(mapView.getWidth(), mapView.getHeight());
      if (side <= 0) return;
      float density = mapView.getResources().getDisplayMetrics().density;
      int requested = Math.round(PADDING_DP * density);
      mapView.zoomToBoundingBox(bounds, true, Math.min(side / 4, requested));
    });
  }

  static BoundingBox getBounds(BoundingBox routeBounds,
                               GeoPoint start, GeoPoint timelineEnd) {
    // Without route bounds, start (or else timelineEnd) seeds a zero-size box.
    GeoPoint primary = start != null ? start : timelineEnd;
    if (routeBounds == null && primary == null) return null;

    double north = routeBounds != null ? routeBounds.getLatNorth() : primary.getLatitude();
    double south = routeBounds != null ? routeBounds.getLatSouth() : primary.getLatitude();
    double west = routeBounds != null ? routeBounds.getLonWest() : primary.getLongitude();
    double east = routeBounds != null ? routeBounds.getLonEast() : primary.getLongitude();
    // A box crossing the antimeridian is unwrapped: west 170 and east −170 become 170..190.
    if (east < west) east += 360d;

    for (GeoPoint point : new GeoPoint[]{start, timelineEnd}) {
      if (point == null) continue;
      north = Math.max(north, point.getLatitude());
      south = Math.min(south, point.getLatitude());
      // Shifts each point by whole turns to the copy nearest the box centre. With centre 180 and
      // point −175, (180+175)/360 rounds to 1, giving 185.
      double targetLongitude = ((west + east) / 2d - point.getLongitude()) / 360d;
      double longitude = point.getLongitude()
          + Math.rint(targetLongitude) * 360d;
      west = Math.min(west, longitude);
      east = Math.max(east, longitude);
    }

    double maxLatitude = MapView.getTileSystem().getMaxLatitude();
    double minLatitude = MapView.getTileSystem().getMinLatitude();
    double centerLatitude = Math.max(minLatitude,
        Math.min(maxLatitude, (north + south) / 2d));
    GeoPoint center = new GeoPoint(centerLatitude, (west + east) / 2d);
    // Converts 75 m north and east into degrees, so the final box spans at least about 150 m each
    // way around the centre.
    GeoPoint latitudeInset = center.destinationPoint(MIN_HALF_SIZE_METERS, 0d);
    GeoPoint longitudeInset = center.destinationPoint(MIN_HALF_SIZE_METERS, 90d);
    double latitudeHalf = Math.abs(latitudeInset.getLatitude() - center.getLatitude());
    double longitudeHalf = Math.abs(longitudeInset.getLongitude() - center.getLongitude());

    double minimumNorth = Math.max(minLatitude,
        Math.min(maxLatitude, Math.max(north, centerLatitude + latitudeHalf)));
    double minimumSouth = Math.min(maxLatitude,
        Math.max(minLatitude, Math.min(south, centerLatitude - latitudeHalf)));
    double minimumEast = Math.max(east, center.getLongitude() + longitudeHalf);
    double minimumWest = Math.min(west, center.getLongitude() - longitudeHalf);
    // cleanLongitude wraps the possibly unwrapped edges back into the normal longitude range.
    return new BoundingBox(
        minimumNorth,
        MapView.getTileSystem().cleanLongitude(minimumEast),
        minimumSouth,
        MapView.getTileSystem().cleanLongitude(minimumWest));
  }
}
