/*
 * Static helpers that construct platform notification and locale objects, and set a window's
 * display cutout mode, so callers reach these APIs through one class.
 */
package com.lib.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.os.LocaleList;
import android.view.WindowManager;

import java.util.Locale;

public final class PlatformApiHelper {
    public static Notification.Builder builder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static NotificationChannel notificationChannel(String channelId, CharSequence name, int importance) {
        return new NotificationChannel(channelId, name, importance);
    }

    public static LocaleList localeList(Locale[] locales) {
        return new LocaleList(locales);
    }

    /**
     * Deliberately has no body.
     */
    public static void noop() {
        // NO-OP
    }

    /**
     * Only writes the field on the given params object, which has an effect once those params are
     * applied to a window.
     */
    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams lp, int value) {
        lp.layoutInDisplayCutoutMode = value;
    }
}
