/*
 * Drives the event journal and its filter screen with Robolectric against the server that
 * AccountScreens.server() starts, signed in as alice. setUp stores the credentials and the raw
 * device list response in preferences before any screen opens. open() waits for the first load,
 * sets the shared JournalViewModel's day to 2 June 2025 and reloads. Filter changes persist
 * through JournalFilter and take effect only when the journal is paused and resumed. reload()
 * detects a finished load by a change in the identity of the events LiveData value, and rows()
 * measures and lays out a RecyclerView by hand so its row views can be read.
 */
package com.app.rtt.journal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.app.lgtlogin.AccountScreens;
import com.app.rtt.viewer.R;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The journal against the stand-in server: open the event journal, filter it; then the
 * rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class JournalTest {
    private Context context;

    @Before
    public void setUp() {
        // The server has to be up before the device list request below is posted to it.
        AccountScreens.server();
        context = RuntimeEnvironment.getApplication();
        Map<String, String> params = new HashMap<>();
        params.put("username", "alice");
        // The password is sent as its MD5 string under passmd, not as plain text.
        params.put("passmd", CustomTools.getMD5String("alice-pass"));
        // The response body of the view-devices request is stored whole under pref_devices_list,
        // next to the login and password, before any journal screen is built.
        AccountScreens.prefs("pref_lgt_login", "alice", "pref_lgt_passwd", "alice-pass",
                "pref_devices_list", HttpTools.get_https_post_response(context, WebApi.getViewDevicePhpPath(context), params));
    }

    @Test
    public void journalListsTheDaysEventsOfAllTrackersNewestFirst() throws Exception {
        ActivityController<JournalActivity> journal = open();
        // Seven events from both trackers for 2 June 2025, listed newest first, as "name: event"
        // strings.
        assertEquals("[Car: Tracker turned off, Phone: SOS pressed, Phone: Charger plugged in, Car: External power low, "
                + "Phone: Tracking started, Car: Entered the zone Office, Car: Tracker turned on]", events(journal.get()));
        // Row 1 is "Phone: SOS pressed"; its time text is the timestamp and the channel joined by
        // two spaces.
        assertEquals("2025-06-02 17:45:00  SMS", text(rows(journal.get()).get(1), R.id.time_text));
    }

    @Test
    public void filterChoosesTrackersEventsChannelsAndOrder() throws Exception {
        ActivityController<JournalActivity> journal = open();
        JournalFilterActivity filter = openFilter(journal);
        // Opening the tracker block shows a selected/total count; all three trackers start
        // selected.
        filter.findViewById(R.id.tracker_layout).performClick();
        assertEquals("3/3", ((TextView) filter.findViewById(R.id.tracker_count)).getText().toString());
        // Clicking the Phone row deselects that tracker, so the count drops from 3/3 to 2/3.
        for (View row : rows(filter.findViewById(R.id.free_tracker_recycler)))
            if (text(row, R.id.name_text).equals("Phone"))
                row.performClick();
        assertEquals("2/3", ((TextView) filter.findViewById(R.id.tracker_count)).getText().toString());
        ((CheckBox) filter.findViewById(R.id.geozone_check)).setChecked(false);
        ((CheckBox) filter.findViewById(R.id.ch2)).setChecked(false);
        ((Spinner) filter.findViewById(R.id.type_journal_spinner)).setSelection(1);
        // Spinner selection callbacks are posted to the main looper, so they must run before
        // saving or the order choice could be lost.
        idle();
        filter.findViewById(R.id.save_button).performClick();
        // Saving closes the filter screen.
        assertTrue(filter.isFinishing());
        // The resume reloads with the saved filter: no Phone, no geozone and no ch2 events leave
        // two Car events, now oldest first after spinner position 1.
        reload(journal, true);
        assertEquals("[Car: Tracker turned on, Car: Tracker turned off]", events(journal.get()));
    }

    @Test
    public void phoneAppBoxClearsItsEventsAndOnlySavingKeepsTheFilter() throws Exception {
        ActivityController<JournalActivity> journal = open();
        JournalFilterActivity filter = openFilter(journal);
        ((CheckBox) filter.findViewById(R.id.geozone_check)).setChecked(false);
        // Back finishes the screen without saving the unchecked box.
        filter.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(filter.isFinishing());
        // A new JournalFilter reads the stored state, so this checks what was saved, not the box
        // on screen.
        assertTrue(new JournalFilter(context).getEventCheck(filter.findViewById(R.id.geozone_check)));

        filter = openFilter(journal);
        ((CheckBox) filter.findViewById(R.id.rtt_check)).setChecked(false);
        // Clearing the phone-app box hides its event group and unchecks the events in it, such as
        // SOS.
        assertEquals(View.GONE, filter.findViewById(R.id.rtt_events_layout).getVisibility());
        assertFalse(((CheckBox) filter.findViewById(R.id.sos_check)).isChecked());
        filter.findViewById(R.id.save_button).performClick();
        reload(journal, true);
        // After saving, no Phone event is listed at all.
        assertFalse(events(journal.get()).contains("Phone"));

        // Activity_Main clears the filter when the journal returns.
        new JournalFilter(context).clearAll();
        // With the filter cleared, the reload brings the Phone events back.
        reload(journal, true);
        assertTrue(events(journal.get()).contains("Phone: SOS pressed"));

        // A wrong stored password makes the next load fail: the list is empty and empty_text shows
        // load_journal_error.
        AccountScreens.prefs("pref_lgt_passwd", "wrong");
        reload(journal, true);
        assertEquals("[]", events(journal.get()));
        assertEquals(context.getString(R.string.load_journal_error),
                ((TextView) journal.get().findViewById(R.id.empty_text)).getText().toString());
    }

    /** The journal as Activity_Main's journalLauncher starts it, showing 2 June 2025. */
    private ActivityController<JournalActivity> open() throws Exception {
        // setup() runs the activity through create, start and resume, which starts its first load.
        ActivityController<JournalActivity> journal = Robolectric.buildActivity(JournalActivity.class,
                new Intent(context, JournalActivity.class)).setup();
        Calendar day = Calendar.getInstance();
        // clear() resets every field, so the time is local midnight of 2 June whatever the current
        // clock says.
        day.clear();
        day.set(2025, Calendar.JUNE, 2);
        // Waits for the first load, for the default day, to arrive, so a late answer to it can't
        // be taken for the 2 June load.
        reload(journal, false);
        // The day is set directly on the view model the activity shares; the pause and resume in
        // the next reload start a load for it.
        new ViewModelProvider(journal.get()).get(JournalViewModel.class).day = day.getTimeInMillis();
        reload(journal, true);
        return journal;
    }

    private JournalFilterActivity openFilter(ActivityController<JournalActivity> journal) {
        journal.get().findViewById(R.id.filter_button).performClick();
        Intent started = shadowOf(journal.get()).getNextStartedActivity();
        return Robolectric.buildActivity(JournalFilterActivity.class, started).setup().get();
    }

    /** Comes back to the journal (resumed, when asked) and waits for the new load's answer. */
    private static void reload(ActivityController<JournalActivity> journal, boolean resume) {
        // Using the activity as owner returns the same JournalViewModel instance the activity
        // observes.
        LiveData<ArrayList<JournalViewModel.Event>> events = new ViewModelProvider(journal.get()).get(JournalViewModel.class).getEvents();
        // The comparison is by reference: a load posts a new list object, so the wait ends when
        // the value changes. Without resume, before is null and any value ends the wait.
        Object before = resume ? events.getValue() : null;
        if (resume)
            journal.pause().resume();
        AccountScreens.waitFor(() -> events.getValue() != before);
    }

    /** "name: text" of each row. */
    private static String events(JournalActivity journal) {
        List<String> list = new ArrayList<>();
        for (View row : rows(journal))
            list.add(text(row, R.id.name_text) + ": " + text(row, R.id.event_text));
        return list.toString();
    }

    private static List<View> rows(JournalActivity journal) {
        // The journal's list is found inside the activity and handed to the RecyclerView overload.
        return rows(journal.findViewById(R.id.journal_recycler));
    }

    private static List<View> rows(RecyclerView list) {
        // Posted adapter updates are run first, so the rows reflect the latest data.
        idle();
        // An explicit measure at 1080 by 4000 px and a layout make the RecyclerView create its row
        // views; the tall height leaves room for every row of these short lists.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<View> rows = new ArrayList<>();
        // Only the attached child views are read, in their on-screen order.
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(list.getChildAt(i));
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
