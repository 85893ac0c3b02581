/*
 * Runs the main map screen for tracked devices. A background thread fetches positions for several
 * trackers and parses them into the shared deviceModels list. It then posts to the main thread,
 * which matches those models against the shown devices, drops entries with result code 1, redraws
 * markers, refreshes an open info card and the top parameters, and may queue a traffic tile
 * update. Timer tasks either recenter the map or hide the on-map controls, and a payment runnable
 * gets a token off the main thread and opens a browser URL built from it. Worker threads and the
 * main thread both read deviceModels, settings and the overlay fields.
 */
package com.app.rtt.viewer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.preference.PreferenceManager;
import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.deivcefragments.telemetry.TrackerTelemetry;
import com.app.rtt.location.TrackerPathViewModel;
import com.app.rtt.maps.controls.MapQuickActions;
import com.app.rtt.traffic.TileUpdater;
import com.app.rtt.traffic.YandexTilesOverlay;
import com.app.rtt.viewer.adapters.TopParamsAdapter;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.card.MaterialCardView;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.bonuspack.kml.KmlDocument;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;

/**
 * Receives thread, receiver-registration, login-check and top-parameter click callbacks, and owns
 * the map, its overlays and the control views that the inner tasks read and change.
 */
public class Activity_Main extends AppCompatActivity implements ThreadComplete, IRegisterReceiver, CheckLoginTaskComplete, TopParamsAdapter.OnItemClickListener {
    private MapView mMapView;
    private MapController mMapController;
    /**
     * firstPositionRequestCount starts at 1, so only the first position load takes the retry loop;
     * the loop leaves it at 2 or more, and later loads try once.
     */
    private int size, firstPositionRequestCount = 1;
    /**
     * isStart gates all UI work in the position task's main-thread callback; when it is false,
     * that callback only hides the progress indicator.
     */
    private boolean isStart, center_on_device, statObjectsLoaded;
    private GeoPoint current_device;
    private Overlay_DevicePoint my_overlay;
    private Overlay_MyLocation myLocationoverlay;
    private SharedPreferences settings;
    private MarkerFactory markerInfo;
    private TrackerPathViewModel trackerPathViewModel;
    /**
     * Final so the worker thread and the main thread share one list; the position task clears and
     * refills it in place instead of replacing it.
     */
    final private ArrayList<DeviceModel> deviceModels = new ArrayList<>();
    private ArrayList<Commons.DeviceInfo> devices;
    /**
     * SndTask compares this field to its own timer by identity, so setting a new Timer here makes
     * any pending task from the old timer do nothing.
     */
    private Timer zoom_timer;
    private String KEY_LOCATION_ACTIVE;

    private View layerButton;
    private BottomNavigationView bottomNavigation;
    private CardView errorCard;
    private MapQuickActions mapQuickActions;
    private SharedPreferences.Editor settings_editor;
    private MaterialCardView infoDialog;
    private ConstraintLayout zoom_layout;
    private YandexTilesOverlay tiles_overlay_traffic;

    private enum PositionResponseType {
        OK,
        EMPTY,
        AUTH_ERROR,
        NO_DATA,
        INVALID
    }

    /**
     * Immutable pairing of a PositionResponseType with an accompanying message.
     */
    private static class PositionResponse {
        final PositionResponseType type;
        final String message;

        PositionResponse(PositionResponseType type, String message) {
            this.type = type;
            this.message = message;
        }
    }

    // Task for get multiple devices position
    class TaskGetMultipleDevicesPosition extends Thread {

        /**
         * Starts empty, so the emptiness checks below treat a task that got no reply the same as
         * one that got an empty reply.
         */
        private String request = "", Tag = "TaskGetMultipleDevicesPosition";

