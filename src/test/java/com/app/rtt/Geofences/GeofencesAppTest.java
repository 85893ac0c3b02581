/*
 * Tests two parts that run without the main screen: TrackerPathViewModel posting a tracker's first
 * zones to its LiveData, and QuickZonePresetSettingsActivity editing one preset's width and
 * height. signIn runs before every test: it starts the server state, clears the earlier
 * application, and stores alice's credentials and zone_type_position 1. The preset tests then read
 * the stored sizes back through the settings field.
 */
package com.app.rtt.Geofences;

import static com.app.lgtlogin.AccountScreens.prefs;
import static com.app.lgtlogin.AccountScreens.waitFor;
import static com.app.rtt.Geofences.GeofencesTest.CAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.app.lgtlogin.AccountScreens;
import com.app.rtt.location.TrackerPathViewModel;
import com.app.rtt.viewer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The zones' loading through the map screen's view model, and the preset editor as the quick-zone
 * sheet starts it (they need App_Application).
 */
@RunWith(RobolectricTestRunner.class)
public class GeofencesAppTest {
    /**
     * The default preferences that the preset screen writes, read after each action.
     */
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void signIn() {
        AccountScreens.server();
        AccountScreens.forgetEarlierApplication();
        prefs("pref_lgt_login", "alice", "pref_lgt_passwd", "alice-pass", "zone_type_position", 1);
    }

    @Test
    public void currentTrackersZonesArePostedToTheMap() {
        TrackerPathViewModel model = new TrackerPathViewModel(RuntimeEnvironment.getApplication());
        // One-element arrays let the observer lambda store values that the test reads, since
        // captured locals must be effectively final.
        GeoZone[] posted = {null};
        boolean[] answered = {false};
        // observeForever needs no lifecycle owner, so every value the model posts reaches the
        // observer.
        model.geoZoneMutableLiveData.observeForever(zone -> {
            posted[0] = zone;
            answered[0] = true;
        });
        model.loadGeozonesData(CAR, new GeoZone(RuntimeEnvironment.getApplication()));
        waitFor(() -> answered[0]);
        // CAR's first zone comes back named Office and marked available.
        assertEquals("Office", posted[0].getZoneName1());
        assertTrue(posted[0].getZone1().isAvailabe());

        // A test tracker has none (result 3): null is posted
        answered[0] = false;
        model.loadGeozonesData("51234567890123456789013", new GeoZone(RuntimeEnvironment.getApplication()));
        waitFor(() -> answered[0]);
        assertNull(posted[0]);
    }

    /**
     * Builds the preset editor directly from an intent carrying current_device_lat and
     * current_device_lon.
     */
    private Activity presets() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuickZonePresetSettingsActivity.class)
                .putExtra("current_device_lat", 55.76).putExtra("current_device_lon", 37.64);
        return Robolectric.buildActivity(QuickZonePresetSettingsActivity.class, intent).setup().get();
    }

    private static void type(Activity screen, String width, String height) {
        ((TextView) screen.findViewById(R.id.inputWidth)).setText(width);
        ((TextView) screen.findViewById(R.id.inputHeight)).setText(height);
    }

    @Test
    public void presetSizeIsEditedAndKept() {
        Activity screen = presets();
        assertEquals("Medium geofence", ((TextView) screen.findViewById(R.id.presetTitle)).getText().toString());
        // The width field opens showing 100 for the Medium preset.
        assertEquals("100", ((TextView) screen.findViewById(R.id.inputWidth)).getText().toString());
        type(screen, "120", "80");
        screen.findViewById(R.id.btnSave).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Kept as half sizes
        assertEquals(60f, settings.getFloat("w_100", 0), 0);
        assertEquals(40f, settings.getFloat("h_100", 0), 0);
    }

    @Test
    public void presetUnderFiftyMetresIsRefusedAndResetGivesTheDefault() {
        Activity screen = presets();
        // A width of 30 is under 50, so validationError shows as soon as it is typed, and Save
        // neither finishes the screen nor stores w_100.
        type(screen, "30", "80");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.validationError).getVisibility());
        screen.findViewById(R.id.btnSave).performClick();
        assertFalse(screen.isFinishing());
        assertFalse(settings.contains("w_100"));

        // Reset puts 100 back in the width field, stores its half, 50, under w_100, and makes the
        // error INVISIBLE rather than GONE.
        screen.findViewById(R.id.btnReset).performClick();
        assertEquals("100", ((TextView) screen.findViewById(R.id.inputWidth)).getText().toString());
        assertEquals(50f, settings.getFloat("w_100", 0), 0);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.validationError).getVisibility());
    }
}
