/*
 * Runs the main map screen: it checks the account balance and changes the country through
 * ProfileViewModel dialogs, loads the device list from shared preferences, and assembles the
 * device-selection bottom sheet from several adapter sections. It also lays out the map controls
 * in response to window insets and layout changes, and keeps a notice about the selected tracker's
 * position up to date. The settings preferences are the shared state: "pref_devices_list" feeds
 * the devices list, and "pref_current_multiple_device" holds the selected tracker code. A
 * preference listener posts refreshDeviceSheet through mHandler, and the sheet is then rebuilt
 * from that state.
 */
package com.app.rtt.viewer;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ConcatAdapter;
import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.deivcefragments.DeviceRecyclerAdapter;
import com.app.rtt.deivcefragments.DeviceSheetSectionAdapter;
import com.app.rtt.deivcefragments.Tracker;
import com.app.rtt.location.TrackerPathViewModel;
import com.app.rtt.maps.controls.MapQuickActions;
import com.app.rtt.maps.controls.MapScreenLayout;
import com.app.rtt.maps.controls.TopSheetGrid;
import com.app.rtt.maps.controls.TrackerPositionNotice;
import com.app.rtt.profile.ProfileViewModel;
import com.app.rtt.settings.TarifParams;
import com.app.rtt.viewer.adapters.TopParamsAdapter;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.lib.constants.Connection;
import com.lib.customtools.Country;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import eightbitlab.com.blurview.BlurView;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import org.json.JSONException;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;

/**
 * Serves as its own callback target for thread completion, receiver registration, login checks and
 * top-parameter item clicks, so those components report back into this screen.
 */
