/*
 * Part of the map viewer screen. It draws stationary-object markers into the device-point overlay
 * and opens an info dialog for one object, which can start or stop following it. It shows map
 * controls and the bottom navigation and hides them again after a timeout, and it loads geozones
 * and requests telemetry for the selected devices. GetMultipleDevicesPosition calls loadGeozone,
 * which picks either the view-model load or loadZoneWithoutDraw. showMapControls restarts the hide
 * countdown through cancelMapControlsTimer and then setZoomTime. path_activated, the location
 * overlay's type and current_statobj together describe what is being followed now, and both
 * is_followed_object_changed and the info dialog read them.
 */
package com.app.rtt.viewer;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.Geofences.GeoZone;
import com.app.rtt.deivcefragments.DeviceRecyclerAdapter;
import com.app.rtt.deivcefragments.telemetry.TrackerTelemetry;
import com.app.rtt.location.TrackerPathViewModel;
import com.app.rtt.maps.controls.MapQuickActions;
import com.app.rtt.maps.controls.MapScreenLayout;
import com.app.rtt.statobjects.StatObjectsViewModel;
import com.app.rtt.viewer.adapters.TopParamsAdapter;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.lib.constants.Connection;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * The activity is also the delegate of the login confirm thread started in
 * GetMultipleDevicesPosition (CheckLoginTaskComplete). It implements osmdroid's IRegisterReceiver
 * and listens for clicks on the top parameters list.
 */