        @Override
        public void run() {
            Logger.d(Tag, "Task start.", false);
            Logger.d(Tag, "Threads: " + Thread.activeCount(), false);
            Logger.d(Tag, "Thread: " + Thread.currentThread().getName(), false);
            Logger.d(Tag, "Task hash: " + this.hashCode(), false);
            // Retry trace: the count starts at 1 and becomes 2 after the first try; the loop
            // repeats only while the request result is 1, the reply is null or empty, and the
            // count is below 4, so there are at most three tries (counts 1, 2, 3).
            if (firstPositionRequestCount == 1) {
                do {
                    Logger.i(Tag, "Load position. Try #" + firstPositionRequestCount, true);
                    request = GetMultipleDevicesPosition();
                    firstPositionRequestCount++;
                } while (HttpTools.getRequestResult() == 1 && (request == null || request.isEmpty()) && firstPositionRequestCount < 4);
            } else {
                Logger.i(Tag, "Load position.", true);
                request = GetMultipleDevicesPosition();
            }
            // deviceModels is replaced only when the view model exists; if it is null, the models
            // from the previous load stay in place.
            if (request != null && !request.equals("")) {
                if (trackerPathViewModel != null) {
                    deviceModels.clear();
                    deviceModels.addAll(trackerPathViewModel.parseDeviceModel(request));
                }
                // Telemetry is saved only when parsing produced at least one model, together with
                // the raw reply and the selected codes.
                if (deviceModels != null && deviceModels.size() != 0) {
                    TrackerTelemetry.saveSuccessfulResponse(
                            Activity_Main.this,
                            request,
                            TrackerTelemetry.selectedCodes(Activity_Main.this),
                            deviceModels
                    );
                }
            }

            // Posts the rest to the main looper because everything after this touches views, the
            // map and preferences-driven UI.
            Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(() -> {
                hideMainProgress("load_position");
                if (isStart) {
                    if (mMapView != null) {
                        hideMainProgress("load_position");
                        // The timeout message appears only for an empty but non-null reply with
                        // result 1; on any other outcome the error card is hidden only if it is
                        // showing that same timeout text, so other errors stay visible.
                        if (HttpTools.getRequestResult() == 1 && request != null && request.isEmpty()) {
                            showErrorMessage(getString(R.string.device_load_timeout_error), "Get device position task");
                            Logger.e(Tag, "Load position failed: timeout exception", true);
                        } else {
                            if (errorCard != null && ((TextView) findViewById(R.id.error_message)).getText().toString().equals(getString(R.string.device_load_timeout_error))) {
                                errorCard.setVisibility(View.GONE);
                            }
                        }
                        if (request != null && !request.equals("")) { // if response is not empty

                            boolean is_code, need_to_remove_device;

                            // For every device whose link view is shown but which is missing from
                            // the reply, adds a model holding only its code, so each visible
                            // device has an entry in deviceModels.
                            for (Commons.DeviceInfo a : devices) {
                                is_code = false;
                                if (a.getLink() != null && a.getLink().isShown()) {
                                    for (int j = 0; j < deviceModels.size(); j++) {
                                        if (a.GetHideCode().equals(deviceModels.get(j).getCode())) {
                                            is_code = true;
                                            break;
                                        }
                                    }

                                    if (!is_code) {
                                        DeviceModel empty_model = new DeviceModel();
                                        empty_model.setCode(a.GetHideCode());
                                        deviceModels.add(empty_model);
                                    }
                                }
                            }

                            need_to_remove_device = false;

                            // Walks backwards so that removing index i does not shift the
                            // unvisited entries; with models at indices 2 and 3 both holding code
                            // 1, index 3 goes first, then index 2.
                            for (int i = deviceModels.size() - 1; i >= 0; i--) {
                                if (deviceModels.get(i).getResultCode() == 1) { // if response not contain device data, show message about login or password error
                                    deviceModels.remove(i);
                                    need_to_remove_device = true;
                                }
                            }
                            // One error message is shown no matter how many models were removed.
                            if (need_to_remove_device) {
                                showErrorMessage(getString(R.string.error_code_1002), "Get device position task");
                                Logger.i(Tag, "Load position failed. Login or password failed", true);
                            }

                            if (deviceModels != null && deviceModels.size() != 0) {
                                // Already on the main thread here, so runOnUiThread runs this
                                // block at once rather than queuing it.
                                runOnUiThread(() -> {
                                    ShowTrackersPosition(true); // refresh points
                                    // Code of the device whose info card may be open; an empty
                                    // string means none is selected and skips the refresh.
                                    String code = settings.getString("pref_current_multiple_device", "");
                                    // refreshes an open info window
                                    if (infoDialog.getVisibility() == View.VISIBLE && !code.equals("")) {
                                        settings.getString("pref_devices_list", "");
                                        Commons.GetDeviceData(Activity_Main.this, 1, code);
                                        DeviceModel cur_dev = new DeviceModel();
                                        // No break: when several models match, the last one wins;
                                        // if none matches, cur_dev stays a blank DeviceModel.
                                        for (DeviceModel a : deviceModels) {
                                            if (a.getCode().equals(code)) {
                                                cur_dev = a;
                                            }
                                        }
                                        hideTopPanel();
                                        Commons.DeviceInfo cur_device = null;
                                        // If no device has the code, cur_device stays null and is
                                        // passed on as null to showDeviceInfo.
                                        for (Commons.DeviceInfo a : devices) {
                                            if (a.GetHideCode().equals(code)) {
                                                cur_device = a;
                                            }
                                        }
                                        showDeviceInfo(cur_device, code, cur_dev, markerInfo.getIcon(code, getTrackerIconColor(code)), false);
                                    }
                                    updateTopParams(code);
                                });
                            }
                            if (tiles_overlay_traffic != null) {
                                if (tiles_overlay_traffic.isEnabled()) {
                                    Logger.i(Tag, "traffic on", true);
                                    // TileUpdater decides from the stored traffic timestamp and
                                    // last_timestamp, which defaults to the current time when
                                    // missing; the update then runs on the application executor,
                                    // not the main thread.
                                    boolean to_update = TileUpdater.is_time_for_update(settings.getString("traffic_timestamp", ""), settings.getLong("last_timestamp", System.currentTimeMillis()));
                                    if (to_update) {
                                        Logger.i(Tag, "update tiles", true);
                                        App_Application.getInstance().getExecutorService().execute(new UpdateTraffic());
                                    } else {
                                        Logger.i(Tag, "not a time for update tiles", true);
                                    }
                                }
                            }
                            Logger.i(Tag, "Load position completed", true);
                        } else {
                            // On an empty reply with no checked devices, the models are cleared,
                            // the empty reply is stored synchronously with commit, the overlay is
                            // cleared and the map is centered on 0,0 ten milliseconds later.
                            if (settings.getString("checked_items", "").equals("")) { // if not items checked, clear positions
                                deviceModels.clear();
                                settings_editor.putString("multiple_device_position", request);
                                settings_editor.commit();
                                my_overlay.Clear();
                                mMapView.invalidate();
                                new Handler().postDelayed(() -> mMapController.setCenter(new GeoPoint(0, 0)), 10);
                                ShowTrackersPosition(true);
                            }
                        }
                        // Static objects are loaded at most once, and only when their show setting
                        // is on; statObjectsLoaded is the guard.
                        if (!statObjectsLoaded) {
                            if (settings.getBoolean("statobjs_show_hide", false)) {
                                showStatObjects();
                            }
                        }
                    }
                }
                Logger.d("TaskGetMultipleDevicesPosition", "Task finish.", false);
            });
        }
    }

