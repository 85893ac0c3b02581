/*
 * Turns a tracker and the latest telemetry state into a marker icon style and a status line for
 * the device list. Checks run in a fixed order, and the first one that fails returns a grey icon
 * with a fixed message: not shown, disabled, no telemetry entry, mode S, unknown activity or
 * disabled device, or a mode with no matching status. Otherwise the text names the status and,
 * when a packet age is known, how old it is. The icon comes from the telemetry packet and event
 * styles unless the connection is down.
 */
package com.app.rtt.deivcefragments.devicelist;

import android.content.Context;

import com.app.rtt.deivcefragments.Tracker;
import com.app.rtt.deivcefragments.TrackerActivityAge;
import com.app.rtt.deivcefragments.TrackerCardCoordinates;
import com.app.rtt.deivcefragments.telemetry.TrackerTelemetry;
import com.app.rtt.viewer.DeviceModel;
import com.app.rtt.viewer.MarkerFactory;
import com.app.rtt.viewer.R;

final class TrackerStatusPresenter {
    /**
     * The icon is one of the MarkerFactory icon types; the text is already resolved from string
     * resources.
     */
    static final class Result {
        final int icon;
        final String text;

        Result(int icon, String text) {
            this.icon = icon;
            this.text = text;
        }
    }

    /**
     * Friend trackers must also be visible; a hidden one shows not requested instead of the not
     * checked text that present would give.
     */
    static Result presentFriend(Context context, Tracker tracker,
                                TrackerTelemetryViewModel.State accountState) {
        if (!tracker.isShown() || !tracker.isVisible()) {
            return grey(context, R.string.tracker_manage_not_requested);
        }
        return present(context, tracker, accountState);
    }

    static Result present(Context context, Tracker tracker,
                          TrackerTelemetryViewModel.State accountState) {
        if (!tracker.isShown()) {
            return grey(context, R.string.tracker_manage_not_checked);
        }
        if (!tracker.isEnable()) {
            return grey(context, R.string.device_disable);
        }
        // A null accountState means no telemetry yet and shows unavailable; a state that is still
        // loading shows checking instead.
        DeviceModel device = accountState == null ? null
                : accountState.snapshot.find(tracker.getCode());
        if (device == null) {
            int textId = accountState != null && accountState.loading
                    ? R.string.tracker_manage_checking
                    : R.string.tracker_manage_unavailable;
            return grey(context, textId);
        }
        if ("S".equalsIgnoreCase(device.getGpslbs())) {
            return grey(context, R.string.tracker_manage_no_packets);
        }
        // Only act values 1 to 3 count; a missing act, 0 or 4 gives unavailable.
        boolean knownActivity = device.hasAct() && device.getAct() >= 1 && device.getAct() <= 3;
        if (!knownActivity || !device.isEnabled()) {
            return grey(context, R.string.tracker_manage_unavailable);
        }
        boolean locationKnown = TrackerCardCoordinates.isUsable(
                device.hasLatitude(), device.hasLongitude(),
                device.getLatitude(), device.getLongitude(), device.getGpslbs());
        String mode = device.getGpslbs();
        // Stays true for last data and ping, so the age follows the status name bare; only lbs and
        // gps with usable coordinates wrap it in the last data phrase.
        boolean placeholderLocation = true;
        int statusTextId;
        // Act 2 or 3 shows last data whatever the mode. With act 1, P gives ping, while V or A
        // need usable coordinates, so act 1 with mode A but no coordinates ends as unavailable.
        if (device.getAct() != 1) {
            statusTextId = R.string.tracker_manage_last_data;
        } else if ("P".equalsIgnoreCase(mode)) {
            statusTextId = R.string.tracker_manage_ping;
        } else if (locationKnown && "V".equalsIgnoreCase(mode)) {
            statusTextId = R.string.tracker_manage_lbs;
            placeholderLocation = false;
        } else if (locationKnown && "A".equalsIgnoreCase(mode)) {
            statusTextId = R.string.tracker_manage_gps;
            placeholderLocation = false;
        } else {
            return grey(context, R.string.tracker_manage_unavailable);
        }
        String statusName = context.getString(statusTextId);
        String text = statusName;
        // accountState is non-null here because the device was found in its snapshot. A negative
        // age leaves only the status name. For last data the text is just the last data phrase;
        // other statuses join the name and age through tracker_manage_status_age.
        if (device.hasDiffTime()) {
            long ageSeconds = TrackerActivityAge.seconds(device.getDiff_time(),
                    accountState.snapshot.receivedAtMillis, System.currentTimeMillis());
            if (ageSeconds >= 0) {
                String age = TrackerActivityAge.format(context, ageSeconds);
                String activityAge = placeholderLocation ? age
                        : context.getString(R.string.tracker_choice_last_data, age);
                text = statusTextId == R.string.tracker_manage_last_data
                        ? context.getString(R.string.tracker_choice_last_data, age)
                        : context.getString(R.string.tracker_manage_status_age,
                        statusName, activityAge);
            }
        }
        int style = TrackerTelemetry.eventIconStyle(context, device,
                TrackerTelemetry.packetIconStyle(device));
        // A lost connection greys the icon but keeps the computed text.
        if (!accountState.connectionAvailable)
            style = MarkerFactory.TYPE_ICON_GREY;
        return new Result(style, text);
    }

    private static Result grey(Context context, int textId) {
        return new Result(MarkerFactory.TYPE_ICON_GREY, context.getString(textId));
    }
}
