/*
 * Hosts an osmdroid map together with its surrounding panels: the navigation drawer, the
 * device-select bottom sheet, the track parameter sheet, the info panel and the date picker. On a
 * configuration change it re-applies the locale, insets, map-control layout, dialogs and account
 * menu entries, then asks the track view model for the top-sheet parameters again. init_map builds
 * a MapView whose tile provider depends on the map type stored for the current day or night mode:
 * online tiles for type 1, and offline mapsforge files for type 2, read through either a storage
 * tree URI or a plain folder path. Touch on the map hides the controls while pressed, stops
 * following the device after a real drag, and can schedule a delayed ReturnToObject task.
 * mapLayerUndo writes back the previous layer and type when the mapsforge folder request is
 * declined.
 */
package com.app.rtt.viewer;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;
import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.Geofences.CustomPaintingSurface;
import com.app.rtt.deivcefragments.DeviceRecyclerAdapter;
import com.app.rtt.location.TrackerPathViewModel;
import com.app.rtt.maps.MapZoomLimits;
import com.app.rtt.maps.NightMapTileFilter;
import com.app.rtt.maps.controls.MapQuickActions;
import com.app.rtt.viewer.adapters.TopParamsAdapter;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.lib.customtools.CustomTools;
import com.lib.customtools.FileUtils;
import com.lib.logger.Logger;

import eightbitlab.com.blurview.BlurView;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Set;
import java.util.Timer;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.rendertheme.AssetsRenderTheme;
import org.mapsforge.map.reader.MapFile;
import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.mapsforge.MapsForgeTileProvider;
import org.osmdroid.mapsforge.MapsForgeTileSource;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;

public class Activity_Main extends AppCompatActivity implements ThreadComplete, IRegisterReceiver, CheckLoginTaskComplete, TopParamsAdapter.OnItemClickListener {

    private MapView mMapView;
    private MapController mMapController;
    private Overlay_MyLocation myLocationoverlay;

    /**
     * Cleared when a drag moves the map more than 30 pixels; ACTION_UP reads it to decide whether
     * to schedule the return timer.
     */
    private boolean center_on_device;

    private SharedPreferences settings;
    private SharedPreferences.Editor settings_editor;
    private MapQuickActions mapQuickActions;

    /**
     * Holds the time of the last ACTION_DOWN on the map, in milliseconds.
     */
    private long interval;

    private BlurView blurView;
    private FrameLayout contentLayout;
    private MaterialCardView infoDialog;
    private Insets navigationSystemBars;
    private NavigationView navigationView;
    /**
     * Last ACTION_MOVE seen by the info-panel swipe handler; its position, not the ACTION_UP
     * position, decides the swipe distance.
     */
    private MotionEvent prevEvent;

    private BottomSheetBehavior<CardView> deviceSelectBehavior;
    private DeviceRecyclerAdapter deviceSelectAdapter;
    private CustomPaintingSurface paint;

    private CardView tracksParamSheet;

    private MaterialSwitch invertSwitch;

    private TrackerPathViewModel trackerPathViewModel;
    private TrackPath.TrackParams trackParams;

    private TopParamsAdapter topParamsAdapter;

    private ViewPager2 topParamsViewPager;
    private TabLayout tabParamsLayout;

    /**
     * At most one pending return task exists; each qualifying release on the map cancels it and
     * schedules a new one.
     */
    private Timer return_tracker_timer;

