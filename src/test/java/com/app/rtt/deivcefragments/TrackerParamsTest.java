/*
 * Drives the tracker editor for one device in Robolectric and checks, tab by tab, that its
 * parameter lists, notification rules, calibration tables and odometer events reach the server's
 * State and come back into the lists. Before each test, the login, password and tariff id go into
 * default shared preferences, and the device list is fetched into "pref_devices_list". tab builds
 * one TrackerEditActivity per test on first use, switches its ViewPager and waits for the page's
 * progress view to hide. started, open, save and close then build the screens a tab launches, keep
 * their controllers, and tear them down after a save; assertions read both the views and
 * tracker(), the server's JSON for CAR.
 */
package com.app.rtt.deivcefragments;

import static com.app.lgtlogin.AccountScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.app.lgtlogin.AccountScreens;
import com.app.rtt.payments.TariffChangeActivity;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.server.State;

/** The tracker editor's parameter pages against the stand-in server, as alice. */
@RunWith(RobolectricTestRunner.class)
public class TrackerParamsTest {
    /**
     * Device id the editor is opened with, and the key under which tracker() and the per-device
     * preference keys (CAR + "_self_params" and so on) find its data.
     */
    static final String CAR = "356938035643809";
    private Application app;
    /**
     * Server state returned by AccountScreens.server(); tests read it through tracker() to see
     * what the screens sent.
     */
    private State state;
    /**
     * Built by the first tab call and reused by later calls in the same test; setting it to null
     * makes the next tab call build a fresh editor that reads the preferences anew.
     */
    private TrackerEditActivity editor;
    /**
     * Controllers of every activity built by open, so close can find the one belonging to an
     * activity and run it through its lifecycle end.
     */
    private final ArrayList<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Before
    public void signIn() {
        state = AccountScreens.server();
        app = RuntimeEnvironment.getApplication();
        // Tariff id 6 lets the parameter pages show their data; the tariff test overwrites it with
        // 5 to see the locked layout. commit writes synchronously, so the values are in place
        // before the task below reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_lgt_login", "alice")
                .putString("pref_lgt_passwd", "alice-pass").putInt("tarid", 6).commit();
        Commons.TaskUpdateDevicesList task = new Commons.TaskUpdateDevicesList(app);
        // The answer is stored as the device list before any editor is built, so the editor can
        // open CAR.
        task.delegate = answer -> PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_devices_list", answer).commit();
        task.run();
        // Runs the main-thread work the task posted, so the stored list is complete when the test
        // body starts.
        idle();
    }

