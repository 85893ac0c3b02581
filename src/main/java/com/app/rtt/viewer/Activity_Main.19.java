/*
 * Part of the main map activity. It decides whether tracker tracks come from a local cache or from
 * the server, runs the bottom sheet for choosing map tiles, turns the map to follow the selected
 * tracker's course, and fits the map to all tracker positions. A track request is a JSONObject
 * that SetLoadType fills in and then sends one of three ways: straight to a server TaskGetTrack,
 * to a cache TaskGetTrack, or through CreateApplyDlg, which asks the user first. The tile layer,
 * the day/night variants, the rotation flag and the selected tracker all live in
 * SharedPreferences, and the listeners read them again each time they run.
 */
package com.app.rtt.viewer;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.deivcefragments.Tile;
import com.app.rtt.deivcefragments.TileRecycleAdapter;
import com.app.rtt.deivcefragments.Tracker;
import com.app.rtt.location.TrackerPathViewModel;
import com.app.rtt.maps.usertiles.UserTileStorage;
import com.app.rtt.settings.Activity_Settings_Map;
import com.app.rtt.settings.DeviceActivity;
import com.app.rtt.trackstat.cache.TrackCacheStorage;
import com.app.rtt.viewer.adapters.TopParamsAdapter;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import eightbitlab.com.blurview.BlurView;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.modules.SqlTileWriter;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;

public class Activity_Main extends AppCompatActivity implements ThreadComplete, IRegisterReceiver, CheckLoginTaskComplete, TopParamsAdapter.OnItemClickListener {
    private Overlay_DevicePoint my_overlay;
    private Overlay_MyLocation myLocationoverlay;
    private MapView mMapView;
    private MapController mMapController;

    /**
     * When true and map rotation is on, the current device's marker is drawn without a course.
     * SpanToOverlay clears it.
     */
    private boolean center_on_device;
    private BlurView blurView;
    private RecyclerView tileRV;
    private MaterialButton tileSetButton;
    private BottomSheetBehavior<CardView> mapSelectBehavior;
    private BottomSheetBehavior<CardView> deviceSelectBehavior;
    private CardView mapSelectSheet;
    private final ArrayList<DeviceModel> deviceModels = new ArrayList<>();
    private MaterialSwitch invertSwitch;
    private SharedPreferences settings;
    private SharedPreferences.Editor settings_editor;
    /**
     * needClearCache is set when the user picks a different layer that is not the offline one.
     * is_apply_to_all is copied into every track request, and it decides whether the cache
     * re-check stops after the first tracker.
     */
    private boolean needClearCache, is_apply_to_all;
    /**
     * Holds the login as it was just before the map settings screen opens.
     */
    private String oldUsername;
    /**
     * Both are read from the day or night keys when the tile sheet is built, and default to 1.
     */
    private int oldMapLayer, oldMapType, tracker_color;
    private TrackerPathViewModel trackerPathViewModel;
    private TrackPath.TrackParams trackParams;
    private MarkerFactory markerInfo;
    private BottomSheetBehavior<CardView> tracksParamsBehavior;
    private View findme;
    private ActivityResultLauncher<Intent> deviceActivityLauncher, settingsActivityLauncher;