    /**
     * Reset to 1 every time init_map rebuilds the map.
     */
    private int firstPositionRequestCount = 1;
    private int lang_pref = 0;
    private String KEY_LOCATION_ACTIVE;
    /**
     * Counts ACTION_MOVE events between press and release; reset on both ACTION_DOWN and
     * ACTION_UP.
     */
    private long move_counter;
    /**
     * xPos and yPos hold the raw screen position of the press; dx and dy hold the move delta
     * during a drag and are overwritten with the map scroll offset on release.
     */
    float xPos;
    float yPos;
    float dx;
    float dy;
    private String titleMessage;
    /**
     * A value of -1 in either field makes mapLayerUndo fall back to layer 1 and type 1.
     */
    private int oldMapLayer;
    private int oldMapType;
    /**
     * While true, a right swipe does not hide the info panel.
     */
    private boolean alreadyPressed;
    private float initX;
    private float initY;
    private int size;
    /**
     * Handed to the folder dialog that asks for the mapsforge storage tree.
     */
    private final ActivityResultLauncher<Intent> mapsForgeFolderLauncher;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Quick actions are reset before the superclass call so that no stale state carries over
        // into the new layout.
        if (mapQuickActions != null) {
            mapQuickActions.reset();
        }
        super.onConfigurationChanged(newConfig);
        // The locale is set again and its result stored, because a configuration change can bring
        // back the system language.
        lang_pref = Commons.initLocale(this);
        updateDisplayCutoutMode();
        cancelMapControlsTimer();
        updateMapControlsLayout();
        // Posted so that it runs after the next layout pass, when sizes reflect the new
        // orientation; map controls are shown only in the non-landscape map layout and while the
        // blur overlay is not visible.
        findViewById(R.id.constraint_root).post(() -> {
            updateMapControlsLayout();
            updateContentOffset(false);
            showMapControls(!isLandscapeMapLayout() && (blurView == null || blurView.getVisibility() != View.VISIBLE));
            ViewCompat.requestApplyInsets(findViewById(R.id.constraint_root));
            ViewCompat.requestApplyInsets(findViewById(R.id.app_bar));
            ViewCompat.requestApplyInsets(findViewById(R.id.hide_bottom_panels_root));
        });
        initLayoutParams();
        initSelectDeviceDialog();
        initTileDialog();

        // Tab titles are set again for the new locale, but only when exactly three tabs exist.
        if ((tabParamsLayout) != null && (tabParamsLayout.getTabCount() == 3)) {
            tabParamsLayout.getTabAt(0).setText(R.string.tab_page_show);
            tabParamsLayout.getTabAt(1).setText(R.string.tab_page_filter);
            tabParamsLayout.getTabAt(2).setText(R.string.tracker_settings);
        }
        if (tracksParamSheet != null) {
            tracksParamSheet.requestLayout();

        }
        // The orientation is captured now and checked again when the posted runnable runs, so a
        // second rotation in between makes the refresh a no-op.
        final int newConfigOrientation = newConfig.orientation;
        getWindow().getDecorView().post(() -> refreshOpenCalendarLayout(newConfigOrientation));

        String name_text;
        // An empty login means demo mode, so the title becomes the account label, the demo message
        // and "balance -"; a non-empty login shows the name and fetches the balance.
        String uname = settings.getString("pref_lgt_login", "");
        name_text = getString(R.string.nav_account_name) + " "
                + (uname.equals("") ? " " + getString(R.string.demo_mode_message) : uname)
                + " " + getString(R.string.nav_account_balance) + " -";
        titleMessage = name_text;
        if (!uname.equals("")) {
            getBalance();
        } else {
            // Without a login, the tariff, balance and finance items are hidden and their titles
            // reset to "-".
            Menu nav_Menu = navigationView.getMenu();
            nav_Menu.findItem(R.id.nav_name).setTitle(getString(R.string.nav_account_log));
            nav_Menu.findItem(R.id.nav_tarif).setTitle(getString(R.string.nav_account_tarif) + " -");
            nav_Menu.findItem(R.id.nav_tarif).setVisible(false);
            nav_Menu.findItem(R.id.nav_balance).setTitle(getString(R.string.nav_account_balance) + " -");
            TextView tv = (TextView) findViewById(R.id.account_balance_info_text);
            tv.setText(getString(R.string.nav_account_balance) + " -");
            nav_Menu.findItem(R.id.nav_balance).setVisible(false);
            nav_Menu.findItem(R.id.nav_finance).setVisible(false);
        }
        Rect displayRect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(displayRect);
        Logger.i("RTTViewer_Activity_Main", String.valueOf(this.getResources().getConfiguration().orientation), false);

