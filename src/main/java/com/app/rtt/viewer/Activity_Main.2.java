/*
 * Runs the main map screen: it shows the user's trackers and stationary objects on an osmdroid map
 * and reacts to every screen it opens. Most state lives in the default SharedPreferences (current
 * device code, device list JSON, checked items, map layer keys) and in the devices, deviceModels
 * and track lists, which launcher callbacks reset and rebuild when the account or selection
 * changes. A broadcast receiver reacts to update checks, path refreshes, finished map downloads
 * and track reload requests. A main-looper handler turns marker taps into device or object
 * dialogs. A polling runnable fetches device positions on a single-thread executor and applies
 * only the newest response on the main thread, every 10 seconds.
 */
package com.app.rtt.viewer;
import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.Observer;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.platformconnection.PlatformConfig;
import com.app.platformconnection.PlatformRepository;
import com.app.rtt.deivcefragments.TileRecycleAdapter;
import com.app.rtt.deivcefragments.Tracker;
import com.app.rtt.deivcefragments.TrackerLinkFragment;
import com.app.rtt.journal.JournalFilter;
import com.app.rtt.location.TrackerPathViewModel;
import com.app.rtt.settings.TarifParams;
import com.app.rtt.statobjects.StatObjectsViewModel;
import com.app.rtt.viewer.adapters.TopParamsAdapter;
import com.app.sqlwrapper.SQL_DataBaseManager;
import com.app.sqlwrapper.SQL_DataBaseWrapper;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorvito.updater.UpdateCheckType;
import com.lib.constants.Connection;
import com.lib.customtools.CustomTools;
import com.lib.customtools.FileUtils;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import eightbitlab.com.blurview.BlurView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

/**
 * The activity is its own ThreadComplete delegate for tasks it starts with delegate = this, such
 * as the tracker list refresh after adding a tracker and the login confirmation after settings.
 * The separate taskListener field handles the list refresh offered from a failed marker tap. The
 * suppressed deprecation warnings cover calls such as the no-argument Handler and
 * startManagingCursor.
 */
@SuppressWarnings(value = {"deprecation", "UI Apply"})
public class Activity_Main extends AppCompatActivity implements ThreadComplete, IRegisterReceiver, CheckLoginTaskComplete, TopParamsAdapter.OnItemClickListener {

    private Connection.Account account;
    private BlurView blurView;
    private BottomNavigationView bottomNavigation;
    private TextView bottomTrackCountTitle;
    private boolean center_on_device;
    private GeoPoint current_device;
    private GeoPoint current_statobj;
    private TextView deviceCountText;
    // Three bottom sheets share one type: the device picker, the track list that tracksObserver
    // expands in bottom track mode, and the track parameter sheet that paramsObserver expands in
    // parameter dialog mode.
    private BottomSheetBehavior<CardView> deviceSelectBehavior, tracksSheetBehavior, tracksParamsBehavior;
    // Rebuilt from the pref_devices_list JSON by Commons.ParseDevices. Some callbacks clear it and
    // refill it in place, while taskListener assigns a new list, so other code should read the
    // field again rather than keep a reference to the old list.
    private ArrayList<Commons.DeviceInfo> devices;
    private CardView errorCard;
    private MaterialCardView fullCard;
    private MapController mMapController;
    private MapView mMapView;
    private MarkerFactory markerInfo;
    private Overlay_DevicePoint my_overlay;
    private NavigationView navigationView;
    // Passed to isDemoDeviceAlertNeeded after a successful device list load, while the "001"
    // result path always passes true.
    private boolean oncreate;
    private SharedPreferences settings;
    private SharedPreferences.Editor settings_editor;
    private StatObjectsViewModel statObjectsViewModel;
    private TarifParams tarifParams;
    private RecyclerView tileRV;
    private MaterialCardView topSheet, topBalanceLayout;
    private TopParamsAdapter topParamsAdapter;
    private ViewPager2 topParamsViewPager;
    private TrackerPathViewModel trackerPathViewModel;
    private ConstraintLayout zoom_layout;
    private Timer zoom_timer;
    // Reset to 1 whenever the user returns from login, settings, tariff, tracker, device or map
    // settings screens, so the next position request is again counted as the first.
    private int firstPositionRequestCount = 1;
    private int lang_pref = 0;
    // Searched by device code in both tap handlers; when a code appears more than once, the last
    // match wins because those loops do not break.
    private final ArrayList<DeviceModel> deviceModels = new ArrayList<>();
    // trackInfoList, trackMenuEntries, track_info and trackDistances are always cleared together
    // before tracks are requested again, and selectedTrack is reset to 0 at the same time, so an
    // index never points into an emptied list.
    private final ArrayList<TrackPath.TrackInfo> trackInfoList = new ArrayList<>();
    private final ArrayList<TrackMenuEntry> trackMenuEntries = new ArrayList<>();
    private int selectedTrack = 0;
    // Fixed request codes for permission and write requests, kept apart from the ActivityResult
    // launchers registered below.
    private final int PERMISSION_LOCATION_ACTIVITY = 5;
    private final int PERMISSION_LOCATION_ACTIVITY_PATH = 4;
    private final int WRITE_REQUEST = 1;
    private final int ACCESS_FINE_REQUEST = 2;
    private final int ACCESS_FINE_REQUEST_PATH = 3;
    private int infoTabSelected = 0;

    private final Set<String> mainProgressReasons = new HashSet<>();
    private final Map<String, Integer> mainProgressTokens = new HashMap<>();
    // Bound to the main looper so work posted to it touches views on the UI thread; progress is
    // shown and hidden with string keys such as "load_devices", "load_position", "login_confirm"
    // and "stat_objects", and each show is meant to be matched by a hide with the same key.
    private final Handler mainProgressHandler = new Handler(Looper.getMainLooper());
    private int mainProgressTokenCounter = 0;
    private int tarifType = 0;
    private final Map<TextView, ColorStateList> zoneTextColors = new HashMap<>();
    // Preference key for the user's own location display; it is set to false whenever the account
    // changes in the login flow.
    private String KEY_LOCATION_ACTIVE = "self_location";
    // Cleared whenever the stored login name differs from oldUsername, so alerts limited to one
    // per session can appear again for the new account.
    private boolean alertDialogShownInSession = false;
    private int selected_count = 0;
    private ArrayList<JSONObject> track_info = null;
    private String routeDeviceCode = "";
    private boolean is_apply_to_all = true;
    private int lastColor = Color.RED;
    // Refreshes the device sheet state first and then the position notice, so the notice is
    // computed against the updated sheet.
    private final Runnable refreshDeviceSheet = () -> {
        updateDevicesSheetState();
        updateTrackerPositionNotice();
    };
    private boolean initialDeviceSheetPositionPending = true;
    private long move_counter = 0;
    private int login_approved = 3;
    private int track_color = Color.BLUE;
    private int track_width = 2;
    private int tracker_color = Color.BLACK;
    private int tracker_size = 28;
    float xPos = 0, yPos = 0, dx = 0f, dy = 0f;
    private ArrayList<SelectedParamsInfo> params_set = new ArrayList<>();
    private ArrayList<Double> trackDistances = new ArrayList<>();

    // Created with the deprecated no-argument constructor, so it binds to the looper of the thread
    // that builds the activity, which is the main thread.
    public final Handler mHandler = new Handler();