    /**
     * Chooses the source for a track request. Trackers with no usable cache get a "no_cache" flag.
     * If any tracker lacks cache, the request goes to the server as type "0"; otherwise it is
     * loaded from cache as type "1". If "codes" is missing, the array stays empty, so not_load
     * stays true and a cache load starts with no dialog.
     */
    private void SetLoadType(final JSONObject j_object) {
        boolean not_load;

        JSONArray jsonArray_codes = new JSONArray();
        try {
            jsonArray_codes = j_object.getJSONArray("codes");
        } catch (JSONException jsonException) {
            Logger.e("RTTViewer_Activity_Main", "", jsonException, false);
        }

        if (trackerPathViewModel.isShowFromCache())
            Logger.v("RTTViewer_Activity_Main", "Cache show flag enabled. Load from cache first.", false);

        // not_load is the AND of every tracker's cache check, so one tracker without cache sends
        // the whole request to the server. Example: A has cache and B has none, so true & true &
        // false gives false.
        not_load = true;
        for (int i = 0; i < jsonArray_codes.length(); i++)   //Цикл по всем контроллерам - проверяем сервер или кэш
        {
            try {
                JSONObject json_tracker = jsonArray_codes.getJSONObject(i);
                if (json_tracker != null) {
                    String tracker = json_tracker.getString("code");

                    boolean path_load;
                    // With show-from-cache on, any existing cache counts. Otherwise the cache only
                    // counts within the 180000 limit passed to cacheExist.
                    if (trackerPathViewModel.isShowFromCache())
                        path_load = TrackPath.cacheExist(getApplicationContext(), trackParams, tracker);
                    else
                        path_load = TrackPath.cacheExist(getApplicationContext(), trackParams, tracker, 180000);
                    not_load = not_load & path_load;
                    // The "no_cache" flag is written into the shared codes array, so the task that
                    // receives j_object can tell which trackers need fresh data.
                    if (!path_load)
                        json_tracker.put("no_cache", true);
                }
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }

        if (not_load) {
            Logger.v("RTTViewer_Activity_Main", "Cache present. Load from cache.", false);
        } else {
            Logger.v("RTTViewer_Activity_Main", "Cache epsent or expired. Load from server.", false);
            // With no network only a toast is shown and no task starts. The request is simply
            // dropped.
            if (CustomTools.haveNetworkConnection(getApplicationContext(), "RTTViewer_Activity_Main")) {
                try {
                    j_object.put("type", "0");
                    j_object.put("apply_to_all", is_apply_to_all);
                    if (isTrackPermissionsEnabled())
                        new TaskGetTrack("SetLoadType 1").setParams(j_object).start();
                } catch (JSONException e) {
                    Logger.e("RTTViewer_Activity_Main", "", e, false);
                }
            } else
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.no_internet));
            // Returning here means the server path never falls through into the cache path below.
            return;
        }

