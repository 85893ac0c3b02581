/*
 * Runs the map screen's zone menus and builds its grouped device list. A popup for each zone
 * position (1 to 4) lets the user view, create, edit, delete or toggle a rectangular zone. Each
 * action updates the shared GeoZone model, the matching Polygon overlay on the MapView and, when
 * the info card is visible, its text fields, then saves settings for the current device. Deleting
 * and toggling run only when a network connection is reported. The device list is built in two
 * passes: getDeviceGroup derives group headers from SharedPreferences and the devices list, then
 * createTrakersList appends each header's items and drops groups that end up empty.
 */
package com.app.rtt.viewer;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.Geofences.GeoZone;
import com.app.rtt.deivcefragments.Tracker;
import com.app.rtt.deivcefragments.TrackerLinkFragment;
import com.app.rtt.location.TrackerPathViewModel;
import com.app.rtt.viewer.adapters.TopParamsAdapter;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.customtools.CustomTools;

import eightbitlab.com.blurview.BlurView;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Polygon;

/**
 * Activity hosting the map, the zone menus and the device groups; it also receives
 * thread-completion, receiver-registration, login-check and top-parameter click callbacks through
 * the interfaces it implements.
 */
public class Activity_Main extends AppCompatActivity implements ThreadComplete, IRegisterReceiver, CheckLoginTaskComplete, TopParamsAdapter.OnItemClickListener{

    /**
     * Records which dialog is currently launched; the zone menu compares it by identity with
     * zoneBottomMenuBehavior to decide how to close open panels before moving the map.
     */
    private TrackerPathViewModel trackerPathViewModel;
    private SharedPreferences settings;
    private SharedPreferences.Editor settings_editor;
    /**
     * Latest device positions; zone deletion scans it for the entry whose code equals
     * getCurrentDevice() to pick the alarm-zone value passed to saveZone. The field is final, so
     * the list object itself is never replaced.
     */
    private final ArrayList<DeviceModel> deviceModels = new ArrayList<>();
    /**
     * Zone model for the current device; positions 1 to 4 map to its numbered getters and setters,
     * and throughout showItemMenu an alarm flag of 1 is treated as enabled and 2 as disabled.
     */
    private GeoZone zone;
    private TrackPath.TrackParams trackParams;
    /**
     * Device entries used to build groups; getDeviceGroup rewrites the group id of some of them in
     * place, and createTrakersList returns an empty list when this is null or empty.
     */
    private ArrayList<Commons.DeviceInfo> devices;
    /**
     * Overlays for zone positions 1 to 4; clearing the point list hides a zone without removing
     * the overlay, and setPoints with four corners draws it again.
     */
    private Polygon geoZone1;
    private Polygon geoZone2;
    private Polygon geoZone3;
    private Polygon geoZone4;
    private MapView mMapView;
    private BlurView blurView;
    /**
     * Info card whose visibility decides whether its per-zone text fields are reset after a
     * deletion and whether it is hidden before the map moves.
     */
    private MaterialCardView infoDialog;
    /**
     * Zone bottom sheet; the menu compares it by reference with
     * trackerPathViewModel.getLaunchedDialog() to tell whether the sheet is the dialog currently
     * open.
     */
    private BottomSheetBehavior<CardView> zoneBottomMenuBehavior;
    /**
     * When true, the info card is left open even while visible; every close path in showItemMenu
     * checks it before calling hideAnimationInfoDialog.
     */
    private boolean alreadyPressed;

