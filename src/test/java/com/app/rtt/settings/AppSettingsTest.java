/*
 * Checks the settings screens under Robolectric. Each test opens an activity with open(), which
 * also drains the main looper, then reaches the preference fragment in settings_frame through
 * fragment(). It clicks preferences and reads the default SharedPreferences through prefs().
 * Screens started by a preference are caught with next(); where their result matters, they are
 * built separately and their result is fed back with receiveResult. The font, colour and info-card
 * screens are judged by what their save or checkbox click writes to those same preferences.
 */
package com.app.rtt.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.app.lgtlogin.AccountScreens;
import com.app.lgtlogin.Activity_LoginForm;
import com.app.rtt.viewer.R;
import com.lib.locales.RegionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import top.defaults.colorpicker.ColorPickerView;

/** The app settings, the label font, the colour screen and the info card's tabs. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * setup() takes the activity through create, start and resume, and idling runs what those
     * steps posted, so the fragment and its preferences exist on return.
     */
    static <T extends AppCompatActivity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Gives null when settings_frame holds no fragment; the cast expects a preference fragment
     * there.
     */
    static PreferenceFragmentCompat fragment(AppCompatActivity activity) {
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings_frame);
    }

    /**
     * Pops the next started intent, so each call reads a later start, and gives null once none are
     * left.
     */
    static Intent next(AppCompatActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void appSettingsShowTheStoredValuesAndOpenTheirScreens() {
        // A stored night mode of true shows as theme value "1".
        AccountScreens.prefs("user_night_modes", true);
        Activity_Settings activity = open(Activity_Settings.class, new Intent(RuntimeEnvironment.getApplication(), Activity_Settings.class));
        PreferenceFragmentCompat settings = fragment(activity);

        assertNotNull(settings.findPreference("pref_authorization"));
        assertEquals("1", ((ListPreference) settings.findPreference("pref_theme")).getValue());
        // An empty hide time is stored as 5 seconds when the screen is built.
        assertEquals("5", prefs().getString("pref_hide_time", ""));
        // The return time is editable only while returning to the tracker is on.
        assertFalse(settings.findPreference("pref_return_time").isEnabled());
        // Clicking the checkbox stores return tracking as on and enables the return time.
        settings.findPreference("pref_return_track").performClick();
        assertTrue(settings.findPreference("pref_return_time").isEnabled());
        assertTrue(prefs().getBoolean("pref_return_track", false));

        // The login screen's intent carries start_from_settings set to true.
        settings.findPreference("pref_authorization").performClick();
        assertTrue(next(activity).getBooleanExtra("start_from_settings", false));
        // The colour screen receives code "path", which the colour test below shows saving under
        // the path_* keys.
        settings.findPreference("pref_color_path").performClick();
        Intent colour = next(activity);
        assertEquals(Activity_Color.class.getName(), colour.getComponent().getClassName());
        assertEquals("path", colour.getStringExtra("code"));
        settings.findPreference("pref_params_view").performClick();
        assertEquals(SetTopParamsActivity.class.getName(), next(activity).getComponent().getClassName());
        settings.findPreference("pref_maps").performClick();
        assertEquals(Activity_Settings_Map.class.getName(), next(activity).getComponent().getClassName());
        settings.findPreference("pref_regionalsettings").performClick();
        assertEquals(Activity_RegionalSettings.class.getName(), next(activity).getComponent().getClassName());
        // The theme choice is kept in user_night_modes, which the app starts with.
        settings.findPreference("pref_theme").callChangeListener("0");
        assertFalse(prefs().getBoolean("user_night_modes", true));
    }

    /** Recreated with its saved state, as after a language change, the screen still leaves on Back with the region kept. */
    @Test
    public void backAfterARecreateKeepsTheStoredRegion() {
        // Region and domain are stored before the screen opens; after recreate() and Back, the
        // stored region must be unchanged.
        AccountScreens.prefs("pref_region", RegionUtils.RUSSIA, "pref_domain", ".ru");
        ActivityController<Activity_RegionalSettings> controller = Robolectric.buildActivity(Activity_RegionalSettings.class).setup();
        Activity_RegionalSettings activity = controller.recreate().get();
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(RegionUtils.RUSSIA, prefs().getString("pref_region", ""));
    }

    @Test
    public void appFolderAndLogFileGoThroughAPickedFolder() {
        Activity_Settings activity = open(Activity_Settings.class, new Intent());
        PreferenceFragmentCompat settings = fragment(activity);
        // Without a folder, logging first asks for one and stays off.
        settings.findPreference("pref_log_mode").performClick();
        // Waiting 400 ms after dismissing the folder request lets any delayed checkbox update run;
        // logging stays off because no folder was picked.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(((CheckBoxPreference) settings.findPreference("pref_log_mode")).isChecked());

        // Confirming the folder dialog starts the system tree picker; the picked tree URI,
        // returned with read and write grant flags, is stored as an absolute external storage
        // path.
        settings.findPreference("pref_app_folder").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent picker = next(activity);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // The tree id primary:Tracker maps to Tracker under the external storage root, which is
        // both the stored path and the preference summary.
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Tracker");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        shadowOf(Looper.getMainLooper()).idle();
        String folder = Environment.getExternalStorageDirectory().getPath() + "/Tracker";
        assertEquals(folder, prefs().getString("pref_app_folder", ""));
        assertEquals(folder, settings.findPreference("pref_app_folder").getSummary().toString());

        // With a folder now stored, the same click turns logging on.
        settings.findPreference("pref_log_mode").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(prefs().getBoolean("pref_log_mode", false));
    }

    @Test
    public void tariffFlagsHideAccountAndLanguageOrForceALanguage() {
        // Result 1000 with the account and language visibility flags at 0 removes both preferences
        // from the next settings screen that opens.
        new TarifParams(RuntimeEnvironment.getApplication())
                .setParamsFromJson("{\"result\":1000,\"vis\":{\"account\":0,\"language\":0}}");
        PreferenceFragmentCompat hidden = fragment(open(Activity_Settings.class, new Intent()));
        assertNull(hidden.findPreference("pref_authorization"));
        assertNull(hidden.findPreference("pref_language"));

        // A visibility flag of 0 for en stores language "2" and keeps the language preference
        // shown but disabled, while the account preference stays.
        new TarifParams(RuntimeEnvironment.getApplication()).setParamsFromJson("{\"result\":1000,\"vis\":{\"en\":0}}");
        PreferenceFragmentCompat forced = fragment(open(Activity_Settings.class, new Intent()));
        assertEquals("2", prefs().getString("pref_language", ""));
        assertFalse(forced.findPreference("pref_language").isEnabled());
        assertNotNull(forced.findPreference("pref_authorization"));
    }

    @Test
    public void labelFontIsSavedOnlyBySave() {
        // Changing the colour and the size position writes nothing by itself; save stores the
        // colour and, for position 2, a size of 16, then closes the screen.
        Activity_Font font = open(Activity_Font.class, new Intent());
        ((ColorPickerView) font.findViewById(R.id.colorPicker)).setInitialColor(Color.RED);
        ((Spinner) font.findViewById(R.id.fontSpinner)).setSelection(2);
        assertFalse(prefs().contains("tracker_text_color"));
        font.findViewById(R.id.saveButton).performClick();
        assertEquals(Color.RED, prefs().getInt("tracker_text_color", 0));
        assertEquals(16, prefs().getInt("tracker_text_size", 0));
        assertTrue(font.isFinishing());
    }

    @Test
    public void trackAndRouteColoursGoUnderTheirOwnKeys() {
        // Code "view" writes the track_* keys: width position 5 is stored as 6, and a point bar at
        // 0 reads back as red through getPointColor.
        Activity_Color track = open(Activity_Color.class, new Intent().putExtra("code", "view"));
        ((ColorPickerView) track.findViewById(R.id.colorPicker)).setInitialColor(Color.GREEN);
        ((Spinner) track.findViewById(R.id.width_spinner)).setSelection(5);
        ((SeekBar) track.findViewById(R.id.point_seekbar)).setProgress(0);
        track.findViewById(R.id.saveButton).performClick();
        assertEquals(Color.GREEN, prefs().getInt("track_color", 0));
        assertEquals(6, prefs().getInt("track_width", 0));
        assertEquals(Color.RED, Activity_Color.getPointColor(prefs().getInt("point_color", -1)));

        // Code "path" opens with the route's default colour and saves it with width 4, leaving
        // track_color as the first screen set it.
        Activity_Color path = open(Activity_Color.class, new Intent().putExtra("code", "path"));
        assertEquals(Color.rgb(10, 153, 255), ((ColorPickerView) path.findViewById(R.id.colorPicker)).getColor());
        path.findViewById(R.id.saveButton).performClick();
        assertEquals(Color.rgb(10, 153, 255), prefs().getInt("path_color", 0));
        assertEquals(4, prefs().getInt("path_width", 0));
        assertEquals(Color.GREEN, prefs().getInt("track_color", 0));
        // The main screen's default point colour, and positions past the bar's ends.
        assertEquals(Color.rgb(4, 0, 255), Activity_Color.getPointColor(1028));
        assertEquals(Color.RED, Activity_Color.getPointColor(5000));
    }

    @Test
    public void infoCardTabsAreStoredAsTheMainScreenReadsThem() {
        // Five flags are stored but six checkboxes are shown; the missing sixth shows checked, and
        // clicking it unchecks it, so the saved array grows to six entries with false at the end.
        AccountScreens.prefs("info_dlg_tabs", "[true,false,true,true,true]");
        InfoDialogSettingsActivity activity = open(InfoDialogSettingsActivity.class, new Intent());
        LinearLayout tabs = activity.findViewById(R.id.tabs_list);
        assertEquals(6, tabs.getChildCount());
        assertFalse(((CheckBox) tabs.getChildAt(1)).isChecked());
        ((CheckBox) tabs.getChildAt(5)).performClick();
        assertEquals("[true,false,true,true,true,false]", prefs().getString("info_dlg_tabs", ""));
    }

    @Test
    public void hideTimeBelowTheLimitIsReplacedOnTheNextEdit() {
        // A hide time of 2 passes the listener and is set as text, yet the summary shows 5;
        // opening the editor again stores 5 in place of the value below the limit.
        PreferenceFragmentCompat settings = fragment(open(Activity_Settings.class, new Intent()));
        EditTextPreference hideTime = settings.findPreference("pref_hide_time");
        hideTime.callChangeListener("2");
        hideTime.setText("2");
        assertEquals("5", hideTime.getSummary().toString());
        hideTime.performClick();
        assertEquals("5", prefs().getString("pref_hide_time", ""));
        // The screen-on checkbox stores true when clicked.
        CheckBoxPreference screenOn = settings.findPreference("pref_screen_on");
        screenOn.performClick();
        assertTrue(prefs().getBoolean("pref_screen_on", false));
    }

    @Test
    public void reopeningTheLoginFormAndKeepingTheNewAccountKeepsItsSelection() {
        // Account state is reset and the privacy policy stored as accepted before the settings
        // screen opens.
        AccountScreens.forgetEarlierApplication();
        AccountScreens.server();
        AccountScreens.prefs("privacy_policy", true);
        Activity_Settings activity = open(Activity_Settings.class, new Intent());
        PreferenceFragmentCompat settings = fragment(activity);
        // alice signs in through the form opened from the settings, then picks her car
        settings.findPreference("pref_authorization").performClick();
        Intent login = next(activity);
        Activity_LoginForm form = Robolectric.buildActivity(Activity_LoginForm.class, login).setup().get();
        ((EditText) form.findViewById(R.id.name_edit)).setText("alice");
        ((EditText) form.findViewById(R.id.password_edit)).setText("alice-pass");
        form.findViewById(R.id.signin_button).performClick();
        // waitFor blocks until the form finishes; its result code and intent are then delivered to
        // the settings screen as the launch result.
        AccountScreens.waitFor(form::isFinishing);
        shadowOf(activity).receiveResult(login, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        // A tracker selection is stored after sign-in; leaving the reopened form with Back, still
        // signed in, must keep it.
        AccountScreens.prefs("checked_items", "51234567890123456789012");
        // She opens the form again and leaves it, still signed in: her selection stays.
        settings.findPreference("pref_authorization").performClick();
        login = next(activity);
        form = Robolectric.buildActivity(Activity_LoginForm.class, login).setup().get();
        form.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(activity).receiveResult(login, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertEquals("51234567890123456789012", prefs().getString("checked_items", ""));
    }
}
