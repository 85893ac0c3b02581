/*
 * Handles the map screen: switching the selected tracker from two bottom sheets, turning the
 * phone-location overlay and the route line to the tracker on and off, changing tile sources, and
 * showing or clearing tracks. The selected tracker code is written to the
 * "pref_current_multiple_device" preference and later compared with getCurrentDevice(). The field
 * current_device is the selected tracker's map position, and several methods read it to recentre
 * the map. path_activated and myLocationoverlay together decide whether a selection recentres the
 * map or redraws the route. stopLocation also tears down any active route, so turning location off
 * always ends path mode.
 */
package com.app.rtt.viewer;
import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.deivcefragments.DeviceRecyclerAdapter;
import com.app.rtt.deivcefragments.Tracker;
import com.app.rtt.location.TrackerPathViewModel;
import com.app.rtt.maps.MapZoomLimits;
import com.app.rtt.maps.controls.TrackerPositionNotice;
import com.app.rtt.permissions.PermissionActivity;
import com.app.rtt.viewer.adapters.TopParamsAdapter;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import eightbitlab.com.blurview.BlurView;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import org.json.JSONObject;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

/**
 * Its fields are shared state for every handler below, so changing one field, such as
 * path_activated, changes how selection, location and route handling behave.
 */
public class Activity_Main extends AppCompatActivity implements ThreadComplete, IRegisterReceiver,
        CheckLoginTaskComplete, TopParamsAdapter.OnItemClickListener {
    /**
     * Any nonzero value makes clickShowTrackButton show an "option not available" alert instead of
     * toggling tracks.
     */
    private int noTrack = 0;
    /**
     * These two lists are always cleared together with track_info and trackDistances, and
     * selectedTrack goes back to 0 at the same time.
     */
    private final ArrayList<TrackPath.TrackInfo> trackInfoList = new ArrayList<>();
    private final ArrayList<TrackMenuEntry> trackMenuEntries = new ArrayList<>();
    private int selectedTrack = 0;

    /**
     * Set while the route line from the phone to the tracker is shown. stopLocation resets it, and
     * onDeviceItemClick uses it to choose between recentring the map and redrawing the route.
     */
    private boolean path_activated = false;
    private boolean center_on_device = false;
    /**
     * Set to "" by clearOsmRoute. showPathToTracker reads it only when path_activated is true,
     * because the && short-circuits.
     */
    private String routeDeviceCode;

    /**
     * When a route is active and routeDeviceCode is non-empty, showPathToTracker passes this
     * stored position instead of current_device.
     */
    private GeoPoint routeDevicePosition = null;
    private ArrayList<JSONObject> track_info;
    /**
     * Map position of the selected tracker, or null when it has none. Several methods check it for
     * null before centring.
     */
    private GeoPoint current_device;
    private MapView mMapView;
    private MapController mMapController;
    private SharedPreferences settings;
    private SharedPreferences.Editor settings_editor;
    /**
     * Name of a preference key: startLocation stores true under it and stopLocation stores false.
     */
    private String KEY_LOCATION_ACTIVE;

    public final Handler mHandler;

    private ArrayList<Commons.DeviceInfo> devices;
    private View goDeviceButton;
    private View findme;
    private Polyline mPathOverlay;
    /**
     * Cancelled and set to null only when stopLocation ends an active path.
     */
    private Timer return_tracker_timer;
    private Overlay_MyLocation myLocationoverlay;
    private ArrayList<Double> trackDistances;
    private TrackerPathViewModel trackerPathViewModel;

    private BlurView blurView;
    private TextView bmTrackerNameText;
    private ProgressBar bmpProgress;
    private DeviceRecyclerAdapter deviceSelectAdapter;
    private BottomSheetBehavior<CardView> deviceSelectBehavior;
    /**
     * The four geozone polygons have their points cleared before loadGeozone refills them, so
     * zones never pile up on repeat loads.
     */
    private Polygon geoZone1;
    private Polygon geoZone2;
    private Polygon geoZone3;
    private Polygon geoZone4;
    private TextView goTrackerTitle;
    private CardView speedCard;
    private TextView text_distanse;
    private CardView trackOptionsCV;
    private TrackerPositionNotice trackerPositionNotice;
    private BottomSheetBehavior<CardView> zoneBottomMenuBehavior;

    /**
     * Cached from "hide_top_state" by hideTopPanel; showTopPanel acts only on this cached value,
     * not on the stored preference.
     */
    private int topPanelState;

    /**
     * Permission result launcher used when the route is requested; the launcher below serves the
     * find-me button.
     */
    private final ActivityResultLauncher<Intent> AccessFineRequestPathLauncher;

    private final ActivityResultLauncher<Intent> AccessFineRequestLauncher;

    /**
     * The method branches on which bottom sheet launched the dialog, compared by reference. The
     * zone-menu branch always recentres and reloads geozones. The device-select branch returns
     * early when the same tracker is chosen again.
     */
    private void onDeviceItemClick(Tracker tracker) {
        Logger.i("RTTViewer_Activity_Main", "Item.click", false);
        boolean onLine;
        if(trackerPathViewModel.getLaunchedDialog() != null && trackerPathViewModel.getLaunchedDialog() == zoneBottomMenuBehavior) {
            if (tracker != null) {
                onLine = tracker.isEnable();
                bmTrackerNameText.setText(tracker.getTrackName());

                deviceSelectAdapter.setCurrentDevice(tracker.getCode());

                // commit writes synchronously on this thread; the other branch uses apply for the
                // same key.
                settings_editor.putString("pref_current_multiple_device", tracker.getCode());
                settings_editor.commit();

                updateTopParams(tracker.getCode());

                // The position is read after the new code is stored. It may be null, and then the
                // posted recentre below fails into the logged catch.
                current_device = GetCurrentDevicePosition();

                if (!onLine) {
                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.device_deactivate_message));
                }

                // The no-argument Handler posts to the current thread's looper, so centring runs
                // 10 ms later on the UI thread.
                new Handler().postDelayed(() -> {
                    try {
                        mMapController.stopAnimation(false);
                        mMapController.setCenter(current_device);
                        // The path is redrawn only when is_followed_object_changed(1, ...) returns
                        // false, using the view model's path mode.
                        if (!is_followed_object_changed(1, current_device)) {
                            DrawPathToDevice(current_device, 1, trackerPathViewModel.getPathMode());
                        }
                    } catch (NullPointerException e) {
                        Logger.e("RTTViewer_Activity_Main", "", e, false);
                    }


                }, 10);


                if (myLocationoverlay != null) {
                    myLocationoverlay.disableFollowLocation();
                }

                //remove geozones
                geoZone1.getPoints().clear();
                geoZone2.getPoints().clear();
                geoZone3.getPoints().clear();
                geoZone4.getPoints().clear();
                mMapView.invalidate();

                loadGeozone();

            }
            // These steps run even when tracker is null, so choosing nothing still closes the
            // selector and collapses the zone menu.
            if (bmpProgress != null) bmpProgress.setVisibility(View.VISIBLE);
            hideDeviceSelectDialog();
            blurView.setVisibility(View.VISIBLE);

            zoneBottomMenuBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        else if(trackerPathViewModel.getLaunchedDialog() != null && trackerPathViewModel.getLaunchedDialog() == deviceSelectBehavior) {
            if (tracker != null) {
                // Choosing the current tracker again only closes the dialog and leaves the
                // preferences and the map unchanged.
                if (tracker.getCode().equals(getCurrentDevice())) {
                    hideDeviceSelectDialog();
                    initTopSheetBehaviorVisibility();
                    return;
                }
                settings_editor.putString("pref_current_multiple_device", tracker.getCode());
                settings_editor.apply();

                deviceSelectAdapter.setCurrentDevice(tracker.getCode());

                updateTopParams(tracker.getCode());

                final GeoPoint point = GetCurrentDevicePosition();
                current_device = point;
                // Centring on the tracker is wanted only while no route is shown.
                center_on_device = !path_activated;
                if (current_device == null) {
                    // no position for the selected tracker
                    if(trackerPositionNotice == null || !trackerPositionNotice.isShown()) {
                        CustomTools.ShowToast(this, getString(R.string.tracker_choice_no_position));
                    }
                } else {
                    // The code is captured here so the delayed task can tell whether the selection
                    // changed meanwhile. Example: select A, then B within 10 ms; A's task sees B
                    // as current and returns without moving the map.
                    String code = tracker.getCode();
                    mHandler.postDelayed(() -> {
                        // The task can fire after the activity starts finishing, so it checks
                        // first and then re-reads the map fields into locals before using them.
                        if (!isFinishing() && !isDestroyed()) {
                            String expectedCode = code;
                            String currentCode  = getCurrentDevice();
                            if (!expectedCode.equals(currentCode)) {
                                return;
                            }
                            // Map controller
                            MapController controller = mMapController;
                            if (controller == null) {
                                return;
                            }
                            // MapView
                            MapView mapView = mMapView;
                            if (mapView == null) {
                                return;
                            }

                            // With a route shown and overlay type 1, centring is skipped, because
                            // the route redraw below handles the view.
                            if (path_activated && myLocationoverlay != null && myLocationoverlay.GetType() == 1) {
                                return;
                            }
                            controller.stopAnimation(false);
                            controller.setCenter(point);
                            mapView.invalidate();
                        }
                    }, 10);
                }

                // This toast is skipped when there is no position, since the no-position toast was
                // already shown above.
                if (!tracker.isEnable() && current_device != null) {
                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.device_deactivate_message));
                }
                if (myLocationoverlay != null) {
                    myLocationoverlay.disableFollowLocation();
                    if (path_activated) {
                        // update position of line between device and location
                        if (myLocationoverlay.GetType() == 1) {
                            // Redraws the route to the newly selected tracker, using the view
                            // model's path mode.
                            int to_group = trackerPathViewModel.getPathMode();
                            DrawPathToDevice(current_device, 1, to_group);
                        }
                    }
                }

                // Zones are redrawn only if "pref_hide_gezone" is false.
                reloadGeozones();

                hideDeviceSelectDialog();
            }
        }

        // Runs after either branch, and also when the launched dialog matches neither sheet.
        initTopSheetBehaviorVisibility();
    }

    private void reloadGeozones() {
        // The default is true, so with the preference unset no zones are redrawn.
        if (!settings.getBoolean("pref_hide_gezone", true)) {
            //remove geozones
            geoZone1.getPoints().clear();
            geoZone2.getPoints().clear();
            geoZone3.getPoints().clear();
            geoZone4.getPoints().clear();
            mMapView.invalidate();

            //add geozones
            loadGeozone();
        }
    }

    /**
     * The first call enables the overlay and follow mode. Later calls with location already on
     * just recentre on the phone. If init_mylocation leaves the overlay null, nothing happens, not
     * even the preference write.
     */
    private void startLocation() {
        if (myLocationoverlay == null) {
            init_mylocation();
        }

        if (myLocationoverlay != null) {
            if (!myLocationoverlay.isMyLocationEnabled()) {
                myLocationoverlay.setLocationEnabled(true);
                myLocationoverlay.enableMyLocation();
                myLocationoverlay.enableFollowLocation();
                myLocationoverlay.setDrawAccuracyEnabled(true);
                myLocationoverlay.setRotation(false);

                // The contains check keeps the overlay from being added twice when location is
                // enabled again.
                if (!mMapView.getOverlays().contains(myLocationoverlay)) {
                    mMapView.getOverlays().add(myLocationoverlay);
                }
            } else {
                // A failure here is logged, and follow mode is still re-enabled after it.
                try {
                    mMapController.animateTo(myLocationoverlay.getMyLocation());
                    mMapController.setCenter(myLocationoverlay.getMyLocation());
                } catch (NullPointerException e) {
                    Logger.e("RTTViewer_Activity_Main", "RTTViewer_Activity_Main", e, false);
                }
                myLocationoverlay.enableFollowLocation();
                myLocationoverlay.setRotation(false);
            }
            // The map now follows the phone, so selection handling stops treating the tracker as
            // the centre.
            center_on_device = false;
            updatePhoneNavigationControl();

            settings_editor.putBoolean(KEY_LOCATION_ACTIVE, true);
            settings_editor.apply();
        }
    }

    /**
     * Sets up the find-me button as a toggle. updatePhoneNavigationControl runs before the
     * listener is attached, so the button's state is right from the start.
     */
    private void SetButtonFindMyLocation() {

        findme = findViewById(R.id.btn_find_me);
        // enable/disable state before listener
        updatePhoneNavigationControl();

        findme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMapControls(true);

                // A null or disabled overlay means location is off: enable it, or ask for
                // fine-location permission. Otherwise turn it off.
                if(myLocationoverlay == null || !myLocationoverlay.isMyLocationEnabled()) {
                    // if loc disabled -> enable
                    boolean has_permission = CustomTools.check_permission(Activity_Main.this, Manifest.permission.ACCESS_FINE_LOCATION);
                    if (has_permission) {
                        startLocation();
                        return;
                    } else {
                        // The permission result arrives through AccessFineRequestLauncher; this
                        // click does nothing more.
                        PermissionActivity.startForResult(Activity_Main.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}
                                , AccessFineRequestLauncher
                        );
                        return;
                    }
                } else {
                    // loc enabled -> disable
                    stopLocation();
                    return;
                }
            }
        });
    }

    /**
     * Does nothing when the overlay is null. Otherwise it disables location, ends any active
     * route, resets orientation, and recentres on the tracker if it has a position.
     */
    private void stopLocation() {

        if (myLocationoverlay != null) {
            myLocationoverlay.setLocationEnabled(false);
            myLocationoverlay.disableMyLocation();
            myLocationoverlay.disableFollowLocation();
            myLocationoverlay.setDrawAccuracyEnabled(false);
            myLocationoverlay.setRotation(false);

            // The route is torn down only when path mode is active; the distance label goes away
            // and the refresh timer is cancelled.
            if(path_activated && mPathOverlay != null) {
                mPathOverlay.setEnabled(false);
                if (goTrackerTitle != null) {
                    goTrackerTitle.setText(R.string.viewer_distance);
                }
                path_activated = false;

                myLocationoverlay.SetPath(false);
                text_distanse.setVisibility(View.GONE);

                if (return_tracker_timer != null) {
                    return_tracker_timer.cancel();
                    return_tracker_timer = null;
                }
            }
            mMapView.setMapOrientation(0);

            // The overlay is dropped and set to null only when it was on the map; otherwise the
            // reference stays for startLocation to reuse.
            if (mMapView.getOverlays().contains(myLocationoverlay)) {
                mMapView.getOverlays().remove(myLocationoverlay);
                myLocationoverlay = null;
            }
            mMapView.invalidate();

            updatePhoneNavigationControl();

            // The go-to-device button is always re-enabled once location stops.
            goDeviceButton.setEnabled(true);
            goDeviceButton.setAlpha(1.0f);

            settings_editor.putBoolean(KEY_LOCATION_ACTIVE, false);
            settings_editor.apply();

            clearOsmRoute();

            // With location off, the view returns to the tracker and the map's centring flag
            // points back to it.
            if (current_device != null) {
                center_on_device = true;
                mMapController.animateTo(current_device);
                mMapController.setCenter(current_device);

                mMapView.setMapOrientation(0);
            }
        }
    }


    /**
     * Closes the route progress dialog, forgets the route target, and removes every Polyline
     * overlay whose id is "road_path" before resetting the view model's route state.
     */
    private void clearOsmRoute(){
        hideLoadRouteProgressDialog();
        routeDeviceCode = "";
        routeDevicePosition = null;

        //remove route drawn by new method
        for (Overlay overlay : mMapView.getOverlays()) {
            if (overlay != null) {
                if (overlay instanceof Polyline) {
                    Polyline polyline = (Polyline) overlay;
                    if (polyline.getId() != null && polyline.getId().equals("road_path")) {
                        mMapView.getOverlays().remove(overlay);
                    }
                }
            }
        }
        trackerPathViewModel.setFirstPath(false);
        trackerPathViewModel.clearRoute();
    }

    private void showPathToTracker(){
        // When a path is already active, the method goes on without a tracker position, so the
        // route can still be turned off.
        if(!path_activated && current_device == null) {
            CustomTools.ShowToast(this, getString(R.string.tracker_choice_no_position));
            return;
        }
        boolean active = false;
        // At least one device must be checked; an empty device list gets its own toast.
        for (Commons.DeviceInfo device : devices)
            active = active || device.isChecked();
        if (!active) {
            if(devices.size() == 0) {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.device_noactive_toast));
            } else {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.device_noactive_toast1));
            }
            // return if no active devices
            return;
        }

        boolean has_permission = CustomTools.check_permission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (has_permission) {
            // PathOnOff gets the route's stored target when a route is running with a known device
            // code, and otherwise gets the current tracker position.
            PathOnOff(1, path_activated && !routeDeviceCode.isEmpty()?
                            routeDevicePosition:current_device
                    , R.string.viewer_distance, R.string.viewer_distance_stop, true);
        } else {
            PermissionActivity.startForResult(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}
                    , AccessFineRequestPathLauncher);
        }

        // The button is re-enabled on both branches, including while the permission request is
        // pending.
        goDeviceButton.setEnabled(true);
        goDeviceButton.setAlpha(1.0f);
    }


    /**
     * The map code is saved under "map_param" in day mode and "map_param_night" in night mode. The
     * centre is captured before the switch and restored after it, so changing tiles does not move
     * the view.
     */
    private void set_map_tile(int new_map_code, ITileSource new_tile, boolean is_bing) {
        settings_editor.putInt(!Commons.isNightMode(this)?"map_param":"map_param_night", new_map_code);
        settings_editor.commit();

        IGeoPoint map_center = mMapView.getMapCenter();

        // In this branch new_tile is ignored; the ArcGIS satellite source is set through Commons
        // and DPI scaling is turned off.
        if(is_bing) {
            Commons.SetArcGISSatTile(this, mMapView);
            mMapView.setTilesScaledToDpi(false);
        } else {
            Commons.setArcGisLabelsEnabled(mMapView, false);
            // The maximum zoom is taken from the new source before it is installed.
            mMapView.setMaxZoomLevel((double)new_tile.getMaximumZoomLevel());
            mMapView.setTileSource(new_tile);
            // This branch only ever turns DPI scaling on, and only when "pref_hdpi_map" is true.
            if(settings.getBoolean("pref_hdpi_map", false)) mMapView.setTilesScaledToDpi(true);
        }

        if (map_center != null) {
            mMapController.setCenter(map_center);
            mMapController.animateTo(map_center);
        } else {
            if (current_device != null) {
                center_on_device = true;
                mMapController.setCenter(current_device);
            }
        }

        // Zoom limits are applied in a posted task, after the view has processed the source
        // change.
        mMapView.post(() -> MapZoomLimits.apply(mMapView));
        mMapView.invalidate();
    }

    /**
     * Reads "hide_top_state" (default 1) into topPanelState; only when it is 1 does it refresh the
     * panel and store 0.
     */
    private void hideTopPanel() {
        String current_id = settings.getString("pref_current_multiple_device", "");
        topPanelState = settings.getInt("hide_top_state", 1);
        if(topPanelState == 1) {
            updateTopParams(current_id);

            settings_editor.putInt("hide_top_state", 0);
            settings_editor.commit();
        }
    }

    /**
     * Trace: with the stored value 1, hideTopPanel caches 1 and stores 0; this method still sees
     * the cached 1, refreshes and stores 1 again.
     */
    private void showTopPanel() {
        String current_code = settings.getString("pref_current_multiple_device", "");

        if(topPanelState == 1) {
            updateTopParams(current_code);

            settings_editor.putInt("hide_top_state", 1);
            settings_editor.commit();
        }
    }

    private void showAppFolderError() {
        // The positive button has an empty handler, so it only dismisses the dialog.
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.warning_title)
                .setIcon(R.drawable.ic_warning_dialog_material)
                .setMessage(R.string.track_app_error_message)
                .setPositiveButton(R.string.i_agree_button, (dialog, which) -> {
                })
                .show();
    }

    /**
     * Checks run in order: test device, blocked device, noTrack, link validity, link no-track
     * flag, then the link's date window. Only after all of them does the click toggle the track
     * display.
     */
    private void clickShowTrackButton(){
        String current_code = getCurrentDevice();
        boolean is_test = false;
        boolean valid_device = true;
        // The loop does not break, so the last device with a matching code wins. With no match,
        // is_test stays false and valid_device stays true.
        for(Commons.DeviceInfo device:devices) {
            if(device.GetHideCode().equals(current_code)) {
                is_test = device.getTestDevice()==1;
                valid_device = device.isEnable();
            }
        }
        if(is_test) {
            CustomTools.ShowToast(getApplicationContext(), getString(R.string.test_tracker_deny));
            return;
        }

        if (!valid_device) {
            CustomTools.ShowToast(getApplicationContext(), getString(R.string.block_device_text));
            return;
        }
        if (noTrack != 0) {
            Commons.showAlertDialog(this, getString(R.string.option_not_available));
            return;
        }

        // This local shadows the GeoPoint field current_device within this method.
        Commons.DeviceInfo current_device = null;
        for (Commons.DeviceInfo device : devices) {
            if (device.GetHideCode().equals(getCurrentDevice())) {
                current_device = device;
            }
        }

        if (current_device != null) {
            if(current_device.getLink() != null) {
                // Both bounds are in milliseconds, and 0 means unset or unparseable and skips that
                // bound. Example: start 0, stop 5000, now 6000 gives date_val false.
                long starttime = parseStringDate(current_device.getLink().getStart());
                long stopetime = parseStringDate(current_device.getLink().getStop());
                long cur_time = System.currentTimeMillis();
                boolean date_val = true;
                if (starttime != 0 && cur_time < starttime) {
                    date_val = false;
                }
                if (stopetime != 0 && cur_time > stopetime) {
                    date_val = false;
                }
                // Validity is checked before the date window, so an invalid link shows the
                // validity toast even when its dates are also out of range.
                if (!current_device.getLink().isValid()) {
                    CustomTools.ShowToast(this, getString(R.string.track_free_tracker_error_valid));
                    return;
                }
                if (current_device.getLink().getNotrack() == 1) {
                    CustomTools.ShowToast(this, getString(R.string.track_free_tracker_error_notrack));
                    return;
                }
                if (!date_val) {
                    CustomTools.ShowToast(this, getString(R.string.track_free_tracker_error_date));
                    return;
                }
            }
        }

       // Track visibility is judged from the track options card. Clearing here repeats
       // clearTracks, except that it neither calls initTopSheetBehaviorVisibility nor closes info
       // windows.
       if (isTrackShown()) {
            TrackPath.clearPaths(mMapView);
            speedCard.setVisibility(View.GONE);
            hideInfoFragment();
            showTrackOptions(false);
            if (track_info != null) {
                track_info.clear();
            }
            trackDistances.clear();
            trackInfoList.clear();
            trackMenuEntries.clear();
            selectedTrack = 0;
       } else {
            showTrack(null);
        }
    }

    private boolean isTrackShown() {
        return trackOptionsCV != null
                && trackOptionsCV.getVisibility() == View.VISIBLE;
    }

    /**
     * Removes the track paths from the map, resets all track lists and the selection, then
     * refreshes the top sheet and closes the map's info windows.
     */
    private void clearTracks() {
        TrackPath.clearPaths(mMapView);
        speedCard.setVisibility(View.GONE);
        hideInfoFragment();
        showTrackOptions(false);
        if (track_info != null) {
            track_info.clear();
        }
        trackDistances.clear();
        trackInfoList.clear();
        trackMenuEntries.clear();
        selectedTrack = 0;
        initTopSheetBehaviorVisibility();
        InfoWindow.closeAllInfoWindowsOn(mMapView);
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" in the default time zone into epoch milliseconds. A value
     * containing "0000-00-00" returns 0, and a parse failure is logged and also returns 0. Callers
     * treat 0 as "no bound".
     */
    public static long parseStringDate(String date) {// 2018-10-30 13:00:00
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (date.contains("0000-00-00"))
            return 0;
        Date str_date = null;
        try {
            str_date = df.parse(date);
        } catch (ParseException e) {
            Logger.e("RTTViewer_Activity_Main", "Error of parsing operator date", true);
        }

        if (str_date != null) {
            return str_date.getTime();
        } else {
            return 0;
        }
    }

}
