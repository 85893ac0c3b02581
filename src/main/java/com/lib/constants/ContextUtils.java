package com.lib.constants;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.preference.PreferenceManager;

import java.util.Locale;

/**
 * Wraps a base context (attachBaseContext) in the language the user chose. "pref_language"
 * holds 1 - en, 2 - ru, 3 - es, 4 - et; without it the system language stays.
 */
public class ContextUtils {

    private static final String[] LANGUAGES = {"en", "ru", "es", "et"};

    public static Context setLocale(Context context) {
        return setLocale(context, PreferenceManager.getDefaultSharedPreferences(context));
    }

    /**
     * The base context's own resources are updated too, for callers (the Application) that keep
     * the context they passed in.
     */
    @SuppressWarnings("deprecation")
    public static Context setLocale(Context context, SharedPreferences settings) {
        int language;
        try {
            language = Integer.parseInt(settings.getString("pref_language", "0"));
        } catch (NumberFormatException e) {
            language = 0;
        }
        if (language < 1 || language > LANGUAGES.length) return context;
        Locale locale = new Locale(LANGUAGES[language - 1]);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context.createConfigurationContext(configuration);
    }
}
