/*
 * Drives Activity_Main under Robolectric as alice against the test server's State, after moving
 * the Car's points and position to a day relative to today. Tests open tracks from the tracks
 * sheet, the drawer's track parameters and the info card. They then count the map overlays by id
 * prefix, inspect and play a track, delete points, clear the cache and the map, and check the
 * account period, notrack and tariff-type limits. Helpers find views depth-first, click by id,
 * confirm the latest dialog and open the info card and track panel. Every test must call start (or
 * a test that calls it) first, since the helpers read activity.
 */
package com.app.rtt.viewer;

import static com.app.lgtlogin.AccountScreens.pref;
import static com.app.lgtlogin.AccountScreens.prefs;
import static com.app.lgtlogin.AccountScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.lgtlogin.AccountScreens;
import com.app.rtt.trackstat.TrackStatFragment;
import com.app.rtt.trackstat.cache.TrackCacheStorage;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lib.customtools.CustomTools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayWithIW;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.LocalDate;

import standin.server.State;

/**
 * The tracks from alice's main screen against the stand-in, her Car's 41 points moved
 * to a day near today; then the rules: the account's period and notrack, the tariff-type gates.
 */
@RunWith(RobolectricTestRunner.class)
public class TracksTest {
    /**
     * Same Car id as the server's tracker key and the device preference values.
     */
    private static final String CAR = "51234567890123456789012";
    private State state;
    private ActivityController<Activity_Main> controller;
    private Activity_Main activity;

    /**
     * forgetEarlierApplication runs before each test, then a fresh server State is made.
     */
    @Before
    public void setUp() {
        AccountScreens.forgetEarlierApplication();
        state = AccountScreens.server();
    }