    // Hides the zoom controls and location buttons after the idle period, but leaves everything
    // visible in the landscape map layout. Clearing zoom_timer drops the reference to the timer
    // that fired.
    final Runnable close_zoom = new Runnable() {

        @Override
        public void run() {
            if (!isLandscapeMapLayout()) {
                zoom_timer = null;
                zoom_layout.setVisibility(View.GONE);
                setLocationControlsVisibility(View.GONE);
                // The bottom navigation is hidden only when pref_hide_bottom_panel is on, and its
                // default is true, so a fresh install hides it.
                if (settings.getBoolean("pref_hide_bottom_panel", true))
                    hideBottomNavigationView(bottomNavigation);
            }
        }
    };
    private final Set<TaskGetTrack> activeTrackLoads = new HashSet<>();
    private String titleMessage = "";
    private boolean isAlreadyShowing = false;
    private boolean one_track_clicked = false;
    // Set to the code of the device whose info is being opened, right before
    // ShowTrackersPosition(true), in both the info button and the marker tap paths.
    private String tempShowDeviceCode = "";
    private boolean geozoneLoaded = false;
    private boolean isResizeZone = false;
    // Snapshot of pref_lgt_login taken before the login screen is opened; the login and settings
    // callbacks compare it with the stored login to spot an account switch and reset the device
    // state.
    private String oldUsername = "";
    // Set to true after returning from most child screens, marking the next resume as a return
    // from another screen.
    private boolean isStart = false;
    private boolean needClearCache = false;
    private boolean hostingOnboardingOpen = false;
    private boolean accountAccessScreenOpen = false;
    private boolean accountAccessForeground = false;
    // Incremented every time the account access screen returns, whatever its result.
    private int accountAccessCheckGeneration = 0;
    // -1 means no previous map layer or type was recorded; settingsMapLauncher restores the old
    // values only when both fields hold real values.
    private int oldMapLayer = -1;
    private int oldMapType = -1;
    private boolean statObjectsLoaded = false;
    private boolean alreadyPressed = false;
    private float initX = 0, initY = 0;
    private int calculatedPadding = -1;
    private boolean imeWasVisible = false;
    private int size = 0;
    private int topPanelState = 0;
    private boolean firstDateSelected = true;

