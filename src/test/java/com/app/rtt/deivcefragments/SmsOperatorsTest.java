/*
 * Covers SMS command collections and operators. Collections are edited in SmsCommandActivity,
 * stored as a JSON array in the account's collection preference, and sent through
 * SmsCommandAdapter. Operators are listed by OperatorViewModel and saved by EditOperatorActivity
 * against the server state. Before each test, the collection preference is cleared and a fixed
 * list of three devices is stored in pref_devices_list. Two of those devices belong to the
 * signed-in account, which the tracker panels count as "x/2". Each screen is built from the intent
 * its caller would use, and saved data is checked in preferences or on the server.
 */
package com.app.rtt.deivcefragments;

import static com.app.lgtlogin.AccountScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.lgtlogin.AccountScreens;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.app.rtt.viewer.adapters.SmsCommandAdapter;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lib.customtools.retrofits.Operator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import standin.server.State;

@RunWith(RobolectricTestRunner.class)
public class SmsOperatorsTest {
    private static final String CAR = "51234567890123456789012", PHONE = "51234567890123456789013";
    /**
     * Car has a phone number and Phone has an empty one. The third device belongs to another user,
     * so it is left out of the account's two.
     */
    private static final String DEVICES = "{\"Data\":["
            + "{\"code\":\"" + CAR + "\",\"devname\":\"Car\",\"device\":\"GPS tracker\",\"username\":\"alice\",\"imei\":\"356938035643809\",\"phone\":\"+70001112233\"},"
            + "{\"code\":\"" + PHONE + "\",\"devname\":\"Phone\",\"device\":\"Phone (RTT)\",\"username\":\"alice\",\"imei\":\"358240051111110\",\"phone\":\"\"},"
            + "{\"code\":\"51234567890123456789015\",\"devname\":\"Bike\",\"device\":\"Phone (RTT)\",\"username\":\"bob\",\"imei\":\"861234567890123\",\"phone\":\"\"}]}";
    private SharedPreferences prefs;
    private State state;

    @Before
    public void signIn() {
        AccountScreens.forgetEarlierApplication();
        state = AccountScreens.server();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("pref_lgt_login", "alice").putString("pref_lgt_passwd", "alice-pass")
                .putString("pref_devices_list", DEVICES).remove("sms_collection_alice").commit();
    }

