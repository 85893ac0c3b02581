package com.app.rtt.journal;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.preference.PreferenceManager;

import com.app.rtt.viewer.Commons;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The journal's events: those of the filter's trackers on one day, loaded from journal.php and
 * kept when the filter's event and channel boxes let them through, in the filter's order.
 */
public class JournalViewModel extends ViewModel {

    /**
     * One event of the journal.
     */
    public static class Event {
        public String name;
        public String time;
        public String type;
        public int channel;
        public String text;
    }

    /**
     * The day shown, in epoch milliseconds; it starts at today.
     */
    public long day = System.currentTimeMillis();
    private final MutableLiveData<ArrayList<Event>> events = new MutableLiveData<>();

    /**
     * The trackers of the stored device list as plain rows (groupId 0, so that the filter screen
     * can add its model headers); an empty list when there is none.
     */
    public static ArrayList<Commons.DeviceInfo> getDevices(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        ArrayList<Commons.DeviceInfo> list = new ArrayList<>();
        try {
            list.addAll(Commons.ParseDevices(context, settings.getString("pref_devices_list", ""), false));
        } catch (Exception e) {
            return list;
        }
        for (Commons.DeviceInfo device : list)
            device.setGroupId(0);
        return list;
    }

    /**
     * The loaded events; null when the load failed.
     */
    public LiveData<ArrayList<Event>> getEvents() {
        return events;
    }

    public void loadEvents(Context activity) {
        Context context = activity.getApplicationContext();
        JournalFilter filter = new JournalFilter(context);
        List<String> trackers = new ArrayList<>(filter.getDevices());
        // No tracker in the filter means all of them.
        if (trackers.isEmpty())
            trackers = JournalFilter.getDevicesImeiList(getDevices(context));
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(day);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        Map<String, String> params = new HashMap<>();
        params.put("username", settings.getString("pref_lgt_login", ""));
        params.put("passmd", CustomTools.getMD5String(settings.getString("pref_lgt_passwd", "")));
        params.put("trackers", TextUtils.join(",", trackers));
        params.put("from", String.valueOf(start.getTimeInMillis() / 1000));
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.DAY_OF_MONTH, 1);
        params.put("to", String.valueOf(end.getTimeInMillis() / 1000 - 1));
        new Thread(() -> {
            ArrayList<Event> list = null;
            try {
                JSONObject answer = new JSONObject(HttpTools.get_https_post_response(context,
                        WebApi.getJournalPhpPath(context), params));
                if (answer.getInt("result") == 1000) {
                    list = new ArrayList<>();
                    JSONArray data = answer.getJSONArray("events");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject item = data.getJSONObject(i);
                        Event event = new Event();
                        event.name = item.getString("name");
                        event.time = item.getString("d") + " " + item.getString("t");
                        event.type = item.getString("type");
                        event.channel = item.optInt("channel");
                        event.text = item.getString("text");
                        if (filter.isShown(event.type, event.channel))
                            list.add(event);
                    }
                    // The server gives the oldest first; sort type 0 is the newest first.
                    if (filter.getSortType() == 0)
                        Collections.reverse(list);
                }
            } catch (Exception e) {
                e.printStackTrace();
                list = null;
            }
            events.postValue(list);
        }).start();
    }
}
