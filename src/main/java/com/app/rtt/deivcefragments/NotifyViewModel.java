/*
 * Holds the notification rules (per-parameter min/max thresholds) for one device id and exposes
 * them as LiveData. The factory passes the application and id to the constructor, which starts a
 * background load at once and stores itself in a static field. The load asks the server, falls
 * back to a SharedPreferences copy, and publishes the list on the main thread. Adding, editing or
 * deleting a rule copies the current list, changes the copy and sends the whole list to the
 * server. The copy is published only when the server answers 1000, and the answer code always goes
 * to sendData.
 */
package com.app.rtt.deivcefragments;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.app.rtt.viewer.Commons;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotifyViewModel extends AndroidViewModel {

    /**
     * Status codes kept in result; RESULT_BUFFER_READ means the list came from the cached copy
     * after a failed or offline server load.
     */
    static final public int RESULT_OK = 0;
    static final public int RESULT_ERROR = 1;
    static final public int RESULT_EMPTY = 2;
    static final public int RESULT_NO_CONNECTION = 3;
    static final public int RESULT_BUFFER_READ = 4;

    /**
     * Written by the loading and sending threads and read through getResult; reload sets it back
     * to RESULT_OK before loading again.
     */
    private int result = RESULT_OK;
    private MutableLiveData<ArrayList<Notify>> listLiveData = new MutableLiveData<>();
    private MutableLiveData<String> sendData = new MutableLiveData<>();
    private final String Tag = "NotifyViewModel";

    private String imei = "";

    /**
     * Points at the most recently constructed model, so getInstance returns the last one created,
     * or null before any.
     */
    private static NotifyViewModel instance;

    /**
     * One rule as Gson maps it from a server JSON object. The flags are stored as ints to match
     * the server fields, and only the value 1 reads as true. flapping has no SerializedName, so
     * Gson matches it by its field name.
     */
    public static class Notify {
        @SerializedName("param")
        private String id;
        @SerializedName("pmin")
        private float min;
        @SerializedName("pmax")
        private float max;
        @SerializedName("pminen")
        private int useMin;
        @SerializedName("pmaxen")
        private int useMax;
        @SerializedName("pminmaxen")
        private int interval;
        @SerializedName("perc")
        private int percent;
        @SerializedName("typenotify")
        private int notifyType;

        private int flapping;

        /**
         * Booleans are stored as 1 or 0, so a rule built here round-trips through Gson in the same
         * shape the server sends.
         */
        public Notify(String id, float min, float max, boolean useMin, boolean useMax, boolean interval, int percent, int flapping, int notifyType){
            this.id = id;
            this.min = min;
            this.max = max;
            this.useMin = useMin ? 1 : 0;
            this.useMax = useMax ? 1 : 0;
            this.interval = interval ? 1 : 0;
            this.percent = percent;
            this.flapping = flapping;
            this.notifyType = notifyType;
        }

        public Notify(){
            this.id = "";
            this.min = 0;
            this.max = 0;
            this.useMin = 0;
            this.useMax = 0;
            this.interval = 0;
            this.percent = 0;
            this.flapping = 0;
            this.notifyType = 0;
        }

        public String getId() {
            return id;
        }
        public void setId(String id) {
            this.id = id;
        }
        public float getMin() {
            return min;
        }
        public void setMin(float min) {
            this.min = min;
        }
        public float getMax() {
            return max;
        }
        public void setMax(float max) {
            this.max = max;
        }
        public int getPercent() {
            return percent;
        }
        public void setPercent(int percent) {
            this.percent = percent;
        }
        public int getFlapping() {
            return flapping;
        }
        public void setFlapping(int flapping) {
            this.flapping = flapping;
        }
        public int getNotifyType() {
            return notifyType;
        }
        public void setNotifyType(int notifyType) {
            this.notifyType = notifyType;
        }
        public boolean isUseMin() {
            return useMin == 1;
        }
        public boolean isUseMax() {
            return useMax == 1;
        }
        public boolean isInterval() {
            return interval == 1;
        }
        public void setInterval(boolean interval) {
            this.interval = interval ? 1 : 0;
        }
        public void setUseMin(boolean useMin) {
            this.useMin = useMin ? 1 : 0;
        }
        public void setUseMax(boolean useMax) {
            this.useMax = useMax ? 1 : 0;
        }
    }

    public static class NotifyViewModelFactory implements ViewModelProvider.Factory{

        private Application mApplication;
        private String imei;

        /**
         * The id given here is the only source of the model's imei; it keys both the server
         * request and the cache entry.
         */
        public NotifyViewModelFactory(@NonNull Application application, String id) {
            mApplication = application;
            imei = id;
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            // modelClass is not checked, so this factory yields a NotifyViewModel for any
            // requested class.
            return (T)new NotifyViewModel(mApplication, imei);
        }

    }

    public NotifyViewModel(@NonNull Application application, String id) {
        super(application);
        Logger.v(Tag, "Create model", false);
        imei = id;
        // Loading starts before the constructor returns, so observers attached later still receive
        // the list once the worker posts it.
        loadData();
        instance = this;
    }

    public static NotifyViewModel getInstance() {
        return instance;
    }

    /**
     * Always the same LiveData object; its value stays null until the first load posts a list.
     */
    public LiveData<ArrayList<Notify>> getData(){
        ArrayList<Notify> results = new ArrayList<>();
        return listLiveData;
    }

    public MutableLiveData<String> getSendData() {
        return sendData;
    }

    private void loadData() {
        Thread loadThread = new Thread (() -> {

        });
        loadThread.start();

        // Runs the whole load off the main thread, because both the server request and the
        // SharedPreferences commit block.
        Thread mThread = new Thread(){
            @Override
            public void run() {
                super.run();
                result = NotifyViewModel.RESULT_OK;
                Logger.v(Tag, "Start data loading", false);
                ArrayList<Notify> loadedList = new ArrayList<>();
                String jsonData = "";
                boolean conn = CustomTools.haveNetworkConnection(getApplication().getApplicationContext(), Tag);
                if (conn) {
                    jsonData = Commons.loadTrackerNotify(getApplication().getApplicationContext(), imei);
                    Logger.v(Tag, "Load result: " + jsonData, false);
                    loadedList = parseNotify(jsonData);
                }
                else {
                    // jsonData stays empty here, so the fallback below is always tried when
                    // offline.
                    result = NotifyViewModel.RESULT_NO_CONNECTION;
                }

                // On failure fall back to the cached answer, otherwise refresh the cache
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext());
                // Only OK and EMPTY answers are cached, so the cache never holds an error answer.
                // With no connection and an empty cache, loadedList is the empty list and result
                // stays RESULT_NO_CONNECTION. If the cache holds data, its parsed list is used and
                // result becomes RESULT_BUFFER_READ.
                if (result != RESULT_OK && result != RESULT_EMPTY) {
                    String str = sharedPref.getString(imei + "_notify", "");
                    if (str.length() != 0) {
                        loadedList = parseNotify(str);
                        result = RESULT_BUFFER_READ;
                    }
                }
                else {
                    sharedPref.edit().putString(imei + "_notify", jsonData).commit();
                }
                ArrayList<Notify> finalList = loadedList;
                // setValue must run on the main thread, so the result is handed to the main Looper
                // instead of being set here.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    Logger.v(Tag, "Data load complete", false);
                    listLiveData.setValue(finalList);
                });
            }

            // Reads only the first element of the top-level array. For example,
            // [{"result":1000,"data":[{"param":"x","pmin":1}]}] gives one Notify with id "x" and
            // min 1. It reports failures only by changing result and never sets RESULT_OK itself.
            // Null or empty input gives an empty list and RESULT_ERROR.
            private ArrayList<Notify> parseNotify(String jsonData) {
                ArrayList<Notify> results = new ArrayList<>();
                try {
                    if (jsonData == null || jsonData.length() == 0) {
                        result = RESULT_ERROR;
                        return results;
                    }
                    JSONArray jResults = new JSONArray(jsonData);
                    JSONObject jObject = jResults.getJSONObject(0);
                    // A missing or null "result" leaves res at 0, which counts as an error.
                    int res = 0;
                    if (!jObject.isNull("result")) {
                        res = jObject.getInt("result");
                    }
                    // Only 1000 causes the "data" array to be read. 10061 marks the answer as
                    // RESULT_EMPTY, and any other code returns an empty list as RESULT_ERROR.
                    if (res == 1000) {
                        JSONArray jArray = jObject.getJSONArray("data");
                        for (int i = 0; i < jArray.length(); i++) {
                            // Each element is turned back into text and parsed by Gson. A JSON
                            // null element becomes "null", which Gson turns into null, so the
                            // check below skips it.
                            String str = jArray.get(i).toString();
                            Notify mNotify = new Gson().fromJson(str, Notify.class);
                            if (mNotify != null) {
                                results.add(mNotify);
                            }
                        }
                    }
                    else if (res == 10061) {
                        result = NotifyViewModel.RESULT_EMPTY;
                    }
                    else {
                        result = RESULT_ERROR;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    result = RESULT_ERROR;
                }
                return results;
            }
        };

        mThread.start();
    }

    public int getResult() {
        return result;
    }

    /**
     * Each call starts a new load thread. Loads are not cancelled, so whichever finishes last sets
     * the list.
     */
    public void reload() {
        result = RESULT_OK;
        loadData();
    }

    /**
     * An empty edit means add-or-replace by the rule's own id. A non-empty edit replaces the entry
     * whose id equals edit, which allows the id itself to change; if no entry matches, the list is
     * sent unchanged. Expects getData to hold a list already, since copying a null value throws.
     */
    public void sendNotifyToServer(String imei, Notify notify, String edit) {
        Logger.v(Tag, "Send parameter to server", false);
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                ArrayList<Notify> list = new ArrayList<>(getData().getValue());
                if (edit.length() == 0) {
                    boolean finded = false;
                    int ip = 0;
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).getId().equals(notify.getId())) {
                            ip = i;
                            finded = true;
                            break;
                        }
                    }
                    if (finded) {
                        list.set(ip, notify);
                    }
                    else {
                        list.add(notify);
                    }
                }
                else {
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).getId().equals(edit)) {
                            list.set(i, notify);
                            break;
                        }
                    }
                }
                // The server receives the full list, not just the changed rule.
                String res = Commons.sendTrackerNotify(getApplication().getApplicationContext(), imei, list);
                Logger.v(Tag, "Send result: " + res, false);

                // This local shadows the field. sendData receives the server code, 0 if the answer
                // could not be parsed, or -1 if the answer was null or empty.
                int result = 0;
                if (res != null && res.length() != 0) {
                    try {
                        result = new JSONArray(res).getJSONObject(0).getInt("result");
                        if (result == 1000) {
                            NotifyViewModel.this.result = RESULT_OK;
                            // postValue is used because this runs on a worker thread; the list is
                            // published only on a 1000 answer.
                            listLiveData.postValue(list);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    result = -1;
                }
                sendData.postValue(String.valueOf(result));
            }
        };
        thread.start();
    }

    /**
     * Removes the first entry with the same id and sends the remaining list. If none matches, the
     * unchanged list is sent.
     */
    public void deleteNotify(String imei, NotifyViewModel.Notify notify) {
        Logger.v(Tag, "Deleting notify. Send parameter to server", false);
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                ArrayList<Notify> list = new ArrayList<>(getData().getValue());
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).getId().equals(notify.getId())) {
                        list.remove(i);
                        break;
                    }
                }
                String res = Commons.sendTrackerNotify(getApplication().getApplicationContext(), imei, list);
                Logger.v(Tag, "Send result: " + res, false);

                int result = 0;
                if (res != null && res.length() != 0) {
                    try {
                        result = new JSONArray(res).getJSONObject(0).getInt("result");
                        if (result == 1000) {
                            // Deleting the last rule leaves an empty list, which is reported as
                            // RESULT_EMPTY, the same as an empty server answer on load.
                            NotifyViewModel.this.result = list.size() != 0 ? RESULT_OK : RESULT_EMPTY;
                            listLiveData.postValue(list);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    result = -1;
                }
                sendData.postValue(String.valueOf(result));
            }
        };
        thread.start();
    }
}
