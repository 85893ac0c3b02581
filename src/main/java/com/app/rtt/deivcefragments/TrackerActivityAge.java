/*
 * Turns a tracker's last-activity age into a single rounded-down unit and a localized plural
 * string. `seconds` brings a reported age up to date using the time elapsed since it was received.
 * `unit` picks seconds, minutes, hours, days or years from thresholds, and `quantity` and `format`
 * both rely on that choice.
 */
package com.app.rtt.deivcefragments;

import android.content.Context;

import com.app.rtt.viewer.R;

/**
 * Activity-age helpers. A negative age means "unknown".
 */
public final class TrackerActivityAge {
    /**
     * Unit codes also index the plural-resource array in `format`, so their order must match it.
     */
    static final int SECONDS = 0;
    static final int MINUTES = 1;
    static final int HOURS = 2;
    static final int DAYS = 3;
    static final int YEARS = 4;
    /**
     * A year is fixed at 365 days.
     */
    private static final long YEAR_SECONDS = 365L * 24L * 60L * 60L;

    public static long seconds(long lastAgeSeconds, long receivedAtMs, long nowMs) {
        // Returns -1 for an unknown age or a missing receipt time.
        if (lastAgeSeconds < 0 || receivedAtMs <= 0L) return -1L;
        // Whole elapsed seconds are added, and a clock behind the receipt time adds zero; for
        // example, age 30 received 5,500 ms ago gives 35.
        return lastAgeSeconds + Math.max(0L, nowMs - receivedAtMs) / 1000L;
    }

    public static long quantity(long totalSeconds) {
        // Division truncates; for example, 7,199 seconds is HOURS and gives 1.
        switch (unit(totalSeconds)) {
            case SECONDS: return totalSeconds;
            case MINUTES: return totalSeconds / 60L;
            case HOURS: return totalSeconds / 3_600L;
            case DAYS: return totalSeconds / 86_400L;
            case YEARS: return totalSeconds / YEAR_SECONDS;
            default: return totalSeconds;
        }
    }

    public static String format(Context context, long totalSeconds) {
        int[] plurals = new int[] {
                R.plurals.tracker_age_seconds,
                R.plurals.tracker_age_minutes,
                R.plurals.tracker_age_hours,
                R.plurals.tracker_age_days,
                R.plurals.tracker_age_years
        };
        long amount = quantity(totalSeconds);
        // The count that picks the plural form is capped to fit an int, while the full amount is
        // still passed as the format argument.
        long bounded = Math.min(Integer.MAX_VALUE, amount);
        return context.getResources().getQuantityString(
                plurals[unit(totalSeconds)], (int) bounded, amount);
    }

    public static int unit(long totalSeconds) {
        if (totalSeconds < 60L) return SECONDS;
        if (totalSeconds < 60L * 60L) return MINUTES;
        if (totalSeconds < 24L * 60L * 60L) return HOURS;
        if (totalSeconds < YEAR_SECONDS) return DAYS;
        return YEARS;
    }
}
