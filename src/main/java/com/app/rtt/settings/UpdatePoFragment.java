/*
 * A settings screen that lets the user run a one-off update check, open the version history screen
 * and switch periodic automatic checks on or off. A manual check starts work through Updater,
 * looks up that one-time job's WorkManager id and observes its WorkInfo. When the job finishes,
 * the result held in default shared preferences ("update_available", "update_params",
 * "update_last_error") decides which dialog appears. The "is_updating" flag and a saved work id
 * let a running manual check be observed again after the view or fragment is recreated.
 * "update_activity" is true while the screen is created or resumed and false once it pauses.
 */
package com.app.rtt.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.lorvito.updater.UpdateCheckType;
import com.lorvito.updater.UpdateEnvironment;
import com.lorvito.updater.UpdateMode;
import com.lorvito.updater.UpdateModeResolver;
import com.lorvito.updater.UpdateResult;
import com.lorvito.updater.Updater;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.util.UUID;

public class UpdatePoFragment extends PreferenceFragmentCompat {

    /**
     * Bundle key under which the manual check's work UUID survives recreation; onSaveInstanceState
     * writes it and restoreManualUpdateWorkId reads it.
     */
    private static final String STATE_MANUAL_UPDATE_WORK_ID = "manual_update_work_id";
    private static final String PREF_AUTO_CHECK_UPDATES = "pref_auto_check_updates";
    /**
     * The interval argument given to both Updater.start_update calls here, manual and automatic
     * alike.
     */
    private static final long UPDATE_INTERVAL_DAYS = 5;

    private final String Tag = this.getClass().getName();
    private SharedPreferences preferences;
    /**
     * One editor, kept for the "update_activity" writes; every other write here opens a fresh
     * preferences.edit().
     */
    private SharedPreferences.Editor editor;
    private Preference prefCheckUpdate;
    /**
     * Null means no manual check is being tracked. It is set when a check starts or is restored,
     * and cleared when its work reaches a finished state.
     */
    private UUID manualUpdateWorkId;
    private LiveData<WorkInfo> manualUpdateWorkInfo;
    /**
     * The automatic id and LiveData pair is cleared when its work finishes or automatic checks are
     * switched off; onDestroyView also drops the LiveData.
     */
    private UUID automaticUpdateWorkId;
    private LiveData<WorkInfo> automaticUpdateWorkInfo;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
        editor = preferences.edit();

        // Only the id is restored here, because the view lifecycle owner that observing needs does
        // not exist yet; onViewCreated resumes observing.
        restoreManualUpdateWorkId(savedInstanceState);

        setPreferencesFromResource(R.xml.update_po, rootKey);

        editor.putBoolean("update_activity", true);
        editor.apply();