        // Only reached when every tracker passed the first check. The cache is checked again,
        // tracker by tracker, before the load starts.
        if (not_load) {
            boolean not_cache = false;
            for (int i = 0; i < jsonArray_codes.length(); i++)   //Цикл по всем контроллерам - проверяем сервер или кэш
            {
                String code = "";
                JSONObject json_tracker = new JSONObject();
                try {
                    // If getJSONObject throws, json_tracker stays an empty object and code stays
                    // "". The cache check below then runs for the empty code.
                    json_tracker = jsonArray_codes != null ? jsonArray_codes.getJSONObject(i) : null;
                    if (json_tracker != null) {
                        code = json_tracker.getString("code");
                    }
                } catch (JSONException jsonException) {
                    Logger.e("RTTViewer_Activity_Main", "", jsonException, false);
                }

                boolean path_load;
                if (trackerPathViewModel.isShowFromCache())
                    path_load = TrackPath.cacheExist(getApplicationContext(), trackParams, code);
                else
                    path_load = TrackPath.cacheExist(getApplicationContext(), trackParams, code, 180000);

                if (!path_load) {
                    try {
                        json_tracker.put("no_cache", true);
                    } catch (JSONException jsonException) {
                        Logger.e("RTTViewer_Activity_Main", "", jsonException, false);
                    }
                    not_cache = true;
                }
                // When the request is not applied to all trackers, only the first entry in codes
                // is checked.
                if (!is_apply_to_all) break;
            }

            try {
                // Type "1" with load_from_inet false asks TaskGetTrack for a load from cache only.
                j_object.put("type", "1");
                j_object.put("apply_to_all", is_apply_to_all);
                j_object.put("load_from_inet", false);
            } catch (JSONException e) {
                Logger.e("RTTViewer_Activity_Main", "", e, false);
            }

            // If a tracker lost its cache between the two checks, the user chooses between the
            // server and the cache instead of a silent load.
            if (not_cache) CreateApplyDlg(j_object);
            else {
                if (isTrackPermissionsEnabled())
                    new TaskGetTrack("SetLoadType 2").setParams(j_object).start();
            }

        }
    }

    /**
     * Builds the hidden tile selection sheet, its list and its buttons. invertSwitch, settings,
     * settings_editor and blurView must already be set, because the listeners here use them.
     */
    private void initTileDialog() {
        mapSelectBehavior = BottomSheetBehavior.from(mapSelectSheet = findViewById(R.id.map_select_bottom_sheet));
        mapSelectBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        tileRV = findViewById(R.id.tile_select_bottom_recycler_view);
        tileRV.setLayoutManager(new LinearLayoutManager(this));

        tileSetButton = findViewById(R.id.map_set_bottom_button);

        ArrayList<Tile> tileList = getTileList();

        // commit() writes the invert flag at once. Night mode is applied again, and the device
        // overlay's text color is reset to tracker_color to match.
        invertSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            settings_editor.putBoolean("invert_switch", b).commit();
            setNightMode();
            if (my_overlay != null) my_overlay.setTextColor(tracker_color);
        });

        TileRecycleAdapter adapter = new TileRecycleAdapter(this, tileList, tileRV, true, settings);

        // Day and night modes keep separate keys, so each mode remembers its own layer and type.
        oldMapLayer = settings.getInt(!Commons.isNightMode(this) ? "map_param" : "map_param_night", 1);
        oldMapType = settings.getInt(!Commons.isNightMode(this) ? "map_type" : "map_type_night", 1);
        Logger.d("RTTViewer_Activity_Main", "Map layer = " + oldMapLayer + ". Map type = " + oldMapType, false);

        // Item ids follow getTileList: 1 up to 11 are online layers, 12 is the offline MapsForge
        // layer, which is stored as map type 2, and 14 and up are user tiles, stored as type 1.
        // Picking the layer already in use does nothing.
        adapter.setOnItemClickListener((adapterView, position) -> {
            mapSelectBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            int curSettMapType = settings.getInt(!Commons.isNightMode(this) ? "map_param" : "map_param_night", 1);

            // Changing to any layer other than 12 marks the map cache for clearing.
            if ((adapterView.getId() != 12) && (curSettMapType != adapterView.getId())) needClearCache = true; //если выбирается новый слой (не оффлайн), то признак сброса кэша в true

            // The write key uses the same night-mode test as the read above, so both always touch
            // the same pair of preferences.
            if (curSettMapType != adapterView.getId()) {
                if (adapterView.getId() < 12) {
                    settings_editor.putInt(Commons.isNightMode(this) ? "map_param_night" : "map_param", adapterView.getId()).commit();
                    settings_editor.putInt(Commons.isNightMode(this) ? "map_type_night" : "map_type", 1).commit();
                } else if (adapterView.getId() == 12) {
                    settings_editor.putInt(Commons.isNightMode(this) ? "map_param_night" : "map_param", adapterView.getId()).commit();
                    settings_editor.putInt(Commons.isNightMode(this) ? "map_type_night" : "map_type", 2).commit();
                } else if (adapterView.getId() >= 14) {
                    settings_editor.putInt(Commons.isNightMode(this) ? "map_param_night" : "map_param", adapterView.getId()).commit();
                    settings_editor.putInt(Commons.isNightMode(this) ? "map_type_night" : "map_type", 1).commit();
                }
                // The map is rebuilt from the new preferences only when the layer actually
                // changed.
                reloadMapData();
            }
        });

        // The clear action asks for confirmation first, and only "yes" starts clearAllMapCache.
        adapter.setOnClearClickListener((adapterView, position) -> {
            mapSelectBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            MaterialAlertDialogBuilder alertDialog2 = new MaterialAlertDialogBuilder(this);
            alertDialog2
                    .setTitle(getString(R.string.warning_map_clear_title))
                    .setMessage(getString(R.string.map_clear_cache))
                    .setCancelable(true)
                    .setNegativeButton(getString(R.string.no), null)
                    .setPositiveButton(getString(R.string.yes),
                            (dialog, which) -> {
                                clearAllMapCache();
                            });
            alertDialog2.show();
        });

        tileRV.setAdapter(adapter);

        tileSetButton.setOnClickListener((view) -> {
            mapSelectBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

            // Taking a snapshot before launch lets the result of the settings screen be compared
            // with the login as it was.
            oldUsername = settings.getString("pref_lgt_login", "");

            Intent intent = new Intent(this, Activity_Settings_Map.class);
            // The launch waits 300 ms, after the hide request above.
            new Handler().postDelayed(() -> settingsActivityLauncher.launch(intent), 300);
        });

        // Keeps the blur over the map in step with the sheet: it is hidden only in STATE_HIDDEN
        // and shown in every other state.
        mapSelectBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                //blur the map while the sheet is shown
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    if (blurView.getVisibility() == View.VISIBLE)
                        blurView.setVisibility(View.GONE);
                } else {
                    if (blurView.getVisibility() != View.VISIBLE)
                        blurView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });

    }

    /**
     * Clears the tile cache on a worker thread so the UI thread is not blocked. The "clear_cache"
     * key pairs the show and hide calls for the progress indicator.
     */
    private void clearAllMapCache() {
        showMainProgress("clear_cache");

        new Thread(() -> {
            MapView tile = mMapView;
            tile.getTileProvider().clearTileCache();
            SqlTileWriter tileWriter = new SqlTileWriter();
            // Purges the stored tiles only for the tile source in use, named by the provider's
            // current source.
            tileWriter.purgeCache(tile.getTileProvider().getTileSource().name());

            // The progress indicator is hidden on the main looper, and the call is skipped if the
            // activity is already finishing.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!isFinishing()) {
                    hideMainProgress("clear_cache");
                }
            });
        }).start();
    }

    /**
     * Returns a flat list in which group headers come before their items. The ids set here are the
     * ranges the tile click handler relies on.
     */
    private ArrayList<Tile> getTileList() {
        ArrayList<Tile> tileArrayList = new ArrayList<>();

        String[] s = getResources().getStringArray(R.array.map_type);
        Tile groupItem;
        int count = 1;

        // Group ids 100, 101 and 102 are used as parent ids, so the adapter can place each item
        // under its header.
        groupItem = new Tile(100, getString(R.string.tile_online_group), "");
        groupItem.setType(Tile.ItemType.GROUP);
        tileArrayList.add(groupItem);

        // Online layers are numbered from 1 in the order of R.array.map_type. With three entries
        // they get ids 1, 2 and 3, and ArcGIS always gets 11.
        for (String s1 : s) {
            Tile item = new Tile(count++, s1, getString(R.string.tile_hint) + " " + s1);
            item.setParentId(100);
            tileArrayList.add(item);
        }

        Tile item = new Tile(11, getString(R.string.tile_arcgis_satellite), getString(R.string.tile_hint) + " ArcGIS");
        item.setParentId(100);
        tileArrayList.add(item);

        groupItem = new Tile(101, getString(R.string.tile_offline_group), "");
        groupItem.setType(Tile.ItemType.GROUP);
        tileArrayList.add(groupItem);

        item = new Tile(12, getString(R.string.pref_offline_map_mapsforge_title), getString(R.string.tile_hint1) + " MapsForge");
        item.setParentId(101);
        tileArrayList.add(item);

        // The user group header is added only when stored user tiles exist, so an empty storage
        // shows no empty group.
        ArrayList<Tile> userTiles = UserTileStorage.load(settings);
        if (!userTiles.isEmpty()) {
            groupItem = new Tile(102, getString(R.string.tile_user_group), "");
            groupItem.setType(Tile.ItemType.GROUP);
            tileArrayList.add(groupItem);
            for (Tile userTile : userTiles) {
                userTile.setParentId(102);
                tileArrayList.add(userTile);
            }
        }

        return tileArrayList;
    }

    /**
     * Only one sheet is open at a time: the device sheet closes before the tile sheet opens.
     */
    private void showTileDialog() {
        if (deviceSelectBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
            hideDeviceSelectDialog();
        }
        if (mapSelectBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
            // The blur is turned on directly. The sheet callback only runs on a state change, so
            // it would not cover this moment.
            blurView.setVisibility(View.VISIBLE);
            mapSelectBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }


    /**
     * Asks the user whether to fetch missing tracks from the server or go on from cache. The
     * dialog cannot be cancelled, so one of the two buttons must be pressed.
     */
    private void CreateApplyDlg(final JSONObject j_object) {
        final LayoutInflater inflater1 = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View PopUpView = inflater1.inflate(R.layout.custom_alert, null, false);
        Rect rectangle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        final Dialog Alert_dialog;
        Alert_dialog = new Dialog(this, android.R.style.Theme_Panel);
        Alert_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        Alert_dialog.setContentView(PopUpView);
        // The dialog is 80% of the visible window width, measured from the decor view's visible
        // frame.
        Alert_dialog.getWindow().setLayout((int) (rectangle.width() * 0.8f), LinearLayout.LayoutParams.WRAP_CONTENT);
        Alert_dialog.setCancelable(false);
        Alert_dialog.setCanceledOnTouchOutside(false);

        TextView message = PopUpView.findViewById(R.id.Alert_Message);
        message.setText(R.string.track_no_cache_error);

        // The dialog stays open when there is no network, so the user can still pick "no" and load
        // from cache.
        PopUpView.findViewById(R.id.Alert_Yes).setOnClickListener(v -> {
            if (CustomTools.haveNetworkConnection(getApplicationContext(), "RTTViewer_Activity_Main")) {
                Alert_dialog.dismiss();
                try {
                    j_object.put("load_from_inet", true);
                    if (isTrackPermissionsEnabled())
                        new TaskGetTrack("CreateApplyDialog 1").setParams(j_object).start();
                } catch (JSONException e) {
                    Logger.e("RTTViewer_Activity_Main", "", e, false);
                }
            } else CustomTools.ShowToast(getApplicationContext(), getString(R.string.no_internet));
        });

        // A "no" answer still loads, with load_from_inet false, from whatever cache exists.
        PopUpView.findViewById(R.id.Alert_No).setOnClickListener(v -> {
            Alert_dialog.dismiss();
            try {
                j_object.put("load_from_inet", false);
                if (isTrackPermissionsEnabled())
                    new TaskGetTrack("CreateApplyDialog 2").setParams(j_object).start();
            } catch (JSONException e) {
                Logger.e("RTTViewer_Activity_Main", "", e, false);
            }
        });

        Alert_dialog.show();
    }

    /**
     * Asks before deleting a tracker's cached tracks. After the dialog in any form, the track
     * parameters sheet opens again.
     */
    private void DeleteCacheFolder(String message, final String tracker) {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.warning_title)
                .setMessage(message)
                .setPositiveButton(R.string.yes, ((dialogInterface, i) -> {
                    // TrackCacheStorage.clear runs off the UI thread. Its result is only used back
                    // on the UI thread, and only while the activity is alive.
                    new Thread(() -> {
                        boolean zipFileDelete = TrackCacheStorage.clear(getApplicationContext(), tracker);
                        runOnUiThread(() -> {
                            // If the activity is finishing or destroyed, the result is dropped
                            // with no toast and no reload.
                            if (!isFinishing() && !isDestroyed()) {
                                CustomTools.ShowToast(this, getString(zipFileDelete ? R.string.tracks_cache_delete_ok : R.string.tracks_cache_delete_fail));
                                if (tracksParamsBehavior != null) {
                                    blurView.setVisibility(View.VISIBLE);
                                    tracksParamsBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                                    trackerPathViewModel.loadCacheInfo(getApplicationContext(), getCurrentDevice());   //send message for load cache info
                                }
                            }
                        });
                    }).start();
                }))
                .setNegativeButton(R.string.no, (dialogInterface, i) -> {
                    blurView.setVisibility(View.VISIBLE);
                    tracksParamsBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                })
                .setOnDismissListener((dialogInterface) -> {
                    // Closing the dialog any way, including back or a tap outside, expands the
                    // sheet again. The check stops it from being expanded twice when a button has
                    // already done so.
                    if (tracksParamsBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                        blurView.setVisibility(View.VISIBLE);
                        tracksParamsBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                })
                .show();
    }

    /**
     * Builds a track request from string flags and a codes array. Because the object is created
     * before the first put, a JSONException here returns a partly filled object, not null.
     */
    private JSONObject CreateJObject(String type, String is_multiple, String is_apply_to_all, JSONArray codes_array, String color_index) {
        JSONObject j_object = null;
        try {
            j_object = new JSONObject();
            j_object.put("type", type);
            j_object.put("multiple", is_multiple);
            j_object.put("apply_to_all", is_apply_to_all);
            j_object.put("color_index", color_index);
            // New requests default to no server load. SetLoadType and CreateApplyDlg decide later
            // whether to set it.
            j_object.put("load_from_inet", false);
            j_object.put("codes", codes_array);
        } catch (JSONException jsonException) {
            Logger.e("RTTViewer_Activity_Main", "", jsonException, false);
        }
        return j_object;
    }

    /**
     * Syncs the rotate button with the saved flag, then toggles "rotate_map" on each click.
     */
    private void SetButtonRotateMap() {
        updateHeadingControl();
        findViewById(R.id.btn_rotate_map).setOnClickListener(view -> {
            boolean enabled = settings.getBoolean("rotate_map", false);
            // enabled holds the value before the toggle. If it was true, rotation is now off and
            // the map goes back to orientation 0. If it was false, the map takes the selected
            // tracker's heading.
            settings.edit().putBoolean("rotate_map", !enabled).apply();
            updateHeadingControl();
            // Markers are redrawn after either change, because the angle they are drawn at depends
            // on the map orientation.
            if (enabled) {
                if (mMapView != null) mMapView.setMapOrientation(0);
            } else {
                applySelectedTrackerHeading();
            }
            refreshTrackerMarkerDirections();
        });
    }

    private void updateHeadingControl() {
        boolean enabled = settings.getBoolean("rotate_map", false);
        findViewById(R.id.btn_rotate_map).setSelected(enabled);
        findViewById(R.id.rotate_map_img).setSelected(enabled);
        findViewById(R.id.map_heading_label).setSelected(enabled);
    }

    /**
     * Turns the map to the course of the tracker saved as "pref_current_multiple_device". Nothing
     * happens if rotation is off, the map is missing or no model matches.
     */
    private void applySelectedTrackerHeading() {
        if (!settings.getBoolean("rotate_map", false) || mMapView == null)
            return;

        String selectedTrackerCode = settings.getString("pref_current_multiple_device", "");
        for (DeviceModel model : deviceModels) {
            if (!selectedTrackerCode.equals(model.getCode()))
                continue;

            int course = model.getAzimuth();
            double speed = model.getSpeed();
            // the course is trusted only when the tracker is moving
            if (course >= 0 && course < 360 && speed >= 3.0 && !Double.isInfinite(speed)) {
                // A course of 90 gives an orientation of 270, so the tracker's direction of travel
                // points up. A course of 0 gives (360 - 0) % 360 = 0.
                mMapView.setMapOrientation((360 - course) % 360);
            }
            // The search stops at the first matching model. If that model fails the speed or range
            // test, the orientation is left as it was.
            return;
        }
    }

    /**
     * Returns the marker drawable for a tracker, with its course adjusted for map rotation.
     */
    private Drawable createTrackerMarkerDrawable(String trackerCode, int iconStyle, float course) {
        if (settings.getBoolean("rotate_map", false)) {
            // When the map follows the current device and turns with it, that device's marker is
            // drawn with no course.
            if (center_on_device && trackerCode.equals(getCurrentDevice())) {
                return markerInfo.getDrawable(trackerCode, iconStyle);
            }
            // With the map rotated, the map orientation is added to each course so markers keep
            // their true bearing on screen.
            course = course + mMapView.getMapOrientation();
        }

        // Brings any value into the range 0 to 360. 100 + 270 = 370 becomes 10, and -30 becomes
        // 330.
        course = (course % 360 + 360) % 360;
        return markerInfo.getDrawable(trackerCode, iconStyle, course);
    }

    /**
     * Redraws every tracker marker from its stored style and azimuth, and does nothing until the
     * overlay, the marker factory and the map all exist.
     */
    private void refreshTrackerMarkerDirections() {
        if (my_overlay == null || markerInfo == null || mMapView == null)
            return;

        for (int i = 0; i < my_overlay.size(); i++) {
            OverlayItem_Marker item = my_overlay.getItem(i);
            // Only items of type 1 that carry a saved icon state are redrawn. Any other item keeps
            // its marker.
            if (item.GetItemType() != 1 || !item.hasTrackerIconState())
                continue;

            item.setMarker(createTrackerMarkerDrawable(
                    item.GetHideCode(),
                    item.getTrackerIconStyle(),
                    item.getTrackerAzimuth()
            ));
        }
        // invalidate makes the map repaint with the new markers.
        mMapView.invalidate();
    }

    /**
     * The find-me button shows as selected only while a location overlay exists and has
     * my-location turned on.
     */
    private void updatePhoneNavigationControl() {
        if (findme != null) {
            findme.setSelected(myLocationoverlay != null && myLocationoverlay.isMyLocationEnabled());
        }
    }

    /**
     * Opens the device list. The "nocheck" extra comes from "device_nocheck" and defaults to
     * false.
     */
    private void CreateDevicesList() {
        Intent intent = new Intent(Activity_Main.this, DeviceActivity.class);
        intent.putExtra("nocheck", settings.getBoolean("device_nocheck", false));

        deviceActivityLauncher.launch(intent);
    }

    /**
     * Fits the map to every tracker that has a known position, and shows a toast if none has one.
     */
    private void SpanToOverlay() {
        ArrayList<GeoPoint> pointArrayList = new ArrayList<>();

        for (Tracker tracker : createTrakersList()) {
            // Group entries in the tracker list have no position and are skipped.
            if (tracker.getItemType() != Tracker.ItemType.ITEM) continue;

            GeoPoint pos = getDevicePosition(tracker.getCode());
            if (pos != null) {
                pointArrayList.add(pos);
            }
        }
        if (pointArrayList.isEmpty()) {
            CustomTools.ShowToast(this, getString(R.string.tracker_choice_no_position));
            return;
        }

        // Following the device and following the phone are both turned off, so neither moves the
        // map away from the fitted view.
        center_on_device = false;
        if (myLocationoverlay != null) myLocationoverlay.disableFollowLocation();

        // The fit is posted to the map view's queue and is skipped if the activity is ending by
        // the time it runs.
        mMapView.post(() -> {
            if (isFinishing() || isDestroyed())
                return;

            BoundingBox bounds = BoundingBox.fromGeoPoints(pointArrayList);

            // A single point, or points that all sit at the same place, gives a box with zero
            // span. In that case the map just moves to the point without zooming.
            if (bounds.getLatitudeSpan() == 0 && bounds.getLongitudeSpan() == 0) {
                mMapController.animateTo(pointArrayList.get(0));
                return;
            }

            // The padding is 32 dp turned into pixels, so at density 2.0 there are 64 px on each
            // side.
            mMapView.zoomToBoundingBox(bounds, true, Math.round(32 * getResources().getDisplayMetrics().density));
        });
    }

}
