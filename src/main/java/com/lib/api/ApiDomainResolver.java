/*
 * Picks the API origin from the pref_domain setting in the app's default shared preferences, read
 * again on each getBaseUrl call so a changed setting applies to the next request. Only the value
 * .ru, compared case-insensitively, selects RU_URL; anything else, including a missing setting
 * (read as .com) or null, selects OTHER_URL.
 */
package com.lib.api;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.Locale;

/** Chooses the API domain from the domain preference. */
public final class ApiDomainResolver implements ApiClient.BaseUrlProvider {

    private static final String PREF_DOMAIN = "pref_domain";
    private static final String RU_URL = "https://ru-api.example";
    private static final String OTHER_URL = "https://api.example";

    private final Context applicationContext;

    ApiDomainResolver(Context context) {
        applicationContext = context.getApplicationContext();
    }

    @Override
    public String getBaseUrl() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        return forDomainPreference(preferences.getString(PREF_DOMAIN, ".com"));
    }

    public static String forDomainPreference(String preferenceValue) {
        return preferenceValue != null
                && ".ru".equals(preferenceValue.toLowerCase(Locale.ROOT))
                ? RU_URL : OTHER_URL;
    }
}
