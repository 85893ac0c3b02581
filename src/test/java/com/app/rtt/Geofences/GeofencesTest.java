/*
 * Runs GeoZone against the server state set up by AccountScreens.server(), and runs
 * CustomPaintingSurface as a rectangle is drawn over an osmdroid MapView. Before each test, signIn
 * stores the login and password preferences. The load helper then fetches a tracker's zones and
 * blocks until the callback delivers a result code. The first test saves zones, alerts and tracker
 * settings and reads them back with a fresh GeoZone. The second checks the result codes for other
 * trackers, for a wrong password and for a stopped load. The third drags a rectangle and checks
 * the bounds GeoZone derives from the polygon the surface fills.
 */
package com.app.rtt.Geofences;

import static com.app.lgtlogin.AccountScreens.prefs;
import static com.app.lgtlogin.AccountScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.app.lgtlogin.AccountScreens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polygon;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** GeoZone against the stand-in server, and the painting surface's rectangle. */
@RunWith(RobolectricTestRunner.class)
public class GeofencesTest {
    /**
     * Tracker code for which the server answers with result code 1 and a zone 1 named Office.
     */
    static final String CAR = "51234567890123456789012";
    @Before
    public void signIn() {
        AccountScreens.server();
        // GeoZone requests take the credentials from these preferences, which is why
        // loadResultCodes can turn a load into result code 2 by rewriting only pref_lgt_passwd.
        prefs("pref_lgt_login", "alice", "pref_lgt_passwd", "alice-pass");
    }

    private GeoZone load(String code) {
        GeoZone zone = new GeoZone(RuntimeEnvironment.getApplication());
        // -1 means no answer yet. A one-element array lets the lambda hand the code back, because
        // captured locals must be effectively final.
        int[] result = {-1};
        zone.getZoneFromServer(code, res -> result[0] = res);
        // The loop polls until the callback has run. The code passed to the callback must equal
        // the one the zone object keeps afterwards.
        waitFor(() -> result[0] != -1);
        assertEquals(result[0], zone.getResultCode());
        return zone;
    }

    @Test
    public void zonesAndAlertsAreSavedAndLoadedBack() {
        GeoZone zone = load(CAR);
        assertEquals(1, zone.getResultCode());
        assertEquals("Office", zone.getZoneName1());
        // left/right are the latitudes (north, south), top/bottom the longitudes (west, east)
        GeoZone.ZoneD office = zone.getZone1();
        // North latitude and east longitude of zone 1, read through the axis mapping given in the
        // comment above.
        assertEquals(55.762, office.getLeft(), 1e-9);
        assertEquals(37.648, office.getBottom(), 1e-9);
        assertEquals(1, zone.getAlarmZoneOn1());
        assertEquals(2, zone.getAlarmZoneType1());
        // Zone 3 is empty on the server, so it reports not available until the test sets it.
        assertFalse(zone.getZone3().isAvailabe());

        // As the map screen saves: a new zone 3 with Telegram alerts, zone 1 deleted, tracker alerts
        zone.setZone3(new GeoZone.ZoneD(55.70, 37.50, 55.69, 37.52));
        zone.setZoneName3("Garage");
        zone.setAlarmZoneOn3(1);
        zone.setAlarmZoneType3(5);
        // The zone 3 built above has left 55.70 (north), top 37.50 (west), right 55.69 (south) and
        // bottom 37.52 (east), so after the reload getRight gives 55.69. The number 3 passed here
        // picks the slot that the bounds and name are saved into.
        zone.saveZone(CAR, 3, 1, zone.getZone3(), "Garage");
        // With all four bounds at 0, zone 1 comes back as not available after the reload, while
        // its alert setting 2 is still kept.
        zone.getZone1().set(0, 0, 0, 0);
        zone.setAlarmZoneOn1(2);
        zone.saveZone(CAR, 1, 1, zone.getZone1(), "Green zone");
        zone.setTrackerTurnOn(1);
        zone.setTrackerTurnOff(2);
        zone.setTrackerTypeOn(3);
        zone.setTrackerTimeOff(15);
        // The tracker on/off alert settings are written by a separate call, after the per-zone
        // saves.
        zone.saveAllSettings(CAR);

        // A new GeoZone object shows that the values came from the server and not from the first
        // object's fields.
        GeoZone again = load(CAR);
        assertEquals("Garage", again.getZoneName3());
        assertEquals(55.69, again.getZone3().getRight(), 1e-9);
        assertEquals(5, again.getAlarmZoneType3());
        assertFalse(again.getZone1().isAvailabe());
        assertEquals(2, again.getAlarmZoneOn1());
        assertEquals(1, again.getTrackerTurnOn());
        assertEquals(2, again.getTrackerTurnOff());
        assertEquals(3, again.getTrackerTypeOn());
        assertEquals(15, again.getTrackerTimeOff());
    }

