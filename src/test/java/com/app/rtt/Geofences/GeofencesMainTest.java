/*
 * Runs Activity_Main under Robolectric with alice signed in against the shared server state, and
 * checks the geofence features end to end. These are the polygons on the osmdroid map, the zone
 * list in the drawer, drawn and quick zones, turning zones on and deleting them, power alerts, and
 * the gates for tariff, test trackers and restricted logins. signIn sets the startup flags and
 * makes CAR the current tracker among the checked CAR and PHONE. start builds the activity and
 * waits until its private zone and deviceModels fields, read by reflection, show loading is done.
 * Each test then compares the map and views with the zone records in the server state, and close
 * tears the activity down.
 */
package com.app.rtt.Geofences;

import static com.app.lgtlogin.AccountScreens.prefs;
import static com.app.lgtlogin.AccountScreens.waitFor;
import static com.app.rtt.Geofences.GeofencesTest.CAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.app.lgtlogin.AccountScreens;
import com.app.rtt.viewer.Activity_Main;
import com.app.rtt.viewer.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import standin.server.State;

/** The zones on the map screen with alice signed in and her Car as the current tracker. */
@RunWith(RobolectricTestRunner.class)
public class GeofencesMainTest {
    /**
     * The second checked tracker; loading zones for it gives result code 3.
     */
    private static final String PHONE = "51234567890123456789013";
    private State state;
    private ActivityController<Activity_Main> screen;
    private Activity_Main main;

    @Before
    public void signIn() {
        state = AccountScreens.server();
        AccountScreens.forgetEarlierApplication();
        prefs("pref_lgt_login", "alice", "pref_lgt_passwd", "alice-pass", "first_alert", false,
                "first_request", false, "select_country_dialog", false, "pref_hide_gezone", false,
                "checked_items", CAR + ";" + PHONE, "pref_current_multiple_device", CAR);
    }

    @After
    public void close() {
        // screen is still null when a test fails before start; otherwise the activity goes through
        // pause, stop and destroy.
        if (screen != null) screen.pause().stop().destroy();
    }

    private void start() {
        screen = Robolectric.buildActivity(Activity_Main.class).setup();
        main = screen.get();
        // The zones and the trackers' positions are loaded
        waitFor(() -> zone() != null && zone().getResultCode() != 0 && !((java.util.List<?>) field("deviceModels")).isEmpty());
    }

