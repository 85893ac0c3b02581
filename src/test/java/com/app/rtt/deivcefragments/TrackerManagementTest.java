package com.app.rtt.deivcefragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.deivcefragments.devicelist.MyTrackersFragment;
import com.app.rtt.settings.DeviceActivity;
import com.app.rtt.viewer.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;
import standin.server.State;

/** Tracker management (issue 11) against the stand-in server, signed in as alice (tariff 6). */
// The JDK's TLS can't start with Robolectric's Conscrypt provider installed.
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class TrackerManagementTest {
    static final String CAR = "51234567890123456789012", PHONE = "51234567890123456789013",
            VAN = "51234567890123456789014", BIKE = "51234567890123456789015";
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;
    private State state;

    @Before
    public void signIn() {
        state = StandInServer.start(new File(".")).state();
        state.reload();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("pref_lgt_login", "alice").putString("pref_lgt_passwd", "alice-pass")
                .putInt("tarid", 6).putInt("select_limit", 10).commit();
    }

    static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private JsonObject tracker(String code) {
        synchronized (state) {
            return state.tracker(code);
        }
    }

    /** The list of the page (0 own, 1 friends') once the server's answer is shown. */
    private RecyclerView list(FragmentActivity activity, int page) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof MyTrackersFragment && fragment.getArguments().getInt("position") == page) {
                RecyclerView list = fragment.getView().findViewById(R.id.device_recycleview);
                waitFor(() -> list.getAdapter().getItemCount() > 1);
                list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 1000, 20000);
                return list;
            }
        throw new AssertionError("no page " + page);
    }

    /** The row whose name or group caption is text. */
    static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            for (int id : new int[]{R.id.name_text, R.id.group_name_text}) {
                TextView caption = row.findViewById(id);
                if (caption != null && caption.getText().toString().equals(text)) return row;
            }
        }
        return null;
    }

    @Test
    public void trackerListShowsOwnAndFriendsTrackersAndChoosesShownOnes() {
        synchronized (state) {
            JsonArray viewers = new JsonArray();
            viewers.add("alice");
            state.tracker(BIKE).add("viewers", viewers);
        }
        FragmentActivity activity = Robolectric.buildActivity(DeviceActivity.class,
                new Intent(app, DeviceActivity.class).putExtra("nocheck", false)).setup().get();
        RecyclerView own = list(activity, 0);
        for (String name : new String[]{"No group", "Fleet", "Car", "Van", "Phone"})
            assertNotNull(name, row(own, name));
        row(own, "Car").findViewById(R.id.show_item_checkbox).performClick();
        assertEquals(CAR, prefs.getString("checked_items", ""));
        RecyclerView friends = list(activity, 1);
        assertNotNull(row(friends, "bob"));
        assertNotNull(row(friends, "Bike"));
    }
}
