/*
 * Runs the map screen's geozone bottom sheet, its tariff-based greying of zone rows, and the track
 * loading for chosen dates and trackers. It also decides whether the report and journal screens
 * open, applies the stored or system night mode, and clears the bottom navigation selection. The
 * methods share the preferences in settings, the devices list, trackerPathViewModel and the two
 * bottom sheets. Opening the zone sheet follows a fixed order: gate checks, loadGeozone, an
 * availability check, filling the rows, showing the blur, then expanding the sheet.
 * closeZoneBottomMenuDialog undoes those visible steps in reverse.
 */
package com.app.rtt.viewer;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.view.WindowInsetsControllerCompat;
import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.Geofences.GeoZone;
import com.app.rtt.deivcefragments.DeviceRecyclerAdapter;
import com.app.rtt.deivcefragments.Tracker;
import com.app.rtt.journal.JournalActivity;
import com.app.rtt.location.TrackerPathViewModel;
import com.app.rtt.payments.TariffChangeActivity;
import com.app.rtt.reports.MainReportActivity;
import com.app.rtt.settings.TarifParams;
import com.app.rtt.viewer.adapters.TopParamsAdapter;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import eightbitlab.com.blurview.BlurView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;

/**
 * The activity receives worker-thread results through ThreadComplete, login-check results through
 * CheckLoginTaskComplete, and clicks from TopParamsAdapter. It also serves as the osmdroid
 * IRegisterReceiver used by tile providers.
 */
