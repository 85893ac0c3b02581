/*
 * Static entry points of the update module: they build dialog intents, show UpdateDialog, schedule
 * update checks through WorkManager and resolve the user's region from the default
 * SharedPreferences. A one-time check is enqueued as unique work named by check type and a
 * sanitized app name. Its request ID is stored under a type-specific key so that getOneTimeWorkId
 * can find it. Periodic checks use a separate unique name. saveAccountCountry caches an account's
 * country, and resolveUserRegion and refreshUserRegion read it back, so an account has a confirmed
 * region only after a save.
 */
package com.lorvito.updater;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.lib.customtools.CustomTools;

import java.util.UUID;

/**
 * Точка входа модуля обновлений.
 */
public class Updater {

    /**
     * Manual and automatic checks get separate unique names, so a REPLACE on a manual check never
     * cancels a pending automatic one. For example, "my app" gives
     * "check_updates_onetime_manual_my_app".
     */
    public static String getOneTimeWorkName(String app_name) { return "check_updates_onetime_manual_" + safeAppName(app_name); }

    public static String getAutomaticWorkName(String app_name) { return "check_updates_onetime_auto_" + safeAppName(app_name); }

    /** Подготовить Intent с параметрами диалога {@link UpdateDialog}. */
    public static Intent create_ask_dlg_intent(Context context, int btnCount, String message, String package_name,
                                               String app_folder, String apk_url, long file_size,
                                               boolean save_timestamp, int color_theme, UpdateMode mode) {
        // The intent is created without a target; this method only fills in extras.
        Intent intent = new Intent();
        intent.putExtra("dlg_message", message);
        intent.putExtra("btn_count", btnCount);
        intent.putExtra("package_name", package_name);
        intent.putExtra("app_folder", app_folder);
        intent.putExtra("apk_url", apk_url);
        intent.putExtra("file_size", file_size);
        intent.putExtra("save_timestamp", save_timestamp);
        intent.putExtra("color_theme", color_theme);
        // A null mode is stored as the APK name.
        intent.putExtra("update_mode", mode == null ? UpdateMode.APK.name() : mode.name());
        // This is always the default market list; create_result_dlg_intent overwrites it with the
        // result's own list.
        intent.putExtra("markets", defaultMarkets());
        return intent;
    }

    public static Intent create_result_dlg_intent(Context context, String message, String package_name, String app_folder,
                                                  UpdateResult result, boolean save_timestamp, int color_theme) {
        // Three buttons when an update is available, one otherwise.
        Intent intent = create_ask_dlg_intent(context, result.isUpdateAvailable() ? 3 : 1, message, package_name, app_folder,
                result.getApkUrl(), result.getApkSize(), save_timestamp, color_theme, result.getUpdateMode());
        intent.putExtra("version_name", result.getVersionName());
        intent.putExtra("version_code", result.getVersionCode());
        intent.putExtra("markets", result.getMarkets());
        return intent;
    }

    public static void create_ask_dlg(Context context, int btnCount, String message, String package_name, String app_folder,
                                      String apk_url, long file_size, boolean save_timestamp, int color_theme,
                                      UpdateMode mode) {
        // Passes a null region to the full overload.
        create_ask_dlg(context, btnCount, message, package_name, app_folder, apk_url, file_size,
                save_timestamp, color_theme, mode, null);
    }

    public static void create_ask_dlg(Context context, int btnCount, String message, String package_name, String app_folder,
                                      String apk_url, long file_size, boolean save_timestamp, int color_theme,
                                      UpdateMode mode, UpdateUserRegion userRegion) {
        Activity activity = findActivity(context);
        // If no Activity is found in the wrapper chain, for example with an application context,
        // nothing is shown and no error is raised.
        if (activity == null) return;
        UpdateDialog.show(activity, btnCount, message, package_name, app_folder, apk_url, file_size,
                save_timestamp, color_theme, mode, defaultMarkets(), userRegion);
    }

    public static void showResultDialog(Context context, String message, String package_name, String app_folder,
                                        UpdateResult result, boolean save_timestamp, int color_theme) {
        showResultDialog(context, message, package_name, app_folder, result, save_timestamp, color_theme, null);
    }

    public static void showResultDialog(Context context, String message, String package_name, String app_folder,
                                        UpdateResult result, boolean save_timestamp, int color_theme,
                                        UpdateUserRegion userRegion) {
        Activity activity = findActivity(context);
        if (activity == null) return;
        // Uses the same button-count rule as create_result_dlg_intent, but takes the markets from
        // the result instead of the default list.
        UpdateDialog.show(activity, result.isUpdateAvailable() ? 3 : 1, message, package_name, app_folder,
                result.getApkUrl(), result.getApkSize(), save_timestamp, color_theme, result.getUpdateMode(),
                result.getMarkets(), userRegion);
    }

