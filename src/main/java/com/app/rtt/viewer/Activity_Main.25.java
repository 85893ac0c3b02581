/*
 * Drives the editor for one of four geofence slots on the osmdroid map. It opens a bottom sheet
 * filled from the shared GeoZone object, lets the user redraw the slot's rectangle on a painting
 * surface and then sends the result to GeoZone for storage. The four Polygon fields are the on-map
 * shapes the map, the alarm switch and the painting surface all read and change. Whether a polygon
 * has points decides what is drawn and what is saved. A zone result code of 1 allows editing, 3
 * shows a refusal, and any other value, or no zone yet, reloads the geofences instead.
 */
package com.app.rtt.viewer;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.Geofences.CustomPaintingSurface;
import com.app.rtt.Geofences.GeoZone;
import com.app.rtt.location.TrackerPathViewModel;
import com.app.rtt.viewer.adapters.TopParamsAdapter;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import eightbitlab.com.blurview.BlurView;
import java.util.ArrayList;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

public class Activity_Main extends AppCompatActivity  implements ThreadComplete, IRegisterReceiver, CheckLoginTaskComplete, TopParamsAdapter.OnItemClickListener {
    /**
     * Latest known positions of the devices; the apply handler searches it by device code to
     * decide whether the current device already sits inside the saved zone.
     */
    final private ArrayList<DeviceModel> deviceModels = new ArrayList<>();
    /**
     * True only while the painting surface is open for resizing; the zone-size, cancel and save
     * handlers flip it and pass its negation to setButtonsVisibilityOnEditZone.
     */
    private boolean isResizeZone = false;

    private SharedPreferences.Editor settings_editor;
    private SharedPreferences settings;
    private ConstraintLayout zoom_layout;

    /**
     * One map polygon per zone slot (1 to 4); an empty point list means the slot is not drawn, and
     * the save checks treat it as "no new shape".
     */
    private Polygon geoZone1;
    private Polygon geoZone2;
    private Polygon geoZone3;
    private Polygon geoZone4;

    private View layerButton;
    private MapView mMapView;
    private GeoZone zone;
    private TrackPath.OnDeviceChanged listener;
    private BlurView blurView;

    private BottomNavigationView bottomNavigation;
    private BottomSheetBehavior<CardView> createZoneBehavior;
    private MaterialCardView zone_apply_cancel_panel;
    /**
     * Cleared when resizing starts, so the map is not re-centred on the device while the user
     * draws.
     */
    private boolean center_on_device;

    /**
     * Device list used only to label the resize panel with the current device's name, or its model
     * when the name is empty.
     */
    private ArrayList<Commons.DeviceInfo> devices;

    private Toolbar toolbar;
    private TrackerPathViewModel trackerPathViewModel;

