/*
 * Drives the tracker screens under Robolectric and checks what reaches the server `State` and the
 * default preferences. `signIn` writes the login, password, tariff and select limit before each
 * test. Each test then seeds or reads tracker objects in `state`, builds one of the device, add,
 * group or edit activities, and clicks its views and dialogs. Static helpers find fragments,
 * laid-out rows, the latest dialog and popup items, and idle the main looper after clicks so
 * posted work runs before the next check. `waitFor` polls until the server has the expected field,
 * and every touch of `state` is done inside `synchronized (state)`.
 */
package com.app.rtt.deivcefragments;

import static com.app.lgtlogin.AccountScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.app.lgtlogin.AccountScreens;
import com.app.rtt.deivcefragments.devicelist.MyTrackersFragment;
import com.app.rtt.settings.DeviceActivity;
import com.app.rtt.viewer.App_Application;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import standin.server.State;

/** Tracker management against the stand-in server, signed in as alice (tariff 6). */
@RunWith(RobolectricTestRunner.class)
public class TrackerManagementTest {
    /**
     * The 23-digit codes are the keys `state.tracker` uses, and the same text lands in
     * `checked_items`. `CAR_IMEI` is the value the edit activity is opened with for the car.
     */
    static final String CAR = "51234567890123456789012", PHONE = "51234567890123456789013",
            VAN = "51234567890123456789014", BIKE = "51234567890123456789015", CAR_IMEI = "356938035643809";
    /**
     * The Robolectric application shared by every activity and preference lookup in these tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;
    private State state;

    /**
     * Starts each test from a fresh application and server state. The commits are synchronous, so
     * activities built later read these values. Tests that need another tariff or login overwrite
     * them before building an activity.
     */
    @Before
    public void signIn() {
        AccountScreens.forgetEarlierApplication();
        state = AccountScreens.server();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("pref_lgt_login", "alice").putString("pref_lgt_passwd", "alice-pass")
                .putInt("tarid", 6).putInt("select_limit", 10).commit();
    }

    /**
     * Reads one property of a tracker as text through `State.str` while holding the lock.
     * `waitFor` lambdas call this repeatedly until the app's request has changed the value.
     */
    private String field(String code, String name) {
        synchronized (state) {
            return State.str(state.tracker(code), name);
        }
    }

    /**
     * Replaces the tracker's `viewers` array with one holding only the signed-in login, so the
     * tracker is listed on the friends page at position 1.
     */
    private void share(String code) {
        synchronized (state) {
            JsonArray viewers = new JsonArray();
            viewers.add("alice");
            state.tracker(code).add("viewers", viewers);
        }
    }

    /**
     * `setup()` takes the activity through create, start, resume and visible, so its fragments and
     * views exist on return.
     */
    private FragmentActivity devices() {
        return Robolectric.buildActivity(DeviceActivity.class,
                new Intent(app, DeviceActivity.class).putExtra("nocheck", false)).setup().get();
    }