    public static void openStore(Context context) {
        // Opens the Google Play entry for the calling app's own package.
        MarketUpdater.openMarket(context, UpdateMarket.GOOGLE_PLAY, context.getPackageName());
    }

    /** Ручной запуск проверки обновлений. */
    public static String start_onetime_update(Context context, String app_name) {
        return start_onetime_update(context, app_name, UpdateEnvironment.PRODUCTION);
    }

    /** Ручной запуск с явным выбором окружения API обновлений. */
    public static String start_onetime_update(Context context, String app_name, UpdateEnvironment environment) {
        // For example, "md" resolves to STORE and sends the default markets, while "hmd" resolves
        // to APK and sends an empty market list.
        UpdateMode mode = UpdateModeResolver.resolve(app_name);
        // The 5 is passed as delayDays, stored under KEY_INTERVAL_DAYS, and the test version code
        // is 0.
        return start_update(context, app_name, UpdateCheckType.MANUAL, CustomTools.get_version_code(context), mode,
                mode == UpdateMode.APK ? "" : defaultMarkets(), 5, 0, environment);
    }

    /**
     * Однократный запуск проверки обновлений (общий для ручной и автоматической).
     */
    public static String start_update(Context context, String app_name, UpdateCheckType checkType,
                                    int currentVersionCode, UpdateMode updateMode, String markets,
                                    long delayDays) {
        return start_update(context, app_name, checkType, currentVersionCode, updateMode, markets,
                delayDays, 0);
    }

    public static String start_update(Context context, String app_name, UpdateCheckType checkType,
                                    int currentVersionCode, UpdateMode updateMode, String markets,
                                    long delayDays, int testVersionCode) {
        return start_update(context, app_name, checkType, currentVersionCode, updateMode, markets,
                delayDays, testVersionCode, UpdateEnvironment.PRODUCTION);
    }

    public static String start_update(Context context, String app_name, UpdateCheckType checkType,
                                    int currentVersionCode, UpdateMode updateMode, String markets,
                                    long delayDays, int testVersionCode, UpdateEnvironment updateEnvironment) {
        android.content.SharedPreferences prefs = android.preference.PreferenceManager
                .getDefaultSharedPreferences(context);
        if (checkType == UpdateCheckType.MANUAL) {
            // Only manual checks set the updating flag; automatic checks leave it as it is.
            prefs.edit().putBoolean(Constants.IS_UPDATING, true).apply();
        }

        // checkType and updateMode must be non-null because name() is called on them; a null
        // environment becomes PRODUCTION.
        androidx.work.Data inputData = new androidx.work.Data.Builder()
                .putString(CheckUpdatesWorker.KEY_APP_NAME, app_name)
                .putString(CheckUpdatesWorker.KEY_CHECK_TYPE, checkType.name())
                .putInt(CheckUpdatesWorker.KEY_CURRENT_VERSION_CODE, currentVersionCode)
                .putString(CheckUpdatesWorker.KEY_UPDATE_MODE, updateMode.name())
                .putString(CheckUpdatesWorker.KEY_MARKETS, markets)
                .putLong(CheckUpdatesWorker.KEY_INTERVAL_DAYS, delayDays)
                .putInt(CheckUpdatesWorker.KEY_TEST_VERSION_CODE, testVersionCode)
                .putString(CheckUpdatesWorker.KEY_UPDATE_ENVIRONMENT,
                        (updateEnvironment == null ? UpdateEnvironment.PRODUCTION : updateEnvironment).name())
                .build();

        androidx.work.OneTimeWorkRequest workRequest =
                new androidx.work.OneTimeWorkRequest.Builder(CheckUpdatesWorker.class)
                        .setInputData(inputData)
                        .build();

        String uniqueWorkName = checkType == UpdateCheckType.AUTO
                ? getAutomaticWorkName(app_name)
                : getOneTimeWorkName(app_name);
        // The ID is saved before enqueueing, so getOneTimeWorkId can find the request right away.
        // Manual and automatic checks use separate keys. When KEEP applies and a check with the
        // same name is still pending, the ID of that pending check is saved instead.
        String workIdToSave = workRequest.getId().toString();
        // For manual checks REPLACE cancels any older request, so the new request's own ID is
        // correct and no lookup is needed.
        if (checkType != UpdateCheckType.MANUAL) {
            try {
                // get() blocks the calling thread until WorkManager returns the work list for this
                // name.
                for (androidx.work.WorkInfo info : androidx.work.WorkManager.getInstance(context)
                        .getWorkInfosForUniqueWork(uniqueWorkName).get()) {
                    // Finished entries are skipped, because KEEP enqueues the new request when the
                    // earlier work has already finished.
                    if (!info.getState().isFinished()) {
                        workIdToSave = info.getId().toString();
                        break;
                    }
                }
            } catch (java.util.concurrent.ExecutionException e) {
                // The new request's ID is kept.
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the new request's ID is still saved.
                Thread.currentThread().interrupt();
            }
        }
        // apply() updates the in-memory preferences at once, so a getOneTimeWorkId call right
        // after this sees the new ID even before the disk write.
        prefs.edit().putString(getWorkIdPreferenceKey(app_name, checkType),
                workIdToSave).apply();
        androidx.work.WorkManager.getInstance(context).enqueueUniqueWork(
                uniqueWorkName,
                checkType == UpdateCheckType.MANUAL
                        ? androidx.work.ExistingWorkPolicy.REPLACE
                        : androidx.work.ExistingWorkPolicy.KEEP,
                workRequest);
        // The unique name is returned so callers can observe the work by name.
        return uniqueWorkName;
    }

