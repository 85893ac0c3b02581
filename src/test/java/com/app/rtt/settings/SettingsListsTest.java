/*
 * Exercises the regional settings screen, the web parameter picker list and the top sheet
 * parameter editor under Robolectric. The region tests read their outcome from shared preferences,
 * the list test from the finished activity's result, and the top sheet test from the TopParamsDao
 * reached through App_Application. Most steps that load or save off the main thread are awaited
 * with waitFor.
 */
package com.app.rtt.settings;

import static com.app.lgtlogin.AccountScreens.waitFor;
import static com.app.rtt.settings.AppSettingsTest.open;
import static com.app.rtt.settings.AppSettingsTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.recyclerview.widget.RecyclerView;

import com.app.lgtlogin.AccountScreens;
import com.app.rtt.location.TrackerPathViewModel;
import com.app.rtt.settings.dao.TopParamsDao;
import com.app.rtt.viewer.App_Application;
import com.app.rtt.settings.dao.TopSheetParam;
import com.app.rtt.viewer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The regional settings, the web parameter list, the top sheet's values and their order. */
@RunWith(RobolectricTestRunner.class)
public class SettingsListsTest {
    @Before
    public void forgetEarlierApplication() {
        AccountScreens.forgetEarlierApplication();
    }

    /**
     * Scrolls the row into view and lets the main looper run for 50 ms so a view holder is bound;
     * without this, findViewHolderForAdapterPosition returns null for a row that is not laid out.
     */
    private static CheckBox row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return (CheckBox) list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void regionChoiceSetsTheDomainAndTheConnectionIsChecked() throws Exception {
        // Started before the screen so the connection check below has a server to answer it.
        AccountScreens.server();
        Activity_RegionalSettings activity = open(Activity_RegionalSettings.class, new Intent());
        ((AppCompatSpinner) activity.findViewById(R.id.region_spinner)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(".ru", prefs().getString("pref_domain", ""));
        assertEquals("Russia", prefs().getString("pref_region", ""));

        activity.findViewById(R.id.button_check_connection).performClick();
        TextView result = activity.findViewById(R.id.connection_result_text);
        // The button is disabled while the check runs, so waiting for it to be enabled again waits
        // for the result text.
        waitFor(() -> activity.findViewById(R.id.button_check_connection).isEnabled());
        assertEquals(activity.getString(R.string.lang_region_check_connection_ok), result.getText().toString());
        // After a checked change, back leaves without asking.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingAnUncheckedRegionChangeAsksAndCancelRestoresIt() {
        // Known starting values, so the restore done by cancel can be compared with them.
        AccountScreens.prefs("pref_domain", ".com", "pref_region", "Europe");
        Activity_RegionalSettings activity = open(Activity_RegionalSettings.class, new Intent());
        ((AppCompatSpinner) activity.findViewById(R.id.region_spinner)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        activity.getOnBackPressedDispatcher().onBackPressed();
        // The region changed but was not checked, so back asks instead of finishing.
        assertFalse(activity.isFinishing());
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(".com", prefs().getString("pref_domain", ""));
        assertEquals("Europe", prefs().getString("pref_region", ""));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void webParameterListReturnsThePickedRow() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_List_Params.class)
                .putExtra("id", 3).putExtra("col", "c2");
        // setup() runs the activity through create, start and resume, so the list adapter is
        // filled.
        Activity_List_Params activity = Robolectric.buildActivity(Activity_List_Params.class, intent).setup().get();
        ListView list = activity.getListView();
        assertEquals(19, list.getAdapter().getCount());
        // Row 8 is the speed parameter. The pick returns result code 10006 with its code and name,
        // and the id and col extras given on entry come back unchanged.
        list.performItemClick(null, 8, list.getAdapter().getItemId(8));
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(10006, shadowOf(activity).getResultCode());
        assertEquals("speed", result.getStringExtra("code"));
        assertEquals(activity.getString(R.string.param_speed), result.getStringExtra("name"));
        assertEquals(3, result.getIntExtra("id", 0));
        assertEquals("c2", result.getStringExtra("col"));
    }

    @Test
    public void topSheetValuesAreChosenThenSavedInTheirOrder() throws Exception {
        SetTopParamsActivity activity = open(SetTopParamsActivity.class, new Intent());
        RecyclerView list = activity.findViewById(R.id.params_recycle);
        // Rows load asynchronously; this waits until all 19 are in the adapter.
        waitFor(() -> list.getAdapter().getItemCount() == 19);
        CheckBox latitude = row(list, 0);
        assertEquals(activity.getString(R.string.param_latitude), latitude.getText().toString());
        // Latitude starts unchecked and row 5 starts checked; each click flips its box.
        assertFalse(latitude.isChecked());
        latitude.performClick();
        CheckBox date = row(list, 5);
        assertTrue(date.isChecked());
        date.performClick();
        ((CheckBox) activity.findViewById(R.id.header_check)).setChecked(false);
        activity.findViewById(R.id.save_button).performClick();
        // Saving is asynchronous, and the screen finishes once it is done.
        waitFor(activity::isFinishing);

        TopParamsDao dao = App_Application.getInstance().getTopParamsDb().topParamsDao();
        // Enabled rows come back in list order, latitude first.
        List<TopSheetParam> shown = dao.getEnabledSheetParams();
        assertEquals("lat", shown.get(0).getItemCode());
        assertEquals("t", shown.get(1).getItemCode());
        assertFalse(shown.get(0).isHeaderShow());

        // The saved order is the list's order: positions are rewritten 0..n-1.
        ArrayList<TopSheetParam> reordered = new ArrayList<>(dao.getSheetParams());
        // Moves the last row to the front. saveParams rewrites the stored positions from this
        // list, so cellid becomes first and lat moves to index 1.
        reordered.add(0, reordered.remove(reordered.size() - 1));
        new TrackerPathViewModel(App_Application.getInstance()).saveParams(reordered, true);
        waitFor(() -> "cellid".equals(dao.getSheetParams().get(0).getItemCode()));
        assertEquals("lat", dao.getSheetParams().get(1).getItemCode());
        // The measure stored on row 9 renders as km/h through getParamString.
        assertEquals("km/h", new TopSheetParam(0L, 0, "", dao.getSheetParams().get(9).getMeasure()).getParamString(activity));
    }
}