    /**
     * Reads a private Activity_Main field by reflection and turns any lookup or access failure
     * into an IllegalStateException.
     */
    private Object field(String name) {
        try {
            Field field = Activity_Main.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(main);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private GeoZone zone() {
        return (GeoZone) field("zone");
    }

    /** The zone drawn on the map under this title. */
    private Polygon polygon(String title) {
        // Only polygons with points count, so a polygon still on the map with an empty point list
        // is treated as not drawn.
        for (Overlay overlay : find(main.findViewById(R.id.viewer_mapview), MapView.class).getOverlays())
            if (overlay instanceof Polygon && title.equals(((Polygon) overlay).getTitle())
                    && !((Polygon) overlay).getActualPoints().isEmpty())
                return (Polygon) overlay;
        return null;
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Past the sheets' 400 ms delays. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Zone record of CAR in the given slot, or null when the server holds none.
     */
    private JsonObject storedZone(int num) {
        for (JsonObject item : state.objects("zones"))
            if (item.get("code").getAsString().equals(CAR) && item.get("num").getAsInt() == num) return item;
        return null;
    }

    /** The zone list from the drawer, filled once the zones are loaded. */
    private void zoneList() {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_signal, 0);
        // Either outcome ends the wait, so the same helper serves trackers whose zones are refused
        // and show sorry_layout.
        waitFor(() -> text(R.id.bmd_zone_name_text).equals("Office") || main.findViewById(R.id.sorry_layout).getVisibility() == View.VISIBLE);
    }

    /** Picks an item of the zone's popup menu by its title. */
    private void pick(int moreButton, String title) {
        main.findViewById(moreButton).performClick();
        // The popup's ListView is found by walking the latest popup window's views, and each item
        // whose title matches is clicked.
        ListView list = find(shadowOf(main.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).toString().equals(title)) list.performItemClick(null, i, i);
        // The idle lets the sheet opened by the menu item appear.
        idle();
    }

    /**
     * Depth-first search that returns the first view of the given type, the starting view
     * included, or null.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void zonesOfTheCurrentTrackerAreShownAndHidden() {
        start();
        waitFor(() -> polygon("Office") != null);
        assertNull(polygon("Warehouse")); // turned off
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.bottom_geozones);
        MaterialSwitch shown = main.findViewById(R.id.geozone_onoff_switch);
        assertTrue(shown.isChecked());
        // Switching off removes Office at once; switching back on redraws it only after a wait.
        shown.setChecked(false);
        assertNull(polygon("Office"));
        shown.setChecked(true);
        waitFor(() -> polygon("Office") != null);
    }

    @Test
    public void zoneListZoomsToAZone() {
        start();
        zoneList();
        // Before any action, the list shows the first row's alert as Email, the second as Off and
        // the third as Not created.
        assertEquals("Email", text(R.id.bmd_zone_alert_text));
        assertEquals("Off", text(R.id.bmd_zone_enable_text2));
        assertEquals("Not created", text(R.id.bmd_zone_name_text3));
        main.findViewById(R.id.bmd_zone1_layout).performClick();
        MapView map = find(main.findViewById(R.id.viewer_mapview), MapView.class);
        // The zoom is checked through the map's box: its north edge below 55.77, and the point
        // 55.76, 37.645 inside it.
        waitFor(() -> map.getBoundingBox().getLatNorth() < 55.77 && map.getBoundingBox().contains(55.76, 37.645));
    }

    @Test
    public void zoneIsDrawnOnTheMapAndSaved() {
        start();
        zoneList();
        // Creating from the third row's menu opens the sheet where the name and alert type are
        // typed.
        pick(R.id.bmd_more_button3, "Create geofence");
        ((TextView) main.findViewById(R.id.create_zone_text)).setText("Garage");
        ((TextView) main.findViewById(R.id.zone_alarm_type_spinner)).setText("Telegram");
        main.findViewById(R.id.zone_size_btn).performClick();
        idle();
        // The first time, the drawing help comes first
        main.findViewById(R.id.paint_help_close).performClick();
        CustomPaintingSurface surface = main.findViewById(R.id.paintingSurface);
        assertEquals(View.VISIBLE, surface.getVisibility());
        // A drag on the painting surface from (60,120) to (220,300) draws the zone, and the size
        // label then ends in " m".
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 60, 120, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 220, 300, 0));
        assertTrue(text(R.id.geozone_size).endsWith(" m"));
        main.findViewById(R.id.save).performClick();
        main.findViewById(R.id.zone_apply_button).performClick();
        // The record must exist with a type before its fields are read.
        waitFor(() -> storedZone(3) != null && storedZone(3).has("type"));
        JsonObject garage = storedZone(3);
        assertEquals("Garage", garage.get("name").getAsString());
        // The stored zone keeps the typed name, type 5, and a north edge above its south edge.
        assertEquals(5, garage.get("type").getAsInt());
        assertTrue(garage.get("north").getAsDouble() > garage.get("south").getAsDouble());
    }

    @Test
    public void quickZoneAroundTheTracker() {
        // The large preset made 500 m wide, 200 m high
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putFloat("h_500", 100f).commit();
        start();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.bottom_geozones);
        main.findViewById(R.id.quick_layout).performClick();
        idle();
        ((RadioButton) main.findViewById(R.id.zone_size_large)).setChecked(true);
        ((TextView) main.findViewById(R.id.zone_alert_spinner)).setText("SMS");
        // The custom-size button only starts the preset editor; the started activity is checked
        // but not run, so the stored sizes stay in force.
        main.findViewById(R.id.zone_size_custom_button).performClick();
        assertEquals(QuickZonePresetSettingsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.zone_bottom_create_button).performClick();
        waitFor(() -> storedZone(4) != null && storedZone(4).has("type"));
        JsonObject quick = storedZone(4);
        assertEquals("Yellow zone", quick.get("name").getAsString());
        // The quick zone lands in slot 4 as Yellow zone with type 3.
        assertEquals(3, quick.get("type").getAsInt());
        // 200 m from north to south, about 0.0018 degrees of latitude
        assertEquals(0.0018, quick.get("north").getAsDouble() - quick.get("south").getAsDouble(), 0.0001);
        waitFor(() -> polygon("Yellow zone") != null);
    }

    @Test
    public void zoneIsTurnedOnAndDeleted() {
        start();
        zoneList();
        pick(R.id.bmd_more_button2, "Turn on geofence");
        // Turning on the second zone sets alarm 1 in its record and its list text to On.
        waitFor(() -> storedZone(2).get("alarm").getAsInt() == 1 && "On".equals(text(R.id.bmd_zone_enable_text2)));

        pick(R.id.bmd_more_button, "Delete geofence");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deleting the first zone keeps its record but sets alarm 2, zeroes north and names it
        // Green zone again.
        waitFor(() -> storedZone(1).get("alarm").getAsInt() == 2
                && "The geofence was deleted".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, storedZone(1).get("north").getAsDouble(), 0);
        assertEquals("Green zone", storedZone(1).get("name").getAsString());
    }

    @Test
    public void trackerOnOffAlertsAreSaved() {
        start();
        main.findViewById(R.id.info_track_button).performClick();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(3).select();
        ((MaterialSwitch) main.findViewById(R.id.on_switch)).setChecked(true);
        ((TextView) main.findViewById(R.id.on_spinner)).setText("SMS");
        ((TextView) main.findViewById(R.id.time_text)).setText("20");
        main.findViewById(R.id.st_apply_btn_dlg).performClick();
        // The power block is read only once timeoff appears; choosing SMS gives typeon 3, and the
        // typed 20 is stored as timeoff.
        waitFor(() -> state.tracker(CAR).getAsJsonObject("power").has("timeoff"));
        JsonObject power = state.tracker(CAR).getAsJsonObject("power");
        assertEquals(1, power.get("turnon").getAsInt());
        assertEquals(3, power.get("typeon").getAsInt());
        assertEquals(2, power.get("turnoff").getAsInt());
        assertEquals(20, power.get("timeoff").getAsInt());
    }

    @Test
    public void tariffTypeFourLocksZonesOneToThree() {
        synchronized (state) {
            // The server tariff type 4 matches tarif_type 4 in preferences, and zone 4 Yard is
            // added for CAR with alarm 1.
            state.account("alice").getAsJsonObject("info").addProperty("tartype", 4);
            state.list("zones").add(JsonParser.parseString("{\"code\":\"" + CAR + "\",\"num\":4,\"name\":\"Yard\","
                    + "\"north\":55.752,\"west\":37.62,\"south\":55.748,\"east\":37.626,\"alarm\":1,\"type\":2}"));
        }
        prefs("tarif_type", 4);
        start();
        waitFor(() -> polygon("Yard") != null);
        assertNull(polygon("Office")); // drawn only at tariff type 3
        zoneList();
        main.findViewById(R.id.bmd_zone1_layout).performClick();
        assertEquals("Geofences are not available on the free tariff", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.bmd_more_button3).performClick();
        // The first row and the third row's menu each raise the free-tariff toast, two in all.
        assertEquals(2, ShadowToast.shownToastCount());
        // Zone 4 stays open: it zooms without a toast
        main.findViewById(R.id.bmd_zone4_layout).performClick();
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void zoneManagementGatesAndTheRefusedLoad() {
        // the Phone chosen on an earlier start, whose tracker list the app keeps
        start();
        // The first activity is destroyed before PHONE becomes current, so the second start loads
        // zones for PHONE.
        screen.pause().stop().destroy();
        prefs("pref_current_multiple_device", PHONE);
        start();
        // Result code 3 for PHONE is what the sorry text and zone_deny below reflect.
        assertEquals(3, zone().getResultCode());
        zoneList();
        assertEquals("This is not available for a test tracker", text(R.id.sorry_text));
        // The info card's zone tab shows the refusal (result 3)
        main.findViewById(R.id.info_track_button).performClick();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        assertEquals(View.VISIBLE, main.findViewById(R.id.zone_deny).getVisibility());

        // apppass 1 answers the zone list with a dialog; with apppass 0, a login containing "*"
        // gets the other message.
        prefs("apppass", 1);
        zoneList();
        assertEquals(main.getString(R.string.option_not_available1), dialogMessage());
        prefs("apppass", 0, "pref_lgt_login", "alice*watch");
        zoneList();
        assertEquals(main.getString(R.string.option_not_available), dialogMessage());
    }
}
