package com.lib.constants;

import android.content.Context;

/**
 * Wraps a base context (attachBaseContext) in the app's language, the one Connection.initLocale
 * takes from "pref_language". The base context's own resources get it too, for callers (the
 * Application) that keep the context they passed in.
 */
public class ContextUtils {

    public static Context setLocale(Context context) {
        Connection.initLocale(context);
        return context.createConfigurationContext(context.getResources().getConfiguration());
    }
}
