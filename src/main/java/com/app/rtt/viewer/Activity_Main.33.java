/*
 * Main map screen that shows tracker positions, refreshes traffic tiles and loads tracks. Position
 * data comes from two paths: a repeating pollingRunnable and a manual one-shot request. Both run
 * GetMultipleDevicesPosition on the executor and post the result back through
 * updatePositionHandler. There getPositionResponse classifies the text, and then either
 * applyDataToMap draws the markers or the error path shows a message. The shared fields
 * requestVersion, cancelled, isRunning and failCount decide whether a late result is still applied
 * and when the next poll runs. A blur layer acts as a backdrop that closes every open sheet.
 * TaskGetTrack runs track loading on its own thread behind a progress dialog.
 */
package com.app.rtt.viewer;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.deivcefragments.telemetry.TrackerTelemetry;
import com.app.rtt.location.TrackerPathViewModel;
import com.app.rtt.traffic.Algorithms;
import com.app.rtt.traffic.TileUpdater;
import com.app.rtt.traffic.YandexTilesOverlay;
import com.app.rtt.viewer.adapters.TopParamsAdapter;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.gson.JsonArray;
import com.lib.logger.Logger;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;

public class Activity_Main extends AppCompatActivity
        implements ThreadComplete, IRegisterReceiver, CheckLoginTaskComplete,
        TopParamsAdapter.OnItemClickListener {

    private SharedPreferences settings;
    private SharedPreferences.Editor settings_editor;

    /**
     * Checked by UpdateTraffic before touching the map; traffic tiles are swapped only while this
     * is true.
     */
    private boolean isStart;
    private ProgressBar progress;
    /**
     * While false and the stat objects preference is on, each successful applyDataToMap calls
     * showStatObjects.
     */
    private boolean statObjectsLoaded = false;
    private MapView mMapView;
    private YandexTilesOverlay tiles_overlay_traffic = null;
    private MapTileProviderBasic tile_provider_traffic = null;
    private MapController mMapController;
    /**
     * When true, a tap on the blur layer leaves the info dialog open.
     */
    private boolean alreadyPressed = false;
    private MarkerFactory markerInfo;
    /**
     * Every position result and every polling run is posted through this handler, so the state
     * checks and map updates for one request happen in a single ordered queue.
     */
    private final Handler updatePositionHandler;
    /**
     * True between startPolling and stopPolling; scheduleNext and the manual path only re-arm the
     * timer while it is set.
     */
    private boolean isRunning = false;
    /**
     * Counts failed loads since the last success; reset by a good response and by starting or
     * stopping polling.
     */
    private int failCount = 0;
    private CardView errorCard;
    private MaterialCardView infoDialog;
    private TrackerPathViewModel trackerPathViewModel;
    private ArrayList<Commons.DeviceInfo> devices;
    private Overlay_DevicePoint my_overlay; // Слой для работы с маркерами
    private BottomSheetBehavior<CardView> trackSelectBeavior;
    private BottomSheetBehavior<CardView> mapSelectBehavior;
    private BottomSheetBehavior<CardView> statObjectBehavior;
    private BottomSheetBehavior<CardView> quickZoneBehavior;
    private BottomSheetBehavior<CardView> deviceSelectBehavior;
    private BottomSheetBehavior<CardView> tracksSheetBehavior;
    private BottomSheetBehavior<CardView> zoneBottomMenuBehavior;
    private BottomSheetBehavior<CardView> zoneSheetBehavior;
    private BottomSheetBehavior<CardView> createZoneBehavior;
    private BlurView blurView;

    /**
     * Final list that is cleared and refilled on every applied response, so it always holds the
     * models from the latest response only.
     */
    private final ArrayList<DeviceModel> deviceModels = new ArrayList<>();
    private final ExecutorService executor;
    /**
     * Set by stopPolling so that a result already in flight is dropped when it arrives;
     * startPolling clears it again.
     */
    private volatile boolean cancelled = false;
    // Incremented for every new request; older responses are ignored
    private volatile long requestVersion = 0;
    /**
     * Guards against overlapping manual requests; cleared in the posted callback's finally block
     * or when the executor rejects the task.
     */
    private boolean manualInProgress = false;
    /**
     * Time of the last manual request that got past the executor check, used for the 3 second
     * throttle.
     */
    private long lastManualClickTime = 0;

    private final Runnable pollingRunnable;

    /**
     * Outcome of classifying a position response; only OK leads to applyDataToMap, every other
     * value goes to handlePositionLoadError.
     */
    private enum PositionResponseType {
        OK,
        EMPTY,
        AUTH_ERROR,
        NO_DATA,
        INVALID
    }
    /**
     * Pairs a classification with the text to show the user; for OK the message is empty.
     */
    private static class PositionResponse {
        final PositionResponseType type;
        final String message;

        PositionResponse(PositionResponseType type, String message) {
            this.type = type;
            this.message = message;
        }
    }

    /**
     * Makes the blur view a tap-to-dismiss backdrop. One tap hides every sheet and dialog that is
     * open and then hides the blur itself, so the backdrop never stays over a closed sheet.
     */
    private void setUpBlurView() {
        blurView = findViewById(R.id.blurView);

        View decorView = getWindow().getDecorView();
        ViewGroup rootView = findViewById(R.id.drawer_layout);
        Drawable windowBackground = decorView.getBackground();
        if (blurView != null) {
            blurView.setupWith(rootView)
                    .setFrameClearDrawable(windowBackground)
                    .setBlurAlgorithm(new RenderScriptBlur(this))
                    .setBlurRadius(1f)
                    .setHasFixedTransformationMatrix(true);
            blurView.setOnClickListener(view -> {
                // Each sheet is checked on its own because several can be open at once; a sheet
                // that is already hidden is left alone.
                if (trackSelectBeavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                    trackSelectBeavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
                if (statObjectBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                    statObjectBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
                if (zoneBottomMenuBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                    zoneBottomMenuBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
                if (createZoneBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                    createZoneBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
                if (quickZoneBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                    quickZoneBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
                if (infoDialog.getVisibility() == View.VISIBLE && !alreadyPressed) {
                    hideAnimationInfoDialog();
                }
                if (mapSelectBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                    mapSelectBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
                if (deviceSelectBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                    // Goes through hideDeviceSelectDialog rather than setState so that dialog's
                    // own closing steps run as well.
                    hideDeviceSelectDialog();
                }
                if (tracksSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                    // Closing the tracks sheet also resets its dialog state and turns off showing
                    // from cache, so the next opening starts fresh.
                    tracksSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                    resetTracksDialogState();
                    trackerPathViewModel.setShowFromCache(false);
                }
                if (zoneSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                    zoneSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
                blurView.setVisibility(View.GONE);
            });
        }
    }

    /**
     * Starts the polling loop at most once. A second call while running returns without queuing a
     * duplicate runnable.
     */
    private void startPolling() {
        Logger.i("UpdateTrackersPosition", "start polling", false);
        if (isRunning) {
            Logger.i("UpdateTrackersPosition", "executor is already started, return", false);
            return;
        }

        isRunning = true;
        cancelled = false;
        failCount = 0;
        // Raising the version makes a response from an earlier cycle fail the version check when
        // it arrives.
        ++requestVersion;
        // Removing before posting keeps at most one pending pollingRunnable in the queue.
        updatePositionHandler.removeCallbacks(pollingRunnable);
        updatePositionHandler.post(pollingRunnable);
    }

    /**
     * Runs one position request when the user asks for it, apart from the polling loop. It is
     * rejected when the executor is shut down, when it comes within 3 seconds of the last accepted
     * click, or when another manual request is still running; each rejection hides the
     * load_position progress. For example, clicks at 10000 ms and 12000 ms differ by 2000 ms, so
     * the second is dropped.
     */
    private void requestSingleUpdate() {
        Logger.i("UpdateTrackersPosition", "requestSingleUpdate", false);
        if (executor.isShutdown() || executor.isTerminated()) {
            Logger.i("UpdateTrackersPosition", "executor not available", false);
            hideMainProgress("load_position");
            return;
        }

        long now = System.currentTimeMillis();
        if (now - lastManualClickTime < 3_000) {
            Logger.i("UpdateTrackersPosition", "click more than 3 sec", false);
            hideMainProgress("load_position");
            return;
        }
        lastManualClickTime = now;

        if (manualInProgress) {
            Logger.i("UpdateTrackersPosition", "manual update is in progress", false);
            hideMainProgress("load_position");
            return;
        }

        manualInProgress = true;
        // Taking a new version makes any response checked against an older version count as stale.
        // The lambda captures this value, so the check below accepts only this request's own
        // result.
        long currentVersion = ++requestVersion;

        try {
            executor.execute(() -> {
                String response = null;
                try {
                    // Any exception is swallowed and leaves response null, which
                    // getPositionResponse reports as EMPTY with the timeout message.
                    response = GetMultipleDevicesPosition();
                } catch (Exception ignored) {
                }

                final String finalResponse = response;
                updatePositionHandler.post(() -> {
                    try {
                        // Applied only if polling was not stopped meanwhile and no newer request
                        // has taken the version since this one started.
                        if (!cancelled && currentVersion == requestVersion) {
                            PositionResponse positionResponse = getPositionResponse(finalResponse);
                            if (positionResponse.type == PositionResponseType.OK) {
                                failCount = 0;
                                hideConnectionProblem();
                                applyDataToMap(finalResponse);
                            } else {
                                handlePositionLoadError(positionResponse);
                            }
                            // When polling is active, the next automatic poll is pushed to 10 s
                            // after this manual result instead of firing on its old schedule.
                            if (isRunning) {
                                updatePositionHandler.removeCallbacks(pollingRunnable);
                                scheduleNext(10000L);
                            }
                        } else {
                            Logger.i("UpdateTrackersPosition", "manual canceled", false);
                        }
                    } finally {
                        // Runs even when the result was discarded or applying it threw, so the
                        // manual flag and the spinner are always released.
                        manualInProgress = false;
                        hideMainProgress("load_position");
                    }
                });
            });
        } catch (RejectedExecutionException e) {
            // The executor refused the task, so nothing will post back; the flag and spinner are
            // reset here instead.
            manualInProgress = false;
            hideMainProgress("load_position");
            Logger.i("UpdateTrackersPosition", "manual rejected", false);
        }
    }

    /**
     * Stops the loop by clearing isRunning and dropping the pending runnable. Setting cancelled
     * also makes results already in flight be ignored when they arrive.
     */
    private void stopPolling() {
        Logger.i("UpdateTrackersPosition", "stop pollling", false);
        isRunning = false;
        cancelled = true;
        updatePositionHandler.removeCallbacks(pollingRunnable);
        failCount = 0;
    }

    /**
     * Re-arms the loop after a delay, but only while polling is running, so a late call after
     * stopPolling does nothing. The pending runnable is removed first, so repeated calls never
     * stack timers.
     */
    private void scheduleNext(long delay) {
        Logger.i("UpdateTrackersPosition", "scheduleNext", false);
        if (!isRunning) {
            Logger.i("UpdateTrackersPosition", "scheduleNext not running. Return", false);
            return;
        }
        updatePositionHandler.removeCallbacks(pollingRunnable);
        updatePositionHandler.postDelayed(pollingRunnable, delay);
    }

    /**
     * Sorts the raw response into a PositionResponse. Null or blank text gives EMPTY. A JSON array
     * gives NO_DATA when empty, OK when any element has a non-empty "code", and INVALID otherwise.
     * For example, "[]" gives NO_DATA, [{"code":""}] gives INVALID and [{"code":"A1"}] gives OK.
     * Any other text goes through getPositionResultCode.
     */
    private PositionResponse getPositionResponse(String response) {
        if (response == null || response.trim().isEmpty()) {
            return new PositionResponse(
                    PositionResponseType.EMPTY,
                    getString(R.string.device_load_timeout_error));
        }

        String normalizedResponse = response.trim();
        if (normalizedResponse.startsWith("[")) {
            try {
                JSONArray positions = new JSONArray(normalizedResponse);
                if (positions.length() == 0)
                    return new PositionResponse(
                            PositionResponseType.NO_DATA,
                            getString(R.string.error_no_load_data));
                // One element with a code is enough for OK; elements without one are skipped, not
                // treated as errors.
                for (int i = 0; i < positions.length(); i++) {
                    JSONObject position = positions.optJSONObject(i);
                    if (position != null && !position.optString("code", "").isEmpty()) {
                        return new PositionResponse(PositionResponseType.OK, "");
                    }
                }
                return new PositionResponse(
                        PositionResponseType.INVALID,
                        getString(R.string.error_no_load_data));
            } catch (JSONException e) {
                Logger.e("UpdateTrackersPosition", "", e, false);
                return new PositionResponse(
                        PositionResponseType.INVALID,
                        getString(R.string.error_no_load_data));
            }
        }

        String result = getPositionResultCode(normalizedResponse);
        if (result != null) {
            // Result "002" maps to the 1002 error text shown as AUTH_ERROR, and "003" maps to
            // NO_DATA. Any other code, such as "005", gives INVALID with " (005)" appended to the
            // message.
            if (result.equals("002")) {
                return new PositionResponse(
                        PositionResponseType.AUTH_ERROR,
                        getString(R.string.error_code_1002));
            }
            if (result.equals("003")) {
                return new PositionResponse(
                        PositionResponseType.NO_DATA,
                        getString(R.string.error_no_load_data));
            }
            return new PositionResponse(
                    PositionResponseType.INVALID,
                    getString(R.string.error_no_load_data) + " (" + result + ")");
        }

        return new PositionResponse(
                PositionResponseType.INVALID,
                getString(R.string.error_no_load_data));
    }

    /**
     * Reads the "result" field from an object-shaped body, or returns null when there is no
     * readable object. A bare fragment that contains "result" is wrapped in braces first, so
     * "result":"002" becomes {"result":"002"} and yields "002". Parse errors are logged and give
     * null.
     */
    private String getPositionResultCode(String response) {
        try {
            String jsonResponse = response;
            if (!jsonResponse.startsWith("{") && jsonResponse.contains("\"result\"")) {
                jsonResponse = "{" + jsonResponse + "}";
            }
            if (jsonResponse.startsWith("{")) {
                return new JSONObject(jsonResponse).optString("result", null);
            }
        } catch (JSONException e) {
            Logger.e("UpdateTrackersPosition", "", e, false);
        }
        return null;
    }

    /**
     * Counts the failure and hides the spinner. When the response carries a message it is shown as
     * an error and the connection card is skipped; only a response without a message falls back to
     * the connection card.
     */
    private void handlePositionLoadError(PositionResponse positionResponse) {
        Logger.i("UpdateTrackersPosition", "handlePositionLoadError " + positionResponse.type, false);
        ++failCount;
        if (progress != null)
            hideMainProgress("load_position");

        if (positionResponse.message != null && !positionResponse.message.isEmpty()) {
            showErrorMessage(positionResponse.message, "UpdateTrackersPosition");
            return;
        }

        showConnectionProblem();
    }

    /**
     * Shows the connection card only from the second failure on: the first call raises failCount
     * to 1 and does nothing more, and the second reaches 2 and shows it.
     */
    private void handleFail() {
        Logger.i("UpdateTrackersPosition", "handleFail", false);
        if (++failCount >= 2) {
            showConnectionProblem();
        }
    }

    /**
     * Shows the error card with the timeout text and stops the spinner. It does nothing to the
     * card when the card was not found.
     */
    private void showConnectionProblem() {
        Logger.i("UpdateTrackersPosition", "ConnectionProblem", false);
        if (progress != null) {
            hideMainProgress("load_position");
        }

        if (errorCard != null) {
            final TextView errorText = findViewById(R.id.error_message);
            errorText.setText(getString(R.string.device_load_timeout_error));
            errorCard.setVisibility(View.VISIBLE);
        }
    }

    private void hideConnectionProblem() {
        if (errorCard != null) {
            errorCard.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the device models from a non-empty response and redraws the markers. It also
     * refreshes the info dialog and top parameters for the selected device, and may start a
     * traffic refresh. For an empty or null response, data is cleared only when no devices are
     * checked.
     */
    private void applyDataToMap(String response) {
        Logger.i("UpdateTrackersPosition", "applyDataToMap", false);
        if (response != null && !response.isEmpty()) {
            deviceModels.clear();
            deviceModels.addAll(trackerPathViewModel.parseDeviceModel(response));

            // Shown devices without data in the response get an empty model
            for (Commons.DeviceInfo device : devices) {
                // Only devices whose link is present and shown are filled in, so hidden devices
                // never get placeholder models.
                if (device.getLink() != null && device.getLink().isShown()) {
                    boolean found = false;
                    for (DeviceModel model : deviceModels) {
                        if (device.GetHideCode().equals(model.getCode())) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        DeviceModel model = new DeviceModel();
                        model.setCode(device.GetHideCode());
                        deviceModels.add(model);
                    }
                }
            }

            // Goes backwards so removing an entry does not shift the ones not yet checked. Each
            // model with result code 1 shows the 1002 error and is left out of the map.
            for (int i = deviceModels.size() - 1; i >= 0; i--) {
                if (deviceModels.get(i).getResultCode() == 1) {
                    showErrorMessage(getString(R.string.error_code_1002), "UpdateTrackersPosition");
                    deviceModels.remove(i);
                }
            }

            // Telemetry receives the list after placeholders were added and rejected entries
            // removed.
            TrackerTelemetry.saveSuccessfulResponse(this, response, TrackerTelemetry.selectedCodes(this), deviceModels);

            // A traffic refresh starts only when the traffic overlay is on and TileUpdater says
            // the stored timestamp is due. If no last_timestamp was saved, the current time is
            // passed as the default.
            if (tiles_overlay_traffic != null && tiles_overlay_traffic.isEnabled()
                    && TileUpdater.is_time_for_update(settings.getString("traffic_timestamp", ""),
                    settings.getLong("last_timestamp", System.currentTimeMillis()))) {
                App_Application.getInstance().getExecutorService().execute(new UpdateTraffic());
            }

            if (deviceModels != null && !deviceModels.isEmpty()) {
                ShowTrackersPosition(true);
                String currentCode = settings.getString("pref_current_multiple_device", "");
                if (infoDialog.getVisibility() == View.VISIBLE && !currentCode.equals("")) {
                    // If no model matches currentCode, an empty DeviceModel is shown. If several
                    // match, the last match wins; the device lookup below works the same way and
                    // may leave currentDevice null.
                    DeviceModel currentModel = new DeviceModel();
                    for (DeviceModel model : deviceModels) {
                        if (model.getCode().equals(currentCode)) {
                            currentModel = model;
                        }
                    }
                    hideTopPanel();
                    Commons.DeviceInfo currentDevice = null;
                    for (Commons.DeviceInfo device : devices) {
                        if (device.GetHideCode().equals(currentCode)) {
                            currentDevice = device;
                        }
                    }
                    showDeviceInfo(currentDevice, currentCode, currentModel,
                            markerInfo.getIcon(currentCode, getTrackerIconColor(currentCode)), false);
                }
                if (!currentCode.equals("")) {
                    updateTopParams(currentCode);
                }
            }

            if (!statObjectsLoaded && settings.getBoolean("statobjs_show_hide", false)) {
                showStatObjects();
            }
        } else {
            Logger.i("UpdateTrackersPosition", "response is null", false);
            // Clears markers and saved positions only when no devices are checked, so an empty
            // answer while devices are selected leaves the last positions on the map.
            if (settings.getString("checked_items", "").equals("")) {
                Logger.i("UpdateTrackersPosition", "CHECKED_ITEMS is empty, delete data", false);
                deviceModels.clear();
                settings_editor.putString("multiple_device_position", response);
                settings_editor.apply();
                my_overlay.Clear();
                mMapView.invalidate();
                // The recentre to 0,0 is posted with a 10 ms delay instead of running right away.
                new Handler().postDelayed(() -> mMapController.setCenter(new GeoPoint(0, 0)), 10L);
                ShowTrackersPosition(true);
            }
        }
    }

    /**
     * Refreshes traffic tiles. The new timestamp is fetched on the thread that runs this task (the
     * app executor, as used above), and all file, settings and map work is posted to the main
     * looper.
     */
    public class UpdateTraffic implements Runnable {
        @Override
        public void run() {
            final String new_traffic_timestamp = TileUpdater.update_time_stamp();

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                // Nothing is changed if the screen has stopped, the map is gone, or the fetch gave
                // no timestamp.
                if (isStart && mMapView != null && new_traffic_timestamp != null && !new_traffic_timestamp.equals("")) {
                    String folder = settings.getString("pref_map_folder", Commons.getMapPath(getApplicationContext()));
                    final File filename = new File(folder + "/tiles/TrafficMD");
                    // Clears the cached traffic tiles so tiles for the old timestamp are not
                    // reused with the new source.
                    Algorithms.removeAllFiles(filename);

                    int tiles_size = 256;

                    // In HD mode the tile size scales with screen density; for example a density
                    // of 2.0 gives 256 * 2.0 = 512 px.
                    if (settings.getBoolean("pref_hdpi_map", false)) {
                        float scale = getResources().getDisplayMetrics().density;
                        tiles_size = (int) (256 * scale);
                    }

                    tile_provider_traffic.setTileSource(TileUpdater.get_new_tile_source(new_traffic_timestamp, tiles_size));
                    settings_editor.putString("traffic_timestamp", new_traffic_timestamp);

                    long timestamp = System.currentTimeMillis();
                    settings_editor.putLong("last_timestamp", timestamp);
                    // commit writes the new timestamp and refresh time at once, so the next
                    // is_time_for_update check sees them.
                    settings_editor.commit();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!tiles_overlay_traffic.isEnabled()) {
                                tiles_overlay_traffic.setEnabled(true);
                            }
                            mMapView.invalidate();
                        }
                    });
                }
            });
        }
    }

    @Override
    public void destroy() {}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    public void setTrackLayoutParams(boolean setAllways) {}

    private boolean isTrackPermissionsEnabled() {
        return true;
    }

    private void startDevicePositionTask() {}

    /**
     * One row of the track menu for a device. Status, loaded track index, color and distance start
     * at LOAD_ERROR, -1, gray and 0 until the load fills them in.
     */
    private static final class TrackMenuEntry {
        private final String code;
        private final String deviceName;
        private final String deviceModel;
        private final String deviceUser;
        private TrackLoadStatus status = TrackLoadStatus.LOAD_ERROR;
        private int loadedTrackIndex = -1;
        private int color = Color.GRAY;
        private double distance = 0.0d;

        private TrackMenuEntry(String code, String deviceName, String deviceModel, String deviceUser) {
            this.code = code;
            this.deviceName = deviceName;
            this.deviceModel = deviceModel;
            this.deviceUser = deviceUser;
        }

        /**
         * Picks the first label that is not blank: name, then model, then code. For example, a
         * name of "  " and a model of "X" give "X". The code is returned as is, even if it is null
         * or empty.
         */
        private String getTitle() {
            if (deviceName != null && !deviceName.trim().isEmpty())
                return deviceName;
            if (deviceModel != null && !deviceModel.trim().isEmpty())
                return deviceModel;
            return code;
        }
    }

    private enum TrackLoadStatus {
        AVAILABLE,
        NO_DATA,
        LOAD_ERROR
    }

    /**
     * Loads a track on its own thread. The constructor builds and shows a progress dialog and must
     * therefore be called on the UI thread. It also signals the start with beginTrackLoading, and
     * run signals the end with finishTrackLoading on the main looper.
     */
    class TaskGetTrack extends Thread {
        /**
         * Reasons that load_fail_reason can take; -1 means no reason has been set.
         */
        private static final int NOT_INET = 1;
        private static final int NOT_TRACK = 2;

        /**
         * Volatile because the cancel button sets it on the UI thread while the load runs on this
         * thread.
         */
        private volatile boolean is_cancel_task;
        private TextView custom_message;
        private ProgressDialog progressDialog;
        private ProgressBar custom_progress;
        private JSONObject j_object = new JSONObject();
        private int load_fail_reason = -1;
        private HashMap<String, String> trackCacheList;
        private JSONArray bbox;
        private JsonArray codes;
        private ArrayList<ArrayList<TrackPath.ParkPoint>> parkPoints = new ArrayList<>();

        public TaskGetTrack(String init_string) {
            Logger.i("TaskGetTrack", init_string, true);
            trackCacheList = new HashMap<>();

            is_cancel_task = false;

            Logger.i("TaskGetTrack", "Task prepare", true);

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View notChangedDialog = inflater.inflate(R.layout.custom_progress,null,false);

            Rect displayRectangle = new Rect();
            Window window = getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

            custom_message = notChangedDialog.findViewById(R.id.custom_message);

            TextView custom_caption = notChangedDialog.findViewById(R.id.custom_caption);
            custom_caption.setText(getString(R.string.track_progress_caption));

            custom_progress = notChangedDialog.findViewById(R.id.custom_progress);
            custom_progress.setIndeterminate(false);

            custom_progress.setMax(100);
            custom_progress.setProgress(0);

            MaterialButton progress_cancel = notChangedDialog.findViewById(R.id.progress_cancel);
            // Cancelling marks the task, interrupts the thread, closes the dialog and calls
            // finishTrackLoading right away, without waiting for run to end.
            progress_cancel.setOnClickListener(view -> {
                progress_cancel.setTextColor(Color.GRAY);
                is_cancel_task = true;

                interrupt();

                progressDialog.dismiss();

                finishTrackLoading(this);
            });

            progressDialog = new ProgressDialog(Activity_Main.this, android.R.style.Theme_Panel);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setCancelable(false);
            progressDialog.show();

            progressDialog.setContentView(notChangedDialog);
            // The dialog takes 90% of the visible window width; for example, a 1080 px frame gives
            // 972 px.
            progressDialog.getWindow().setLayout((int) (displayRectangle.width() * 0.9f), ViewGroup.LayoutParams.WRAP_CONTENT);

            Logger.i("TaskGetTrack", "Task prepare completed", true);

            beginTrackLoading(TaskGetTrack.this);
        }

        /**
         * Takes only the first JSON object as the request parameters; with none, the empty object
         * set at construction stays. Returns this so the call can be chained before start().
         */
        public TaskGetTrack setParams(JSONObject... params) {
            try {
                if (params.length > 0) {
                    this.j_object = params[0];
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                Logger.e("RTTViewer_Activity_Main", "", e, false);
            }

            return this;
        }

        @Override
        public void run() {
            // The finally block makes the end callback run on the main looper even when loadTrack
            // throws.
            try {
                loadTrack();
            } finally {
                Handler h = new Handler(Looper.getMainLooper());
                h.post(() -> finishTrackLoading(TaskGetTrack.this));
            }
        }
    }
}
