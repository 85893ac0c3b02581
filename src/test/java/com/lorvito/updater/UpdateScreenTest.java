/*
 * Drives the update settings screen, Activity_Settings_UpdatePO, by clicking the preferences in
 * its fragment. WorkManager and the server are prepared by UpdaterTest's helper before each test,
 * and shown dialogs are closed after it. serve changes the version the server answers with between
 * clicks: 3.6.0 brings a new-version dialog and 3.5.0 the no-update message. The test then
 * switches automatic checks off and on, and finally opens the version list to read one version's
 * changes.
 */
package com.lorvito.updater;

import static com.lorvito.updater.UpdaterTest.closeDialogs;
import static com.lorvito.updater.UpdaterTest.dialog;
import static com.lorvito.updater.UpdaterTest.idle;
import static com.lorvito.updater.UpdaterTest.serve;
import static com.lorvito.updater.UpdaterTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;

import androidx.preference.PreferenceFragmentCompat;

import com.app.rtt.settings.Activity_Settings_UpdatePO;
import com.app.rtt.settings.Activity_VersionsList;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The update screen that the drawer's update item opens. */
@RunWith(RobolectricTestRunner.class)
public class UpdateScreenTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // WorkManager runs work synchronously from here on, so each click below finishes its check
        // before returning to the test.
        prefs = UpdaterTest.startWorkAndServer();
    }

    @After
    public void tearDown() {
        closeDialogs();
    }

    @Test
    public void manualCheckAutoSwitchAndVersionsList() {
        serve("3.6.0", 77);
        ActivityController<Activity_Settings_UpdatePO> screen = Robolectric.buildActivity(Activity_Settings_UpdatePO.class).setup();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) screen.get().getSupportFragmentManager()
                .findFragmentById(R.id.update_po_frame);
        // The check runs at once, and dialog() idles the looper so that its result dialog is shown
        // before its title is read.
        fragment.findPreference("pref_check_update").performClick();
        assertEquals(ctx.getString(R.string.new_version) + " 3.6.0", text(dialog(), R.id.alertTitle));
        closeDialogs();

        serve("3.5.0", 76);
        fragment.findPreference("pref_check_update").performClick();
        assertEquals(ctx.getString(R.string.no_update), text(dialog(), android.R.id.message));
        // The finished check clears is_updating; the default true means the key must be present
        // and false.
        assertFalse(prefs.getBoolean("is_updating", true));
        closeDialogs();

        // Switching automatic checks off clears the stored result and drops the automatic work.
        prefs.edit().putLong("update_timestamp", 1L).apply();
        fragment.findPreference("pref_auto_check_updates").performClick();
        assertFalse(prefs.getBoolean("pref_auto_check_updates", true));
        assertEquals(0L, prefs.getLong("update_timestamp", -1));
        assertNull(Updater.getOneTimeWorkId(ctx, Commons.getUpdateAppName(ctx), UpdateCheckType.AUTO));
        // Switching them on checks at once; the same version brings no dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        fragment.findPreference("pref_auto_check_updates").performClick();
        idle();
        // The immediate check sets update_timestamp later than now, the same way the automatic
        // check on start sets it at least five days ahead.
        assertTrue(prefs.getLong("update_timestamp", 0) > System.currentTimeMillis());
        // An unchanged count of shown dialogs proves that no new one appeared while 3.5.0 is still
        // served.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        fragment.findPreference("pref_changes_list").performClick();
        // The click starts Activity_VersionsList by intent, and the test builds that activity
        // itself from the captured intent.
        Intent list = shadowOf(screen.get()).getNextStartedActivity();
        Activity versions = Robolectric.buildActivity(Activity_VersionsList.class, list).setup().get();
        // Clicking the first row opens the changes dialog for 3.5.0, with the version caption and
        // that version's text resource.
        shadowOf((ListView) versions.findViewById(R.id.versions_list)).performItemClick(0);
        Dialog changes = dialog();
        assertEquals(ctx.getString(R.string.version_cap) + " 3.5.0", text(changes, R.id.changes_version));
        assertEquals(ctx.getString(R.string.ver_3_5_0), text(changes, R.id.changes_text));
    }
}