public class Activity_Main extends AppCompatActivity implements
        ThreadComplete,
        IRegisterReceiver,
        CheckLoginTaskComplete,
        TopParamsAdapter.OnItemClickListener
{

    private BottomNavigationView bottomNavigation;
    private CardView speedCard;
    /**
     * The track list sheet; showTracksForDate hides it once a load has been started for at least
     * one tracker.
     */
    private BottomSheetBehavior<CardView> tracksSheetBehavior;
    /**
     * The zone sheet; it is expanded only at the end of showZoneBottomDialog, after its rows have
     * been filled.
     */
    private BottomSheetBehavior<CardView> zoneBottomMenuBehavior;
    /**
     * Shown together with the zone sheet and hidden again in closeZoneBottomMenuDialog.
     */
    private BlurView blurView;
    /**
     * Name, state and alert texts for the four zone slots; setBottomZonesValues fills all of them,
     * so each one must be bound before that method runs.
     */
    private TextView bmTrackerNameText;
    private TextView bmZone1NameText;
    private TextView bmZone1EnableText;
    private TextView bmZone1AlertText;
    private TextView bmZone2NameText;
    private TextView bmZone2EnableText;
    private TextView bmZone2AlertText;
    private TextView bmZone3NameText;
    private TextView bmZone3EnableText;
    private TextView bmZone3AlertText;
    private TextView bmZone4NameText;
    private TextView bmZone4EnableText;
    private TextView bmZone4AlertText;

    private GeoPoint current_device; // current position of device
    /**
     * Geozone data for the current tracker; while it is null, setBottomZonesValues leaves the zone
     * texts untouched.
     */
    private GeoZone zone;
    /**
     * True when the saved user theme differs from the current night state. A missing preference
     * reads as day here, so on a night system with no saved choice this is true.
     */
    private boolean isThemeNeedRestart;

    /**
     * While this is null, reports and the journal open only for a hosting account.
     */
    private TarifParams tarifParams;
    /**
     * Original text colors keyed by view. A view's colors are stored the first time it is visited,
     * so greying a row and later unlocking it can restore the real color.
     */
    private final Map<TextView, ColorStateList> zoneTextColors;

    /**
     * Refreshes the tariff lock of zone rows 1 to 3 that sit under root. A null root does nothing.
     * The lock state for each slot comes from isZoneLockedByTariff.
     */
    private void updateInfoZoneTariffState(View root) {
        if (root == null) {
            return;
        }
        updateZoneTariffRow(root.findViewById(R.id.zone1_layout), R.id.zone1_label, isZoneLockedByTariff(1));
        updateZoneTariffRow(root.findViewById(R.id.zone2_layout), R.id.zone2_label, isZoneLockedByTariff(2));
        updateZoneTariffRow(root.findViewById(R.id.zone3_layout), R.id.zone3_label, isZoneLockedByTariff(3));
    }

    /**
     * Same as the View overload, but it looks the row up by id in the activity's content view. A
     * missing id gives null, which the other overload ignores.
     */
    private void updateZoneTariffRow(int layoutId, int iconId, boolean locked) {
        updateZoneTariffRow(findViewById(layoutId), iconId, locked);
    }

    /**
     * A row is always made visible; locking only dims it to 70% alpha and greys the icon tint and
     * the texts. The row must contain a view with iconId, because the icon is used without a null
     * check. Passing locked=false clears the tint and restores the cached text colors.
     */
    private void updateZoneTariffRow(View row, int iconId, boolean locked) {
        if (row == null) {
            return;
        }
        row.setVisibility(View.VISIBLE);
        row.setAlpha(locked ? 0.7f : 1f);
        ImageView icon = row.findViewById(iconId);
        icon.setBackgroundTintList(locked ? ColorStateList.valueOf(Color.GRAY) : null);
        updateZoneTextColors(row, locked);
    }

    /**
     * Walks the view tree depth first and recolors every TextView, including subclasses, because
     * the instanceof check matches them too. The original colors are cached before the first
     * setTextColor. If this order were reversed, a row that is first seen locked would cache grey
     * as its "original" color. Example: a zone row is seen locked, so its real colors are stored
     * and grey is applied; when it is later unlocked, the stored colors come back.
     */
    private void updateZoneTextColors(View view, boolean locked) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            if (!zoneTextColors.containsKey(textView)) {
                zoneTextColors.put(textView, textView.getTextColors());
            }
            textView.setTextColor(locked ? ColorStateList.valueOf(Color.GRAY) : zoneTextColors.get(textView));
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                updateZoneTextColors(group.getChildAt(i), locked);
            }
        }
    }

    /**
     * App preferences holding login data, the theme choice, track parameters and limits.
     * settings_editor writes to the same store.
     */
    private SharedPreferences settings;
    private SharedPreferences.Editor settings_editor;
    private MapView mMapView;
    private MapController mMapController;
    private DeviceRecyclerAdapter deviceSelectAdapter;
    /**
     * The account's devices. Zone checks find a device by comparing its hide code with the current
     * device code.
     */
    private ArrayList<Commons.DeviceInfo> devices;
    /**
     * May be null, so showTracksForDate checks it before clearing. trackDistances has no such
     * check and must exist before a track load.
     */
    private ArrayList<JSONObject> track_info;
    private final ArrayList<TrackPath.TrackInfo> trackInfoList = new ArrayList<>();
    private final ArrayList<TrackMenuEntry> trackMenuEntries = new ArrayList<>();
    /**
     * Index into the loaded tracks; it is reset to 0 whenever a new set of tracks is requested.
     */
    private int selectedTrack = 0;
    private TrackPath.TrackParams trackParams;
    private ArrayList<Double> trackDistances;
    private TrackerPathViewModel trackerPathViewModel;
    /**
     * Both launchers must be registered before showJournal, showReport or their dialog buttons can
     * use them.
     */
    private ActivityResultLauncher<Intent> journalLauncher;
    private ActivityResultLauncher<Intent> tarifResultLauncher;


    /**
     * Fills the four zone slots in the same way. A slot that exists and reports isAvailabe shows
     * its name, a state and an alert type. Any alarm flag other than 1 counts as disabled: for
     * example, getAlarmZoneOn2() returning 0 or 2 shows zone_disabled. A missing or unavailable
     * slot shows zone_not_create, with dashes for state and alert.
     */
    private void setBottomZonesValues() {
        if (zone != null) {
            ///zone 1
            if (zone.getZone1() != null && zone.getZone1().isAvailabe()) {
                bmZone1NameText.setText(zone.getZoneName1());
                bmZone1EnableText.setText((zone.getAlarmZoneOn1() == 1) ? getString(R.string.zone_enabled) : getString(R.string.zone_disabled));
                bmZone1AlertText.setText(getAlarmType(zone.getAlarmZoneType1()));
            } else {
                bmZone1NameText.setText(getString(R.string.zone_not_create));
                bmZone1EnableText.setText("-");
                bmZone1AlertText.setText("-");
            }
            ///zone 2
            if (zone.getZone2() != null && zone.getZone2().isAvailabe()) {
                bmZone2NameText.setText(zone.getZoneName2());
                bmZone2EnableText.setText((zone.getAlarmZoneOn2() == 1) ? getString(R.string.zone_enabled) : getString(R.string.zone_disabled));
                bmZone2AlertText.setText(getAlarmType(zone.getAlarmZoneType2()));
            } else {
                bmZone2NameText.setText(getString(R.string.zone_not_create));
                bmZone2EnableText.setText("-");
                bmZone2AlertText.setText("-");
            }
            ///zone 3
            if (zone.getZone3() != null && zone.getZone3().isAvailabe()) {
                bmZone3NameText.setText(zone.getZoneName3());
                bmZone3EnableText.setText((zone.getAlarmZoneOn3() == 1) ? getString(R.string.zone_enabled) : getString(R.string.zone_disabled));
                bmZone3AlertText.setText(getAlarmType(zone.getAlarmZoneType3()));
            } else {
                bmZone3NameText.setText(getString(R.string.zone_not_create));
                bmZone3EnableText.setText("-");
                bmZone3AlertText.setText("-");
            }
            ///zone 4
            if (zone.getZone4() != null && zone.getZone4().isAvailabe()) {
                bmZone4NameText.setText(zone.getZoneName4());
                bmZone4EnableText.setText((zone.getAlarmZoneOn4() == 1) ? getString(R.string.zone_enabled) : getString(R.string.zone_disabled));
                bmZone4AlertText.setText(getAlarmType(zone.getAlarmZoneType4()));
            } else {
                bmZone4NameText.setText(getString(R.string.zone_not_create));
                bmZone4EnableText.setText("-");
                bmZone4AlertText.setText("-");
            }
        }
    }

    /**
     * Reverses showZoneBottomDialog. It clears the launched dialog in the view model so the sheet
     * is no longer tracked as open, then hides the sheet and calls initTopSheetBehaviorVisibility.
     */
    private void closeZoneBottomMenuDialog() {
        blurView.setVisibility(View.GONE);
        trackerPathViewModel.setLaunchedDialog(null);
        zoneBottomMenuBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        initTopSheetBehaviorVisibility();
    }

    /**
     * Returns null when zones may be managed, otherwise the message to show. When offline it shows
     * a toast and also returns null. The loop does not stop at the first match, so the last device
     * with this code sets the active and test flags, while any match with a link sets has_link.
     * The checks run in a fixed order: blocked, linked, the one fixed code, then test tracker. For
     * example, a device that is both blocked and linked gets block_device_text.
     */
    private String isZoneManageAvailable(String device_code) {
        boolean online = CustomTools.haveNetworkConnection(getApplicationContext(), "RTTViewer_Activity_Main");
        if (!online) {
            CustomTools.ShowToast(getApplicationContext(), getString(R.string.zone_oninet));
            return null;
        }
        boolean has_link = false;
        boolean device_active = true;
        boolean test_device = false;
        for (Commons.DeviceInfo d : devices) {
            if (d.GetHideCode().equals(device_code)) {
                if (d.getLink() != null) {
                    has_link = true;
                }
                test_device = d.getTestDevice() == 1;
                device_active = d.isEnable();
            }
        }
        if (!device_active) {
            return getString(R.string.block_device_text);
        }
        if (has_link) {
            return getString(R.string.zone_deny_create_link);
        }
        if (device_code.equals("86456123453142658763587")) {
            return getString(R.string.zone_deny_create);
        }
        if (test_device) {
            return getString(R.string.test_tracker_deny);
        }
        return null;
    }

    /**
     * Opens the zone sheet only after several gates. The tracker must be checked, the account must
     * not be a demo, an observer, or protected by an app password. A failing gate shows a toast or
     * an alert and the sheet stays closed.
     */
    private void showZoneBottomDialog() {
        boolean is_enabled = false;
        Commons.DeviceInfo dInfo = null;
        // The first device with the current code decides
        for (Commons.DeviceInfo d : devices) {
            if (d.GetHideCode().equals(getCurrentDevice())) {
                dInfo = d;
                is_enabled = d.isChecked();
                break;
            }
        }
        if (dInfo != null) {
            bmTrackerNameText.setText(dInfo.GetDeviceName());
        }
        // The toast text depends on whether any devices are loaded at all.
        if (!is_enabled) {
            if (devices.size() != 0) {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.device_noactive_toast1));
            } else {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.device_noactive_toast));
            }
        } else {
            // A demo session is one where both the stored login and password are empty.
            boolean demo_locked = settings.getString("pref_lgt_login", "").equals("") && settings.getString("pref_lgt_passwd", "").equals("");
            if (demo_locked) {
                showDemoAlert();
            } else {
                // A login containing "*" marks an observer account, which may not edit zones.
                boolean observer_locked = !settings.getString("pref_lgt_login", "").equals("") && settings.getString("pref_lgt_login", "").contains("*");
                if (observer_locked) {
                    Commons.showAlertDialog(this, getString(R.string.option_not_available));
                } else {
                    // Any non-zero "apppass" blocks zone editing.
                    boolean passwd_locked = settings.getInt("apppass", 0) != 0;
                    if (passwd_locked) {
                        Commons.showAlertDialog(this, getString(R.string.option_not_available1));
                    } else {
                        loadGeozone();
                        // Stores "Email" as the default alert type the first time. commit writes
                        // the value synchronously before the sheet opens.
                        if (settings.getString("pref_signalling_alert_type", "").equals("")) {
                            settings_editor.putString("pref_signalling_alert_type", "Email");
                            settings_editor.commit();
                        }
                        // Registers the zone sheet as the open dialog; closeZoneBottomMenuDialog
                        // sets this back to null.
                        trackerPathViewModel.setLaunchedDialog(zoneBottomMenuBehavior);
                        if (deviceSelectAdapter != null) {
                            // Points the adapter at the current tracker with selection turned off,
                            // so the sheet shows this tracker only. The availability check below
                            // reads this same device back from the adapter.
                            deviceSelectAdapter.setCurrentDevice(getCurrentDevice());
                            deviceSelectAdapter.updateTrackersList(createTrakersList());
                            trackerPathViewModel.setSelectMode(false);
                            deviceSelectAdapter.setMaySelect(false);
                        }
                        ///Проверим доступность устройства для создания зон
                        String is_unav = isZoneManageAvailable(deviceSelectAdapter.getCurrentDevice());
                        // A non-null message swaps the zone rows for the explanation layout; null
                        // shows the zone rows.
                        if (is_unav != null) {
                            findViewById(R.id.bmd_zones_layout).setVisibility(View.GONE);
                            findViewById(R.id.sorry_layout).setVisibility(View.VISIBLE);
                            TextView sorry_text = findViewById(R.id.sorry_text);
                            sorry_text.setText(is_unav);
                        } else {
                            findViewById(R.id.bmd_zones_layout).setVisibility(View.VISIBLE);
                            findViewById(R.id.sorry_layout).setVisibility(View.GONE);
                        }
                        // Texts and tariff state are set before the sheet expands, so it never
                        // shows stale rows.
                        setBottomZonesValues();
                        updateZoneTariffState();
                        blurView.setVisibility(View.VISIBLE);
                        zoneBottomMenuBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }
            }
        }
    }

    /**
     * Applies the theme. A saved "user_night_modes" value wins and is pushed through
     * Commons.setNightMode. Without it, only the theme button and the bar icons follow the system
     * mode. Status and navigation bar icons are set light on a day theme and dark on a night
     * theme.
     */
    private void setDayNightMode() {
        // Compares against the preference before it is applied, using false when the key is
        // absent. Example: no key on a night system gives compare(false, true) != 0, which is
        // true.
        isThemeNeedRestart = Boolean.compare(settings.getBoolean("user_night_modes", false), Commons.isNightMode(this)) != 0;
        if (settings.contains("user_night_modes")) {
            Logger.d("RTTViewer_Activity_Main", "Set night mode. User mode is detected", false);
            boolean userNightMode = settings.getBoolean("user_night_modes", false);
            if (userNightMode) {
                Logger.d("RTTViewer_Activity_Main", "Set night mode. User theme is night", false);
            } else {
                Logger.d("RTTViewer_Activity_Main", "Set night mode. User theme is day", false);
            }
            updateThemeButton(userNightMode);
            Commons.setNightMode(userNightMode);
            WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
            insetsController.setAppearanceLightStatusBars(!userNightMode);
            insetsController.setAppearanceLightNavigationBars(!userNightMode);
        } else {
            Logger.d("RTTViewer_Activity_Main", "Set night mode. User mode not detected. Set system mode", false);
            if (Commons.isNightMode(this)) {
                Logger.d("RTTViewer_Activity_Main", "Set night mode. Theme is night", false);
            } else {
                Logger.d("RTTViewer_Activity_Main", "Set night mode. Theme is day", false);
            }
            updateThemeButton(Commons.isNightMode(this));
            WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
            insetsController.setAppearanceLightStatusBars(!Commons.isNightMode(this));
            insetsController.setAppearanceLightNavigationBars(!Commons.isNightMode(this));
        }
    }

    /**
     * Requests tracks for whole days, with no end time.
     */
    private void showTracksForDate(List<Calendar> dateList) {
        showTracksForDate(dateList, null);
    }

    /**
     * Builds trackParams from the stored "track_params" JSON, or from defaults, and always
     * replaces its date list with dateList. It then clears every earlier track and starts a load
     * for the shown selected trackers. limit is an end time in milliseconds; with it, the window
     * starts "track_limit_time" minutes earlier (60 by default). Example: a limit at 14:30 with
     * the default gives 13:30 to 14:30, formatted in the device's time zone.
     */
    private void showTracksForDate(List<Calendar> dateList, Long limit) {
        String parameters = settings.getString("track_params", "");
        if (!parameters.equals("")) {
            trackParams = new Gson().fromJson(parameters, new TypeToken<TrackPath.TrackParams>() {
            }.getType());
            trackParams.getDate().clear();
            trackParams.setDate(dateList);
        } else {
            trackParams = new TrackPath.TrackParams();
            trackParams.setDate(dateList);
        }
        if (limit != null) {
            int track_limit_time = settings.getInt("track_limit_time", 60);
            trackParams.setTimeFrom(String.format(new SimpleDateFormat("HH:mm").format(limit - track_limit_time * 60 * 1000)));
            trackParams.setTimeTo(String.format(new SimpleDateFormat("HH:mm").format(limit)));
            Logger.v("RTTViewer_Activity_Main", "Draw track for time period from " + trackParams.getTimeFrom() + " to " + trackParams.getTimeTo(), false);
        }
        // Resets paths, lists, the selected index and track-related panels before the new request,
        // so no data from the previous load stays visible.
        TrackPath.clearPaths(mMapView);
        if (track_info != null) {
            track_info.clear();
        }
        trackDistances.clear();
        trackInfoList.clear();
        trackMenuEntries.clear();
        selectedTrack = 0;
        speedCard.setVisibility(View.GONE);
        hideInfoFragment();
        showTrackOptions(false);
        int selected_device_count = 0;
        if (trackerPathViewModel.getSelectedTrackersForPath().getValue() != null) {
            selected_device_count = trackerPathViewModel.getSelectedTrackersForPath().getValue().size();
        }
        JSONArray device_array = new JSONArray();
        // With exactly one selected tracker, that tracker becomes current and the map centers on
        // its position.
        if (selected_device_count == 1) {
            Tracker t = trackerPathViewModel.getSelectedTrackersForPath().getValue().get(0);
            if (!(t == null)) {
                setCurrentDevice(t);
                current_device = GetCurrentDevicePosition();
                if (mMapController != null) {
                    mMapController.setCenter(current_device);
                    mMapController.animateTo(current_device);
                }
            }
        }
        // The selection is read again and range-checked on every pass. An
        // IndexOutOfBoundsException is logged and skipped, so one bad entry does not stop the
        // rest. Trackers that are not shown are left out.
        for (int i_a = 0; i_a < selected_device_count; i_a++) {
            try {
                if (trackerPathViewModel.getSelectedTrackersForPath().getValue() != null &&
                        (i_a < trackerPathViewModel.getSelectedTrackersForPath().getValue().size()) &&
                        trackerPathViewModel.getSelectedTrackersForPath().getValue().get(i_a) != null
                            && trackerPathViewModel.getSelectedTrackersForPath().getValue().get(i_a).isShown()) {
                        Tracker tr = trackerPathViewModel.getSelectedTrackersForPath().getValue().get(i_a);
                        JSONObject dObj = new JSONObject();
                        try {
                            dObj.put("code", tr.getCode());
                            String dev_name = tr.getTrackName();
                            // An empty track name falls back to the model, so every entry has a
                            // display name.
                            if (dev_name.equals("")) {
                                dev_name = tr.getModel();
                            }
                            dObj.put("dev_name", dev_name);
                            dObj.put("dev_model", tr.getModel());
                            dObj.put("dev_user", tr.getUsername());
                            dObj.put("no_cache", false);
                        } catch (JSONException e) {
                            Logger.e("RTTViewer_Activity_Main", "", e, false);
                        }
                        device_array.put(dObj);
                    }
            } catch (IndexOutOfBoundsException ie) {
                Logger.e("RTTViewer_Activity_Main", "", ie, false);
            }
        }

        // Several trackers and a single tracker use different flags in CreateJObject. An empty
        // array starts no load and keeps the track sheet open with a toast.
        if (device_array.length() > 1) {
            SetLoadType(CreateJObject("1", "true", "true", device_array, "0"));
            resetTracksDialogState();
            tracksSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        } else if (device_array.length() == 1) {
            SetLoadType(CreateJObject("1", "false", "false", device_array, "0"));
            resetTracksDialogState();
            tracksSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        } else {
            CustomTools.ShowToast(this, getString(R.string.track_list_empty_error));
        }
    }

    /**
     * Opens reports for a hosting account or a tariff id of 6 and above. Example: a non-hosting
     * account on tariff 5 gets the tariff-limit dialog instead. A demo session sees the demo alert
     * first.
     */
    private void showReport() {
        boolean demo_locked = settings.getString("pref_lgt_login", "").isEmpty() && settings.getString("pref_lgt_passwd", "").isEmpty();
        if (demo_locked) {
            showDemoAlert();
        } else {
            boolean show_report = isHostingAccount();
            if (tarifParams != null && tarifParams.getTarifId() >= 6) {
                show_report = true;
            }
            if (show_report) {
                MainReportActivity.start(this);
            } else {
                MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(this);
                alert.setTitle(R.string.warning_title);
                alert.setIcon(R.drawable.ic_warning_dialog_material);
                alert.setMessage(R.string.report_tarif_limit);
                // The gates are checked again when the button is pressed. A hosting account closes
                // the dialog without action; any other account goes to TariffChangeActivity,
                // restricted to this app's package.
                alert.setPositiveButton(R.string.device_deny_button, (dialogInterface, i) -> {
                    boolean demo_locked1 = settings.getString("pref_lgt_login", "").isEmpty() && settings.getString("pref_lgt_passwd", "").isEmpty();
                    if (demo_locked1) {
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.adddevice_answ_1003));
                    } else {
                        boolean observer_locked = !settings.getString("pref_lgt_login", "").isEmpty() && settings.getString("pref_lgt_login", "").contains("*");
                        if (observer_locked) {
                            Commons.showAlertDialog(this, getString(R.string.option_not_available));
                        } else {
                            boolean passwd_locked = settings.getInt("apppass", 0) != 0;
                            if (passwd_locked) {
                                Commons.showAlertDialog(this, getString(R.string.option_not_available1));
                            } else {
                                if (isHostingAccount()) {
                                    return;
                                }
                                Intent goToRegistration = new Intent(getApplicationContext(), TariffChangeActivity.class);
                                goToRegistration.setPackage(getPackageName());
                                tarifResultLauncher.launch(goToRegistration);
                            }
                        }
                    }
                });
                alert.setNegativeButton(R.string.close, (dialogInterface, i) -> {});
                alert.show();
            }
        }
    }

    /**
     * Follows the same gates and tariff rule as showReport, but opens JournalActivity through
     * journalLauncher so its result comes back to this activity.
     */
    private void showJournal() {
        boolean demo_locked = settings.getString("pref_lgt_login", "").isEmpty() && settings.getString("pref_lgt_passwd", "").isEmpty();
        if (demo_locked) {
            showDemoAlert();
        } else {
            boolean show_journal = isHostingAccount();
            if (tarifParams != null && tarifParams.getTarifId() >= 6) {
                show_journal = true;
            }
            if (show_journal) {
                Intent intent = new Intent(this, JournalActivity.class);
                journalLauncher.launch(intent);
            } else {
                MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(this);
                alert.setTitle(R.string.warning_title);
                alert.setIcon(R.drawable.ic_warning_dialog_material);
                alert.setMessage(R.string.report_tarif_limit);
                // The same click-time checks as the report dialog, ending in the tariff change
                // screen.
                alert.setPositiveButton(R.string.device_deny_button, (dialogInterface, i) -> {
                    boolean demo_locked1 = settings.getString("pref_lgt_login", "").isEmpty() && settings.getString("pref_lgt_passwd", "").isEmpty();
                    if (demo_locked1) {
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.adddevice_answ_1003));
                    } else {
                        boolean observer_locked = !settings.getString("pref_lgt_login", "").isEmpty() && settings.getString("pref_lgt_login", "").contains("*");
                        if (observer_locked) {
                            Commons.showAlertDialog(this, getString(R.string.option_not_available));
                        } else {
                            boolean passwd_locked = settings.getInt("apppass", 0) != 0;
                            if (passwd_locked) {
                                Commons.showAlertDialog(this, getString(R.string.option_not_available1));
                            } else {
                                if (isHostingAccount()) {
                                    return;
                                }
                                Intent goToRegistration = new Intent(getApplicationContext(), TariffChangeActivity.class);
                                goToRegistration.setPackage(getPackageName());
                                tarifResultLauncher.launch(goToRegistration);
                            }
                        }
                    }
                });
                alert.setNegativeButton(R.string.close, (dialogInterface, i) -> {});
                alert.show();
            }
        }
        if (!settings.getString("pref_lgt_login", "").isEmpty()) {
            settings.getString("pref_lgt_passwd", "").isEmpty();
        }
    }

    /**
     * Moves to the overlay view when at least one device is checked. Otherwise it shows a toast
     * whose text depends on whether the device list is empty.
     */
    private void showAllTrackers() {
        boolean is_enabled = false;
        for (Commons.DeviceInfo d : devices) {
            if (d.isChecked()) {
                is_enabled = true;
                break;
            }
        }
        if (!is_enabled) {
            if (devices.size() != 0) {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.device_noactive_toast1));
            } else {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.device_noactive_toast));
            }
        } else {
            SpanToOverlay();
        }
    }

    /**
     * Clears every checked item in menu group 0. Exclusive checking keeps one item checked at all
     * times, so the group is made non-exclusive while clearing and exclusive again afterwards.
     */
    private void unselectBottomItems() {
        Menu menu = bottomNavigation.getMenu();
        menu.setGroupCheckable(0, true, false);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setChecked(false);
        }
        menu.setGroupCheckable(0, true, true);
    }

}