    /**
     * Builds and shows the popup for one zone position after the tariff check. An existing zone
     * gets item ids 0 view, 1 edit, 2 delete, 3 toggle; otherwise only id 0 create. requests holds
     * the same labels in the same order, so the click handler tells view from create by index 0
     * and turn-off from turn-on by index 3.
     */
    private void showItemMenu(final int position, View itemView) {
        // A locked position shows the restriction notice and no menu at all.
        if (isZoneLockedByTariff(position)) {
            showZoneTariffRestriction();
            return;
        }
        ArrayList<String> requests = new ArrayList<>();

        GeoZone.ZoneD zone_data = null;
        int turn_on_dis = 0;

        // Only positions 1 to 4 select a zone; any other value leaves zone_data null and
        // turn_on_dis 0, which yields the create-only menu.
        if (position == 1) {
            zone_data = zone.getZone1();
            turn_on_dis = zone.getAlarmZoneOn1();
            zone.getZoneName1();
        }
        if (position == 2) {
            zone_data = zone.getZone2();
            turn_on_dis = zone.getAlarmZoneOn2();
            zone.getZoneName2();
        }
        if (position == 3) {
            zone_data = zone.getZone3();
            turn_on_dis = zone.getAlarmZoneOn3();
            zone.getZoneName3();
        }
        if (position == 4) {
            zone_data = zone.getZone4();
            turn_on_dis = zone.getAlarmZoneOn4();
            zone.getZoneName4();
        }

        // A zone counts as existing only when its data is present and reports available; otherwise
        // create is the single entry.
        if (zone_data != null && zone_data.isAvailabe()) {
            requests.add(getString(R.string.zone_view));
            requests.add(getString(R.string.zone_edit));
            requests.add(getString(R.string.zone_delete));
            if (turn_on_dis == 1) {
                requests.add(getString(R.string.zone_turnoff));
            } else {
                requests.add(getString(R.string.zone_turnon));
            }
        } else {
            requests.add(getString(R.string.zone_create));
        }

        final PopupMenu popup = new PopupMenu(this, itemView);

        // Must branch on the same condition as the requests list above, because item ids are
        // matched against indexes of that list in the click handler.
        if (zone_data != null && zone_data.isAvailabe()) {
            Commons.setPopupImage(this, popup.getMenu().add(0, 0, 0, getString(R.string.zone_view)),
                    R.drawable.ic_map, getResources().getColor(R.color.colorPrimaryGreen));
            Commons.setPopupImage(this, popup.getMenu().add(0, 1, 0, getString(R.string.zone_edit)),
                    R.drawable.ic_edit, getResources().getColor(R.color.colorPrimaryGreen));
            Commons.setPopupImage(this, popup.getMenu().add(0, 2, 0, getString(R.string.zone_delete)),
                    R.drawable.ic_delete_black_24dp, getResources().getColor(R.color.colorPrimaryGreen));
            if (turn_on_dis == 1) {
                Commons.setPopupImage(this, popup.getMenu().add(0, 3, 0, getString(R.string.zone_turnoff)),
                        R.drawable.ic_tracker_on_off, getResources().getColor(R.color.colorPrimaryGreen));
            } else {
                Commons.setPopupImage(this, popup.getMenu().add(0, 3, 0, getString(R.string.zone_turnon)),
                        R.drawable.ic_tracker_on_off, getResources().getColor(R.color.colorPrimaryGreen));
            }
        } else {
            Commons.setPopupImage(this, popup.getMenu().add(0, 0, 0, getString(R.string.zone_create)),
                    R.drawable.ic_create_black_24dp, getResources().getColor(R.color.colorPrimaryGreen));
        }
        Commons.showPopupWithIcons(popup);

        // Copies into effectively final locals so the click lambda can capture them.
        final int local_turn_on_dis = turn_on_dis;
        final GeoZone.ZoneD final_zone_data = zone_data;
        popup.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == 0) {
                if (requests.get(0).equals(getString(R.string.zone_view))) {
                    // Viewing works only for an enabled zone (flag 1): it clears the hide-geozone
                    // preference, reloads overlays, and 400 ms later zooms to the zone. A disabled
                    // zone gets a warning toast instead.
                    if (local_turn_on_dis == 1) {
                        settings_editor.putBoolean("pref_hide_gezone", false).commit();
                        loadGeozone();
                        // new Handler() binds to the current thread's looper, the UI thread on
                        // which menu clicks arrive, so the delayed zoom also runs there.
                        new Handler().postDelayed(() -> {
                            // The margin is 10% of each span, added to left and bottom and
                            // subtracted from right and top. With left 50.0 and right 49.0, v is
                            // 0.1, so that axis of the box runs from 50.1 to 48.9.
                            double v = Math.abs(final_zone_data.getLeft()-final_zone_data.getRight())*0.1;
                            double vl = Math.abs(final_zone_data.getTop()-final_zone_data.getBottom())*0.1;
                            final BoundingBox boundingBox = new BoundingBox(final_zone_data.getLeft() + v, final_zone_data.getBottom() + vl, final_zone_data.getRight() - v, final_zone_data.getTop() - vl);
                            mMapView.post(() -> mMapView.zoomToBoundingBox(boundingBox, true));

                        }, 400);

                        // Closes whichever panel is open: the zone sheet if it is the launched
                        // dialog, otherwise the info card unless alreadyPressed.
                        if (trackerPathViewModel.getLaunchedDialog() != null && trackerPathViewModel.getLaunchedDialog() == zoneBottomMenuBehavior) {
                            closeZoneBottomMenuDialog();
                        } else if (infoDialog.getVisibility() == View.VISIBLE && !alreadyPressed) {
                            hideAnimationInfoDialog();
                        }
                        initTopSheetBehaviorVisibility();
                    } else {
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.zone_disable_warning));
                    }
                } else if (requests.get(0).equals(getString(R.string.zone_create))) {
                    if (trackerPathViewModel.getLaunchedDialog() != null && trackerPathViewModel.getLaunchedDialog() == zoneBottomMenuBehavior) {
                        closeZoneBottomMenuDialog();
                    } else if (infoDialog.getVisibility() == View.VISIBLE && !alreadyPressed) {
                        hideAnimationInfoDialog();
                    }
                    // The create dialog opens 400 ms after the close calls above, not in the same
                    // step.
                    new Handler().postDelayed(() -> createZoneDialog(position), 400);
                }


            }

            // Edit hides the zone sheet directly (blur off, launched dialog cleared, sheet hidden)
            // instead of calling closeZoneBottomMenuDialog. Because the launched dialog becomes
            // null, the sheet refresh at the end of the handler is skipped for this item.
            if (item.getItemId() == 1) {
                if (trackerPathViewModel.getLaunchedDialog() != null && trackerPathViewModel.getLaunchedDialog() == zoneBottomMenuBehavior) {
                    blurView.setVisibility(View.GONE);
                    trackerPathViewModel.setLaunchedDialog(null);
                    zoneBottomMenuBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                } else if (infoDialog.getVisibility() == View.VISIBLE && !alreadyPressed) {
                    hideAnimationInfoDialog();
                }
                double v = Math.abs(final_zone_data.getLeft()-final_zone_data.getRight())*0.1;
                double vl = Math.abs(final_zone_data.getTop()-final_zone_data.getBottom())*0.1;
                final BoundingBox boundingBox = new BoundingBox(final_zone_data.getLeft()+v, final_zone_data.getBottom()+vl, final_zone_data.getRight()-v, final_zone_data.getTop()-vl);
                // Converts the screen's corner pixels to geo points so the zone edges can be
                // compared with the visible area.
                Projection pj = mMapView.getProjection();
                Rect screenRect = pj.getScreenRect();//get screen size
                IGeoPoint leftp = pj.fromPixels(screenRect.left, screenRect.top);//top-left as geopoint
                IGeoPoint rightp = pj.fromPixels(screenRect.right, screenRect.bottom);//bottom-right as geopoint
                // The empty branch means no zoom. The map zooms to the padded box only when at
                // least one of these four comparisons between zone edges and corner coordinates
                // fails.
                if (final_zone_data.getLeft() < leftp.getLatitude() &&
                        final_zone_data.getRight()  > rightp.getLatitude() &&
                        final_zone_data.getBottom() < rightp.getLongitude() &&
                        final_zone_data.getTop()   > leftp.getLongitude()) {}
                else {
                    mMapView.post(() -> mMapView.zoomToBoundingBox(boundingBox, true));
                }

                // The edit dialog opens 400 ms after the panel changes and any zoom posted above.
                new Handler().postDelayed(() -> createZoneDialog(position), 400);
            }

            // Delete asks for confirmation, showing the zone's current name; choosing No changes
            // nothing.
            if (item.getItemId() == 2) {
                String del_zone_name = "";
                if (position == 1) {
                    del_zone_name = zone.getZoneName1();
                }
                if (position == 2) {
                    del_zone_name = zone.getZoneName2();
                }
                if (position == 3) {
                    del_zone_name = zone.getZoneName3();
                }
                if (position == 4) {
                    del_zone_name = zone.getZoneName4();
                }
                MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(this);
                alertDialogBuilder.setTitle(R.string.delete_zone_title)
                        .setMessage(getString(R.string.zone_will_deleted_meesage, del_zone_name))
                        .setPositiveButton(R.string.yes, (di, which) -> {
                            // Deletion runs only with a network connection; otherwise a toast is
                            // shown and the zone is left untouched.
                            if (CustomTools.haveNetworkConnection(getApplicationContext(), "RTTViewer_Activity_Main")) {
                                // alarmzone starts at 1 and becomes 2 when the current device's
                                // position passes all four comparisons against the zone edges;
                                // this value is what saveZone receives.
                                int alarmzone = 1;
                                for (DeviceModel deviceModel : deviceModels) {
                                    if (deviceModel.getCode().equals(getCurrentDevice())) {
                                        if (deviceModel.getLatitude() > final_zone_data.getRight() &&
                                                deviceModel.getLatitude() < final_zone_data.getLeft() &&
                                                deviceModel.getLongitude() < final_zone_data.getBottom() &&
                                                deviceModel.getLongitude() > final_zone_data.getTop()) {
                                            alarmzone = 2;
                                        }
                                    }
                                }
                                // Zeroes the coordinates of the shared ZoneD object in place, so
                                // the zone model already holds the reset values when saveZone and
                                // saveAllSettings run.
                                final_zone_data.set(0.0, 0.0, 0.0, 0.0);
                                String zoneName = "";
                                // Resets the position's name to its default colour label and its
                                // alarm flag to 2 (disabled).
                                if (position == 1) {
                                    zoneName = getString(R.string.zone_green);
                                    zone.setZoneName1(zoneName);
                                    zone.setAlarmZoneOn1(2);
                                }
                                if (position == 2) {
                                    zoneName = getString(R.string.zone_red);
                                    zone.setZoneName2(zoneName);
                                    zone.setAlarmZoneOn2(2);
                                }
                                if (position == 3) {
                                    zoneName = getString(R.string.zone_blue);
                                    zone.setZoneName3(zoneName);
                                    zone.setAlarmZoneOn3(2);
                                }
                                if (position == 4) {
                                    zoneName = getString(R.string.zone_yellow);
                                    zone.setZoneName4(zoneName);
                                    zone.setAlarmZoneOn4(2);
                                }
                                // Saves this position's zone first, then all settings; both calls
                                // use getCurrentDevice().
                                zone.saveZone(getCurrentDevice(), position, alarmzone, final_zone_data, zoneName);
                                zone.saveAllSettings(getCurrentDevice());
                                // Clears the overlay points and, only if the info card is visible,
                                // resets that position's three fields.
                                if (position == 1) {
                                    geoZone1.getPoints().clear();
                                    if (infoDialog.getVisibility() == View.VISIBLE) {
                                        ((TextView) getWindow().findViewById(R.id.zone_name_text)).setText(getString(R.string.zone_not_create));
                                        ((TextView) getWindow().findViewById(R.id.zone_enable_text)).setText("-");
                                        ((TextView) getWindow().findViewById(R.id.zone_alert_text)).setText("-");
                                    }
                                }
                                if (position == 2) {
                                    geoZone2.getPoints().clear();
                                    if (infoDialog.getVisibility() == View.VISIBLE) {
                                        ((TextView) getWindow().findViewById(R.id.zone_name_text2)).setText(getString(R.string.zone_not_create));
                                        ((TextView) getWindow().findViewById(R.id.zone_enable_text2)).setText("-");
                                        ((TextView) getWindow().findViewById(R.id.zone_alert_text2)).setText("-");
                                    }
                                }
                                if (position == 3) {
                                    geoZone3.getPoints().clear();
                                    if (infoDialog.getVisibility() == View.VISIBLE) {
                                        ((TextView) getWindow().findViewById(R.id.zone_name_text3)).setText(getString(R.string.zone_not_create));
                                        ((TextView) getWindow().findViewById(R.id.zone_enable_text3)).setText("-");
                                        ((TextView) getWindow().findViewById(R.id.zone_alert_text3)).setText("-");
                                    }
                                }
                                if (position == 4) {
                                    geoZone4.getPoints().clear();
                                    if (infoDialog.getVisibility() == View.VISIBLE) {
                                        ((TextView) getWindow().findViewById(R.id.zone_name_text4)).setText(getString(R.string.zone_not_create));
                                        ((TextView) getWindow().findViewById(R.id.zone_enable_text4)).setText("-");
                                        ((TextView) getWindow().findViewById(R.id.zone_alert_text4)).setText("-");
                                    }
                                }
                                // Forces a redraw so the cleared overlay disappears at once.
                                mMapView.invalidate();
                                CustomTools.ShowToast(getApplicationContext(), getString(R.string.zone_deleted));
                            } else {
                                CustomTools.ShowToast(getApplicationContext(), getString(R.string.zone_oninet));
                            }

                        })
                        .setNegativeButton(R.string.no, null).show();
            }

            // Toggling needs a network connection. Index 3 of requests tells whether the menu
            // offered turn-off (zone was enabled) or turn-on.
            if (item.getItemId() == 3) {
                if (CustomTools.haveNetworkConnection(getApplicationContext(), "RTTViewer_Activity_Main")) {
                    if (requests.get(3).equals(getString(R.string.zone_turnoff))) {
                        // Turning off sets flag 2 and empties the overlay; the card's enabled text
                        // is updated without checking the card's visibility.
                        if (position == 1) {
                            zone.setAlarmZoneOn1(2);
                            geoZone1.getPoints().clear();
                            ((TextView) getWindow().findViewById(R.id.zone_enable_text)).setText(getString(R.string.zone_disabled));
                        }
                        if (position == 2) {
                            zone.setAlarmZoneOn2(2);
                            geoZone2.getPoints().clear();
                            ((TextView) getWindow().findViewById(R.id.zone_enable_text2)).setText(getString(R.string.zone_disabled));
                        }
                        if (position == 3) {
                            zone.setAlarmZoneOn3(2);
                            geoZone3.getPoints().clear();
                            ((TextView) getWindow().findViewById(R.id.zone_enable_text3)).setText(getString(R.string.zone_disabled));
                        }
                        if (position == 4) {
                            zone.setAlarmZoneOn4(2);
                            geoZone4.getPoints().clear();
                            ((TextView) getWindow().findViewById(R.id.zone_enable_text4)).setText(getString(R.string.zone_disabled));
                        }
                    } else {
                        // Turning on sets flag 1 and rebuilds the rectangle as four GeoPoints.
                        // Left and right serve as latitude and top and bottom as longitude, with
                        // corners in the order left-top, right-top, right-bottom, left-bottom.
                        if (position == 1) {
                            zone.setAlarmZoneOn1(1);
                            // Only position 1 checks that its zone is present and available before
                            // rebuilding points; positions 2 to 4 read their zone directly.
                            if (zone.getZone1() != null) {
                                if (zone.getZone1().isAvailabe()) {
                                    ArrayList<GeoPoint> xy = new ArrayList<>();
                                    xy.add(new GeoPoint(zone.getZone1().getLeft(), zone.getZone1().getTop()));
                                    xy.add(new GeoPoint(zone.getZone1().getRight(), zone.getZone1().getTop()));
                                    xy.add(new GeoPoint(zone.getZone1().getRight(), zone.getZone1().getBottom()));
                                    xy.add(new GeoPoint(zone.getZone1().getLeft(), zone.getZone1().getBottom()));
                                    geoZone1.setPoints(xy);
                                    geoZone1.setTitle(zone.getZoneName1());
                                }
                            }
                            ((TextView) getWindow().findViewById(R.id.zone_enable_text)).setText(getString(R.string.zone_enabled));
                        }
                        if (position == 2) {
                            zone.setAlarmZoneOn2(1);
                            ArrayList<GeoPoint> xy = new ArrayList<>();
                            xy.add(new GeoPoint(zone.getZone2().getLeft(), zone.getZone2().getTop()));
                            xy.add(new GeoPoint(zone.getZone2().getRight(), zone.getZone2().getTop()));
                            xy.add(new GeoPoint(zone.getZone2().getRight(), zone.getZone2().getBottom()));
                            xy.add(new GeoPoint(zone.getZone2().getLeft(), zone.getZone2().getBottom()));
                            geoZone2.setPoints(xy);
                            geoZone2.setTitle(zone.getZoneName2());
                            ((TextView) getWindow().findViewById(R.id.zone_enable_text2)).setText(getString(R.string.zone_enabled));
                        }
                        if (position == 3) {
                            zone.setAlarmZoneOn3(1);
                            ArrayList<GeoPoint> xy = new ArrayList<>();
                            xy.add(new GeoPoint(zone.getZone3().getLeft(), zone.getZone3().getTop()));
                            xy.add(new GeoPoint(zone.getZone3().getRight(), zone.getZone3().getTop()));
                            xy.add(new GeoPoint(zone.getZone3().getRight(), zone.getZone3().getBottom()));
                            xy.add(new GeoPoint(zone.getZone3().getLeft(), zone.getZone3().getBottom()));
                            geoZone3.setPoints(xy);
                            geoZone3.setTitle(zone.getZoneName3());
                            ((TextView) getWindow().findViewById(R.id.zone_enable_text3)).setText(getString(R.string.zone_enabled));
                        }
                        if (position == 4) {
                            zone.setAlarmZoneOn4(1);
                            ArrayList<GeoPoint> xy = new ArrayList<>();
                            xy.add(new GeoPoint(zone.getZone4().getLeft(), zone.getZone4().getTop()));
                            xy.add(new GeoPoint(zone.getZone4().getRight(), zone.getZone4().getTop()));
                            xy.add(new GeoPoint(zone.getZone4().getRight(), zone.getZone4().getBottom()));
                            xy.add(new GeoPoint(zone.getZone4().getLeft(), zone.getZone4().getBottom()));
                            geoZone4.setPoints(xy);
                            geoZone4.setTitle(zone.getZoneName4());
                            ((TextView) getWindow().findViewById(R.id.zone_enable_text4)).setText(getString(R.string.zone_enabled));
                        }
                    }
                    // Persists the changed flag for the current device, then redraws the map.
                    zone.saveAllSettings(getCurrentDevice());
                    mMapView.invalidate();
                } else {
                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.zone_oninet));
                }
            }

            // After any item, refreshes the zone sheet's values if the sheet is still the launched
            // dialog.
            if (trackerPathViewModel.getLaunchedDialog() != null && trackerPathViewModel.getLaunchedDialog() == zoneBottomMenuBehavior) {
                setBottomZonesValues();
            }
            // Returning true marks the click as handled.
            return true;
        });
    }

    /**
     * Returns the shared trackParams reference itself, not a copy.
     */
    public TrackPath.TrackParams getLoadTraksParams() {return trackParams;}

    /**
     * Cancelable warning with a single button, which opens the login form and then dismisses the
     * dialog.
     */
    private void showDemoAlert() {
        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(this);
        // set title
        alertDialogBuilder.setTitle(getString(R.string.block_device_title))
                .setMessage(getString(R.string.demo_alert_message))
                .setIcon(R.drawable.ic_warning_dialog_material)
                .setCancelable(true)
                .setNegativeButton(getString(R.string.sign_button), (dialog, which) -> {
                    openLoginForm();
                    dialog.dismiss();
                });
        alertDialogBuilder.show();
    }

    /**
     * Flattens groups and their members into one list. Each group header is added, then its items
     * (or links, for the link group) are appended after it. A normal group that adds zero items is
     * removed again, so empty groups never appear. An empty list is returned when devices is null
     * or empty.
     */
    private ArrayList<Tracker> createTrakersList() {
        final ArrayList<Tracker> trakers = new ArrayList<>();
        settings.getInt("tarid", 4);
        if (devices == null || devices.size() == 0) {
            return trakers;
        }

        for (final Tracker tracker : getDeviceGroup()) {
            trakers.add(tracker);

            // The link group is recognized by its display name, so this check must match the name
            // that getDeviceGroup sets on that header.
            if (!tracker.getTrackName().equals(getString(R.string.device_link))) {
                int count_items = addGroupItems(tracker.getId(), trakers);

                if (count_items == 0) {
                    trakers.remove(tracker);
                }
            } else {
                addGroupLinks(tracker.getId(), trakers);
            }
        }
        return trakers;
    }

    /**
     * Builds group headers in order: an optional default group with id 0, groups of the user's own
     * devices, one group per other username, and an optional link group. Ids for username groups
     * start above the highest own-group id. As a side effect, group ids on entries in devices are
     * rewritten.
     */
    private List<Tracker> getDeviceGroup() {
        LinkedHashMap<Integer, String> groups = new LinkedHashMap<>();
        List<Tracker> trackers = new ArrayList<>();
        int total_gerkon = settings.getInt("tarid", 4);
        Tracker tracker_default = new Tracker();
        // The default group appears only when the checked_items preference is non-empty.
        if (settings.getString("checked_items", "").length() != 0) {
            tracker_default.setItemType(Tracker.ItemType.GROUP);
            tracker_default.setTrackName(getString(R.string.device_default_group));
            tracker_default.setId(0);
            trackers.add(tracker_default);
        }
        int count = 1;
        // When tarid is 4 or 5 (4 is also its default), own-device groups are skipped and count
        // stays 1, so username groups are numbered from 1.
        if (total_gerkon != 4 && total_gerkon != 5) {
            for (Commons.DeviceInfo device: devices) {
                // An own device contributes its group when the id is non-zero, the device is
                // checked and it has no link. An empty group name falls back to the id as text,
                // and a repeated id keeps one map entry, whose name comes from the last such
                // device.
                if (device.GetUsername().equals(getString(R.string.mydevice)))
                    if (device.getGroupId() != 0)
                        if (device.isChecked())
                            if (device.getLink() == null) {
                                groups.put(device.getGroupId(), device.getGroupName().length() != 0 ? device.getGroupName() : String.valueOf(device.getGroupId()));
                            }
            }


            // count ends one above the largest group id and is at least 2: ids 3 and 7 give count
            // 8, and no groups give 2.
            for(int i : groups.keySet()) {
                if (i > count)
                    count = i;
            }
            count++;
        }

        // Each checked, unlinked device of another user joins the group named after its username,
        // and its group id is rewritten in place. A matching name reuses that id; otherwise a new
        // group gets id count. The username robot gets no new group.
        for (Commons.DeviceInfo device: devices) {
            if (!device.GetUsername().equals(getString(R.string.mydevice)))
                if (device.isChecked()) {
                    if (device.getLink() == null) {
                        boolean exist = false;
                        for(int i : groups.keySet()) {
                            // If several groups share the name, the last matching id in map order
                            // is the one kept.
                            if (groups.get(i).equals(device.GetUsername())) {
                                exist = true;
                                device.setGroupId(i);
                            }
                        }
                        if (!exist) {
                            if (!device.GetUsername().equals("robot")) {
                                // An empty username makes the group's name its numeric id as text.
                                groups.put(count, device.GetUsername().length() != 0 ? device.GetUsername() : String.valueOf(count));
                                device.setGroupId(count);
                                count++;
                            }
                        }
                    }
                }
        }

        // LinkedHashMap keeps insertion order, so headers follow the order in which groups were
        // found.
        for(Integer i : groups.keySet()) {
            Tracker tracker = new Tracker();
            tracker.setId(i);
            tracker.setTrackName(groups.get(i));
            tracker.setItemType(Tracker.ItemType.GROUP);
            trackers.add(tracker);
        }

        // Links are stored as JSON in ext_links; Gson throws on malformed JSON. The link group
        // header is added only if at least one parsed link is shown.
        final String tmp_links = settings.getString("ext_links", "");
        if (tmp_links.length() != 0) {
            final ArrayList<TrackerLinkFragment.Link> linkArrayList = new Gson().fromJson(tmp_links, new TypeToken<ArrayList<TrackerLinkFragment.Link>>(){}.getType());
            if (linkArrayList != null && linkArrayList.size() != 0) {
                boolean show_links = false;
                for (TrackerLinkFragment.Link link: linkArrayList) {
                    if (link.isShown()) {
                        show_links = true;
                    }
                }
                if (show_links) {
                    Tracker linkTracker = new Tracker();
                    // Uses count + 1, one past the next free id: with count 8 the link group gets
                    // id 9.
                    linkTracker.setId(count + 1);
                    linkTracker.setTrackName(getString(R.string.device_link));
                    linkTracker.setItemType(Tracker.ItemType.GROUP);
                    trackers.add(linkTracker);
                }
            }
        }

        for (final Tracker tracker: trackers) {
            tracker.getParentId();
        }

        return trackers;
    }

}
