/*
 * Hosts the main osmdroid map screen: device markers, four geozone polygons, the phone's own
 * location overlay and a bottom sheet for picking a device. reloadOnResume and onPause mirror each
 * other around shared flags. They register and unregister the broadcast receiver, add and remove
 * the location overlay, start and stop live updates and set and clear the keep-screen-on window
 * flag. onActivityResult sends each request code to path drawing, location start, a full map
 * rebuild or storage folder setup. The three folder setters store a chosen tree URI and its path,
 * and share that URI with the other folder keys when their paths match. reloadMapData rebuilds the
 * map view and then restores zoom, center and any zone being resized.
 */
package com.app.rtt.viewer;
import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.Geofences.CustomPaintingSurface;
import com.app.rtt.Geofences.GeoZone;
import com.app.rtt.deivcefragments.DeviceRecyclerAdapter;
import com.app.rtt.location.TrackerPathViewModel;
import com.app.rtt.maps.MapZoomLimits;
import com.app.rtt.maps.controls.MapQuickActions;
import com.app.rtt.permissions.FirstRunActivity;
import com.app.rtt.permissions.PermissionActivity;
import com.app.rtt.viewer.adapters.TopParamsAdapter;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.lib.customtools.CustomTools;
import com.lib.customtools.FileUtils;
import com.lib.logger.Logger;

import eightbitlab.com.blurview.BlurView;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polygon;

/**
 * Receives background task results through ThreadComplete and CheckLoginTaskComplete, and gives
 * osmdroid's tile layer a receiver registrar through IRegisterReceiver.
 */