        if ( topParamsViewPager != null) {
            if ( topParamsAdapter != null) {
                topParamsAdapter.refreshLayout();
            }
            topParamsViewPager.requestLayout();
        }
        // The top-sheet parameters are requested again with true so the sheet is refilled for the
        // new layout.
        trackerPathViewModel.getTopSheetParams(true);
        // Device selection is enabled again only while the select sheet is not hidden and the view
        // model is in bottom-track or parameter-dialog mode.
        if(((deviceSelectBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN)&& (trackerPathViewModel.isBottomTrackMode() || trackerPathViewModel.isParamDialogMode()))) {
            if(deviceSelectAdapter!= null) {
                deviceSelectAdapter.setMaySelect(true);
                deviceSelectAdapter.notifyDataSetChanged();
            }
        }
    }

    private void updateNavigationViewHeight() {
        // Runs only above API 29, and only once the drawer parent has a measured height.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) return;
        if (navigationView == null || navigationSystemBars == null) return;
        if (!(navigationView.getParent() instanceof View)) return;
        View drawerRoot = (View) navigationView.getParent();
        int rootHeight = drawerRoot.getHeight();
        if (rootHeight <= 0) return;
        // Fits the drawer between the system bars; for example, a root of 2400 with bars of 80 and
        // 48 gives a height of 2272 and margins of 80 and 48. Math.max keeps the height from going
        // negative.
        int height = Math.max(0, rootHeight - navigationSystemBars.top - navigationSystemBars.bottom);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) navigationView.getLayoutParams();
        // Returning when nothing changed avoids a needless setLayoutParams, which would request
        // another layout.
        if (params.height == height && params.topMargin == navigationSystemBars.top && params.bottomMargin == navigationSystemBars.bottom) {
            return;
        }
        params.height = height;
        params.topMargin = navigationSystemBars.top;
        params.bottomMargin = navigationSystemBars.bottom;
        navigationView.setLayoutParams(params);
    }

    // Re-attaches a visible date picker so it picks up the new orientation layout.
    private void refreshOpenCalendarLayout(int expectedOrientation) {
        if (getResources().getConfiguration().orientation != expectedOrientation) return;
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment dialog = fragmentManager.findFragmentByTag("DatePicker");
        // Skipped after the state is saved, because committing a transaction then throws
        // IllegalStateException.
        if (dialog instanceof MaterialDatePicker && dialog.isVisible() && !fragmentManager.isStateSaved()) {
            // commitNow runs each transaction at once, so the detach finishes before the attach
            // and the dialog view is rebuilt with the current orientation resources.
            fragmentManager.beginTransaction().detach(dialog).commitNow();
            fragmentManager.beginTransaction().attach(dialog).commitNow();
        }
    }

    // Hides the info panel on a horizontal swipe to the right.
    private void swipeInfoPanelOnTouch(MotionEvent event) {
        Logger.v("RTTViewer_Activity_Main", "InfoDialog on touch event.", false);

        // Touches are ignored unless the panel is visible.
        if (infoDialog.getVisibility() == View.VISIBLE) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                initX = event.getX();
                initY = event.getY();
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // With no ACTION_MOVE between press and release, both distances stay 0 and nothing
                // is hidden.
                float finalX = 0, finalY = 0;
                if (prevEvent != null) {
                    finalX = prevEvent.getX() - initX;
                    finalY = prevEvent.getY() - initY;
                    finalY = Math.abs(finalY);
                }
                // Needs a rightward move of more than 200 px with less than 50 px of vertical
                // drift; for example, a press at x 100, y 40 and a last move at x 350, y 60 gives
                // 250 and 20, which hides the panel. A leftward swipe gives a negative finalX and
                // never hides it.
                if (finalX > 200 && finalY < 50 && !alreadyPressed) {
                    hideAnimationInfoDialog();
                }
                // Swipe state is cleared on every release, so each gesture starts fresh.
                prevEvent = null;
                initX = 0;
                initY = 0;
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                prevEvent = event;
            }
        }
    }

    private void init_map() {


        final boolean tt = Commons.isNightMode(this);
        // Map type and layer are stored separately for day and night; both default to 1.
        final int tile_map = settings.getInt(tt ? "map_type_night" : "map_type", 1);

        contentLayout = findViewById(R.id.viewer_mapview);
        final boolean tile_scale = settings.getBoolean("pref_hdpi_map", false);
        firstPositionRequestCount = 1;
        mMapView = new MapView(this);
        // Zoom limits are installed before any tile provider is chosen; onZoom applies them again
        // later.
        MapZoomLimits.install(mMapView);
        // Type 1 uses the basic online tile provider with the stored layer, optional DPI scaling
        // and network loading on.
        if (tile_map == 1) {
            Logger.d("RTTViewer_Activity_Main", "Current layer type = " + mMapView.getLayerType(), false);

            mMapView.setTileProvider(new MapTileProviderBasic(getApplicationContext()));
            setTile(settings.getInt(Commons.isNightMode(this) ? "map_param_night" : "map_param", 1));

            mMapView.setTilesScaledToDpi(tile_scale);
            mMapView.setUseDataConnection(true);
        } else if (tile_map == 2) {
            // The mapsforge folder path defaults to the app path; it is used only in the
            // path-based branch.
            final String mf_path = settings.getString("pref_mapsforge_folder", Commons.getAppPath(getApplicationContext()));

            // The mapsforge graphic factory has to exist before any mapsforge theme or tile source
            // is created.
            AndroidGraphicFactory.createInstance(getApplication());

            // If the render theme asset fails to load, renTh stays null and is still passed on to
            // the tile source.
            AssetsRenderTheme renTh = null;
            try {
                renTh = new AssetsRenderTheme(getAssets(), "mapsforge/", "osmarender.xml");
            } catch (Exception e) {
                Logger.e("RTTViewer_Activity_Main", e.getMessage(), false);
            }

            // Storage-access branch: the folder comes from a stored tree URI. An empty URI opens
            // the folder dialog; declining or cancelling it reverts the layer, and the positive
            // button does nothing here.
            if (FileUtils.isNewApiRequired()) {
                String mapsforgeFolderTree = FileUtils.getMapsForgeStorage(this);
                if (mapsforgeFolderTree.length() == 0) {
                    showAppFolderDialog("mapsforge_folder_tree",
                            getString(R.string.api31_mapsforge_folder_message),
                            mapsForgeFolderLauncher,
                            new CustomTools.OnFolderSelectListener() {
                                @Override
                                public void onPositivButtonClick() {
                                }

                                @Override
                                public void onNegativeButtonClick() {
                                    mapLayerUndo();
                                }

                                @Override
                                public void onCancelDialog() {
                                    mapLayerUndo();
                                }
                            });
                } else {
                    Uri uri = Uri.parse(mapsforgeFolderTree);
                    DocumentFile mapsforgeFolder = DocumentFile.fromTreeUri(this, uri);
                    Logger.v("RTTViewer_Activity_Main", "Found file " + uri.getPath() +
                            " path: " + FileUtils.getFullPathFromTreeUri(this, uri), true);
                    // A missing, nonexistent or unreadable tree leads to the scoped-storage
                    // download dialog instead of a tile provider.
                    if (mapsforgeFolder == null || !mapsforgeFolder.exists() || !mapsforgeFolder.canRead()) {
                        downloadMapDialog(R.string.mapsforge_scoped_empty_message);
                    } else {
                        Logger.v("RTTViewer_Activity_Main", "Mapsforge folder access granted", true);
                        int count_files = 0;
                        DocumentFile[] files = mapsforgeFolder.listFiles();
                        Logger.v("RTTViewer_Activity_Main", "Mapsforge folder access granted.", true);
                        if (files != null) {
                            ArrayList<MapFile> mapFiles = new ArrayList<>();
                            // Only readable files whose names end in ".map", in any case, are
                            // opened through the content resolver; any that fail to open or parse
                            // are logged as corrupted and skipped.
                            for (DocumentFile file : files)
                                if (file.canRead() && file.getName().toLowerCase().endsWith(".map")) {
                                    try {
                                        MapFile mapFile = new MapFile((FileInputStream) getContentResolver().openInputStream(file.getUri()));
                                        mapFiles.add(mapFile);
                                        count_files++;
                                        Logger.v("RTTViewer_Activity_Main", "Found file " + file.getName() + " with size " + file.length() + " URI "
                                                + file.getUri().getLastPathSegment() + ". File loaded", true);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Logger.v("RTTViewer_Activity_Main", "Found file " + file.getName() + " with size " + file.length() + " URI "
                                                + file.getUri().getLastPathSegment() + ". File corrupted", true);
                                    }
                                }
                            Logger.v("RTTViewer_Activity_Main", "Loaded " + count_files + " map files.", true);
                            // Only the files that loaded are passed to the tile source; clearing
                            // the cache keeps tiles from an earlier source from being shown.
                            if (count_files != 0) {
                                MapFile[] mapFilesArray = mapFiles.toArray(new MapFile[mapFiles.size()]);
                                MapsForgeTileSource tileSource = MapsForgeTileSource.createFromFiles(mapFilesArray, renTh, "osmarender.xml");
                                MapsForgeTileProvider tileProvider = new MapsForgeTileProvider(new SimpleRegisterReceiver(this), tileSource, null);
                                tileProvider.clearTileCache();
                                mMapView.setTileProvider(tileProvider);
                            } else {
                                downloadMapDialog(R.string.map_nofiles_message);
                            }
                        }
                        if (count_files == 0) {
                            downloadMapDialog(R.string.map_nofiles_message);
                        }
                    }
                }
            } else {
                // Path-based branch: map files are gathered from the folder path, and an empty set
                // opens the no-files dialog.
                Set<File> file_list = findMapFiles(mf_path);
                if (file_list.size() == 0)
                    downloadMapDialog(R.string.map_nofiles_message);
                File[] files = file_list.toArray(new File[file_list.size()]);

                try {
                    if (!FileUtils.isNewApiRequired()) {
                        final MapsForgeTileSource tileSource = MapsForgeTileSource.createFromFiles(files, renTh, "osmarender.xml");
                        final MapsForgeTileProvider tileProvider = new MapsForgeTileProvider(new SimpleRegisterReceiver(Activity_Main.this), tileSource, null);
                        tileProvider.clearTileCache();
                        mMapView.setTileProvider(tileProvider);
                    }

                    // checkMapsForgeFile runs whether building the provider succeeds or throws a
                    // RuntimeException.
                    checkMapsForgeFile(files);

                } catch (final RuntimeException e) {
                    e.printStackTrace();

                    checkMapsForgeFile(files);
                }

            }
        }

        // Built-in zoom buttons are turned off in favour of the layout's own buttons; multitouch
        // pinch stays on and the map is fixed to north-up.
        mMapView.setBuiltInZoomControls(false);
        mMapView.setMultiTouchControls(true);
        mMapView.setMapOrientation(0);

        mMapController = (MapController) mMapView.getController();
        // The starting zoom is 16, set only if a controller is returned.
        if (mMapController != null)
            mMapController.setZoom(16);

        findViewById(R.id.map_zoom_in).setOnClickListener(view -> mMapController.zoomIn());

        findViewById(R.id.map_zoom_out).setOnClickListener(view -> mMapController.zoomOut());

        // The listener always returns false, so the map still handles every gesture itself; the
        // listener only observes.
        mMapView.setOnTouchListener((view, event) -> {
            Logger.v("RTTViewer_Activity_Main", "mMapView on touch event.", false);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Logger.i("RTTViewer_Activity_Main", "ACTION_DOWN", false);
                    move_counter = 0;
                    interval = System.currentTimeMillis();
                    xPos = event.getRawX();
                    yPos = event.getRawY();
                    cancelMapControlsTimer();
                    // Controls are hidden as soon as the finger touches the map.
                    showMapControls(false);
                    break;
                case MotionEvent.ACTION_UP:
                    Logger.i("RTTViewer_Activity_Main", "ACTION_UP", false);
                    setZoomTime();
                    // On release, dx and dy take the map scroll offset; more than 30 pixels on
                    // either axis counts as a drag and stops following and rotation.
                    dx = mMapView.getMapScrollX();
                    dy = mMapView.getMapScrollY();
                    if ((Math.abs(dx) > 30) || (Math.abs(dy) > 30)) {
                        if (myLocationoverlay != null) {
                            myLocationoverlay.disableFollowLocation();
                            myLocationoverlay.setRotation(false);
                        }
                        center_on_device = false;
                    }
                    // The return timer is rescheduled when the map is no longer centred on the
                    // device or the location key is set, and only if the return-track preference
                    // is on.
                    if ((!center_on_device) || (settings.getBoolean(KEY_LOCATION_ACTIVE, false))) {
                        if (return_tracker_timer != null) {
                            return_tracker_timer.cancel();
                            return_tracker_timer = null;
                        }
                        if (settings.getBoolean("pref_return_track", false)) {
                            // The delay is in seconds: "45" gives 45000 ms, while text that does
                            // not parse and values of 0 or less fall back to 20, giving 20000 ms.
                            int time = 20;
                            try {
                                time = Integer.valueOf(settings.getString("pref_return_time", "20"));
                            } catch (NumberFormatException ee) {
                            }
                            if (return_tracker_timer == null) {
                                return_tracker_timer = new Timer();
                                if (time <= 0) time = 20;
                                return_tracker_timer.schedule(new ReturnToObject(), time * 1000);

                            }
                        }
                    }
                    move_counter = 0;
                    break;

                case MotionEvent.ACTION_MOVE:
                    Logger.i("RTTViewer_Activity_Main", "ACTION_MOVE", false);
                    move_counter++;

                    dx = event.getRawX() - xPos;
                    dy = event.getRawY() - yPos;

                    break;
            }
            return false;
        });
        // Geozones, path, own location and point overlays are set up in this order once the map
        // and its touch listener exist.
        initGeozone();
        init_path();
        init_mylocation();
        init_point();


        // The delayed listener groups rapid events; each zoom applies the limits again and clears
        // track markers according to the track zoom setting.
        mMapView.addMapListener(new DelayedMapListener(new MapListener() {

            @Override
            public boolean onScroll(final ScrollEvent event) {

                return false;
            }

            @Override
            public boolean onZoom(final ZoomEvent event) {
                MapZoomLimits.apply(mMapView);
                // trackParams is read only while a track is shown.
                if (isTrackShown())
                    TrackPath.clearMarkers(mMapView, trackParams.getZoomTrack());
                return true;
            }
        }));


        // The map fills its container; the MapView layout params carry no geo point and no offset.
        final MapView.LayoutParams mlp = new MapView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, null, 0, 0, 0);
        contentLayout.addView(mMapView, mlp);

        // Night tinting is applied after the map is attached, so the tiles overlay already exists.
        setNightMode();

        final TextView geozone_size = findViewById(R.id.geozone_size);
        final TextView device_name = findViewById(R.id.device_name);
        final TextView geozone_name = findViewById(R.id.geozone_name);
        // The painting surface draws on this map in polygon mode and reports the shape size to the
        // geozone size text.
        paint = findViewById(R.id.paintingSurface);
        paint.init(mMapView);
        paint.setSizeTextView(geozone_size);
        paint.setMode(CustomPaintingSurface.Mode.Polygon);
    }

    private void setNightMode() {
        if (Commons.isNightMode(this)) {
            // The night filter is turned on only when the invert switch is checked and the night
            // layer is neither 10 nor 11; the tile loading background and grid also switch to dark
            // colours.
            NightMapTileFilter.apply(mMapView, invertSwitch.isChecked() && settings.getInt("map_param_night", 1) != 11 && settings.getInt("map_param_night", 1) != 10);
            mMapView.getOverlayManager().getTilesOverlay().setLoadingBackgroundColor(this.getResources().getColor(R.color.color_card_view));
            mMapView.getOverlayManager().getTilesOverlay().setLoadingLineColor(Color.argb(255, 100, 100, 100));
            invertSwitch.setVisibility(View.VISIBLE);
        } else {
            // In day mode the filter is always off and the invert switch is hidden.
            NightMapTileFilter.apply(mMapView, false);
            invertSwitch.setVisibility(View.GONE);
        }

        setTrackerTextColor();
    }



    private void mapLayerUndo() {
        // The saved layer and type are restored only as a pair; if either is -1, both are set to
        // 1. The keys follow the current day or night mode, and the map is then reloaded.
        if ((oldMapLayer != -1) && (oldMapType != -1)) {
            settings.edit().putInt(Commons.isNightMode(this) ? "map_param_night" : "map_param", oldMapLayer).commit();
            settings_editor.putInt(Commons.isNightMode(this) ? "map_type_night" : "map_type", oldMapType).commit();
        } else {
            settings_editor.putInt(Commons.isNightMode(this) ? "map_param_night" : "map_param", 1).commit();
            settings_editor.putInt(Commons.isNightMode(this) ? "map_type_night" : "map_type", 1).commit();
        }
        reloadMapData();
    }
}
