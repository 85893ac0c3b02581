package com.app.rtt.Geofences;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.app.rtt.viewer.R;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Polygon;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A transparent view laid over the map on which the user drags a geofence's rectangle: the touch
 * sets one corner and the finger the opposite one. The corners are kept as map coordinates, so the
 * rectangle stays in place while the map is rebuilt, and its size goes to the size text.
 * setNewZone writes the rectangle into the zone's polygon; resetZoneSet drops it.
 */
public class CustomPaintingSurface extends View {

    public enum Mode {
        Polygon
    }

    private MapView map;
    private TextView sizeTextView;
    private Mode mode;
    private Polygon geoZone;
    private GeoPoint device;
    // When set, the next draw starts from the zone's present rectangle
    private boolean firstDraw;
    // Two opposite corners, or null while nothing is drawn
    private GeoPoint[] rectangle;
    private final Paint devicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CustomPaintingSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        devicePaint.setColor(Color.BLUE);
    }

    public void init(MapView map) {
        this.map = map;
    }

    public void setSizeTextView(TextView sizeTextView) {
        this.sizeTextView = sizeTextView;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    /** The tracker's position, marked on the surface; null marks none. */
    public void setDevice(GeoPoint device) {
        this.device = device;
        invalidate();
    }

    public void setFirstDraw(boolean firstDraw) {
        this.firstDraw = firstDraw;
        invalidate();
    }

    public Polygon getGeoZone() {
        return geoZone;
    }

    public void setGeoZone(Polygon geoZone) {
        this.geoZone = geoZone;
        rectangle = null;
        invalidate();
    }

    /** The same zone in a polygon of a rebuilt map: the drawn rectangle stays. */
    public void rebindGeoZone(Polygon geoZone) {
        this.geoZone = geoZone;
        invalidate();
    }

    public GeoPoint[] snapshotRectangle() {
        return rectangle == null ? null : rectangle.clone();
    }

    public void restoreRectangle(GeoPoint[] rectangle) {
        this.rectangle = rectangle.clone();
        firstDraw = false;
        showSize();
        invalidate();
    }

    public void resetZoneSet() {
        rectangle = null;
        firstDraw = false;
        showSize();
        invalidate();
    }

    /** The drawn rectangle becomes the zone's polygon, corners clockwise from the north-west. */
    public void setNewZone() {
        if (rectangle == null || geoZone == null) return;
        BoundingBox box = BoundingBox.fromGeoPoints(Arrays.asList(rectangle));
        ArrayList<GeoPoint> points = new ArrayList<>();
        points.add(new GeoPoint(box.getLatNorth(), box.getLonWest()));
        points.add(new GeoPoint(box.getLatNorth(), box.getLonEast()));
        points.add(new GeoPoint(box.getLatSouth(), box.getLonEast()));
        points.add(new GeoPoint(box.getLatSouth(), box.getLonWest()));
        geoZone.setPoints(points);
        rectangle = null;
        map.invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (map == null || geoZone == null || mode != Mode.Polygon) return false;
        IGeoPoint point = map.getProjection().fromPixels((int) event.getX(), (int) event.getY());
        GeoPoint corner = new GeoPoint(point.getLatitude(), point.getLongitude());
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN || rectangle == null)
            rectangle = new GeoPoint[]{corner, corner};
        else
            rectangle[1] = corner;
        showSize();
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (map == null) return;
        if (firstDraw && geoZone != null) {
            firstDraw = false;
            if (!geoZone.getActualPoints().isEmpty()) {
                BoundingBox box = BoundingBox.fromGeoPoints(geoZone.getActualPoints());
                rectangle = new GeoPoint[]{new GeoPoint(box.getLatNorth(), box.getLonWest()),
                        new GeoPoint(box.getLatSouth(), box.getLonEast())};
            }
            showSize();
        }
        Projection projection = map.getProjection();
        if (device != null) {
            Point p = projection.toPixels(device, null);
            canvas.drawCircle(p.x, p.y, 12 * getResources().getDisplayMetrics().density, devicePaint);
        }
        if (rectangle != null && geoZone != null) {
            Point a = projection.toPixels(rectangle[0], null);
            Point b = projection.toPixels(rectangle[1], null);
            float left = Math.min(a.x, b.x), top = Math.min(a.y, b.y);
            float right = Math.max(a.x, b.x), bottom = Math.max(a.y, b.y);
            canvas.drawRect(left, top, right, bottom, geoZone.getFillPaint());
            canvas.drawRect(left, top, right, bottom, geoZone.getOutlinePaint());
        }
    }

    /** Width x height in metres, or nothing while no rectangle is drawn. */
    private void showSize() {
        if (sizeTextView == null) return;
        if (rectangle == null) {
            sizeTextView.setText("");
            return;
        }
        double width = rectangle[0].distanceToAsDouble(new GeoPoint(rectangle[0].getLatitude(), rectangle[1].getLongitude()));
        double height = rectangle[0].distanceToAsDouble(new GeoPoint(rectangle[1].getLatitude(), rectangle[0].getLongitude()));
        sizeTextView.setText(Math.round(width) + " x " + Math.round(height) + " " + getContext().getString(R.string.zone_measure));
    }
}