    static void idle() {
        // Runs every task queued on Robolectric's main looper now; tests call it after actions
        // whose effects are posted rather than immediate.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Row i of a list, laid out as the screen shows it. */
    static View row(View list, int i) {
        RecyclerView recycler = (RecyclerView) list;
        // A RecyclerView creates no child views until it is measured and laid out; the exact 1080
        // by 5000 size is tall enough for these short lists to bind every row.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 5000);
        // Child i is row i only because the list is laid out from its top without scrolling; past
        // the last row getChildAt returns null, which callers use to stop.
        return recycler.getChildAt(i);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    JsonObject tracker() {
        return state.tracker(CAR);
    }

    /** The editor of the Car on one tab, once that tab has loaded. */
    private <F extends Fragment> F tab(int position, Class<F> type) throws InterruptedException {
        // The "tracker" extra selects the device; setup() takes the activity to resumed so its
        // ViewPager and fragments exist.
        if (editor == null)
            editor = Robolectric.buildActivity(TrackerEditActivity.class, new Intent(app, TrackerEditActivity.class).putExtra("tracker", CAR)).setup().get();
        ((ViewPager) editor.findViewById(R.id.view_pager)).setCurrentItem(position, false);
        idle();
        F found = null;
        // Scans every fragment the ViewPager has added; if none matches the type, found stays null
        // and the next line throws.
        for (Fragment fragment : editor.getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment)) found = type.cast(fragment);
        View progress = found.requireView().findViewById(R.id.progress);
        // progress is read once before waiting, so the condition keeps checking the same view
        // while the tab's load finishes.
        waitFor(() -> progress.getVisibility() == View.GONE);
        return found;
    }

    /** The screen that a tab's button started, built from its Intent. */
    private <A extends Activity> A started(Class<A> type) {
        // getNextStartedActivity removes the intent from the queue, so each started call sees the
        // next launch; with nothing started it returns null and the assertion throws.
        Intent intent = shadowOf(editor).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building from the very Intent the tab sent keeps its extras, such as the parameter id or
        // event being edited.
        return open(type, intent);
    }

    private <A extends Activity> A open(Class<A> type, Intent intent) {
        // setup() runs create, start, resume and makes the activity visible, so its views can be
        // found and clicked at once.
        ActivityController<A> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    private void close(Activity activity) {
        for (ActivityController<? extends Activity> screen : screens)
            if (screen.get() == activity) screen.pause().stop().destroy();
    }

    /** Saves and waits until the screen has closed, as it does on the server's answer. */
    private void save(Activity activity) throws InterruptedException {
        activity.findViewById(R.id.save_button).performClick();
        // isFinishing is the signal that the save's answer has arrived and the screen has ended.
        waitFor(activity::isFinishing);
        close(activity);
    }

    @Test
    public void reportedParametersAreListedByName() throws InterruptedException {
        // Page 4 of the ViewPager holds the parameters the device reports.
        View page = tab(4, AvailableParamsFragment.class).requireView();
        ArrayList<String> names = new ArrayList<>();
        RecyclerView list = page.findViewById(R.id.rv_params);
        // The loop stops at the first null child; row re-measures and lays out the list on each
        // call.
        for (int i = 0; row(list, i) != null; i++)
            names.add(String.valueOf(((com.google.android.material.textfield.TextInputLayout) row(list, i).findViewById(R.id.text_layout)).getHint()));
        assertTrue(names.toString(), names.contains("altitude") && names.contains("gsmlevel"));
        // The altitude row shows the value the server holds for it.
        assertEquals("150", text(row(list, names.indexOf("altitude")), R.id.param_edit));
    }

    @Test
    public void ownParameterIsAddedAndListed() throws InterruptedException {
        View page = tab(5, ParamsFragment.class).requireView();
        // Before adding, row 0 is the own parameter already on the server.
        assertEquals("Fuel", text(row(page.findViewById(R.id.rv_params), 0), R.id.name));
        page.findViewById(R.id.add_button).performClick();
        CreateParamActivity create = started(CreateParamActivity.class);
        type(create, R.id.id_edit, "temp");
        type(create, R.id.name_edit, "Engine");
        save(create);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        // The new parameter is stored on the server under selfparams, keyed by the id typed, with
        // the typed name.
        assertEquals("Engine", tracker().getAsJsonObject("selfparams").getAsJsonObject("temp").get("name").getAsString());
        // The list shows a second row only after it reloads from the saved answer.
        waitFor(() -> row(page.findViewById(R.id.rv_params), 1) != null);
    }

    /** A refused reload keeps each tab's last answer, and the parameters tab shows its kept list. */
    @Test
    public void refusedReloadKeepsTheLastAnswers() throws InterruptedException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // tabs and keys are paired by index: pages 5, 6 and 7, each with the preference suffix
        // (after CAR) where that tab keeps its last answer.
        List<Class<? extends Fragment>> tabs = List.of(ParamsFragment.class, NotifyFragment.class, TarrFragment.class);
        String[] keys = {"_self_params", "_notify", "_tables"};
        for (int i = 0; i < tabs.size(); i++) {
            View page = tab(5 + i, tabs.get(i)).requireView();
            // Read before the refused reload, to compare afterwards.
            String kept = prefs.getString(CAR + keys[i], "");
            // The wrong password is what makes the reload be refused.
            prefs.edit().putString("pref_lgt_passwd", "wrong").commit();
            page.findViewById(R.id.update_button).performClick();
            View progress = page.findViewById(R.id.progress);
            waitFor(() -> progress.getVisibility() == View.GONE);
            // Restored before the next loop pass, so the next tab loads with the right password.
            prefs.edit().putString("pref_lgt_passwd", "alice-pass").commit();
            assertEquals(keys[i], kept, prefs.getString(CAR + keys[i], ""));
            // Only the parameters tab also checks that its list still shows the kept row.
            if (i == 0) assertEquals("Fuel", text(row(page.findViewById(R.id.rv_params), 0), R.id.name));
        }
    }

    @Test
    public void notificationRuleIsAddedToAnEmptyList() throws InterruptedException {
        View page = tab(6, NotifyFragment.class).requireView();
        // An empty rule list shows only the notify_epsent_message text.
        assertEquals(app.getString(R.string.notify_epsent_message), text(page, R.id.no_params_text));
        page.findViewById(R.id.add_button).performClick();
        CreateNotifyActivity create = started(CreateNotifyActivity.class);
        type(create, R.id.id_edit, "fuel");
        ((CheckBox) create.findViewById(R.id.min_check)).setChecked(true);
        type(create, R.id.min_edit, "5");
        save(create);
        JsonObject rule = tracker().getAsJsonArray("notify").get(0).getAsJsonObject();
        assertEquals(1, rule.get("pminen").getAsInt());
        assertEquals(5, rule.get("pmin").getAsDouble(), 0);
        waitFor(() -> row(page.findViewById(R.id.rv_params), 0) != null);
        // The row name is built from the stored double, so 5 is shown as "Below 5.0".
        assertEquals("Below 5.0", text(row(page.findViewById(R.id.rv_params), 0), R.id.name));
    }

    @Test
    public void calibrationTableIsCreatedForAParameter() throws InterruptedException {
        View page = tab(7, TarrFragment.class).requireView();
        // Row 0 is the table already on the server before one is added.
        assertEquals("Tank", text(row(page.findViewById(R.id.rv_params), 0), R.id.name));
        page.findViewById(R.id.add_button).performClick();
        CreateTableActivity create = started(CreateTableActivity.class);
        type(create, R.id.id_edit, "in2");
        type(create, R.id.name_edit, "Level");
        type(create, R.id.value_edit, "1000");
        type(create, R.id.view_edit, "20");
        save(create);
        // The table is stored under tartable, keyed by the parameter id, with t mapping each value
        // to its shown value: "1000" to "20".
        assertEquals("20", tracker().getAsJsonObject("tartable").getAsJsonObject("in2").getAsJsonObject("t").get("1000").getAsString());
        waitFor(() -> row(page.findViewById(R.id.rv_params), 1) != null);
    }

    @Test
    public void odometerIsSetAndGetsAnEvent() throws InterruptedException {
        View page = tab(8, OdometrFragment.class).requireView();
        // Clicking odometer 1's text opens its editing controls.
        page.findViewById(R.id.odo1_text).performClick();
        EditText odometer = page.findViewById(R.id.current1_edit);
        // The field starts at the reading held on the server.
        assertEquals("12000.5", odometer.getText().toString());
        // requestFocus returning true shows the field can take input.
        assertTrue(odometer.requestFocus());
        odometer.setText("12500");
        page.findViewById(R.id.save1_current_button).performClick();
        // The save posts to the server; the progress view hides when its answer has been handled.
        waitFor(() -> page.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertEquals(12500, tracker().getAsJsonObject("odometers").get("odometr1").getAsDouble(), 0);

        // A new event starts from odometer 1's value as saved.
        page.findViewById(R.id.add_button).performClick();
        CreateOdmEventActivity create = started(CreateOdmEventActivity.class);
        // The new event's km starts at 12500, odometer 1 as just saved, not the earlier 12000.5;
        // it is read from the screen's content root.
        assertEquals("12500", text(create.findViewById(android.R.id.content), R.id.km_edit));
        type(create, R.id.km_edit, "20000");
        type(create, R.id.desc_edit, "Tyres");
        save(create);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        // Row 0 is the event that existed before, so the new one is row 1.
        waitFor(() -> row(page.findViewById(R.id.rv_odometr1), 1) != null);
        assertTrue(text(row(page.findViewById(R.id.rv_odometr1), 1), R.id.name).contains("Tyres"));

        OdometrViewModel model = OdometrViewModel.getInstance();
        // Deletes the first event of the first odometer through the view model singleton, without
        // the row's menu.
        model.deleteEvent(CAR, model.getData().getValue().get(0).getEvents().get(0));
        // After the add there were two events; deleting the first leaves one, the "Tyres" event.
        waitFor(() -> tracker().getAsJsonObject("odometers").getAsJsonArray("events").size() == 1);
        assertEquals("Tyres", tracker().getAsJsonObject("odometers").getAsJsonArray("events").get(0).getAsJsonObject().get("dsc").getAsString());
    }

    @Test
    public void editedEventKeepsItsOwnKmRatherThanTheOdometerReading() throws InterruptedException {
        View page = tab(8, OdometrFragment.class).requireView();
        // Clicking an existing event's card opens that event for editing.
        row(page.findViewById(R.id.rv_odometr1), 0).findViewById(R.id.param_card).performClick();
        CreateOdmEventActivity edit = started(CreateOdmEventActivity.class);
        // The edit shows the event's own km, 15000, not the odometer reading.
        assertEquals("15000", text(edit.findViewById(android.R.id.content), R.id.km_edit));
        type(edit, R.id.desc_edit, "Oil and filter");
        save(edit);
        JsonObject event = tracker().getAsJsonObject("odometers").getAsJsonArray("events").get(0).getAsJsonObject();
        assertEquals("Oil and filter", event.get("dsc").getAsString());
        // Only the description changed; val stays 15000.
        assertEquals(15000, event.get("val").getAsInt());
    }

    @Test
    public void parameterPagesNeedTariffAboveFiveOrHosting() throws InterruptedException {
        // Set before the first tab call so the editor is built with tariff 5.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("tarid", 5).commit();
        View page = tab(5, ParamsFragment.class).requireView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.root_layout).getVisibility());
        // With tariff 5 the page shows root_layout with its tariff button and keeps data_layout
        // hidden.
        assertEquals(View.GONE, page.findViewById(R.id.data_layout).getVisibility());
        page.findViewById(R.id.tarif_button).performClick();
        // The tariff button is launched through the editor activity, so the editor's queue holds
        // the intent.
        assertEquals(TariffChangeActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());

        editor = null;
        // Tariff stays 5, but with m_platform set the fresh editor's table page is not locked.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("m_platform", "monitoring.fleetco.example").commit();
        // The ViewPager keeps the pages next to the current one, so selecting page 6 also creates
        // the TarrFragment at page 7 that tab looks for.
        assertEquals(View.GONE, tab(6, TarrFragment.class).requireView().findViewById(R.id.root_layout).getVisibility());
    }