    /** The main screen signed in as alice (with the tariff type), the Car's day daysAgo days back. */
    private void start(int daysAgo, int tariff, String... info) {
        // Each point's and the position's "d" field is set to the ISO date daysAgo days back, so
        // the 41 points fall on yesterday when start(1, …) is used.
        String day = LocalDate.now().minusDays(daysAgo).toString();
        JsonObject car = state.tracker(CAR);
        for (JsonElement point : car.getAsJsonArray("track")) point.getAsJsonObject().addProperty("d", day);
        car.getAsJsonObject("position").addProperty("d", day);
        JsonObject account = state.account("alice").getAsJsonObject("info");
        account.addProperty("tartype", tariff);
        // info holds key/value pairs written into the account info: an odd length would index past
        // the end.
        for (int i = 0; i < info.length; i += 2) account.addProperty(info[i], info[i + 1]);
        // The preferences sign in as alice and make the Car the current and checked device.
        prefs("pref_lgt_login", "alice", "pref_lgt_passwd", "alice-pass", "first_alert", false,
                "select_country_dialog", false, "first_request", false, "pref_country", "ru", "pref_domain", ".com",
                "pref_current_multiple_device", CAR, "checked_items", CAR);
        controller = Robolectric.buildActivity(Activity_Main.class).setup();
        activity = controller.get();
        // Blocks until the activity has stored the requested tariff type and filled the device
        // list, so the tests start from a loaded account.
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(activity).getInt("tarif_type", 0) == tariff
                && !pref("pref_devices_list").isEmpty());
    }

    /**
     * Depth-first search that returns the view itself if it matches, or else the first match among
     * its children in order; it returns null when nothing matches.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private MapView map() {
        return find(activity.getWindow().getDecorView(), MapView.class);
    }

    /** The map's overlays whose id starts with prefix ("track": paths, "track_point_": points). */
    private int overlays(String prefix) {
        int count = 0;
        for (Overlay overlay : map().getOverlays())
            if (overlay instanceof OverlayWithIW && String.valueOf(((OverlayWithIW) overlay).getId()).startsWith(prefix)) count++;
        return count;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Opens the Car's info card on its tab. */
    private void infoCard(int tab) {
        // The click is repeated on each poll until the info card is visible, not made once.
        waitFor(() -> {
            click(R.id.info_track_button);
            return activity.findViewById(R.id.info_dialog_layout).getVisibility() == View.VISIBLE;
        });
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(tab).select();
    }

    private void tracksSheet() {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.bottom_tracks);
    }

    private void drawer(int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    private String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Picks the first track of the track menu: the track panel with its statistics and player. */
    private TrackStatFragment panel() {
        // Opens the track menu, picks item 0 from the ListView in the latest popup window, and
        // waits for the fragment tagged "trackfragment".
        click(R.id.track_info_button);
        ListView menu = find(shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("trackfragment") != null);
        return (TrackStatFragment) activity.getSupportFragmentManager().findFragmentByTag("trackfragment");
    }

    @Test
    public void yesterdaysTrackFromTheTracksSheet() {
        start(1, 3);
        tracksSheet();
        click(R.id.yestoday_layout);
        waitFor(() -> overlays("track_point_") == 41);
        // The paths add at least one overlay beyond the 41 points.
        assertTrue(overlays("track") > 41);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.track_card).getVisibility());
        // Loading the track also wrote a cache for the Car.
        assertTrue(TrackCacheStorage.getSize(activity, CAR) > 0);
    }

    @Test
    public void chosenDaysWithFiltersAndTheDaysWithData() throws ReflectiveOperationException {
        start(0, 3);
        drawer(R.id.nav_tracks);
        waitFor(() -> activity.findViewById(R.id.param_dialog_progress).getVisibility() == View.GONE);
        // The tracks sheet opens on today's date, and the private trackParams field holds one data
        // date, read by reflection.
        assertEquals(CustomTools.get_current_date(".", 1), ((TextView) activity.findViewById(R.id.t_date_text)).getText().toString());
        Field params = Activity_Main.class.getDeclaredField("trackParams");
        params.setAccessible(true);
        assertEquals(1, ((TrackPath.TrackParams) params.get(activity)).getDataDate().size());
        ((TabLayout) activity.findViewById(R.id.track_params_tab_layout)).getTabAt(1).select();
        click(R.id.t_scale_checkbox);
        click(R.id.track_params_save_track_button);
        waitFor(() -> overlays("track_point_") > 0);
        // With the box on tab 1 checked, saving draws 9 of the 41 points.
        assertEquals(9, overlays("track_point_"));
    }

    @Test
    public void wholeDayFromTheInfoCard() {
        start(0, 3);
        infoCard(1);
        click(R.id.save_track_button);
        waitFor(() -> overlays("track_point_") == 41);
    }

    @Test
    public void inspectAndPlayATrack() {
        yesterdaysTrackFromTheTracksSheet();
        click(R.id.track_loaded_button);
        RecyclerView tracks = activity.findViewById(R.id.track_select_bottom_recycler_view);
        // Robolectric does no layout pass on its own, and without measure and layout the adapter
        // position has no view holder to click.
        tracks.measure(0, 0);
        tracks.layout(0, 0, 500, 500);
        tracks.findViewHolderForAdapterPosition(0).itemView.performClick();
        TrackStatFragment panel = panel();
        assertEquals(41, panel.getPoints().size());
        assertTrue(((TextView) activity.findViewById(R.id.track_stat_text)).getText().toString().startsWith("Points: 41"));

        ((TabLayout) activity.findViewById(R.id.track_stat_tabs)).getTabAt(1).select();
        click(R.id.play_btn);
        waitFor(() -> overlaysWithId("play_point") == 1);
        click(R.id.stop_btn);
        assertEquals(0, overlaysWithId("play_point"));
    }

    private int overlaysWithId(String id) {
        int count = 0;
        for (Overlay overlay : map().getOverlays())
            if (overlay instanceof OverlayWithIW && id.equals(((OverlayWithIW) overlay).getId())) count++;
        return count;
    }

    @Test
    public void deleteTheLastPointThenTheDayAfterTheTrackerManager() {
        start(0, 3);
        infoCard(1);
        click(R.id.save_track_button);
        waitFor(() -> overlays("track_point_") == 41);
        drawer(R.id.nav_device);
        // Going to the tracker manager is simulated: the started intent is taken, the activity is
        // paused and stopped, RESULT_OK is delivered, and then it restarts.
        Intent manage = shadowOf(activity).getNextStartedActivity();
        controller.pause().stop();
        shadowOf(activity).receiveResult(manage, Activity.RESULT_OK, null);
        controller.restart().resume();
        infoCard(0);
        click(R.id.delete_button);
        yes();
        // The single delete is confirmed three ways: the server track drops to 40, the success
        // toast shows, and the map redraws 40 points.
        waitFor(() -> state.tracker(CAR).getAsJsonArray("track").size() == 40);
        waitFor(() -> activity.getString(R.string.del_ok_hint).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> overlays("track_point_") == 40);
        infoCard(0);
        click(R.id.deleteall_button);
        yes();
        // Deleting the whole day leaves the server track and the map's track overlays empty.
        waitFor(() -> state.tracker(CAR).getAsJsonArray("track").size() == 0 && overlays("track") == 0);
    }

    @Test
    public void cacheOfATrackerAndClearingTheMap() {
        yesterdaysTrackFromTheTracksSheet();
        tracksSheet();
        click(R.id.track_clear_bottom_button);
        assertEquals(0, overlays("track"));

        drawer(R.id.nav_tracks);
        ((TabLayout) activity.findViewById(R.id.track_params_tab_layout)).getTabAt(2).select();
        // Waits until the cache tab has shown a size other than "-" before clearing the current
        // tracker's cache.
        waitFor(() -> !((TextView) activity.findViewById(R.id.t_current_size_text)).getText().toString().equals("-"));
        click(R.id.t_clear_current_button);
        yes();
        waitFor(() -> !TrackCacheStorage.getDeviceDirectory(activity, CAR).exists());
    }

    @Test
    public void theAccountsPeriodAndNotrackStopTracks() {
        // With an account period of June 2025, the info card's date shows 30.06.2025, and saving
        // shows a toast without drawing any track.
        start(0, 3, "start", "2025-06-01 00:00:00", "stop", "2025-06-30 23:59:59");
        waitFor(() -> ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_tarif).isVisible());
        // the info card's day is held inside the account's period, so today's points are not drawn
        infoCard(1);
        assertEquals("30.06.2025", ((TextView) activity.findViewById(R.id.date_text)).getText().toString());
        click(R.id.save_track_button);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(0, overlays("track"));

        // Zeroed start and stop with notrack "1": the tracks menu shows the "not available"
        // dialog, and the parameter sheet stays hidden.
        start(0, 3, "start", "0000-00-00 00:00:00", "stop", "0000-00-00 00:00:00", "notrack", "1");
        waitFor(() -> ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_tarif).isVisible());
        drawer(R.id.nav_tracks);
        assertEquals(activity.getString(R.string.option_not_available), dialogMessage());
        assertEquals(BottomSheetBehavior.STATE_HIDDEN,
                BottomSheetBehavior.from(activity.findViewById(R.id.track_params_bottom_sheet)).getState());
    }

    @Test
    public void tariffTypeGates() {
        // picking dates, deleting points and the player need tariff type 3
        start(0, 4);
        infoCard(1);
        click(R.id.date_text);
        assertEquals(activity.getString(R.string.material_calendar_tarif), ShadowToast.getTextOfLatestToast());
        click(R.id.save_track_button);
        waitFor(() -> overlays("track_point_") == 41);
        infoCard(0);
        click(R.id.delete_button);
        assertEquals(activity.getString(R.string.delete_tarif_error), dialogMessage());
        assertEquals(41, state.tracker(CAR).getAsJsonArray("track").size());
        ShadowDialog.getLatestDialog().dismiss();
        panel();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.warning_text).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play_layout).getVisibility());
    }
}