    // Journal filters apply only while the journal is open: they are cleared on every return,
    // whatever the result code.
    private ActivityResultLauncher<Intent> journalLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        isStart = true;
        new JournalFilter(this).clearAll();
    });
    // The temporary finance password lasts ten minutes, 10 * 60 * 1000 = 600000 ms after
    // temp_pass_time. If that key is missing it reads as 0, the elapsed time equals the whole
    // current epoch time, and the password is always removed.
    private ActivityResultLauncher<Intent> financeLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        long saatLast = settings.getLong("temp_pass_time", 0);
        if ((System.currentTimeMillis() - saatLast) > 10 * 60 * 1000) {
            settings_editor.remove("temp_pass_finance").commit();
        }
    });
    // Only a confirmed change (RESULT_OK) refreshes the quick zone caption; the preset index is
    // read from zone_type_position, which defaults to 0.
    private ActivityResultLauncher<Intent> quickZonePresetSettingsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK) {
                    int presetValue = settings.getInt("zone_type_position", 0);
                    updateQuickZoneCaption(presetValue, true);
                }
            });
    // Handles several actions with separate if blocks rather than else-if, so each block checks
    // the action on its own; intents with no action are ignored before any block runs.
    BroadcastReceiver bcreceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Logger.i("RTTViewer_Activity_Main", "bcreceiver", false);
            if (intent != null && intent.getAction() != null) {
                // A stored update is offered only when all four hold: the check was automatic,
                // auto checks are enabled (default true), and the broadcast reports an update
                // (default false when the extra is absent).
                if ("com.lorvito.updater.UPDATE_CHECK_COMPLETED".equals(intent.getAction())
                        && UpdateCheckType.AUTO.name().equals(intent.getStringExtra("check_type"))
                        && settings.getBoolean("pref_auto_check_updates", true)
                        && intent.getBooleanExtra("update_available", false)) {
                    showStoredUpdateIfDue();
                }
                // type 1 redraws the path to the current tracker and type 2 the path to the
                // current stationary object, both in the view model's path mode. An intent without
                // extras makes getExtras return null, and the resulting NullPointerException is
                // logged instead of crashing the receiver.
                if (intent.getAction().equals("update_location")) {
                    try {
                        Bundle b = intent.getExtras();
                        if (b.getInt("type") == 1) {
                            DrawPathToDevice(current_device, 1, trackerPathViewModel.getPathMode());
                        } else if (b.getInt("type") == 2) {
                            DrawPathToDevice(current_statobj, 2, trackerPathViewModel.getPathMode());
                        }
                    } catch (NullPointerException en) {
                        Logger.e("RTTViewer_Activity_Main", "", en, true);
                    }
                }
                // Offers a reload after a map download; "no" only closes the dialog and the
                // current map stays as it is.
                if (intent.getAction().equals("com.app.rtt.viewer.CompletedDownload")) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(Activity_Main.this);
                    builder.setTitle(getString(R.string.map_loaded_title));
                    builder.setMessage(getString(R.string.map_loaded));
                    builder.setPositiveButton(getString(android.R.string.yes), (dialog, id) -> {
                        reloadMapData();
                    });
                    builder.setNegativeButton(getString(android.R.string.no), (dialog, id) -> {
                    });
                    builder.show();
                }
                // Runs only when track permissions are on and at least one track is loaded. The
                // reload codes are read before the lists are cleared, because
                // createTrackReloadCodes has to see the current entries. With two or more codes
                // one combined request is sent, with one code a single request, and with none the
                // map stays cleared.
                if (intent.getAction().equals("need_reload_tracks")) {
                    if (isTrackPermissionsEnabled() && !trackMenuEntries.isEmpty()) {
                        JSONArray subN = createTrackReloadCodes(false);
                        track_info.clear();
                        trackDistances.clear();
                        trackInfoList.clear();
                        trackMenuEntries.clear();
                        selectedTrack = 0;
                        TrackPath.clearPaths(mMapView);
                        if (subN.length() > 1) {
                            JSONObject jsonObject = CreateJObject("1", "true", "true", subN, "0");
                            try {
                                // Both request variants carry no_resize and load_from_inet set to
                                // true; the settings return path sends the same request with
                                // load_from_inet false.
                                jsonObject.put("no_resize", true);
                                jsonObject.put("load_from_inet", true);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            new TaskGetTrack("Recevier 1").setParams(jsonObject).start();
                        } else if (subN.length() == 1) {
                            JSONObject jsonObject = CreateJObject("1", "false", "false", subN, "0");
                            try {
                                jsonObject.put("no_resize", true);
                                jsonObject.put("load_from_inet", true);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            new TaskGetTrack("Recevier 2").setParams(jsonObject).start();
                        }
                    }
                }
            }
        }
    };
    // A returned show_stat_object JSON is parsed with Gson into a StatObject. When online, the
    // view model centers on it. When offline, the cached list is set again, which makes LiveData
    // notify its observers even though the value is the same; with no cached list, an error dialog
    // is shown instead.
    private ActivityResultLauncher<Intent> statObjectManagerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                isStart = true;
                if (result != null) {
                    if (result.getResultCode() == RESULT_OK) {
                        if (result.getData() != null && result.getData().getExtras() != null) {
                            String json = result.getData().getExtras().getString("show_stat_object", "");
                            if (!json.isEmpty()) {
                                StatObjectsViewModel.StatObject stat = new Gson().fromJson(json, StatObjectsViewModel.StatObject.class);
                                if (stat != null) {
                                    if (CustomTools.haveNetworkConnection(Activity_Main.this, "RTTViewer_Activity_Main")) {
                                        trackerPathViewModel.setCenteredStatObject(stat);
                                    } else {
                                        if (statObjectsViewModel.getStatObjectsLiveData().getValue() != null) {
                                            statObjectsViewModel.getStatObjectsLiveData().setValue(statObjectsViewModel.getStatObjectsLiveData().getValue());
                                        } else {
                                            new MaterialAlertDialogBuilder(Activity_Main.this)
                                                    .setTitle(R.string.error)
                                                    .setIcon(R.drawable.ic_warning_dialog_material)
                                                    .setMessage(R.string.no_show_stat_object_load_fail)
                                                    .setPositiveButton(R.string.i_agree_button, null)
                                                    .show();
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // After any result, and only when online, the list is set to null and loaded
                    // again under the "stat_objects" progress key, so observers first see an empty
                    // state and then the fresh data.
                    if (CustomTools.haveNetworkConnection(Activity_Main.this, "RTTViewer_Activity_Main")) {
                        showMainProgress("stat_objects");
                        statObjectsViewModel.getStatObjectsLiveData().setValue(null);
                        loadStatObjects();
                    }
                }
            });
    // Opens the info card for the current device. It closes the device picker if it is open and
    // does nothing when no current device code is stored. If the code has no DeviceModel, it shows
    // an error dialog instead of centering the map.
    private View.OnClickListener view_dev_info = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            if (deviceSelectBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                hideDeviceSelectDialog();
            }
            String s = settings.getString("pref_current_multiple_device", "");
            if (!s.equals("")) {
                String strArray = settings.getString("pref_devices_list", "");
                Commons.GetDeviceData(Activity_Main.this, 1, s);
                DeviceModel dev_info = null;
                if (deviceModels != null)
                    for (DeviceModel ddm : deviceModels)
                        if (ddm.getCode().equals(s))
                            dev_info = ddm;
                if (dev_info == null) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(Activity_Main.this);
                    builder.setTitle(getString(R.string.error)).setMessage(getString(R.string.error_no_load_data)).setIcon(
                                    R.drawable.ic_warning_dialog_material).setCancelable(false)
                            .setNegativeButton("ОК", (dialog, id) -> {
                                dialog.cancel();
                            });
                    builder.show();
                } else {
                    hideTopPanel();
                    tempShowDeviceCode = s;
                    ShowTrackersPosition(true);
                    // setCenter moves the map at once and animateTo then runs the smooth move.
                    // center_on_device is set between them so later position updates keep
                    // following this device.
                    mMapController.setCenter(current_device);
                    center_on_device = true;
                    mMapController.animateTo(current_device);
                    Commons.DeviceInfo dv = null;
                    // Unlike the tap handler, this loop does not stop at the first match, so the
                    // last DeviceInfo with the same hide code is used, and dv stays null when none
                    // matches.
                    for (Commons.DeviceInfo di : devices)
                        if (di.GetHideCode().equals(s))
                            dv = di;
                    showDeviceInfo(dv, s, dev_info, markerInfo.getIcon(s, getTrackerIconColor(s)),
                            false);
                }
            }
        }
    };
    // Marker taps arrive as messages whose Bundle holds item_type: 1 for a tracker, 2 for a
    // stationary object. A message with no data makes getInt throw; the exception is caught,
    // item_type stays -1, neither branch runs and only the info windows are closed.
    Handler onDevTap = new Handler(Looper.getMainLooper(), msg -> {
        Bundle b = msg.getData();
        int item_type = -1;
        try {
            item_type = b.getInt("item_type");
        } catch (NullPointerException n) {
            Logger.e("RTTViewer_Activity_Main", "", n, true);
        }
        if (item_type == 1) {
            String m_long = b.getString("jstring");
            Commons.DeviceInfo current_dev = null;
            JSONObject cobj = null;
            try {
                // A tracker tap must carry the "dev" JSON; without it an error dialog is shown and
                // false is returned, so the info windows are left open. A JSONException while
                // parsing is ignored and cobj simply stays null.
                if (b != null && b.containsKey("dev"))
                    cobj = new JSONObject(b.getString("dev"));
                else {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(Activity_Main.this);
                    builder.setTitle(getString(R.string.error)).setIcon(R.drawable.ic_warning_dialog_material)
                            .setMessage(getString(R.string.error_no_load_data)).setCancelable(false)
                            .setNegativeButton("ОК", (dialog, id) -> {
                                dialog.cancel();
                            });
                    builder.show();
                    return false;
                }
            } catch (JSONException e) {
            }
            // The first DeviceInfo whose hide code equals the tapped code is used; null entries
            // and a null code never match.
            String code = b.getString("code");
            if (devices != null) {
                for (Commons.DeviceInfo di : devices)
                    if (di != null)
                        if (code != null && code.equals(di.GetHideCode())) {
                            current_dev = di;
                            break;
                        }
            }
            // When the tapped tracker is not in the loaded list, the user can refresh it:
            // TaskUpdateDevicesList runs on the application executor with taskListener as
            // delegate, and taskListener hides the "load_devices" progress shown here.
            if (current_dev == null) {
                new MaterialAlertDialogBuilder(Activity_Main.this)
                        .setTitle(R.string.error)
                        .setIcon(R.drawable.ic_warning_dialog_material)
                        .setMessage(R.string.device_info_unavailable)
                        .setPositiveButton(R.string.objs_update_text, (dialog, which) -> {
                            showMainProgress("load_devices");
                            Commons.TaskUpdateDevicesList devicesList = new Commons.TaskUpdateDevicesList(Activity_Main.this);
                            devicesList.delegate = Activity_Main.this.taskListener;
                            App_Application.getInstance().getExecutorService().execute(devicesList);
                        })
                        .setNegativeButton(R.string.close, null)
                        .show();
                // Returning here skips the info window cleanup at the end of the callback, so the
                // tapped marker's window stays open behind the dialog.
                return true;
            }

            // The tapped code is committed as the current device before the position lookup, the
            // geozone reload and the top parameter refresh that follow, so preferences already
            // hold it when those calls run.
            settings_editor.putString("pref_current_multiple_device", code);
            settings_editor.commit();
            current_device = GetCurrentDevicePosition();
            center_on_device = true;
            reloadGeozones();
            String strArray = settings.getString("pref_devices_list", "");
            updateTopParams(code);
            // Starts as an empty DeviceModel rather than null, so showDeviceInfo always gets a
            // model here, while the info button path shows an error dialog when no model matches.
            DeviceModel dev_info = new DeviceModel();
            if (deviceModels != null)
                for (DeviceModel ddm : deviceModels)
                    if (ddm.getCode().equals(code))
                        dev_info = ddm;
            hideTopPanel();
            tempShowDeviceCode = code;
            ShowTrackersPosition(true);
            center_on_device = true;
            mMapController.animateTo(current_device);
            showDeviceInfo(current_dev, code, dev_info, markerInfo.getIcon(code, getTrackerIconColor(code)),
                    false);
        } else if (item_type == 2) {
            // Stationary object tap: the id is quoted with DatabaseUtils.sqlEscapeString before it
            // is put into the query. A null id becomes the literal NULL, and since "stat_id=NULL"
            // is never true in SQL, no row is found and the dialog gets empty strings.
            String ids = "";
            try {
                ids = b.getString("obj_id");
            } catch (NullPointerException n) {
                Logger.e("RTTViewer_Activity_Main", "", n, true);
            }
            String name = "", code = "", dev_names = "", lat_value = "", lon_value = "";
            Cursor cursor = SQL_DataBaseWrapper.GetRawValues(
                    SQL_DataBaseManager.getInstance().openDatabase(),
                    "select * from table_stat_objects where stat_id="
                            + (ids == null ? "NULL" : DatabaseUtils.sqlEscapeString(ids)));
            if (cursor != null) {
                try {
                    // The cursor is handed to the activity's managed cursor list while it is read,
                    // then closed and removed from that list below; any exception while reading is
                    // printed and the fields gathered so far are kept.
                    startManagingCursor(cursor);
                    if (cursor.moveToFirst()) {
                        name = cursor.getString(cursor.getColumnIndex("stat_name"));
                        lat_value = cursor.getString(cursor.getColumnIndex("stat_lon"));
                        lon_value = cursor.getString(cursor.getColumnIndex("stat_lat"));
                        int type = cursor.getInt(cursor.getColumnIndex("stat_type"));
                        // stat_type 1 labels the object as bound to all devices. stat_type 2 looks
                        // up its tracker in the stored device list and joins fields 2, 1 and 0 of
                        // the result. A JSON error or a short array is logged and leaves dev_names
                        // empty.
                        if (type == 1)
                            dev_names = getString(R.string.objs_alldev_type);
                        else if (type == 2) {
                            code = cursor.getString(cursor.getColumnIndex("stat_code"));
                            String strArray = settings.getString("pref_devices_list", "");
                            try {
                                String[] devdata = Commons.FindDeviceObject(strArray, code);
                                dev_names = getString(R.string.objs_type_tracker) + " " + devdata[2] + ", " + devdata[1] + "; " + devdata[0];
                            } catch (JSONException e) {
                                Logger.e("RTTViewer_Activity_Main", "", e, true);
                            } catch (ArrayIndexOutOfBoundsException e) {
                                Logger.e("RTTViewer_Activity_Main", "", e, true);
                            }
                        }
                        Logger.i("RTTViewer_Activity_Main", name + "\r\n" + lon_value + " " + lat_value + "\r\n" + dev_names, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (cursor != null) {
                cursor.close();
                stopManagingCursor(cursor);
            }
            // Pairs with the openDatabase call above and runs even when the query returned no
            // cursor, so the manager's open and close calls stay balanced.
            SQL_DataBaseManager.getInstance().closeDatabase();

            ShowStatObjInfoDlg(ids, name, lon_value, lat_value, dev_names);
        }
        // Both tap kinds end here and close every open info window on the map before returning
        // true.
        if (mMapView != null) InfoWindow.closeAllInfoWindowsOn(mMapView);
        return true;
    });
    // The account access screen can change credentials, so settings and its editor are fetched
    // again. If the screen reports a logout, the account is logged out and nothing else runs.
    // Otherwise the cached account is dropped, and the balance is refreshed only while the
    // activity is in the foreground and not finishing or destroyed.
    private final ActivityResultLauncher<Intent> accountAccessLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                accountAccessScreenOpen = false;
                accountAccessCheckGeneration++;
                settings = PreferenceManager.getDefaultSharedPreferences(Activity_Main.this);
                settings_editor = settings.edit();
                if (result.getResultCode() == RESULT_OK && result.getData() != null
                        && result.getData().getBooleanExtra("account_access_logged_out", false)) {
                    logoutAccount();
                    return;
                }
                account = null;
                if (accountAccessForeground && !isFinishing() && !isDestroyed()) {
                    getBalance(true);
                }
            });
    // Map settings return: when an earlier layer and type were recorded and write permission is
    // still missing, those values are written back under the day or night keys, depending on the
    // current night mode, before the map reloads. With permission granted, the map reloads with
    // the new choice.
    private final ActivityResultLauncher<Intent> settingsMapLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                Logger.i("RTTViewer_Activity_Main", "SETTINGS_MAP", false);
                firstPositionRequestCount = 1;
                if (oldMapLayer != -1 && oldMapType != -1) {

                    if (!Commons.checkWritePermission(this)) {
                        Logger.v("MapFragment", "Permission WRITE_EXTERNAL_STORAGE not granted", false);

                        settings.edit().putInt(!Commons.isNightMode(Activity_Main.this) ? "map_param" : "map_param_night",
                                        oldMapLayer)
                                .commit();
                        settings_editor.putInt(!Commons.isNightMode(Activity_Main.this) ? "map_type" : "map_type_night",
                                        oldMapType)
                                .commit();
                        reloadMapData();
                    } else {
                        Logger.v("MapFragment", "Permission WRITE_EXTERNAL_STORAGE granted", false);
                        reloadMapData();
                    }
                }
            });
    // Login result: an "exit" extra set to true means the user cancelled, which shows a toast and
    // calls finish(). finish() only schedules the close, so the account checks below still run in
    // this call. A leftover 1002 error card is hidden whatever the result.
    private ActivityResultLauncher<Intent> loginActivityLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                isStart = true;
                firstPositionRequestCount = 1;
                if (result != null) {
                    boolean login_cancelled = false;
                    try {
                        Intent data = result.getData();
                        if (data != null)
                            login_cancelled = data.getBooleanExtra("exit", false);
                    } catch (NullPointerException e) {
                        Logger.e("RTTViewer_Activity_Main", "", e, false);
                    }
                    TextView ertxt = findViewById(R.id.error_message);
                    if (ertxt.getText().toString().equals(getString(R.string.error_code_1002)))
                        errorCard.setVisibility(View.GONE);
                    if (login_cancelled) {
                        CustomTools.ShowToast(Activity_Main.this, getText(R.string.login_form_autorization_required).toString());
                        finish();
                    }
                    // An account was signed in before and both stored credentials are now empty,
                    // which is a logout: the account is logged out and the rest of the reset is
                    // skipped.
                    if (!oldUsername.isEmpty() && settings.getString("pref_lgt_login", "").isEmpty() && settings.getString(
                            "pref_lgt_passwd", "").isEmpty()) {
                        logoutAccount();
                        return;
                    } else {
                        try {
                            // A different login name means a new account, so the tariff data,
                            // current position, device preferences and stationary object table of
                            // the previous account are discarded before the new one loads.
                            if (!oldUsername.equals(settings.getString("pref_lgt_login", ""))) {
                                Logger.d("RTTViewer_Activity_Main", "Username was changed. New name is " + (settings.getString("pref_lgt_login", "").isEmpty() ? "empty" : settings.getString("pref_lgt_login", "")), false);
                                alertDialogShownInSession = false;
                                tarifParams.remove();

                                isStart = true;
                                current_device = null;

                                ArrayList<TrackerLinkFragment.Link> links_array = new ArrayList<>();
                                String els = settings.getString("ext_links", "");
                                String checked_items = "";
                                if (els.length() != 0) {
                                    links_array.addAll(new Gson().fromJson(els,
                                            new TypeToken<ArrayList<TrackerLinkFragment.Link>>() {
                                            }.getType()));
                                }
                                // Without full credentials, every external link is marked hidden
                                // and the list is saved back, but only if there are links. With
                                // credentials, the shown links become checked items: two shown
                                // links whose getLinkCode values are x and y give "x;y".
                                if (settings.getString("pref_lgt_login", "").equals("") || settings.getString("pref_lgt_passwd", "").equals("")) {
                                    for (TrackerLinkFragment.Link link : links_array)
                                        if (link.isShown())
                                            link.setShown(false);
                                    if (links_array.size() != 0) {
                                        settings_editor.putString("ext_links", new Gson().toJson(links_array));
                                    }
                                } else {
                                    for (TrackerLinkFragment.Link link : links_array)
                                        if (link.isShown()) {
                                            if (checked_items.length() > 0)
                                                checked_items += ";";
                                            checked_items += Commons.getLinkCode(link.getCode());
                                        }
                                }
                                // A fresh editor clears the current device, the device list and
                                // the stored positions, stores the rebuilt checked_items, sets
                                // select_limit to 4 and removes the country check and temporary
                                // finance password keys in one commit.
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                                        Activity_Main.this).edit();
                                editor.putString("pref_current_devices", "");
                                editor.putString("pref_current_multiple_device", "");
                                editor.putString("pref_devices_list", "");
                                editor.putString("pref_device_position", "");
                                editor.putString("multiple_device_position", "");
                                editor.putString("checked_items", checked_items);
                                editor.putInt("select_limit", 4);
                                editor.putBoolean("device_nocheck", false);
                                editor.remove("check_country");
                                editor.remove("temp_pass_finance");
                                editor.remove("temp_pass_time");
                                editor.commit();
                                // Dropping and recreating the table empties the stationary objects
                                // of the previous account while keeping the schema the tap handler
                                // queries: stat_id, stat_type, stat_code, stat_name, stat_pic,
                                // stat_lat and stat_lon.
                                SQL_DataBaseWrapper.ExecuteQuery("DROP TABLE IF EXISTS table_stat_objects");
                                SQL_DataBaseWrapper.ExecuteQuery(
                                        "CREATE TABLE IF NOT EXISTS table_stat_objects( _id integer primary key "
                                                + "autoincrement, stat_id text not null, stat_type tinyint not " + "null, stat_code text not null, stat_name" + " text not null, stat_pic text not null, "
                                                + "stat_lat text not null, stat_lon text not null);");
                                editor.putBoolean("statobjs_show_hide", false);
                                editor.commit();
                                // With both credentials empty, the map falls back to online tiles
                                // of type 1 for day and night. If no links are checked and the
                                // login has no "*", the built-in single-tracker list is loaded
                                // through initDevices and shown at once.
                                if (settings.getString("pref_lgt_login", "").equals("") && settings.getString("pref_lgt_passwd", "").equals("")) {
                                    editor.putBoolean("pref_offline_map_mapsforge",
                                            false);
                                    editor.putBoolean("pref_online_maps", true);
                                    editor.putInt("map_type", 1);
                                    editor.putInt("map_type_night", 1);
                                    editor.commit();
                                    if (settings.getString("checked_items", "").equals(
                                            "") && !settings.getString("pref_lgt_login", "").contains(
                                            "*")) {
                                        center_on_device = true;
                                        editor.putBoolean(KEY_LOCATION_ACTIVE, false);
                                        editor.apply();
                                        mMapView.setMapOrientation(0f);
                                        initDevices(
                                                "{\"result\":\"ok\",\"cdev\":\"1\",\"Data\": [{\"username\"=\"robot\",\"code\"=\"86456123453142658763587\",\"device\"=\"GPS Robot\",\"devname\"=\"Demo tracker\",\"icon\"=\"2\"}]}");
                                        ShowTrackersPosition(true);
                                    }
                                    deviceModels.clear();
                                } else {
                                    // With an account present, the view model is told to pick the
                                    // first tracker once the new list arrives, and the map is
                                    // turned back to north (orientation 0).
                                    center_on_device = true;
                                    editor.putBoolean(KEY_LOCATION_ACTIVE, false);
                                    editor.apply();
                                    if (mMapView != null) {
                                        mMapView.setMapOrientation(0f);
                                    }
                                    trackerPathViewModel.setNeedFirstTracker(true);
                                }

                                // The nav_send menu item is hidden whenever the monitoring
                                // platform is not the main domain.
                                if (!WebApi.equalMainDomain(WebApi.getMonitoringPlatform(this)) && navigationView != null && navigationView.getMenu() != null) {
                                    MenuItem navSend = navigationView.getMenu().findItem(R.id.nav_send);
                                    if (navSend != null) {
                                        navSend.setVisible(false);
                                    }
                                }
                                statObjectsViewModel.getStatObjectsLiveData().setValue(null);
                                showLinkDialog();
                            }
                        } catch (NullPointerException e) {
                            Logger.e("RTTViewer_Activity_Main", "", e, false);
                        }
                        // The policy item is hidden for hosting accounts and shown otherwise. This
                        // runs after every login return, not only after an account switch.
                        if (isHostingAccount()) {
                            navigationView.getMenu().findItem(R.id.nav_policy).setVisible(false);
                        } else {
                            navigationView.getMenu().findItem(R.id.nav_policy).setVisible(true);
                        }
                    }
                }
            });
    // On systems where FileUtils reports the new storage API, a confirmed pick saves the chosen
    // tree URI, if one came back, and reloads the map, while a cancel undoes the layer change. On
    // older systems the map always reloads.
    private final ActivityResultLauncher<Intent> mapsForgeFolderLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (FileUtils.isNewApiRequired()) {
                    if (result.getResultCode() == RESULT_OK) {
                        if (result.getData() != null) {
                            Uri treeUri = result.getData().getData();
                            setMapsforgeFolder(treeUri);
                        }
                        reloadMapData();
                    } else {
                        mapLayerUndo();
                    }
                } else {
                    reloadMapData();
                }
            });
    // After the add-tracker screen, the list is fetched again with the activity itself as
    // delegate, so its own processFinish receives the response.
    private ActivityResultLauncher<Intent> addTrackerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                isStart = true;
                firstPositionRequestCount = 1;
                Commons.TaskUpdateDevicesList taskUpdateDevicesList = new Commons.TaskUpdateDevicesList(this);
                taskUpdateDevicesList.delegate = this;
                App_Application.getInstance().getExecutorService().execute(taskUpdateDevicesList);
            });
    // If select_country_dialog is still true (its default), no country was chosen and the activity
    // closes. A hosting account with no platform or the main platform either recreates after a
    // language change or goes on to the platform connection. Integer.parseInt throws
    // NumberFormatException for a non-numeric pref_language.
    private final ActivityResultLauncher<Intent> countryLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (settings.getBoolean("select_country_dialog", true)) {
                    finish();
                } else {
                    String selectedPlatform = WebApi.getMonitoringPlatform(this, "");
                    if (isHostingAccount() && (selectedPlatform.isEmpty() || WebApi.equalMainDomain(selectedPlatform))) {
                        if (lang_pref != Integer.parseInt(settings.getString("pref_language", "1"))) {
                            setRewriteWebParams();
                            recreate();
                        } else {
                            launchHostingPlatformConnection();
                        }
                        return;
                    }
                    // When the first-run alert is shown, its launcher later runs the demo tracker
                    // setup and the update check, so they run here only when no alert will appear,
                    // also after a language change recreates the activity.
                    boolean firstAlertWillBeShown = showFirstRunAlert();
                    if (lang_pref != Integer.valueOf(settings.getString("pref_language", "1"))) {
                        setRewriteWebParams();
                        CustomTools.recreateActivityCompat(this);
                        if (!firstAlertWillBeShown) {
                            initDemoTrackerOnFirstRunIfNeeded();
                            handleAutomaticUpdateOnForeground();
                        }
                    } else if (!firstAlertWillBeShown) {
                        initDemoTrackerOnFirstRunIfNeeded();
                        handleAutomaticUpdateOnForeground();
                    }
                }
            });
    // Handles the device list reply that the tap handler's refresh requests. The "load_devices"
    // progress is hidden first, even for a null response. apppass is stored as 0 when the key is
    // missing or JSON null. A response that fails to parse leaves result empty and falls into the
    // "001" check below.
    private ThreadComplete taskListener = new ThreadComplete() {
        @Override
        public void processFinish(String response) {
            hideMainProgress("load_devices");
            if (response != null) {
                Logger.i("TaskUpdateDevicesList", response, false);
                JSONObject jso = null;
                try {
                    jso = new JSONObject(new String(response));
                } catch (JSONException e) {
                    Logger.e("RTTViewer_Activity_Main", "", e, false);
                }
                String result = "";
                if (jso != null) {
                    try {
                        result = jso.getString("result");
                        if (jso.isNull("apppass"))
                            settings_editor.putInt("apppass", 0).commit();
                        else settings_editor.putInt("apppass", jso.getInt("apppass")).commit();
                    } catch (JSONException e) {
                        Logger.e("RTTViewer_Activity_Main", "", e, false);
                    }
                }
                // On "ok" (any case) the raw reply becomes the stored device list and is parsed
                // again. The first checked tracker becomes current when the current one is not
                // checked, and the map centers on it. The device alert appears when the tracker is
                // blocked by balance, a demo alert is due or nothing is checked.
                if (result.equalsIgnoreCase("ok")) {
                    settings_editor.putString("pref_devices_list", response);
                    settings_editor.commit();
                    if (markerInfo != null)
                        markerInfo.updateDevices();
                    if (devices != null)
                        devices.clear();
                    try {
                        devices = Commons.ParseDevices(Activity_Main.this,
                                settings.getString("pref_devices_list", ""), false);
                        createLinkDevices();
                        normalizeSelectedDevices();
                        Commons.DeviceInfo firstSelected = null;
                        boolean isSelected = false;
                        boolean currentIsSelected = false;
                        for (Commons.DeviceInfo current_dev : devices)
                            if (current_dev.isChecked()) {
                                isSelected = true;
                                if (current_dev.GetHideCode().equals(getCurrentDevice())) {
                                    currentIsSelected = true;
                                }
                                if (firstSelected == null)
                                    firstSelected = current_dev;
                            }
                        boolean isTrackerBlocked = isTrackerBlockedByBalance();
                        boolean isDemoAlert = isDemoDeviceAlertNeeded(oncreate);
                        if (isTrackerBlocked || isDemoAlert || !isSelected) {
                            showDeviceAlert(true);
                        }
                        if (!currentIsSelected && firstSelected != null) {
                            setCurrentDevice(firstSelected);
                            current_device = GetCurrentDevicePosition();
                            if (current_device != null) {
                                try {
                                    mMapController.setCenter(current_device);
                                    mMapController.animateTo(current_device);
                                } catch (NullPointerException en) {
                                    Logger.e("RTTViewer_Activity_Main", "", en, false);
                                }
                            }
                        }
                        showMainProgress("load_position");
                        requestSingleUpdate();
                    } catch (JSONException e) {
                        Logger.e("RTTViewer_Activity_Main", "", e, true);
                    }
                } else {
                    // A "001" result empties the stored list for hosting accounts and logins
                    // containing "*"; any other account gets the built-in single-tracker list. The
                    // list is parsed again and the alerts are checked with the demo check forced
                    // to true.
                    if (response.contains("result\":\"001")) {
                        if (isHostingAccount()) {
                            settings_editor.putString("pref_devices_list", "").commit();
                        } else if (settings.getString("pref_lgt_login", "").contains("*")) {
                            settings_editor.putString("pref_devices_list", "").commit();
                        } else {
                            settings_editor.putString("pref_devices_list",
                                    "{\"result\":\"ok\",\"cdev\":\"1\",\"Data\": [{\"username\"=\"robot\",\"code\"=\"86456123453142658763587\",\"device\"=\"GPS Robot\",\"devname\"=\"Demo tracker\",\"icon\"=\"2\"}]}").commit();
                        }
                        devices.clear();
                        try {
                            devices.addAll(Commons.ParseDevices(getApplicationContext(),
                                    settings.getString("pref_devices_list", ""), true));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        createLinkDevices();
                        normalizeSelectedDevices();
                        boolean isSelected = false;
                        for (Commons.DeviceInfo current_dev : devices)
                            if (current_dev.isChecked()) {
                                isSelected = true;
                            }
                        boolean isTrackerBlocked = isTrackerBlockedByBalance();
                        boolean isDemoAlert = isDemoDeviceAlertNeeded(true);
                        if (isTrackerBlocked || isDemoAlert || !isSelected) {
                            showDeviceAlert(true);
                        }
                    }
                }
            }
        }
    };
    // Returning from the tariff screen only marks the return and makes the next position request
    // count as first again.
    private ActivityResultLauncher<Intent> tarifResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        isStart = true;
        firstPositionRequestCount = 1;
    });
    // The login form opens only when the result is OK, a saved platform config exists, its id
    // equals the selected platform and hosting_platform_continued is true. oldUsername is taken
    // first so the login callback can detect an account switch. A hosting account with no
    // credentials otherwise closes the activity.
    private final ActivityResultLauncher<Intent> platformLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                hostingOnboardingOpen = false;

                String selectedPlatform = WebApi.getMonitoringPlatform(this, "");
                PlatformConfig selectedConfig = new PlatformRepository(this).get();
                if (result.getResultCode() == RESULT_OK
                        && selectedConfig != null
                        && selectedConfig.getPlatformId().equals(selectedPlatform)
                        && settings.getBoolean("hosting_platform_continued", false)) {
                    Intent logIntent = Commons.get_login_form_params(this);
                    logIntent.putExtra("login_required", true);
                    oldUsername = settings.getString("pref_lgt_login", "");
                    loginActivityLauncher.launch(logIntent);
                    return;
                }

                if (isHostingAccount()
                        && settings.getString("pref_lgt_login", "").isEmpty()
                        && settings.getString("pref_lgt_passwd", "").isEmpty()) {
                    finish();
                }
            });
    // Closing the first-run screen commits first_alert as false and then runs the demo tracker
    // setup and the update check that countryLauncher skipped while this screen was pending.
    private final ActivityResultLauncher<Intent> firstRunActivityLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                settings_editor.putBoolean("first_alert", false);
                settings_editor.commit();
                initDemoTrackerOnFirstRunIfNeeded();
                handleAutomaticUpdateOnForeground();
            });

    // The constructor registers the remaining result launchers and sets up the observers and
    // polling state. Registration here happens before onCreate, which the ActivityResult API
    // needs, because launchers have to exist before the activity is started.
    public Activity_Main() {
        // Both location callbacks check ACCESS_FINE_LOCATION again after returning from the
        // settings screen: once granted, this one turns on the distance path to the current
        // tracker and the next one starts location updates; otherwise a toast explains the error.
        AccessFineRequestPathLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (CustomTools.check_permission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                PathOnOff(1, current_device, R.string.viewer_distance, R.string.viewer_distance_stop, true);
            } else {
                CustomTools.ShowToast(this, getString(R.string.request_location_permission_error));
            }
        });
        AccessFineRequestLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (CustomTools.check_permission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                startLocation();
            } else {
                CustomTools.ShowToast(this, getString(R.string.request_location_permission_error));
            }
        });
        // Returning from the write permission screen: without permission the map and the activity
        // views are built again by init_map and createActivity, and with permission the map data
        // is reloaded.
        WriteRequestLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (!Commons.checkWritePermission(this)) {
                init_map();
                createActivity();
            } else {
                reloadMapData();
            }
        });
        // Device selection return: the list is parsed again from preferences. When no current code
        // is stored, the first checked device becomes current and its top parameters load.
        // Example: A checked, B unchecked, C checked and no current code make A current, with
        // firstIndex 0 and checked "A;C;".
        deviceActivityLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    isStart = true;
                    firstPositionRequestCount = 1;
                    StringBuffer checked = new StringBuffer();
                    String currentCode = settings.getString("pref_current_multiple_device", "");
                    try {
                        devices.clear();
                        devices.addAll(Commons.ParseDevices(getApplicationContext(),
                                settings.getString("pref_devices_list", ""), true));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (devices == null)
                        devices = new ArrayList<>();
                    createLinkDevices();
                    normalizeSelectedDevices();
                    int firstIndex = -1;
                    boolean currentIsSelected = false;
                    int idx = 0;
                    for (Commons.DeviceInfo info : devices) {
                        if (info.isChecked()) {
                            if (currentCode.equals(info.GetHideCode()))
                                currentIsSelected = true;
                            if (checked.length() == 0)
                                firstIndex = idx;
                            // No current device yet: the first checked one becomes current
                            if (checked.length() == 0 && currentCode.equals("")) {
                                setCurrentDevice(info);
                                current_device = GetCurrentDevicePosition();
                                try {
                                    mMapController.setCenter(current_device);
                                    mMapController.animateTo(current_device);
                                } catch (NullPointerException e) {
                                    Logger.e("RTTViewer_Activity_Main", "", e, false);
                                }
                                String code = info.GetHideCode();
                                if (!code.equals(""))
                                    updateTopParams(code);
                            }
                            checked.append(info.GetHideCode() + ";");
                        }
                        idx++;
                    }
                    // When the stored current device is not checked, the first checked one
                    // replaces it. With nothing checked, firstIndex stays -1, devices.get(-1)
                    // throws IndexOutOfBoundsException, the exception is logged and no device is
                    // chosen.
                    if (!currentIsSelected) {
                        Commons.DeviceInfo info;
                        try {
                            info = devices.get(firstIndex);
                        } catch (IndexOutOfBoundsException e) {
                            Logger.e("RTTViewer_Activity_Main", "", e, false);
                            info = null;
                        }
                        if (info != null) {
                            setCurrentDevice(info);
                            current_device = GetCurrentDevicePosition();
                            try {
                                mMapController.setCenter(current_device);
                                mMapController.animateTo(current_device);
                            } catch (NullPointerException e) {
                                Logger.e("RTTViewer_Activity_Main", "", e, false);
                            }
                        }
                    }
                    // The device overlay is cleared before positions load again, and stationary
                    // objects are drawn again only when statobjs_show_hide is on.
                    my_overlay.Clear();
                    if (settings.getBoolean("statobjs_show_hide", false))
                        showStatObjects();
                    mMapView.invalidate();
                    // With at least one checked device a position request starts. With none,
                    // checked_items is cleared, an empty DeviceInfo becomes current,
                    // current_device is nulled and polling stops. Either way the map data reloads.
                    if (checked.length() > 0) {
                        showMainProgress("load_position");
                        requestSingleUpdate();
                    } else {
                        settings_editor.putString("checked_items", "");
                        settings_editor.commit();
                        Commons.DeviceInfo info = new Commons.DeviceInfo();
                        info.SetHideCode("");
                        info.SetDeviceName("");
                        info.SetModel("");
                        info.SetUsername("");
                        setCurrentDevice(info);
                        current_device = null;
                        stopPolling();
                    }
                    reloadMapData();
                });
        // The device counter shows the non-null selected trackers against the total, for example
        // "2/5". The parameter sheet opens only in parameter dialog mode when the bottom track
        // mode is off.
        paramsObserver = new Observer<List<Tracker>>() {
            @Override
            public void onChanged(List<Tracker> selected) {
                if (selected != null) {
                    if (deviceCountText != null) {
                        int count = 0;
                        for (Tracker tracker : selected)
                            if (tracker != null)
                                count++;
                        deviceCountText.setText(count + "/" + getTrackersCount(createTrakersList()));
                    }
                    if (!trackerPathViewModel.isBottomTrackMode() && trackerPathViewModel.isParamDialogMode()) {
                        Logger.d("RTTViewer_Activity_Main", "Open track param dialog", false);
                        blurView.setVisibility(View.VISIBLE);
                        tracksParamsBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }
            }
        };
        paramDialogDragging = false;
        // Settings return: the map view is destroyed and rebuilt, so the old center and zoom are
        // read first, while mMapView still exists, and applied to the new view. The tile list is
        // refreshed in place when the day or night layer still equals oldMapLayer; otherwise the
        // tile dialog is built again.
        settingsActivityLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    Logger.i("RTTViewer_Activity_Main", "settingsActivityLauncher", false);
                    firstPositionRequestCount = 1;
                    isStart = true;
                    setBasicOptions();
                    if (settings.getBoolean("pref_hide_bottom_panel", true)) setZoomTime();
                    else showBottomNavigationView(bottomNavigation);
                    IGeoPoint b = mMapView.getMapCenter();
                    int zoom = mMapView.getZoomLevel();
                    if (settings.getBoolean("pref_hide_gezone", true)) geozoneLoaded = false;
                    FrameLayout mainLayout = findViewById(R.id.viewer_mapview);
                    if (mMapView != null) {
                        mainLayout.removeView(mMapView);
                        mMapView = null;
                    }

                    init_map();
                    if (tileRV != null) {
                        TileRecycleAdapter tileRecycleAdapter = (TileRecycleAdapter) tileRV.getAdapter();
                        if (tileRecycleAdapter != null)
                            if (oldMapLayer == settings.getInt(!Commons.isNightMode(Activity_Main.this) ? "map_param" : "map_param_night", 1)) {
                                tileRecycleAdapter.setTiles(getTileList());
                            } else {
                                initTileDialog();
                            }
                    }
                    if (b != null) {
                        try {
                            mMapController.setCenter(b);
                            mMapController.animateTo(b);
                        } catch (NullPointerException e) {
                            Logger.e("RTTViewer_Activity_Main", "", e, false);
                        }
                    } else {
                        // With no center from the old view, the map falls back to the current
                        // tracker and keeps following it, if a tracker is known.
                        if (current_device != null) {
                            center_on_device = true;
                            try {
                                mMapController.setCenter(current_device);
                            } catch (NullPointerException e) {
                                Logger.e("RTTViewer_Activity_Main", "", e, false);
                            }
                        }
                    }
                    try {
                        mMapController.setZoom(zoom);
                    } catch (NullPointerException e) {
                        Logger.e("RTTViewer_Activity_Main", "", e, false);
                    }

                    ShowTrackersPosition(true);
                    // login_approved goes back to 3 before a new check. With both credentials
                    // present, the login is confirmed again under "login_confirm" with the
                    // activity as delegate; otherwise positions are requested directly.
                    login_approved = 3;
                    if (!settings.getString("pref_lgt_login", "").equals("")
                            && !settings.getString("pref_lgt_passwd", "").equals("")) {
                        showMainProgress("login_confirm");
                        Connection.TaskLoginConfirmThread con = new Connection.TaskLoginConfirmThread(this);
                        con.delegate = this;
                        con.setParams(settings.getString("pref_lgt_login", ""),
                                settings.getString("pref_lgt_passwd", "")).start();
                    } else {
                        showMainProgress("load_position");
                        requestSingleUpdate();
                    }
                    mMapView.invalidate();
                    // A visible full card drops the top parameter adapter, so the pager is built
                    // again for the current settings.
                    if (fullCard.getVisibility() == View.VISIBLE) {
                        Logger.i("RTTViewer_Activity_Main", "fullCard is VISIBLE", false);
                        topParamsViewPager.setAdapter(null);
                        topParamsAdapter = null;
                    }
                    boolean isBalanceVisible = App_Application.getInstance().getSettings().getBoolean("account_balance_visibility", false);
                    if (isBalanceVisible)
                        topBalanceLayout.setVisibility(View.VISIBLE);
                    else
                        topBalanceLayout.setVisibility(View.GONE);

                    String ds = settings.getString("pref_current_multiple_device", "");
                    if (!ds.equals("")) {
                        Logger.i("RTTViewer_Activity_Main", "start updateTopParams", false);
                        updateTopParams(ds);
                        // Posting to topSheet runs the peek height and content offset update after
                        // the next layout pass, when the sheet has its new measured size.
                        topSheet.post(() -> {
                            setTopSheetPeekHeight();
                            updateContentOffset(false);
                        });
                    }
                    try {
                        // An account switch found here resets links, device preferences and the
                        // stationary object table in the same way as the login callback, without
                        // the map type fallback or the demo tracker.
                        if (!oldUsername.equals(settings.getString("pref_lgt_login", ""))) {
                            alertDialogShownInSession = false;
                            ArrayList<TrackerLinkFragment.Link> links_array = new ArrayList<>();
                            String els = settings.getString("ext_links", "");
                            String checked_items = "";
                            if (els.length() != 0) {
                                links_array.addAll(new Gson().fromJson(els,
                                        new TypeToken<ArrayList<TrackerLinkFragment.Link>>() {
                                        }.getType()));
                            }
                            if (settings.getString("pref_lgt_login", "").equals("") || settings.getString("pref_lgt_passwd", "").equals("")) {
                                for (TrackerLinkFragment.Link link : links_array)
                                    if (link.isShown())
                                        link.setShown(false);
                                if (links_array.size() != 0) {
                                    settings_editor.putString("ext_links", new Gson().toJson(links_array));
                                }
                            } else {
                                for (TrackerLinkFragment.Link link : links_array)
                                    if (link.isShown()) {
                                        if (checked_items.length() > 0)
                                            checked_items += ";";
                                        checked_items += Commons.getLinkCode(link.getCode());
                                    }
                            }

                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                                    Activity_Main.this).edit();
                            editor.putString("pref_current_devices", "");
                            editor.putString("pref_current_multiple_device", "");
                            editor.putString("pref_devices_list", "");
                            editor.putString("pref_device_position", "");
                            editor.putString("multiple_device_position", "");
                            editor.putString("checked_items", checked_items);
                            editor.putInt("select_limit", 4);
                            editor.commit();
                            SQL_DataBaseWrapper.ExecuteQuery("DROP TABLE IF EXISTS table_stat_objects");
                            SQL_DataBaseWrapper.ExecuteQuery(
                                    "CREATE TABLE IF NOT EXISTS table_stat_objects( _id integer primary key "
                                            + "autoincrement, stat_id text not null, stat_type tinyint not " + "null, stat_code text not null, stat_name" + " text not null, stat_pic text not null, "
                                            + "stat_lat text not null, stat_lon text not null);");
                            editor.putBoolean("statobjs_show_hide", false);
                            editor.commit();
                            showLinkDialog();
                        }
                        // Loaded tracks are requested again with load_from_inet false and
                        // no_resize true, after the lists are cleared. Here the permission check
                        // comes after clearing, so without permission the map is left with no
                        // tracks.
                        if (!trackMenuEntries.isEmpty()) {
                            JSONArray subN = createTrackReloadCodes(true);
                            track_info.clear();
                            trackDistances.clear();
                            trackInfoList.clear();
                            trackMenuEntries.clear();
                            selectedTrack = 0;
                            TrackPath.clearPaths(mMapView);
                            if (subN.length() > 1) {
                                JSONObject jsonObject = CreateJObject("1", "true", "true", subN, "0");
                                try {
                                    jsonObject.put("no_resize", true);
                                    jsonObject.put("load_from_inet", false);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                if (isTrackPermissionsEnabled()) {
                                    new TaskGetTrack("SetActivityLauncher 1").setParams(jsonObject).start();
                                }
                            } else if (subN.length() == 1) {
                                JSONObject jsonObject = CreateJObject("1", "false", "false", subN, "0");
                                try {
                                    jsonObject.put("no_resize", true);
                                    jsonObject.put("load_from_inet", false);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                if (isTrackPermissionsEnabled()) {
                                    new TaskGetTrack("SetActivityLauncher 2").setParams(jsonObject).start();
                                }
                            }
                        }
                    } catch (NullPointerException e) {
                        Logger.e("RTTViewer_Activity_Main", "", e, false);
                    }
                });
        ROUTE_PATH = 0;
        LINE_PATH = 1;
        TOP_SHEET_LOG = "TopSheetLog ";
        exitTime = 0L;
        // A non-null selection shows "selected/total" and is forwarded as the path selection. A
        // null one shows "1/" when a current device exists and "0/" otherwise. In bottom track
        // mode the track sheet opens over the blur.
        tracksObserver = new Observer<ArrayList<Tracker>>() {
            @Override
            public void onChanged(ArrayList<Tracker> selected) {
                if (selected != null) {
                    bottomTrackCountTitle.setText(selected.size() + "/" + getTrackersCount(createTrakersList()));
                    trackerPathViewModel.getSelectedTrackersForPath().setValue(selected);
                } else {
                    bottomTrackCountTitle.setText((!getCurrentDevice().isEmpty() ? "1/" : "0/")
                            + getTrackersCount(createTrakersList()));
                }
                if (trackerPathViewModel.isBottomTrackMode()) {
                    blurView.setVisibility(View.VISIBLE);
                    tracksSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        };
        // Polling state: results are posted back through this main-looper handler. The
        // single-thread executor runs position fetches one at a time, in the order they were
        // submitted.
        updatePositionHandler = new Handler(Looper.getMainLooper());
        executor = Executors.newSingleThreadExecutor();
        isRunning = false;
        cancelled = false;
        failCount = 0;
        requestVersion = 0L;
        manualInProgress = false;
        lastManualClickTime = 0L;
        ExecutorTag = "UpdateTrackersPosition";
        // One polling step: it does nothing unless isRunning is set, then fetches on the executor.
        // An exception leaves the response null, and that is passed to getPositionResponse like
        // any other reply. Only a non-stale reply schedules the next step, 10000 ms (10 seconds)
        // later. Example: the step captured version 3 and a newer request raised it to 4, so this
        // reply is ignored and this chain schedules nothing.
        pollingRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isRunning) {
                    return;
                }
                if (!executor.isShutdown() && !executor.isTerminated()) {
                    executor.execute(() -> {
                        // Responses of requests started before a newer one are dropped
                        long version = requestVersion;
                        String response = null;
                        try {
                            Logger.i("UpdateTrackersPosition", "Start to get response", false);
                            response = GetMultipleDevicesPosition();
                        } catch (Exception e) {
                        }
                        final String positionData = response;
                        updatePositionHandler.post(() -> {
                            if (!cancelled && isRunning && version == requestVersion) {
                                PositionResponse positionResponse = getPositionResponse(positionData);
                                // An OK reply resets failCount and hides the connection warning
                                // before the positions are drawn. Any other reply goes to
                                // handlePositionLoadError with the parsed result.
                                if (positionResponse.type == PositionResponseType.OK) {
                                    failCount = 0;
                                    hideConnectionProblem();
                                    applyDataToMap(positionData);
                                } else {
                                    handlePositionLoadError(positionResponse);
                                }
                                scheduleNext(10000L);
                                return;
                            }
                            Logger.i("UpdateTrackersPosition", "handler is canceled", false);
                        });
                    });
                    return;
                }
                // A shut down or terminated executor only logs this message and schedules nothing,
                // so polling ends here.
                Logger.i("UpdateTrackersPosition", "executor is shutdown or terminated", false);
            }
        };
    }
}