    @Test
    public void ruleLimitsAreCheckedBeforeTheyAreKept() throws InterruptedException {
        tab(6, NotifyFragment.class);
        // The rule screen is opened directly for parameter "fuel" through newInstance, with the
        // editor as context.
        CreateNotifyActivity create = open(CreateNotifyActivity.class, CreateNotifyActivity.newInstance(editor, "fuel", CAR));
        CheckBox min = create.findViewById(R.id.min_check);
        min.setChecked(true);
        ((CheckBox) create.findViewById(R.id.interval_check)).setChecked(true);
        // Ticking interval_check unticks and disables min_check: the two limits exclude each
        // other.
        assertFalse(min.isChecked() || min.isEnabled());

        // "1.2.3" does not parse as a number: the save is stopped on the screen with
        // add_notify_error2 and the screen stays open.
        type(create, R.id.min_edit, "1.2.3");
        create.findViewById(R.id.save_button).performClick();
        assertEquals(app.getString(R.string.add_notify_error2), ShadowToast.getTextOfLatestToast());
        assertFalse(create.isFinishing());

        // A range whose minimum is above its maximum is refused and nothing is kept.
        type(create, R.id.min_edit, "50");
        type(create, R.id.max_edit, "10");
        save(create);
        // The toast carries the server's refusal code 1001 formatted into add_notify_error.
        assertEquals(app.getString(R.string.add_notify_error, "1001"), ShadowToast.getTextOfLatestToast());
        // No notify array was created on the server.
        assertNull(tracker().get("notify"));

        // The refused rule is not sent again with the next rule that is added.
        CreateNotifyActivity next = open(CreateNotifyActivity.class, CreateNotifyActivity.newInstance(editor, "speed", CAR));
        ((CheckBox) next.findViewById(R.id.min_check)).setChecked(true);
        type(next, R.id.min_edit, "5");
        save(next);
        assertEquals(Activity.RESULT_OK, shadowOf(next).getResultCode());
        // Exactly one rule arrived, and it is the speed rule.
        assertEquals(1, tracker().getAsJsonArray("notify").size());
        assertEquals("speed", tracker().getAsJsonArray("notify").get(0).getAsJsonObject().get("param").getAsString());
    }

