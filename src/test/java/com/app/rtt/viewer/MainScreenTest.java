/*
 * Robolectric tests that drive Activity_Main, the manifest's launcher, against the server state
 * returned by AccountScreens.server(). Each test stores preferences, builds the activity through
 * the launch intent, then edits the server's state under its lock or taps views and drawer items,
 * and checks preferences, dialogs, the map's overlays and the intents the screen starts. Answers
 * are taken on other threads, so any check that depends on them goes through waitFor, while posted
 * main-looper work is drained with idle(). The activity's private fields and one private method
 * are reached by reflection. setUp gives each test a fresh server, and close tears down whatever
 * screen the test built.
 */
package com.app.rtt.viewer;

import static com.app.lgtlogin.AccountScreens.pref;
import static com.app.lgtlogin.AccountScreens.prefs;
import static com.app.lgtlogin.AccountScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import com.app.lgtlogin.AccountScreens;
import com.app.lgtlogin.Activity_LoginForm;
import com.app.rtt.journal.JournalActivity;
import com.app.rtt.journal.JournalFilter;
import com.app.rtt.payments.TariffChangeActivity;
import com.app.rtt.permissions.PermissionActivity;
import com.app.rtt.reports.MainReportActivity;
import com.app.rtt.settings.Activity_Settings;
import com.app.rtt.settings.DeviceActivity;
import com.app.rtt.settings.SetTopParamsActivity;
import com.app.rtt.deivcefragments.AddTrackerActivity;
import com.app.rtt.statobjects.StatObjectManageActivity;
import com.app.rtt.statobjects.StatObjectsViewModel;
import com.app.rtt.finances.FinanceActivity;
import com.app.rtt.payments.PaymentActivity;
import com.app.rtt.profile.ProfileActivity;
import com.app.rtt.traffic.YandexTilesOverlay;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lib.customtools.HttpTools;
import com.lib.topsheetbehavior.TopSheetBehavior;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.server.State;

