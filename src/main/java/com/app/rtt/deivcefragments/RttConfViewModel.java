/*
 * Holds one tracker's settings list and the answer to the last save as LiveData, both filled from
 * background threads. The constructor calls reload, so creating a model starts a load. The result
 * field tells the screen whether a posted list means success, an error or no settings yet. On a
 * successful save the sent settings are posted as the new list, so the screen shows them without
 * another request.
 */
package com.app.rtt.deivcefragments;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.app.rtt.viewer.Commons;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Loads the settings that a phone tracker app last sent to the server (param.php act rttconf_get)
 * and saves changed ones for the app to take (rttconf_set). One model is shared through
 * getInstance() while the info card is open; the card drops it with setInstance(null).
 */
public class RttConfViewModel extends AndroidViewModel {
    public static final int RESULT_OK = 0, RESULT_ERROR = 1, RESULT_EMPTY = 2;
    /**
     * Static, so it outlives any one screen; only setInstance changes it.
     */
    private static RttConfViewModel instance;
    private final String Tag = "RttConfViewModel";
    private final String imei;
    /**
     * Written before the list is posted, so the data observer reads the result of that same load
     * in its callback.
     */
    private int result = RESULT_OK;
    private final MutableLiveData<ArrayList<AvailableParamsFragment.Parameter>> data = new MutableLiveData<>();
    private final MutableLiveData<String> sendData = new MutableLiveData<>();

    public RttConfViewModel(@NonNull Application application, String imei) {
        super(application);
        this.imei = imei;
        reload();
    }

    public static RttConfViewModel getInstance() {
        return instance;
    }

    public static void setInstance(RttConfViewModel model) {
        instance = model;
    }

    public String getImei() {
        return imei;
    }

    public MutableLiveData<ArrayList<AvailableParamsFragment.Parameter>> getData() {
        return data;
    }

    /**
     * The server code of the last save as text, "-1" without an answer.
     */
    public MutableLiveData<String> getSendData() {
        return sendData;
    }

    public int getResult() {
        return result;
    }

    /**
     * Answer [{"result":1000,"data":{name: value}}], or 1006 while the app has sent none.
     */
    public void reload() {
        new Thread(() -> {
            ArrayList<AvailableParamsFragment.Parameter> list = new ArrayList<>();
            // Stays RESULT_ERROR without a network, on a failed parse, or for any code other than
            // 1000 and 1006. Example: code 1006 gives RESULT_EMPTY with an empty list; no network
            // gives RESULT_ERROR with an empty list.
            int res = RESULT_ERROR;
            if (CustomTools.haveNetworkConnection(getApplication(), Tag)) {
                String answer = Commons.trackerParamsRequest(getApplication(), "rttconf_get", imei);
                Logger.v(Tag, "Load result: " + answer, false);
                try {
                    JSONObject object = new JSONArray(answer).getJSONObject(0);
                    // optInt gives 0 when "result" is missing, which counts as an error.
                    int code = object.optInt("result");
                    if (code == 1000) {
                        JSONObject settings = object.getJSONObject("data");
                        for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            list.add(new AvailableParamsFragment.Parameter(key, settings.getString(key)));
                        }
                        res = RESULT_OK;
                    } else if (code == 1006)
                        res = RESULT_EMPTY;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            result = res;
            // An empty list is posted even on failure, so the observer always hears back and can
            // hide its progress bar.
            data.postValue(list);
        }).start();
    }

    /**
     * Sends all settings; on "1000" they become the loaded list.
     */
    public void save(ArrayList<AvailableParamsFragment.Parameter> settings) {
        new Thread(() -> {
            JSONObject object = new JSONObject();
            // -1 stays when the answer is empty; a parse failure gives 0. Both are shown as a
            // refused save.
            int code = -1;
            try {
                for (AvailableParamsFragment.Parameter setting : settings)
                    object.put(setting.getName(), setting.getValue());
                String answer = Commons.trackerParamsRequest(getApplication(), "rttconf_set", imei, "data", object.toString());
                Logger.v(Tag, "Save result: " + answer, false);
                if (answer.length() != 0)
                    code = new JSONArray(answer).getJSONObject(0).optInt("result");
            } catch (JSONException e) {
                code = 0;
            }
            // The list and result change only on 1000; a refused save keeps the loaded list.
            if (code == 1000) {
                result = RESULT_OK;
                data.postValue(settings);
            }
            sendData.postValue(String.valueOf(code));
        }).start();
    }

    /**
     * Needed because the model's constructor takes the imei as well as the application.
     */
    public static class RttConfViewModelFactory implements ViewModelProvider.Factory {
        private final Application application;
        private final String imei;

        public RttConfViewModelFactory(Application application, String imei) {
            this.application = application;
            this.imei = imei;
        }

        @SuppressWarnings("unchecked")
        @NonNull
        @Override
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            return (T) new RttConfViewModel(application, imei);
        }
    }
}