        prefCheckUpdate = findPreference("pref_check_update");
        if (null != prefCheckUpdate) {
            prefCheckUpdate.getIcon().setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorPrimaryGreen), PorterDuff.Mode.SRC_IN);
            prefCheckUpdate.setOnPreferenceClickListener(pref -> {
                // While "is_updating" is true the click is swallowed, so a second manual check is
                // not started on top of one in progress; this fragment only ever writes false to
                // the flag.
                if (preferences.getBoolean("is_updating", false)) {
                    return true;
                }

                // The button stays disabled until the observed work finishes, or until no work id
                // can be found just below.
                prefCheckUpdate.setEnabled(false);

                String appName = Commons.getUpdateAppName(requireContext());
                UpdateMode updateMode = UpdateModeResolver.resolve(appName);

                Updater.start_update(
                        requireContext(),
                        appName,
                        UpdateCheckType.MANUAL,
                        CustomTools.get_version_code(requireContext()),
                        updateMode,
                        updateMode == UpdateMode.APK ? "" : Updater.defaultMarkets(),
                        UPDATE_INTERVAL_DAYS,
                        0,
                        getUpdateEnvironment());

                // The id is looked up after start_update with the same app name and MANUAL type.
                // Null means there is no one-time work to watch, so the button and the flag are
                // reset and the error dialog is shown at once.
                manualUpdateWorkId = Updater.getOneTimeWorkId(requireContext(), appName, UpdateCheckType.MANUAL);
                if (null == manualUpdateWorkId) {
                    prefCheckUpdate.setEnabled(true);
                    preferences.edit().putBoolean("is_updating", false).apply();
                    showUpdateCheckError();
                    return true;
                }
                observeManualUpdate();
                return true;
            });
        }
        Preference prefChangesList = findPreference("pref_changes_list");
        try {
            // A NullPointerException from a missing preference or icon is caught and logged, so
            // the remaining preferences are still set up.
            prefChangesList.getIcon().setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorPrimaryGreen), PorterDuff.Mode.SRC_IN);
            prefChangesList.setOnPreferenceClickListener(pref -> {
                startActivity(new Intent(requireActivity(), Activity_VersionsList.class));
                return true;
            });
        } catch (NullPointerException e) {
            Logger.e(Tag, "", e, false);
        }

        CheckBoxPreference prefUpdateNotification = findPreference("pref_update_notification");
        if (null != prefUpdateNotification) {
            prefUpdateNotification.getIcon().setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorPrimaryGreen), PorterDuff.Mode.SRC_IN);
        }

        CheckBoxPreference prefAutoCheckUpdates = findPreference(PREF_AUTO_CHECK_UPDATES);
        if (null != prefAutoCheckUpdates) {
            prefAutoCheckUpdates.getIcon().setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorPrimaryGreen), PorterDuff.Mode.SRC_IN);
            prefAutoCheckUpdates.setOnPreferenceChangeListener((pref, newValue) -> {
                // Returning false for a non-Boolean value rejects the change, so the checkbox
                // keeps its current state.
                if (!(newValue instanceof Boolean)) {
                    return false;
                }

                boolean enabled = (Boolean) newValue;
                // Switching either way wipes the stored check result, error, timestamp, snooze
                // time and pending-display flag. A result from before the switch therefore never
                // reaches showUpdateCheckResult.
                preferences.edit()
                        .putBoolean(PREF_AUTO_CHECK_UPDATES, enabled)
                        .putBoolean("update_available", false)
                        .putString("update_params", "")
                        .putString("update_last_error", "")
                        .putLong("update_timestamp", 0L)
                        .putLong("update_prompt_snooze_until", 0L)
                        .putBoolean("update_result_pending_display", false)
                        .apply();

                if (enabled) {
                    startAutomaticUpdateCheck();
                } else {
                    stopAutomaticUpdateCheck();
                }
                return true;
            });
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This is the earliest point where getViewLifecycleOwner is usable, so observing a
        // restored manual check happens here.
        restoreManualUpdateObservation();
    }

    private void restoreManualUpdateWorkId(Bundle savedInstanceState) {
        if (null == savedInstanceState) {
            return;
        }

        // A missing key or an empty string means there is nothing to restore, and a malformed UUID
        // is dropped instead of crashing.
        String workId = savedInstanceState.getString(STATE_MANUAL_UPDATE_WORK_ID, "");
        if (null == workId || workId.isEmpty()) {
            return;
        }

        try {
            manualUpdateWorkId = UUID.fromString(workId);
        } catch (IllegalArgumentException e) {
            manualUpdateWorkId = null;
        }
    }

    private void restoreManualUpdateObservation() {
        // If no id was saved but the flag says a check is running, the id is asked for again from
        // Updater by app name and MANUAL type.
        if (null == manualUpdateWorkId && preferences.getBoolean("is_updating", false)) {
            manualUpdateWorkId = Updater.getOneTimeWorkId(requireContext(), Commons.getUpdateAppName(requireContext()), UpdateCheckType.MANUAL);
        }

        // Observing needs both the work id and the button, since the button is disabled until the
        // work finishes.
        if (null == manualUpdateWorkId || null == prefCheckUpdate) {
            return;
        }

        prefCheckUpdate.setEnabled(false);
        observeManualUpdate();
    }

    private void observeManualUpdate() {
        if (null == manualUpdateWorkId) {
            return;
        }

        // Any earlier observer is detached before the LiveData is replaced, so only one callback
        // reacts to the finish.
        if (null != manualUpdateWorkInfo) {
            manualUpdateWorkInfo.removeObservers(getViewLifecycleOwner());
        }

        manualUpdateWorkInfo = WorkManager.getInstance(requireContext()).getWorkInfoByIdLiveData(manualUpdateWorkId);
        manualUpdateWorkInfo.observe(getViewLifecycleOwner(), workInfo -> {
            // WorkInfo is emitted on every state change, and only finished states (SUCCEEDED,
            // FAILED, CANCELLED) are acted on.
            if (null == workInfo || !workInfo.getState().isFinished()) {
                return;
            }

            preferences.edit().putBoolean("is_updating", false).apply();
            if (null != prefCheckUpdate) {
                prefCheckUpdate.setEnabled(true);
            }

            // Clearing tracking here means onSaveInstanceState saves no id and
            // restoreManualUpdateObservation will not watch this finished work again.
            manualUpdateWorkInfo.removeObservers(getViewLifecycleOwner());
            manualUpdateWorkInfo = null;
            manualUpdateWorkId = null;

            // Success leads to the result dialog with saveTimestamp false; a failed or cancelled
            // job shows the error dialog.
            if (workInfo.getState() == WorkInfo.State.SUCCEEDED) {
                showUpdateCheckResult(false);
            } else {
                showUpdateCheckError();
            }
        });
    }

    private void startAutomaticUpdateCheck() {
        String appName = Commons.getUpdateAppName(requireContext());
        UpdateMode updateMode = UpdateModeResolver.resolve(appName);

        Updater.start_update(
                requireContext(),
                appName,
                UpdateCheckType.AUTO,
                CustomTools.get_version_code(requireContext()),
                updateMode,
                updateMode == UpdateMode.APK ? "" : Updater.defaultMarkets(),
                UPDATE_INTERVAL_DAYS,
                0,
                getUpdateEnvironment());

        // If no id comes back, the automatic work is still started but nothing here watches it.
        automaticUpdateWorkId = Updater.getOneTimeWorkId(requireContext(), appName, UpdateCheckType.AUTO);
        if (null == automaticUpdateWorkId) {
            return;
        }

        if (null != automaticUpdateWorkInfo) {
            automaticUpdateWorkInfo.removeObservers(getViewLifecycleOwner());
        }

        automaticUpdateWorkInfo = WorkManager.getInstance(requireContext()).getWorkInfoByIdLiveData(automaticUpdateWorkId);
        automaticUpdateWorkInfo.observe(getViewLifecycleOwner(), workInfo -> {
            if (null == workInfo || !workInfo.getState().isFinished()) {
                return;
            }

            automaticUpdateWorkInfo.removeObservers(getViewLifecycleOwner());
            automaticUpdateWorkInfo = null;
            automaticUpdateWorkId = null;

            // A dialog appears only when the work succeeded, automatic checks are still on (the
            // user may have switched them off meanwhile) and an update was found. Automatic runs
            // never show the "no update" or error dialogs, and they pass true for saveTimestamp.
            if (workInfo.getState() == WorkInfo.State.SUCCEEDED
                    && preferences.getBoolean(PREF_AUTO_CHECK_UPDATES, false)
                    && preferences.getBoolean("update_available", false)) {
                showUpdateCheckResult(true);
            }
        });
    }

    /**
     * The observer and id are dropped before the scheduled automatic work for this app name is
     * cancelled, so no late result opens a dialog.
     */
    private void stopAutomaticUpdateCheck() {
        if (null != automaticUpdateWorkInfo) {
            automaticUpdateWorkInfo.removeObservers(getViewLifecycleOwner());
            automaticUpdateWorkInfo = null;
        }
        automaticUpdateWorkId = null;
        Updater.cancelAutomaticUpdates(requireContext(), Commons.getUpdateAppName(requireContext()));
    }

    /**
     * Checks run in order: a stored error wins; then no update gives the "no update" dialog; then
     * empty params count as an error; only then are the params parsed and shown.
     */
    private void showUpdateCheckResult(boolean saveTimestamp) {
        String errorMessage = preferences.getString("update_last_error", "");
        if (null != errorMessage && !errorMessage.isEmpty()) {
            showUpdateCheckError();
            return;
        }

        if (!preferences.getBoolean("update_available", false)) {
            Updater.create_ask_dlg(
                    requireContext(),
                    1,
                    getString(com.lorvito.updater.R.string.no_update),
                    requireContext().getPackageName(),
                    "",
                    "",
                    0,
                    false,
                    getUpdateTheme(),
                    null,
                    Commons.resolveUpdateUserRegion(requireContext()));
            return;
        }

        String updateParams = preferences.getString("update_params", "");
        if (null == updateParams || updateParams.isEmpty()) {
            showUpdateCheckError();
            return;
        }

        // A parse failure, or any exception while building the dialog, is logged and turned into
        // the error dialog.
        try {
            UpdateResult updateResult = UpdateResult.fromParamsString(updateParams);
            UpdateMode updateMode = UpdateModeResolver.resolve(Commons.getUpdateAppName(requireContext()));
            // Mode and markets are set again from the current app name instead of being taken from
            // the stored params.
            updateResult.setUpdateMode(updateMode);
            updateResult.setMarkets(updateMode == UpdateMode.APK ? "" : Updater.defaultMarkets());
            Updater.showResultDialog(
                    requireContext(),
                    getString(com.lorvito.updater.R.string.new_version) + " " + updateResult.getVersionName(),
                    requireContext().getPackageName(),
                    preferences.getString("pref_app_folder", ""),
                    updateResult,
                    saveTimestamp,
                    getUpdateTheme(),
                    Commons.resolveUpdateUserRegion(requireContext())
            );
        } catch (Exception e) {
            Logger.e(Tag, "", e, true);
            showUpdateCheckError();
        }
    }

    private void showUpdateCheckError() {
        Updater.create_ask_dlg(
                requireContext(),
                1,
                getString(com.lorvito.updater.R.string.update_error),
                requireContext().getPackageName(),
                "",
                "",
                0,
                false,
                getUpdateTheme(),
                null,
                Commons.resolveUpdateUserRegion(requireContext()));
    }

    private UpdateEnvironment getUpdateEnvironment() {
        return UpdateEnvironment.PRODUCTION;
    }

    private int getUpdateTheme() {
        // Night mode maps to theme 0 and any other mode to theme 1.
        return Commons.isNightMode(requireActivity()) ? 0 : 1;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Callback for back button press
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The callback disables itself before dispatching again, so the press falls
                // through to the next callback or the default back handling. Left enabled, it
                // would receive the same press again.
                setEnabled(false);
                requireActivity().getOnBackPressedDispatcher().onBackPressed();
            }
        };

        // Passing the fragment as owner ties the callback to its lifecycle, so it is removed when
        // the fragment is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Only the manual id is saved; tracking of an automatic check is not carried across
        // recreation.
        if (null != manualUpdateWorkId) {
            outState.putString(STATE_MANUAL_UPDATE_WORK_ID, manualUpdateWorkId.toString());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.i(Tag, "resume", false);
        editor.putBoolean("update_activity", true);
        editor.apply();
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.i(Tag, "pause", false);
        // Cleared on pause, so "update_activity" is true only between create or resume and the
        // next pause.
        editor.putBoolean("update_activity", false);
        editor.apply();
    }

    @Override
    public void onDestroyView() {
        // Observers bound to the view lifecycle owner are removed before super while that owner is
        // still valid. The ids are kept, so onViewCreated can observe the manual work again when
        // the view is rebuilt.
        if (null != manualUpdateWorkInfo) {
            manualUpdateWorkInfo.removeObservers(getViewLifecycleOwner());
            manualUpdateWorkInfo = null;
        }
        if (null != automaticUpdateWorkInfo) {
            automaticUpdateWorkInfo.removeObservers(getViewLifecycleOwner());
            automaticUpdateWorkInfo = null;
        }
        super.onDestroyView();
    }
}