    @Test
    public void tableRowsGoInAscendingOrderOfTheirValue() throws Exception {
        tab(7, TarrFragment.class);
        // Index 0 of the view model's tables is the existing table, stored under "fuel".
        TarrViewModel.Table tank = TarrViewModel.getInstance().getData().getValue().get(0);
        CreateTableActivity edit = open(CreateTableActivity.class, CreateTableActivity.newInstance(editor, tank, CAR));
        // add_button appends a row; child 2 is the new one, after the two rows with values 0 and
        // 4095.
        edit.findViewById(R.id.add_button).performClick();
        TableRows rows = new TableRows(edit);
        rows.set(2, "2048", "30");
        save(edit);
        // Gson keeps a JsonObject's keys in insertion order, so this string shows the order sent:
        // rows 0, 4095, 2048 are saved as 0, 2048, 4095.
        assertEquals("[0, 2048, 4095]", tracker().getAsJsonObject("tartable").getAsJsonObject("fuel")
                .getAsJsonObject("t").keySet().toString());

        CreateTableActivity reopened = open(CreateTableActivity.class,
                CreateTableActivity.newInstance(editor, TarrViewModel.getInstance().getData().getValue().get(0), CAR));
        // Reopened, the 2048 row sits at index 1, between 0 and 4095.
        assertEquals("2048", new TableRows(reopened).value(1));
        close(reopened);

        // Rows read from a file of "value;shown value" lines.
        File file = File.createTempFile("table", ".csv");
        // Two lines out of order, values 50 then 10.
        Files.writeString(file.toPath(), "50;5\n10;1\n");
        CreateTableActivity create = open(CreateTableActivity.class, CreateTableActivity.newInstance(editor, "in3", CAR));
        create.findViewById(R.id.import_button).performClick();
        // Feeds the file's Uri back as the result of the picker the import button launched,
        // matched by its request code.
        create.getActivityResultRegistry().dispatchResult(shadowOf(create).getNextStartedActivityForResult().requestCode,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The first row is 50, so the rows keep the file's order on screen until saved.
        waitFor(() -> "50".equals(new TableRows(create).value(0)));
        save(create);
        // Saved, the rows are ordered 10 then 50.
        assertEquals("[10, 50]", tracker().getAsJsonObject("tartable").getAsJsonObject("in3").getAsJsonObject("t").keySet().toString());
    }

    /** The rows of the table screen. */
    private static class TableRows {
        /**
         * Container whose children are the table rows, each holding a value_edit and a view_edit.
         */
        private final android.view.ViewGroup rows;

        TableRows(Activity activity) {
            rows = activity.findViewById(R.id.rows_layout);
        }

        /**
         * i is the child index in rows_layout; value goes to value_edit, shown to view_edit.
         */
        void set(int i, String value, String shown) {
            ((EditText) rows.getChildAt(i).findViewById(R.id.value_edit)).setText(value);
            ((EditText) rows.getChildAt(i).findViewById(R.id.view_edit)).setText(shown);
        }

        String value(int i) {
            return text(rows.getChildAt(i), R.id.value_edit);
        }
    }
}