public class Activity_Main extends AppCompatActivity
    implements ThreadComplete,
        IRegisterReceiver,
        CheckLoginTaskComplete,
        TopParamsAdapter.OnItemClickListener{

    private Connection.Account account;
    private MaterialButton applyButton;
    private BlurView blurView;
    private View bottomAddTrackerButton;
    private BottomNavigationView bottomNavigation;
    /**
     * Set when the user centres the map on a tracker through the go-device button.
     */
    private boolean center_on_device;
    /**
     * Position of the selected tracker; updateDevicesSheetState sets it to null when no tracker
     * remains selectable.
     */
    private GeoPoint current_device;
    private DeviceSheetSectionAdapter deviceActionsAdapter;
    private DeviceSheetSectionAdapter deviceEmptyAdapter;
    private DeviceRecyclerAdapter deviceSelectAdapter;
    private BottomSheetBehavior<CardView> deviceSelectBehavior;
    /**
     * Combines the device sheet sections; updateDeviceSheetSections inserts or removes
     * deviceSelectAdapter at index 1 at runtime.
     */
    private ConcatAdapter deviceSheetAdapter;
    /**
     * Set by the preference listener when the tracker list itself changed; updateDevicesSheetState
     * clears it only after it has pushed a new list into the unified sheet.
     */
    private boolean deviceSheetListDirty;
    /**
     * Kept in a field so it is registered once and stays strongly referenced, because
     * SharedPreferences holds its listeners weakly.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener deviceSheetPreferences;
    /**
     * Rebuilt by SetBntSelect; updateTrackerPositionNotice matches its entries against the current
     * device code.
     */
    private ArrayList<Commons.DeviceInfo> devices;
    private View goDeviceButton;
    private TextView goTrackerTitle;
    private MaterialCardView infoDialog;
    private View layerButton;
    private TrackPath.OnDeviceChanged listener;
    private MapController mMapController;
    private MapQuickActions mapQuickActions;
    private MapScreenLayout mapScreenLayout;
    private MarkerFactory markerInfo;
    private Overlay_MyLocation myLocationoverlay;
    private boolean path_activated;
    private SharedPreferences settings;
    private SharedPreferences.Editor settings_editor;
    private TarifParams tarifParams;
    private TopSheetGrid topSheetGrid;
    private TrackerPathViewModel trackerPathViewModel;
    private TrackerPositionNotice trackerPositionNotice;
    private ConstraintLayout zoom_layout;
    /**
     * Preference key under which the centring button records that my-location tracking is off.
     */
    private String KEY_LOCATION_ACTIVE;
    /**
     * Posted on mHandler to refresh the device sheet; it is removed before each post so a burst of
     * preference writes leads to one refresh.
     */
    private final Runnable refreshDeviceSheet;
    public final Handler mHandler;
    /**
     * While true, updateQuickActionsAvailability disables the map quick actions.
     */
    private boolean isResizeZone;

    /**
     * Registers both result observers before it starts the request, so the balance result cannot
     * arrive unobserved, then shows the "load_balance" progress and calls checkBalance. After a
     * successful check the user confirms the change, which calls updateCountry and leads to the
     * update-country observer. Returns early with no account or no network.
     */
    private void showBalanceDialog(String countryText, String vlt, String app_country, String country_code, boolean cit) {
        if (account == null) return;

        if (!CustomTools.haveNetworkConnection(this, "RTTViewer_Activity_Main")) {
            CustomTools.ShowToast(this, getString(R.string.model_param_load_error));
            return;
        }

        ProfileViewModel profileViewModel = new ViewModelProvider(this).get(ProfileViewModel.class);
        // Only result code 1000 takes the success path; any other code is turned into a message by
        // Country.getChangeVltError.
        profileViewModel.getUpdateCountryResult().observe(this, updateCountryResult -> {
            if (updateCountryResult != null) {
                if (updateCountryResult.getResult() == 1000) {
                    showMainProgress("change_country");
                    getBalance();

                    CustomTools.ShowToast(this, getString(R.string.country_complete_message));
                } else {
                    new MaterialAlertDialogBuilder(this)
                            .setTitle(R.string.error)
                            .setIcon(R.drawable.ic_warning_dialog_material)
                            .setMessage(Country.getChangeVltError(this, updateCountryResult.getResult()))
                            .setPositiveButton(R.string.close, (dialogInterface, i) -> {})
                            .show();
                }
            }
            // Runs even when the result is null, so the "change_country" progress never stays on
            // screen.
            hideMainProgress("change_country");

            // The ViewModel is scoped to this activity and is reused on the next call, so both
            // observers are dropped here to keep later calls from stacking duplicate callbacks.
            profileViewModel.getCheckBalanceResult().removeObservers(this);
            profileViewModel.getUpdateCountryResult().removeObservers(this);
        });
        profileViewModel.getCheckBalanceResult().observe(this, checkBalanceResult -> {
            hideMainProgress("load_balance");
            if (checkBalanceResult != null) {
                if (checkBalanceResult.getResult() == 1000) {
                    // The balance arrives in hundredths and is floored to at most two decimals
                    // without trailing zeros, for example 1050 becomes "10.5" and 1200 becomes
                    // "12".
                    DecimalFormat df = new DecimalFormat("#.##");
                    df.setRoundingMode(RoundingMode.FLOOR);
                    String ost = df.format(checkBalanceResult.getBalance() / 100f);

                    new MaterialAlertDialogBuilder(this)
                            .setTitle(R.string.change_country_title_dialog)
                            .setMessage(getString(R.string.change_country_message_new_params, ost + " " + checkBalanceResult.getVlt()))
                            .setPositiveButton(R.string.agree_button, (dialogInterface, i) -> {
                                if (CustomTools.haveNetworkConnection(this, "RTTViewer_Activity_Main")) {
                                    showMainProgress("change_country");
                                    profileViewModel.updateCountry(countryText, vlt, cit);
                                }else {
                                    CustomTools.ShowToast(this, getString(R.string.model_param_load_error));
                                }
                            })
                            .setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
                                // Declining the balance terms still records the app country
                                // locally, through the app-country dialog.
                                showAppCountryChangeDialog(app_country, country_code);
                            })
                            .show();
                } else {
                    new MaterialAlertDialogBuilder(this)
                            .setTitle(R.string.error)
                            .setIcon(R.drawable.ic_warning_dialog_material)
                            .setMessage(Country.getChangeVltError(this, checkBalanceResult.getResult()))
                            .setPositiveButton(R.string.close, (dialogInterface, i) -> {})
                            .show();
                }
            }
        });

        showMainProgress("load_balance");
        profileViewModel.checkBalance(countryText, vlt, cit);
    }
    /**
     * Uses commit so "pref_country" is written synchronously before the dialog appears. The dialog
     * cannot be cancelled, so getBalance always runs through its Close button.
     */
    private void showAppCountryChangeDialog(String app_country, String country_code) {
        settings_editor.putString("pref_country", country_code).commit();

        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.change_country_title_dialog)
                .setMessage(getString(R.string.app_country_changed_message, app_country) + " (" + country_code + ")")
                .setCancelable(false)
                .setPositiveButton(R.string.close, (dialogInterface, i) -> {
                    getBalance();
                })
                .show();
    }
    private boolean isBalanceVisible() {
        // Only the first character of "rst" counts: with the default "0000" it is '0', so the
        // balance is visible. A non-digit first character throws NumberFormatException, and an
        // empty string throws StringIndexOutOfBoundsException.
        return Integer.parseInt(String.valueOf(settings.getString("rst", "0000").charAt(0))) == 0;
    }
    private void SetBntSelect(){
        // If parsing fails below, devices stays this empty or cleared list, because the assignment
        // is skipped when the exception is thrown.
        if(devices == null)
            devices = new ArrayList<>();
        else
            devices.clear();

        try {
            devices = Commons.ParseDevices(this, settings.getString("pref_devices_list", ""), true);

        } catch (JSONException e) {
            Logger.e("RTTViewer_Activity_Main", "", e, false);
        }

        // Both builders run after parsing, even on failure, so the dependent views always reflect
        // the current contents of devices.
        createLinkDevices();
        CreateDevicesList();
    }
    /**
     * Centres the map on the selected tracker only when GetCurrentDevicePosition returns a
     * position. It first stops the my-location overlay from following, so the map is not pulled
     * back to the user's position.
     */
    private void SetBtnCentred(){
        goDeviceButton.setOnClickListener(view -> {
            showMapControls(true);
            GeoPoint gp = GetCurrentDevicePosition();
            if(gp != null) {
                current_device = gp;
                if(myLocationoverlay != null){
                    myLocationoverlay.setLocationEnabled(false);
                    myLocationoverlay.disableFollowLocation();
                }

                if(current_device != null) {
                    center_on_device = true;
                    // Saved so the my-location state stays off after this screen is recreated.
                    settings_editor.putBoolean(KEY_LOCATION_ACTIVE, false);
                    settings_editor.apply();

                    mMapController.animateTo(current_device);
                    mMapController.setCenter(current_device);
                }
            }
        });
    }
    /**
     * Needs at least one checked device; the toast tells an empty list apart from a list with
     * nothing checked. Empty login and password mean demo mode, which shows the demo alert.
     */
    private void showQuickZone(){
        boolean have_selected = false;

        for(Commons.DeviceInfo deviceInfo: devices)
            if(deviceInfo.isChecked())
                have_selected = true;

        if(!have_selected) {
            if (devices.size() != 0)
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.device_noactive_toast1));
            else
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.device_noactive_toast));
            return;
        }
        if(settings.getString("pref_lgt_login", "").equals("")
            && settings.getString("pref_lgt_passwd", "").equals("")){
            showDemoAlert();
        }else{
            // Logins that contain "*" and accounts with a nonzero "apppass" cannot use quick
            // zones.
            if(!settings.getString("pref_lgt_login", "").equals("")
                    && settings.getString("pref_lgt_login", "").contains("*")){
                Commons.showAlertDialog(this, getString(R.string.option_not_available));
                return;
            }
            if(settings.getInt("apppass", 0) != 0){
                Commons.showAlertDialog(this, getString(R.string.option_not_available1));
                return;
            }
            createQuickZoneDialog();
        }
    }

    /**
     * Safe to call repeatedly: each helper and listener is created only while its field is still
     * null, and every call ends by refreshing the sheet, the control layout and the position
     * notice.
     */
    private void initDevicesSheetState() {

        if(trackerPositionNotice == null)
            trackerPositionNotice = new TrackerPositionNotice(this, markerInfo);

        if(mapScreenLayout == null) {
            mapScreenLayout = new MapScreenLayout(this);
            View constraintRoot = findViewById(R.id.constraint_root);
            ViewCompat.setOnApplyWindowInsetsListener(constraintRoot, (v, windowInsets) -> {
                // Display cutout rectangles become camera bounds, and an empty list is used when
                // the device has no cutout.
                mapScreenLayout.setCameraBounds(windowInsets.getDisplayCutout() == null
                        ? Collections.emptyList()
                        : windowInsets.getDisplayCutout().getBoundingRects());
                mapScreenLayout.setSafeInsets(getMapSystemBarInsets(windowInsets));
                if(topSheetGrid != null) topSheetGrid.scheduleUpdate();
                return windowInsets;
            });
            // Relayout the map controls only when the root size actually changes
            constraintRoot.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) updateMapControlsLayout();
            });
            findViewById(R.id.landscape_nav_geozones).setOnClickListener(v -> bottomNavigation.setSelectedItemId(R.id.bottom_geozones));
            findViewById(R.id.landscape_nav_devices).setOnClickListener(v -> bottomNavigation.setSelectedItemId(R.id.bottom_devices));
            findViewById(R.id.landscape_nav_history).setOnClickListener(v -> bottomNavigation.setSelectedItemId(R.id.bottom_tracks));
            // Forces an insets pass at once, so the layout gets its bounds without waiting for the
            // next system change.
            ViewCompat.requestApplyInsets(constraintRoot);
        }
        if(mapQuickActions == null) {
            mapQuickActions = new MapQuickActions(
                this,
                visible -> {
                    if (visible) {
                        cancelMapControlsTimer();
                        if(zoom_layout != null) zoom_layout.setVisibility(View.GONE);
                        if(layerButton != null) layerButton.setVisibility(View.GONE);
                        setLocationControlsVisibility(View.GONE);
                    } else {
                        // Hiding the quick actions brings the zoom, layer and location controls
                        // back through showMapControls.
                        showMapControls(true);
                    }
                },
                this::openAppSettings,
                this::openMapObjectsPanel,
                this::openAccountFromMenu
            );
            // Runs before every frame and returns true so drawing continues; this keeps
            // availability and the header in step with overlays opening or closing.
            findViewById(R.id.constraint_root).getViewTreeObserver().addOnPreDrawListener(() -> {
                updateQuickActionsAvailability();
                if (mapScreenLayout != null) mapScreenLayout.updateHeader();
                return true;
            });
        }
        if(deviceSheetPreferences == null) {
            deviceSheetPreferences = (prefs, key) -> {
                if ("pref_current_multiple_device".equals(key)
                        || "checked_items".equals(key)
                        || "pref_devices_list".equals(key)
                        || "ext_links".equals(key)) {
                    // A change of only the selected device leaves the list intact, so it refreshes
                    // the selection without marking the list dirty.
                    if (!"pref_current_multiple_device".equals(key)) deviceSheetListDirty = true;
                    mHandler.removeCallbacks(refreshDeviceSheet);
                    mHandler.post(refreshDeviceSheet);
                }
            };
            settings.registerOnSharedPreferenceChangeListener(deviceSheetPreferences);
            findViewById(R.id.viewer_mapview).addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> updateMapControlsLayout());
        }
        updateDevicesSheetState();
        updateMapControlsLayout();
        updateTrackerPositionNotice();
    }

    /**
     * The unified sheet is true only when the device sheet is the launched dialog, select mode is
     * 1, and neither track mode nor parameter-dialog mode is active.
     */
    private boolean isUnifiedDeviceSheet() {
        return trackerPathViewModel.getLaunchedDialog() == deviceSelectBehavior
                && trackerPathViewModel.getDeviceSelectMode() == 1
                && !trackerPathViewModel.isBottomTrackMode()
                && !trackerPathViewModel.isParamDialogMode();
    }
    /**
     * Makes sure the selected code points to an existing tracker. For example, with trackers A and
     * B and stored code "C", the selection falls back to A and its top parameters are loaded. With
     * no tracker items at all, a non-empty stored code is cleared.
     */
    private void updateDevicesSheetState() {
        if (deviceSelectAdapter == null || isDestroyed() || devices == null) return;

        ArrayList<Tracker> trackers = createTrakersList();
        String currentCode = getCurrentDevice();
        boolean hasCurrent = false;
        Tracker fallback = null;

        // Only ITEM entries count; other item types in the list are skipped both for the fallback
        // and for the match.
        for (Tracker item: trackers) {
            if (item.getItemType() != Tracker.ItemType.ITEM) continue;
            if (fallback == null) fallback = item;
            if (item.getCode().equals(currentCode)) hasCurrent = true;
        }

        // Fall back to the first tracker when the current one is gone
        if (!hasCurrent && fallback != null) {
            // This write fires the preference listener again and posts one more refresh. That
            // refresh finds the code valid and does not mark the list dirty.
            settings.edit().putString("pref_current_multiple_device", fallback.getCode()).apply();
            current_device = getDevicePosition(fallback.getCode());
            updateTopParams(fallback.getCode());
        } else if (fallback == null && !currentCode.isEmpty()) {
            settings.edit().putString("pref_current_multiple_device", "").apply();
            current_device = null;
        }

        // Reads the code again because apply updates the in-memory value immediately, so the
        // fallback chosen above is picked up.
        deviceSelectAdapter.setCurrentDevice(getCurrentDevice());
        // Outside the unified sheet the dirty flag stays set, so the list is replaced the next
        // time the unified sheet refreshes.
        if (deviceSheetListDirty && isUnifiedDeviceSheet()) {
            deviceSheetListDirty = false;
            deviceSelectAdapter.updateTrackersList(trackers);
            if (deviceSelectBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) updateDeviceSheetSections();
        }
        if (deviceActionsAdapter != null) deviceActionsAdapter.refresh();
    }

    /**
     * Wires each action row so it hides the sheet before it acts, then fills the header. The
     * header counts only ITEM entries and shows the current tracker's name, with a placeholder for
     * an empty name, or the no-selection text when nothing matches.
     */
    private void bindDeviceSheetActions(View root) {
        View manage = root.findViewById(R.id.manage_trackers_layout);
        manage.setVisibility(tarifParams.isHideSettings() ? View.GONE : View.VISIBLE);
        manage.setOnClickListener(v -> {
            hideDeviceSelectDialog();
            initTopSheetBehaviorVisibility();
            SetBntSelect();
        });
        root.findViewById(R.id.journal_layout).setOnClickListener(v -> {
            hideDeviceSelectDialog();
            showJournal();
        });
        root.findViewById(R.id.report_layout).setOnClickListener(v -> {
            hideDeviceSelectDialog();
            showReport();
        });
        root.findViewById(R.id.show_trackers_layout).setOnClickListener(v -> {
            hideDeviceSelectDialog();
            showAllTrackers();
            initTopSheetBehaviorVisibility();
        });
        root.findViewById(R.id.go_tracker_layout).setOnClickListener(v -> {
            hideDeviceSelectDialog();
            showPathToTracker();
            initTopSheetBehaviorVisibility();
        });
        goTrackerTitle = root.findViewById(R.id.go_tracker_title);
        // The same row either starts or cancels the route to the tracker, depending on
        // path_activated.
        if (goTrackerTitle != null) goTrackerTitle.setText(path_activated ? R.string.cancel_go_tracker : R.string.viewer_distance);

        ArrayList<Tracker> trackers = createTrakersList();
        String selected = getString(R.string.devices_sheet_no_selection);
        int count = 0;
        for (Tracker item: trackers) {
            if (item.getItemType() != Tracker.ItemType.ITEM) continue;
            count++;
            if (item.getCode().equals(getCurrentDevice())) {
                selected = item.getTrackName().isEmpty()
                        ? getString(R.string.signalling_without_name)
                        : item.getTrackName();
            }
        }
        ((TextView) root.findViewById(R.id.devices_sheet_count)).setText(getString(R.string.devices_sheet_count, count));
        ((TextView) root.findViewById(R.id.devices_sheet_selected)).setText(getString(R.string.devices_sheet_selected, selected));
    }

    /**
     * Shows the demo text instead of the no-devices text only in demo mode without a login and
     * outside the unified sheet.
     */
    private void bindDeviceSheetEmpty(View root) {
        boolean showDemo = isDemoModeWithoutLogin() && !isUnifiedDeviceSheet();
        root.findViewById(R.id.device_select_no_devices).setVisibility(showDemo ? View.GONE : View.VISIBLE);
        root.findViewById(R.id.device_select_demo_text).setVisibility(showDemo ? View.VISIBLE : View.GONE);
        View manage = root.findViewById(R.id.devices_sheet_empty_manage);
        manage.setVisibility(tarifParams.isHideSettings() ? View.GONE : View.VISIBLE);
        manage.setOnClickListener(v -> {
            hideDeviceSelectDialog();
            SetBntSelect();
        });
    }

    /**
     * Updates the section layout of the sheet: the actions section appears only in the unified
     * sheet, and the device list is hidden in demo mode without a login unless the sheet is
     * unified. The empty section shows whenever the list is hidden or has no rows.
     */
    private void updateDeviceSheetSections() {
        boolean unified = isUnifiedDeviceSheet();
        boolean showDevices = unified || !isDemoModeWithoutLogin();
        deviceActionsAdapter.setVisible(unified);
        deviceEmptyAdapter.setVisible(!showDevices || deviceSelectAdapter.getItemCount() == 0);
        deviceEmptyAdapter.refresh();

        boolean hasDevices = deviceSheetAdapter.getAdapters().contains(deviceSelectAdapter);
        // Index 1 places the device list after the first section in deviceSheetAdapter.
        if (showDevices && !hasDevices) deviceSheetAdapter.addAdapter(1, deviceSelectAdapter);
        else if (!showDevices && hasDevices) deviceSheetAdapter.removeAdapter(deviceSelectAdapter);

        ((TextView) findViewById(R.id.devices_sheet_title)).setText(unified ? R.string.bottom_trackers : R.string.signalling_set_tracker);
        bottomAddTrackerButton.setVisibility(unified ? View.VISIBLE : View.GONE);
        // The bottom button row follows applyButton's visibility, so it is hidden whenever there
        // is nothing to apply.
        findViewById(R.id.device_select_buttons_layout).setVisibility(applyButton.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
    }

    /**
     * Lays out the screen first, because the quick actions, notice geometry and top grid are then
     * placed inside that layout; each step is skipped until its helper exists.
     */
    private void updateMapControlsLayout() {
        if(mapScreenLayout != null) mapScreenLayout.apply();
        if(mapQuickActions != null) mapQuickActions.updateLayout();
        if(trackerPositionNotice != null) trackerPositionNotice.updateGeometry();
        if(topSheetGrid != null) topSheetGrid.scheduleUpdate();
    }

    private void updateQuickActionsAvailability() {
        if (mapQuickActions == null) return;
        // Quick actions are blocked while the zone is being resized, the blur overlay or info
        // dialog is visible, or the start drawer is open.
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        // Quick actions are only usable when nothing covers the map
        mapQuickActions.setInteractionAvailable(!isResizeZone
                && (blurView == null || blurView.getVisibility() != View.VISIBLE)
                && (infoDialog == null || infoDialog.getVisibility() != View.VISIBLE)
                && !drawerLayout.isDrawerOpen(GravityCompat.START));
    }

    /**
     * Shows the notice only for a tracker that is both the current code and checked. Otherwise it
     * clears the notice, so a hidden or unchecked current tracker shows nothing.
     */
    private void updateTrackerPositionNotice() {
        if (trackerPositionNotice == null) return;
        String code = getCurrentDevice();
        Commons.DeviceInfo selected = null;
        if (devices != null) {
            for (Commons.DeviceInfo deviceInfo: devices) {
                if (code.equals(deviceInfo.GetHideCode()) && deviceInfo.isChecked()) {
                    selected = deviceInfo;
                    break;
                }
            }
        }
        if (selected == null) {
            trackerPositionNotice.clear();
            return;
        }
        trackerPositionNotice.update(
                getDeviceModelByCode(code),
                getDevicePosition(code) != null,
                selected.getIcon(),
                selected.GetDeviceName(),
                selected.getDate()
        );
    }

    /**
     * Follows only the current configuration's orientation, so it changes whenever the
     * configuration is updated.
     */
    private boolean isLandscapeMapLayout() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

}
