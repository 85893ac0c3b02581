/*
 * The factory passes the imei to the constructor, which starts the first load at once; reload()
 * starts another. Each load runs on its own thread. It asks the server when the network is up,
 * stores an accepted answer, and falls back to the stored copy when no answer came. It then posts
 * the code and the list together to the main thread. Loads can overlap, and the one posted last
 * sets what observers see.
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
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.app.rtt.viewer.Commons;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the share links of one tracker on a background thread. The last answer is kept per imei in
 * the preferences ("<imei>_links") and shown when the server can't be reached. getResult() tells the view how the
 * list it gets came about.
 */
public class LinkViewModel extends AndroidViewModel {
    /**
     * Traced through loadData: RESULT_OK is a fresh server list. RESULT_ERROR is a refusal or an
     * unreadable reply. RESULT_NO_CONNECTION means no network and no usable stored list.
     * RESULT_BUFFER_READ is the stored list.
     */
    public static final int RESULT_OK = 0,
                            RESULT_ERROR = 1,
                            RESULT_NO_CONNECTION = 3,
                            RESULT_BUFFER_READ = 4;
    private final String Tag = "LinkViewModel";

    private final MutableLiveData<ArrayList<TrackerLinkFragment.Link>> linksData = new MutableLiveData<>();
    private final String imei;
    /** Set on the main thread together with the list it describes. */
    private int result = RESULT_OK;

    public static class LinkViewModelFactory implements ViewModelProvider.Factory {
        private Application mApplication;
        private String imei;

        public LinkViewModelFactory(Application application, String imei) {
            mApplication = application;
            this.imei = imei;
        }

        @SuppressWarnings("unchecked")
        @NonNull
        @Override
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            return (T) new LinkViewModel(mApplication, imei);
        }
    }

    public LinkViewModel(@NonNull Application application, String imei) {
        super(application);
        this.imei = imei;
        loadData();
    }

    public MutableLiveData<ArrayList<TrackerLinkFragment.Link>> getLinksData() {
        return linksData;
    }

    public int getResult() {
        return result;
    }

    public void reload() {
        loadData();
    }

    private void loadData() {
        new Thread(() -> {
            Context context = getApplication().getApplicationContext();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            ArrayList<TrackerLinkFragment.Link> links = new ArrayList<>();
            // The code stays RESULT_NO_CONNECTION only when there is no network and the stored
            // copy cannot be parsed; the list is then empty.
            int code = RESULT_NO_CONNECTION;
            String answer = "";
            if (CustomTools.haveNetworkConnection(context, Tag)) {
                answer = Commons.loadTrackerLinks(context, imei);
                Logger.v(Tag, "Load result: " + answer, false);
                code = parseLinks(answer, links);
                if (code == RESULT_OK)
                    preferences.edit().putString(imei + "_links", answer).commit();
            }
            // Without an answer the last list is shown; a refusal is not.
            if (answer.isEmpty() && parseLinks(preferences.getString(imei + "_links", ""), links) == RESULT_OK)
                code = RESULT_BUFFER_READ;
            int finalCode = code;
            new Handler(Looper.getMainLooper()).post(() -> {
                // The code is set before setValue, so an observer called from setValue reads the
                // code that belongs to this list.
                result = finalCode;
                linksData.setValue(links);
            });
        }).start();
    }

    /** [{"result":1000,"links":[link...]}] fills links and gives RESULT_OK; anything else RESULT_ERROR. */
    private static int parseLinks(String answer, ArrayList<TrackerLinkFragment.Link> links) {
        try {
            JSONObject object = new JSONArray(answer).getJSONObject(0);
            // A refused answer returns before clear(), leaving links untouched. A result of 1000
            // with no "links" array throws after clear() and gives RESULT_ERROR with an empty
            // list.
            if (object.getInt("result") != 1000) return RESULT_ERROR;
            links.clear();
            links.addAll(new Gson().fromJson(object.getJSONArray("links").toString(),
                    new TypeToken<ArrayList<TrackerLinkFragment.Link>>() {}.getType()));
            return RESULT_OK;
        } catch (Exception e) {
            return RESULT_ERROR;
        }
    }
}
