/*
 * Turns a server "added" timestamp into a localized plural phrase saying how long ago it was, or
 * returns null when no phrase should be shown. The caller then falls back to its own waiting text.
 */
package com.app.rtt.maps.controls;

import android.content.res.Resources;

import com.app.rtt.viewer.R;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Conservative age interpretation for "tracker has no packets".
 * Dates are read in GMT+03:00; malformed, empty or future dates
 * are ignored and the normal waiting copy is used instead.
 */
final class TrackerAddedAge {
  private static final long HOUR = 60L * 60L * 1000L;
  private static final long DAY = 24L * HOUR;
  private static final long YEAR = 365L * DAY;

  /**
   * Only the exact 19-character pattern is accepted. Strict parsing plus the end-index check
   * rejects trailing text, and any age of one hour or less gives null. For example, 30 hours
   * elapsed exceeds DAY, so the result is value 1 with the days plural.
   */
  static String warning(Resources resources, String serverDateAdded, long nowMs) {
    if (serverDateAdded == null || serverDateAdded.length() != 19) {
      return null;
    }
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
    format.setTimeZone(TimeZone.getTimeZone("GMT+03:00"));
    format.setLenient(false);
    ParsePosition position = new ParsePosition(0);
    Date addedAt = format.parse(serverDateAdded, position);
    if (addedAt == null || position.getIndex() != serverDateAdded.length()
        || addedAt.getTime() <= 0L || addedAt.getTime() >= nowMs) {
      return null;
    }

    long elapsed = nowMs - addedAt.getTime();
    if (elapsed <= HOUR) {
      return null;
    }
    long value;
    int resource;
    if (elapsed > YEAR) {
      // Integer division truncates, so 729 days gives 1 year.
      value = elapsed / YEAR;
      resource = R.plurals.map_position_added_years;
    } else if (elapsed > DAY) {
      value = elapsed / DAY;
      resource = R.plurals.map_position_added_days;
    } else {
      value = elapsed / HOUR;
      resource = R.plurals.map_position_added_hours;
    }
    // The count is passed twice: once as the quantity that picks the plural form, and once as the
    // format argument.
    return resources.getQuantityString(resource, (int) value, value);
  }

  private TrackerAddedAge() {
  }
}
