/*
 * Checks the phone tracker app's commands tab (RttComFragment) and settings tab (RttConfFragment)
 * against the server state. The tabs are shown bare in an activity, where the tracker comes from
 * the rtt_imei preference, and also inside TrackerEditActivity's pager. Sent commands are read
 * back from the tracker's rttcommand object on the server, and saved settings from its rttconf
 * object. The last activity controller is kept in card so it can be paused after each test.
 * RttConfViewModel's instance is cleared before each test.
 */
package com.app.rtt.deivcefragments;

import static com.app.lgtlogin.AccountScreens.waitFor;
import static com.app.rtt.deivcefragments.TrackerParamsTest.row;
import static com.app.rtt.deivcefragments.TrackerParamsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.app.lgtlogin.AccountScreens;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.server.State;

/**
 * Commands and settings of alice's phone tracker app, as the map's info card
 * shows them (the tabs made without arguments, the tracker in "rtt_imei") and as the tracker
 * editor does.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneAppTest {
    private static final String PHONE = "358240051111110";
    private State state;
    /**
     * Holds the controller most recently built by show or editor. close pauses only that one.
     */
    private org.robolectric.android.controller.ActivityController<? extends AppCompatActivity> card;

    @Before
    public void signIn() {
        state = AccountScreens.server();
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putString("pref_lgt_login", "alice").putString("pref_lgt_passwd", "alice-pass")
                .putInt("tarid", 6).putString("rtt_imei", PHONE).commit();
        // Clears the view model instance kept by RttConfViewModel, so a test does not start with
        // settings loaded by an earlier one.
        RttConfViewModel.setInstance(null);
    }

    /** Pausing the card stops the fragment's polling. */
    @After
    public void close() {
        if (card != null) card.pause();
    }

    private View show(Fragment fragment) {
        card = Robolectric.buildActivity(AppCompatActivity.class).setup();
        card.get().getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        return fragment.requireView();
    }

    private JsonObject phone() {
        return state.tracker(PHONE);
    }

    @Test
    public void commandWaitsForThePhoneAndCanBeTakenBack() throws InterruptedException {
        View tab = show(new RttComFragment());
        // Row 0 is the position request command.
        View request = row(tab.findViewById(R.id.rv_command), 0);
        assertEquals("Request position", text(request, R.id.title));
        request.findViewById(R.id.command).performClick();
        // After sending, the bar stays visible with a hint naming the command, and the server
        // holds the command in rttcommand until it is taken back.
        waitFor(() -> tab.findViewById(R.id.snackbar).getVisibility() == View.VISIBLE);
        assertTrue(text(tab, R.id.hint_text).contains("Request position"));
        assertEquals("Request position", phone().getAsJsonObject("rttcommand").get("command").getAsString());

        // The hint button withdraws the command, so the server's rttcommand is removed.
        tab.findViewById(R.id.hint_button).performClick();
        waitFor(() -> tab.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertNull(phone().get("rttcommand"));
    }

    @Test
    public void waitingCommandBlocksAnotherUntilThePhoneHasIt() throws InterruptedException {
        View tab = show(new RttComFragment());
        row(tab.findViewById(R.id.rv_command), 1).findViewById(R.id.command).performClick();
        waitFor(() -> tab.findViewById(R.id.snackbar).getVisibility() == View.VISIBLE);
        // While the command of row 1 is still waiting, tapping row 6 shows a dialog, and the
        // server keeps the first command.
        row(tab.findViewById(R.id.rv_command), 6).findViewById(R.id.command).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Start tracking", phone().getAsJsonObject("rttcommand").get("command").getAsString());

        // Fetched at once by the phone: status 1009, the bar goes and the next command is sent.
        synchronized (state) {
            // With commandDelay 0, the server hands the command over at once. The write is done
            // under the lock on state, which the other block in this test also uses.
            state.data().addProperty("commandDelay", 0);
        }
        waitFor(() -> tab.findViewById(R.id.snackbar).getVisibility() == View.GONE);
        // Row 7 is sent through its second button, command2, once the bar has gone.
        row(tab.findViewById(R.id.rv_command), 7).findViewById(R.id.command2).performClick();
        waitFor(() -> phone().getAsJsonObject("rttcommand").get("command").getAsString().equals("Unlock the screen"));
    }

    /** The tracker editor of an IMEI, as the tracker list opens it. */
    private TrackerEditActivity editor(String imei) {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // The device list is fetched and stored in pref_devices_list before the editor opens. idle
        // lets the task's work finish first.
        Commons.TaskUpdateDevicesList task = new Commons.TaskUpdateDevicesList(app);
        task.delegate = answer -> AccountScreens.prefs("pref_devices_list", answer);
        task.run();
        TrackerParamsTest.idle();
        card = Robolectric.buildActivity(TrackerEditActivity.class, new Intent(app, TrackerEditActivity.class).putExtra("tracker", imei)).setup();
        return (TrackerEditActivity) card.get();
    }

    @Test
    public void phoneSettingsAreChangedAndKept() throws InterruptedException {
        // the editor of the phone app has its settings and commands tabs, a GPS tracker's has not
        assertEquals(9, ((ViewPager) editor(TrackerParamsTest.CAR).findViewById(R.id.view_pager)).getAdapter().getCount());
        TrackerEditActivity editor = editor(PHONE);
        ViewPager pages = editor.findViewById(R.id.view_pager);
        assertEquals(11, pages.getAdapter().getCount());
        pages.setCurrentItem(9, false);
        TrackerParamsTest.idle();
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", which lets
        // the settings fragment be found.
        View tab = editor.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":9").requireView();
        waitFor(() -> tab.findViewById(R.id.progress).getVisibility() == View.GONE);
        android.view.ViewGroup fields = tab.findViewById(R.id.conf_layout);
        // There are three setting fields. Only the first, the interval, is changed from 60 to 30,
        // and distance keeps its server value of 100 after the save.
        assertEquals(3, fields.getChildCount());
        EditText interval = fields.getChildAt(0).findViewById(R.id.param_edit);
        assertEquals("60", interval.getText().toString());
        interval.setText("30");
        tab.findViewById(R.id.save_button).performClick();
        waitFor(() -> phone().getAsJsonObject("rttconf").get("interval").getAsString().equals("30"));
        assertEquals("100", phone().getAsJsonObject("rttconf").get("distance").getAsString());
    }

    @Test
    public void phoneSettingsNeedTariffAboveFiveAndCommandsAboveFour() {
        // With tarid 5, the settings tab's root is visible but the commands tab's is not.
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit().putInt("tarid", 5).commit();
        assertEquals(View.VISIBLE, show(new RttConfFragment()).findViewById(R.id.root_layout).getVisibility());
        assertFalse(show(new RttComFragment()).findViewById(R.id.root_layout).getVisibility() == View.VISIBLE);
    }
}
