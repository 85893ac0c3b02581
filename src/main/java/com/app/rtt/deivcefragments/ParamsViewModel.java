/*
 * Loads a tracker's own parameters on a background thread, caches the raw server answer in
 * preferences per imei, and exposes the parsed list through LiveData together with a result code.
 * loadData runs from the constructor and from reload(). A failed or offline load falls back to the
 * cached answer and reports RESULT_BUFFER_READ. Add, edit and delete each rebuild the whole list
 * from the current LiveData value, send it with Commons.sendTrackerParams, post the new list only
 * on code 1000, and post the code itself through sendData. getInstance returns the most recently
 * constructed model.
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
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParamsViewModel extends AndroidViewModel {
    /**
     * Held in a plain field rather than LiveData: the fragment reads it when a list arrives, and
     * each writer here sets it before delivering the list.
     */
    public static final int RESULT_OK = 0,
                            RESULT_ERROR = 1,
                            RESULT_EMPTY = 2,
                            RESULT_NO_CONNECTION = 3,
                            RESULT_BUFFER_READ = 4;
    private final String Tag = "ParamsViewModel";

    /**
     * Holds null until the first load delivers a list; sendParameterToServer and deleteParameter
     * copy its value, so they need a completed load first.
     */
    private MutableLiveData<ArrayList<SelfParameter>> listLiveData;
    /**
     * Carries the latest send or delete code as text: "-1" for no answer, otherwise the server's
     * result code, or "0" if the answer could not be parsed. The fragment resets it to "".
     */
    private MutableLiveData<String> sendData;
    private int result = RESULT_OK;
    private String imei;
    /**
     * Set in every constructor call, so it points at the last model created, whatever its imei.
     */
    private static ParamsViewModel instance;

    public ParamsViewModel(@NonNull Application application, String imei) {
        super(application);
        listLiveData = new MutableLiveData<>();
        sendData = new MutableLiveData<>();
        Logger.v(Tag,"Create model", false);
        this.imei = imei;
        // Loading starts at once, so the fragment's first observe receives the list when the
        // thread delivers it.
        loadData();
        instance = this;
    }

    public static ParamsViewModel getInstance(){
        return instance;
    }

    public LiveData<ArrayList<SelfParameter>> getData(){
        ArrayList<SelfParameter> params = new ArrayList<>();
        return listLiveData;
    }
    public MutableLiveData<String> getSendData(){return sendData;}

    /**
     * The network call runs off the main thread, and the list is delivered with setValue through a
     * main-looper Handler, since setValue must run on the main thread. Example: offline with a
     * cached answer for the imei sets RESULT_NO_CONNECTION, then the cached string is parsed and
     * the code becomes RESULT_BUFFER_READ. Offline with no cache keeps RESULT_NO_CONNECTION and
     * delivers an empty list.
     */
    private void loadData(){
        Thread thread = new Thread(){
            @Override
            public void run() {
                super.run();
                Logger.v(Tag,"Start data loading", false);
                // This local string shadows the result field, which is why the field is written as
                // ParamsViewModel.this.result below.
                String result = "";
                ArrayList<SelfParameter> paramResult = new ArrayList<>();
                if(CustomTools.haveNetworkConnection(getApplication().getApplicationContext(), Tag)){
                    result = Commons.loadTrackerParams(getApplication().getApplicationContext(), imei);
                    Logger.v(Tag,"Load result: " + result, false);
                    paramResult = parseParams(result);
                }else{
                    result = "";
                    ParamsViewModel.this.result = RESULT_NO_CONNECTION;
                }
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext());
                // On failure fall back to the last cached answer, otherwise refresh the cache
                if(ParamsViewModel.this.result == RESULT_ERROR || ParamsViewModel.this.result == RESULT_NO_CONNECTION){
                    String lastRes = preferences.getString(imei + "_self_params", "");
                    if(lastRes.length() != 0) {
                        paramResult = parseParams(lastRes);
                        ParamsViewModel.this.result = ParamsViewModel.RESULT_BUFFER_READ;
                    }
                }
                else preferences.edit().putString(imei + "_self_params", result).commit();

                // The lambda needs an effectively final variable, and paramResult is reassigned
                // above.
                ArrayList<SelfParameter> finalParamResult = paramResult;
                new Handler(Looper.getMainLooper()).post(() -> {
                    Logger.v(Tag,"Data load complete", false);
                    listLiveData.setValue(finalParamResult);
                });
            }

            // In this method, result is the model's field, not the local string in run(). Expects
            // a JSON array whose first object holds "result". Code 1000 brings a "data" object
            // keyed by parameter id, and 1006 sets RESULT_EMPTY. Other codes set RESULT_ERROR and
            // return an empty list.
            private ArrayList<SelfParameter> parseParams(String res){
                ArrayList<SelfParameter> selfParameterList = new ArrayList<>();
                int errorCode = 0;
                try {
                    if(res == null || res.length() == 0) {
                        result = RESULT_ERROR;
                        return selfParameterList;
                    }
                    JSONArray jsonArray = new JSONArray(res);
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    // A missing or null "result" leaves errorCode at 0, which counts as an error.
                    if(!jsonObject.isNull("result")) errorCode = jsonObject.getInt("result");
                    if(errorCode == 1000){
                        JSONObject jsonObjectData = jsonObject.getJSONObject("data");
                        JSONArray jsonArrayNames = jsonObjectData.names();
                        // Each key of "data" becomes a parameter id. Gson fills the other fields
                        // from the nested object, and then id is overwritten with the key.
                        // Example: {"7":{"name":"Fuel"}} gives id "7", name "Fuel" and empty
                        // strings for the rest.
                        for (int i = 0; i < jsonArrayNames.length(); i++){
                            String jStr = jsonObjectData.getJSONObject(jsonArrayNames.get(i).toString()).toString();
                            SelfParameter selfParam = new Gson().fromJson(jStr, SelfParameter.class);

                            if(selfParam != null){
                                selfParam.id = jsonArrayNames.get(i).toString();
                                selfParameterList.add(selfParam);
                            }
                        }
                    }else if(errorCode == 1006){
                        result = RESULT_EMPTY;
                    }else{
                        result = RESULT_ERROR;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    result = RESULT_ERROR;
                }
                return selfParameterList;
            }
        };
        thread.start();
    }

    public int getResult(){return result;}

    /**
     * parseParams never sets RESULT_OK itself, so without this reset a previous error would make a
     * successful load fall back to the cache.
     */
    public void reload(){
        result = RESULT_OK;
        loadData();
    }

    /**
     * An empty oldId means insert, or replace by param id. Otherwise the entry with oldId is
     * replaced, and if none matches the list is sent unchanged. Edits a copy of the list held by
     * the LiveData, sends the whole copy and posts it once the server accepts it.
     */
    public void sendParameterToServer(String serial, SelfParameter param, String oldId){
        Logger.v(Tag,"Send parameter to server", false);
        Thread thread = new Thread(){
            @Override
            public void run() {
                super.run();
                // The copy leaves the list the fragment observes untouched until the server
                // answers 1000.
                ArrayList<SelfParameter> allParams = new ArrayList<>(getData().getValue());
                if(oldId.length() == 0) {
                    boolean isFinded = false;
                    int pos = 0;
                    for(int i = 0; i < allParams.size(); i++){
                        if(allParams.get(i).getId().equals(param.getId())){
                            isFinded = true;
                            pos = i;
                            break;
                        }
                    }
                    if(isFinded)
                        allParams.set(pos, param);
                    else
                        allParams.add(param);
                }else {
                    for(int i = 0; i < allParams.size(); i++) {
                        if (allParams.get(i).getId().equals(oldId)) {
                            allParams.set(i, param);
                            break;
                        }
                    }
                }
                String result = Commons.sendTrackerParams(getApplication().getApplicationContext(), serial, allParams);
                int errCode = 0;
                Logger.v(Tag,"Send result: " + result, false);
                if(result != null && result.length() != 0){
                    try {
                        JSONArray jsonArray = new JSONArray(result);
                        JSONObject jsonObject = jsonArray.getJSONObject(0);
                        // A missing "result" key throws JSONException and leaves errCode at 0.
                        errCode = jsonObject.getInt("result");
                        if(errCode == 1000){
                            ParamsViewModel.this.result = RESULT_OK;
                            listLiveData.postValue(allParams);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }else
                    errCode = -1;
                sendData.postValue(String.valueOf(errCode));
            }
        };
        thread.start();
    }

    /**
     * Removes the first entry whose id matches and sends the rest; if no id matches, the list is
     * sent unchanged. On code 1000 the result becomes RESULT_EMPTY when nothing remains, so the
     * fragment shows the no-parameters text without a refresh button.
     */
    public void deleteParameter(String serial, SelfParameter param){
        Logger.v(Tag,"Send parameter to server", false);
        Thread thread = new Thread(){
            @Override
            public void run() {
                super.run();
                ArrayList<SelfParameter> allParams = new ArrayList<>(getData().getValue());
                for(int i = 0; i < allParams.size(); i++) {
                    if (allParams.get(i).getId().equals(param.getId())) {
                        allParams.remove(i);
                        break;
                    }
                }
                String result = Commons.sendTrackerParams(getApplication().getApplicationContext(), serial, allParams);
                int errCode = 0;
                Logger.v(Tag,"Send result: " + result, false);
                if(result != null && result.length() != 0){
                    try {
                        JSONArray jsonArray = new JSONArray(result);
                        JSONObject jsonObject = jsonArray.getJSONObject(0);
                        errCode = jsonObject.getInt("result");
                        if(errCode == 1000){
                            if(allParams.size() != 0)
                                ParamsViewModel.this.result = RESULT_OK;
                            else
                                ParamsViewModel.this.result = RESULT_EMPTY;
                            listLiveData.postValue(allParams);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else
                    errCode = -1;
                sendData.postValue(String.valueOf(errCode));
            }
        };
        thread.start();
    }

    /**
     * create ignores modelClass and always builds a ParamsViewModel for the imei given here; the
     * provider calls it only when its store has no model yet.
     */
    public static class ParamsViewModelFactory implements ViewModelProvider.Factory {
        private Application mApplication;
        private String imei;

        public ParamsViewModelFactory(Application application, String imei) {
            mApplication = application;
            this.imei = imei;
        }

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            return (T) new ParamsViewModel(mApplication, imei);
        }
    }

    /**
     * Gson maps this class. The no-arg constructor sets empty strings and false, so fields missing
     * from the JSON keep those values. parseParams fills id from the "data" key, not from the
     * object body.
     */
    public static class SelfParameter{
        private String id, name, unit, avgwin, denominator;
        private boolean avg, calibration;

        public SelfParameter (String id, String name, String unit, boolean avg, String avgwin, boolean calibration, String denominator){
            this.id = id;
            this.name = name;
            this.unit = unit;
            this.avg = avg;
            this.avgwin = avgwin;
            this.calibration = calibration;
            this.denominator = denominator;
        }

        public SelfParameter(){
            this.id = "";
            this.name = "";
            this.unit = "";
            this.avg = false;
            this.avgwin = "";
            this.calibration = false;
            this.denominator = "";
        }

        public void setId(String id){this.id = id;}
        public void setName(String name){this.name = name;}
        public void setUnit(String unit){this.unit = unit;}
        public void setAvg(boolean avg){this.avg = avg;}
        public void setAvgwin(String avgwin){this.avgwin = avgwin;}
        public void setCalibration(boolean calibration){this.calibration = calibration;}
        public void setDenominator(String denominator){this.denominator = denominator;}

        public String getId(){return id;}
        public String getName(){return name;}
        public String getUnit(){return unit;}
        public boolean isAvg(){return avg;}
        public String getAvgwin(){return avgwin;}
        public boolean isCalibration(){return calibration;}
        public String getDenominator(){return denominator;}
    }
}