/** The main screen from the manifest's launcher (the trackers on the map and their info card, the map's tools and layers, an external link, the account's state at start and its sign-out, and the drawer's settings, help, account, reports, journal and objects), then its rules. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Codes of alice's Car and Phone trackers on the server; CAR + ";" + PHONE is the stored
     * selection, with codes joined by semicolons.
     */
    private static final String CAR = "51234567890123456789012", PHONE = "51234567890123456789013";
    /**
     * The server's state, shared with the threads that answer requests, so the tests change it
     * only inside synchronized (state).
     */
    private State state;
    /**
     * Stays null until start runs; close() uses it to take the activity down through its
     * lifecycle.
     */
    private ActivityController<Activity_Main> screen;
    /**
     * The live activity; it is read again from screen after a recreation such as the language
     * change.
     */
    private Activity_Main main;

    @Before
    public void setUp() {
        // Each test edits its own fresh server state.
        state = AccountScreens.server();
        AccountScreens.forgetEarlierApplication();
    }

    @After
    public void close() {
        // A test that never calls start leaves screen null; otherwise pause, stop and destroy end
        // the activity and its polling before the next test.
        if (screen != null) screen.pause().stop().destroy();
    }

    /** The launcher as the home screen starts it, past the first start's screens. */
    private void start(Object... settings) {
        // Turns off the first start's flags so the language, country and description screens don't
        // open over the map; the caller's settings come after and can override these.
        prefs("first_alert", false, "first_request", false, "select_country_dialog", false);
        prefs(settings);
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails the test if the launch intent stops resolving to Activity_Main.
        assertEquals(Activity_Main.class.getName(), launcher.getComponent().getClassName());
        // setup() runs create, start, post-create, resume and visible, so the screen is already
        // resumed when start returns.
        screen = Robolectric.buildActivity(Activity_Main.class, launcher).setup();
        main = screen.get();
    }

    /** alice signed in with her Car and Phone shown, the Car current, once their positions are in. */
    private void alice(Object... settings) {
        // The caller's settings are stored first, so the sign-in values passed to start win for
        // any key both set.
        prefs(settings);
        start("pref_lgt_login", "alice", "pref_lgt_passwd", "alice-pass",
                "checked_items", CAR + ";" + PHONE, "pref_current_multiple_device", CAR);
        // Waits until the stored positions include the Phone and both trackers are drawn as type-1
        // items, so each test that uses alice() begins with the map filled.
        waitFor(() -> pref("multiple_device_position").contains(PHONE) && drawn(1).size() == 2);
    }

    private Object field(String name) throws ReflectiveOperationException {
        // getDeclaredField throws if the activity's field is renamed, and the caller then fails.
        Field field = Activity_Main.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(main);
    }

    private MapView map() throws ReflectiveOperationException {
        return (MapView) field("mMapView");
    }

    /**
     * Fires the menu item as a tap would, through the navigation menu's callback, then drains the
     * looper.
     */
    private void drawer(int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        idle();
    }

    private static void idle() {
        // Runs main-looper tasks that come due within the next half second of Robolectric's paused
        // clock; work on other threads needs waitFor instead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private Class<?> opened() {
        Intent next = shadowOf(main).getNextStartedActivity();
        // Gives null when nothing was started, Intent.class for an implicit intent with no
        // component (so classOf never sees a null component), otherwise the class of the target
        // activity.
        return next == null ? null : next.getComponent() == null ? Intent.class : classOf(next);
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // Turns a class that can't be loaded into a test failure instead of a checked
            // exception.
            throw new AssertionError(e);
        }
    }

    private static String dialogMessage() {
        // The message view of the most recently shown dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private void moveCar(double lat, int act, String gpslbs) {
        // The server reads the tracker's position on other threads, so the edit takes the state's
        // lock.
        synchronized (state) {
            JsonObject position = state.tracker(CAR).getAsJsonObject("position");
            position.addProperty("lat", lat);
            position.addProperty("act", act);
            position.addProperty("gpslbs", gpslbs);
        }
    }

    @Test
    public void selectedTrackersMoveWithThePolling() throws Exception {
        alice();
        moveCar(55.8, 2, "A");
        // the next poll, ten seconds on
        waitFor(() -> pref("multiple_device_position").contains("55.8"));
        // deviceModels holds the models the screen built from the latest position answer; only the
        // Car's latitude is checked.
        for (Object model : (java.util.List<?>) field("deviceModels"))
            if (((DeviceModel) model).getCode().equals(CAR)) assertEquals(55.8, ((DeviceModel) model).getLatitude(), 1e-9);
    }

    @Test
    public void theDeviceListLoadsAndReloadsAfterAddingATracker() {
        alice();
        // The device list is loaded in the background after sign-in.
        waitFor(() -> pref("pref_devices_list").contains("Phone"));
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.bottom_devices);
        idle();
        click(R.id.add_device_bottom_button);
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(AddTrackerActivity.class, classOf(add));
        // Hands the Bike to alice on the server, as a successful add would; the OK result must
        // then make the screen fetch the list again and store the Bike.
        synchronized (state) {
            JsonObject bike = state.tracker("51234567890123456789015");
            bike.addProperty("username", "alice");
        }
        shadowOf(main).receiveResult(add, Activity.RESULT_OK, null);
        waitFor(() -> pref("pref_devices_list").contains("Bike"));
    }

    @Test
    public void theInfoCardOfTheCurrentTracker() {
        alice();
        click(R.id.info_track_button);
        assertEquals(View.VISIBLE, main.findViewById(R.id.info_dialog_layout).getVisibility());
        assertEquals("Car", ((TextView) main.findViewById(R.id.device_name_text)).getText().toString());
        // 55.7512 is the Car's latitude as the card prints it.
        assertEquals("55.7512", ((TextView) main.findViewById(R.id.text_lat)).getText().toString());
    }

    @Test
    public void managingTrackersChoosesWhichShowAndTheCurrentOne() {
        alice();
        drawer(R.id.nav_device);
        Intent manage = shadowOf(main).getNextStartedActivity();
        assertEquals(DeviceActivity.class, classOf(manage));
        // the management screen leaves only the Phone shown
        prefs("checked_items", PHONE);
        // With only the Phone left in the selection, the OK result must move the current tracker
        // from the Car to the Phone.
        shadowOf(main).receiveResult(manage, Activity.RESULT_OK, null);
        idle();
        assertEquals(PHONE, pref("pref_current_multiple_device"));
    }

    @Test
    public void showAllThenCentreOnTheCurrentTracker() throws Exception {
        alice();
        drawer(R.id.nav_showall);
        BoundingBox shown = map().getBoundingBox();
        // Show-all must fit the box to both trackers' positions, the Car's being 55.7512, 37.5826.
        assertTrue(shown.contains(55.7512, 37.5826) && shown.contains(55.7601, 37.6452));
        // Moves the map far away first, so the centring on the Car can be seen.
        map().getController().setCenter(new org.osmdroid.util.GeoPoint(10.0, 10.0));
        click(R.id.btn_go_to_device);
        assertEquals(55.7512, map().getMapCenter().getLatitude(), 0.001);
        assertEquals(37.5826, map().getMapCenter().getLongitude(), 0.001);
    }

    @Test
    public void myLocationAsksForThePermissionFirst() throws Exception {
        alice();
        click(R.id.btn_find_me);
        Intent ask = shadowOf(main).getNextStartedActivity();
        // The first press doesn't locate yet: it starts PermissionActivity.
        assertEquals(PermissionActivity.class, classOf(ask));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(main).receiveResult(ask, Activity.RESULT_OK, null);
        // Once the permission is granted and the result comes back, self_location is stored as
        // true and the my-location overlay is on the map.
        assertTrue(PreferenceManagerHolder.bool("self_location"));
        assertTrue(map().getOverlays().contains((Overlay_MyLocation) field("myLocationoverlay")));
    }

    @Test
    public void theTrackerGoesToANavigatorApp() {
        alice();
        click(R.id.info_track_button);
        click(R.id.send_button_card);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the third entry, index 2, of the send dialog's list; the route test uses indices 0
        // and 1.
        shadowOf(choice.getListView()).performItemClick(2);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent geo = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The geo URI carries the Car's coordinates twice, with its name as the label.
        assertEquals("geo:55.7512,37.5826?q=55.7512,37.5826(Car)", geo.getData().toString());
    }

    @Test
    public void theRoadThenTheStraightLineFromMeToTheCurrentTracker() throws Exception {
        alice();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A GPS location 0.01 degree of latitude north of the Car, on the same longitude.
        Location me = new Location(LocationManager.GPS_PROVIDER);
        me.setLatitude(55.7612);
        me.setLongitude(37.5826);
        me.setTime(System.currentTimeMillis());
        TextView distance = main.findViewById(R.id.text_distance);
        // Choice 0 draws the road as the first overlay, with the id road_path; choice 1 draws the
        // straight line held in mPathOverlay, which has no id. Either line runs from the user's
        // location to the Car.
        for (int which = 0; which < 2; which++) {
            click(R.id.info_track_button);
            click(R.id.send_button_card);
            shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(which);
            // The location reaches the screen through the system LocationManager, whose shadow
            // delivers it.
            shadowOf(main.getSystemService(LocationManager.class)).simulateLocation(me);
            // 1.11 km, rounded up to one decimal; the road comes from another thread
            waitFor(() -> distance.getText().toString().equals("Distance: 1.2 km"));
            Polyline line = (Polyline) (which == 0 ? map().getOverlays().get(0) : field("mPathOverlay"));
            assertEquals(which == 0 ? "road_path" : null, line.getId());
            assertTrue(line.isVisible());
            assertEquals(55.7612, line.getActualPoints().get(0).getLatitude(), 1e-9);
            assertEquals(55.7512, line.getActualPoints().get(1).getLatitude(), 1e-9);
            // a second press on the card ends the route, and the next offers the choice again
            click(R.id.info_track_button);
            // Pressing send again on an active route ends it and hides the distance text.
            click(R.id.send_button_card);
            assertEquals(View.GONE, distance.getVisibility());
        }
    }

    @Test
    public void aLayerChosenInTheSheetReplacesTheMapTiles() throws Exception {
        alice();
        // Kept so the test can show that the tile source really changed.
        String before = map().getTileProvider().getTileSource().name();
        click(R.id.layer_button);
        RecyclerView layers = main.findViewById(R.id.tile_select_bottom_recycler_view);
        // A RecyclerView lays out no rows until measured and laid out; the tall layout gives rows
        // view holders that can be clicked.
        layers.measure(0, 0);
        layers.layout(0, 0, 1000, 3000);
        for (int i = 0; i < layers.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = layers.findViewHolderForAdapterPosition(i);
            TextView name = row == null ? null : row.itemView.findViewById(R.id.name_text);
            // Rows with no holder or no name view are skipped.
            if (name != null && name.getText().toString().equals("OpenTopoMap")) row.itemView.performClick();
        }
        idle();
        // OpenTopoMap is stored as layer 5, under the night or day key that matches the current
        // mode.
        assertEquals(5, PreferenceManagerHolder.integer(Commons.isNightMode(main) ? "map_param_night" : "map_param"));
        assertTrue(!before.equals(map().getTileProvider().getTileSource().name()));
    }

    @Test
    public void theCurrentUserLayersClearButtonStillAsksAfterAGroupAboveIsCollapsed() {
        // One user layer with id 14, made the current layer for both day and night.
        start("user_tiles", "[{\"id\":14,\"name\":\"Mine\",\"servers\":[\"https://tile.openstreetmap.org/\"]}]",
                "map_param", 14, "map_param_night", 14);
        click(R.id.layer_button);
        RecyclerView layers = main.findViewById(R.id.tile_select_bottom_recycler_view);
        layers.measure(0, 0);
        layers.layout(0, 0, 1000, 3000);
        // the list ends: offline group, MapsForge, user group, Mine (the current layer)
        int mine = layers.getAdapter().getItemCount() - 1;
        // The clear button is taken from the row before the collapse, the view the user already
        // sees.
        View clear = layers.findViewHolderForAdapterPosition(mine).itemView.findViewById(R.id.clear_button);
        // mine - 3 is the offline group's header; collapsing it shifts the rows below it, and the
        // clear button fetched earlier must still open the cache-clearing question.
        layers.findViewHolderForAdapterPosition(mine - 3).itemView.performClick();
        clear.performClick();
        idle();
        assertEquals(main.getString(R.string.map_clear_cache), dialogMessage());
    }

    @Test
    public void theTopSheetShowsTheCurrentTrackersParameters() {
        alice();
        // The sheet's grid of cards fills from the position answer on another thread.
        waitFor(() -> ((RecyclerView) main.findViewById(R.id.recyclerGrid)).getAdapter().getItemCount() > 0);
        // the toolbar shows the sheet of cards, and hides it
        TopSheetBehavior<?> sheet = TopSheetBehavior.from(main.findViewById(R.id.top_panel_sheet));
        click(R.id.toolbar);
        // The first tap on the toolbar brings the sheet to collapsed, the second hides it.
        assertEquals(TopSheetBehavior.STATE_COLLAPSED, sheet.getState());
        click(R.id.toolbar);
        assertEquals(TopSheetBehavior.STATE_HIDDEN, sheet.getState());
        click(R.id.top_item_params);
        // The params item opens SetTopParamsActivity.
        assertEquals(SetTopParamsActivity.class, opened());
    }

    @Test
    public void quickActionsOpenTheSettings() {
        alice();
        click(R.id.map_quick_actions_handle);
        click(R.id.map_quick_settings);
        assertEquals(Activity_Settings.class, opened());
    }

    @Test
    public void aNoteOfTheAccountIsShownOnce() {
        synchronized (state) {
            // A note with repeat 2 and period 0, added to alice's account info before the screen
            // starts so that the first answer already carries it.
            state.account("alice").getAsJsonObject("info").add("note", JsonParser.parseString(
                    "{\"id\":7,\"type\":1,\"app\":\"0\",\"repeat\":2,\"period\":0,\"text\":\"Maintenance tonight\"}"));
        }
        alice();
        // A showCount of 1 in notes_list shows that the first display was recorded.
        waitFor(() -> pref("notes_list").contains("\"showCount\":1"));
        Dialog note = ShadowDialog.getLatestDialog();
        assertTrue(note.isShowing());
        assertTrue(shows(note.getWindow().getDecorView(), "Maintenance tonight"));
    }

    /**
     * Depth-first search of the view tree for a TextView whose text is exactly the given one.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++)
            if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void theTrafficLayerTakesTheServicesLatestPicture() throws Exception {
        alice();
        // The traffic overlay is added to the map's overlay manager at start even while it is off.
        assertTrue(map().getOverlayManager().contains((YandexTilesOverlay) field("tiles_overlay_traffic")));
        // with the layer on, a poll asks the traffic service for its latest picture
        waitFor(() -> {
            // The overlay is switched on at each check of the wait, which ends once a poll has
            // stored traffic_timestamp.
            try {
                ((YandexTilesOverlay) field("tiles_overlay_traffic")).setEnabled(true);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            return !pref("traffic_timestamp").isEmpty();
        });
        org.osmdroid.tileprovider.MapTileProviderBase tiles = (org.osmdroid.tileprovider.MapTileProviderBase) field("tile_provider_traffic");
        String url = ((org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase) tiles.getTileSource())
                .getTileURLString(org.osmdroid.util.MapTileIndex.getTileIndex(10, 619, 320));
        // Tile 10/619/320 builds a URL ending in tm= and the stored timestamp, so the tiles come
        // from the picture the latest poll named.
        assertEquals("https://traffic.example/tiles?z=10&x=619&y=320&tm=" + pref("traffic_timestamp"), url);
    }

    @Test
    public void anExternalLinkIsShownOnTheMapOnlyWithinItsPeriod() {
        // A stored external link: the tracker's code goes into the URL, then the period's start
        // and stop.
        String link = "{\"code\":\"https://api.example/dv_%s.html\",\"valid\":true,\"start\":\"%s\",\"stop\":\"%s\"}";
        // the phone's copy of the Car's link has ended; the Bike's runs on
        start("pref_lgt_login", "alice", "pref_lgt_passwd", "alice-pass", "pref_current_multiple_device", CAR,
                "checked_items", CAR + ";700000000000000000000001;700000000000000000000002", "ext_links",
                "[" + String.format(link, "700000000000000000000001", "2020-01-01 00:00:00", "2020-01-02 00:00:00") + ","
                        + String.format(link, "700000000000000000000002", "2025-06-01 00:00:00", "2099-12-31 23:59:59") + "]");
        // Once the positions include the link whose period runs, the one whose period has ended
        // must be absent.
        waitFor(() -> pref("multiple_device_position").contains("\"code\":\"700000000000000000000002\""));
        assertTrue(!pref("multiple_device_position").contains("700000000000000000000001"));
    }

    @Test
    public void theInfoCardSendsACommandOfTheTrackersCollection() {
        synchronized (state) {
            // The Car gets a phone number, which the SMS intent must target.
            state.tracker(CAR).addProperty("phone", "+70001112233");
        }
        // A command collection for alice whose tracker list names the Car.
        alice("sms_collection_alice", "[{\"name\":\"Car set\",\"smsList\":[{\"name\":\"Status\",\"command\":\"STATUS#\"}],\"trackers\":[\"" + CAR + "\"]}]");
        click(R.id.info_track_button);
        ((com.google.android.material.tabs.TabLayout) main.findViewById(R.id.tabs)).getTabAt(6).select();
        RecyclerView commands = main.findViewById(R.id.sms_recycle);
        commands.measure(0, 0);
        commands.layout(0, 0, 1000, 2000);
        // The first row is the collection's one command.
        commands.getChildAt(0).findViewById(R.id.sms_card).performClick();
        Intent sms = shadowOf(main).getNextStartedActivity();
        // The command goes out as an smsto: intent to the Car's phone, with the command text in
        // sms_body.
        assertEquals("smsto:+70001112233", sms.getDataString());
        assertEquals("STATUS#", sms.getStringExtra("sms_body"));
    }

    @Test
    public void aBlockedAccountIsToldSoAtStart() {
        synchronized (state) {
            // The banned flag on the account must bring up the account_banned message at start.
            state.account("alice").addProperty("banned", true);
        }
        start("pref_lgt_login", "alice", "pref_lgt_passwd", "alice-pass",
                "checked_items", CAR, "pref_current_multiple_device", CAR);
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && main.getString(R.string.account_banned).equals(dialogMessage()));
    }

    @Test
    public void aWrongStoredPasswordAtStartOffersTheSignInForm() {
        // The stored password differs from the server's, so the sign-in at start is refused.
        start("pref_lgt_login", "alice", "pref_lgt_passwd", "old-pass",
                "checked_items", CAR, "pref_current_multiple_device", CAR);
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && main.getString(R.string.viewer_login_not_approved).equals(dialogMessage()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog's positive button leads to the sign-in form; other screens started before it
        // are skipped until Activity_LoginForm, which must carry start_from_settings.
        idle();
        Intent next;
        while ((next = shadowOf(main).getNextStartedActivity()) != null && classOf(next) != Activity_LoginForm.class) ;
        assertTrue(next.getBooleanExtra("start_from_settings", false));
    }

    @Test
    public void signingOutBringsBackTheDemoTracker() {
        alice();
        drawer(R.id.nav_name);
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class, classOf(profile));
        // the profile signs out: the credentials are gone when it returns
        prefs("pref_lgt_login", "", "pref_lgt_passwd", "");
        // The profile's result comes back with code 10004 once the credentials have been cleared.
        shadowOf(main).receiveResult(profile, 10004, new Intent());
        assertEquals("", pref("pref_lgt_login"));
        // After sign-out the selection is the demo code alone, with its trailing semicolon, and
        // the device list holds it.
        assertEquals("86456123453142658763587;", pref("checked_items"));
        assertTrue(pref("pref_devices_list").contains("86456123453142658763587"));
    }

    @Test
    public void languageAndThemeFromTheDrawersHeader() {
        start();
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        // The header's button opens the language panel.
        header.findViewById(R.id.floatingActionButton).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.lang_layout).getVisibility());
        click(R.id.ru);
        // Russian is stored as language 2 and the header shows RU.
        assertEquals("2", pref("pref_language"));
        assertEquals("RU", ((TextView) header.findViewById(R.id.header_language_code)).getText().toString());
        // the screen comes back in Russian: the drawer's items and the toolbar
        idle();
        main = screen.get();
        assertEquals("О приложении", item(R.id.nav_about).getTitle().toString());
        assertEquals("Просмотр GPS-трекеров", main.getTitle().toString());
        header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);

        boolean night = Commons.isNightMode(main);
        header.findViewById(R.id.day_night_button).performClick();
        // The day-night button flips the current mode: a night screen stores theme 0 and day mode,
        // a day screen stores 1 and night mode.
        assertEquals(night ? "0" : "1", pref("pref_theme"));
        assertEquals(night ? AppCompatDelegate.MODE_NIGHT_NO : AppCompatDelegate.MODE_NIGHT_YES,
                AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void theAboutDialogAndItsHiddenDomainSwitch() {
        start();
        drawer(R.id.nav_about);
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals("Version 3.5.0", ((TextView) about.findViewById(R.id.about_center)).getText().toString());
        // change_layout must open another dialog over the about one.
        about.findViewById(R.id.change_layout).performClick();
        assertTrue(ShadowDialog.getLatestDialog() != about);
        // ten taps on the icon within three seconds ask for the pincode of the other domain
        for (int i = 0; i < 10; i++) about.findViewById(R.id.icon).performClick();
        Dialog pincode = ShadowDialog.getLatestDialog();
        ((EditText) pincode.findViewById(R.id.edit_password)).setText("8430");
        // The pincode entered switches the stored domain to .ru.
        pincode.findViewById(R.id.passwd_sett_button).performClick();
        assertEquals(".ru", pref("pref_domain"));
    }

    @Test
    public void supportGetsAMailWithTheVersionAndLogin() {
        start();
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new android.content.pm.ActivityInfo();
        mail.activityInfo.packageName = "mail.example";
        mail.activityInfo.name = "Compose";
        // Registers a mail app for mailto: so the screen finds a handler for its letter.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mail);
        drawer(R.id.nav_send);
        // The screen starts a chooser, and the letter is the intent inside it.
        Intent letter = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@api.example", letter.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(letter.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("ver. 3.5.0"));
    }

    @Test
    public void accountGatesOfTheTariffItem() {
        // demo mode (no login), an observer's '*' login, an app password, an unconfirmed registration
        start();
        // With no login the tariff item only shows a toast.
        drawer(R.id.nav_tarif);
        assertEquals(main.getString(R.string.adddevice_answ_1003), ShadowToast.getTextOfLatestToast());
        // Each row holds the login key and its value, the app-password key and flag, the
        // registration-state key and value, and the name of the string the refusal must contain.
        String[][] gates = {{"pref_lgt_login", "alice*watch", "apppass", "0", "reg_state", "-1", "option_not_available"},
                {"pref_lgt_login", "alice", "apppass", "1", "reg_state", "-1", "option_not_available1"},
                {"pref_lgt_login", "alice", "apppass", "0", "reg_state", "2", "registration_not_finished"}};
        for (String[] gate : gates) {
            prefs(gate[0], gate[1], "pref_lgt_passwd", "alice-pass", gate[2], Integer.parseInt(gate[3]),
                    gate[4], Integer.parseInt(gate[5]));
            drawer(R.id.nav_tarif);
            // The expected message is looked up by its resource name, since the table holds
            // strings.
            assertTrue(dialogMessage().contains(main.getString(main.getResources().getIdentifier(gate[6], "string", main.getPackageName()))));
            // A refused gate starts no screen.
            assertEquals(null, opened());
        }
    }

    private android.view.MenuItem item(int id) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(id);
    }

    private JsonObject aliceInfo() {
        // Returns the server's own info object, so properties added to it change what the server
        // answers.
        synchronized (state) {
            return state.account("alice").getAsJsonObject("info");
        }
    }

    @Test
    public void theDrawersAccountItems() {
        alice();
        // The balance item appears once the account info has arrived.
        waitFor(() -> item(R.id.nav_balance).isVisible());
        // The titles join each label with the account's balance, 500.0 RUB, and its tariff,
        // Standard.
        assertEquals(main.getString(R.string.nav_account_balance) + " 500.0 RUB", item(R.id.nav_balance).getTitle().toString());
        assertEquals(main.getString(R.string.nav_account_tarif) + " Standard", item(R.id.nav_tarif).getTitle().toString());
        drawer(R.id.nav_balance);
        assertEquals(PaymentActivity.class, opened());
        drawer(R.id.nav_finance);
        assertEquals(FinanceActivity.class, opened());
        // the web account opens signed in by a one-time token, which a second visit can't reuse
        drawer(R.id.nav_site);
        // The token is fetched in the background before the browser intent starts.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        String page = shadowOf(main).getNextStartedActivity().getDataString();
        assertTrue(page.startsWith("https://api.example/index.php?&username=alice&apptoken="));
        // The first request with the page's URL must show alice's account, and the same URL a
        // second time the sign-in page.
        assertTrue(HttpTools.HttpsGetRequest(page, "test").contains("Web account of alice"));
        assertTrue(HttpTools.HttpsGetRequest(page, "test").contains("Sign in"));
    }

    @Test
    public void anAppPasswordIsAskedForAgainAfterTenMinutes() {
        // apppass 1 on the account makes the finances item ask for the password first.
        aliceInfo().addProperty("apppass", 1);
        alice();
        waitFor(() -> PreferenceManagerHolder.integer("apppass") == 1 && item(R.id.nav_finance).isVisible());
        drawer(R.id.nav_finance);
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((TextView) sheet.findViewById(R.id.pass_edit)).setText("alice-pass");
        sheet.findViewById(R.id.save_button).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(FinanceActivity.class, opened());
        // Once accepted, the password opens FinanceActivity and is kept in temp_pass_finance.
        assertEquals("alice-pass", pref("temp_pass_finance"));
        drawer(R.id.nav_finance);
        // A second visit inside the window reuses the kept password: no new sheet appears, and
        // FinanceActivity opens directly.
        assertEquals(sheet, ShadowDialog.getLatestDialog());
        assertEquals(FinanceActivity.class, opened());
        // Backdates temp_pass_time by 11 minutes, past the ten-minute window; commit writes it at
        // once.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putLong("temp_pass_time", System.currentTimeMillis() - 11 * 60 * 1000).commit();
        drawer(R.id.nav_finance);
        // Now a new sheet is showing, and nothing starts until it is answered.
        assertTrue(sheet != ShadowDialog.getLatestDialog() && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(null, opened());
    }

    @Test
    public void theAccountTakesTheAppsCountryAndCurrency() {
        // The app's country is set to Estonia while alice's account is in Russia.
        alice("pref_country", "ee");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(main.getString(R.string.country_change_account, "Estonia", "Russia"), dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Agreeing leads to the price in the new country, 5 EUR; the second agreement changes the
        // account, and the balance's title turns to EUR.
        waitFor(() -> dialogMessage().equals(main.getString(R.string.change_country_message_new_params, "5 EUR")));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> item(R.id.nav_balance).getTitle().toString().endsWith("5.0 EUR"));
        // The server's info now holds the country ee.
        assertEquals("ee", State.str(aliceInfo(), "country"));
    }

    @Test
    public void paymentGatesOfTheBalanceAndTariffItems() {
        // vis.pay 0 in the account info leaves the balance item disabled.
        aliceInfo().add("vis", JsonParser.parseString("{\"pay\":0}"));
        alice();
        waitFor(() -> item(R.id.nav_balance).isVisible());
        assertTrue(!item(R.id.nav_balance).isEnabled());
        // the balance's "+" takes the item's checks: an unconfirmed registration is refused
        prefs("reg_state", 2);
        click(R.id.account_balance_add_button);
        assertTrue(dialogMessage().contains(main.getString(R.string.registration_not_finished)));
        assertEquals(null, opened());
        // a hosting platform's account changes no tariff here
        prefs("reg_state", -1, "m_platform", "monitoring.fleetco.example");
        drawer(R.id.nav_tarif);
        assertEquals(null, opened());
    }

    @Test
    public void deviceStatusAndColourFollowThePositionAnswer() throws Exception {
        alice();
        // The Car's stored status is 1 and the Phone's 0.
        assertEquals(1, Commons.CheckDeviceStatus(Commons.GetDeviceData(main, 1, CAR), CAR));
        assertEquals(0, Commons.CheckDeviceStatus(Commons.GetDeviceData(main, 1, PHONE), PHONE));
        // getTrackerIconColor is private, so it is called by reflection: the Car's marker is
        // yellow and the Phone's blue.
        Method colour = Activity_Main.class.getDeclaredMethod("getTrackerIconColor", String.class);
        colour.setAccessible(true);
        assertEquals(MarkerFactory.TYPE_ICON_YELLOW, colour.invoke(main, CAR));
        assertEquals(MarkerFactory.TYPE_ICON_BLUE, colour.invoke(main, PHONE));
        // With act 1 on the server and the new position stored, the Car's marker must turn green.
        moveCar(55.8, 1, "A");
        waitFor(() -> pref("multiple_device_position").contains("55.8"));
        assertEquals(MarkerFactory.TYPE_ICON_GREEN, colour.invoke(main, CAR));
    }

    @Test
    public void anAnswerArrivingAfterThePollingStoppedIsDropped() throws Exception {
        alice();
        moveCar(55.8, 2, "A");
        // the poll is asked for, then the screen leaves before its answer is taken
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The pause comes before the answer is taken; after 1.5 s for the background answer and a
        // drained looper, the stored positions must still lack 55.8.
        screen.pause();
        Thread.sleep(1500);
        idle();
        assertTrue(!pref("multiple_device_position").contains("55.8"));
        // Resuming starts the polling again, and the new position then arrives.
        screen.resume();
        waitFor(() -> pref("multiple_device_position").contains("55.8"));
    }

    @Test
    public void aNoteKeepsToItsRepeatAndPeriodLimits() {
        synchronized (state) {
            state.account("alice").getAsJsonObject("info").add("note", JsonParser.parseString(
                    "{\"id\":7,\"type\":1,\"app\":\"0\",\"repeat\":2,\"period\":60,\"text\":\"Maintenance tonight\"}"));
        }
        long now = System.currentTimeMillis();
        // shown twice already: the repeat limit is reached
        alice("notes_list", "[{\"id\":7,\"showCount\":2,\"lastShowTime\":0}]");
        waitFor(this::navTarifShown);
        assertEquals(null, ShadowDialog.getLatestDialog());
        // Ends the first screen so a second can start with other notes_list values; @After then
        // closes the second.
        close();
        // shown once, a minute ago: the hour between shows has not passed
        alice("notes_list", "[{\"id\":7,\"showCount\":1,\"lastShowTime\":" + (now - 60_000) + "}]");
        waitFor(this::navTarifShown);
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    private boolean navTarifShown() {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_tarif).isVisible();
    }

    /** The titles of the map's items of that type (1 trackers, 2 stationary objects). */
    private List<String> drawn(int type) {
        try {
            // my_overlay holds both trackers and objects; GetItemType tells them apart.
            Overlay_DevicePoint overlay = (Overlay_DevicePoint) field("my_overlay");
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < overlay.size(); i++)
                if (overlay.getItem(i).GetItemType() == type) titles.add(overlay.getItem(i).getTitle());
            return titles;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The names of the stationary objects drawn on the map. */
    private String objectsDrawn() {
        // Names are joined by single spaces in the overlay's order.
        return String.join(" ", drawn(2));
    }

    @Test
    public void theObjectsPanelDrawsTheAccountsObjectsWithTheirIcons() throws Exception {
        alice();
        click(R.id.map_quick_actions_handle);
        click(R.id.map_quick_objects);
        RecyclerView panel = main.findViewById(R.id.stat_object_recycler_view);
        // The quick objects action opens the panel, which fills with alice's three objects from
        // the server.
        waitFor(() -> panel.getAdapter() != null && panel.getAdapter().getItemCount() == 3);
        ((CompoundButton) main.findViewById(R.id.statobject_onoff_switch)).setChecked(true);
        assertEquals("Home Office Warehouse", objectsDrawn());
        // The icons 1.png and 2.png are fetched in the background.
        waitFor(() -> StatObjectsViewModel.getImageFromPng(main, "1.png") != null && StatObjectsViewModel.getImageFromPng(main, "2.png") != null);
        // the refresh button takes the server's changes
        synchronized (state) {
            // The object named Home is renamed on the server, under its lock; the refresh must
            // redraw it as Garage.
            state.find("statobjects", "name", "Home").addProperty("name", "Garage");
        }
        click(R.id.stat_object_update_button);
        waitFor(() -> objectsDrawn().equals("Garage Office Warehouse"));
    }

    @Test
    public void theDrawerOpensReportsTheJournalAndTheObjectsShownOnTheMap() throws Exception {
        alice();
        drawer(R.id.nav_report);
        assertEquals(MainReportActivity.class, opened());
        drawer(R.id.nav_journal);
        Intent journal = shadowOf(main).getNextStartedActivity();
        assertEquals(JournalActivity.class, classOf(journal));
        prefs("journal_sort_type", 1);
        shadowOf(main).receiveResult(journal, Activity.RESULT_CANCELED, null);
        // After the cancelled result, JournalFilter reports sort type 0, not the 1 written while
        // the journal was open.
        assertEquals(0, new JournalFilter(main).getSortType());

        drawer(R.id.nav_statobj);
        Intent manager = shadowOf(main).getNextStartedActivity();
        assertEquals(StatObjectManageActivity.class, classOf(manager));
        // the manager's "show on the map" of the Warehouse, while objects are not shown; the result
        // comes on the way back, before the map resumes its polling (whose answer redraws the trackers alone)
        screen.pause().stop();
        shadowOf(main).receiveResult(manager, Activity.RESULT_OK, new Intent().putExtra("show_stat_object",
                "{\"id\":2,\"name\":\"Warehouse\",\"latitude\":55.74,\"longitude\":37.618}"));
        screen.start();
        waitFor(() -> objectsDrawn().equals("Warehouse"));
        idle();
        // The map centres on the Warehouse's coordinates.
        assertEquals(55.74, map().getMapCenter().getLatitude(), 0.001);
        assertEquals(37.618, map().getMapCenter().getLongitude(), 0.001);
        screen.resume();
    }

    @Test
    public void reportsJournalAndObjectsNeedTariff6OrAHostingAccount() {
        synchronized (state) {
            // alice's account moves to tariff 5.
            state.account("alice").getAsJsonObject("info").addProperty("tarid", 5);
        }
        alice();
        // Parallel arrays: each drawer item and the message it must show; agreeing then opens
        // TariffChangeActivity.
        int[] items = {R.id.nav_report, R.id.nav_journal, R.id.nav_statobj};
        int[] messages = {R.string.report_tarif_limit, R.string.report_tarif_limit, R.string.delete_tarif_error};
        for (int i = 0; i < items.length; i++) {
            drawer(items[i]);
            assertEquals(main.getString(messages[i]), dialogMessage());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(TariffChangeActivity.class, opened());
        }
        // With m_platform set, the same three items open their screens directly.
        prefs("m_platform", "monitoring.fleetco.example");
        drawer(R.id.nav_report);
        assertEquals(MainReportActivity.class, opened());
        drawer(R.id.nav_journal);
        assertEquals(JournalActivity.class, opened());
        drawer(R.id.nav_statobj);
        assertEquals(StatObjectManageActivity.class, opened());
    }

    /** The app's settings as the screen stores them. */
    private static final class PreferenceManagerHolder {
        /**
         * Reads the app's default shared preferences, where false stands for a missing key.
         */
        static boolean bool(String key) {
            return androidx.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean(key, false);
        }

        /**
         * A missing key reads as 0.
         */
        static int integer(String key) {
            return androidx.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt(key, 0);
        }
    }
}
