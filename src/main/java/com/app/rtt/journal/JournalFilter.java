package com.app.rtt.journal;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;

import androidx.preference.PreferenceManager;

import com.app.rtt.viewer.Commons;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Journal filter state backed by the default SharedPreferences, like ReportFilter: the trackers
 * (IMEIs; none means all), the event and channel check boxes that are off, and the sort type. The
 * constructor loads it, commit stores it and clearAll drops the stored filter.
 */
public class JournalFilter {

    /**
     * The event type that the server gives for each event check box, by the box's id name. Types
     * that no box names are "other" events.
     */
    private static final Map<String, String> EVENT_CHECKS = new HashMap<>();

    static {
        String[][] pairs = {{"geozone_check", "geozone"}, {"enable_check", "enable_tracker"},
                {"disable_check", "disable_tracker"}, {"start_check", "rtt_start"}, {"stop_check", "rtt_stop"},
                {"change_check", "rtt_work_change"}, {"charge_check", "rtt_charge"}, {"accel_check", "rtt_accel"},
                {"sos_check", "rtt_sos"}, {"settings_check", "rtt_settings"}, {"screen_check", "rtt_screen"},
                {"inet_check", "rtt_inet"}, {"gps_check", "rtt_gps_turn"}, {"gpslost_check", "rtt_gps_lost"},
                {"custom_check", "rtt_custom"}};
        for (String[] pair : pairs)
            EVENT_CHECKS.put(pair[1], pair[0]);
    }

    private int sortType;
    private Set<String> devices;
    private Set<String> unchecked;
    private final SharedPreferences preferences;
    private final Context context;

    public JournalFilter(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.sortType = preferences.getInt("journal_sort_type", 0);
        this.devices = read("journal_devices");
        this.unchecked = read("journal_unchecked");
    }

    private Set<String> read(String key) {
        Type type = new TypeToken<Set<String>>() {}.getType();
        Set<String> set = new Gson().fromJson(preferences.getString(key, ""), type);
        return set == null ? new HashSet<>() : set;
    }

    public void commit() {
        preferences.edit().putInt("journal_sort_type", sortType)
                .putString("journal_devices", new Gson().toJson(devices))
                .putString("journal_unchecked", new Gson().toJson(unchecked)).commit();
    }

    /**
     * The stored filter is dropped; the next filter made starts with all trackers and events.
     */
    public void clearAll() {
        preferences.edit().remove("journal_sort_type").remove("journal_devices").remove("journal_unchecked").commit();
    }

    private String name(CheckBox checkBox) {
        return context.getResources().getResourceEntryName(checkBox.getId());
    }

    private void setCheck(String name, boolean value) {
        if (value)
            unchecked.remove(name);
        else
            unchecked.add(name);
    }

    public void setEventCheck(CheckBox checkBox, boolean value) {
        setCheck(name(checkBox), value);
    }

    public boolean getEventCheck(CheckBox checkBox) {
        return !unchecked.contains(name(checkBox));
    }

    /**
     * The boxes ch1 to ch6 stand for the channels of journal_events_notetype, in its order.
     */
    public void setChannelCheck(CheckBox checkBox, boolean value) {
        setCheck(name(checkBox), value);
    }

    public boolean getChannelCheck(CheckBox checkBox) {
        return !unchecked.contains(name(checkBox));
    }

    /**
     * Whether an event of this type, sent through this channel (an index of
     * journal_events_notetype), passes the check boxes. The phone app's events ("rtt_...") need
     * the RTT box too.
     */
    public boolean isShown(String type, int channel) {
        String check = EVENT_CHECKS.containsKey(type) ? EVENT_CHECKS.get(type) : "other_events_check";
        if (type.startsWith("rtt_") && unchecked.contains("rtt_check"))
            return false;
        return !unchecked.contains(check) && !unchecked.contains("ch" + (channel + 1));
    }

    public int getSortType() {
        return sortType;
    }

    public void setSortType(int sortType) {
        this.sortType = sortType;
    }

    /**
     * Returns the live set.
     */
    public Set<String> getDevices() {
        return devices;
    }

    public int deviceCount() {
        return devices.size();
    }

    public void addDevice(String imei) {
        devices.add(imei);
    }

    public void addDevice(Collection<String> imeis) {
        devices.addAll(imeis);
    }

    public void removeDevice(String imei) {
        devices.remove(imei);
    }

    public boolean containsDevice(String imei) {
        return devices.contains(imei);
    }

    public boolean isDevicesChanged(List<String> oldDevices) {
        return !devices.equals(new HashSet<>(oldDevices));
    }

    /**
     * The IMEIs of the device rows; model header rows (groupId above 0) are left out.
     */
    public static List<String> getDevicesImeiList(ArrayList<Commons.DeviceInfo> list) {
        List<String> imeis = new ArrayList<>();
        for (Commons.DeviceInfo device : list)
            if (device.getGroupId() == 0)
                imeis.add(device.getImei());
        return imeis;
    }
}