    // task for get device track
    class TaskGetTrack extends Thread {
        /**
         * Starts as an empty object, so the getters below fall back to their defaults: false for
         * apply_to_all and 1 for type.
         */
        private JSONObject j_object = new JSONObject();

        // get track from cached lists
        private String getDeviceCache(String device) {
            // Returns "" when the cache map is null or has no entry for the device, so callers
            // never get null.
            String cache;
            if (trackCacheList != null) {
                cache = trackCacheList.get(device);
            } else {
                cache = "";
            }

            if (cache != null) {
                return cache;
            }

            return "";
        }

        private HashMap<String, String> trackCacheList;

        // check this task for apply the code of multiple devices
        private boolean is_apply() {
            boolean is_apply;
            try {
                // A missing or non-boolean apply_to_all key is logged and read as false.
                is_apply = j_object.getBoolean("apply_to_all");
            } catch (JSONException e) {
                Logger.e("RTTViewer_Activity_Main", "", e, false);
                is_apply = false;
            }

            return is_apply;
        }

        // get the track type
        private int get_type() {
            int type;
            try {
                // A missing or unparsable type is logged and read as 1.
                type = j_object.getInt("type");
            } catch (JSONException e) {
                Logger.e("RTTViewer_Activity_Main", "", e, false);
                type = 1;
            } catch (NumberFormatException e) {
                Logger.e("RTTViewer_Activity_Main", "", e, false);
                type = 1;
            }
            return type;
        }

