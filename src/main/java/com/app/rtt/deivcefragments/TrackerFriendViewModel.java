/*
 * Loads the account's friends for one tracker on a background thread and publishes the result on
 * the main thread as two lists: one the page edits and a separate copy of what was loaded or last
 * saved. loadFriends sends whatever imei holds, which is empty until setImei is called; setImei
 * also looks the tracker up in the stored device list for defTracker. The page compares the two
 * lists to decide whether anything changed.
 */
package com.app.rtt.deivcefragments;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceManager;

import com.app.rtt.viewer.Commons;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The friends of the account and whether each sees the tracker being edited. friendData is the
 * list the page edits; friendLoadedData keeps what the server last said, in the same order, so the
 * page can tell changed rows. defTracker is the tracker as the device list holds it.
 */
public class TrackerFriendViewModel extends AndroidViewModel {

    private String imei = "";
    private final MutableLiveData<ArrayList<TrackerFriendFragment.Friend>> friendData = new MutableLiveData<>();
    /**
     * Filled here only through copy, so it holds its own Friend objects and ticking a friend on
     * the page leaves it unchanged.
     */
    private final MutableLiveData<ArrayList<TrackerFriendFragment.Friend>> friendLoadedData = new MutableLiveData<>();
    private final MutableLiveData<Commons.DeviceInfo> defTracker = new MutableLiveData<>();

    public TrackerFriendViewModel(@NonNull Application application) {
        super(application);
    }

    public void setImei(String imei) {
        this.imei = imei;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplication());
        try {
            // Parses the stored device list and keeps the entry whose imei matches; with several
            // matches the last one wins, with none defTracker keeps its previous value, and a
            // parse error is only logged.
            for (Commons.DeviceInfo info : Commons.ParseDevices(getApplication(), preferences.getString("pref_devices_list", ""), false))
                if (info.getImei().equals(imei))
                    defTracker.setValue(info);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public MutableLiveData<ArrayList<TrackerFriendFragment.Friend>> getFriendData() {
        return friendData;
    }

    public MutableLiveData<ArrayList<TrackerFriendFragment.Friend>> getFriendLoadedData() {
        return friendLoadedData;
    }

    public MutableLiveData<Commons.DeviceInfo> getDefTracker() {
        return defTracker;
    }

    /** Asks the server; friendData gets null when it could not answer. */
    public void loadFriends() {
        Context context = getApplication();
        // The request runs on a new thread; the LiveData values are set back on the main thread
        // with setValue.
        new Thread(() -> {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            Map<String, String> params = new HashMap<>();
            params.put("username", preferences.getString("pref_lgt_login", ""));
            // The password is sent as its MD5 string, the same way the delete request does it.
            params.put("passmd", CustomTools.getMD5String(preferences.getString("pref_lgt_passwd", "")));
            params.put("act", "friends_get");
            params.put("imei", imei);
            params.put("lang", Commons.getCurrentLocale(context));
            String answer = HttpTools.get_https_post_response(context, WebApi.getParamPhpPath(context), params);
            ArrayList<TrackerFriendFragment.Friend> list = null;
            try {
                JSONArray array = new JSONArray(answer);
                // The answer is read as a JSON array whose first element holds the result code and
                // whose second holds the friends; only code 1000 creates a list, any other code
                // leaves it null.
                if (array.getJSONObject(0).getInt("result") == 1000) {
                    list = new ArrayList<>();
                    JSONArray friends = array.getJSONArray(1);
                    for (int i = 0; i < friends.length(); i++) {
                        JSONObject friend = friends.getJSONObject(i);
                        // A missing visible field reads as 0 through optInt, so only an explicit 1
                        // ticks the friend.
                        list.add(new TrackerFriendFragment.Friend(friend.getString("name"), friend.optInt("visible") == 1));
                    }
                }
            } catch (JSONException | RuntimeException e) {
                e.printStackTrace();
            }
            // The lambda below needs an effectively final variable, and list is reassigned above.
            ArrayList<TrackerFriendFragment.Friend> result = list;
            // The loaded copy is set first: the page's observer of friendData compares with it.
            new Handler(Looper.getMainLooper()).post(() -> {
                friendLoadedData.setValue(copy(result));
                friendData.setValue(result);
            });
        }).start();
    }

    /** After a save the edited list is what the server holds. */
    public void setSaved() {
        // Copies the current edits so the page's next comparison finds no difference; if
        // friendData holds null, the copy is null too.
        friendLoadedData.setValue(copy(friendData.getValue()));
    }

    /**
     * Builds new Friend objects with the same name and tick in the same order; a null list stays
     * null.
     */
    private static ArrayList<TrackerFriendFragment.Friend> copy(ArrayList<TrackerFriendFragment.Friend> list) {
        if (list == null)
            return null;
        ArrayList<TrackerFriendFragment.Friend> copy = new ArrayList<>();
        for (TrackerFriendFragment.Friend friend : list)
            copy.add(new TrackerFriendFragment.Friend(friend.getName(), friend.isVisible()));
        return copy;
    }
}
