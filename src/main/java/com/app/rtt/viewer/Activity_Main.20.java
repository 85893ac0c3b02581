/*
 * Activity that shows trackers and static objects on an osmdroid map, lets the user step through
 * trackers, and draws a road route or a straight line from the phone's location to a chosen
 * tracker (type 1) or static object (type 2). The selected tracker's code lives in
 * SharedPreferences under "pref_current_multiple_device", and most methods read it there instead
 * of keeping a field. A route starts or stops through PathOnOff, which toggles through
 * setInternalPath; that calls DrawPathToDevice, which hands off to trackerPathViewModel.getOsmPath
 * for road routes or to getLinePath for a straight line. path_activated, routeDeviceCode and
 * routeDevicePosition hold the route state that these methods share. Closing a route can schedule
 * a timer that returns the view to the tracked object.
 */
package com.app.rtt.viewer;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.deivcefragments.Tracker;
import com.app.rtt.deivcefragments.telemetry.TrackerTelemetry;
import com.app.rtt.location.TrackerPathViewModel;
import com.app.rtt.maps.routing.RouteViewport;
import com.app.rtt.statobjects.StatObjectsViewModel;
import com.app.rtt.viewer.adapters.TopParamsAdapter;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polyline;

public class Activity_Main extends AppCompatActivity implements  ThreadComplete,
        IRegisterReceiver, CheckLoginTaskComplete, TopParamsAdapter.OnItemClickListener {
    private MapView mMapView;
    private MapController mMapController;

    private Overlay_MyLocation myLocationoverlay;
    private Overlay_DevicePoint my_overlay;
    private TrackerPathViewModel trackerPathViewModel;

    private MaterialCardView infoDialog;
    private TextView text_distanse;
    private TextView goTrackerTitle;
    private View goDeviceButton;

    private SharedPreferences settings;
    private SharedPreferences.Editor settings_editor;

    /**
     * Device list used to look up a display name by hide code when coordinates go to an external
     * map app.
     */
    private ArrayList<Commons.DeviceInfo> devices;
    private StatObjectsViewModel statObjectsViewModel;

    /**
     * Polyline for the straight-line path; getLinePath and DrawPathToDevice skip drawing while it
     * is null.
     */
    private Polyline mPathOverlay;

    /**
     * Tracker code the active type-1 route was built for, or empty for a type-2 route;
     * DrawPathToDevice compares it with the current device to see whether the selection has
     * changed.
     */
    private String routeDeviceCode;
    /**
     * Last known position of the routed tracker, kept so the route can still be drawn when
     * telemetry has no current position.
     */
    private GeoPoint routeDevicePosition;
    private GeoPoint current_device;
    /**
     * Target of the last static-object (type 2) route, reused when the progress dialog's cancel
     * button toggles the route.
     */
    private GeoPoint current_statobj;

    /**
     * Set when the map should follow the selected tracker, and cleared when a route starts.
     */
    private boolean center_on_device;
    private boolean alreadyPressed;
    /**
     * True while a route or line is shown; DrawPathToDevice returns at once when it is false.
     */
    private boolean path_activated;
    /**
     * Progress dialog held while a road route loads; null means none is showing, so only one is
     * created at a time.
     */
    private ProgressDialog pd;

    /**
     * Pending task that brings the view back to the object after a route closes; it is cancelled
     * whenever a route starts or is closed again.
     */
    private Timer return_tracker_timer;
    private String KEY_LOCATION_ACTIVE;

    /**
     * Zooms the map, with animation, to the rectangle that spans every entry of bbox with numeric
     * "lat" and "lon". Entries that fail to parse are logged and skipped, so at least one valid
     * entry is needed. Example: (10,20) and (12,25) give corners (12,25), (12,20), (10,25) and
     * (10,20).
     */
    private void SpanToBoundingBox(JSONArray bbox) {
        // Sentinels start at opposite extremes, so the first valid entry sets both the min and the
        // max of each axis.
        float MinLat = Float.MAX_VALUE,MaxLat = -Float.MAX_VALUE,MinLon = Float.MAX_VALUE,MaxLon = -Float.MAX_VALUE;
        float lat,lon;
        JSONObject jObject;

        for (int i=0;i<bbox.length();i++){
            try {
                jObject = bbox.getJSONObject(i);
                lat = (float) jObject.getDouble("lat");
                lon = (float) jObject.getDouble("lon");
                MaxLat = Math.max(lat, MaxLat);
                MinLat = Math.min(lat, MinLat);
                MaxLon = Math.max(lon, MaxLon);
                MinLon = Math.min(lon, MinLon);
            } catch (JSONException e) {
                Logger.e("RTTViewer_Activity_Main","",e,false);
            }
        }

        List<GeoPoint>  geoPoints=new ArrayList<>();

        // The four corners of the min/max rectangle; BoundingBox.fromGeoPoints builds the box from
        // them.
        GeoPoint pntA = new GeoPoint(MaxLat,MaxLon);
        GeoPoint pntB = new GeoPoint(MaxLat,MinLon);
        GeoPoint pntC = new GeoPoint(MinLat,MaxLon);
        GeoPoint pntD = new GeoPoint(MinLat,MinLon);

        geoPoints.add(pntA);
        geoPoints.add(pntB);
        geoPoints.add(pntC);
        geoPoints.add(pntD);

        BoundingBox boundingBox;
        boundingBox = BoundingBox.fromGeoPoints(geoPoints);
        mMapView.zoomToBoundingBox(boundingBox,true);
        mMapView.invalidate();
    }

    /**
     * Returns the stored tracker code, or an empty string when no tracker has been chosen.
     */
    private String getCurrentDevice() {
        String current_device = settings.getString("pref_current_multiple_device", "");
        Logger.v("RTTViewer_Activity_Main","Current device is " + current_device,false);
        return current_device;
    }

    /**
     * Stores the device's hide code as the current device and refreshes the top parameters. It
     * does nothing when the editor or the argument is null.
     */
    private void setCurrentDevice(Commons.DeviceInfo deviceInfo) {
        if (settings_editor!=null && deviceInfo != null) {
            settings_editor.putString("pref_current_multiple_device", deviceInfo.GetHideCode());
            // commit is synchronous, so the read-back just below already sees the new value.
            settings_editor.commit();
            updateTopParams(deviceInfo.GetHideCode());
            String dev = settings.getString("pref_current_multiple_device", "");
            Logger.v("RTTViewer_Activity_Main","Current device is " + dev,false);
        }
    }

    /**
     * Same as the DeviceInfo overload, keyed by the tracker's code.
     */
    private void setCurrentDevice(Tracker tracker) {
        if (settings_editor!=null && tracker != null) {
            settings_editor.putString("pref_current_multiple_device", tracker.getCode());
            settings_editor.commit();
            updateTopParams(tracker.getCode());
            String dev = settings.getString("pref_current_multiple_device", "");
            Logger.v("RTTViewer_Activity_Main","Current device is " + dev,false);
        }
    }

    /**
     * Returns the code of the next ITEM tracker after code_str, or the previous one when
     * next_previouse is not 0, wrapping around the list. Non-ITEM entries are skipped. An unknown
     * code always moves forward from index -1, which gives the first ITEM. Example: with 5 entries
     * and the current one at index 2, forward visits 3,4,0,1,2 and backward visits 1,0,4,3,2. If
     * the current entry is the only ITEM, its own code comes back on the last step. An empty list
     * gives "".
     */
    private String FindDeviceByCode(String code_str, int next_previouse) { //0 - next, else previouse
        String ret_connect="";
        int i;

        ArrayList<Tracker> trackers = createTrakersList();
        if (trackers.isEmpty()) return ret_connect;

        // next keeps -1 (step backward) unless the branch below switches it to 1.
        int current=-1,next=-1;
        for (i = 0; i < trackers.size(); i++) {
            Tracker tracker = trackers.get(i);
            if (tracker.getItemType()!= Tracker.ItemType.ITEM) continue;
            if (code_str.equals(tracker.getCode())) {
                current=i;
            }
        }

        if (current<0 || next_previouse==0)
        {
            next = 1;
        }

        for (i=1;i<=trackers.size();i++) {
            // Adding trackers.size() keeps the index non-negative in both directions, because
            // i*next never goes below -size.
            Tracker tracker = trackers.get((current +i*next + trackers.size()) % trackers.size());
            if (tracker.getItemType()!= Tracker.ItemType.ITEM) continue;
            ret_connect=tracker.getCode();
            break;
        }

        return ret_connect;
    }

    /**
     * Removes map markers of type 2 whose static object is linked to a tracker other than the
     * current one. Static objects with no tracker code stay visible. It does nothing when static
     * objects are hidden or not loaded yet.
     */
    private void setStatObjectsVisibily() {
        if (!isStatObjectShow() || statObjectsViewModel.getStatObjectsLiveData().getValue() == null) {
            return;
        }

        String hide_code;
        List<StatObjectsViewModel.StatObject> statObjects=statObjectsViewModel.getStatObjectsLiveData().getValue().getStatObjects();
        int type;

        for (int i=0;i<my_overlay.size();i++){
            OverlayItem_Marker item = my_overlay.getItem(i);
            if (item.GetItemType()!=2){
                continue;
            }
            hide_code=item.GetHideCode();
            for (StatObjectsViewModel.StatObject statobject : statObjects) {
                statobject.setShow(true);
                type = statobject.getType();
                if (type != 2)
                    continue;
                // Overlay items and static objects are matched by comparing the item's hide code
                // with the object's numeric id as text.
                if (hide_code.equals(String.valueOf(statobject.getId()))) {
                    String code = getTrackerCode(statobject);
                    if (!code.isEmpty() && !getCurrentDevice().equals(code)) {
                        my_overlay.remove_item(i);
                        statobject.setShow(false);
                    }
                }
            }
        }
    }

    /**
     * Returns the object's code, falling back to its ident when the code is empty. The result is
     * empty only when both are empty.
     */
    private String getTrackerCode(StatObjectsViewModel.StatObject st) {
        String code = st.getCode();
        if (code.isEmpty() && !st.getIdent().isEmpty()) {
            code = st.getIdent();
        }
        return code;
    }

    /**
     * Moves the selection to the next (0) or previous tracker, saves it, centers the map on it,
     * and refreshes the top parameters and any route to it. Following the phone's location is
     * switched off so the map stays on the tracker. Geozones reload even when no tracker was
     * found.
     */
    private void IterateDevices(int next_previous) {
        String device_code = "";
        GeoPoint geoPoint;

        normalizeSelectedDevices();

        device_code =  FindDeviceByCode(settings.getString("pref_current_multiple_device", ""), next_previous);

        if (!device_code.equals("")) {
            settings_editor.putString("pref_current_multiple_device", device_code);
            settings_editor.commit();

            geoPoint = getDevicePosition(device_code);
            if (geoPoint != null) {
                // Centering is posted with a 10 ms delay, while current_device and
                // center_on_device are set right away.
                try { new Handler().postDelayed(() -> {
                    mMapController.setCenter(geoPoint);
                    mMapController.animateTo(geoPoint);
                }, 10L);
                    current_device=geoPoint;
                    center_on_device=true;
                } catch (NullPointerException ex) { Logger.e("RTTViewer_Activity_Main","",ex,false); }
            } else {
                // With no known position, the map keeps centering on the device once it reports
                // one, but no route is redrawn.
                current_device = null;
                center_on_device = true;
            }

            updateTopParams(device_code);

            try {
                // Redraws only when the device has a position and is_followed_object_changed
                // reports no change for type 1. DrawPathToDevice itself returns at once unless a
                // route is active.
                if (current_device!=null && !is_followed_object_changed(1,current_device))
                    DrawPathToDevice(current_device, 1, trackerPathViewModel.getPathMode());
            } catch (NullPointerException ex) { Logger.e("RTTViewer_Activity_Main","",ex,false); }

            if (myLocationoverlay != null) {
                myLocationoverlay.setLocationEnabled(false);
                myLocationoverlay.disableFollowLocation();
                settings_editor.putBoolean(KEY_LOCATION_ACTIVE, false);
                settings_editor.apply();
            }
        }
        reloadGeozones();
    }

    /**
     * Position of the stored current tracker, or whatever getDevicePosition returns for an empty
     * code.
     */
    private GeoPoint GetCurrentDevicePosition() {
        String code = settings.getString("pref_current_multiple_device", "");
        return getDevicePosition(code);
    }

    /**
     * Telemetry position for the code, using that device's model; it can be null, and callers
     * check for that.
     */
    private GeoPoint getDevicePosition(String device_code) {
        return TrackerTelemetry.position(this, device_code, getDeviceModelByCode(device_code));
    }

    /**
     * Shows the straight-line distance from the phone's location to end_pnt in kilometres, rounded
     * up to one decimal. Example: 1234 m gives 1.234 km, shown as 1.3. If either point is unknown,
     * the label is left as it was.
     */
    private void CalculateDistance(GeoPoint end_pnt) {
        GeoPoint pnt = null;
        if (myLocationoverlay != null) {
            pnt = myLocationoverlay.getMyLocation();
        }

        if (pnt==null || end_pnt == null) {
            return;
        }
        float[] results = new float[1];

        try {
            Location.distanceBetween(pnt.getLatitude(), pnt.getLongitude(),
                    end_pnt.getLatitude(), end_pnt.getLongitude(), results);

            float d = results[0]/1000;

            BigDecimal bd = new BigDecimal(d).setScale(1, RoundingMode.UP);
            d = bd.floatValue();

            text_distanse.setVisibility(View.VISIBLE);

            text_distanse.setText(getString(R.string.viewer_distance_title) + " " + String.valueOf(d) + " "
                    + getString(R.string.viewer_km));

        }
        catch (NullPointerException ex){ Logger.e("RTTViewer_Activity_Main","",ex,false); }
    }

    /**
     * Draws the path for the active route. type 1 targets the current tracker, and the passed
     * end_pnt is replaced by that tracker's position. type 2 uses end_pnt as given. pathMode 0
     * asks the view model for a road route when there is a network connection or cached road data,
     * and otherwise falls back to a straight line. Any other mode draws a straight line.
     */
    private void DrawPathToDevice(GeoPoint end_pnt, int type, int pathMode) {
        if (!path_activated) return;

        if (type == 1) {
            String deviceCode = getCurrentDevice();
            // A different current tracker means the old route is stale: it is cleared and hidden,
            // the new code is recorded, and the first-path flag makes the viewport fit again once
            // the new path is drawn.
            if (!deviceCode.equals(routeDeviceCode)) {
                clearOsmRoute();
                if (mPathOverlay != null)  mPathOverlay.setVisible(false);
                routeDeviceCode = deviceCode;
                trackerPathViewModel.setFirstPath(true);
                text_distanse.setText(R.string.load_tracker_path);
                text_distanse.setVisibility(View.VISIBLE);
            }
            // Reuse the last known route position when the device has no current position
            GeoPoint devicePoint = getDevicePosition(routeDeviceCode);
            if (devicePoint != null) {
                routeDevicePosition = devicePoint;
            }
            // With no position now and none remembered, the user is told the tracker has no
            // position and nothing is drawn.
            end_pnt = routeDevicePosition;
            if (end_pnt == null) {
                text_distanse.setText(R.string.tracker_choice_no_position);
                text_distanse.setVisibility(View.VISIBLE);
                if (mMapView != null) mMapView.invalidate();
                return;
            }
        }

        if (mPathOverlay == null || myLocationoverlay == null || end_pnt == null) return;

        Logger.i("RTTViewer_Activity_Main","DrawPathToDevice. Current mode = "+pathMode,true);

        myLocationoverlay.SetPath(true);
        myLocationoverlay.SetType(type);
        trackerPathViewModel.setPointType(type);

        GeoPoint pnt = myLocationoverlay.getMyLocation();
        // Until the phone has a fix, only a waiting message is shown, and a later call draws the
        // route.
        if (pnt == null) {
            text_distanse.setText(R.string.route_waiting_for_location);
            text_distanse.setVisibility(View.VISIBLE);
            return;
        }

        if (pathMode == 0) {
            if (CustomTools.haveNetworkConnection(getApplicationContext(), "RTTViewer_Activity_Main")) {
                trackerPathViewModel.getOsmPath(pnt, end_pnt);
            } else if (trackerPathViewModel.getRoadData().getValue() != null) {
                trackerPathViewModel.getOsmPath(pnt, end_pnt);
            } else {
                getLinePath(end_pnt, type, pnt);
            }
        } else {
            getLinePath(end_pnt, type, pnt);
        }
    }

    /**
     * Draws a two-point polyline from the phone's location pnt to end_pnt and saves both ends in
     * the view model. Colour and width come from preferences, with the overlay's current values as
     * defaults. The distance label is updated too. The viewport fits both points only for the
     * first path of a route, so later redraws don't move the map.
     */
    private void getLinePath(GeoPoint end_pnt, int type, GeoPoint pnt) {
        if (path_activated && end_pnt!=null && pnt!=null && mPathOverlay!=null && myLocationoverlay!=null) {
            try {
                List<GeoPoint> waypoints = new ArrayList<>();
                waypoints.add(pnt);
                waypoints.add(end_pnt);
                trackerPathViewModel.setStartLocation(pnt);
                trackerPathViewModel.setStopLocation(end_pnt);
                mPathOverlay.setPoints(waypoints);
                mPathOverlay.setColor(settings.getInt("path_color", mPathOverlay.getColor()));
                mPathOverlay.setWidth(settings.getInt("path_width", Math.round(mPathOverlay.getWidth())));
                CalculateDistance(end_pnt);

                myLocationoverlay.SetPath(true);
                myLocationoverlay.SetType(type);

                mPathOverlay.setVisible(true);
                mMapView.invalidate();

                if (trackerPathViewModel.isFirstPath()) {
                    trackerPathViewModel.setFirstPath(false);
                    RouteViewport.fit(mMapView, null, pnt, end_pnt);
                }
            } catch (NullPointerException ex) {
                Logger.i("RTTViewer_Activity_Main", "DrawPathToDevice:" + ex.getMessage(), true);
            }
        }
    }

    /**
     * Entry point for starting or stopping a route to end_pnt. A second press for the same
     * followed object goes to setInternalPath, which turns the route off. Otherwise, when
     * reselect_type is set, a dialog offers road route (0), straight line (1) or an external map
     * app (2). Without reselect_type, the route starts directly with the path mode already set.
     */
    private void PathOnOff(int type, GeoPoint end_pnt, int res_str_start, int res_str_stop, boolean reselect_type) {
        // With no target and no active route, there is nothing to draw or close.
        if (end_pnt == null && !path_activated) {
            CustomTools.ShowToast(getApplicationContext(),getString(R.string.error_no_load_data));
            return;
        }

        // The location overlay is created on demand, and the user is told when that fails.
        if (myLocationoverlay == null) init_mylocation();
        if (myLocationoverlay == null) {
            CustomTools.ShowToast(this, getString(R.string.viewer_not_location));
            return;
        }

        if(path_activated && !is_followed_object_changed(type, end_pnt)) {
            setInternalPath(type,end_pnt,res_str_start,res_str_stop);
            return;
        }

        if (reselect_type) {
            String[] vars = {
                    getString(R.string.app_route_message),
                    getString(R.string.app_line_message),
                    getString(R.string.ext_app_message)
            };
            MaterialAlertDialogBuilder alertbuilder = new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.create_route_title);

            alertbuilder.setItems(vars, (dialog, which) -> {
                // Any route that is already active is torn down first, so picking an option always
                // starts fresh.
                if (path_activated) {
                    path_activated = false;

                    if (mPathOverlay != null && myLocationoverlay != null) {

                        myLocationoverlay.SetPath(false);
                        mPathOverlay.setVisible(false);
                        myLocationoverlay.SetType(0);
                        myLocationoverlay.disableFollowLocation();

                        clearOsmRoute();
                        mMapView.invalidate();
                    }
                }

                if (infoDialog !=null && infoDialog.getVisibility() ==View.VISIBLE && !alreadyPressed) {
                    hideAnimationInfoDialog();
                }

                if (type == 2) {
                    if (goTrackerTitle!=null) goTrackerTitle.setText(R.string.viewer_distance);
                    current_statobj = end_pnt;
                }

                // Road and line routes both set the first-path flag, so the viewport fits the new
                // path. The progress dialog is only shown for a road route that can be fetched
                // online.
                if (which==0 || which==1) {
                    trackerPathViewModel.setFirstPath(true);
                    if (which==0) {
                        if (CustomTools.haveNetworkConnection(getApplicationContext(), "RTTViewer_Activity_Main")) {
                            showLoadRouteProgressDialog();
                        }
                        trackerPathViewModel.setPathMode(0);
                    } else {
                        trackerPathViewModel.setPathMode(1);
                    }
                    setInternalPath(type,end_pnt,res_str_start,res_str_stop);
                } else if (which==2) {
                    // К навигации
                    String deviceName = "";
                    // Finds the current tracker's display name, where the last match wins. A
                    // generic no-name string is used when none is found.
                    String currentCode = getCurrentDevice();
                    if (devices!=null) {
                        for (Commons.DeviceInfo deviceInfo : devices) {
                            if (deviceInfo.GetHideCode().equals(currentCode)) {
                                deviceName = deviceInfo.GetDeviceName();
                            }
                        }
                    }
                    if (deviceName.isEmpty()) {
                        deviceName = getString(R.string.signalling_without_name);
                    }

                    Commons.sendCoordsToMap(this, deviceName, end_pnt.getLatitude(), end_pnt.getLongitude());
                }
            });
            alertbuilder.show();
        } else {
            if (CustomTools.haveNetworkConnection(getApplicationContext(), "RTTViewer_Activity_Main")) {
                showLoadRouteProgressDialog();
            }
            setInternalPath(type,end_pnt,res_str_start,res_str_stop);
        }
    }

    /**
     * Shows the non-cancelable loading dialog once. Its button calls PathOnOff again with
     * reselect_type false for the same target: routeDevicePosition for trackers, current_statobj
     * for type 2, and type 1 when there is no location overlay. While that route is active for the
     * same object, this takes the toggle-off branch.
     */
    private void showLoadRouteProgressDialog() {
        if (pd == null) {
            pd = new ProgressDialog(this);
            pd.setCancelable(false);
            pd.setMessage(getString(R.string.load_tracker_path));
            pd.setButton(ProgressDialog.BUTTON_POSITIVE, getString(R.string.cancel), (dialog, which) -> {
                int type = 1;
                if (myLocationoverlay != null) {
                    type = myLocationoverlay.GetType();
                }
                GeoPoint point = type == 2 ? current_statobj : routeDevicePosition;
                int message = R.string.viewer_distance;
                int message_stop = R.string.viewer_distance_stop;
                PathOnOff(type, point, message, message_stop, false);
                hideLoadRouteProgressDialog();
            });
            pd.show();
        }
    }

    /**
     * Dismisses the dialog and clears the field, so the next show builds a new one.
     */
    private void hideLoadRouteProgressDialog() {
        if (pd != null) {
            pd.dismiss();
            pd = null;
        }
    }

    /**
     * Toggles the route. If a route is active for the same object, it is closed. Location tracking
     * is switched off and saved as off under KEY_LOCATION_ACTIVE, and a return-to-object timer may
     * be scheduled. Otherwise location is enabled if needed, the route target is recorded,
     * path_activated is set and the path is drawn.
     */
    private void setInternalPath(int type,GeoPoint end_pnt,int res_str_start,int res_str_stop) {
        if (myLocationoverlay == null) init_mylocation();
        if (myLocationoverlay == null) return;

        if (path_activated && !is_followed_object_changed(type, end_pnt)) {
            Logger.i("RTTViewer_Activity_Main", "path_activated", false);

            path_activated = false;
            text_distanse.setText("");
            text_distanse.setVisibility(View.GONE);

            if (myLocationoverlay != null) {
                myLocationoverlay.SetPath(false);
                mPathOverlay.setVisible(false);
                myLocationoverlay.SetType(0);

                myLocationoverlay.setLocationEnabled(false);
                myLocationoverlay.disableFollowLocation();

                settings_editor.putBoolean(KEY_LOCATION_ACTIVE, false);
                settings_editor.apply();

                myLocationoverlay.disableMyLocation();

                updatePhoneNavigationControl();

                if (return_tracker_timer != null) {
                    return_tracker_timer.cancel();
                    return_tracker_timer = null;
                }

                // The delay comes from "pref_return_time" in seconds. A non-numeric value keeps 20
                // and a value of zero or less becomes 20, so "45" schedules ReturnToObject after
                // 45000 ms.
                if (settings.getBoolean("pref_return_track", false)) {                              // Return to the object after the configured delay
                    int time = 20;
                    try {
                        time = Integer.valueOf(settings.getString("pref_return_time", "20"));
                    } catch (NumberFormatException e) {}

                    if (return_tracker_timer == null) {
                        return_tracker_timer = new Timer();
                        if (time <= 0) time = 20;
                        return_tracker_timer.schedule(new ReturnToObject(), time * 1000);
                    }
                }
            }

            clearOsmRoute();
            mMapView.invalidate();

            if (goTrackerTitle!=null) goTrackerTitle.setText(R.string.viewer_distance);

            // Re-enables the go-to-device button for static-object routes.
            if (type == 2) {
                goDeviceButton.setEnabled(true);
                goDeviceButton.setAlpha(1f);
            }

        } else {
            Logger.i("RTTViewer_Activity_Main", "!path_activated", false);

            try {
                if (!myLocationoverlay.isMyLocationEnabled()) {
                    myLocationoverlay.setLocationEnabled(true);
                    // If location can't be enabled, the loading dialog is closed and no route
                    // state changes.
                    if (!myLocationoverlay.enableMyLocation()) {
                        hideLoadRouteProgressDialog();
                        CustomTools.ShowToast(this, getString(R.string.viewer_not_location));
                        return;
                    }
                    myLocationoverlay.enableFollowLocation();
                    updatePhoneNavigationControl();

                    settings_editor.putBoolean(KEY_LOCATION_ACTIVE, true);
                    settings_editor.apply();

                    // Adds the location overlay only once, so a second start doesn't stack
                    // duplicates.
                    if (!mMapView.getOverlays().contains(myLocationoverlay)) {
                        mMapView.getOverlays().add(myLocationoverlay);
                    }
                }

                myLocationoverlay.SetType(type);

                // Cancels a pending return-to-object task, so the map doesn't jump away while a
                // route is shown.
                if (return_tracker_timer != null) {
                    return_tracker_timer.cancel();
                    return_tracker_timer = null;
                }
            } catch (NullPointerException ex) { Logger.e("RTTViewer_Activity_Main", "", ex, false); }

            try {
                // Only tracker routes remember the device code and position; a type-2 route leaves
                // both empty, so DrawPathToDevice's tracker checks don't apply to it.
                String deviceCode = type == 1 ? getCurrentDevice() : "";
                routeDeviceCode = deviceCode;
                routeDevicePosition = type == 1 ? end_pnt : null;
                path_activated = true;
                // Stops following the tracker so the map stays on the route view.
                center_on_device = false;

                DrawPathToDevice(end_pnt, type, trackerPathViewModel.getPathMode());
                if (goTrackerTitle!=null) goTrackerTitle.setText(R.string.cancel_go_tracker);
            } catch (NullPointerException ex) {
                CustomTools.ShowToast(this, getString(R.string.viewer_not_location));
                Logger.e("RTTViewer_Activity_Main", "", ex, true);
            }
        }
    }
}