    /**
     * Opens the editing sheet for zone slot num (1 to 4), wires every handler for that slot and
     * expands the sheet; each handler captures num, so reopening for another slot replaces the
     * listeners rather than adding to them.
     */
    private void createZoneDialog(final int num) {
        // The same tariff check runs again when apply is tapped, so a locked slot is refused both
        // on opening and on saving.
        if (isZoneLockedByTariff(num)) {
            showZoneTariffRestriction();
            return;
        }

        Logger.i("RTTViewer_Activity_Main", "createZoneDialog", false);

        // Zones are stored through GeoZone with the current device code, so without a network
        // connection the dialog is not opened at all.
        if (!CustomTools.haveNetworkConnection(getApplicationContext(), "RTTViewer_Activity_Main")) {
            CustomTools.ShowToast(getApplicationContext(), getString(R.string.zone_oninet));
            return;
        }

        // Result code 1 is the only state that opens the editor; a null zone or any other code
        // falls to the else branch at the end.
        if ((zone != null) && (zone.getResultCode() == 1)) {
            InfoWindow.closeAllInfoWindowsOn(mMapView);
            // Mode 1 marks zone creation on the shared view model; the delayed task after apply
            // sets it back to -1.
            trackerPathViewModel.setCreateZoneMode(1);
            // The order of this array is part of the stored data: an alarm type is saved as its
            // index plus 2 and read back as the stored value minus 2.
            String[] alert_types = new String[]{getString(R.string.zone_email), getString(R.string.zone_sms), getString(R.string.zone_log), getString(R.string.zone_telegram), getString(R.string.zone_viber), getString(R.string.zone_vk), getString(R.string.zone_max)};
            AppCompatEditText create_zone_text = findViewById(R.id.create_zone_text);
            MaterialAutoCompleteTextView alert_spinner = findViewById(R.id.zone_alarm_type_spinner);
            Button createZoneButton = findViewById(R.id.zone_apply_button);
            MaterialSwitch zone_state_check = findViewById(R.id.zone_state_check_switch);
            Button zone_size = findViewById(R.id.zone_size_btn);
            ConstraintLayout geozone_info_container = findViewById(R.id.geozone_info_container);
            ImageButton help_btn = findViewById(R.id.zone_help_button);
            CustomPaintingSurface paintingSurface = findViewById(R.id.paintingSurface);
            // Blank names fall back to a per-slot default (slot 1 green, 2 red, 3 blue, 4 yellow);
            // a slot with no stored zone yet starts with its alarm switch on.
            if (num == 1) {
                if (zone.getZoneName1().equals("")) {
                    create_zone_text.setText(getString(R.string.zone_green));
                } else {
                    create_zone_text.setText(zone.getZoneName1());
                }
                if (zone.getZone1().isAvailabe()) {
                    zone_state_check.setChecked(zone.getAlarmZoneOn1() == 1);
                } else {
                    zone_state_check.setChecked(true);
                }
            }
            if (num == 2) {
                if (zone.getZoneName2().equals("")) {
                    create_zone_text.setText(getString(R.string.zone_red));
                } else {
                    create_zone_text.setText(zone.getZoneName2());
                }
                if (zone.getZone2().isAvailabe()) {
                    zone_state_check.setChecked(zone.getAlarmZoneOn2() == 1);
                } else {
                    zone_state_check.setChecked(true);
                }
            }
            if (num == 3) {
                if (zone.getZoneName3().equals("")) {
                    create_zone_text.setText(getString(R.string.zone_blue));
                } else {
                    create_zone_text.setText(zone.getZoneName3());
                }
                if (zone.getZone3().isAvailabe()) {
                    zone_state_check.setChecked(zone.getAlarmZoneOn3() == 1);
                } else {
                    zone_state_check.setChecked(true);
                }
            }
            if (num == 4) {
                if (zone.getZoneName4().equals("")) {
                    create_zone_text.setText(getString(R.string.zone_yellow));
                } else {
                    create_zone_text.setText(zone.getZoneName4());
                }
                if (zone.getZone4().isAvailabe()) {
                    zone_state_check.setChecked(zone.getAlarmZoneOn4() == 1);
                } else {
                    zone_state_check.setChecked(true);
                }
            }
            // Turning the switch on rebuilds the slot polygon from the stored zone and turning it
            // off empties it, so the map shows the zone only while its alarm is on; nothing is
            // saved here.
            zone_state_check.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    if (num == 1) {
                        zone.setAlarmZoneOn1(1);
                        if ((zone.getZone1() != null) && (zone.getZone1().isAvailabe())) {
                            ArrayList<GeoPoint> geoPoints1 = new ArrayList<>();
                            // The four corners go clockwise from (left, top); osmdroid's GeoPoint
                            // takes latitude first, so left and right act as latitudes and top and
                            // bottom as longitudes.
                            geoPoints1.add(new GeoPoint(zone.getZone1().getLeft(), zone.getZone1().getTop()));
                            geoPoints1.add(new GeoPoint(zone.getZone1().getRight(), zone.getZone1().getTop()));
                            geoPoints1.add(new GeoPoint(zone.getZone1().getRight(), zone.getZone1().getBottom()));
                            geoPoints1.add(new GeoPoint(zone.getZone1().getLeft(), zone.getZone1().getBottom()));
                            geoZone1.setPoints(geoPoints1);
                            geoZone1.setTitle(zone.getZoneName1());
                        }
                    }
                    if (num == 2) {
                        zone.setAlarmZoneOn2(1);
                        ArrayList<GeoPoint> geoPoints2 = new ArrayList<>();
                        geoPoints2.add(new GeoPoint(zone.getZone2().getLeft(), zone.getZone2().getTop()));
                        geoPoints2.add(new GeoPoint(zone.getZone2().getRight(), zone.getZone2().getTop()));
                        geoPoints2.add(new GeoPoint(zone.getZone2().getRight(), zone.getZone2().getBottom()));
                        geoPoints2.add(new GeoPoint(zone.getZone2().getLeft(), zone.getZone2().getBottom()));
                        geoZone2.setPoints(geoPoints2);
                        geoZone2.setTitle(zone.getZoneName2());
                    }
                    if (num == 3) {
                        zone.setAlarmZoneOn3(1);
                        ArrayList<GeoPoint> geoPoints3 = new ArrayList<>();
                        geoPoints3.add(new GeoPoint(zone.getZone3().getLeft(), zone.getZone3().getTop()));
                        geoPoints3.add(new GeoPoint(zone.getZone3().getRight(), zone.getZone3().getTop()));
                        geoPoints3.add(new GeoPoint(zone.getZone3().getRight(), zone.getZone3().getBottom()));
                        geoPoints3.add(new GeoPoint(zone.getZone3().getLeft(), zone.getZone3().getBottom()));
                        geoZone3.setPoints(geoPoints3);
                        geoZone3.setTitle(zone.getZoneName3());
                    }
                    if (num == 4) {
                        zone.setAlarmZoneOn4(1);
                        ArrayList<GeoPoint> geoPoints4 = new ArrayList<>();
                        geoPoints4.add(new GeoPoint(zone.getZone4().getLeft(), zone.getZone4().getTop()));
                        geoPoints4.add(new GeoPoint(zone.getZone4().getRight(), zone.getZone4().getTop()));
                        geoPoints4.add(new GeoPoint(zone.getZone4().getRight(), zone.getZone4().getBottom()));
                        geoPoints4.add(new GeoPoint(zone.getZone4().getLeft(), zone.getZone4().getBottom()));
                        geoZone4.setPoints(geoPoints4);
                        geoZone4.setTitle(zone.getZoneName4());
                    }
                } else {
                    // Clearing the points hides the shape, and it also makes the apply check below
                    // rely on whether a stored zone already exists.
                    if (num == 1) geoZone1.getPoints().clear();
                    if (num == 2) geoZone2.getPoints().clear();
                    if (num == 3) geoZone3.getPoints().clear();
                    if (num == 4) geoZone4.getPoints().clear();
                }
                // Redraws the map so the added or cleared polygon shows at once.
                mMapView.invalidate();
            });

            View.OnClickListener onClickListener = view -> {
                // Apply handler: validates input, copies the form into the shared zone object,
                // saves it for the current device and then leaves create mode.
                if (isZoneLockedByTariff(num)) {
                    showZoneTariffRestriction();
                    return;
                }
                // 2 when the current device already lies inside the zone
                int is_in = 1;
                GeoZone.ZoneD zone_to_save = null;

                // An empty name stops the save before anything in the zone object is changed.
                if (create_zone_text.getText().toString().equals("")) {
                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.zone_name_empty));
                    return;
                }

                // A slot can only be saved if the user drew a shape or a zone is already stored
                // for it; otherwise a toast reports the missing size.
                if ((num == 1) && (geoZone1.getPoints().size() == 0) && (!zone.getZone1().isAvailabe())) {
                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.zone_size_empty));
                    return;
                }
                if ((num == 2) && (geoZone2.getPoints().size() == 0) && (!zone.getZone2().isAvailabe())) {
                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.zone_size_empty));
                    return;
                }
                if ((num == 3) && (geoZone3.getPoints().size() == 0) && (!zone.getZone3().isAvailabe())) {
                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.zone_size_empty));
                    return;
                }
                if ((num == 4) && (geoZone4.getPoints().size() == 0) && (!zone.getZone4().isAvailabe())) {
                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.zone_size_empty));
                    return;
                }

                // Alarm types are stored offset by 2 from their position in the list
                if (num == 1) {
                    // A drawn polygon takes priority and is turned into the slot's zone; with no
                    // points the stored zone is kept, so a name or alarm edit leaves the old area
                    // unchanged.
                    if (geoZone1.getPoints().size() != 0)
                        zone.setZone1(zone.getZoneFromPolygon(geoZone1));
                    geoZone1.setTitle(create_zone_text.getText().toString());
                    zone_to_save = zone.getZone1();
                    zone.setZoneName1(create_zone_text.getText().toString());
                    // The alarm state is stored as 1 for on and 2 for off, not as 1 and 0.
                    zone.setAlarmZoneOn1(zone_state_check.isChecked() ? 1 : 2);
                    // Worked example: picking the fourth entry (index 3) stores type 5; reading
                    // back subtracts 2 and gives index 3 again.
                    zone.setAlarmZoneType1(getAutoCompleteSelectedItemPosition(alert_spinner, alert_types) + 2);
                }
                if (num == 2) {
                    if (geoZone2.getPoints().size() != 0)
                        zone.setZone2(zone.getZoneFromPolygon(geoZone2));
                    geoZone2.setTitle(create_zone_text.getText().toString());
                    zone_to_save = zone.getZone2();
                    zone.setZoneName2(create_zone_text.getText().toString());
                    zone.setAlarmZoneOn2(zone_state_check.isChecked() ? 1 : 2);
                    zone.setAlarmZoneType2(getAutoCompleteSelectedItemPosition(alert_spinner, alert_types) + 2);
                }
                if (num == 3) {
                    if (geoZone3.getPoints().size() != 0)
                        zone.setZone3(zone.getZoneFromPolygon(geoZone3));
                    geoZone3.setTitle(create_zone_text.getText().toString());
                    zone_to_save = zone.getZone3();
                    zone.setZoneName3(create_zone_text.getText().toString());
                    zone.setAlarmZoneOn3(zone_state_check.isChecked() ? 1 : 2);
                    zone.setAlarmZoneType3(getAutoCompleteSelectedItemPosition(alert_spinner, alert_types) + 2);
                }
                if (num == 4) {
                    if (geoZone4.getPoints().size() != 0)
                        zone.setZone4(zone.getZoneFromPolygon(geoZone4));
                    geoZone4.setTitle(create_zone_text.getText().toString());
                    zone_to_save = zone.getZone4();
                    zone.setZoneName4(create_zone_text.getText().toString());
                    zone.setAlarmZoneOn4(zone_state_check.isChecked() ? 1 : 2);
                    zone.setAlarmZoneType4(getAutoCompleteSelectedItemPosition(alert_spinner, alert_types) + 2);
                }

                // zone_to_save is null only if num is outside 1 to 4, and then the position test
                // is skipped.
                if (zone_to_save != null) {
                    String hidecode = getCurrentDevice();
                    for (DeviceModel deviceModel : deviceModels) {
                        if (deviceModel.getCode().equals(hidecode)) {
                            // Strict comparisons: the device counts as inside only when its
                            // latitude lies between getRight and getLeft and its longitude between
                            // getTop and getBottom; a point exactly on an edge keeps is_in at 1.
                            if ((deviceModel.getLatitude() > zone_to_save.getRight()) && (deviceModel.getLatitude() < zone_to_save.getLeft()) && (deviceModel.getLongitude() < zone_to_save.getBottom())
                                    && (deviceModel.getLongitude() > zone_to_save.getTop())) {
                                is_in = 2;
                            }
                        }
                    }
                }
                // Persists this one slot with its inside flag, then saves all zone settings for
                // the same device.
                zone.saveZone(getCurrentDevice(), num, is_in, zone_to_save, create_zone_text.getText().toString());
                zone.saveAllSettings(getCurrentDevice());
                // The reset runs 500 ms later on the handler's thread, after exitFromCreateZone
                // has already closed the editor.
                new Handler().postDelayed(() -> {
                            trackerPathViewModel.setCreateZoneMode(-1);
                            // With pref_hide_gezone on, which is the default, all four shapes are
                            // cleared and a toast explains that zones are hidden; otherwise
                            // loadGeozone redraws them from the saved data.
                            if (settings.getBoolean("pref_hide_gezone", true)) {
                                if (geoZone1 != null) geoZone1.getPoints().clear();
                                if (geoZone2 != null) geoZone2.getPoints().clear();
                                if (geoZone3 != null) geoZone3.getPoints().clear();
                                if (geoZone4 != null) geoZone4.getPoints().clear();
                                InfoWindow.closeAllInfoWindowsOn(mMapView);
                                mMapView.invalidate();
                                CustomTools.ShowToast(this, getString(R.string.zone_hidden_message));
                            } else {
                                if (zone != null)
                                    loadGeozone();
                            }
                        }
                        , 500);
                // Runs right away, before the delayed reset above.
                exitFromCreateZone();
            };

            createZoneButton.setOnClickListener(onClickListener);

            help_btn.setOnClickListener(v -> openHelpFragment(paintingSurface));

            // Leaves the sheet for full-screen drawing: it hides the sheet, the navigation, the
            // top panel, the zoom controls and the device markers, and it clears the device on the
            // painting surface.
            zone_size.setOnClickListener(v -> {
                Logger.i("RTTViewer_Activity_Main", "createZoneDialog zone size button", false);
                blurView.setVisibility(View.GONE);
                createZoneBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                hideBottomNavigationView(bottomNavigation);
                hideTopPanel();
                geozone_info_container.setVisibility(View.VISIBLE);
                // Set before setButtonsVisibilityOnEditZone so the negated value hides the
                // edit-zone buttons.
                isResizeZone = true;
                setButtonsVisibilityOnEditZone(!isResizeZone);
                zoom_layout.setVisibility(View.GONE);
                hideDevices();
                paintingSurface.setDevice(null);
                // On the first ever resize only the help fragment opens, not the drawing surface;
                // the flag is committed at once, so later taps go straight to drawing.
                if (settings.getBoolean("first_zone_run", true)) {
                    openHelpFragment(paintingSurface);
                    settings_editor.putBoolean("first_zone_run", false).commit();
                } else {
                    zone_apply_cancel_panel.setVisibility(View.VISIBLE);
                    paintingSurface.setVisibility(View.VISIBLE);
                    paintingSurface.setFirstDraw(true);
                    center_on_device = false;
                    TextView dev_name_view = findViewById(R.id.device_name);
                    TextView geo_name_view = findViewById(R.id.geozone_name);
                    // Labels the panel with the entry whose hide code matches the current device;
                    // if none matches, the device label keeps its old text.
                    for (Commons.DeviceInfo device : devices) {
                        if (device.GetHideCode().equals(getCurrentDevice())) {
                            if (device.GetDeviceName().length() != 0) {
                                dev_name_view.setText(getString(R.string.zone_create_for_device) + " " + device.GetDeviceName());
                            } else {
                                dev_name_view.setText(getString(R.string.zone_create_for_device) + " " + device.GetModel());
                            }
                        }
                    }
                    // Uses the name as typed in the sheet at this moment, even though it is not
                    // saved yet.
                    geo_name_view.setText(getString(R.string.zone_create_zone_name) + " " + create_zone_text.getText());
                }
                Button cancel = findViewById(R.id.cancel);
                Button save = findViewById(R.id.save);
                // The surface gets the polygon of this slot, so drawing changes the same shape
                // that apply later converts.
                switch (num) {
                    case 1:
                        paintingSurface.setGeoZone(geoZone1);
                        break;
                    case 2:
                        paintingSurface.setGeoZone(geoZone2);
                        break;
                    case 3:
                        paintingSurface.setGeoZone(geoZone3);
                        break;
                    case 4:
                        paintingSurface.setGeoZone(geoZone4);
                        break;
                }
                // Cancel resets the surface and returns to the expanded sheet; the slot polygon
                // and zone object are left as they were.
                cancel.setOnClickListener(v2 -> {
                    zone_apply_cancel_panel.setVisibility(View.GONE);
                    paintingSurface.setVisibility(View.GONE);
                    paintingSurface.resetZoneSet();
                    geozone_info_container.setVisibility(View.GONE);
                    isResizeZone = false;
                    if (!settings.getBoolean("pref_hide_bottom_panel", false))
                        showBottomNavigationView(bottomNavigation);
                    setButtonsVisibilityOnEditZone(!isResizeZone);
                    ShowTrackersPosition(true);
                    blurView.setVisibility(View.VISIBLE);
                    createZoneBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                });
                // Save commits the drawing into the polygon and copies it into the zone slot in
                // memory; nothing is saved to storage until the apply button is pressed.
                save.setOnClickListener(v2 -> {
                    paintingSurface.setNewZone();
                    if ((num == 1) && (geoZone1.getPoints().size() != 0))
                        zone.setZone1(zone.getZoneFromPolygon(geoZone1));
                    if ((num == 2) && (geoZone2.getPoints().size() != 0))
                        zone.setZone2(zone.getZoneFromPolygon(geoZone2));
                    if ((num == 3) && (geoZone3.getPoints().size() != 0))
                        zone.setZone3(zone.getZoneFromPolygon(geoZone3));
                    if ((num == 4) && (geoZone4.getPoints().size() != 0))
                        zone.setZone4(zone.getZoneFromPolygon(geoZone4));
                    zone_apply_cancel_panel.setVisibility(View.GONE);
                    paintingSurface.setVisibility(View.GONE);
                    geozone_info_container.setVisibility(View.GONE);
                    isResizeZone = false;
                    if (!settings.getBoolean("pref_hide_bottom_panel", false))
                        showBottomNavigationView(bottomNavigation);
                    setButtonsVisibilityOnEditZone(!isResizeZone);
                    ShowTrackersPosition(true);
                    blurView.setVisibility(View.VISIBLE);
                    createZoneBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                });
            });
            // Restores the stored alarm type by reversing the +2 offset; stored values 0 or 1 give
            // a negative index, which is clamped to the first entry.
            alert_spinner.setSimpleItems(alert_types);
            int t = 0;
            if (num == 1) t = zone.getAlarmZoneType1() - 2;
            if (num == 2) t = zone.getAlarmZoneType2() - 2;
            if (num == 3) t = zone.getAlarmZoneType3() - 2;
            if (num == 4) t = zone.getAlarmZoneType4() - 2;
            if (t < 0) t = 0;
            alert_spinner.setText(alert_types[t], false);
            // The toolbar, top sheet, info button and layer button are hidden while the sheet is
            // open; exitFromCreateZone and the resize handlers control what appears again.
            toolbar.setVisibility(View.GONE);
            hideTopSheet();
            setInfoButtonVisibility(View.GONE);
            layerButton.setVisibility(View.GONE);
            blurView.setVisibility(View.VISIBLE);
            createZoneBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        } else {
            // Code 3 means the server refuses zone creation, so only a toast is shown; with no
            // zone or any other code the geofences are reloaded instead.
            if ((zone != null) && (zone.getResultCode() == 3)) {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.zone_deny_create));
            } else {
                loadGeozone();
            }
        }
    }
}