    @Test
    public void loadResultCodes() {
        GeoZone zone = load(CAR);
        assertTrue(zone.getZone1().isAvailabe());
        // 3: a test tracker, or another account's tracker, has no geofences; nothing of Car stays
        int[] result = {-1};
        // The same object is reused here. A code-3 answer for another tracker clears the Office
        // zone and its name loaded earlier, so no zone from an earlier load survives.
        zone.getZoneFromServer("51234567890123456789013", res -> result[0] = res);
        waitFor(() -> result[0] != -1);
        assertEquals(3, zone.getResultCode());
        assertFalse(zone.getZone1().isAvailabe());
        assertEquals("", zone.getZoneName1());
        // Tracker of another account, which also yields result code 3.
        assertEquals(3, load("51234567890123456789015").getResultCode());
        prefs("pref_lgt_passwd", "wrong");
        // Only the password preference changed, and the load now answers with code 2.
        assertEquals(2, load(CAR).getResultCode());

        // A stopped load reports nothing; the next one does
        prefs("pref_lgt_passwd", "alice-pass");
        int[] stopped = {-1};
        zone.getZoneFromServer(CAR, res -> stopped[0] = res);
        // stopLoad runs right after the first request, so that request's callback must never fire.
        zone.stopLoad();
        // The result is reset so that the wait below sees only the second load's answer.
        result[0] = -1;
        zone.getZoneFromServer(CAR, res -> result[0] = res);
        waitFor(() -> result[0] == 1);
        // This is checked only after the second load has finished, which gives the stopped one
        // time to answer if it were going to.
        assertEquals(-1, stopped[0]);
    }

    @Test
    public void paintedRectangleGivesTheZoneBounds() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapView map = new MapView(activity);
        CustomPaintingSurface surface = new CustomPaintingSurface(activity, null);
        TextView size = new TextView(activity);
        FrameLayout frame = new FrameLayout(activity);
        // The map and the surface share the same 1000 x 1000 frame, so a surface pixel and a map
        // pixel map to the same coordinate.
        frame.addView(map, 1000, 1000);
        frame.addView(surface, 1000, 1000);
        activity.setContentView(frame);
        // Explicit measure and layout give the map a real size. The projection needs that size to
        // turn pixels into coordinates.
        frame.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        frame.layout(0, 0, 1000, 1000);
        map.getController().setZoom(15.0);
        map.getController().setCenter(new GeoPoint(55.76, 37.64));
        // The surface is bound to the map before the size label, the mode and the target polygon
        // are set.
        surface.init(map);
        surface.setSizeTextView(size);
        surface.setMode(CustomPaintingSurface.Mode.Polygon);
        Polygon polygon = new Polygon(map);
        // The surface writes the corners of the drawn rectangle into this polygon.
        surface.setGeoZone(polygon);

        // Dragged from the north-east corner to the south-west one
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 700, 200, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 500, 300, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 300, 500, 0));
        // The size label has the form "<width> x <height> m" in whole metres.
        assertTrue(size.getText().toString().matches("\\d+ x \\d+ m"));
        // Cancel leaves the zone's polygon as it was
        GeoPoint[] drawn = surface.snapshotRectangle();
        surface.resetZoneSet();
        surface.setNewZone();
        assertTrue(polygon.getActualPoints().isEmpty());
        surface.restoreRectangle(drawn);
        surface.setNewZone();

        assertTrue(polygon.getActualPoints().size() >= 4);
        GeoZone.ZoneD zone = new GeoZone(activity).getZoneFromPolygon(polygon);
        IGeoPoint northEast = map.getProjection().fromPixels(700, 200);
        IGeoPoint southWest = map.getProjection().fromPixels(300, 500);
        // left is the latitude at y=200, top the longitude at x=300, right the latitude at y=500,
        // and bottom the longitude at x=700.
        assertEquals(northEast.getLatitude(), zone.getLeft(), 1e-9);
        assertEquals(southWest.getLongitude(), zone.getTop(), 1e-9);
        assertEquals(southWest.getLatitude(), zone.getRight(), 1e-9);
        assertEquals(northEast.getLongitude(), zone.getBottom(), 1e-9);
        assertTrue(zone.isAvailabe());
        // A width of 400 px at zoom 15 is some hundreds of metres
        assertTrue(Integer.parseInt(size.getText().toString().split(" ")[0]) > 100);
    }
}