        // checking the track for emptiness
        private boolean is_track_empty(KmlDocument kml_doc) {
            try {
                // A track counts as empty when all four bounding-box edges still hold the extreme
                // values compared here; any null or illegal-argument failure while reading the box
                // also counts as empty.
                return kml_doc.mKmlRoot.getBoundingBox().getLatNorth() == Integer.MIN_VALUE
                        && kml_doc.mKmlRoot.getBoundingBox().getLonEast() == Integer.MIN_VALUE
                        && kml_doc.mKmlRoot.getBoundingBox().getLatSouth() == Integer.MAX_VALUE
                        && kml_doc.mKmlRoot.getBoundingBox().getLonWest() == Integer.MAX_VALUE;
            } catch (NullPointerException e) {
                Logger.e("RTTViewer_Activity_Main", "", e, false);
            } catch (IllegalArgumentException e) {
                Logger.e("RTTViewer_Activity_Main", "", e, false);
            }
            return true;
        }

        // Remove JSON object in JSON array on position
        private JSONArray remove_JSONArray(JSONArray json, int position) {
            // Copies every element except the one at position; for [a, b, c] and position 1 the
            // result is [a, c], and an out-of-range position copies everything. On an exception
            // the partial copy built so far is returned.
            JSONArray jArray = new JSONArray();
            try {
                for (int i = 0; i < json.length(); i++) {
                    if (i != position) {
                        jArray.put(json.get(i));
                    }
                }
            } catch (Exception e) {
                Logger.e("RTTViewer_Activity_Main", "", e, false);
            }
            return jArray;
        }
    }