    public static UUID getOneTimeWorkId(Context context, String app_name) {
        // Without a check type, the manual work ID is looked up.
        return getOneTimeWorkId(context, app_name, UpdateCheckType.MANUAL);
    }

    public static UUID getOneTimeWorkId(Context context, String app_name, UpdateCheckType checkType) {
        android.content.SharedPreferences prefs = android.preference.PreferenceManager
                .getDefaultSharedPreferences(context);
        String workId = prefs.getString(getWorkIdPreferenceKey(app_name, checkType), "");
        // Returns null when no ID has been saved for this app and check type.
        if (workId == null || workId.isEmpty()) return null;
        try {
            return UUID.fromString(workId);
        } catch (IllegalArgumentException e) {
            // A stored value that is not a valid UUID also gives null.
            return null;
        }
    }

    /**
     * Периодический запуск каждые 5 дней (НЕ устанавливает флаг is_updating).
     */
    public static void start_periodic_updates(Context context, String app_name) {
        UpdateMode mode = UpdateModeResolver.resolve(app_name);
        // Unlike start_update, this input data has no test version code and no environment.
        androidx.work.Data inputData = new androidx.work.Data.Builder()
                .putString(CheckUpdatesWorker.KEY_APP_NAME, app_name)
                .putString(CheckUpdatesWorker.KEY_CHECK_TYPE, UpdateCheckType.AUTO.name())
                .putInt(CheckUpdatesWorker.KEY_CURRENT_VERSION_CODE, CustomTools.get_version_code(context))
                .putString(CheckUpdatesWorker.KEY_UPDATE_MODE, mode.name())
                .putString(CheckUpdatesWorker.KEY_MARKETS, mode == UpdateMode.APK ? "" : defaultMarkets())
                .putLong(CheckUpdatesWorker.KEY_INTERVAL_DAYS, Constants.DEFAULT_UPDATE_INTERVAL_DAYS)
                .build();

        androidx.work.PeriodicWorkRequest workRequest =
                new androidx.work.PeriodicWorkRequest.Builder(
                        CheckUpdatesWorker.class, Constants.DEFAULT_UPDATE_INTERVAL_DAYS, java.util.concurrent.TimeUnit.DAYS)
                        .setInputData(inputData)
                        .build();

        // UPDATE keeps an existing periodic job with this name and updates its definition, so
        // repeated calls do not start a second schedule.
        androidx.work.WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "periodic_updates_" + safeAppName(app_name),
                androidx.work.ExistingPeriodicWorkPolicy.UPDATE, workRequest);
    }

    /**
     * Builds "GOOGLE_PLAY,APP_GALLERY,RUSTORE" from the enum constant names.
     */
    public static String defaultMarkets() {
        return UpdateMarket.GOOGLE_PLAY.name() + ","
                + UpdateMarket.APP_GALLERY.name() + ","
                + UpdateMarket.RUSTORE.name();
    }

    public static void cancelAutomaticUpdates(Context context, String app_name) {
        androidx.work.WorkManager workManager = androidx.work.WorkManager.getInstance(context);
        workManager.cancelUniqueWork(getAutomaticWorkName(app_name));
        workManager.cancelUniqueWork("periodic_updates_" + safeAppName(app_name));
        // Also cancels work under "check_updates_onetime_" plus the app name, a name that no
        // method here enqueues.
        workManager.cancelUniqueWork("check_updates_onetime_" + safeAppName(app_name));
        // Only the automatic work ID is removed; manual work and its stored ID are left in place.
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove(getWorkIdPreferenceKey(app_name, UpdateCheckType.AUTO)).apply();
    }

    /**
     * Сохраняет страну аккаунта, если идентификатор аккаунта и страна не пустые.
     */
    public static void saveAccountCountry(Context context, String accountId, String countryCode) {
        String normalizedAccountId = accountId == null ? "" : accountId.trim();
        String normalizedCountry = countryCode == null ? "" : countryCode.trim();
        // A blank id or country leaves the cache unchanged. The country is stored trimmed but not
        // lowercased; UpdateUserRegion lowercases it later.
        if (normalizedAccountId.isEmpty() || normalizedCountry.isEmpty()) return;
        // The cache holds a single account, so saving a second account overwrites the first.
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("update_account_id", normalizedAccountId)
                .putString("update_account_country", normalizedCountry)
                .apply();
    }

    /**
     * Возвращает регион из кэша, привязанного к аккаунту. Аккаунт без сохраненной страны
     * получает неподтвержденный регион, для которого RuStore запрещен.
     */
    public static UpdateUserRegion resolveUserRegion(Context context, boolean isGuest, String accountId) {
        android.content.SharedPreferences prefs = android.preference.PreferenceManager
                .getDefaultSharedPreferences(context);
        if (isGuest) {
            // A guest's pref_country is used as a confirmed country, so a stored "ru" allows
            // RuStore.
            return UpdateUserRegion.guest(prefs.getString("pref_country", ""));
        }

        String normalizedAccountId = accountId == null ? "" : accountId.trim();
        String cachedAccountId = prefs.getString("update_account_id", "");
        // The cached country is used only for the same account: with "a1"/"RU" cached, " a1 " is
        // trimmed, matches, and ends up as a confirmed "ru"; "b2" falls through to unknown.
        if (!normalizedAccountId.isEmpty() && normalizedAccountId.equals(cachedAccountId)) {
            String cachedCountry = prefs.getString("update_account_country", "");
            if (!cachedCountry.isEmpty()) {
                return UpdateUserRegion.authenticated(normalizedAccountId, cachedCountry);
            }
        }
        // An empty account id always ends here, with an unconfirmed region.
        return UpdateUserRegion.authenticatedUnknown(normalizedAccountId);
    }

    /**
     * Перечитывает регион из настроек: для гостя — pref_country,
     * для аккаунта — сохраненную страну аккаунта.
     */
    public static UpdateUserRegion refreshUserRegion(Context context, UpdateUserRegion previous) {
        // Null in gives null out.
        if (previous == null) return null;
        if (previous.isGuest()) {
            return UpdateUserRegion.guest(android.preference.PreferenceManager
                    .getDefaultSharedPreferences(context).getString("pref_country", ""));
        }
        // Authenticated regions that have an account id are resolved again from the cache. Those
        // without an id are returned unchanged, whatever the current preferences hold.
        if (!previous.getAccountId().isEmpty()) {
            return resolveUserRegion(context, false, previous.getAccountId());
        }
        return previous;
    }

    private static String safeAppName(String app_name) {
        // Null or empty names map to "default", so they all share one set of work names and
        // preference keys.
        if (app_name == null || app_name.isEmpty()) return "default";
        // Every character outside letters, digits, '_' and '-' becomes '_': "my.app v2" gives
        // "my_app_v2".
        return app_name.replaceAll("[^A-Za-z0-9_\\-]", "_");
    }

    private static String getWorkIdPreferenceKey(String app_name, UpdateCheckType checkType) {
        // Any type other than AUTO, including MANUAL, uses the update_work_id_ prefix.
        String prefix = checkType == UpdateCheckType.AUTO
                ? "update_auto_work_id_"
                : "update_work_id_";
        return prefix + safeAppName(app_name);
    }

    private static Activity findActivity(Context context) {
        Context current = context;
        // Unwraps ContextWrapper layers until an Activity is found.
        while (current instanceof ContextWrapper) {
            if (current instanceof Activity) return (Activity) current;
            current = ((ContextWrapper) current).getBaseContext();
        }
        // Returns null when the chain ends in a context that is not an Activity.
        return current instanceof Activity ? (Activity) current : null;
    }
}
