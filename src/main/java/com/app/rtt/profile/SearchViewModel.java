package com.app.rtt.profile;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceManager;

import com.app.rtt.deivcefragments.TrackerFriendFragment;
import com.lib.customtools.Country;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds the platform's users by name and sends them friend invites (param.php acts searchfriends
 * and sendinvite, with the stored login and password).
 */
public class SearchViewModel extends AndroidViewModel {

    private final MutableLiveData<ArrayList<TrackerFriendFragment.Friend>> usersList = new MutableLiveData<>();
    private final MutableLiveData<Integer> inviteResult = new MutableLiveData<>();

    public SearchViewModel(@NonNull Application application) {
        super(application);
    }

    public MutableLiveData<ArrayList<TrackerFriendFragment.Friend>> getUsersList() {
        return usersList;
    }

    public MutableLiveData<Integer> getInviteResult() {
        return inviteResult;
    }

    /**
     * Users whose login holds name: the friends first under the row groups[0], then the others
     * under groups[1] (a group without users has no row). visible tells a friend. The list is
     * null when the search failed.
     */
    public void searchFriends(String name, String[] groups) {
        Map<String, String> params = new HashMap<>();
        params.put("name", name.trim());
        new Thread(() -> {
            ArrayList<TrackerFriendFragment.Friend> users = ProfileViewModel.parseUsers(post("searchfriends", params));
            ArrayList<TrackerFriendFragment.Friend> list = null;
            if (users != null) {
                list = new ArrayList<>();
                for (int group = 0; group < 2; group++) {
                    boolean friend = group == 0;
                    int header = list.size();
                    for (TrackerFriendFragment.Friend user : users)
                        if (user.isVisible() == friend)
                            list.add(user);
                    if (list.size() > header)
                        list.add(header, new TrackerFriendFragment.Friend(groups[group], friend));
                }
            }
            usersList.postValue(list);
        }).start();
    }

    /** Invites the user with a message; the result code (-1 no answer) goes to getInviteResult. */
    public void sendInvite(String name, String text) {
        Map<String, String> params = new HashMap<>();
        params.put("name", name);
        params.put("text", text);
        new Thread(() -> inviteResult.postValue(Country.getRequestResult(post("sendinvite", params)))).start();
    }

    private String post(String act, Map<String, String> params) {
        Context context = getApplication();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        params.put("act", act);
        params.put("username", preferences.getString("pref_lgt_login", ""));
        params.put("passmd", CustomTools.getMD5String(preferences.getString("pref_lgt_passwd", "")));
        return HttpTools.get_https_post_response(context, WebApi.getParamPhpPath(context), params);
    }
}