public class Activity_Main extends AppCompatActivity implements ThreadComplete,
        IRegisterReceiver,
        CheckLoginTaskComplete,
        TopParamsAdapter.OnItemClickListener {

    /**
     * True while follow mode is on. The location overlay's GetType() then tells which kind of
     * target is followed.
     */
    private boolean path_activated = false;

    private Overlay_MyLocation myLocationoverlay;

    /**
     * Holds the map markers. Stationary-object markers are OverlayItem_Marker items of item type
     * 2: showStatObjects adds them and clearStatObjects removes them.
     */
    private Overlay_DevicePoint my_overlay;

    // Type 2 is the stationary object type
    private boolean is_followed_object_changed(int type, GeoPoint pnt) {
        // Tells whether following pnt of the given type differs from what is followed now. The
        // branches are checked in order. With no overlay the result is just path_activated. A null
        // pnt gives false. A different type while active gives true. While active on type 2, a
        // point other than current_statobj gives true. Example: following type 2 at point A, a
        // request for point B gives true, and a request for A falls through to false.
        if (myLocationoverlay == null) {
            return path_activated;
        } else if (pnt == null) {
            return false;
        } else if (myLocationoverlay.GetType() != type && path_activated) {
            return true;
        } else if (myLocationoverlay.GetType() == 2) {
            if (path_activated) {
                // A null current_statobj counts as a change, so equals is never called on null
                // here.
                if (current_statobj == null || !current_statobj.equals(pnt))
                    return true;
            }
        }
        return false;
    }


    private BottomNavigationView bottomNavigation;


    /**
     * One-shot timer that hides the map controls. Null means no countdown is pending, and
     * setZoomTime only schedules a new one while it is null.
     */
    private Timer zoom_timer;
    /**
     * Geozone loading in loadGeozone and loadZoneWithoutDraw is skipped unless both this sheet and
     * quickZoneBehavior are STATE_HIDDEN.
     */
    private BottomSheetBehavior<CardView> createZoneBehavior;

    private BottomSheetBehavior<CardView> quickZoneBehavior;

    /**
     * Compared by identity with trackerPathViewModel.getLaunchedDialog() to decide whether the
     * zone list UI must be refreshed after a server load.
     */
    private BottomSheetBehavior<CardView> zoneBottomMenuBehavior;

    private int login_approved;


    private DeviceRecyclerAdapter deviceSelectAdapter;

    private StatObjectsViewModel statObjectsViewModel;

    private TrackerPathViewModel trackerPathViewModel;

    /**
     * Set to true only when a server zone load reports result 1 while isStart is true.
     */
    private boolean geozoneLoaded;

    /**
     * While true the rotate button is hidden, the location controls and bottom navigation are not
     * shown again, and geozone loading is skipped.
     */
    private boolean isResizeZone;

    private boolean isStart;

    /**
     * Shared list that is locked on itself. loadGeozone copies it under that lock before reading
     * it.
     */
    private ArrayList<Commons.DeviceInfo> devices;

    private MapQuickActions mapQuickActions;

    private MapScreenLayout mapScreenLayout;

    private Connection.Account account;

    private ProgressBar bmpProgress;

    private View findme;

    private View goDeviceButton;

    private View layerButton;

    /**
     * Holds pref_hide_time, pref_hide_gezone and the stored login credentials used by the methods
     * below.
     */
    private SharedPreferences settings;

    private GeoZone zone;

    private ConstraintLayout zoom_layout;

    /**
     * Maps the screen size class to a stroke width: small gives 3, normal 4, large 6, xlarge 8,
     * and an undefined size falls back to 3. Example: a screenLayout whose size bits equal
     * SCREENLAYOUT_SIZE_LARGE gives 6.
     */
    private int GetStrokeWidth() {
        if ((this.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_NORMAL)
            return 4;
        else if ((this.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_SMALL)
            return 3;
        else if ((this.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_LARGE)
            return 6;
        else if ((this.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_XLARGE)
            return 8;
        else
            return 3;
    }

    /**
     * Adds a marker for each stationary object. A locally stored PNG icon is loaded, falls back to
     * the default drawable, and is tinted with the object's colour. When no local file exists and
     * the network is up, only a download is requested and no marker is added in this pass.
     * Offline, the marker uses obj_icon as it stands (the default drawable at the start) with no
     * tint applied in that branch.
     */
    private void showStatObjects() {
        Logger.d("RTTViewer_Activity_Main", "Show stat objects.", false);
        String device;
        // Nothing is drawn unless stationary objects are enabled for display and the live data
        // already holds a value.
        if (isStatObjectShow() && statObjectsViewModel.getStatObjectsLiveData().getValue() != null) {
            List<StatObjectsViewModel.StatObject> statObjects = statObjectsViewModel.getStatObjectsLiveData().getValue().getStatObjects();
            if (statObjects != null) {
                Drawable obj_icon = getResources().getDrawable(R.drawable.stat_obj_default);
                for (StatObjectsViewModel.StatObject statObject : statObjects) {
                    int color = Color.BLACK;
                    // Only "red", "blue" and "green" are recognised. Any other name keeps black.
                    switch (statObject.getColor()) {
                        case "red":
                            color = Color.RED;
                            break;
                        case "blue":
                            color = Color.BLUE;
                            break;
                        case "green":
                            color = Color.GREEN;
                            break;
                    }
                    // The local icon file name is the icon id followed by ".png".
                    File file = StatObjectsViewModel.getImageFromPng(this,
                            statObject.getIconId() + ".png");
                    if (file != null) {
                        obj_icon = CustomTools.get_drawable_from_path(this,
                                file.getAbsolutePath());
                        if (obj_icon == null)
                            obj_icon = getResources().getDrawable(R.drawable.stat_obj_default);
                        // SRC_ATOP paints the colour only over the icon's existing pixels, so its
                        // shape and transparent areas are kept.
                        obj_icon.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_ATOP);
                        GeoPoint geoPoint = new
                                GeoPoint(statObject.getLatitude(),
                                statObject.getLongitude());
                        String snipped = "";
                        String title = statObject.getName();
                        device = String.valueOf(statObject.getId());
                        // Item type 2 and the object id as a string mark this as a
                        // stationary-object marker, and clearStatObjects filters on that type.
                        OverlayItem_Marker item = new OverlayItem_Marker(
                                title, snipped, geoPoint, 2, device);
                        // Centred so the icon sits on the coordinate instead of having its bottom
                        // edge there.
                        item.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                        if (obj_icon != null) {
                            item.setMarker(
                                    obj_icon);
                        }
                        my_overlay.addOverlayItem(item);
                    } else {
                        // No marker is drawn here. The view model is given the icon id, colour and
                        // object id for the download.
                        if (CustomTools.haveNetworkConnection(this, "RTTViewer_Activity_Main")) {
                            statObjectsViewModel.loadImageFromServer(statObject.getIconId(),
                                    statObject.getColor(),
                                    statObject.getId());
                        } else {
                            if (obj_icon == null)
                                obj_icon = getResources().getDrawable(R.drawable.stat_obj_default);
                            GeoPoint geoPoint = new
                                    GeoPoint(statObject.getLatitude(),
                                    statObject.getLongitude());
                            String snipped = "";
                            String title = statObject.getName();
                            device = String.valueOf(statObject.getId());
                            OverlayItem_Marker item = new OverlayItem_Marker(
                                    title, snipped, geoPoint, 2, device);
                            item.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                            if (obj_icon != null) {
                                item.setMarker(
                                        obj_icon);
                            }
                            my_overlay.addOverlayItem(item);
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes all type-2 markers first, then draws only the objects whose compareTo against the
     * argument returns 0, using the same icon and download logic as showStatObjects but with no
     * colour tint. Unlike showStatObjects, it does not check isStatObjectShow.
     */
    public void showOnlySelectedStatObject(StatObjectsViewModel.StatObject statObject) {
        clearStatObjects();
        String device;
        if (statObjectsViewModel.getStatObjectsLiveData().getValue() != null) {
            List<StatObjectsViewModel.StatObject> statObjects = statObjectsViewModel.getStatObjectsLiveData().getValue().getStatObjects();
            if (statObjects != null) {
                Drawable obj_icon = getResources().getDrawable(R.drawable.stat_obj_default);
                for (StatObjectsViewModel.StatObject myStatObject : statObjects) {
                    // Every object that compares equal gets a marker, so more than one can be
                    // drawn.
                    if (myStatObject.compareTo(statObject) == 0) {
                        File file = StatObjectsViewModel.getImageFromPng(this,
                                myStatObject.getIconId() + ".png");
                        if (file != null) {
                            obj_icon = CustomTools.get_drawable_from_path(this,
                                    file.getAbsolutePath());
                            if (obj_icon == null)
                                obj_icon = getResources().getDrawable(R.drawable.stat_obj_default);
                            GeoPoint geoPoint = new
                                    GeoPoint(myStatObject.getLatitude(),
                                    myStatObject.getLongitude());
                            String snipped = "";
                            String title = myStatObject.getName();
                            device = String.valueOf(myStatObject.getId());
                            OverlayItem_Marker item = new OverlayItem_Marker(
                                    title, snipped, geoPoint, 2, device);
                            item.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                            if (obj_icon != null) {
                                item.setMarker(
                                        obj_icon);
                            }
                            my_overlay.addOverlayItem(item);
                        } else {
                            if (CustomTools.haveNetworkConnection(this, "RTTViewer_Activity_Main")) {
                                statObjectsViewModel.loadImageFromServer(myStatObject.getIconId(),
                                        myStatObject.getColor(),
                                        myStatObject.getId());
                            } else {
                                if (obj_icon == null)
                                    obj_icon = getResources().getDrawable(R.drawable.stat_obj_default);
                                GeoPoint geoPoint = new
                                        GeoPoint(myStatObject.getLatitude(),
                                        myStatObject.getLongitude());
                                String snipped = "";
                                String title = myStatObject.getName();
                                device = String.valueOf(myStatObject.getId());
                                OverlayItem_Marker item = new OverlayItem_Marker(
                                        title, snipped, geoPoint, 2, device);
                                item.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                                if (obj_icon != null) {
                                    item.setMarker(
                                            obj_icon);
                                }
                                my_overlay.addOverlayItem(item);
                            }
                        }
                    }
                }
            }
        }
    }

    // Removes every stationary object marker (item type 2) from the overlay
    private void clearStatObjects() {
        // i advances only when nothing was removed, because a removal shifts the next item into
        // slot i. Example: types [2,2,1]: slot 0 is removed twice, then the type-1 item moves i to
        // 1 and the loop ends.
        int i = 0;
        while (i < my_overlay.size()) {
            if (my_overlay.getItem(i).GetItemType() == 2)
                my_overlay.remove_item(i);
            else
                i++;
        }
    }

    /**
     * The stationary point being followed. It is read by is_followed_object_changed and by the
     * info dialog to tell whether the same object is shown.
     */
    private GeoPoint current_statobj;

    /**
     * Shows a panel-themed dialog with the object's name, coordinates and type text. The
     * coordinate strings are parsed into a point for the follow button. A text that does not parse
     * leaves the point null and both values 0, which hides that button. The button label switches
     * to the stop text when this same point is already followed as type 2.
     */
    private void ShowStatObjInfoDlg(String id, String name, String lat, String lon, String type_info) {
        LayoutInflater layoutInflater
                = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        View popupView = layoutInflater.inflate(R.layout.statobj_info, null, false);
        final Dialog dlg = new Dialog(this, android.R.style.Theme_Panel);

        TextView txt = popupView.findViewById(R.id.statobj_name_text);
        txt.setText(name);
        txt = popupView.findViewById(R.id.statobj_text_lat);
        txt.setText(lat);
        txt = popupView.findViewById(R.id.statobj_text_lon);
        txt.setText(lon);
        txt = popupView.findViewById(R.id.statobj_type_text);
        txt.setText(type_info);
        // The dialog is passed along with the id so the profile action has access to it.
        popupView.findViewById(R.id.set_objects_button).setOnClickListener(view -> startStatObjectProfile(id, dlg));
        GeoPoint pnt = null;
        double lt = 0;
        double lng = 0;
        try {
            // A non-numeric string throws NumberFormatException here, which the catch below logs.
            lt = Double.valueOf(lat);
            lng = Double.valueOf(lon);
            pnt = new GeoPoint(lt, lng);
        } catch (NumberFormatException e) {
            Logger.e("RTTViewer_Activity_Main", "", e, false);
        }
        CardView send_card = popupView.findViewById(R.id.send_button_card);
        TextView send_btn = popupView.findViewById(R.id.send_button);
        if (myLocationoverlay != null) {
            if (myLocationoverlay.GetType() == 2 && path_activated && current_statobj.equals(pnt)) {
                Logger.i("RTTViewer_Activity_Main", "window is the same", false);
                send_btn.setText(getString(R.string.objs_follow_text_stop));
            } else Logger.i("RTTViewer_Activity_Main", "window is not the same", false);
        }
        GeoPoint finalPnt = pnt;
        // A value of exactly 0 on either axis also hides the follow card. Example: lat "0.0" with
        // lon "30" leaves lt at 0, so the card is set to GONE.
        if (lt != 0 && lng != 0) {
            send_card.setOnClickListener(view -> {
                dlg.dismiss();
                // Dismisses first, then toggles follow mode for this point as type 2, giving the
                // start and stop label resources.
                PathOnOff(2, finalPnt, R.string.sned_coords_button1, R.string.objs_follow_text_stop, true);
            });
        } else {
            send_card.setVisibility(View.GONE);
        }
        Rect displayRectangle = new Rect();

        // The visible display frame excludes system bars and is used to size the dialog.
        getWindow().getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

        // A transparent window background lets only the inflated layout show.
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dlg.setContentView(popupView);
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(true);
        // The width is 90% of the visible frame, cut to int. Example: 1080 px gives 972 px. The
        // height wraps the content.
        dlg.getWindow().setLayout((int) (displayRectangle.width() * 0.9f), ViewGroup.LayoutParams.WRAP_CONTENT);
        dlg.show();
    }

    /**
     * Does nothing while the quick actions are expanded or before zoom_layout exists. The bottom
     * navigation comes back only outside resize mode and when no fragment tagged "trackfragment"
     * is present.
     */
    private void showMapControls(boolean rest_timer) {
        if (mapQuickActions != null && mapQuickActions.isExpanded()) {
            return;
        }
        if (zoom_layout == null) return;
        zoom_layout.setVisibility(View.VISIBLE);
        findViewById(R.id.btn_rotate_map).setVisibility(isResizeZone ? View.INVISIBLE : View.VISIBLE);

        if (!isResizeZone)
            setLocationControlsVisibility(View.VISIBLE);

        if (layerButton != null) {
            layerButton.setVisibility(View.VISIBLE);
        }
        updateMapControlsLayout();
        if (!isResizeZone) {
            if (bottomNavigation != null
                    && getSupportFragmentManager().findFragmentByTag("trackfragment") == null) {
                showBottomNavigationView(bottomNavigation);
            }
        }
        // Cancelling first is required: setZoomTime schedules only when zoom_timer is null, so
        // without it a pending countdown would not restart.
        if (rest_timer) {
            cancelMapControlsTimer();
            setZoomTime();
        }
    }

    /**
     * A cancelled java.util.Timer cannot schedule again, so the field is cleared and setZoomTime
     * creates a new one.
     */
    private void cancelMapControlsTimer() {
        if (zoom_timer != null) {
            zoom_timer.cancel();
            zoom_timer = null;
        }
    }

    private void setLocationControlsVisibility(int visibility) {
        if (findme != null) findme.setVisibility(visibility);
        if (goDeviceButton != null) goDeviceButton.setVisibility(visibility);
        View rotateButton = findViewById(R.id.btn_rotate_map);
        if (rotateButton != null) rotateButton.setVisibility(visibility);
    }

    /**
     * Acts on the bottomNavigation field. In landscape the map screen layout hides the navigation
     * instead. Otherwise the bar is moved only when fully shown (translation 0). The map's bottom
     * is attached to the parent before the 200 ms slide down, so the map fills the space the bar
     * leaves.
     */
    private void hideBottomNavigationView(BottomNavigationView bottomNav) {
        if (mapQuickActions != null) {
            mapQuickActions.setNavigationVisible(false);
        }
        if (isLandscapeMapLayout() && mapScreenLayout != null) {
            mapScreenLayout.showNavigation(false);
            return;
        }
        if (bottomNavigation.getTranslationY() == 0F) {
            ConstraintLayout layout = findViewById(R.id.constraint_root);
            ConstraintSet set = new ConstraintSet();
            set.clone(layout);
            set.connect(R.id.viewer_mapview, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
            set.applyTo(layout);
            bottomNavigation.animate()
                    .translationY(bottomNavigation.getHeight())
                    .setDuration(200)
                    .start();
        }
    }

    /**
     * The reverse of hideBottomNavigationView. The bar slides back to translation 0, and only when
     * the animation ends is the map's bottom attached to the bar's top, so the map does not shrink
     * before the bar is in place.
     */
    private void showBottomNavigationView(BottomNavigationView bottomNav) {
        if (mapQuickActions != null) {
            mapQuickActions.setNavigationVisible(true);
        }
        if (isLandscapeMapLayout() && mapScreenLayout != null) {
            mapScreenLayout.showNavigation(true);
            if (mapQuickActions != null) {
                mapQuickActions.updateLayout();
            }
            return;
        }
        ConstraintLayout layout = findViewById(R.id.constraint_root);
        bottomNavigation.animate()
                .translationY(0F)
                .setDuration(200)
                .withEndAction(() -> {
                    if (mapQuickActions != null) {
                        mapQuickActions.updateLayout();
                    }
                    // Landscape is checked again at the end of the animation, so a landscape
                    // layout never gets this portrait constraint.
                    if (isLandscapeMapLayout()) return;
                    ConstraintSet set = new ConstraintSet();
                    set.clone(layout);
                    set.connect(R.id.viewer_mapview, ConstraintSet.BOTTOM, R.id.bottom_navigation, ConstraintSet.TOP);
                    set.applyTo(layout);
                })
                .start();
    }

    /**
     * Starts the auto-hide countdown, and never does so in landscape or while the quick actions
     * are expanded, cancelling any pending one instead. The value is in seconds and is multiplied
     * by 1000. A non-positive or unparsable value keeps 5000 ms. Examples: "10" gives 10000 ms,
     * while "0" and "abc" both give 5000. "3000000" overflows int to a negative value, so it also
     * gives 5000.
     */
    private void setZoomTime() {
        if (isLandscapeMapLayout()) {
            this.cancelMapControlsTimer();
            return;
        }
        if (mapQuickActions != null && mapQuickActions.isExpanded()) {
            this.cancelMapControlsTimer();
            return;
        }
        if (zoom_timer == null) {
            // An empty setting is first written back as "5". commit writes it synchronously before
            // the value is read.
            if (settings.getString("pref_hide_time", "").equals("")) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("pref_hide_time", "5");
                editor.commit();
            }
            int hide_timeout = 5000;
            try {
                int timer_time = (Integer.valueOf(settings.
                        getString("pref_hide_time", "5")) * 1000);
                if (timer_time > 0)
                    hide_timeout = timer_time;
            } catch (NumberFormatException e) {
                Logger.e("RTTViewer_Activity_Main", "", e, false);
            }
            zoom_timer = new java.util.Timer();
            // Runs SndTask once after the timeout on the Timer's own background thread, and passes
            // the timer to the task.
            zoom_timer.schedule(new SndTask(zoom_timer), hide_timeout);
        }
    }

    /**
     * conditionCount is 0 only when both zone bottom sheets are hidden. The enabled state comes
     * from the devices entry whose hide code matches the current device: the last match wins, and
     * it stays true when nothing matches. When pref_hide_gezone is false, geozones load through
     * the view model. When it is true (its default), they load through loadZoneWithoutDraw. Both
     * paths also need resize mode off and a non-null zone.
     */
    private void loadGeozone() {
        int conditionCount = 0;
        if (createZoneBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN && quickZoneBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
            conditionCount = 0;
        } else {
            conditionCount = 1;
        }
        ArrayList<Commons.DeviceInfo> data;
        synchronized (devices) {
            // The copy is made under the lock, so the loop below reads a snapshot while other code
            // that locks the same list can keep changing it.
            data = (ArrayList<Commons.DeviceInfo>) devices.clone();
        }
        boolean status = true;
        for (Commons.DeviceInfo item : data) {
            if (item.GetHideCode().equals(getCurrentDevice())) {
                status = item.isEnable();
            }
        }
        if (!settings.getBoolean("pref_hide_gezone", true)) {
            if (conditionCount == 0) {
                if (!isResizeZone) {
                    if (status) {
                        if (zone != null)
                            trackerPathViewModel.loadGeozonesData(getCurrentDevice(), zone);
                    }
                }
            }
        } else {
            if (conditionCount == 0) {
                if (!isResizeZone) {
                    if (status) {
                        if (zone != null)
                            loadZoneWithoutDraw();
                    }
                }
            }
        }
    }

    /**
     * With selected codes and a network connection, it loads geozones and returns the telemetry
     * request result, passing the account country or null when there is no account. Otherwise it
     * returns null. In that case, if login_approved is 3, it starts a login confirmation with the
     * stored credentials and this activity as delegate.
     */
    private String GetMultipleDevicesPosition() {
        String result = null;
        String selected_codes = TrackerTelemetry.selectedCodes(this);
        if (!selected_codes.isEmpty() && CustomTools.haveNetworkConnection(this, "RTTViewer_Activity_Main")) {
            loadGeozone();
            String country = null;
            if (account != null) {
                country = account.getCountry();
            }
            return TrackerTelemetry.request(this, selected_codes, country);
        }
        // Retry the login when the previous attempt ended with result code 3
        if (login_approved == 3) {
            Connection.TaskLoginConfirmThread confirm_task = new
                    Connection.TaskLoginConfirmThread(this);
            confirm_task.delegate = Activity_Main.this;
            confirm_task.setParams(settings.getString("pref_lgt_login", ""),
                    settings.getString("pref_lgt_passwd", "")
            ).start();
        }
        return result;
    }

    /**
     * Checks the sheet and resize conditions again, since callers other than loadGeozone may reach
     * it. It fetches the current device's zone from the server. When the zone bottom menu is the
     * dialog currently launched, the callback refreshes its values and hides the progress bar. It
     * then shows either the zone list or the reason text returned by isZoneManageAvailable.
     */
    private void loadZoneWithoutDraw() {
        if (createZoneBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN
                && quickZoneBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN && !isResizeZone) {
            zone.getZoneFromServer(getCurrentDevice(), loadResult -> {
                if (isStart && loadResult == 1) {
                    geozoneLoaded = true;
                }
                if (trackerPathViewModel.getLaunchedDialog() != null
                        && trackerPathViewModel.getLaunchedDialog() == zoneBottomMenuBehavior) {
                    setBottomZonesValues();
                    if (bmpProgress != null) {
                        bmpProgress.setVisibility(View.GONE);
                    }
                    // The device for this check comes from deviceSelectAdapter. A non-null result
                    // is a message shown in place of the zone list.
                    String unavailableReason = isZoneManageAvailable(deviceSelectAdapter.getCurrentDevice());
                    if (unavailableReason != null) {
                        findViewById(R.id.bmd_zones_layout).setVisibility(View.GONE);
                        findViewById(R.id.sorry_layout).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.sorry_text)).setText(unavailableReason);
                        return;
                    }
                    findViewById(R.id.bmd_zones_layout).setVisibility(View.VISIBLE);
                    findViewById(R.id.sorry_layout).setVisibility(View.GONE);
                }
            });
        }
    }
}
