/*
 * Drives the report screens under Robolectric against the app's report database and the account
 * server prepared in setUp. Templates and files are put straight into the ReportDao, and file()
 * writes each file's bytes into the cache directory. The activities are then built, clicked and
 * read back through the rows, text and titles helpers. Every click is followed by idle(), which
 * drains the main looper so that list reloads, dialogs and database callbacks finish before the
 * asserts run. dialogMessage() reads the newest dialog and dismisses it, so a later check sees
 * only a dialog shown after that point.
 */
package com.app.rtt.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.app.lgtlogin.AccountScreens;
import com.app.rtt.reports.dao.ReportDao;
import com.app.rtt.viewer.App_Application;
import com.app.rtt.viewer.R;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The reports against the stand-in server: open the reports, make a template, build a file from
 * it and edit it, browse, open, share and delete files; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    /**
     * Tracker id given to every template and file made here; the built CSV shows it in parentheses
     * after the tracker's shown name.
     */
    private static final String CAR = "51234567890123456789012";
    private Context context;
    private ReportDao dao;

    @Before
    public void setUp() {
        // The account server and application state are reset before the context is taken, so the
        // device request below and the database start from this test's setup.
        AccountScreens.server();
        AccountScreens.forgetEarlierApplication();
        context = RuntimeEnvironment.getApplication();
        // WorkManager on this test's Application, running each request as it is enqueued.
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // The device list is requested with the same login, the MD5 of the password and the app
        // parameters, and the raw response is stored under pref_devices_list next to the
        // credentials, which gives the tracker picker devices to list.
        Map<String, String> params = new HashMap<>();
        params.put("username", "alice");
        params.put("passmd", CustomTools.getMD5String("alice-pass"));
        params.put("v", "3");
        params.put("app", "mda");
        AccountScreens.prefs("pref_lgt_login", "alice", "pref_lgt_passwd", "alice-pass",
                "pref_devices_list", HttpTools.get_https_post_response(context, WebApi.getViewDevicePhpPath(context), params));
        // The DAO comes from the application instance, so rows inserted here are the same rows the
        // activities query.
        dao = App_Application.getInstance().getReportDatabase().reportDao();
    }

    @Test
    public void reportsOpenWithTheirTemplatesAndFiles() throws Exception {
        // A template with one tracker is inserted, and a file is linked to it through the returned
        // row id; the main screen is reached through start() from a plain host activity, so the
        // intent that start() builds is exercised too.
        Report report = new Report();
        report.setReportName("Daily moves");
        report.addTracker(CAR);
        int id = (int) dao.insertReport(report);
        dao.insertFile(file(id, "Daily moves", 1000, CAR));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MainReportActivity.start(host);
        Intent started = shadowOf(host).getNextStartedActivity();
        MainReportActivity screen = Robolectric.buildActivity(MainReportActivity.class, started).setup().get();
        assertEquals("Daily moves", text(rows(screen.findViewById(R.id.templates_recycler)).get(0), R.id.template_name));
        ((TabLayout) screen.findViewById(R.id.tabs)).getTabAt(1).select();
        // Selecting the second tab switches to the files list; idling lets the switch and the file
        // query finish before visibility and rows are read.
        idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.files_container).getVisibility());
        assertEquals("Daily moves", text(rows(screen.findViewById(R.id.files_recycle_view)).get(0), R.id.title));
    }

    @Test
    public void templateIsSavedAndBuildsAReportFile() throws Exception {
        // Three passes over CreateReportActivity: a new template is saved, then reopened in form
        // mode to build a CSV file, then reopened plainly and renamed.
        CreateReportActivity create = Robolectric.buildActivity(CreateReportActivity.class,
                CreateReportActivity.getActivivtyIntent(context)).setup().get();
        idle();
        ((TextView) create.findViewById(R.id.name_report_edit)).setText("Car day");
        // Only a name and a tracker are set, so the MOVEMENT type asserted below is the screen's
        // preselected type.
        pickTracker(create, "Car");
        create.findViewById(R.id.save_button).performClick();
        idle();
        assertTrue(create.isFinishing());
        Report saved = dao.getReports().get(0);
        assertEquals("Car day", saved.getReportName());
        assertEquals(Report.ReportType.MOVEMENT, saved.getReportType());
        assertTrue(saved.isTrackerAssigned(CAR));

        CreateReportActivity form = Robolectric.buildActivity(CreateReportActivity.class,
                CreateReportActivity.getActivivtyIntent(context, saved).putExtra("form_report_mode", true)).setup().get();
        idle();
        // clear() zeroes every field before the date is set, so start and end are the same
        // midnight in the default time zone.
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(2025, Calendar.JUNE, 2);
        // Dates are written straight into the screen's ViewModel instead of going through the date
        // pickers.
        ReportViewModel model = new androidx.lifecycle.ViewModelProvider(form).get(ReportViewModel.class);
        model.startDate = model.endDate = day.getTimeInMillis();
        ((Spinner) form.findViewById(R.id.format_report_spinner)).setSelection(2);
        // Spinner position 2 is the format whose output is checked below to end in .csv; idling
        // lets the selection listener run before saving.
        idle();
        form.findViewById(R.id.save_button).performClick();
        idle();
        // The built file is reached through the template's relation, and its report id must equal
        // the template's id.
        ReportFile built = dao.getReportsWithFiles().get(0).getReportFiles().get(0);
        assertEquals(saved.getId().longValue(), built.getReportId());
        String csv = new String(Files.readAllBytes(new File(built.getFilePath()).toPath()));
        assertTrue(built.getFilePath().endsWith(".csv"));
        assertTrue(csv.contains("Car (" + CAR + ")"));
        assertTrue(csv.contains("Moving;2025-06-02 16:15:00;2025-06-02 17:00:00"));
        assertEquals(context.getString(R.string.create_report_file_complete), dialogMessage());

        // edited: the same template under its new name
        CreateReportActivity edit = Robolectric.buildActivity(CreateReportActivity.class,
                CreateReportActivity.getActivivtyIntent(context, saved)).setup().get();
        idle();
        ((TextView) edit.findViewById(R.id.name_report_edit)).setText("Car days");
        edit.findViewById(R.id.save_button).performClick();
        idle();
        // Saving an opened template updates that row: the count stays one and only the name
        // changes.
        assertEquals(1, dao.getReports().size());
        assertEquals("Car days", dao.getReports().get(0).getReportName());
    }

    @Test
    public void filesAreOpenedSharedAndDeleted() throws Exception {
        // Both files have report id 0, so neither belongs to a template. A tap opens a file, a
        // long press selects it, and the toolbar buttons act on the selection.
        ReportFile first = file(0, "Alpha", 1000, CAR);
        dao.insertFile(first);
        dao.insertFile(file(0, "Beta", 2000, CAR));
        MainReportActivity screen = Robolectric.buildActivity(MainReportActivity.class).setup().get();
        ((TabLayout) screen.findViewById(R.id.tabs)).getTabAt(1).select();
        idle();
        RecyclerView files = screen.findViewById(R.id.files_recycle_view);
        rows(files).get(0).performClick();
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Opening goes through the app's FileProvider, so the data URI carries its authority
        // instead of a plain file path.
        assertEquals("com.app.rtt.fileprovider", view.getData().getAuthority());

        // Only the second row is long-pressed, so the share carries one stream and its path ends
        // in Beta.csv.
        rows(files).get(1).performLongClick();
        screen.findViewById(R.id.share_button).performClick();
        // The started activity is a chooser; the real share intent is carried inside EXTRA_INTENT.
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> streams = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, streams.size());
        assertTrue(streams.get(0).getPath().endsWith("Beta.csv"));

        // The confirmed delete of the first row removes its file on disk and its database row,
        // leaving one unlinked file and one list row.
        rows(files).get(0).performLongClick();
        screen.findViewById(R.id.delete_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(first.getFilePath()).exists());
        assertEquals(1, dao.getFilesWithoutReport().size());
        assertEquals(1, rows(files).size());
        assertEquals("Beta", text(rows(files).get(0), R.id.title));
    }

    /** A row deleted from its menu reloads the list; a selection made before it deletes no other file. */
    @Test
    public void menuDeleteDropsTheEarlierSelection() throws Exception {
        dao.insertFile(file(0, "Alpha", 1000, CAR));
        ReportFile beta = file(0, "Beta", 2000, CAR);
        dao.insertFile(beta);
        ReportFile gamma = file(0, "Gamma", 3000, CAR);
        dao.insertFile(gamma);
        MainReportActivity screen = Robolectric.buildActivity(MainReportActivity.class).setup().get();
        ((TabLayout) screen.findViewById(R.id.tabs)).getTabAt(1).select();
        idle();
        RecyclerView files = screen.findViewById(R.id.files_recycle_view);
        // Beta is selected first; then item 2 of Alpha's row menu is chosen and confirmed, which
        // deletes Alpha alone.
        rows(files).get(1).performLongClick();
        rows(files).get(0).findViewById(R.id.menu).performClick();
        ((ListView) shadowOf(screen.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 2, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The list has reloaded after the menu delete, so row 0 is now Beta.
        assertEquals("Beta Gamma", titles(files));
        // Long-pressing Beta selects it alone, because the reload dropped the earlier selection;
        // the confirmed delete then removes Beta and leaves Gamma on disk and in the list.
        rows(files).get(0).performLongClick();
        screen.findViewById(R.id.delete_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("only the chosen file is deleted", "Gamma", titles(files));
        assertFalse(new File(beta.getFilePath()).exists());
        assertTrue(new File(gamma.getFilePath()).exists());
    }

    /** Every type refuses to save settings it can't build a report from. */
    @Test
    public void eachTypeChecksItsSettingsBeforeSaving() {
        CreateReportActivity create = Robolectric.buildActivity(CreateReportActivity.class,
                CreateReportActivity.getActivivtyIntent(context)).setup().get();
        idle();
        ((TextView) create.findViewById(R.id.name_report_edit)).setText("Checked");
        View save = create.findViewById(R.id.save_button);
        // With a name but no tracker, save is refused with the tracker-required dialog;
        // dialogMessage dismisses it so later checks read fresh dialogs.
        save.performClick();
        assertEquals(context.getString(R.string.report_assigned_null), dialogMessage());
        pickTracker(create, "Car");

        // Each type() call switches the report type through its spinner position and shows that
        // type's own required fields, which the following save must reject.
        type(create, Report.ReportType.OIL);
        ((TextView) create.findViewById(R.id.min_oil_edit)).setText("");
        save.performClick();
        idle();
        // Field-level problems show as an error on the TextInputLayout instead of as a dialog.
        assertNotNull(((TextInputLayout) create.findViewById(R.id.min_rate_layout)).getError());

        type(create, Report.ReportType.MOTO_HOURS);
        save.performClick();
        idle();
        assertNotNull(((TextInputLayout) create.findViewById(R.id.moto_param_layout)).getError());

        type(create, Report.ReportType.GEOZONE);
        ((Spinner) create.findViewById(R.id.form_type_spinner)).setSelection(1);
        idle();
        save.performClick();
        idle();
        assertEquals(context.getString(R.string.report_zone_required), dialogMessage());

        type(create, Report.ReportType.STATS);
        save.performClick();
        idle();
        assertEquals(context.getString(R.string.select_one_object), dialogMessage());

        type(create, Report.ReportType.EVENTS);
        save.performClick();
        idle();
        assertEquals(context.getString(R.string.report_event_required), dialogMessage());

        type(create, Report.ReportType.PARAMS);
        save.performClick();
        idle();
        assertNotNull(((TextInputLayout) create.findViewById(R.id.field_name_layout)).getError());
        // None of the refused saves above wrote a template.
        assertTrue(dao.getReports().isEmpty());

        ((TextView) create.findViewById(R.id.field_name_edit)).setText("temp");
        ((TextView) create.findViewById(R.id.max_value_edit)).setText("90");
        save.performClick();
        idle();
        // With a field name and a maximum, the PARAMS template saves and keeps the maximum as the
        // string "90" under param_max_value.
        assertEquals("90", dao.getReports().get(0).getFields().get("param_max_value"));
    }

    /** The filter screen's choices narrow and order the files: name part, trackers, dates, sort. */
    @Test
    public void filterAndSortChooseTheListedFiles() throws Exception {
        // Files are inserted out of date order, one with a lowercase title and a different
        // tracker, so both filtering and ordering are visible in the titles.
        dao.insertFile(file(0, "Gamma", day(3), CAR));
        dao.insertFile(file(0, "Alpha", day(1), CAR));
        dao.insertFile(file(0, "beta", day(2), "other"));
        MainReportActivity screen = Robolectric.buildActivity(MainReportActivity.class).setup().get();
        ((TabLayout) screen.findViewById(R.id.tabs)).getTabAt(1).select();
        idle();
        RecyclerView files = screen.findViewById(R.id.files_recycle_view);
        // Without a filter the rows run from the oldest created time to the newest: day 1, day 2,
        // then day 3.
        assertEquals("Alpha beta Gamma", titles(files));

        screen.findViewById(R.id.sort_button).performClick();
        // The sort button starts the filter screen for a result; its intent is used to build
        // ReportFilterActivity directly.
        Intent open = shadowOf(screen).getNextStartedActivityForResult().intent;
        ReportFilterActivity filter = Robolectric.buildActivity(ReportFilterActivity.class, open).setup().get();
        ((Spinner) filter.findViewById(R.id.type_report_spinner)).setSelection(3);
        // All three titles contain a lowercase a, so the name part "a" drops none of them, and
        // sort position 3 reverses the order to Gamma beta Alpha.
        idle();
        ((TextView) filter.findViewById(R.id.name_report_edit)).setText("a");
        filter.findViewById(R.id.save_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        // Delivering the filter's result by hand makes the main screen reload its list.
        shadowOf(screen).receiveResult(open, Activity.RESULT_OK, null);
        assertEquals("Gamma beta Alpha", titles(files));

        // A filter is committed directly with an empty name, only CAR and a start date of day 2:
        // Alpha falls before that date and beta has the other tracker, so only Gamma remains.
        ReportFilter stored = new ReportFilter(context);
        stored.setName("");
        stored.addTracker(CAR);
        stored.setStartDate(com.app.rtt.viewer.Commons.dateToString(day(2)));
        stored.commit();
        screen.findViewById(R.id.sort_button).performClick();
        // Reopening the filter and returning RESULT_OK without touching it makes the list read the
        // filter committed above.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals("Gamma", titles(files));
    }

    /**
     * Returns midnight of the given day in a fixed month and year, in the default time zone;
     * clear() drops the current time, so equal days give equal millis.
     */
    private static long day(int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2025, Calendar.JUNE, day);
        return calendar.getTimeInMillis();
    }

    /**
     * Writes a CSV named after the title into the cache directory with the title as its only
     * content, and returns an unsaved ReportFile for it with one tracker; reusing a name
     * overwrites the earlier file.
     */
    private ReportFile file(int reportId, String name, long created, String tracker) throws Exception {
        File file = new File(context.getCacheDir(), name + ".csv");
        Files.write(file.toPath(), name.getBytes());
        ArrayList<String> trackers = new ArrayList<>();
        trackers.add(tracker);
        return new ReportFile(reportId, name, "01.06.2025", "02.06.2025", created, file.getPath(), trackers);
    }

    private void type(CreateReportActivity create, Report.ReportType type) {
        ((Spinner) create.findViewById(R.id.type_report_spinner)).setSelection(Report.getReportIntValue(type));
        idle();
    }

    /**
     * Opens the tracker picker and clicks every listed row whose shown name equals the given name;
     * several matches are all clicked, and no match clicks nothing.
     */
    private void pickTracker(Activity activity, String name) {
        activity.findViewById(R.id.tracker_layout).performClick();
        for (View row : rows(activity.findViewById(R.id.free_tracker_recycler)))
            if (text(row, R.id.name_text).equals(name))
                row.performClick();
        idle();
    }

    /**
     * Drains the looper first, so the dialog from the last click exists, then reads its message
     * and dismisses it; a dialog must have been shown.
     */
    private static String dialogMessage() {
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        return message;
    }

    /**
     * Joins row titles in screen order with single spaces, for example three rows give "Alpha beta
     * Gamma"; an empty list gives "".
     */
    private static String titles(RecyclerView list) {
        StringBuilder titles = new StringBuilder();
        for (View row : rows(list))
            titles.append(titles.length() == 0 ? "" : " ").append(text(row, R.id.title));
        return titles.toString();
    }

    /**
     * The list is measured and laid out at 1080 by 4000 pixels so that the RecyclerView attaches
     * row views; only rows that fit that height are returned, top to bottom.
     */
    private static List<View> rows(RecyclerView list) {
        idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(list.getChildAt(i));
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Runs the main-looper tasks that are due now; tasks posted with a delay stay queued.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