public class Activity_Main extends AppCompatActivity
        implements ThreadComplete, IRegisterReceiver, CheckLoginTaskComplete, TopParamsAdapter.OnItemClickListener {

    private BlurView blurView;
    private GeoPoint current_device;
    private DeviceRecyclerAdapter deviceSelectAdapter;
    private BottomSheetBehavior<CardView> deviceSelectBehavior;
    private SharedPreferences.OnSharedPreferenceChangeListener deviceSheetPreferences;
    /**
     * Posted on mHandler to refresh the device sheet; onDestroy removes it so it cannot run after
     * the activity is gone.
     */
    private final Runnable refreshDeviceSheet;
    public final Handler mHandler;
    private BroadcastReceiver downloadReceiver;
    private CardView errorCard;
    private Polygon geoZone1;
    private Polygon geoZone2;
    private Polygon geoZone3;
    private Polygon geoZone4;
    private IntentFilter intent_filter;
    private MapController mMapController;
    private MapView mMapView;
    private MapQuickActions mapQuickActions;
    private Overlay_MyLocation myLocationoverlay;
    /**
     * While true, reloadOnResume does nothing; onPause clears it, so every resume after a pause
     * runs the full reload.
     */
    private boolean oncreate;
    private CustomPaintingSurface paint;
    private boolean path_activated;
    private Timer return_tracker_timer;
    private SharedPreferences settings;
    private SharedPreferences.Editor settings_editor;
    private TrackerPathViewModel trackerPathViewModel;
    private GeoZone zone;
    /**
     * Reset to 1 on every activity result, whatever the request code.
     */
    private int firstPositionRequestCount = 1;
    private String KEY_LOCATION_ACTIVE;
    BroadcastReceiver bcreceiver;
    Handler onDevTap;
    private boolean isResizeZone;
    private boolean isStart;
    /**
     * Set just before the hosting platform screen is launched through platformLauncher.
     */
    private boolean hostingOnboardingOpen;
    /**
     * Cleared in onPause; nothing shown here sets it back to true.
     */
    private boolean accountAccessForeground;
    private ThreadComplete taskListener;
    private final ActivityResultLauncher<Intent> platformLauncher;
    private final ActivityResultLauncher<Intent> WriteRequestLauncher;

    private final ExecutorService executor;
    /**
     * Re-applies everything onPause tore down: the receiver, keep-screen-on, the map's resume and
     * zoom limits, tile downloading, the location overlay and device live updates.
     */
    private void reloadOnResume() {
        if (!oncreate) {
            Logger.i("RTTViewer_Activity_Main", "onResume", false);
            initTopSheetBehaviorVisibility();
            registerMainReceiver();
            showStoredUpdateIfDue();

            // onPause clears this flag only if the preference is still true, so turning the
            // preference off while paused leaves the flag off anyway.
            if (settings.getBoolean("pref_screen_on", false)) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            if (mMapView != null) {
                mMapView.onResume();
                MapZoomLimits.apply(mMapView);
            }
            // The map type key depends on night mode and defaults to 1. Only type 1 turns the data
            // connection back on; other types leave the map's current setting alone.
            if (mMapView != null && settings.getInt(
                    Commons.isNightMode(this) ? "map_type_night"
                            : "map_type",
                    1) == 1) {
                mMapView.setUseDataConnection(true);
            }
            // The location flag is stored in preferences so it survives a pause; onPause drops the
            // overlay, so it is rebuilt here when null and re-enabled only if it is not already
            // active.
            if (settings.getBoolean(KEY_LOCATION_ACTIVE, false)) {
                if (myLocationoverlay == null) {
                    init_mylocation();
                }
                if (!myLocationoverlay.isMyLocationEnabled()) {
                    myLocationoverlay.setLocationEnabled(true);
                    myLocationoverlay.enableMyLocation();
                    myLocationoverlay.enableFollowLocation();
                }
            }
            updatePhoneNavigationControl();
            // Live updates restart only while the device sheet is showing, matching the
            // unconditional stop in onPause.
            if (deviceSelectAdapter != null && deviceSelectBehavior != null
                    && deviceSelectBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                deviceSelectAdapter.startLiveUpdates();
            }
            if (blurView == null || blurView.getVisibility() != View.VISIBLE) {
                showMapControls(true);
            }
            // A visible no-device card means the last list load found nothing. Unless the app is
            // in demo mode without login, the card is hidden and the device list is fetched again
            // on the app executor, with the result going to taskListener.
            CardView nodevicecard = findViewById(R.id.nodevice_card);
            if (nodevicecard.getVisibility() == View.VISIBLE && !isDemoModeWithoutLogin()) {
                nodevicecard.setVisibility(View.INVISIBLE);
                showMainProgress("load_devices");
                Commons.TaskUpdateDevicesList tupdd = new Commons.TaskUpdateDevicesList(this);
                tupdd.delegate = taskListener;
                App_Application.getInstance().getExecutorService().execute(tupdd);
            }
        }
    }

    /**
     * The flag and the null check make repeated resumes register the receiver at most once. If
     * registration throws, the flag stays false, so onPause will not try to unregister.
     */
    private void registerMainReceiver() {
        if (mainReceiverRegistered || intent_filter == null) {
            return;
        }
        try {
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
            ContextCompat.registerReceiver(this, bcreceiver, intent_filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            mainReceiverRegistered = true;
        } catch (RuntimeException issue) {
            Logger.e("RTTViewer_Activity_Main", "Не удалось зарегистрировать приёмник событий приложения", issue, false);
        }
    }

    /**
     * True only between a successful registration and the matching unregister in onPause.
     */
    private boolean mainReceiverRegistered;

    @Override
    public void onPause() {
        // Quick actions and the map controls timer are reset before super.onPause, so no hide or
        // show timer fires on a paused screen.
        if (mapQuickActions != null) mapQuickActions.reset();
        cancelMapControlsTimer();
        if (deviceSelectAdapter != null) deviceSelectAdapter.stopLiveUpdates();
        accountAccessForeground = false;
        Logger.i("RTTViewer_Activity_Main", "onPause", true);
        super.onPause();

        if (zone != null) zone.stopLoad();
        if (myLocationoverlay != null) {
            myLocationoverlay.disableMyLocation();
            myLocationoverlay.disableFollowLocation();
            // The overlay reference is cleared only when it was attached to the map;
            // reloadOnResume then builds a new one.
            if (mMapView.getOverlays().contains(myLocationoverlay)) {
                mMapView.getOverlays().remove(myLocationoverlay);
                myLocationoverlay = null;
            }
        }
        stopPolling();

        // The return-to-tracker timer is cancelled only while pref_return_track is on; otherwise
        // it keeps running through the pause.
        if (return_tracker_timer != null && settings.getBoolean("pref_return_track", false)) {
            return_tracker_timer.cancel();
            return_tracker_timer = null;
        }

        if (mainReceiverRegistered) {
            unregisterReceiver(bcreceiver);
            mainReceiverRegistered = false;
        }

        if (settings.getBoolean("pref_screen_on", false)) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Clearing this lets the next onResume do the full reload.
        oncreate = false;
        if (mMapView != null) mMapView.onPause();
        // Download receiver cleanup is left to Commons, which gets this activity as its context.
        Commons.unregisterDownloadReceiver(this, downloadReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        isStart = false;
    }

    @Override
    protected void onDestroy() {
        // Stops everything that could call back into the activity: timers, live updates, the
        // preference listener and pending handler messages.
        cancelMapControlsTimer();
        if (deviceSelectAdapter != null) deviceSelectAdapter.stopLiveUpdates();
        if (deviceSheetPreferences != null) {
            settings.unregisterOnSharedPreferenceChangeListener(deviceSheetPreferences);
        }
        mHandler.removeCallbacks(refreshDeviceSheet);
        // Stored as false so a new launch does not enable the location overlay on its own.
        settings_editor.putBoolean(KEY_LOCATION_ACTIVE, false);
        settings_editor.apply();
        if (myLocationoverlay != null) {
            myLocationoverlay.disableMyLocation();
            myLocationoverlay.disableFollowLocation();
            myLocationoverlay = null;
        }
        if (mMapView != null) mMapView.onDetach();
        // Passing null removes every pending callback and message on onDevTap, not just one
        // runnable.
        onDevTap.removeCallbacksAndMessages(null);

        // shutdownNow also interrupts running tasks; the executor cannot be reused afterwards.
        executor.shutdownNow();
        AndroidGraphicFactory.clearResourceMemoryCache();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger.e("RTTViewer_Activity_Main", "Low memory on device", true);
        // Only the in-memory tile cache is cleared; both the map and its tile provider are checked
        // for null first.
        if (mMapView != null && mMapView.getTileProvider() != null) {
            mMapView.getTileProvider().clearTileCache();
        }
    }

    private void launchHostingPlatformConnection() {
        hostingOnboardingOpen = true;
        platformLauncher.launch(FirstRunActivity.createIntent(
                this,
                4));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.i("RTTViewer_Activity_Main", "onActivityResult", false);
        firstPositionRequestCount = 1;

        switch (requestCode) {
            case 4:
                if (CustomTools.check_permission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    PathOnOff(1,
                            current_device, R.string.viewer_distance,
                            R.string.viewer_distance_stop, true);
                }
                break;

            case 5:
                if (CustomTools.check_permission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    startLocation();
                }
                break;

            case 3001:
                reloadMapData();
                break;

            case 20005:
                // The tree URI and its path are saved only on the newer storage API with RESULT_OK
                // and a non-empty path. The write-permission check below runs whatever the picker
                // returned.
                if (FileUtils.isNewApiRequired() && resultCode == RESULT_OK) {
                    Uri storageUri = data.getData();
                    if (!FileUtils.writeStorageFolder(this, storageUri, "app_folder_tree")) {
                        CustomTools.ShowToast(this, getString(R.string.param_save_error));
                    } else if (FileUtils.getFullPathFromTreeUri(this, storageUri).length() != 0) {
                        // commit writes synchronously, so both keys are stored before the
                        // permission request can start.
                        settings.edit().putString("app_folder_tree",
                                storageUri.toString()).commit();
                        settings.edit()
                                .putString("pref_app_folder", FileUtils.getFullPathFromTreeUri(getApplicationContext(), storageUri))
                                .commit();
                    }
                }
                if (!Commons.checkWritePermission(this)) {
                    PermissionActivity.startForResult(
                            this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            WriteRequestLauncher);
                }
                break;
        }
    }

    /**
     * Returns false for a null URI or when FileUtils cannot store it. Otherwise it takes lasting
     * read and write permission on the tree, saves the path and, on Android 11 and later, sends
     * the log there.
     */
    private boolean setAppFolder(Uri storageUri) {
        if (storageUri == null)
            return false;

        String path = FileUtils.getFullPathFromTreeUri(getApplicationContext(), storageUri);
        if (!FileUtils.writeStorageFolder(this, storageUri, "app_folder_tree")) {
            CustomTools.ShowToast(this, getString(R.string.param_save_error));
            return false;
        } else {
            getContentResolver().takePersistableUriPermission(storageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            settings_editor.putString("pref_app_folder", path).commit();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Logger.setLogFolder(storageUri);
            }

            // Shares the URI with another folder key that points at the same path but has no tree
            // yet. Example: if pref_map_folder equals path and map_folder_tree is empty,
            // map_folder_tree gets this URI.
            if (settings.getString("pref_map_folder", "").equals(path) && settings.getString("map_folder_tree", "").isEmpty()) {
                settings_editor.putString("map_folder_tree", storageUri.toString()).commit();
            }
            if (settings.getString("pref_mapsforge_folder", "").equals(path) && settings.getString("mapsforge_folder_tree", "").isEmpty()) {
                settings_editor.putString("mapsforge_folder_tree", storageUri.toString()).commit();
            }
        }
        return true;
    }

    /**
     * Follows setAppFolder for the map folder, but takes no persistable permission and does not
     * move the log folder.
     */
    private boolean setMapFolder(Uri storageUri) {
        if (storageUri == null)
            return false;

        String path = FileUtils.getFullPathFromTreeUri(getApplicationContext(), storageUri);
        if (!FileUtils.writeStorageFolder(this, storageUri, "map_folder_tree")) {
            CustomTools.ShowToast(this, getString(R.string.param_save_error));
            return false;
        } else {
            settings_editor.putString("pref_map_folder", path).commit();
            if (settings.getString("pref_app_folder", "").equals(path) && settings.getString("app_folder_tree", "").isEmpty()) {
                settings_editor.putString("app_folder_tree", storageUri.toString()).commit();
            }
            if (settings.getString("pref_mapsforge_folder", "").equals(path) && settings.getString("mapsforge_folder_tree", "").isEmpty()) {
                settings_editor.putString("mapsforge_folder_tree", storageUri.toString()).commit();
            }
        }
        return true;
    }

    /**
     * Follows setMapFolder for the mapsforge folder, sharing the URI with the app and map folder
     * keys when their paths match.
     */
    private boolean setMapsforgeFolder(Uri storageUri) {
        if (storageUri == null)
            return false;

        String path = FileUtils.getFullPathFromTreeUri(getApplicationContext(), storageUri);
        if (!FileUtils.writeStorageFolder(this, storageUri, "mapsforge_folder_tree")) {
            CustomTools.ShowToast(this, getString(R.string.param_save_error));
            return false;
        } else {
            settings_editor.putString("pref_mapsforge_folder", path).commit();
            if (settings.getString("pref_app_folder", "").equals(path) && settings.getString("app_folder_tree", "").isEmpty()) {
                settings_editor.putString("app_folder_tree", storageUri.toString()).commit();
            }
            if (settings.getString("pref_map_folder", "").equals(path) && settings.getString("map_folder_tree", "").isEmpty()) {
                settings_editor.putString("map_folder_tree", storageUri.toString()).commit();
            }
        }
        return true;
    }

    private void reloadMapData() {
        reloadMapData(true);
    }

    /**
     * Saves zoom, center and any zone being resized, removes the old MapView, builds a new one,
     * then restores the saved view once the new map has processed its queue.
     */
    private void reloadMapData(boolean startLoadDeviceList) {
        final double savedZoom = mMapView != null ? mMapView.getZoomLevelDouble() : 0.0d;
        final IGeoPoint savedCenter = mMapView != null ? mMapView.getMapCenter() : null;
        int activeZoneId = 0;
        // The zone is found by reference against the four polygon fields, giving slot 1 to 4; 0
        // means no zone is being resized.
        if (isResizeZone && paint != null && paint.getGeoZone() != null) {
            Polygon activeZone = paint.getGeoZone();
            if (activeZone == geoZone1) activeZoneId = 1;
            else if (activeZone == geoZone2) activeZoneId = 2;
            else if (activeZone == geoZone3) activeZoneId = 3;
            else if (activeZone == geoZone4) activeZoneId = 4;
        }
        final int rebindZoneId = activeZoneId;
        // The rectangle is copied before the old view is removed, while paint still refers to the
        // old polygon.
        final GeoPoint[] savedRectangle = rebindZoneId != 0 ? paint.snapshotRectangle() : null;

        FrameLayout viewer = findViewById(R.id.viewer_mapview);
        if (mMapView != null) {
            viewer.removeView(mMapView);
            mMapView = null;
        }
        if (errorCard != null) errorCard.setVisibility(View.GONE);
        findViewById(R.id.nodevice_card).setVisibility(View.GONE);
        // The device list loads after the rebuild only when the caller asks for it and
        // setStartParams returns false.
        boolean loadDevicesAfterCreate = startLoadDeviceList && !setStartParams();

        init_map();
        createActivity(loadDevicesAfterCreate);
        // The saved slot number selects the polygon now held in that field after init_map and
        // createActivity, and paint is moved onto it.
        if (rebindZoneId != 0) {
            Polygon replacement = rebindZoneId == 1 ? geoZone1
                    : rebindZoneId == 2 ? geoZone2
                    : rebindZoneId == 3 ? geoZone3 : geoZone4;
            paint.rebindGeoZone(replacement);
        }
        // The path is redrawn only if it was active and the view model still has a stop location
        // and a point type other than -1.
        if (path_activated && trackerPathViewModel.getStopLocation() != null
                && trackerPathViewModel.getPointType() != -1) {
            DrawPathToDevice(trackerPathViewModel.getStopLocation(),
                    trackerPathViewModel.getPointType(),
                    trackerPathViewModel.getPathMode());
        }
        if (mMapView != null && mMapController != null) {
            final IGeoPoint centerForRestore = savedCenter;
            final GeoPoint[] rectangleForRestore = savedRectangle;
            final MapView restoreTarget = mMapView;
            final MapController controller = mMapController;
            // Restore the previous view only if the map was not recreated again meanwhile
            restoreTarget.post(() -> {
                if (mMapView != restoreTarget) return;
                // A saved zoom of 0.0 means there was no map before; in that case the map centers
                // on the current device if one is known.
                if (savedZoom != 0.0d && centerForRestore != null) {
                    controller.setZoom(savedZoom);
                    controller.setCenter(centerForRestore);
                } else if (current_device != null) {
                    controller.setCenter(current_device);
                }
                // The rectangle is restored at once if the new map has already been laid out, or
                // otherwise after its first layout. The map must still be current and zone
                // resizing still active at that point.
                if (rectangleForRestore != null) {
                    Runnable restoreRectangle = () -> {
                        if (mMapView == restoreTarget && isResizeZone && paint != null) {
                            paint.restoreRectangle(rectangleForRestore);
                        }
                    };
                    if (restoreTarget.isLayoutOccurred()) {
                        restoreRectangle.run();
                    } else {
                        restoreTarget.addOnFirstLayoutListener((v, left, top, right, bottom) ->
                                restoreTarget.post(restoreRectangle));
                    }
                }
            });
        }
    }

    /**
     * Shorthand for getBalance(false).
     */
    private void getBalance() {
        getBalance(false);
    }
}