    /**
     * Returns the first fragment of the type whose position argument matches. A fragment with no
     * arguments, or without a `position` key, matches any position. An `AssertionError` makes a
     * missing page fail the test directly.
     */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T page(FragmentActivity activity, Class<T> type, int position) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment) && (fragment.getArguments() == null || !fragment.getArguments().containsKey("position")
                    || fragment.getArguments().getInt("position") == position))
                return (T) fragment;
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** A list laid out tall enough for all its rows. */
    static RecyclerView list(View parent, int id) {
        // `findViewById` is generic here, so the result needs no cast.
        RecyclerView list = parent.findViewById(id);
        // The wait is for more than one item, not just any item, so a list holding only a single
        // header-like row is not taken as loaded.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1);
        // An exact 1000 by 20000 pixel layout makes the `RecyclerView` attach a child for every
        // row that fits. `row` only searches attached children, so rows past that height would not
        // be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 20000);
        return list;
    }

    /**
     * Called again after a sort is saved, so the list is measured and laid out anew with the new
     * order.
     */
    private RecyclerView trackers(FragmentActivity activity, int position) {
        return list(page(activity, MyTrackersFragment.class, position).getView(), R.id.device_recycleview);
    }

    /** The row whose name or group caption is text, or null. */
    static View row(RecyclerView list, String text) {
        // Only currently attached children are searched. For each child the `name_text` caption is
        // tried before `group_name_text`, and the first exact match is returned.
        for (int i = 0; i < list.getChildCount(); i++)
            for (int id : new int[]{R.id.name_text, R.id.group_name_text}) {
                TextView caption = list.getChildAt(i).findViewById(id);
                if (caption != null && caption.getText().toString().equals(text)) return list.getChildAt(i);
            }
        return null;
    }

    /**
     * The cast fails if the latest dialog is not an AppCompat `AlertDialog`.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Reads the standard message view of the dialog.
     */
    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Always acts on the most recently shown dialog. Idling runs the click's posted work, which
     * may show the next dialog that a following `press` then targets.
     */
    static void press(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an item of the popup menu open in its own window. */
    static void popupItem(int position) {
        // The popup menu has its own window, so the last root name is taken as the newest window.
        // The first `ListView` found in it is clicked with that item's own id.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        ListView items = find(windows.getRootView(names[names.length - 1]), ListView.class);
        items.performItemClick(null, position, items.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches depth-first, testing the view itself before its children in order. Returns `null`
     * when no view matches.
     */
    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    private void loadDeviceList() {
        // A one-element array lets the lambda store the task's answer, since lambdas can only
        // capture effectively final locals. `waitFor` then polls until the answer is non-null.
        String[] answer = new String[1];
        Commons.TaskUpdateDevicesList task = new Commons.TaskUpdateDevicesList(app);
        task.delegate = output -> answer[0] = output;
        task.run();
        waitFor(() -> answer[0] != null);
        // Storing the answer as `pref_devices_list` before building the edit or group screens puts
        // the list in the preferences those screens start with.
        prefs.edit().putString("pref_devices_list", answer[0]).commit();
    }

    /**
     * Loads the device list first, then opens the editor for the given IMEI in the `tracker`
     * extra.
     */
    private TrackerEditActivity editor(String imei) {
        loadDeviceList();
        return Robolectric.buildActivity(TrackerEditActivity.class,
                new Intent(app, TrackerEditActivity.class).putExtra("tracker", imei)).setup().get();
    }

    @Test
    public void trackerListShowsOwnAndFriendsTrackersSortsAndChoosesShownOnes() {
        // The shared Bike tracker should appear on the friends page alongside the sharing
        // account's caption.
        share(BIKE);
        FragmentActivity activity = devices();
        RecyclerView own = trackers(activity, 0);
        for (String name : new String[]{"No group", "Fleet", "Car", "Van", "Phone"})
            assertNotNull(name, row(own, name));
        // Ticking Car's show checkbox stores exactly its code as the chosen set.
        row(own, "Car").findViewById(R.id.show_item_checkbox).performClick();
        assertEquals(CAR, prefs.getString("checked_items", ""));
        View ownPage = page(activity, MyTrackersFragment.class, 0).getView();
        // Name sort with the down check saves `device_sort` as 1. In that order Van comes before
        // Car.
        ownPage.findViewById(R.id.name_radio).performClick();
        ownPage.findViewById(R.id.sort_down_check).performClick();
        ownPage.findViewById(R.id.save_button).performClick();
        assertEquals(1, prefs.getInt("device_sort", 0));
        own = trackers(activity, 0);
        assertTrue(own.getChildAdapterPosition(row(own, "Van")) < own.getChildAdapterPosition(row(own, "Car")));
        RecyclerView friends = trackers(activity, 1);
        assertNotNull(row(friends, "bob"));
        assertNotNull(row(friends, "Bike"));
    }

    /** Two test-drive trackers of a group are still ordered by the chosen field, either way. */
    @Test
    public void testDriveTrackersAreSortedAmongThemselves() {
        // Both trackers are marked `testdev`, so the check below covers ordering inside that
        // subset.
        synchronized (state) {
            state.tracker(CAR).addProperty("testdev", 1);
            state.tracker(VAN).addProperty("testdev", 1);
        }
        FragmentActivity activity = devices();
        View ownPage = page(activity, MyTrackersFragment.class, 0).getView();
        ownPage.findViewById(R.id.name_radio).performClick();
        ownPage.findViewById(R.id.sort_down_check).performClick();
        ownPage.findViewById(R.id.save_button).performClick();
        RecyclerView own = trackers(activity, 0);
        assertTrue(own.getChildAdapterPosition(row(own, "Van")) < own.getChildAdapterPosition(row(own, "Car")));
        // Switching to the up check and saving again reverses the pair.
        ownPage.findViewById(R.id.sort_up_check).performClick();
        ownPage.findViewById(R.id.save_button).performClick();
        own = trackers(activity, 0);
        assertTrue(own.getChildAdapterPosition(row(own, "Car")) < own.getChildAdapterPosition(row(own, "Van")));
    }

    @Test
    public void addedTrackerJoinsTheAccount() {
        FragmentActivity activity = devices();
        page(activity, MyTrackersFragment.class, 0).getView().findViewById(R.id.add_button).performClick();
        Activity add = Robolectric.buildActivity(AddTrackerActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // Input is only filled once the model spinner holds its two entries.
        waitFor(() -> ((Spinner) add.findViewById(R.id.model_spinner)).getCount() == 2);
        ((EditText) add.findViewById(R.id.imei_edit)).setText("864000000000099");
        ((EditText) add.findViewById(R.id.name_edit)).setText("Scooter");
        ((CheckBox) add.findViewById(R.id.test_check)).setChecked(true);
        ((CheckBox) add.findViewById(R.id.law_check)).setChecked(true);
        add.findViewById(R.id.add_button).performClick();
        // The activity finishes after the server answers. It returns `RESULT_OK` with the new IMEI
        // as an extra.
        waitFor(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertEquals("864000000000099", shadowOf(add).getResultIntent().getStringExtra("imei"));
        synchronized (state) {
            JsonObject tracker = state.tracker("864000000000099");
            assertEquals("Scooter", State.str(tracker, "devname"));
            assertEquals("1", State.str(tracker, "testdev"));
        }
    }

    @Test
    public void groupIsCreatedAndCleared() {
        loadDeviceList();
        // Mode 0 with id 0 opens the editor for a new group.
        Activity edit = Robolectric.buildActivity(GroupEditActivity.class, new Intent(app, GroupEditActivity.class)
                .putExtra("mode", 0).putExtra("id", 0)).setup().get();
        ((EditText) edit.findViewById(R.id.name_edit)).setText("Family");
        RecyclerView members = edit.findViewById(R.id.device_recycleview);
        // `measure(0, 0)` gives UNSPECIFIED specs in both directions, and the layout is then
        // forced to 1000 by 2000.
        members.measure(0, 0);
        members.layout(0, 0, 1000, 2000);
        // Car is not offered as a candidate; it already belongs to Fleet. Phone is offered and is
        // ticked.
        assertNull(row(members, "Car"));
        row(members, "Phone").findViewById(R.id.check_item).performClick();
        edit.findViewById(R.id.save_button).performClick();
        waitFor(edit::isFinishing);
        // The server is expected to answer with group id 2 for the new group.
        assertEquals(2, shadowOf(edit).getResultIntent().getIntExtra("newid", 0));
        assertEquals("Family", field(PHONE, "group_name"));

        FragmentActivity activity = devices();
        // The Fleet group's settings popup, item 1 and its confirmation clear the group. Both of
        // its trackers then go back to `group_id` "0".
        row(trackers(activity, 0), "Fleet").findViewById(R.id.settings_button).performClick();
        popupItem(1);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> field(CAR, "group_id").equals("0") && field(VAN, "group_id").equals("0"));
    }

    @Test
    public void friendsTrackerIsHiddenFromTheOwnList() {
        share(BIKE);
        FragmentActivity activity = devices();
        // Clicking a friend's tracker asks whether to hide it. After confirming, a message naming
        // the tracker appears.
        row(trackers(activity, 1), "Bike").findViewById(R.id.tracker_recycle).performClick();
        assertEquals(app.getString(R.string.hide_tracker_message), message(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> message(dialog()).equals(app.getString(R.string.tracker_manage_hidden_message, "Bike")));
        // The server's `hidden` array for the tracker then holds exactly the signed-in login.
        assertEquals("[\"alice\"]", state.tracker(BIKE).get("hidden").toString());
    }

    @Test
    public void disabledTrackerIsEnabledForTheRestOfTheMonth() {
        // Balance and tariff cost are stored as strings. The test expects 50000 against 15000 to
        // allow enabling; `disabledTrackerNeedsTheRestOfTheMonthsCost` expects -1 to refuse.
        prefs.edit().putString("balance", "50000").putString("tarcost", "15000").commit();
        FragmentActivity activity = devices();
        row(trackers(activity, 0), "Van").findViewById(R.id.tracker_recycle).performClick();
        assertEquals(app.getString(R.string.enable_tracker), message(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirming the enable dialog leads the server to set `enable` to "1".
        waitFor(() -> field(VAN, "enable").equals("1"));
    }

    @Test
    public void trialTrackerIsPaidForOrDeleted() {
        // Car becomes a trial tracker here so that the second half can delete it.
        synchronized (state) {
            state.tracker(CAR).addProperty("testdev", 1);
        }
        FragmentActivity activity = devices();
        row(trackers(activity, 0), "Phone").findViewById(R.id.tracker_recycle).performClick();
        // The first dialog's positive button leads to a payment dialog. That dialog's positive
        // button stays disabled until its checkbox is ticked.
        press(DialogInterface.BUTTON_POSITIVE);
        AlertDialog pay = dialog();
        assertFalse(pay.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((CheckBox) pay.findViewById(R.id.check_item)).setChecked(true);
        press(DialogInterface.BUTTON_POSITIVE);
        // Both conditions are needed: `testdev` is cleared on the server, and a new dialog has
        // replaced the payment one.
        waitFor(() -> field(PHONE, "testdev").equals("0") && dialog() != pay);
        assertEquals("35000", State.str(state.account("alice").getAsJsonObject("info"), "balance"));

        row(trackers(activity, 0), "Car").findViewById(R.id.tracker_recycle).performClick();
        // For Car the negative button is pressed first. The next dialog's positive button then
        // deletes the tracker, and a success toast follows.
        press(DialogInterface.BUTTON_NEGATIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> state.tracker(CAR) == null);
        waitFor(() -> app.getString(R.string.del_tacker_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void editedNameGroupPhoneAndServerReachTheServer() {
        // Two server entries. With the spinner at position 1, the command sent carries the third
        // element of the second entry.
        App_Application.getInstance().setServers("{\"servers\":[[1,\"Europe\",\"gps-eu.example\",\"eu\"],[2,\"Russia\",\"gps-ru.example\",\"ru\"]]}");
        TrackerEditActivity activity = editor(CAR_IMEI);
        View main = page(activity, TrackerMainFragment.class, 0).getView();
        waitFor(() -> ((Spinner) main.findViewById(R.id.model_spinner)).getCount() == 2);
        ((EditText) main.findViewById(R.id.name_edit)).setText("Car 2");
        ((EditText) main.findViewById(R.id.phone_edit)).setText("+79001234567");
        ((Spinner) main.findViewById(R.id.group_spinner)).setSelection(0);
        ((Spinner) main.findViewById(R.id.server_spinner)).setSelection(1);
        // Idling lets the spinners' selection listeners run before save reads them.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.save_button).performClick();
        waitFor(() -> shadowOf(activity).getResultCode() == Activity.RESULT_OK);
        assertEquals("Car 2", field(CAR, "devname"));
        // The phone is stored without the leading plus. Group position 0 gives `group_id` "0",
        // while Van keeps group 1.
        assertEquals("79001234567", field(CAR, "phone"));
        assertEquals("0", field(CAR, "group_id"));
        assertEquals("1", field(VAN, "group_id"));
        assertEquals("server gps-ru.example", field(CAR, "command"));
    }

    @Test
    public void correctionsRetransmissionMemoAndSimReachTheServer() {
        // The settings page is fragment position 1 of the editor.
        View settings = page(editor(CAR_IMEI), TrackerSettingsFragment.class, 1).getView();
        ((EditText) settings.findViewById(R.id.time_edit)).setText("2");
        ((EditText) settings.findViewById(R.id.rserver_edit)).setText("relay.example");
        ((EditText) settings.findViewById(R.id.rport_edit)).setText("5000");
        ((EditText) settings.findViewById(R.id.rimei_edit)).setText("700100");
        ((EditText) settings.findViewById(R.id.memo_edit)).setText("spare key");
        ((EditText) settings.findViewById(R.id.sim1_num_edit)).setText("79000000001");
        settings.findViewById(R.id.save_button).performClick();
        // Memo and relay host are each awaited, then the remaining fields are checked. A time
        // entered as "2" is stored as "2.0".
        waitFor(() -> field(CAR, "memo").equals("spare key"));
        waitFor(() -> field(CAR, "rhost").equals("relay.example"));
        assertEquals("2.0", field(CAR, "ktime"));
        assertEquals("5000", field(CAR, "rport"));
        assertEquals("700100", field(CAR, "rimei"));
        assertEquals("79000000001", field(CAR, "sim1num"));
    }

    @Test
    public void disconnectingRetransmissionSendsTheFirstProtocol() {
        synchronized (state) {
            // Starts the car with retransmission set up, using protocol "3", a host and a port.
            state.tracker(CAR).addProperty("rprotocol", "3");
            state.tracker(CAR).addProperty("rhost", "relay.example");
            state.tracker(CAR).addProperty("rport", "5000");
        }
        // As on a device, a spinner reports a new selection only after its next layout.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // The property is cleared in `finally`, so later tests get the default spinner behaviour
        // even if this one fails.
        try {
            View settings = page(editor(CAR_IMEI), TrackerSettingsFragment.class, 1).getView();
            settings.findViewById(R.id.disconnect_button).performClick();
            press(DialogInterface.BUTTON_POSITIVE);
            // After confirming the disconnect, the server's host is emptied and `rprotocol`
            // becomes "2".
            waitFor(() -> field(CAR, "rhost").isEmpty());
            assertEquals("2", field(CAR, "rprotocol"));
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }

    @Test
    public void friendsWhoSeeTheTrackerAreChosen() {
        // Page 2 of the pager holds the friends fragment. Idling lets the pager create it before
        // `page` looks it up.
        TrackerEditActivity activity = editor(CAR_IMEI);
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        View friends = page(activity, TrackerFriendFragment.class, 2).getView();
        RecyclerView names = list(friends, R.id.friend_recycle);
        // A login already in `viewers` starts ticked. Ticking another and saving should leave
        // exactly both, in that order.
        assertTrue(((CheckBox) row(names, "bob").findViewById(R.id.check_item)).isChecked());
        row(names, "carol").findViewById(R.id.check_item).performClick();
        friends.findViewById(R.id.save_button).performClick();
        waitFor(() -> {
            synchronized (state) {
                return state.tracker(CAR).get("viewers").toString().equals("[\"bob\",\"carol\"]");
            }
        });
    }

    @Test
    public void tariffsFourAndFiveHaveNoGroups() {
        // With tariff 5 the Fleet group row is not listed, while its trackers still are.
        prefs.edit().putInt("tarid", 5).commit();
        FragmentActivity activity = devices();
        RecyclerView own = trackers(activity, 0);
        assertNull(row(own, "Fleet"));
        assertNotNull(row(own, "Car"));
        // Group settings on this tariff show `delete_tarif_error` instead of the popup.
        row(own, "No group").findViewById(R.id.settings_button).performClick();
        assertEquals(app.getString(R.string.delete_tarif_error), message(dialog()));
        // The server keeps the rule too: bob's tariff 4 account makes no group.
        prefs.edit().putString("pref_lgt_login", "bob").putString("pref_lgt_passwd", "bob-pass").commit();
        // The request is made directly, after switching the stored credentials to a tariff 4
        // account. The server is expected to answer result 1011.
        assertEquals("[{\"result\":1011}]", Commons.updateGroupDevices(app, 0, "Bikes", "861234567890123"));
    }

    @Test
    public void disabledTrackerNeedsTheRestOfTheMonthsCost() {
        // A negative balance shows `balance_no_activate`, and the server's `enable` stays "0".
        prefs.edit().putString("balance", "-1").putString("tarcost", "15000").commit();
        FragmentActivity activity = devices();
        row(trackers(activity, 0), "Van").findViewById(R.id.tracker_recycle).performClick();
        assertEquals(app.getString(R.string.balance_no_activate), message(dialog()));
        assertEquals("0", field(VAN, "enable"));
    }

    @Test
    public void trialLastsSevenDays() {
        // The date format matches the one `setDate` is given.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Tracker tracker = new Tracker();
        // The test expects the remaining trial day count as follows: a start 60 hours ago gives 5,
        // and a start 8 days ago gives -1.
        tracker.setDate(format.format(new Date(System.currentTimeMillis() - 60L * 60 * 60 * 1000)));
        assertEquals(5, MyTrackersFragment.getDayCount(tracker));
        tracker.setDate(format.format(new Date(System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000)));
        assertEquals(-1, MyTrackersFragment.getDayCount(tracker));
        // Text that cannot be parsed gives the full 7.
        tracker.setDate("not a date");
        assertEquals(7, MyTrackersFragment.getDayCount(tracker));
    }

    @Test
    public void retransmissionNeedsATariffAboveFiveOrAHostingPlatform() {
        // With tariff 4 the retransmission block is hidden and the `no_retrans_layout` notice is
        // shown.
        prefs.edit().putInt("tarid", 4).commit();
        View settings = page(editor(CAR_IMEI), TrackerSettingsFragment.class, 1).getView();
        assertEquals(View.GONE, settings.findViewById(R.id.retrans_layout).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.no_retrans_layout).getVisibility());
        // A non-empty `m_platform` makes the block visible even on tariff 4. A second editor is
        // built so the new preference is read.
        prefs.edit().putString("m_platform", "monitoring.fleetco.example").commit();
        View hosting = page(editor(CAR_IMEI), TrackerSettingsFragment.class, 1).getView();
        assertEquals(View.VISIBLE, hosting.findViewById(R.id.retrans_layout).getVisibility());
        // The server keeps the same rule: bob's tariff 4 account is refused.
        prefs.edit().remove("m_platform").putString("pref_lgt_login", "bob").putString("pref_lgt_passwd", "bob-pass").commit();
        assertEquals("[{\"result\":1011}]", Commons.setRetranslator(app, "2", "relay.example", "5000", "", "861234567890123"));
    }

    @Test
    public void addingNeedsCredentialsNoObserverLoginAndNoAppPassword() {
        // Each case holds the login, password, `apppass` flag and the name of the string resource
        // the dialog should show.
        String[][] cases = {{"alice*", "alice-pass", "0", "option_not_available"},
                {"alice", "alice-pass", "1", "option_not_available1"}, {"", "", "0", "adddevice_answ_1003"}};
        synchronized (state) {
            // The device list answer stores the account's app password flag too.
            state.account("alice").getAsJsonObject("info").addProperty("apppass", 1);
        }
        for (String[] c : cases) {
            // Each case commits its preferences and then builds a fresh device activity that reads
            // them.
            prefs.edit().putString("pref_lgt_login", c[0]).putString("pref_lgt_passwd", c[1])
                    .putInt("apppass", Integer.parseInt(c[2])).commit();
            FragmentActivity activity = devices();
            page(activity, MyTrackersFragment.class, 0).getView().findViewById(R.id.add_button).performClick();
            // In each case no add screen is started. The expected text is looked up by resource
            // name.
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertEquals(app.getString(app.getResources().getIdentifier(c[3], "string", app.getPackageName())), message(dialog()));
        }
    }
}
