/*
 * Keeps the device list screen's state as an immutable State snapshot in LiveData, built from a
 * JSON device list cached in shared preferences. The constructor and reloadFromCache parse that
 * cache. refresh runs a background task: if the answer's result is ok, it overwrites the cache and
 * is re-parsed; any other answer keeps the current devices and records an error. setLocalDevices
 * replaces the list without touching the cache. Two counters travel with every State: dataVersion
 * rises whenever the list is replaced from the cache or locally, and refreshVersion rises after
 * each finished refresh, so observers can tell which kind of change happened.
 */
package com.app.rtt.deivcefragments.devicelist;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceManager;

import com.app.rtt.viewer.App_Application;
import com.app.rtt.viewer.Commons;
import com.lib.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceListViewModel extends AndroidViewModel {
    private static final String TAG = "DeviceListViewModel";

    private final Context appContext;
    private final SharedPreferences preferences;
    private final MutableLiveData<State> state = new MutableLiveData<>();

    /**
     * Set by refresh and cleared in handleRefreshResult, so a second refresh while a task is
     * pending does nothing.
     */
    private boolean requestInProgress;
    private long dataVersion;
    private long refreshVersion;

    /**
     * Immutable snapshot; the device list is copied into an unmodifiable list, so later changes to
     * the caller's list do not reach observers.
     */
    public static final class State {
        private final List<Commons.DeviceInfo> devices;
        private final boolean loading;
        private final String error;
        private final long dataVersion;
        private final long refreshVersion;
        private final boolean lastRefreshSuccessful;

        private State(List<Commons.DeviceInfo> devices,
                      boolean loading,
                      String error,
                      long dataVersion,
                      long refreshVersion,
                      boolean lastRefreshSuccessful) {
            this.devices = Collections.unmodifiableList(new ArrayList<>(devices));
            this.loading = loading;
            this.error = error;
            this.dataVersion = dataVersion;
            this.refreshVersion = refreshVersion;
            this.lastRefreshSuccessful = lastRefreshSuccessful;
        }

        public List<Commons.DeviceInfo> getDevices() {
            return devices;
        }

        public boolean isLoading() {
            return loading;
        }

        public String getError() {
            return error;
        }

        public long getDataVersion() {
            return dataVersion;
        }

        public long getRefreshVersion() {
            return refreshVersion;
        }

        public boolean isLastRefreshSuccessful() {
            return lastRefreshSuccessful;
        }
    }

    public DeviceListViewModel(@NonNull Application application) {
        super(application);
        appContext = application.getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        // Publishes the cached devices at once, so getState has a value before any refresh; an
        // empty cache yields an empty list with no error.
        publishCachedDevices(false, null);
    }

    public LiveData<State> getState() {
        return state;
    }

    public void refresh() {
        if (requestInProgress) {
            return;
        }
        requestInProgress = true;
        State previous = state.getValue();
        // Keeps the shown devices and the previous success flag while marking loading, so the list
        // does not blank out during the request.
        publish(previous != null ? previous.getDevices() : Collections.emptyList(), true, null,
                previous != null && previous.isLastRefreshSuccessful());

        Commons.TaskUpdateDevicesList task = new Commons.TaskUpdateDevicesList(appContext);
        task.delegate = this::handleRefreshResult;
        App_Application.getInstance().getExecutorService().execute(task);
    }

    public void reloadFromCache() {
        publishCachedDevices(false, null);
    }

    /**
     * Bumps dataVersion but keeps refreshVersion, the loading flag and the success flag as they
     * were, and clears any error.
     */
    public void setLocalDevices(@NonNull List<Commons.DeviceInfo> devices) {
        dataVersion++;
        State previous = state.getValue();
        publish(devices, previous != null && previous.isLoading(), null,
                previous != null && previous.isLastRefreshSuccessful());
    }

    private void handleRefreshResult(String answer) {
        requestInProgress = false;
        String error = null;
        boolean success = false;
        // A null or empty answer becomes the error empty_response. A JSON answer whose result is
        // not ok (case ignored) uses that field as the error text, so {"result":"fail"} gives
        // fail, and a missing result gives error.
        if (answer != null && !answer.isEmpty()) {
            try {
                JSONObject response = new JSONObject(answer);
                success = "ok".equalsIgnoreCase(response.optString("result"));
                if (success) {
                    SharedPreferences.Editor editor = preferences.edit()
                            .putString("pref_devices_list", answer);
                    // A JSON null apppass is stored as 0; an absent or non-numeric value also
                    // falls back to 0 through optInt.
                    if (response.isNull("apppass"))
                        editor.putInt("apppass", 0);
                    else
                        editor.putInt("apppass", response.optInt("apppass", 0));
                    editor.apply();
                } else {
                    error = response.optString("result", "error");
                }
            } catch (JSONException exception) {
                error = exception.getMessage();
                Logger.e(TAG, "Device list response parse error", exception, false);
            }
        } else {
            error = "empty_response";
        }
        // Rises for every finished refresh, success or failure, so observers can tell a new
        // outcome from an unchanged one.
        refreshVersion++;
        // On success the list is re-read from the just-written cache rather than from the answer,
        // so it goes through the same parsing as at startup; apply() has already updated the
        // in-memory preferences.
        if (success)
            publishCachedDevices(true, null);
        else {
            State previous = state.getValue();
            publish(previous != null ? previous.getDevices() : Collections.emptyList(), false, error, false);
        }
    }

    /**
     * If ParseDevices throws, nothing is added, the exception message replaces the passed error,
     * and an empty list is still published with loading false.
     */
    private void publishCachedDevices(boolean refreshSuccessful, String error) {
        ArrayList<Commons.DeviceInfo> devices = new ArrayList<>();
        String rawResponse = preferences.getString("pref_devices_list", "");
        if (!rawResponse.isEmpty()) {
            try {
                ArrayList<Commons.DeviceInfo> parsed = Commons.ParseDevices(appContext, rawResponse, true);
                if (parsed != null)
                    devices.addAll(parsed);
            } catch (JSONException | RuntimeException exception) {
                error = exception.getMessage();
                Logger.e(TAG, "Cached device list parse error", exception, false);
            }
        }
        dataVersion++;
        publish(devices, false, error, refreshSuccessful);
    }

    private void publish(List<Commons.DeviceInfo> devices, boolean loading, String error,
                         boolean lastRefreshSuccessful) {
        // Stamps the current counters onto the State; LiveData.setValue must be called on the main
        // thread.
        state.setValue(new State(devices, loading, error, dataVersion, refreshVersion, lastRefreshSuccessful));
    }
}