    private static RecyclerView rows(Activity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 2000);
        return list;
    }

    /** Ticks a row of the tracker panel (sorted by model: header, Car, header, Phone). */
    private static void tick(Activity activity, int row) {
        // Clicking tracker_layout opens the tracker panel. Row 1 is Car and row 3 is Phone,
        // because the headers take rows 0 and 2.
        activity.findViewById(R.id.tracker_layout).performClick();
        rows(activity, R.id.free_tracker_recycler).getChildAt(row).findViewById(R.id.show_item_checkbox).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String dialog(boolean confirm) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        if (confirm) ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    private SmsCollection[] stored() {
        return new Gson().fromJson(prefs.getString("sms_collection_alice", ""), SmsCollection[].class);
    }

    private static SmsCommandActivity collection(String json, int position) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SmsCommandActivity.class);
        // A null JSON opens a new collection. Otherwise, position is the collection's index in the
        // stored array, and the save replaces that entry.
        if (json != null) intent.putExtra("collection", json).putExtra("position", position);
        return Robolectric.buildActivity(SmsCommandActivity.class, intent).setup().get();
    }

    @Test
    public void smsCollectionIsCreatedEditedAssignedAndSent() throws Exception {
        // a new collection, as the tracker list's "createcommand" opens it
        SmsCommandActivity screen = collection(null, -1);
        type(screen, R.id.name_edit, "Car set");
        // The add button opens the SMS entry fields. Saving them adds a row and hides the no-data
        // text.
        screen.findViewById(R.id.add_button).performClick();
        type(screen, R.id.sms_name_edit, "Status");
        type(screen, R.id.sms_cmd_edit, "STATUS#");
        screen.findViewById(R.id.sms_save).performClick();
        assertEquals(1, rows(screen, R.id.command_recylce).getAdapter().getItemCount());
        assertEquals(View.GONE, screen.findViewById(R.id.nodata_text).getVisibility());
        tick(screen, 1);
        // "1/2" means one of the account's two trackers is ticked.
        assertEquals("1/2", text(screen, R.id.tracker_count));
        screen.findViewById(R.id.save_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        SmsCollection saved = stored()[0];
        assertEquals("Car set", saved.getName());
        assertEquals("STATUS#", saved.getSmsList().get(0).getCommand());
        assertTrue(saved.isTrackerAssigned(CAR));

        // edited: the command's text changes
        screen = collection(new Gson().toJson(saved), 0);
        // Editing at position 0 replaces the stored entry instead of appending one, so the array
        // keeps one collection with the new text.
        assertEquals("Car set", text(screen, R.id.name_edit));
        rows(screen, R.id.command_recylce).getChildAt(0).findViewById(R.id.sms_card).performClick();
        assertEquals("STATUS#", text(screen, R.id.sms_cmd_edit));
        type(screen, R.id.sms_cmd_edit, "STATUS#1");
        screen.findViewById(R.id.sms_save).performClick();
        screen.findViewById(R.id.save_button).performClick();
        assertEquals(1, stored().length);
        assertEquals("STATUS#1", stored()[0].getSmsList().get(0).getCommand());

        // the SMS tab of the tracker's info card: a tap writes the command to the tracker's phone
        AppCompatActivity card = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The first two parsed devices are Car, then Phone.
        ArrayList<Commons.DeviceInfo> devices = Commons.ParseDevices(card, DEVICES, false);
        boolean[] noPhone = {false};
        for (Commons.DeviceInfo device : devices.subList(0, 2)) {
            RecyclerView list = new RecyclerView(card);
            list.setId(R.id.command_recylce);
            list.setLayoutManager(new LinearLayoutManager(card));
            // The adapter starts an SMS intent for a device that has a phone number. Otherwise it
            // runs the callback, which marks noPhone.
            list.setAdapter(new SmsCommandAdapter(card, stored()[0].getSmsList(), device, () -> noPhone[0] = true));
            card.setContentView(list);
            rows(card, R.id.command_recylce).getChildAt(0).findViewById(R.id.sms_card).performClick();
        }
        // Only Car's tap started an activity: an ACTION_SENDTO intent with an smsto URI of its
        // number and the command as sms_body.
        Intent sms = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:+70001112233", sms.getDataString());
        assertEquals("STATUS#1", sms.getStringExtra("sms_body"));
        assertTrue(noPhone[0]);
    }

    @Test
    public void commandAddedAfterACancelledEditIsKeptBesideTheOldOne() throws Exception {
        SmsCollection set = new SmsCollection();
        set.setName("Car set");
        set.addSms(new SmsSet("Status", "STATUS#"));
        prefs.edit().putString("sms_collection_alice", new Gson().toJson(new SmsCollection[]{set})).commit();
        SmsCommandActivity screen = collection(new Gson().toJson(set), 0);
        rows(screen, R.id.command_recylce).getChildAt(0).findViewById(R.id.sms_card).performClick();
        // Cancelling the edit of an existing command must clear that edit, so the next add appends
        // RESET# instead of replacing STATUS#.
        screen.findViewById(R.id.sms_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.add_button).performClick();
        type(screen, R.id.sms_name_edit, "Reset");
        type(screen, R.id.sms_cmd_edit, "RESET#");
        screen.findViewById(R.id.sms_save).performClick();
        screen.findViewById(R.id.save_button).performClick();
        ArrayList<String> commands = new ArrayList<>();
        for (SmsSet sms : stored()[0].getSmsList()) commands.add(sms.getCommand());
        assertEquals("[STATUS#, RESET#]", commands.toString());
    }

    @Test
    public void trackerBelongsToOneCollection() throws Exception {
        // Car is assigned to First. Ticking it while editing Second asks for confirmation, naming
        // First, and confirming moves it to Second.
        SmsCollection first = new SmsCollection(), second = new SmsCollection();
        first.setName("First");
        first.addTracker(CAR);
        second.setName("Second");
        prefs.edit().putString("sms_collection_alice", new Gson().toJson(new SmsCollection[]{first, second})).commit();

        SmsCommandActivity screen = collection(new Gson().toJson(second), 1);
        tick(screen, 1);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tracker_alredy_added, "First"), dialog(true));
        rows(screen, R.id.free_tracker_recycler);
        assertEquals("1/2", text(screen, R.id.tracker_count));
        screen.findViewById(R.id.save_button).performClick();
        assertFalse(stored()[0].isTrackerAssigned(CAR));
        assertTrue(stored()[1].isTrackerAssigned(CAR));

        // unticked, the tracker belongs to none; back without a change closes at once
        screen = collection(new Gson().toJson(stored()[1]), 1);
        // Unticking leaves the tracker in no collection, and the count drops to "0/2".
        tick(screen, 1);
        assertEquals("0/2", text(screen, R.id.tracker_count));
        screen.findViewById(R.id.save_button).performClick();
        assertEquals(0, stored()[1].getTrackersCount());
        screen = collection(new Gson().toJson(stored()[1]), 1);
        // Going back without a change finishes the screen at once, without a dialog.
        screen.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(screen.isFinishing());
    }

    /** The operator screen, as its start method opens it for a result. */
    private static EditOperatorActivity operatorScreen(Operator operator) {
        // A result launcher must be registered before the activity is started. The controller is
        // therefore only created, the launcher registered, and then the activity started and
        // resumed.
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).create();
        AppCompatActivity host = controller.get();
        ActivityResultLauncher<Intent> launcher = host.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> { });
        controller.start().resume();
        EditOperatorActivity.start(host, operator, new ArrayList<>(), launcher);
        return Robolectric.buildActivity(EditOperatorActivity.class, shadowOf(host).getNextStartedActivityForResult().intent).setup().get();
    }

    @Test
    public void operatorsAreListedAddedAndEdited() throws Exception {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        OperatorViewModel model = new ViewModelProvider(host).get(OperatorViewModel.class);
        // Operators are fetched with the account's credentials. The wait ends once the LiveData
        // holds the list.
        model.getOperatorsFromServer("alice", "alice-pass");
        waitFor(() -> model.getOperatorsListData().getValue() != null);
        Operator dispatcher = model.getOperatorsListData().getValue().get(0);
        assertEquals("dispatcher", dispatcher.getName());
        // The server reports a password as set but returns it empty. The editor shows the helper
        // text for a set password, and saving without typing one keeps disp-pass.
        assertTrue(dispatcher.isPasswordInstalled());
        assertEquals("", dispatcher.getPassword());

        EditOperatorActivity screen = operatorScreen(null);
        type(screen, R.id.name_edit, "night");
        type(screen, R.id.password_edit, "night-pass");
        // The deny-track check is stored as notrack "1", and the ticked Car is stored in the
        // operator's list by its IMEI.
        screen.findViewById(R.id.deny_track_check).performClick();
        tick(screen, 1);
        assertEquals("1/2", text(screen, R.id.tracker_count));
        screen.findViewById(R.id.save_oper_button).performClick();
        EditOperatorActivity added = screen;
        waitFor(added::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        JsonObject night = state.find("operators", "name", "night");
        assertEquals("night-pass", State.str(night, "password"));
        assertEquals("1", State.str(night, "notrack"));
        assertEquals("356938035643809", State.str(night.getAsJsonArray("list").get(0).getAsJsonObject(), "imei"));

        // edited: the password shows as set and is kept
        screen = operatorScreen(dispatcher);
        // The helper text shows that a password is set, while the field itself stays empty.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.password_helper_installed),
                ((com.google.android.material.textfield.TextInputLayout) screen.findViewById(R.id.password_layout)).getHelperText().toString());
        type(screen, R.id.name_edit, "day");
        screen.findViewById(R.id.save_oper_button).performClick();
        EditOperatorActivity edited = screen;
        waitFor(edited::isFinishing);
        JsonObject day = state.find("operators", "id", "1");
        assertEquals("day", State.str(day, "name"));
        assertEquals("disp-pass", State.str(day, "password"));
        // Editing only the name leaves the operator's tracker list at one entry.
        assertEquals(1, day.getAsJsonArray("list").size());
    }

    @Test
    public void operatorSaveAnswersAreShown() throws Exception {
        String prefix = RuntimeEnvironment.getApplication().getString(R.string.operator_save_error_dialog) + "\n\n";
        Operator ghost = new Gson().fromJson("{\"id\":99,\"name\":\"ghost\"}", Operator.class);
        // The cases are a name that already exists, an id the server does not know, and a wrong
        // account password. Each gives its answer text after the error prefix and a blank line.
        Object[][] cases = {{null, "dispatcher", "alice-pass", R.string.operator_answ_1011},
                {ghost, "ghost", "alice-pass", R.string.operator_answ_1012},
                {null, "new", "wrong", R.string.login_confirm_answ_1002}};
        for (Object[] c : cases) {
            // The password preference is set per case, so only the last case signs in wrongly.
            prefs.edit().putString("pref_lgt_passwd", (String) c[2]).commit();
            EditOperatorActivity screen = operatorScreen((Operator) c[0]);
            type(screen, R.id.name_edit, (String) c[1]);
            // The previous dialog is remembered, so the wait ends only when a new one appears.
            Dialog before = ShadowDialog.getLatestDialog();
            screen.findViewById(R.id.save_oper_button).performClick();
            waitFor(() -> ShadowDialog.getLatestDialog() != before);
            assertEquals(prefix + RuntimeEnvironment.getApplication().getString((Integer) c[3]), dialog(false));
            assertFalse(screen.isFinishing());
        }
        // No case added an operator, so the server still has only one.
        assertEquals(1, state.list("operators").size());
    }
}