    /**
     * Runs on a Timer thread, so all of its work is moved to the UI thread.
     */
    private class ReturnToObject extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(() -> {
                // KEY_LOCATION_ACTIVE is a preference key held in a field; when that preference is
                // true the map follows the user's location, otherwise it centers on the current
                // device.
                if (settings.getBoolean(KEY_LOCATION_ACTIVE, false)) { // locate to MyLocation
                    if (myLocationoverlay != null) {
                        // First use turns on location, following and accuracy drawing and adds the
                        // overlay to the map; runtime failures here are only logged.
                        if (!myLocationoverlay.isMyLocationEnabled()) {
                            try {
                                myLocationoverlay.enableMyLocation();
                                myLocationoverlay.enableFollowLocation();
                                myLocationoverlay.setDrawAccuracyEnabled(true);
                                myLocationoverlay.setRotation(false);
                                mMapView.getOverlays().add(myLocationoverlay);
                            } catch (RuntimeException e) {
                                Logger.i("RTTViewer_Activity_Main", "Return object: " + e.getMessage(), false);
                            }
                        } else {
                            try {
                                // getMyLocation can be null before a fix arrives; the resulting
                                // NullPointerException is logged, and following is still turned on
                                // below.
                                mMapController.animateTo(myLocationoverlay.getMyLocation());
                                mMapController.setCenter(myLocationoverlay.getMyLocation());
                            } catch (NullPointerException e) {
                                Logger.e("RTTViewer_Activity_Main", "", e, false);
                            }
                            myLocationoverlay.enableFollowLocation();
                            myLocationoverlay.setRotation(false);
                        }
                        center_on_device = false;
                    }

                } else { // locate to device
                    if (current_device != null) {
                        // Sets the flag, resets orientation to north, then redraws markers and the
                        // path to the device using the view model's path mode.
                        center_on_device = true;
                        mMapController.animateTo(current_device);
                        mMapController.setCenter(current_device);
                        mMapView.setMapOrientation(0.0f);
                        ShowTrackersPosition(true);
                        DrawPathToDevice(current_device, 1, trackerPathViewModel.getPathMode()); // redraw path to device
                    }
                }
            });
        }
    }

    private class SndTask extends TimerTask {
        /**
         * The timer this task was scheduled on, kept so run can check whether that timer is still
         * the active one.
         */
        private final Timer timer;

        public SndTask(Timer timer) {
            this.timer = timer;
        }

        @Override
        public void run() {
            Logger.v("RTTViewer_Activity_Main", "Timer Task enabled", true);
            runOnUiThread(() -> {
                // A task from a replaced timer does nothing, so only the latest timer can hide the
                // controls.
                if (zoom_timer == timer) {
                    // Controls stay visible in the landscape layout or while quick actions are
                    // expanded, and zoom_timer is kept in that case; otherwise it is cleared and
                    // the zoom, layer and location controls are hidden.
                    if (!isLandscapeMapLayout() && (mapQuickActions == null || !mapQuickActions.isExpanded())) {
                        zoom_timer = null;
                        if (zoom_layout != null)
                            zoom_layout.setVisibility(View.GONE);
                        if (layerButton != null)
                            layerButton.setVisibility(View.GONE);
                        setLocationControlsVisibility(View.GONE);
                        // The bottom navigation hides too unless pref_hide_bottom_panel is set to
                        // false; it defaults to true.
                        if (settings.getBoolean("pref_hide_bottom_panel", true)) {
                            if (bottomNavigation != null)
                                hideBottomNavigationView(bottomNavigation);
                        }
                    }
                }
            });
        }
    }

    // parameters info for show same parameters for multiple selected device
    public class SelectedParamsInfo {
        private String param_code; // parameter code
        private int column_id; // column id for adapter

        public void set_param_code(String code) {
            param_code = code;
        }

        public void set_column_id(int column) {
            column_id = column;
        }

        public String get_param_code() {
            return param_code;
        }

        public int get_column_id() {
            return column_id;
        }
    }

    private class PaymentTask implements Runnable {

        /**
         * result starts empty and is filled on the worker thread before being read in the posted
         * main-thread callback.
         */
        String result = "", username;
        int apptoken = 0;
        long time = 0;
        SharedPreferences sPref;

        public PaymentTask() {
            // Reads the login when the task is created, on the creating thread, so a later login
            // change does not affect this run.
            sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            username = sPref.getString("pref_lgt_login", "");
        }

        @Override
        public void run() {

            Logger.i("RTTViewer_Activity_Main", "Get token for payment", false);
            // The random value is sent with the token request and is also put into the URL opened
            // afterwards.
            apptoken = Commons.randInt(1000000, 999999999);
            if (!username.equals("")) {
                result = Commons.getToken(getApplicationContext(), apptoken);
            } else {
                // With no login, no request is made; result is set to "1000" directly, so the
                // check below passes and the plain site address opens.
                result = "1000";
            }
            // time is recorded only for a non-empty result; it stays 0 otherwise, but the
            // main-thread check first requires a non-empty result.
            if (result != null) {
                if (result.length() != 0) {
                    time = System.currentTimeMillis();
                }
            }

            Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(() -> {
                Logger.i("RTTViewer_Activity_Main", "Token created. Result: " + result, false);
                hideMainProgress("payment_token");
                if (result != null && result.length() != 0) {
                    // The page opens only if the result contains "1000" and fewer than 60000 ms
                    // (60 seconds) passed between getting the result and this callback running.
                    if (result.contains("1000") && (System.currentTimeMillis() - time < 60000)) {
                        String uriStr;
                        // Hosting accounts use the monitoring platform host under https; other
                        // accounts use the domain path from WebApi. When a login exists, the
                        // username and apptoken are added as query parameters.
                        if (isHostingAccount()) {
                            if (!username.equals("")) {
                                uriStr = "https://" + WebApi.getMonitoringPlatform(Activity_Main.this, "") + "/index.php?&username=" + username + "&apptoken=" + apptoken;
                            } else {
                                uriStr = "https://" + WebApi.getMonitoringPlatform(Activity_Main.this, "") + "/";
                            }
                        } else {
                            if (!username.equals("")) {
                                uriStr = WebApi.getHttpsDomainPath(Activity_Main.this) + "/index.php?&username=" + username + "&apptoken=" + apptoken;
                            } else {
                                uriStr = WebApi.getHttpsDomainPath(Activity_Main.this);
                            }

                        }
                        startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uriStr)));
                    }
                }
            });
        }
    }

    /**
     * Callback for pincode entry: onClick receives the entered text and onCancel signals that
     * entry was dismissed.
     */
    public interface OnPincodeInputListener {
        void onClick(String pincodeInput);

        void onCancel();
    }

}
