/*
 * Keeps per-account access state in the default shared preferences: a preparation timestamp with a
 * hidden flag, and a hash of a password the server rejected. Per-account keys come from key(),
 * which hashes the current platform together with the login, so the same login on two platforms
 * gets separate entries. The stored "pref_lgt_login" and "pref_lgt_passwd" values act as a gate:
 * reject, confirm and saveVerifiedPassword change nothing unless the given platform, login and
 * password still equal the current platform and the stored credentials. reject,
 * saveVerifiedPassword and logout also remove the login's cached account entries together with the
 * shared apppass and check_auth entries.
 */
package com.app.lgtlogin;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lib.customtools.CustomTools;
import com.lib.customtools.WebApi;

import java.util.Locale;

public final class AccountAccess {

    private AccountAccess() {
    }

    public static String platform(Context context) {
        String monitoringPlatform = WebApi.getMonitoringPlatform(context, "");
        if (!monitoringPlatform.isEmpty() && !WebApi.equalMainDomain(monitoringPlatform)) {
            return monitoringPlatform.toLowerCase(Locale.ROOT).replaceFirst("^https?://", "")
                    .replaceAll("/+$", "");
        }
        return "livegpstracks";
    }

    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Platform and login are joined with a newline before hashing, so "a" with "bc" and "ab" with
     * "c" hash different inputs; the trailing underscore separates the hash from suffixes such as
     * "prepared_at", "hidden" or "rejected_password".
     */
    static String key(String platform, String login) {
        return "account_access_" + CustomTools.getMD5String(platform + "\n" + login) + "_";
    }

    /**
     * Stamps the current time and clears any earlier hidden flag in one asynchronous edit, so a
     * fresh preparation shows its notice again even if the previous one was dismissed.
     */
    public static void recordPrepared(Context context, String login) {
        preferences(context).edit()
                .putLong(key(platform(context), login) + "prepared_at", System.currentTimeMillis())
                .remove(key(platform(context), login) + "hidden")
                .apply();
    }

    /**
     * A missing timestamp reads as 0, which isRecent never treats as recent.
     */
    public static boolean hasRecentPreparation(Context context, String login) {
        return AccountAccessRules.isRecent(preparedAt(context, login), System.currentTimeMillis());
    }

    public static long preparedAt(Context context, String login) {
        return preferences(context).getLong(key(platform(context), login) + "prepared_at", 0L);
    }

    /**
     * The notice shows only while the preparation is recent and hidePreparation has not been
     * called since the last recordPrepared.
     */
    public static boolean showPreparation(Context context, String login) {
        return hasRecentPreparation(context, login)
                && !preferences(context).getBoolean(key(platform(context), login) + "hidden", false);
    }

    public static void hidePreparation(Context context, String login) {
        preferences(context).edit().putBoolean(key(platform(context), login) + "hidden", true).apply();
    }

    /**
     * Exact string comparison against the stored credentials, with an empty string for missing
     * entries; the caller's platform must also equal the current one, so values captured before a
     * platform change no longer match.
     */
    public static boolean matches(Context context, String platform, String login, String password) {
        SharedPreferences preferences = preferences(context);
        return platform.equals(platform(context))
                && login.equals(preferences.getString("pref_lgt_login", ""))
                && password.equals(preferences.getString("pref_lgt_passwd", ""));
    }

    public static boolean isRejected(Context context) {
        SharedPreferences preferences = preferences(context);
        return isRejected(context,
                preferences.getString("pref_lgt_login", ""),
                preferences.getString("pref_lgt_passwd", ""));
    }

    /**
     * An empty login or password is never reported as rejected. Otherwise the password's hash is
     * compared with the one reject stored for this platform and login, so any other password for
     * the same login reads as not rejected.
     */
    public static boolean isRejected(Context context, String login, String password) {
        if (login.isEmpty() || password.isEmpty())
            return false;
        String rejected = preferences(context)
                .getString(key(platform(context), login) + "rejected_password", "");
        return CustomTools.getMD5String(password).equals(rejected);
    }

    public static void reject(Context context, String platform, String login, String password) {
        reject(preferences(context), platform(context), platform, login, password);
    }

    /**
     * Does nothing if the platform, login or password differ from the current platform and stored
     * credentials, so a late server answer cannot mark a password the user has since replaced. On
     * a match the password hash and all cache removals go into one asynchronous edit.
     */
    static void reject(SharedPreferences preferences, String currentPlatform, String platform,
                       String login, String password) {
        if (!platform.equals(currentPlatform)
                || !login.equals(preferences.getString("pref_lgt_login", ""))
                || !password.equals(preferences.getString("pref_lgt_passwd", "")))
            return;
        preferences.edit()
                .putString(key(platform, login) + "rejected_password", CustomTools.getMD5String(password))
                .remove("last_req_" + login)
                .remove("account_cache_scope_" + login)
                .remove("account_cache_password_" + login)
                .remove("apppass")
                .remove("check_auth")
                .apply();
    }

    /**
     * Clears the rejection mark once the server accepts the credentials, but only if they still
     * match what is stored.
     */
    public static void confirm(Context context, String platform, String login, String password) {
        if (!matches(context, platform, login, password))
            return;
        preferences(context).edit().remove(key(platform, login) + "rejected_password").apply();
    }

    public static boolean saveVerifiedPassword(Context context, String platform, String login,
                                               String oldPassword, String newPassword) {
        return saveVerifiedPassword(preferences(context), platform(context), platform, login,
                oldPassword, newPassword);
    }

    /**
     * Replaces the stored password only while the old one still matches, clearing the rejection
     * mark and cached state in the same edit. commit writes synchronously and its result is
     * returned, so false means either that the credentials no longer matched or that the write
     * failed.
     */
    static boolean saveVerifiedPassword(SharedPreferences preferences, String currentPlatform,
                                        String platform, String login, String oldPassword,
                                        String newPassword) {
        if (!platform.equals(currentPlatform)
                || !login.equals(preferences.getString("pref_lgt_login", ""))
                || !oldPassword.equals(preferences.getString("pref_lgt_passwd", "")))
            return false;
        return preferences.edit().putString("pref_lgt_passwd", newPassword)
                .remove(key(platform, login) + "rejected_password")
                .remove("account_cache_scope_" + login)
                .remove("account_cache_password_" + login)
                .remove("last_req_" + login)
                .remove("apppass")
                .remove("check_auth")
                .commit();
    }

    public static void logout(Context context) {
        logout(preferences(context));
    }

    /**
     * The login is read before the edit because the per-login cache keys are built from it.
     * reg_state is set to -1 rather than removed; rejection marks and preparation entries built by
     * key() are left in place.
     */
    static void logout(SharedPreferences preferences) {
        String login = preferences.getString("pref_lgt_login", "");
        preferences.edit()
                .remove("pref_lgt_login")
                .remove("pref_lgt_passwd")
                .remove("pref_lgt_email")
                .putInt("reg_state", -1)
                .remove("account_cache_scope_" + login)
                .remove("account_cache_password_" + login)
                .remove("last_req_" + login)
                .remove("apppass")
                .remove("check_auth")
                .remove("old_login")
                .remove("auth2_show")
                .apply();
    }
}
