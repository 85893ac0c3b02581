/*
 * Builds the main settings screen from the preferences XML and attaches listeners that keep each
 * row's summary in step with its stored value or open a sub-screen. Choosing the app folder or
 * turning on file logging goes through activity-result launchers declared as fields. setAppFolder
 * picks either the storage-access picker or the legacy folder chooser, and the matching launcher
 * callback saves the chosen location into shared preferences and updates the row. The preferences
 * and editor fields are filled in onCreatePreferences, and those callbacks rely on them having
 * been set. Returning from the login form with a different login clears stored device choices and
 * rebuilds the stat-objects table, while a language change rewrites localized parameter names in
 * the database and recreates the activity.
 */
package com.app.rtt.settings;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.aditya.filebrowser.Constants;
import com.aditya.filebrowser.FolderChooser;
import com.aditya.filebrowser.fileoperations.Operations;
import com.app.rtt.permissions.PermissionActivity;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.app.sqlwrapper.SQL_DataBaseWrapper;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.lib.customtools.CustomTools;
import com.lib.customtools.FileUtils;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

/**
 * Settings screen controller. It is also the shared change listener for pref_screen_on and
 * pref_hide_time through onPreferenceChange; every other row gets its own lambda.
 */
public class MainSettingsFragment
        extends PreferenceFragmentCompat
        implements
            Preference.OnPreferenceChangeListener {

        /**
         * Log tag passed to every Logger call in this class.
         */
        private static final String Tag = "RttManager_Activity_Settings";
        /**
         * Smallest hide time accepted. Lower values are shown as "5" by onPreferenceChange and
         * reset to "5" by the hide-time click listener, so entering 2 yields 5 while entering 3
         * keeps 3.
         */
        private final static int HIDE_LIMIT_TIME = 3;
        private static int TYPE_APP = 0;

        /**
         * Default shared preferences, plus one editor taken from them in onCreatePreferences. The
         * login and legacy folder callbacks reuse this editor, so anything still pending on it is
         * committed along with their own writes.
         */
        private SharedPreferences preferences;
        private SharedPreferences.Editor editor;
        /**
         * Kept as a field so LogRequestLauncher and the delayed handlers can tick or untick the
         * logging box after its change listener has already returned.
         */
        private CheckBoxPreference logPreference;
        private TarifParams tarifParams;
        private String old_username;
        /**
         * Kept as a field because both folder callbacks rewrite this row's summary after the
         * screen has been built.
         */
        private Preference app_folder;
        private Preference supportPref;
        private Preference mapSetting;
        /**
         * Handle returned by the registration in onResume and handed back for unregistering in
         * onPause.
         */
        private BroadcastReceiver downloadReceiver;

        /**
         * Launchers are created as field initialisers because registerForActivityResult must be
         * called no later than the fragment's creation. This one ignores the result code. It
         * compares the last known login with the one stored now.
         */
        private final ActivityResultLauncher<Intent> LoginBackCodeLauncher =
                registerForActivityResult(
                        new ActivityResultContracts.StartActivityForResult(),
                        result -> {
                                // Cancelling the login form also lands here, so an unchanged login
                                // has to fall through without touching any stored data.
                                try {
                                        String new_username = preferences.getString("pref_lgt_login","");
                                        if (!old_username.equals(new_username)) {
                                                // A changed login invalidates every stored device
                                                // choice. Device lists, positions and checked items
                                                // are blanked and select_limit goes back to 4, all
                                                // committed synchronously before the table is
                                                // rebuilt.
                                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                                                editor.putString("pref_current_devices", "");
                                                editor.putString("pref_current_multiple_device", "");
                                                editor.putString("pref_devices_list", "");
                                                editor.putString("pref_device_position", "");
                                                editor.putString("multiple_device_position", "");
                                                editor.putString("checked_items", "");
                                                editor.putInt("select_limit", 4);
                                                editor.commit();
                                                // Dropping and recreating table_stat_objects keeps
                                                // the same columns but removes every row, so objects
                                                // loaded under the previous login are discarded.
                                                SQL_DataBaseWrapper.ExecuteQuery("DROP TABLE IF EXISTS table_stat_objects");
                                                SQL_DataBaseWrapper.ExecuteQuery("CREATE TABLE IF NOT EXISTS table_stat_objects( " +
                                                        "_id integer primary key autoincrement, " +
                                                        "stat_id text not null, " +
                                                        "stat_type tinyint not null, " +
                                                        "stat_code text not null, " +
                                                        "stat_name text not null, " +
                                                        "stat_pic text not null, " +
                                                        "stat_lat text not null, " +
                                                        "stat_lon text not null" +
                                                        ");");
                                                // Switches to the fragment's own editor, built from
                                                // the same default preferences, to turn the
                                                // stat-objects display off. Its commit also flushes
                                                // anything else pending on that editor.
                                                editor = this.editor;
                                                editor.putBoolean("statobjs_show_hide", false);
                                                editor.commit();
                                        }
                                        // Updating the snapshot here turns a second return with
                                        // the same login into a no-op.
                                        old_username = new_username;
                                } catch (NullPointerException e) {
                                        // A NullPointerException inside the reset skips the
                                        // snapshot update, so the next return compares against the
                                        // old login again.
                                        Logger.e(Tag, "", e, false);
                                }
                        });

        private final ActivityResultLauncher<Intent> LogRequestLauncher =
                registerForActivityResult(
                        new ActivityResultContracts.StartActivityForResult(),
                        result -> {
                                // This launcher serves both the folder dialog and the permission
                                // request started from the logging switch. Only a RESULT_OK result
                                // that carries a data URI gets past these checks.
                                if (result.getResultCode() == Activity.RESULT_OK) {
                                        Intent data = result.getData();
                                        if (data != null) {
                                                Uri folderUri = data.getData();
                                                if (folderUri != null) {
                                                        // The folder is stored under app_folder_tree.
                                                        // Logging is switched on only when this save reports
                                                        // success; otherwise a toast is shown and the box is
                                                        // left as it is.
                                                        boolean isSaved = FileUtils.writeStorageFolder(
                                                                requireContext(),
                                                                folderUri,
                                                                "app_folder_tree");

                                                        if (!isSaved)
                                                                CustomTools.ShowToast(requireContext(), getString(R.string.param_save_error));
                                                        else {
                                                                // Ticking the box, pointing Logger at the folder and
                                                                // enabling file logging happen together, so the
                                                                // switch and the logger state agree.
                                                                logPreference.setChecked(true);
                                                                Logger.setLogFolder(folderUri);
                                                                Logger.setFileLogging(true);
                                                        }
                                                }
                                        }
                                }
                        });

        private final ActivityResultLauncher<Intent> WriteRequestLauncher =
                registerForActivityResult(
                        new ActivityResultContracts.StartActivityForResult(),
                        result -> {
                                // Runs for any result code from PermissionActivity, so the folder
                                // selection starts whether or not the permission was granted.
                                Logger.i(Tag, "WriteRequestLauncher", false);
                                setAppFolder();
                        });

        private final ActivityResultLauncher<Intent> ChooseFolderRequestLauncher =
                registerForActivityResult(
                        new ActivityResultContracts.StartActivityForResult(),
                        result -> {

                Logger.i(Tag, "ChooseFolderRequestLauncher", false);
                // Only the storage-access path is handled here. On older APIs the legacy chooser
                // reports to AppFolderRequestLauncher instead.
                if (FileUtils.isNewApiRequired()
                && result.getResultCode() == Activity.RESULT_OK) {
                        Logger.i(Tag, "getResultCode OK", false);
                        Uri uri = result.getData().getData();

                        String oldUriString = preferences.getString("app_folder_tree", "");
                        Logger.i(Tag, "oldUriString = " + oldUriString + " newUriString = " + uri.toString(), false);
                        Uri oldUri;
                        // With no stored tree, oldUri is null and uri.equals(null) is false, so
                        // the first choice always counts as a change.
                        oldUri = oldUriString.isEmpty() ? null : Uri.parse(oldUriString);
                        if (!uri.equals(oldUri)) {
                                // Keeps only the read and write grant bits from the returned
                                // intent. takePersistableUriPermission uses them so access to the
                                // picked tree is kept across app restarts.
                                int mode = (result.getData().getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                                requireContext().getContentResolver().takePersistableUriPermission(uri, mode);
                                boolean isSaved = FileUtils.writeStorageFolder(
                                        requireContext(),
                                        uri,
                                        "app_folder_tree");
                                // If the folder cannot be saved, the callback returns before any
                                // preference is written, so the previous folder stays in effect.
                                if (!isSaved) {
                                        CustomTools.ShowToast(requireActivity(), getString(R.string.param_save_error));
                                        return;
                                }

                                // When the tree URI yields an empty path, nothing is written to
                                // the preferences and no summary or toast changes.
                                String fullPath = FileUtils.getFullPathFromTreeUri(requireContext(), uri);
                                Logger.i(Tag, "path = " + fullPath, false);
                                if (fullPath.length() != 0) {
                                        // Both the URI and the readable path are written, each
                                        // with its own synchronous commit. The path also becomes
                                        // the row summary.
                                        preferences.edit().putString("app_folder_tree", uri.toString()).commit();
                                        preferences.edit().putString("pref_app_folder", fullPath).commit();
                                        app_folder.setSummary(fullPath);
                                        Logger.i(Tag, "path saved", false);
                                        Logger.i(Tag, "Persisted size = " + requireContext().getContentResolver().getPersistedUriPermissions().size(), false);
                                        CustomTools.ShowToast(requireActivity(), requireActivity().getString(R.string.api31_folder_settings_folder_changed));
                                }
                        } else {
                                // Picking the tree that is already stored only reports that the
                                // folder is unchanged.
                                CustomTools.ShowToast(requireActivity(), requireActivity().getString(R.string.api31_folder_settings_folder_is_same));
                        }
                }
        });

        private final ActivityResultLauncher<Intent> AppFolderRequestLauncher =
                registerForActivityResult(
                        new ActivityResultContracts.StartActivityForResult(),
                        result -> {
                                // Result of the legacy FolderChooser. The path of the returned URI
                                // is treated as a plain filesystem directory.
                                if (result.getResultCode() == Activity.RESULT_OK) {
                                        Uri uri = result.getData().getData();
                                        String oldUriString = preferences.getString("app_folder_tree", "");
                                        Uri oldUri = oldUriString.isEmpty() ? null : Uri.parse(oldUriString);
                                        // Same comparison as in the storage-access callback: when
                                        // no tree is stored, any choice counts as new.
                                        if (!uri.equals(oldUri)) {
                                                try {
                                                        // The folder is accepted only if its path is
                                                        // writable. Otherwise a toast reports the failure
                                                        // and nothing is stored.
                                                        if (CustomTools.is_write_access(uri.getPath())) {
                                                                // app_folder_tree is committed first, then
                                                                // pref_app_folder gets the raw path through the same
                                                                // shared editor and a second commit.
                                                                editor.putString("app_folder_tree", uri.toString()).commit();
                                                                editor.putString("pref_app_folder", uri.getPath());
                                                                editor.commit();
                                                                app_folder.setSummary(uri.getPath());
                                                                CustomTools.ShowToast(requireActivity(), requireActivity().getString(R.string.api31_folder_settings_folder_changed));
                                                        } else {
                                                                CustomTools.ShowToast(getActivity(), getString(R.string.pref_change_folder_error));
                                                        }
                                                } catch (NullPointerException e) {
                                                        // A NullPointerException in this block ends the
                                                        // callback without a toast.
                                                        return;
                                                }
                                        } else {
                                                CustomTools.ShowToast(requireActivity(), requireActivity().getString(R.string.api31_folder_settings_folder_is_same));
                                        }
                                }
                        });

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
                // Both fields are set here because every launcher callback reads them.
                preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                editor = preferences.edit();

                setPreferencesFromResource(R.xml.preferences, rootKey);

                // Snapshot taken when the screen is built and refreshed after each return from the
                // login form. LoginBackCodeLauncher compares against it to detect a changed login.
                old_username = preferences.getString("pref_lgt_login", "");

                // Tariff flags decide which rows are removed or locked: the account row here, and
                // the language row in init_lang.
                tarifParams = new TarifParams(getContext());
                Preference authPref = findPreference("pref_authorization");

                // When the account is hidden, the row is removed and no click listener is
                // attached, so the login form cannot be opened from this screen.
                if (tarifParams.isHideAccount()) {
                        getPreferenceScreen().removePreference(authPref);
                } else {
                        // Each row icon on this screen is tinted colorPrimaryGreen with SRC_IN,
                        // which replaces the drawable's colour and keeps its alpha shape.
                        authPref.getIcon()
                                .setColorFilter(
                                        ContextCompat.getColor(
                                                requireContext(),
                                                R.color.colorPrimaryGreen),
                                        android.graphics.PorterDuff.Mode.SRC_IN);
                        authPref.setOnPreferenceClickListener(preference -> {
                                // reg_state defaults to -1 when it was never stored. Like any
                                // value other than 2, that sends reg_not_confirm as false.
                                int regState = preferences.getInt("reg_state", -1);
                                Intent intent = Commons.get_login_form_params(getActivity());
                                // 2: registration is not confirmed yet
                                if (regState == 2)
                                        intent.putExtra("reg_not_confirm", true);
                                else
                                        intent.putExtra("reg_not_confirm", false);
                                intent.putExtra("start_from_settings", true);
                                // Choosing the caption: an empty platform, or one on the main
                                // domain, keeps the default caption with reg_hosting false. Any
                                // other platform switches to the hosting caption and sets
                                // reg_hosting true.
                                String strMonitoringPlatform = WebApi.getMonitoringPlatform(requireContext(), "");
                                String caption = getString(R.string.login_form_caption_lgt);
                                boolean hosting = false;
                                if (!(strMonitoringPlatform.equals(""))) {
                                        if (!WebApi.equalMainDomain(strMonitoringPlatform)) {
                                                caption = getString(R.string.login_form_caption_host);
                                                hosting = true;
                                        }
                                }
                                intent.putExtra("reg_hosting", hosting);
                                intent.putExtra("login_caption", caption);
                                // Launched through LoginBackCodeLauncher so that returning from
                                // the form triggers the login comparison.
                                LoginBackCodeLauncher.launch(intent);
                                return true;
                        });
                }
                findPreference("pref_hide_gezone")
                        .getIcon()
                        .setColorFilter(
                                ContextCompat.getColor(
                                        requireContext(),
                                        R.color.colorPrimaryGreen),
                                android.graphics.PorterDuff.Mode.SRC_IN);

                findPreference("pref_2click_exit")
                        .getIcon()
                        .setColorFilter(
                                ContextCompat.getColor(
                                        requireContext(),
                                        R.color.colorPrimaryGreen),
                                android.graphics.PorterDuff.Mode.SRC_IN);

                findPreference("pref_hide_bottom_panel")
                        .getIcon()
                        .setColorFilter(
                                ContextCompat.getColor(
                                        requireContext(),
                                        R.color.colorPrimaryGreen),
                                android.graphics.PorterDuff.Mode.SRC_IN);

                CheckBoxPreference screenOnPref = (CheckBoxPreference) findPreference("pref_screen_on");
                screenOnPref.getIcon()
                        .setColorFilter(
                                ContextCompat.getColor(
                                        requireContext(),
                                        R.color.colorPrimaryGreen),
                                android.graphics.PorterDuff.Mode.SRC_IN);
                try {
                        // Changes go to onPreferenceChange, which skips the summary update for
                        // this key because its new value is a Boolean and would fail the
                        // CharSequence cast.
                        screenOnPref.setOnPreferenceChangeListener(this);
                } catch (NullPointerException e) {
                        Logger.e(Tag, "", e, false);
                }

                ListPreference blockScreenPref = findPreference("pref_block_screen");
                blockScreenPref.getIcon()
                        .setColorFilter(
                                ContextCompat.getColor(
                                        requireContext(),
                                        R.color.colorPrimaryGreen),
                                android.graphics.PorterDuff.Mode.SRC_IN);
                try {
                        // The summary starts as the selected entry. The listener uses the new
                        // value as an index into block_screen_variants, so value "1" shows the
                        // second variant; values must therefore be integer indexes into that
                        // array.
                        blockScreenPref.setSummary(blockScreenPref.getEntry());
                        blockScreenPref.setOnPreferenceChangeListener((preference, newValue) -> {
                                String[] mArray = getResources().getStringArray(R.array.block_screen_variants);
                                blockScreenPref.setSummary(mArray[Integer.valueOf(newValue.toString())]);
                                return true;
                        });
                } catch (NullPointerException e) {
                        Logger.e(Tag, "", e, false);
                }

                EditTextPreference hideTimePref = (EditTextPreference) findPreference("pref_hide_time");
                hideTimePref.getIcon()
                        .setColorFilter(
                                ContextCompat.getColor(
                                        requireContext(),
                                        R.color.colorPrimaryGreen),
                                android.graphics.PorterDuff.Mode.SRC_IN);
                try {
                        // Shares onPreferenceChange with pref_screen_on; the hide-time branch
                        // there rewrites the summary.
                        hideTimePref.setOnPreferenceChangeListener(this);
                        String hideTime = preferences.getString("pref_hide_time", "");
                        // An empty stored time is replaced with the default "5" and committed
                        // before the summary is set.
                        if (hideTime.equals("")) {
                                preferences.edit().putString("pref_hide_time", "5").commit();
                                hideTime = "5";
                        }
                        if (hideTime.equals(""))
                                hideTimePref.setSummary(getString(R.string.pref_hide_time_summary));
                        else
                                hideTimePref.setSummary(hideTime);
                        // On each click, a stored time below HIDE_LIMIT_TIME is reset to "5"
                        // through setText, which also persists it. For example "2" becomes "5",
                        // "abc" is logged and left unchanged, and an empty value is written as
                        // "5".
                        hideTimePref.setOnPreferenceClickListener(preference -> {
                                EditTextPreference timePref =
                                        (EditTextPreference)
                                                preference.getPreferenceManager().findPreference("pref_hide_time");
                                String hideTimeText = preferences.getString("pref_hide_time", "");
                                if (!(hideTimeText.equals(""))) {
                                        try {
                                                if (Integer.valueOf(hideTimeText) < HIDE_LIMIT_TIME)
                                                        timePref.setText("5");
                                        } catch (NumberFormatException e) {
                                                Logger.e(Tag, "", e, false);
                                        }
                                } else
                                        preferences.edit().putString("pref_hide_time", "5").commit();
                                return true;
                        });
                } catch (NullPointerException e) {
                }

                app_folder = findPreference("pref_app_folder");
                app_folder.getIcon()
                        .setColorFilter(
                                ContextCompat.getColor(
                                        requireContext(),
                                        R.color.colorPrimaryGreen),
                                android.graphics.PorterDuff.Mode.SRC_IN);
                try {
                        // The summary shows the stored path, which is empty until a folder has
                        // been chosen.
                        String appPath = preferences.getString("pref_app_folder", "");
                        app_folder.setSummary(appPath);
                        app_folder.setOnPreferenceClickListener(preference -> {
                                // The storage-access path requests no permission here. The legacy
                                // path needs WRITE_EXTERNAL_STORAGE first; without it,
                                // PermissionActivity runs and WriteRequestLauncher opens the
                                // chooser once that activity returns.
                                if (FileUtils.isNewApiRequired()) {
                                        Logger.i(Tag, "app_folder.setOnPreferenceClickListener, set folder", false);
                                        setAppFolder();
                                } else {
                                        if (!Commons.checkWritePermission(requireContext())) {
                                                Logger.i(Tag, "app_folder.setOnPreferenceClickListener, not permissions", false);
                                                PermissionActivity.startForResult(
                                                        MainSettingsFragment.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        WriteRequestLauncher);
                                        } else {
                                                Logger.i(Tag, "app_folder.setOnPreferenceClickListener, permissions granted, set folder", false);
                                                setAppFolder();
                                        }
                                }
                                return true;
                        });
                } catch (NullPointerException e) {
                        Logger.e(Tag, "", e, false);
                }

                Preference paramsViewPref = findPreference("pref_params_view");
                paramsViewPref.getIcon()
                        .setColorFilter(
                                ContextCompat.getColor(
                                        requireContext(),
                                        R.color.colorPrimaryGreen),
                                android.graphics.PorterDuff.Mode.SRC_IN);
                try {
                        paramsViewPref.setOnPreferenceClickListener(preference -> {
                                // Each of the following rows only starts its own settings
                                // activity. Only the two colour rows differ from each other, by
                                // their "code" extra ("view" or "path").
                                Intent intent = new Intent(getActivity(), SetTopParamsActivity.class);
                                startActivity(intent);
                                return true;
                        });
                } catch (NullPointerException e) {
                        Logger.e(Tag, "", e, false);
                }

                Preference colorViewPref = findPreference("pref_color_view");
                colorViewPref.getIcon()
                        .setColorFilter(
                                ContextCompat.getColor(
                                        requireContext(),
                                        R.color.colorPrimaryGreen),
                                android.graphics.PorterDuff.Mode.SRC_IN);
                try {
                        colorViewPref.setOnPreferenceClickListener(preference -> {
                                Intent intent = new Intent(getActivity(), Activity_Color.class);
                                intent.putExtra("code", "view");
                                startActivity(intent);
                                return true;
                        });
                } catch (NullPointerException e) {
                        Logger.e(Tag, "", e, false);
                }

                Preference colorPathPref = findPreference("pref_color_path");
                colorPathPref.getIcon()
                        .setColorFilter(
                                ContextCompat.getColor(
                                        requireContext(),
                                        R.color.colorPrimaryGreen),
                                android.graphics.PorterDuff.Mode.SRC_IN);
                try {
                        colorPathPref.setOnPreferenceClickListener(preference -> {
                                Intent intent = new Intent(getActivity(), Activity_Color.class);
                                intent.putExtra("code", "path");
                                startActivity(intent);
                                return true;
                        });
                } catch (NullPointerException e) {
                        Logger
                                .e(Tag,"", e,false);
                }

                Preference textViewPref = findPreference("pref_text_view");
                textViewPref.getIcon()
                        .setColorFilter(
                                ContextCompat.getColor(
                                        requireContext(),
                                        R.color.colorPrimaryGreen),
                                android.graphics.PorterDuff.Mode.SRC_IN);
                try {
                        textViewPref.setOnPreferenceClickListener(preference -> {
                                Intent intent = new Intent(getActivity(), Activity_Font.class);
                                startActivity(intent);
                                return true;
                        });
                } catch (NullPointerException e) {
                        Logger.e(Tag, "", e, false);
                }

                EditTextPreference returnTimePref = (EditTextPreference) findPreference("pref_return_time");
                returnTimePref.getIcon()
                        .setColorFilter(
                                ContextCompat.getColor(
                                        requireContext(),
                                        R.color.colorPrimaryGreen),
                                android.graphics.PorterDuff.Mode.SRC_IN);
                // An empty return time shows the pref_return_time_summary string instead of a
                // blank summary.
                String retCaption = preferences.getString("pref_return_time", "");
                if (retCaption.toString().equals("")) {
                        returnTimePref.setSummary(getString(R.string.pref_return_time_summary));
                } else {
                        returnTimePref.setSummary(retCaption);
                }
                // The return time can be edited only while pref_return_track is checked. The track
                // listener below keeps this in step on later changes.
                boolean returnTrackChecked = preferences.getBoolean("pref_return_track", false);
                returnTimePref.setEnabled(returnTrackChecked);
                CheckBoxPreference returnTrackPref = (CheckBoxPreference) findPreference("pref_return_track");
                returnTrackPref.getIcon()
                        .setColorFilter(
                                ContextCompat.getColor(
                                        requireContext(),
                                        R.color.colorPrimaryGreen),
                                android.graphics.PorterDuff.Mode.SRC_IN);
                // The summary mirrors the typed value, falling back to the summary string when the
                // value is empty.
                returnTimePref.setOnPreferenceChangeListener((preference, newValue) -> {
                        if (newValue.toString().equals("")) {
                                preference.setSummary(getString(R.string.pref_return_time_summary));
                        } else {
                                preference.setSummary(newValue.toString());
                        }
                        return true;
                });

                returnTrackPref.setOnPreferenceChangeListener((preference, newValue) -> {
                        // newValue arrives as a Boolean. Its text, "true" or "false", gives the
                        // new enabled state of the time row.
                        boolean checked = Boolean.valueOf(newValue.toString());
                        if (checked) {
                                returnTimePref.setEnabled(true);
                        } else {
                                returnTimePref.setEnabled(false);
                        }
                        return true;
                });

                // Флаг включения логирования событий
                logPreference = (CheckBoxPreference) findPreference("pref_log_mode");
                logPreference.getIcon()
                        .setColorFilter(
                                ContextCompat.getColor(
                                        requireContext(),
                                        R.color.colorPrimaryGreen),
                                android.graphics.PorterDuff.Mode.SRC_IN);
                if (logPreference != null) {
                        // Without write permission the box starts unchecked, and setChecked stores
                        // that unchecked state regardless of what was saved before.
                        if (!Commons.checkWritePermission(requireContext()))
                                logPreference.setChecked(false);

                        // Runs for both checking and unchecking. Returning true makes the
                        // preference store newValue after this listener returns, so every untick
                        // is posted 300 ms later to land after that store.
                        logPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                                boolean isOldApiRequired = !FileUtils.isNewApiRequired();
                                int theme = com.lib.logger.R.style.Theme_AppCompat_Dialog;
                                Integer background = R.drawable.dlg_background;
                                Integer iconDialog = com.lorvito.updater.R.drawable.ic_warning_dialog;
                                String message = getString(R.string.api31_app_folder_message);
                                // On older APIs, write permission comes first. With it, the same
                                // folder dialog as on the newer path is shown. Without it, the box
                                // is unticked and PermissionActivity is started, with its result
                                // going to LogRequestLauncher.
                                if (isOldApiRequired) {
                                        if (Commons.checkWritePermission(requireContext())) {
                                                // When setAppFoldersDialog returns false, file
                                                // logging simply follows the new value. When it
                                                // returns true, the box is unticked and
                                                // LogRequestLauncher, passed in here, is the one
                                                // that ticks it after a folder is saved.
                                                if (!CustomTools.setAppFoldersDialog(
                                                        MainSettingsFragment.this,
                                                        "app_folder_tree",
                                                        message,
                                                        theme,
                                                        background,
                                                        iconDialog,
                                                        LogRequestLauncher,
                                                        null))
                                                        Logger.setFileLogging((Boolean) newValue);
                                                else
                                                        new Handler().postDelayed(() ->
                                                                logPreference.setChecked(false), 300);
                                        } else {
                                                new Handler().postDelayed(() -> {
                                                        logPreference.setChecked(false);
                                                        PermissionActivity.startForResult(
                                                                MainSettingsFragment.this,
                                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                LogRequestLauncher);
                                                }, 300);
                                        }
                                }
                                else if (!CustomTools.setAppFoldersDialog(
                                                MainSettingsFragment.this,
                                                "app_folder_tree",
                                                message,
                                                theme,
                                                background,
                                                iconDialog,
                                                LogRequestLauncher,
                                                null))
                                        Logger.setFileLogging((Boolean) newValue);
                                else
                                        new Handler().postDelayed(() ->
                                                logPreference.setChecked(false), 300);
                                return true;
                        });
                }

                mapSetting = findPreference("pref_maps");
                mapSetting.getIcon()
                        .setColorFilter(
                                ContextCompat.getColor(
                                        requireContext(),
                                        R.color.colorPrimaryGreen),
                                android.graphics.PorterDuff.Mode.SRC_IN);
                // Opens the separate map settings activity; no value is stored from this row.
                mapSetting.setOnPreferenceClickListener(preference -> {
                        Intent mapSettingsIntent = new Intent(requireContext(), Activity_Settings_Map.class);
                        startActivity(mapSettingsIntent);
                        return true;
                });

                ListPreference themePref = (ListPreference) findPreference("pref_theme");
                if (themePref != null) {
                        // user_night_modes drives this row. When it is unset, it falls back to the
                        // current night mode. The value is mirrored into pref_theme as "1" or "0"
                        // so the list shows the matching choice.
                        boolean isNightMode = preferences.getBoolean("user_night_modes", Commons.isNightMode(requireContext()));
                        preferences.edit().putString("pref_theme", isNightMode ? "1" : "0").commit();
                        String[] mArray = getResources().getStringArray(R.array.theme_modes);
                        if (!isNightMode) {
                                themePref.setSummary(mArray[0]);
                                themePref.setValueIndex(0);
                        } else {
                                themePref.setSummary(mArray[1]);
                                themePref.setValueIndex(1);
                        }
                        themePref.getIcon()
                                .setColorFilter(
                                        ContextCompat.getColor(
                                                requireContext(),
                                                R.color.colorPrimaryGreen),
                                        android.graphics.PorterDuff.Mode.SRC_IN);
                        themePref.setOnPreferenceChangeListener((preference, newValue) -> {
                                // "0" selects day mode and any other value selects night mode. For
                                // example, "1" stores user_night_modes as true and shows the
                                // second theme_modes entry.
                                int modeNum = Integer.valueOf((String)newValue);
                                boolean isNightModes = false;
                                if (modeNum == 0) {
                                        isNightModes = false;
                                        themePref.setSummary(mArray[0]);
                                }
                                else {
                                        isNightModes = true;
                                        themePref.setSummary(mArray[1]);
                                }
                                // The flag is committed before the back stack is popped and the
                                // mode is applied, so the next build of this screen reads the new
                                // choice.
                                preferences.edit().putBoolean("user_night_modes", isNightModes).commit();
                                requireActivity().getSupportFragmentManager().popBackStack();
                                Commons.setNightMode(isNightModes);
                                // Returning false stops ListPreference from storing newValue
                                // itself. pref_theme is rewritten from user_night_modes the next
                                // time the screen is built.
                                return false;
                        });
                }

                Preference regionalSettings = findPreference("pref_regionalsettings");
                regionalSettings.getIcon()
                        .setColorFilter(
                                ContextCompat.getColor(
                                        requireContext(),
                                        R.color.colorPrimaryGreen),
                                android.graphics.PorterDuff.Mode.SRC_IN);
                try {
                        regionalSettings.setOnPreferenceClickListener(preference -> {
                                Intent intent = new Intent(getActivity(), Activity_RegionalSettings.class);
                                startActivity(intent);
                                return true;
                        });
                } catch (NullPointerException e) {
                        Logger.e(Tag, "", e, false);
                }

                // init_lang reads tarifParams, which was set earlier in this method.
                init_lang();
        }

        /**
         * Sets up the language row according to the tariff flags: it either removes the row, pins
         * it to a fixed value, or lets the user switch languages.
         */
        private void init_lang() {
                ListPreference langPreference = (ListPreference) findPreference("pref_language");
                langPreference.getIcon()
                        .setColorFilter(
                                ContextCompat.getColor(
                                        requireContext(),
                                        R.color.colorPrimaryGreen),
                                android.graphics.PorterDuff.Mode.SRC_IN);
                // The summary starts as the selected entry; the pinning branches below may
                // overwrite it.
                langPreference.setSummary(langPreference.getEntry());
                // Скрыть настройку языка
                if (tarifParams.isHideLanguage())
                        getPreferenceScreen().removePreference(langPreference);
                else {
                        // Запретить изменение языка на ENG - два блока менять синхронно !!!!!!!!!!!!
                        if (tarifParams.isDenyEnglishLanguage()) {
                                // The value is pinned to "2" and committed, and the summary shows
                                // the second language_values entry. If the configuration language
                                // differs from Commons.getCurrentLocale, the activity is
                                // recreated; the row is then disabled.
                                String[] mArray = getContext().getResources().getStringArray(R.array.language_values);
                                preferences.edit().putString("pref_language", "2").commit();
                                langPreference.setSummary(mArray[1]);
                                if (!getResources().getConfiguration().locale.getLanguage().equals(Commons.getCurrentLocale(getContext())))
                                        getActivity().recreate();
                                langPreference.setEnabled(false);
                        }
                        // Запретить изменение языка на RUS - два блока менять синхронно !!!!!!!!!!!!
                        if (tarifParams.isDenyRussianLanguage()) {
                                // Same pinning, but with value "1" and the first entry. If both
                                // deny flags are set, this block runs last, so "1" is the value
                                // that stays stored.
                                String[] mArray = getContext().getResources().getStringArray(R.array.language_values);
                                preferences.edit().putString("pref_language", "1").commit();
                                langPreference.setSummary(mArray[0]);
                                if (!getResources().getConfiguration().locale.getLanguage().equals(Commons.getCurrentLocale(getContext())))
                                        getActivity().recreate();
                                langPreference.setEnabled(false);
                        }
                        langPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                                // Values are 1-based: "1" shows language_values[0] and "2" shows
                                // language_values[1]. set_web_param_table runs after both
                                // setLocale calls and before the activity is recreated. Returning
                                // true stores the new value.
                                int index = Integer.valueOf(String.valueOf(newValue));
                                Commons.setLocale(getActivity(), index);
                                Commons.setLocale(getContext(), index);
                                String[] mArray = getResources().getStringArray(R.array.language_values);
                                preference.setSummary(mArray[Integer.valueOf(newValue.toString()) - 1]);
                                // установка названий параметров согласно текущему языку
                                set_web_param_table(getActivity());
                                getActivity().recreate();
                                return true;
                        });
                }
        }

        /**
         * Writes the localized display name into table_params_web for each of 15 fixed
         * web_param_code values, one UPDATE per code. Each name is concatenated into a SQL string
         * literal, so its single quotes are doubled first; for example, it's becomes it''s. A code
         * with no matching row updates nothing.
         */
        public static void set_web_param_table(Activity context) {
                String name;
                name = context.getString(R.string.param_latitude).replace("'", "''");
                SQL_DataBaseWrapper.ExecuteQuery("UPDATE table_params_web SET web_param_name = '" + name + "' WHERE  web_param_code='lat'");
                name = context.getString(R.string.param_longitude).replace("'", "''");
                SQL_DataBaseWrapper.ExecuteQuery("UPDATE table_params_web SET web_param_name = '" + name + "' WHERE  web_param_code='lng'");
                name = context.getString(R.string.param_device).replace("'", "''");
                SQL_DataBaseWrapper.ExecuteQuery("UPDATE table_params_web SET web_param_name = '" + name + "' WHERE  web_param_code='device'");
                name = context.getString(R.string.param_device_name).replace("'", "''");
                SQL_DataBaseWrapper.ExecuteQuery("UPDATE table_params_web SET web_param_name = '" + name + "' WHERE  web_param_code='devname'");
                name = context.getString(R.string.param_user).replace("'", "''");
                SQL_DataBaseWrapper.ExecuteQuery("UPDATE table_params_web SET web_param_name = '" + name + "' WHERE  web_param_code='username'");
                name = context.getString(R.string.param_last_update_date).replace("'", "''");
                SQL_DataBaseWrapper.ExecuteQuery("UPDATE table_params_web SET web_param_name = '" + name + "' WHERE  web_param_code='d'");
                name = context.getString(R.string.param_last_update_time).replace("'", "''");
                SQL_DataBaseWrapper.ExecuteQuery("UPDATE table_params_web SET web_param_name = '" + name + "' WHERE  web_param_code='t'");
                name = context.getString(R.string.param_speed).replace("'", "''");
                SQL_DataBaseWrapper.ExecuteQuery("UPDATE table_params_web SET web_param_name = '" + name + "' WHERE  web_param_code='speed'");
                name = context.getString(R.string.param_azimuth).replace("'", "''");
                SQL_DataBaseWrapper.ExecuteQuery("UPDATE table_params_web SET web_param_name = '" + name + "' WHERE  web_param_code='azimuth'");
                name = context.getString(R.string.param_high).replace("'", "''");
                SQL_DataBaseWrapper.ExecuteQuery("UPDATE table_params_web SET web_param_name = '" + name + "' WHERE  web_param_code='altitude'");
                name = context.getString(R.string.param_battery).replace("'", "''");
                SQL_DataBaseWrapper.ExecuteQuery("UPDATE table_params_web SET web_param_name = '" + name + "' WHERE  web_param_code='battery'");
                name = context.getString(R.string.device_info_difftime).replace("'", "''");
                SQL_DataBaseWrapper.ExecuteQuery("UPDATE table_params_web SET web_param_name = '" + name + "' WHERE  web_param_code='diff_time'");
                name = context.getString(R.string.device_info_perbattery).replace("'", "''");
                SQL_DataBaseWrapper.ExecuteQuery("UPDATE table_params_web SET web_param_name = '" + name + "' WHERE  web_param_code='perbattery'");
                name = context.getString(R.string.device_info_intbattery).replace("'", "''");
                SQL_DataBaseWrapper.ExecuteQuery("UPDATE table_params_web SET web_param_name = '" + name + "' WHERE  web_param_code='intbattery'");
                name = context.getString(R.string.device_info_extbattery1).replace("'", "''");
                SQL_DataBaseWrapper.ExecuteQuery("UPDATE table_params_web SET web_param_name = '" + name + "' WHERE  web_param_code='extbattery'");
        }

        /**
         * Выбор папки приложения
         */
        private void setAppFolder() {
                // Chooses between two pickers: the storage-access picker, shown behind an
                // explanatory dialog, or the legacy FolderChooser activity.
                if (FileUtils.isNewApiRequired()) {
                        new MaterialAlertDialogBuilder(requireContext())
                                .setTitle(R.string.api31_folder_settings_title)
                                .setIcon(R.drawable.ic_folder_open)
                                .setMessage(Html.fromHtml(getString(R.string.api31_folder_settings_message), Html.FROM_HTML_MODE_LEGACY))
                                .setPositiveButton(
                                        R.string.api31_folder_settings_positive_button,
                                        (dialog, i) -> {
                                                // When a folder is already stored, the picker gets a
                                                // starting URI derived from that path. Otherwise the
                                                // overload without a starting URI is used. In both
                                                // cases the result goes to
                                                // ChooseFolderRequestLauncher.
                                                String path = preferences.getString("pref_app_folder", "");
                                                if (path.isEmpty()) {
                                                        FileUtils.openStorageFolder(
                                                                MainSettingsFragment.this,
                                                                ChooseFolderRequestLauncher);
                                                } else {
                                                        FileUtils.openStorageFolder(
                                                                MainSettingsFragment.this,
                                                                CustomTools.getInitUri(requireContext(), path),
                                                                ChooseFolderRequestLauncher);
                                                }
                                        })
                                .setNegativeButton(
                                        com.lorvito.updater.R.string.cancel,
                                        null)
                                .show();
                } else {
                        // Single-selection mode, the stored path as the initial directory, and the
                        // current locale are passed as extras.
                        Intent intent = new Intent(getContext(), FolderChooser.class);
                        intent.putExtra(
                                "SELECTION_MODE",
                                Constants.SELECTION_MODES.SINGLE_SELECTION.ordinal());
                        intent.putExtra(
                                "INITIAL_DIRECTORY",
                                preferences.getString("pref_app_folder", ""));

                        String lang = Commons.getCurrentLocale(getContext());
                        intent.putExtra("lang", lang);

                        // The filter option is set to ALL on the shared Operations instance before
                        // launch. The chooser's result goes to AppFolderRequestLauncher.
                        Operations.getInstance(getContext())
                                .setmCurrentFilterOption(Constants.FILTER_OPTIONS.ALL);
                        AppFolderRequestLauncher.launch(intent);
                }
        }

        @Override
        public void onResume() {
                // Paired with the unregistration in onPause through the handle stored here. The
                // locale is re-initialised on every resume.
                super.onResume();
                downloadReceiver = Commons.registerDownloadReceivr(getActivity());
                Commons.initLocale(getActivity());
        }

        @Override
        public void onPause() {
                super.onPause();
                Commons.unregisterDownloadReceiver(getActivity(), downloadReceiver);
        }

        @Override
        public boolean onPreferenceChange(
                        Preference preference,
                        Object newValue) {
                // Every caller except pref_screen_on gets its new value as the summary, since the
                // checkbox's Boolean would fail the CharSequence cast.
                if (!preference.getKey().equals("pref_screen_on")) {
                        preference.setSummary((CharSequence) newValue);
                }
                // For the hide time, the summary is recomputed. An empty value shows the summary
                // string; values below HIDE_LIMIT_TIME or non-numbers show "5"; any other value
                // shows itself, so "1" shows "5" and "7" shows "7". Only the summary is changed
                // here, and returning true stores the value as it was typed.
                if (preference.getKey().equals("pref_hide_time")) {
                        if (newValue.toString().equals("")) {
                                preference.setSummary(getString(R.string.pref_hide_time_summary));
                        } else {
                                String hideTime = "5";
                                try {
                                        int hideTimeInt = Integer.valueOf(newValue.toString());
                                        if (hideTimeInt < HIDE_LIMIT_TIME)
                                                hideTime = "5";
                                        else
                                                hideTime = newValue.toString();
                                } catch (NumberFormatException e) {
                                        Logger.e(Tag,"",e,false);
                                }
                                preference.setSummary(hideTime);
                        }
                }
                return true;
        }

}
