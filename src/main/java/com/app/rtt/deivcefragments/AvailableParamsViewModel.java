/*
 * Loads the list of readable parameters for one tracker, picked by its code, on a background
 * thread and exposes it as LiveData. The device is first looked up in a multi-device JSON string
 * kept in shared preferences. If it isn't there, its record is fetched from the server, or read
 * from a per-device cache when the reply is empty or there is no network. The matched DeviceModel
 * is flattened into name/value Parameter pairs, fixed fields first and then extended ones. The
 * list is posted on the main thread, and getResult tells whether a device was found.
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

import com.app.rtt.viewer.DeviceModel;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AvailableParamsViewModel extends AndroidViewModel {

    private final String Tag = "AvailableParamsViewModel";

    public static final int RESULT_OK = 0;
    public static final int RESULT_ERROR = 1;

    /**
     * Outcome of the latest load, RESULT_OK or RESULT_ERROR. It starts at 0, which equals
     * RESULT_OK, so it reads as success before any load finishes; the loader thread assigns it
     * before posting the list, so an observer of getData sees the value for that same load.
     */
    private int result = 0;
    private String imei;

    /**
     * One LiveData instance for the model's whole life; each load replaces its value with a new
     * list, which is empty when no device was found.
     */
    private MutableLiveData<ArrayList<AvailableParamsFragment.Parameter>> listLiveData = new MutableLiveData<>();

    private SharedPreferences preferences;
    /**
     * Loading starts at once, so an observer attached through getData receives the list without
     * any further call. The imei is compared with DeviceModel.getCode to pick the device out of
     * parsed JSON.
     */
    public AvailableParamsViewModel(@NonNull Application application, String imei) {
        super(application);
        Logger.v(Tag, "Create model and load data", false);
        preferences = PreferenceManager.getDefaultSharedPreferences(application.getApplicationContext());
        this.imei = imei;
        loadData();
    }

    public LiveData<ArrayList<AvailableParamsFragment.Parameter>> getData() {
        Logger.v(Tag, "Get model data", false);
        return listLiveData;
    }

    /**
     * Runs on a new thread because it may make a blocking HTTP request and synchronous preference
     * commits. Each call starts its own thread, so calling reload while a load is still running
     * gives two loads, and each posts a list.
     */
    private void loadData() {
        new Thread(() -> {
            Logger.v(Tag, "Start data loading for tracker " + imei, false);
            ArrayList<AvailableParamsFragment.Parameter> tmpList = new ArrayList<>();
            // First source is a JSON array of several devices stored under
            // multiple_device_position; an empty string skips parsing and leaves model null.
            String devices = preferences.getString("multiple_device_position", "");
            String request = devices;
            ArrayList<DeviceModel> mList = new ArrayList<>();
            DeviceModel model = null;
            if (devices.length() != 0) {
                mList.addAll(DeviceModel.fromJson(getApplication().getApplicationContext(), devices));
                if (mList.size() != 0) {
                    for (DeviceModel dev : mList) {
                        if (dev.getCode().equals(imei)) {
                            model = dev;
                            break;
                        }
                    }
                }
            }

            // The device wasn't in the shared list, so its own record is needed: from the server
            // when a network is available, otherwise from the cache stored under the imei followed
            // by _device_params.
            if (model == null) {
                if (CustomTools.haveNetworkConnection(getApplication().getApplicationContext(), Tag)) {
                    String login = preferences.getString("pref_lgt_login", "");
                    String pass = preferences.getString("pref_lgt_passwd", "");
                    // With no stored login the request goes out as guest and carries no password
                    // field; for any other login the stored password is sent as its MD5 hash.
                    if (login.equals("")) login = "guest";
                    Map<String, String> data = new HashMap<>();
                    data.put("username", login);
                    data.put("code", imei);
                    data.put("tgst", "mda");
                    data.put("tgsv", "12");
                    pass = CustomTools.getMD5String(pass);
                    if (!login.equals("guest")) data.put("pass", pass);
                    request = HttpTools.get_https_post_response(getApplication().getApplicationContext(), WebApi.getViewDevicePositionPhpPath(getApplication().getApplicationContext()), data);
                    // A null or empty server reply falls back to the cached copy, so a failed
                    // request can still show the last values saved.
                    if (request == null || request.length() == 0) {
                        request = preferences.getString(imei + "_device_params", "");
                    }
                    if (request != null && request.length() != 0) {
                        // The reply, or the cached copy it fell back to, is stored again for later
                        // offline loads; commit writes synchronously, which is acceptable on this
                        // worker thread. Parsed devices are appended to mList, whose earlier
                        // entries already failed the code check, so only the new ones can match.
                        preferences.edit().putString(imei + "_device_params",request).commit();
                        mList.addAll(DeviceModel.fromJson(getApplication().getApplicationContext(), request));
                        if (mList.size() != 0) {
                            for (DeviceModel dev : mList) {
                                if (dev.getCode().equals(imei)) {
                                    model = dev;
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    // Offline, only the cache can help: with nothing cached the load ends with
                    // RESULT_ERROR and an empty list.
                    request = preferences.getString(imei + "_device_params", "");
                    if (request == null || request.length() == 0) {
                        result = RESULT_ERROR;
                    } else {
                        preferences.edit().putString(imei + "_device_params",request).commit();
                        mList.addAll(DeviceModel.fromJson(getApplication().getApplicationContext(), request));
                        if (mList.size() != 0) {
                            for (DeviceModel dev : mList) {
                                if (dev.getCode().equals(imei)) {
                                    model = dev;
                                    break;
                                }
                            }
                        }
                    }
                }
            } else {
                // The device was found in the shared list, so its per-device cache entry is
                // removed.
                preferences.edit().remove(imei + "_device_params").commit();
            }

            Logger.v(Tag, "Request result: " + request, false);

            // Fixed fields come first, each added only when the model reports it present, in the
            // order written here.
            if (model != null) {
                ArrayList<DeviceModel.BigData> newList = model.getBigData();
                boolean skip;
                // Speed and altitude are rounded to whole numbers: a speed of 42.6 is shown as
                // "43".
                if (model.hasSpeed()) tmpList.add(new AvailableParamsFragment.Parameter("speed", String.valueOf(Math.round(model.getSpeed()))));
                if (model.hasAzimuth()) tmpList.add(new AvailableParamsFragment.Parameter("azimuth", String.valueOf(model.getAzimuth())));
                if (model.hasAltitude()) tmpList.add(new AvailableParamsFragment.Parameter("altitude", String.valueOf(Math.round(model.getAltitude()))));
                if (model.hasBattery()) tmpList.add(new AvailableParamsFragment.Parameter("battery", model.getBattery()));
                if (model.hasPerBattery()) tmpList.add(new AvailableParamsFragment.Parameter("perbattery", model.getPerbattery()));
                if (model.hasIntBattery()) tmpList.add(new AvailableParamsFragment.Parameter("intbattery", model.getIntbattery()));
                if (model.hasExtBattery()) tmpList.add(new AvailableParamsFragment.Parameter("extbattery", model.getExtbattery()));
                if (model.hasExtsBattery()) tmpList.add(new AvailableParamsFragment.Parameter("extsbattery", String.valueOf(model.getExtsbattery())));
                if (model.hasGpsQuantity()) tmpList.add(new AvailableParamsFragment.Parameter("gpsquantity", String.valueOf(model.getGpsquantity())));
                // A non-zero accuracy keeps its decimals, so 3.5 stays "3.5", while exactly 0.0
                // goes through Math.round and shows as "0" instead of "0.0".
                if (model.hasGpsAccuracy()) tmpList.add(new AvailableParamsFragment.Parameter("gpsaccuracy", model.getGpsaccuracy() != 0.0 ? String.valueOf(model.getGpsaccuracy()) : String.valueOf(Math.round(model.getGpsaccuracy()))));
                if (model.hasGpsHdop()) tmpList.add(new AvailableParamsFragment.Parameter("gpshdop", String.valueOf(model.getGpshdop())));
                if (model.hasGpsNoant()) tmpList.add(new AvailableParamsFragment.Parameter("gpsnoant", String.valueOf(model.getGpsnoant())));
                if (model.hasGlonassQuantity()) tmpList.add(new AvailableParamsFragment.Parameter("glonassquantity", String.valueOf(model.getGlonassquantity())));
                if (model.hasGlonassAccuracy()) tmpList.add(new AvailableParamsFragment.Parameter("glonassaccuracy", String.valueOf(model.getGlonassaccuracy())));
                if (model.hasGsmLevel()) tmpList.add(new AvailableParamsFragment.Parameter("gsmlevel", String.valueOf(model.getGsmlevel())));
                if (model.hasGsmAccuracy()) tmpList.add(new AvailableParamsFragment.Parameter("gsmaccuracy", String.valueOf(model.getGsmaccuracy())));
                if (model.hasGsmSim()) tmpList.add(new AvailableParamsFragment.Parameter("gsmnosim", String.valueOf(model.getGsmnosim())));
                if (model.hasGsmNoant()) tmpList.add(new AvailableParamsFragment.Parameter("gsmnoant", String.valueOf(model.getGsmnoant())));
                if (model.hasTemper()) tmpList.add(new AvailableParamsFragment.Parameter("temper", String.valueOf(model.getTemper())));
                if (model.hasIntTemper()) tmpList.add(new AvailableParamsFragment.Parameter("inttemper", String.valueOf(model.getInttemper())));
                if (model.hasExtTemper()) tmpList.add(new AvailableParamsFragment.Parameter("exttemper", String.valueOf(model.getExttemper())));
                if (model.hasOilTemper()) tmpList.add(new AvailableParamsFragment.Parameter("oiltemper", String.valueOf(model.getOiltemper())));
                if (model.hasCoolAntTemper()) tmpList.add(new AvailableParamsFragment.Parameter("coolanttemper", String.valueOf(model.getCoolanttemper())));
                if (model.hasMotion()) tmpList.add(new AvailableParamsFragment.Parameter("motion", String.valueOf(model.getMotion())));
                if (model.hasEngine()) tmpList.add(new AvailableParamsFragment.Parameter("engine", String.valueOf(model.getEngine())));
                if (model.hasAcceleromter()) tmpList.add(new AvailableParamsFragment.Parameter("accelerometer", String.valueOf(model.getAccelerometer())));
                if (model.hasAccelerometerX()) tmpList.add(new AvailableParamsFragment.Parameter("accelerometerx", String.valueOf(model.getAccelerometerx())));
                if (model.hasAccelerometerY()) tmpList.add(new AvailableParamsFragment.Parameter("accelerometery", String.valueOf(model.getAccelerometery())));
                if (model.hasAccelerometerZ()) tmpList.add(new AvailableParamsFragment.Parameter("accelerometerz", String.valueOf(model.getAccelerometerz())));
                if (model.hasCarAlarm()) tmpList.add(new AvailableParamsFragment.Parameter("caralarm", String.valueOf(model.getCaralarm())));
                if (model.hasCarShock()) tmpList.add(new AvailableParamsFragment.Parameter("carshock", String.valueOf(model.getCarshock())));
                if (model.hasCarInclination()) tmpList.add(new AvailableParamsFragment.Parameter("carinclination", String.valueOf(model.getCarinclination())));
                if (model.hasIn1()) tmpList.add(new AvailableParamsFragment.Parameter("in1", String.valueOf(model.getIn1())));
                if (model.hasIn2()) tmpList.add(new AvailableParamsFragment.Parameter("in2", String.valueOf(model.getIn2())));
                if (model.hasIn3()) tmpList.add(new AvailableParamsFragment.Parameter("in3", String.valueOf(model.getIn3())));
                if (model.hasIn4()) tmpList.add(new AvailableParamsFragment.Parameter("in4", String.valueOf(model.getIn4())));
                if (model.hasIn5()) tmpList.add(new AvailableParamsFragment.Parameter("in5", String.valueOf(model.getIn5())));
                if (model.hasIn6()) tmpList.add(new AvailableParamsFragment.Parameter("in6", String.valueOf(model.getIn6())));
                if (model.hasIn7()) tmpList.add(new AvailableParamsFragment.Parameter("in7", String.valueOf(model.getIn7())));
                if (model.hasIn8()) tmpList.add(new AvailableParamsFragment.Parameter("in8", String.valueOf(model.getIn8())));
                if (model.hasIn9()) tmpList.add(new AvailableParamsFragment.Parameter("in9", String.valueOf(model.getIn9())));

                if (newList != null) {
                    model.getParams();
                    // Add extended parameters that are not already in the list
                    for (DeviceModel.BigData s : newList) {
                        // Extended entries of data type "3" are never listed. Others are added
                        // only if no parameter with that name is already in tmpList, so a fixed
                        // field wins over an extended one with the same id, and of several
                        // extended entries sharing an id only the first is kept.
                        if (!s.getDataType().equals("3")) {
                            skip = false;

                            for (AvailableParamsFragment.Parameter p : tmpList) {
                                if (p.getName().equals(s.getId())) {
                                    skip = true;
                                    break;
                                }
                            }

                            if (!skip) {
                                tmpList.add(new AvailableParamsFragment.Parameter(s.getId(), s.getValue()));
                            }
                        }
                    }

                }

                Logger.v(Tag, "Data loaded successfully", false);

                result = RESULT_OK;
            } else {
                Logger.v(Tag, "Data loaded failed", false);

                result = RESULT_ERROR;
            }

            // LiveData.setValue must run on the main thread, so the finished list is posted
            // through a main-looper Handler instead of being set from this worker thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                Logger.v(Tag,"Data load complete", false);
                listLiveData.setValue(tmpList);
            });

        }).start();
    }

    public int getResult() {
        return result;
    }

    /**
     * Resets result to RESULT_OK and runs a fresh load; the new list replaces the old one in the
     * same LiveData, so existing observers are notified again.
     */
    public void reload() {
        result = 0;
        loadData();
    }

    /**
     * Needed because the constructor takes the imei besides the Application, which the default
     * factory can't supply.
     */
    public static class AvailableParamsViewModelFactory implements ViewModelProvider.Factory {

        private Application mApplication;

        private String imei;


        public AvailableParamsViewModelFactory(Application application, String imei) {
            mApplication = application;
            this.imei = imei;
        }

        @SuppressWarnings("unchecked")
        @NonNull
        @Override
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            // Returns an AvailableParamsViewModel whatever class is requested; the unchecked cast
            // only holds when modelClass is this view model.
            return (T) new AvailableParamsViewModel(mApplication, imei);
        }
    }
}
