/*
 * Builds and wires the main map screen. onCreate inflates the layout and fits the toolbar, drawer,
 * cards and every bottom sheet around the system bars, display cutouts and keyboard. It then
 * attaches click handlers and LiveData observers, and only after that builds the map and starts
 * the screen. Device positions, routes, geozones, stat objects and account checks arrive through
 * the TrackerPathViewModel and StatObjectsViewModel observers, which redraw overlays on the shared
 * MapView. A shared blur view is shown while any bottom sheet is open, and hiding a sheet restores
 * the toolbar, top sheet and zoom timer. Views and behaviors must be looked up before the
 * listeners that read them can fire.
 */
package com.app.rtt.viewer;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.Geofences.GeoZone;
import com.app.rtt.deivcefragments.AddTrackerActivity;
import com.app.rtt.deivcefragments.DeviceRecyclerAdapter;
import com.app.rtt.deivcefragments.telemetry.TrackerTelemetry;
import com.app.rtt.finances.FinanceActivity;
import com.app.rtt.location.TrackerPathViewModel;
import com.app.rtt.maps.controls.MapBottomSheetInsets;
import com.app.rtt.maps.controls.MapQuickActions;
import com.app.rtt.maps.routing.RouteViewport;
import com.app.rtt.settings.TarifParams;
import com.app.rtt.statobjects.StatObjectAdapter;
import com.app.rtt.statobjects.StatObjectsViewModel;
import com.app.rtt.trackstat.TrackStatFragment;
import com.app.rtt.viewer.adapters.TopParamsAdapter;
import com.app.rtt.viewer.adapters.TracksAdapter;
import com.app.rtt.viewer.databinding.MainPortBinding;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.lib.constants.Connection;
import com.lib.customtools.CustomTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;
import com.lib.topsheetbehavior.TopSheetBehavior;

import eightbitlab.com.blurview.BlurView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.bonuspack.routing.RoadManager;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

/**
 * The activity is also the callback target for thread completion, login checks, top-sheet
 * parameter clicks and osmdroid receiver registration, so results from those interfaces come back
 * into this screen's fields.
 */
public class Activity_Main extends AppCompatActivity implements ThreadComplete, IRegisterReceiver, CheckLoginTaskComplete, TopParamsAdapter.OnItemClickListener {
    private Toolbar toolbar;

    private MainPortBinding binding;
    private MapView mMapView;
    private ArrayList<JSONObject> track_info;
    private MapController mMapController;
    private Polyline mPathOverlay;
    private boolean isAlreadyShowing;
    /**
     * Set in onCreate. The geozone observer rebuilds zone polygons only while it is true.
     */
    private boolean isStart;
    private boolean path_activated;
    private Overlay_DevicePoint my_overlay;
    private TextView text_distanse;
    private int tarifType;
    private boolean center_on_device;
    /**
     * While true, the device-model observer recenters the map on the current device every time a
     * new device list arrives.
     */
    private boolean oncreate;
    private boolean needClearCache;
    private String oldUsername;
    private boolean hostingOnboardingOpen;
    private boolean accountAccessScreenOpen;
    private Connection.Account account;
    private SharedPreferences settings;
    private SharedPreferences.Editor settings_editor;
    private NavigationView navigationView;
    private DrawerLayout drawer;
    private BottomNavigationView bottomNavigation;
    /**
     * Starts at 1 and is reset to 1 whenever the day/night button flips the theme.
     */
    private int firstPositionRequestCount = 1;
    private int lang_pref = 0;
    private boolean isResizeZone;
    private TabLayout tabLayout;
    private View findme;
    private RelativeLayout langLayout;
    private View langNavButton;
    private CardView trackSelectCard;
    private CardView speedCard, errorCard, trackOptionsCV, tracksBottomSheet, deviceSelectSheet, mapSelectSheet, zoneBottomMenuSheet, tracksParamSheet, statObjectSheet, quickZoneSheet, createZoneSheet;
    private MaterialCardView infoDialog, zone_apply_cancel_panel;
    /**
     * Each behavior drives the CardView with the matching name. Most start hidden in onCreate, and
     * their callbacks toggle the shared blurView as the sheet opens and closes.
     */
    private BottomSheetBehavior<CardView> tracksSheetBehavior, zoneSheetBehavior, zoneBottomMenuBehavior, deviceSelectBehavior, mapSelectBehavior, statObjectBehavior, quickZoneBehavior, createZoneBehavior;
    private BlurView blurView;
    private CardView zoneBottomSheet;
    private MaterialSwitch invertSwitch;
    private ImageView clearTrackButton;
    private TopSheetBehavior<CardView> topSheetBehavior;
    private RelativeLayout bottomTrackerSelectButton;
    private View bottomAddTrackerButton;
    private MaterialCheckBox bottomCacheCheck;
    private TextView bottomTrackCountTitle;
    private ProgressBar progress, bmpProgress, statObjectProgress;
    private View layerButton, dayNightButton, goDeviceButton;
    private MaterialButton trackLoadedButton, trackButton, detailButton;
    private Button statObjectCreateButton;
    private MaterialSwitch statObjectOnSwitch;
    private TextView statObjectNoText;
    private ImageView statObjectUpdateButton;
    private StatObjectsViewModel statObjectsViewModel;
    private RecyclerView statObjectRecyclerView;
    private TrackPath.OnDeviceChanged listener;
    private ArrayList<Commons.DeviceInfo> devices;
    private IntentFilter intent_filter;
    /**
     * Holds the window's cutout mode, read on API 28 and later before updateDisplayCutoutMode
     * runs. It stays null on older releases because it is never read there.
     */
    private Integer portraitDisplayCutoutMode;

    /**
     * Filled first from the device JSON cached in settings, then replaced wholesale by each
     * view-model delivery. Because the field is final, every observer mutates the same list
     * instance.
     */
    private final ArrayList<DeviceModel> deviceModels = new ArrayList<>();
    private final ArrayList<TrackPath.TrackInfo> trackInfoList = new ArrayList<>();
    /**
     * Holds one entry per row of the track popup, and the row's position is its menu item id. An
     * entry's loadedTrackIndex points into track_info and trackInfoList, and it must be
     * range-checked because the entry may describe a track that failed to load or had no data.
     */
    private final ArrayList<TrackMenuEntry> trackMenuEntries = new ArrayList<>();
    /**
     * Index into track_info of the track chosen in the popup. It starts at the first track.
     */
    private int selectedTrack = 0;
    private int size;
    private DeviceRecyclerAdapter deviceSelectAdapter;
    private TarifParams tarifParams;
    private TrackerPathViewModel trackerPathViewModel;
    private GeoZone zone;
    private Polygon geoZone1;
    private Polygon geoZone2;
    private Polygon geoZone3;
    private Polygon geoZone4;
    private boolean geozoneLoaded;
    private ProgressBar infoButtonProgress;
    private ImageView infoButton;
    private TracksAdapter trackAdapter;
    private View.OnClickListener view_dev_info;
    private ActivityResultLauncher<Intent> financeLauncher;
    private ActivityResultLauncher<Intent> addTrackerLauncher;
    private MapQuickActions mapQuickActions;
    /**
     * Keyboard padding for the create-zone sheet. It is computed once when the keyboard appears,
     * and later inset passes reuse it while the keyboard stays open instead of recomputing it.
     */
    private int calculatedPadding;
    private boolean imeWasVisible;

    /**
     * When true, onCreate skips the initial stat-object load.
     */
    private boolean isThemeNeedRestart;
    private OnBackPressedCallback backCallback;

    /**
     * Outcome of loading one track. Only AVAILABLE rows are enabled in the track popup and show a
     * distance. NO_DATA and LOAD_ERROR rows show different messages and a gray icon.
     */
    private enum TrackLoadStatus {
        AVAILABLE,
        NO_DATA,
        LOAD_ERROR
    }

    /**
     * Last system-bar insets seen by the navigation view on API 30 and later. They are kept so
     * updateNavigationViewHeight can resize the view when only the drawer's height changes.
     */
    private Insets navigationSystemBars;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isAlreadyShowing = false;

        // The locale is applied before inflation so the layout's strings resolve in the chosen
        // language. The returned value is kept in lang_pref.
        lang_pref = Commons.initLocale(this);
        binding = MainPortBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // From here on the window draws behind the system bars, so every insets listener below
        // adds the bar sizes itself.
        WindowCompat.enableEdgeToEdge(getWindow());
        // layoutInDisplayCutoutMode exists only from API 28. The window's initial mode is
        // remembered before updateDisplayCutoutMode adjusts it.
        if(Build.VERSION.SDK_INT >= 28){
            portraitDisplayCutoutMode =  getWindow().getAttributes().layoutInDisplayCutoutMode;
            updateDisplayCutoutMode();
        }

        Logger.i("RTTViewer_Activity_Main", "onCreate", true);

        settings = App_Application.getInstance().getSettings();

        navigationView = findViewById(R.id.nav_view);

        // On API 30 and later the navigation view's height is also recomputed when the drawer
        // container's height changes, using the insets the listener below stores. Width-only
        // changes are ignored.
        if (Build.VERSION.SDK_INT > 29) {
            View drawerContainer = (View) navigationView.getParent();
            drawerContainer.addOnLayoutChangeListener(
                    (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                        if (bottom - top != oldBottom - oldTop) {
                            updateNavigationViewHeight();
                        }
                    });
        }
        // There are three strategies by release. API 30 and later store the insets and defer to
        // updateNavigationViewHeight. API 29 sizes the view to the parent height minus the top and
        // bottom bars and uses margins. Older releases pad the view instead. Example on API 29: a
        // 2000 px parent with bars of 60 top and 120 bottom gives height 1820 with margins 60 and
        // 120.
        ViewCompat.setOnApplyWindowInsetsListener(navigationView, (v, windowInsets) -> {
            Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            if (Build.VERSION.SDK_INT > 29) {
                navigationSystemBars = systemBars;
                updateNavigationViewHeight();
                return windowInsets;
            }
            if (Build.VERSION.SDK_INT > 28) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                mlp.height = ((View) v.getParent()).getHeight() - systemBars.top - systemBars.bottom;
                mlp.topMargin = systemBars.top;
                mlp.bottomMargin = systemBars.bottom;
                v.setLayoutParams(mlp);
            } else {
                v.setPadding(v.getPaddingLeft(), systemBars.top, v.getPaddingRight(), systemBars.bottom);
            }
            return windowInsets;
        });

        View headerView = navigationView.getHeaderView(0);
        dayNightButton = headerView.findViewById(R.id.day_night_button);
        setDayNightMode();

        settings_editor = settings.edit();

        setTitle(getString(R.string.app_name));

        tarifParams = new TarifParams(getApplicationContext());
        trackerPathViewModel = new ViewModelProvider(this).get(TrackerPathViewModel.class);

        // Restores the flags saved before recreation. On a first start all four keep their
        // defaults of false or null.
        if (savedInstanceState != null) {
            needClearCache = savedInstanceState.getBoolean("clear_cache");
            oldUsername = savedInstanceState.getString("user");
            hostingOnboardingOpen = savedInstanceState.getBoolean("hosting_onboarding_open");
            accountAccessScreenOpen = savedInstanceState.getBoolean("account_access_screen_open");
        }

        isStart = true;

        recreateWebParams();

        // Device positions cached from an earlier run. An empty string means there is no cache,
        // and the parse below is skipped.
        String car_model_json = settings.getString("multiple_device_position", "");

        // The observer replaces the cached list with fresh data and records positions for
        // telemetry. The recenter loop runs only while oncreate is set, and it needs both the map
        // view and the controller, which init_map creates later in this method.
        trackerPathViewModel.getDeviceModelsData().observe(this, devList -> {
            if(devList != null) {
                deviceModels.clear();
                deviceModels.addAll(devList);
                TrackerTelemetry.rememberPositions(this, deviceModels);
                updateTrackerPositionNotice();
                if (oncreate) {
                    String code = getCurrentDevice();
                    for (DeviceModel m : deviceModels) {
                        if (m.getCode().equals(code) && mMapView != null && mMapController != null) {
                            GeoPoint devicePosition = getDevicePosition(code);
                            if (devicePosition!=null) {
                                mMapController.setCenter(devicePosition);
                            }
                        }
                    }
                }
            }
        });
        // The cached list is added immediately so devices are known before the first LiveData
        // delivery. The same centering rule as in the observer applies, so the map is not moved
        // until both map objects exist.
        if (!car_model_json.equals("")) {
            deviceModels.addAll(trackerPathViewModel.parseDeviceModel(car_model_json));
            TrackerTelemetry.rememberPositions(this, deviceModels);
            String current = getCurrentDevice();
            for (DeviceModel m : deviceModels) {
                if (m.getCode().equals(current) && mMapView != null && mMapController != null) {
                    GeoPoint devicePosition = getDevicePosition(current);
                    if (devicePosition!=null) {
                        mMapController.setCenter(devicePosition);
                    }
                }
            }
        }

        Logger.i("RTTViewer_Activity_Main", "Task device model", true);

        // actionBarSize is resolved from the theme and converted to pixels. If the attribute is
        // missing, the base height stays 0. It is copied into a final local so the lambdas below
        // can capture it.
        AppBarLayout appBarLayout = findViewById(R.id.app_bar);
        TypedValue act = new TypedValue();
        int baseActionBarSize = 0;
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, act, true)) {
            baseActionBarSize = TypedValue.complexToDimensionPixelSize(act.data, getResources().getDisplayMetrics());
        }
        final int actionBarHeight = baseActionBarSize;
        // The app bar is sized to the toolbar height plus the status bar, and padded by the status
        // bar so the toolbar sits below it. The landscape map layout uses a fixed 56 dp toolbar:
        // at density 3.0 that is 168 px, and with a 72 px status bar the app bar is 240 px.
        ViewCompat.setOnApplyWindowInsetsListener(appBarLayout,
                (v, windowInsets) -> {
                    int appBarPaddingTop = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
                    ViewGroup.LayoutParams p = v.getLayoutParams();
                    int landscapeToolbarHeight = isLandscapeMapLayout()
                            ? Math.round(56f * getResources().getDisplayMetrics().density)
                            : actionBarHeight;
                    p.height = landscapeToolbarHeight + appBarPaddingTop;
                    v.setLayoutParams(p);
                    v.setPadding(v.getPaddingLeft(), appBarPaddingTop, v.getPaddingRight(), v.getPaddingBottom());
                    return windowInsets;
                });

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Tapping the toolbar cycles the top sheet. Expanded and hidden both go to collapsed, and
        // any other state, such as collapsed or mid-drag, goes to hidden. Nothing happens when
        // canShowTopSheet refuses.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!canShowTopSheet()) {
                    return;
                }

                // 3 = expanded, 4 = collapsed, 5 = hidden
                if (topSheetBehavior.getState() == 3) {
                    setTopSheetState(4);

                } else if (topSheetBehavior.getState() == 5) {
                    setTopSheetState(4);

                } else {
                    setTopSheetState(5);
                }
            }
        });

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle keeps the drawer icon in sync with the drawer. On close, an open language
        // picker is folded back so the drawer reopens showing the language button. langLayout is
        // assigned later in onCreate but is read here only after a drawer close.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                if (langLayout.getVisibility() == View.VISIBLE) {
                    langLayout.setVisibility(View.INVISIBLE);
                    langNavButton.setVisibility(View.VISIBLE);
                }
            }

        };
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        speedCard = findViewById(R.id.speed_card);
        errorCard = findViewById(R.id.error_card);
        trackOptionsCV = findViewById(R.id.track_card);

        // The track card root mirrors the app bar: toolbar height plus the top system-bar inset,
        // with that inset used as top padding.
        ConstraintLayout cardViewRoot = findViewById(R.id.track_card_root);
        final int finalActionBarHeight = actionBarHeight;
        ViewCompat.setOnApplyWindowInsetsListener(cardViewRoot,
                (v, windowInsets) -> {
                    Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                    ViewGroup.LayoutParams p = v.getLayoutParams();
                    p.height = finalActionBarHeight + systemBars.top;
                    v.setLayoutParams(p);
                    v.setPadding(v.getPaddingLeft(), systemBars.top, v.getPaddingRight(), v.getPaddingBottom());
                    return windowInsets;
                });

        trackLoadedButton = findViewById(R.id.track_loaded_button);
        trackButton = findViewById(R.id.track_info_button);

        detailButton = findViewById(R.id.track_detail_button);
        infoDialog = findViewById(R.id.info_dialog_layout);

        FrameLayout infoLayout = findViewById(R.id.chart_layout);
        ViewGroup.MarginLayoutParams marginLayoutParams =
                (ViewGroup.MarginLayoutParams) infoLayout.getLayoutParams();

        // The base margins are captured once from the layout, so each inset pass adds insets to
        // the originals rather than to margins that already include earlier insets. Params are
        // reapplied only when a value changes, which avoids a new layout request on every
        // identical dispatch. Example: a base left margin of 16 with a 90 px cutout gives 106.
        int combinedLeftMargin = marginLayoutParams.leftMargin;
        int combinedRightMargin = marginLayoutParams.rightMargin;
        int combinedBottomMargin = marginLayoutParams.bottomMargin;
        ViewCompat.setOnApplyWindowInsetsListener(infoLayout,
                (v, windowInsets) -> {
                    // Respect display cutout insets to keep content out of screen notches
                    Insets systemBarsDisplayCutout =
                            windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()
                                    | WindowInsetsCompat.Type.displayCutout());
                    ViewGroup.MarginLayoutParams p =
                            (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                    int leftWithInsets = combinedLeftMargin + systemBarsDisplayCutout.left;
                    int rightWithInsets = combinedRightMargin + systemBarsDisplayCutout.right;
                    int bottomWithInsets = combinedBottomMargin + systemBarsDisplayCutout.bottom;
                    if (p.leftMargin != leftWithInsets
                            || p.rightMargin != rightWithInsets
                            || p.bottomMargin != bottomWithInsets) {
                        p.leftMargin = leftWithInsets;
                        p.rightMargin = rightWithInsets;
                        p.bottomMargin = bottomWithInsets;
                        v.setLayoutParams(p);
                    }
                    return windowInsets;
                });

        // The top panels root is padded by both the top and the bottom system bars, so panels
        // inside it never sit under either bar.
        CoordinatorLayout hidePanelsRoot = findViewById(R.id.hide_panels_root);
        ViewCompat.setOnApplyWindowInsetsListener(hidePanelsRoot,
                (v, windowInsets) -> {
                    Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                    v.setPadding(v.getPaddingLeft(), systemBars.top, v.getPaddingRight(), systemBars.bottom);
                    return windowInsets;
                });

        RelativeLayout mapSelectContent = findViewById(R.id.map_select_bottom_sheet_content);
        RelativeLayout geozoneContent = findViewById(R.id.geozone_bottom_sheet_content);
        RelativeLayout tracksContent = findViewById(R.id.tracks_bottom_sheet_content);
        RelativeLayout deviceSelectContent = findViewById(R.id.device_select_bottom_sheet_content);
        RelativeLayout trackParamsContent = findViewById(R.id.track_params_bottom_sheet_content);
        ConstraintLayout quickZoneContent = findViewById(R.id.quick_zone_bottom_sheet_content);
        ConstraintLayout createZoneContent = findViewById(R.id.create_zone_bottom_sheet_content);
        RelativeLayout zoneBottomMenuContent = findViewById(R.id.zone_menu_bottom_sheet_content);
        RelativeLayout statObjectContent = findViewById(R.id.stat_object_select_bottom_sheet_content);
        RelativeLayout trackSelectContent = findViewById(R.id.track_select_bottom_sheet_content);
        // The ten sheet content views are gathered here. In the listener below, applySides and
        // limitHeight use them to adjust side insets and cap sheet heights.
        MapBottomSheetInsets bottomSheetInsets = new MapBottomSheetInsets(
                mapSelectContent,
                geozoneContent,
                tracksContent,
                deviceSelectContent,
                trackParamsContent,
                quickZoneContent,
                createZoneContent,
                zoneBottomMenuContent,
                statObjectContent,
                trackSelectContent
        );

        CoordinatorLayout hideBottomPanelsRoot = findViewById(R.id.hide_bottom_panels_root);
        // When the bottom panels root changes size, for example on rotation or resize, insets are
        // requested again so the height limits are recomputed. A layout pass with the same width
        // and height returns early, so the request cannot loop.
        hideBottomPanelsRoot.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if ((right - left) == (oldRight - oldLeft)
                    && (bottom - top) == (oldBottom - oldTop)) {
                return;
            }
            ViewCompat.requestApplyInsets(v);
        });
        ViewCompat.setOnApplyWindowInsetsListener(hideBottomPanelsRoot,
                (v, windowInsets) -> {
                    // statusSystemBars covers only the system bars and feeds the bottom paddings.
                    // systemBars adds the cutout and feeds the side insets and the tablet offsets.
                    // Each sheet is padded only while visible, so a hidden sheet keeps its old
                    // padding until it is shown and insets are dispatched again.
                    Insets statusSystemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                    Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()
                            | WindowInsetsCompat.Type.displayCutout());
                    boolean tabletLandscapeMapLayout = isLandscapeMapLayout();
                    bottomSheetInsets.applySides(systemBars, tabletLandscapeMapLayout);
                    // Before the first layout the root's height is 0, so the display height is
                    // used instead. availableHeight removes the top inset: a 2400 px root with an
                    // 80 px top bar leaves 2320 px for the zone, tracks and device sheets.
                    int rootHeight = v.getHeight() > 0
                            ? v.getHeight()
                            : getResources().getDisplayMetrics().heightPixels;
                    int availableHeight = rootHeight - systemBars.top;
                    bottomSheetInsets.limitHeight(zoneBottomSheet, zoneSheetBehavior, availableHeight, tabletLandscapeMapLayout);
                    bottomSheetInsets.limitHeight(tracksBottomSheet, tracksSheetBehavior, availableHeight, tabletLandscapeMapLayout);
                    bottomSheetInsets.limitHeight(deviceSelectSheet, deviceSelectBehavior, availableHeight, tabletLandscapeMapLayout);

                    boolean keyboardIsVisible = windowInsets.isVisible(WindowInsetsCompat.Type.ime());
                    if (mapSelectSheet != null && mapSelectBehavior != null
                            && mapSelectSheet.getVisibility() == View.VISIBLE) {
                        // The map picker peeks by the bottom bar inset plus a fixed 330 px, so
                        // with a 48 px navigation bar it peeks 378 px. The peek height is set
                        // without animation.
                        final int mapSelectBottomPadding = statusSystemBars.bottom;
                        final int mapSelectPeekHeight = mapSelectBottomPadding + 330;
                        setBottomPadding(mapSelectContent, mapSelectBottomPadding);
                        mapSelectBehavior.setPeekHeight(mapSelectPeekHeight, false);
                    }
                    if (zoneBottomSheet != null && zoneBottomSheet.getVisibility() == View.VISIBLE) {
                        final int geozoneBottomPadding = statusSystemBars.bottom;
                        setBottomPadding(geozoneContent, geozoneBottomPadding);
                    }
                    if (tracksBottomSheet != null && tracksBottomSheet.getVisibility() == View.VISIBLE) {
                        final int tracksBottomPadding = statusSystemBars.bottom;
                        setBottomPadding(tracksContent, tracksBottomPadding);
                    }
                    if (deviceSelectSheet != null && deviceSelectSheet.getVisibility() == View.VISIBLE) {
                        final int deviceSelectBottomPadding = statusSystemBars.bottom;
                        setBottomPadding(deviceSelectContent, deviceSelectBottomPadding);
                        // The device sheet opens just below the top bar with an 8 dp gap, and the
                        // tablet landscape layout uses the cutout-aware top instead. At density
                        // 2.75 the gap is 22 px, so a 70 px status bar gives offset 92, and a 2400
                        // px root gives a 2308 px sheet. Math.max keeps the height at least 1 px,
                        // and params are set only when it changes.
                        int topGap = Math.round(8f * getResources().getDisplayMetrics().density);
                        int phoneExpandedOffset = statusSystemBars.top + topGap;
                        int tabletExpandedOffset = systemBars.top + topGap;
                        int deviceSelectExpandedOffset = tabletLandscapeMapLayout
                                ? tabletExpandedOffset
                                : phoneExpandedOffset;
                        deviceSelectBehavior.setExpandedOffset(deviceSelectExpandedOffset);

                        ViewGroup.LayoutParams deviceSheetLayoutParams = deviceSelectSheet.getLayoutParams();
                        int targetDeviceSheetHeight = Math.max(1, rootHeight - deviceSelectExpandedOffset);
                        if (deviceSheetLayoutParams.height != targetDeviceSheetHeight) {
                            deviceSheetLayoutParams.height = targetDeviceSheetHeight;
                            deviceSelectSheet.setLayoutParams(deviceSheetLayoutParams);
                        }
                    }
                    if (tracksParamSheet != null && tracksParamSheet.getVisibility() == View.VISIBLE) {
                        final int trackParamsBottomPadding = statusSystemBars.bottom;
                        setBottomPadding(trackParamsContent, trackParamsBottomPadding);
                    }
                    if (quickZoneSheet != null && quickZoneSheet.getVisibility() == View.VISIBLE) {
                        final int quickZoneBottomPadding = statusSystemBars.bottom;
                        setBottomPadding(quickZoneContent, quickZoneBottomPadding);
                    }
                    // The create-zone sheet is the only sheet that reacts to the keyboard. With
                    // the keyboard hidden it uses the bottom bar inset and clears imeWasVisible.
                    // When the keyboard first appears, InsetsHelper derives the padding from the
                    // zone-name field, the content and the IME inset, and the result is cached.
                    // Later passes while the keyboard stays open reuse calculatedPadding.
                    if (createZoneSheet != null && createZoneSheet.getVisibility() == View.VISIBLE) {
                        Logger.i("RTTViewer_Activity_Main", "createZoneSheet setOnApplyWindowInsetsListener visible", false);
                        int bottomPadding;
                        Insets keyboardInset = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
                        if (!keyboardIsVisible) {
                            Logger.i("RTTViewer_Activity_Main", "createZoneSheet keyboard not visible", false);
                            bottomPadding = statusSystemBars.bottom;
                            Logger.i("RTTViewer_Activity_Main", "createZoneSheet bottomPadding = " + bottomPadding, false);

                            imeWasVisible = false;
                        } else {
                            if (keyboardIsVisible != imeWasVisible) {
                                Logger.i("RTTViewer_Activity_Main", "createZoneSheet keyboard is visible", false);
                                bottomPadding = InsetsHelper.calculateRequiredBottomPadding(
                                        findViewById(R.id.create_zone_text),
                                        createZoneContent,
                                        keyboardInset,
                                        statusSystemBars
                                );
                                Logger.i("RTTViewer_Activity_Main", "createZoneSheet bottomPadding = " + bottomPadding, false);

                                imeWasVisible = true;
                                calculatedPadding = bottomPadding;
                            } else {
                                bottomPadding = calculatedPadding;
                            }
                        }
                        setBottomPadding(createZoneContent, bottomPadding);
                    } else {
                        Logger.i("RTTViewer_Activity_Main", "createZoneSheet setOnApplyWindowInsetsListener invisible", false);
                    }
                    if (zoneBottomMenuSheet != null && zoneBottomMenuSheet.getVisibility() == View.VISIBLE) {
                        final int zoneMenuBottomPadding = statusSystemBars.bottom;
                        setBottomPadding(zoneBottomMenuContent, zoneMenuBottomPadding);
                    }
                    if (statObjectSheet != null && statObjectSheet.getVisibility() == View.VISIBLE) {
                        final int statObjectSelectBottomPadding = statusSystemBars.bottom;
                        setBottomPadding(statObjectContent, statObjectSelectBottomPadding);
                    }

                    if (trackSelectCard != null && trackSelectCard.getVisibility() == View.VISIBLE) {
                        final int trackSelectBottomPadding = statusSystemBars.bottom;
                        setBottomPadding(trackSelectContent, trackSelectBottomPadding);
                    }
                    return windowInsets;
                });
        tabLayout = findViewById(R.id.tabs);

        goDeviceButton = findViewById(R.id.btn_go_to_device);

        bottomNavigation = findViewById(R.id.bottom_navigation);
        unselectBottomItems();

        // Tabs are added in a fixed order, so their positions 0 to 6 follow the order of these
        // calls.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.info_tab_main));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.info_tab_tracks));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.info_tab_zone));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.info_tab_notify));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.device_rtt_conf));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.device_rtt_com));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.sms_label));

        // getDimensionPixelSize returns pixels, which is the unit setItemIconSize takes.
        int widthInDp = getResources().getDimensionPixelSize(R.dimen.bottom_navigation_icon_size);
        bottomNavigation.setItemIconSize(widthInDp);

        // Runs before any sheet callback below is registered, since each of those callbacks reads
        // blurView.
        setUpBlurView();

        tracksBottomSheet = findViewById(R.id.tracks_bottom_sheet);
        tracksSheetBehavior = BottomSheetBehavior.from(tracksBottomSheet);
        tracksSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        clearTrackButton = findViewById(R.id.track_clear_bottom_button);
        // Clearing is skipped when no track is drawn. The dialog state is always reset and the
        // sheet always hidden.
        clearTrackButton.setOnClickListener(v -> {
            if (isTrackShown()) {
                clearTracks();
            }
            resetTracksDialogState();
            tracksSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        });

        zoneBottomSheet = findViewById(R.id.geozone_bottom_sheet);
        zoneSheetBehavior = BottomSheetBehavior.from(zoneBottomSheet);
        zoneSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        infoButton = findViewById(R.id.info_track_button);
        infoButtonProgress = findViewById(R.id.info_track_button_progress);
        infoButton.setOnClickListener(view_dev_info);
        setInfoButtonVisibility(View.VISIBLE);

        deviceSelectSheet = findViewById(R.id.device_select_bottom_sheet);
        deviceSelectBehavior = BottomSheetBehavior.from(deviceSelectSheet);
        // With fitToContents off and skipCollapsed on, the device sheet moves only between
        // expanded, at the offset set by the insets listener, and hidden.
        deviceSelectBehavior.setFitToContents(false);
        deviceSelectBehavior.setSkipCollapsed(true);
        hideDeviceSelectDialog();

        quickZoneSheet = findViewById(R.id.quick_zone_bottom_sheet);
        quickZoneBehavior = BottomSheetBehavior.from(quickZoneSheet);
        quickZoneBehavior.setFitToContents(true);
        quickZoneBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        quickZoneBehavior.addBottomSheetCallback(
                new BottomSheetBehavior.BottomSheetCallback() {
                    @Override public void onSlide(
                            @NonNull View bottomSheet, float slideOffset) {}
                    @Override public void onStateChanged(
                            @NonNull View bottomSheet,
                            @BottomSheetBehavior.State int newState) {

                        // Hiding the quick-zone sheet ends zone creation with mode -1 and restores
                        // the toolbar, top sheet and info button. This is skipped while
                        // isResizeZone is set. The blur follows the sheet: gone when hidden,
                        // visible in any other state.
                        if (newState == BottomSheetBehavior.STATE_HIDDEN && !isResizeZone) {
                            toolbar.setVisibility(View.VISIBLE);

                            restoreTopSheetState();
                            setInfoButtonVisibility(View.VISIBLE);
                            trackerPathViewModel.setCreateZoneMode(-1);
                        }

                        if (newState == BottomSheetBehavior.STATE_HIDDEN && blurView.getVisibility() == View.VISIBLE){
                            blurView.setVisibility(View.GONE);
                        }else if (newState != BottomSheetBehavior.STATE_HIDDEN && blurView.getVisibility() != View.VISIBLE){
                            blurView.setVisibility(View.VISIBLE);
                        }
                    }
                });

        createZoneSheet = findViewById(R.id.create_zone_bottom_sheet);
        createZoneBehavior = BottomSheetBehavior.from(createZoneSheet);
        createZoneBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        createZoneBehavior.addBottomSheetCallback(
                new BottomSheetBehavior.BottomSheetCallback() {
                    @Override public void onSlide(
                            @NonNull View bottomSheet, float slideOffset) {}
                    @Override public void onStateChanged(
                            @NonNull View bottomSheet,
                            @BottomSheetBehavior.State int newState) {

                        // Hiding the create-zone sheet does the same restore, and also reloads
                        // zones and brings back the find-me, go-to-device and bottom navigation
                        // controls.
                        if (newState == BottomSheetBehavior.STATE_HIDDEN && !isResizeZone) {
                            loadGeozone();
                            findme.setVisibility(View.VISIBLE);
                            goDeviceButton.setVisibility(View.VISIBLE);
                            toolbar.setVisibility(View.VISIBLE);
                            restoreTopSheetState();
                            setInfoButtonVisibility(View.VISIBLE);
                            trackerPathViewModel.setCreateZoneMode(-1);
                            showBottomNavigationView(bottomNavigation);
                        }

                        if (newState == BottomSheetBehavior.STATE_HIDDEN && blurView.getVisibility() == View.VISIBLE){
                            blurView.setVisibility(View.GONE);
                        }else if (newState != BottomSheetBehavior.STATE_HIDDEN && blurView.getVisibility() != View.VISIBLE){
                            blurView.setVisibility(View.VISIBLE);
                        }
                    }
                });

        initGeoZoneMenuDialog();
        // The zone menu sheet only drives the blur, with the same hidden/visible rule as the other
        // sheets.
        zoneBottomMenuBehavior.addBottomSheetCallback(
                new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onStateChanged(@NonNull View bottomSheet, int newState) {
                        if (newState == BottomSheetBehavior.STATE_HIDDEN && blurView.getVisibility() == View.VISIBLE){
                            blurView.setVisibility(View.GONE);
                        }else if (newState != BottomSheetBehavior.STATE_HIDDEN && blurView.getVisibility() != View.VISIBLE){
                            blurView.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onSlide(@NonNull View bottomSheet, float slideOffset) {}
                });

        zone_apply_cancel_panel = findViewById(R.id.bottom_create_panel);

        CoordinatorLayout hideZonePanelsRoot = findViewById(R.id.hide_zone_panels_root);
        // The zone panels root takes only the bottom bar as padding. The apply/cancel panel is
        // padded only while it is visible.
        ViewCompat.setOnApplyWindowInsetsListener(hideZonePanelsRoot,
                (v, windowInsets) -> {
                    Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                    v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), systemBars.bottom);
                    if(zone_apply_cancel_panel.getVisibility() == View.VISIBLE){
                        setBottomPadding(zone_apply_cancel_panel, systemBars.bottom);
                    }
                    return windowInsets;
                });

        statObjectSheet = findViewById(R.id.stat_object_select_bottom_sheet);
        statObjectBehavior = BottomSheetBehavior.from(statObjectSheet);
        statObjectBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        statObjectBehavior.addBottomSheetCallback(
                new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onStateChanged(@NonNull View bottomSheet, int newState) {

                        if (newState == BottomSheetBehavior.STATE_HIDDEN && blurView.getVisibility() == View.VISIBLE) {
                            blurView.setVisibility(View.GONE);
                        } else if (newState != BottomSheetBehavior.STATE_HIDDEN && blurView.getVisibility() != View.VISIBLE) {
                            blurView.setVisibility(View.VISIBLE);
                        }
                        // Once the stat-object sheet is hidden, initTopSheetBehaviorVisibility
                        // decides again whether the top sheet may show.
                        if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                            initTopSheetBehaviorVisibility();
                        }
                    }

                    @Override
                    public void onSlide(@NonNull View bottomSheet, float slideOffset) {}
                });

        statObjectRecyclerView = findViewById(R.id.stat_object_recycler_view);
        statObjectRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        statObjectOnSwitch = findViewById(R.id.statobject_onoff_switch);

        statObjectsViewModel = new ViewModelProvider(this).get(StatObjectsViewModel.class);

        statObjectNoText = findViewById(R.id.no_statobject_text);
        statObjectCreateButton = findViewById(R.id.no_statobject_button);
        statObjectUpdateButton = findViewById(R.id.stat_object_update_button);
        statObjectProgress = findViewById(R.id.stat_object_progress);

        // A manual refresh needs a network. It shows the spinner and sets the stat-object LiveData
        // to null before reloading, which runs the observer below with a null container.
        statObjectUpdateButton.setOnClickListener(v -> {
            if(CustomTools.haveNetworkConnection(this, "RTTViewer_Activity_Main")){
                statObjectProgress.setVisibility(View.VISIBLE);
                statObjectsViewModel.getStatObjectsLiveData().setValue(null);
                loadStatObjects();
            }else{
                CustomTools.ShowToast(this, getString(R.string.no_internet));
            }
        });

        // The checked state is restored before the listener is attached, so restoring it does not
        // call setStatObjectShow.
        statObjectOnSwitch.setChecked(isStatObjectShow());

        statObjectOnSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked){
                //show stat objects
                setStatObjectShow(true);
            }else{
                //hide stat objects
                setStatObjectShow(false);
            }
        });

        // The button's label chooses the action. After a failed load it reads retry: it restores
        // the empty-state texts, hides both views and calls loadStatObjects(1). Otherwise it opens
        // the stat-object profile screen.
        statObjectCreateButton.setOnClickListener(v -> {
            if(statObjectCreateButton.getText().toString().equals(getString(R.string.retry))){
                if(CustomTools.haveNetworkConnection(this, "RTTViewer_Activity_Main")){
                    statObjectNoText.setVisibility(View.GONE);
                    statObjectCreateButton.setVisibility(View.GONE);
                    statObjectNoText.setText(R.string.statobj_no_item1);
                    statObjectCreateButton.setText(R.string.create);
                    statObjectsViewModel.loadStatObjects(1);
                }else{
                    CustomTools.ShowToast(this, getString(R.string.no_internet));
                }
            }else{
                startStatObjectProfile();
            }
        });

        // Each downloaded image is matched to displayed markers whose hide code equals the
        // object's statId as a string. An unreadable file falls back to the default stat-object
        // drawable. Nothing happens until my_overlay exists.
        statObjectsViewModel.getImageFileFromServer().observe(this, objectImage -> {
            if(objectImage != null && my_overlay != null){
                for(OverlayItem_Marker marker:my_overlay.getDisplayedItems()){
                    if(marker.GetHideCode().equals(String.valueOf(objectImage.statId))){
                        if(objectImage.file != null){
                            Drawable drawable = CustomTools.get_drawable_from_path(this, objectImage.file.getAbsolutePath());
                            if(drawable ==  null){
                                drawable = getResources().getDrawable(R.drawable.stat_obj_default);
                            }
                            if(drawable != null){
                                marker.setMarker(drawable);
                            }
                            mMapView.invalidate();
                        }
                    }
                }
            }
        });

        // Builds a selectable adapter from the loaded objects, sorted in their natural order.
        // Tapping a row hides the sheet and centers the map at zoom 18, but only while the display
        // switch is on. An empty list shows the empty-state prompt and unchecks the switch, which
        // turns display off through its listener.
        statObjectsViewModel.getStatObjectsLiveData().observe(this, statObjectContainer -> {
            if(statObjectContainer != null && statObjectContainer.getStatObjects() != null){
                StatObjectAdapter statObjectAdapter = new StatObjectAdapter(this, statObjectContainer, devices);
                statObjectAdapter.setSelectMode(true);
                statObjectAdapter.setListener((statObject, position)->{
                    if (statObjectOnSwitch.isChecked()){
                        GeoPoint geoPoint1 = new GeoPoint(statObject.getLatitude(), statObject.getLongitude());

                        center_on_device = false;
                        blurView.setVisibility(View.GONE);
                        statObjectBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

                        mMapView.post(() -> {
                            mMapController.animateTo(geoPoint1);
                            mMapController.setCenter(geoPoint1);
                        });
                        mMapController.zoomTo(18.0);

                    }else{
                        CustomTools.ShowToast(this, getString(R.string.enable_stat_objects_for_show));
                    }
                });
                Collections.sort(statObjectContainer.getStatObjects());
                statObjectRecyclerView.setAdapter(statObjectAdapter);
                if(statObjectContainer.getObjectCount() == 0){
                    statObjectNoText.setVisibility(View.VISIBLE);
                    statObjectCreateButton.setVisibility(View.VISIBLE);
                    statObjectOnSwitch.setVisibility(View.GONE);
                    statObjectOnSwitch.setChecked(false);
                }else{
                    statObjectNoText.setVisibility(View.GONE);
                    statObjectCreateButton.setVisibility(View.GONE);
                    statObjectOnSwitch.setVisibility(View.VISIBLE);
                }

                // Drawn objects are cleared before redrawing, so a reload does not leave duplicate
                // markers.
                if(isStatObjectShow()){
                    clearStatObjects();
                    showStatObjects();
                }

                // A stat object requested from elsewhere is looked up with compareTo. When found,
                // the map centers on it, and if global display is off only that object is drawn
                // and the request is cleared. If no loaded object matches, the flag stays true and
                // an error dialog appears.
                if(trackerPathViewModel.getCenteredStatObject() != null) {
                    boolean flag = true;
                    StatObjectsViewModel.StatObject centeredStatObject = trackerPathViewModel.getCenteredStatObject();
                    ArrayList<StatObjectsViewModel.StatObject> arrayList = statObjectContainer.getStatObjects();
                    for (StatObjectsViewModel.StatObject statObject : arrayList) {
                        if (statObject.compareTo(centeredStatObject) == 0) {
                            flag = false;
                            GeoPoint geoPoint = new GeoPoint(centeredStatObject.getLatitude(), centeredStatObject.getLongitude());
                            center_on_device = false;
                            // Centering is posted to the map view so it runs after the current
                            // frame, while zoomTo applies immediately.
                            mMapView.post(() -> {
                                mMapController.animateTo(geoPoint);
                                mMapController.setCenter(geoPoint);
                            });
                            mMapController.zoomTo(18.0);
                            if (!isStatObjectShow()) {
                                showOnlySelectedStatObject(trackerPathViewModel.getCenteredStatObject());
                                trackerPathViewModel.setCenteredStatObject(null);
                            }
                            break;
                        }
                    }
                    if (flag) {
                        // centered object is missing from the loaded list
                        new MaterialAlertDialogBuilder(this)
                                .setTitle(R.string.error)
                                .setIcon(R.drawable.ic_warning_dialog_material)
                                .setMessage(R.string.no_show_stat_object_zone)
                                .setPositiveButton(R.string.i_agree_button, null)
                                .show();
                    }
                }

                hideMainProgress("stat_objects");
            }
            // This also runs for a null container: a visible refresh spinner is hidden and a ready
            // toast is shown.
            if(statObjectProgress != null && statObjectProgress.getVisibility() == View.VISIBLE){
                statObjectProgress.setVisibility(View.GONE);
                CustomTools.ShowToast(this, getString(R.string.ready_button));
            }
        });

        if(!isThemeNeedRestart){
            loadStatObjects();
        }

        Button add_button = findViewById(R.id.account_balance_add_button);
        add_button.setOnClickListener(v -> {
            openPayment();
        });

        trackerPathViewModel.getTopSheetParams(true);

        // Hiding the tracks sheet clears the bottom navigation selection, restarts the zoom timer
        // and restores the top sheet. The clear button's visibility is refreshed on every state
        // change, so it shows only while a track is drawn.
        tracksSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    if (blurView.getVisibility() == View.VISIBLE) {
                        blurView.setVisibility(View.GONE);
                    }
                    unselectBottomItems();
                    setZoomTime();
                    restoreTopSheetState();

                } else if (newState != BottomSheetBehavior.STATE_HIDDEN && blurView.getVisibility() != View.VISIBLE) {
                    blurView.setVisibility(View.VISIBLE);
                }

                if(isTrackShown()) {
                    clearTrackButton.setVisibility(View.VISIBLE);
                }else{
                    clearTrackButton.setVisibility(View.GONE);
                }

            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {}
        });

        zoneSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    if (blurView.getVisibility() == View.VISIBLE) {
                        blurView.setVisibility(View.GONE);
                    }
                    unselectBottomItems();
                    setZoomTime();
                    restoreTopSheetState();
                } else if (newState != BottomSheetBehavior.STATE_HIDDEN && blurView.getVisibility() != View.VISIBLE) {
                    blurView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {}
        });

        RelativeLayout zone_1 = findViewById(R.id.zone_layout);
        RelativeLayout proxy_zone = findViewById(R.id.proxy_zone);
        RelativeLayout quick_zone = findViewById(R.id.quick_layout);

        bottomCacheCheck = findViewById(R.id.cache_check);
        bottomTrackCountTitle = findViewById(R.id.tracker_bottom_count);
        bottomTrackerSelectButton = findViewById(R.id.tracker_bottom_layout);
        bottomAddTrackerButton = findViewById(R.id.add_device_bottom_button);
        RelativeLayout day_select_button = findViewById(R.id.select_day_layout);
        RelativeLayout today_layout = findViewById(R.id.today_layout);
        RelativeLayout yestoday_layout = findViewById(R.id.yestoday_layout);
        RelativeLayout hour_layout = findViewById(R.id.hour_layout);
        ImageView hour_button = findViewById(R.id.hour_set_button);

        layerButton = findViewById(R.id.layer_button);
        progress = findViewById(R.id.progress);

        initTopSheet();
        initTopSheetBehaviorVisibility();

        bottomCacheCheck.setOnCheckedChangeListener(((buttonView, isChecked) -> {
            trackerPathViewModel.setShowFromCache(isChecked);
        }));

        // Closes the tracks sheet first, then prepares the track parameters and opens the
        // multi-select tracker list.
        bottomTrackerSelectButton.setOnClickListener(v -> {
            blurView.setVisibility(View.GONE);
            tracksSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            initTrackParams();
            CreateMultiList(true);
        });

        day_select_button.setOnClickListener(v -> {
            blurView.setVisibility(View.GONE);
            tracksSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            showParamDialog();
        });

        // Each quick period needs trackers chosen in the bottom panel. Without them, a toast
        // reports an empty list. Today passes the current calendar.
        today_layout.setOnClickListener(v -> {
            if (trackerPathViewModel.getSelectedBottomTrackers().getValue() != null) {
                List<Calendar> calendars = new ArrayList<>();
                calendars.add(Calendar.getInstance());
                showTracksForDate(calendars);
            } else {
                CustomTools.ShowToast(this, getString(R.string.track_list_empty_error));
            }
        });

        yestoday_layout.setOnClickListener(v -> {
            if (trackerPathViewModel.getSelectedBottomTrackers().getValue() != null) {
                List<Calendar> calendars = new ArrayList<>();
                Calendar calendar = Calendar.getInstance();
                Date date = new Date();
                // Yesterday is the current time minus 86,400,000 ms, which is 24 hours, so at
                // 00:30 it gives 00:30 on the previous date.
                date.setTime(System.currentTimeMillis() - 86400000L);
                calendar.setTime(date);

                calendars.add(calendar);
                showTracksForDate(calendars);
            } else {
                CustomTools.ShowToast(this, getString(R.string.track_list_empty_error));
            }
        });

        hour_layout.setOnClickListener(v -> {
            if (trackerPathViewModel.getSelectedBottomTrackers().getValue() != null) {
                List<Calendar> calendars = new ArrayList<>();
                calendars.add(Calendar.getInstance());
                // The hour option passes today's calendar plus the current time in milliseconds as
                // a second argument.
                showTracksForDate(calendars, Long.valueOf(System.currentTimeMillis()));
            } else {
                CustomTools.ShowToast(this, getString(R.string.track_list_empty_error));
            }
        });

        // track time limit in minutes
        {
            // The popup lists the limit labels from resources and checks the item that matches the
            // stored limit: 60, 120, 180 and 240 minutes map to items 0 to 3. A stored 120 checks
            // item 1, and any other stored value checks nothing.
            hour_button.setOnClickListener(v -> {
                String[] liv = getResources().getStringArray(R.array.track_time_limits);
                PopupMenu popupMenu = new PopupMenu(this, hour_button);
                int time_limit = settings.getInt("track_limit_time", 60);
                for (int i = 0; i < liv.length; i++) {
                    MenuItem menuitem = popupMenu.getMenu().add(Menu.NONE, i, Menu.NONE, liv[i]);
                    menuitem.setCheckable(true);
                    if (time_limit == 60 && i == 0) {
                        menuitem.setChecked(true);
                    }
                    if (time_limit == 120 && i == 1) {
                        menuitem.setChecked(true);
                    }
                    if (time_limit == 180 && i == 2) {
                        menuitem.setChecked(true);
                    }
                    if (time_limit == 240 && i == 3) {
                        menuitem.setChecked(true);
                    }
                }

                // Item ids map back to minutes, with 60 as the fallback. The choice updates the
                // hour title and is saved with apply, which writes in the background.
                popupMenu.setOnMenuItemClickListener(item -> {
                    int time_limit1 = 60;
                    if (item.getItemId() == 0) {
                        time_limit1 = 60;
                    } else if (item.getItemId() == 1) {
                        time_limit1 = 120;
                    } else if (item.getItemId() == 2) {
                        time_limit1 = 180;
                    } else if (item.getItemId() == 3) {
                        time_limit1 = 240;
                    }

                    TextView track_title = findViewById(R.id.hour_track_title);
                    track_title.setText(getString(R.string.hour_title, time_limit1));
                    settings_editor.putInt("track_limit_time", time_limit1).apply();

                    return true;
                });
                Logger.v("RTTViewer_Activity_Main", "Show popup menu", false);
                popupMenu.show();
            });
        }

        bottomAddTrackerButton.setOnClickListener(v -> {
            // The guards run in order. A missing login or password shows the demo alert. A login
            // containing an asterisk, or a nonzero apppass, shows one of two not-available
            // messages. Only with a network does it hide the device sheet and launch
            // AddTrackerActivity through its launcher.
            if (settings.getString("pref_lgt_login", "").isEmpty()
                    || settings.getString("pref_lgt_passwd", "").isEmpty()) {
                showDemoAlert();
            } else {
                if (settings.getString("pref_lgt_login", "").contains("*")) {
                    Commons.showAlertDialog(this, getString(R.string.option_not_available));
                } else if (settings.getInt("apppass", 0) != 0) {
                    Commons.showAlertDialog(this, getString(R.string.option_not_available1));
                } else if (CustomTools.haveNetworkConnection(this, "RTTViewer_Activity_Main")) {
                    Intent intent = new Intent(this, AddTrackerActivity.class);
                    hideDeviceSelectDialog();
                    addTrackerLauncher.launch(intent);
                } else {
                    CustomTools.ShowToast(this, getString(R.string.no_internet)
                            + " " + getString(R.string.add_tracker_notadded));
                }
            }
        });

        // The zone sheet is hidden first, and the next sheet opens 400 ms later on the main
        // thread, which gives the hide animation time to run.
        zone_1.setOnClickListener(v -> {
            zoneSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            new Handler().postDelayed(() -> showZoneBottomDialog(), 400L);
        });

        proxy_zone.setOnClickListener(v -> {
            blurView.setVisibility(View.GONE);
            zoneSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        });

        quick_zone.setOnClickListener(v -> {
            blurView.setVisibility(View.GONE);
            zoneSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            new Handler().postDelayed(() -> showQuickZone(), 400L);
        });

        // Every tab tap first closes the quick actions, hides the top sheet and cancels the
        // controls timer, then opens its sheet. Returning false for an unknown id leaves that item
        // unselected.
        bottomNavigation.setOnItemSelectedListener(item -> {
            if (mapQuickActions != null) {
                mapQuickActions.close(false);
            }
            hideTopSheet();
            cancelMapControlsTimer();
            if (item.getItemId() == R.id.bottom_geozones) {
                showGeozoneBottomDialog();
                return true;
            } else if (item.getItemId() == R.id.bottom_devices) {
                showDeviceBottomDialog();
                return true;
            } else if (item.getItemId() == R.id.bottom_tracks) {
                showTracksBottomDialog();
                return true;
            }
            return false;
        });

        infoDialog.setVisibility(View.INVISIBLE);
        trackLoadedButton.setOnClickListener(v -> showLoadedTracks());
        // The popup is rebuilt from trackMenuEntries on each tap, and an empty list only shows a
        // toast. Each row uses its entry position as its id, so a click can find its entry again.
        trackButton.setOnClickListener(v -> {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction tr = fm.beginTransaction();
            if (trackMenuEntries.isEmpty()) {
                CustomTools.ShowToast(this, getString(R.string.track_not_loaded_error));
                return;
            }
            ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.PopupMenu);

            PopupMenu popupMenu = new PopupMenu(ctw, trackButton);
            if (!trackMenuEntries.isEmpty()) {
                for (int i = 0; i < trackMenuEntries.size(); i++) {
                    TrackMenuEntry entry = trackMenuEntries.get(i);
                    boolean isAvailable = entry.status == TrackLoadStatus.AVAILABLE;
                    // Available rows read like "Title - 12.35 km", using the default locale and
                    // two decimals. Other rows show the no-data or load-failure text, are disabled
                    // and get a gray icon.
                    String distanceText = isAvailable
                            ? String.format(Locale.getDefault(), "%.2f km", entry.distance)
                            : getString(entry.status == TrackLoadStatus.NO_DATA
                            ? R.string.track_not_exist
                            : R.string.track_load_fail_error);
                    MenuItem item = popupMenu.getMenu().add(Menu.NONE, i, Menu.NONE,
                            entry.getTitle() + " - " + distanceText);
                    item.setEnabled(isAvailable);
                    int iconColor = isAvailable ? entry.color : Color.GRAY;
                    Drawable dr = getResources().getDrawable(R.drawable.ic_track);
                    dr.setTint(iconColor);
                    item.setIcon(dr);
                    item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                }
                // force the popup to show item icons
                try {
                    // Reflection reaches the popup's mPopup helper and calls
                    // setForceShowIcon(true). If the field is absent nothing is done, and any
                    // reflection error is only printed. Either way the menu still shows.
                    Field[] fields = popupMenu.getClass().getDeclaredFields();
                    for (Field field : fields) {
                        if ("mPopup".equals(field.getName())) {
                            field.setAccessible(true);
                            Object menuPopupHelper = field.get(popupMenu);
                            Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                            Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                            setForceIcons.invoke(menuPopupHelper, true);
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                popupMenu.setOnMenuItemClickListener(item -> {
                    int menuPosition = item.getItemId();
                    // A click is rejected unless its entry is AVAILABLE and its loadedTrackIndex
                    // is valid for both track_info and trackInfoList, which are indexed alike. The
                    // map is then fitted to that track's bbox. A missing bbox is logged and the
                    // rest still runs.
                    if (menuPosition < 0 || menuPosition >= trackMenuEntries.size()) {
                        return false;
                    }

                    TrackMenuEntry entry = trackMenuEntries.get(menuPosition);
                    int selectedTrackIndex = entry.loadedTrackIndex;
                    if (entry.status != TrackLoadStatus.AVAILABLE
                            || selectedTrackIndex < 0
                            || track_info == null
                            || selectedTrackIndex >= track_info.size()
                            || selectedTrackIndex >= trackInfoList.size()) {
                        return false;
                    }

                    JSONObject jsonObject = track_info.get(selectedTrackIndex);
                    if (jsonObject == null) {
                        return true;
                    }

                    JSONArray bbox = new JSONArray();
                    try {
                        bbox = jsonObject.getJSONArray("bbox");
                        SpanToBoundingBox(bbox);
                    } catch (JSONException e) {
                        Logger.e("RTTViewer_Activity_Main", "", e, false);
                    }

                    // Selecting a track stores selectedTrack, tints the button's end icon with the
                    // track color, clears point markers and notifies the listener. The chart
                    // fragment is added under tag trackfragment only when it is absent, and only
                    // then are the bottom navigation hidden and the track layout params applied.
                    if (trackButton != null) {
                        selectedTrack = selectedTrackIndex;
                        int color = entry.color;

                        Drawable drawable_last = getApplicationContext().getResources().getDrawable(R.drawable.ic_arrow_drop_down);
                        drawable_last.setBounds(0, 0, 60, 60);
                        drawable_last.setTint(Color.BLACK);

                        Drawable drawable = getApplicationContext().getResources().getDrawable(R.drawable.ic_track);
                        drawable.setBounds(0, 0, 60, 60);
                        drawable.setTint(color);
                        trackButton.setCompoundDrawables(null, null, drawable, null);
                        clearPointMarkers();

                        if (listener != null) {
                            listener.onChange();
                        }

                        //Показываем только диаграмму
                        TrackStatFragment trackFragment = (TrackStatFragment) fm.findFragmentByTag("trackfragment");
                        if (trackFragment == null) {
                            trackFragment = new TrackStatFragment();
                            tr.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                            tr.replace(R.id.chart_layout, trackFragment, "trackfragment");
                            tr.commit();

                            hideBottomNavigationView(bottomNavigation);
                            setTrackLayoutParams(true);
                        }

                        if (trackAdapter != null) {
                            trackAdapter.setLastColor(color);
                        }
                    }

                    return true;
                });
                popupMenu.show();
            }
        });
        detailButton.setOnClickListener(v -> {
            // The button's own label holds the toggle state. When it reads show, point markers are
            // turned on and the label becomes clear, and the reverse otherwise.
            boolean fl = detailButton.getText().toString().equals(getString(R.string.track_button_show));
            if (fl) {
                detailButton.setText(getString(R.string.track_button_clear));
                TrackPath.showPoints(mMapView, true);
            } else {
                detailButton.setText(getString(R.string.track_button_show));
                TrackPath.showPoints(mMapView, false);
            }
        });
        zone = new GeoZone(getApplicationContext());
        setNavigationViewItems();

        // hide the nav_send item when the monitoring server is not the main domain
        String http_monitoring_server = WebApi.getHttpMonitoringPlatform(this, settings);
        if(!WebApi.equalMainDomain(http_monitoring_server) && navigationView != null && navigationView.getMenu() != null) {
            MenuItem mi = navigationView.getMenu().findItem(R.id.nav_send);
            if (mi != null) {
                mi.setVisible(false);
            }
        }

        View last_version = navigationView.getHeaderView(0);
        TextView tv = (TextView) last_version.findViewById(R.id.textView1);

        try {
            // If the package info is not found, the error is only printed and the header keeps its
            // default text.
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            tv.setText(getString(R.string.version_cap) + " " + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        langNavButton = navigationView.getHeaderView(0).findViewById(R.id.floatingActionButton);

        invertSwitch = findViewById(R.id.invert_switch);
        invertSwitch.setChecked(settings.getBoolean("invert_switch", true));

        dayNightButton.setOnClickListener(v -> {
            // When no choice is stored, the current mode comes from Commons.isNightMode. The flip
            // is saved as user_night_modes with apply, and as pref_theme ("1" night, "0" day) with
            // commit, which writes synchronously before setNightMode runs.
            boolean isNightMode = settings.getBoolean("user_night_modes", Commons.isNightMode(this));
            updateThemeButton(!isNightMode);
            settings_editor.putBoolean("user_night_modes", !isNightMode).apply();
            settings_editor.putString("pref_theme", !isNightMode ? "1" : "0").commit();
            firstPositionRequestCount = 1;
            Commons.setNightMode(!isNightMode);
        });
        checkEnabledLanguage();
        langNavButton.setOnClickListener(v -> {
            // The picker opens only when it is not already visible. The drawer's close handler
            // folds it away again.
            if (langLayout.getVisibility() != View.VISIBLE) {
                enterReveal();
            }
        });
        // pref_language is stored as a string and must parse as an integer. The default is the
        // first entry of language_int_values.
        setLanguageButtonImage(Integer.valueOf(settings.getString("pref_language", getResources().getStringArray(R.array.language_int_values)[0])));
        langLayout = findViewById(R.id.lang_layout);

        // The result of setStartParams decides the startup path: createActivity receives its
        // negation once the map is built.
        boolean entry = setStartParams();

        // The receiver listens for location updates, track reload requests, completed downloads
        // and update-check results. It is registered right after the filter is complete.
        intent_filter = new IntentFilter();
        intent_filter.addAction("update_location");
        intent_filter.addAction("need_reload_tracks");
        intent_filter.addAction("com.app.rtt.viewer.CompletedDownload");
        intent_filter.addAction("com.lorvito.updater.UPDATE_CHECK_COMPLETED");

        registerMainReceiver();
        text_distanse = (TextView) findViewById(R.id.text_distance);

        path_activated = false;
        center_on_device = true;
        // Map rotation is switched off on every creation, and the change is written in the
        // background.
        settings_editor.putBoolean("rotate_map", false);
        settings_editor.apply();

        // init_map runs before createActivity and before any observer below can reach mMapView.
        init_map();
        createActivity(!entry);

        if (isHostingAccount()) {
            navigationView.getMenu().findItem(R.id.nav_policy).setVisible(false);
        } else {
            navigationView.getMenu().findItem(R.id.nav_policy).setVisible(true);
        }

        // change_map is a one-shot flag. When it is set and the active map type (night or day
        // setting, default 1) equals 2, a warning names the pref_mapsforge_folder path. The flag
        // is then removed with commit.
        if (settings.getBoolean("change_map", false)) {
            int currentMapType;
            if (Commons.isNightMode(this)) {
                currentMapType = settings.getInt("map_type_night", 1);
            } else {
                currentMapType = settings.getInt("map_type", 1);
            }
            if (currentMapType == 2) {
                new MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.warning_title)
                        .setIcon(R.drawable.ic_warning_dialog_material)
                        .setMessage(getString(R.string.map_folder_changed_message, settings.getString("pref_mapsforge_folder", "")))
                        .setPositiveButton(R.string.i_agree_button, null)
                        .show();
            }
            settings_editor.remove("change_map").commit();
        }

        // An account result of 1000 opens the finance screen with the temporary password, and any
        // other result shows an error toast. postValue(null) consumes the result so a later
        // redelivery does not reopen it. hideMainProgress runs for null values too.
        trackerPathViewModel.getAccountData().observe(this, account -> {
            if (account != null) {
                if (account.getResult() == 1000) {
                    FinanceActivity.startActivity(this, trackerPathViewModel.getTempPass(), financeLauncher);
                } else {
                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.login_confirm_answ_1002));
                }
                trackerPathViewModel.getAccountData().postValue(null);
            }
            hideMainProgress("account_data");
        });

        trackerPathViewModel.getRoadData().observe(this, roadOverlay -> {
            // Each road result first removes the earlier polylines tagged road_path and the route
            // progress dialog. A new route is drawn only while path_activated is set.
            for (Overlay overlay : mMapView.getOverlays()) {
                if (overlay != null && overlay instanceof Polyline) {
                    Polyline polyline = (Polyline) overlay;
                    if (polyline.getId() != null && polyline.getId().equals("road_path")) {
                        mMapView.getOverlays().remove(overlay);
                    }
                }
            }
            hideLoadRouteProgressDialog();
            if (path_activated && roadOverlay != null) {
                // status 0: road loaded
                if (roadOverlay.mStatus == 0) {
                    // Distance is rounded up to one decimal, so 12.31 becomes 12.4. The road uses
                    // the saved path width and color, falling back to the track path overlay's
                    // values. It is inserted at index 0 so it draws beneath other overlays. The
                    // view is fitted to the route, start and stop only for the first route.
                    double duration = roadOverlay.mDuration;
                    double distance = roadOverlay.mLength;
                    try {
                        float roundedDistance = new BigDecimal(distance).setScale(1, RoundingMode.UP).floatValue();
                        text_distanse.setVisibility(View.VISIBLE);
                        text_distanse.setText(getString(R.string.viewer_distance_title) + " " + String.valueOf(roundedDistance) + " " + getString(R.string.viewer_km));
                    } catch (NullPointerException e) {
                        Logger.e("RTTViewer_Activity_Main", "", e , false);
                    }
                    Polyline roadPolyline;
                    roadPolyline = RoadManager.buildRoadOverlay(roadOverlay);
                    int pathWidth = settings.getInt("path_width", Math.round(mPathOverlay.getWidth()));
                    roadPolyline.setWidth(pathWidth);
                    int pathColor = settings.getInt("path_color", mPathOverlay.getColor());
                    roadPolyline.setColor(pathColor);
                    roadPolyline.setId("road_path");
                    mMapView.getOverlays().add(0, roadPolyline);
                    mMapView.invalidate();
                    if (roadOverlay.mBoundingBox != null && trackerPathViewModel.isFirstPath()) {
                        trackerPathViewModel.setFirstPath(false);
                        RouteViewport.fit(
                                mMapView,
                                roadOverlay.mBoundingBox,
                                trackerPathViewModel.getStartLocation(),
                                trackerPathViewModel.getStopLocation()
                        );
                    }
                } else {
                    // Any nonzero status is a failure. On the first attempt an error snackbar
                    // appears above the bottom navigation. If start, stop and a point type other
                    // than -1 are known, getLinePath draws a direct line between them instead.
                    if (trackerPathViewModel.isFirstPath()) {
                        Snackbar sb = Snackbar.make(findViewById(R.id.viewer_mapview), getString(R.string.path_load_error), Snackbar.LENGTH_LONG);
                        sb.setBackgroundTint(getResources().getColor(R.color.md_theme_errorContainer));
                        sb.setTextColor(getResources().getColor(R.color.md_theme_error));
                        sb.setAnchorView(findViewById(R.id.bottom_navigation));
                        sb.show();
                    }
                    if (trackerPathViewModel.getStartLocation() != null && trackerPathViewModel.getStopLocation() != null && trackerPathViewModel.getPointType() != -1) {
                        getLinePath(trackerPathViewModel.getStopLocation(), trackerPathViewModel.getPointType(), trackerPathViewModel.getStartLocation());
                    }
                }
            }
        });

        trackerPathViewModel.geoZoneMutableLiveData.observe(this, zone -> {
            // Zone updates apply only while isStart is set. The four polygons are reused and their
            // points cleared first, so a zone that is no longer available or enabled ends up empty
            // rather than keeping its old shape. Zones 1 to 3 are rebuilt only when tarifType is
            // 3, and zone 4 in every case.
            if (isStart) {
                if (zone != null) {
                    this.zone = zone;
                    InfoWindow.closeAllInfoWindowsOn(mMapView);
                    ArrayList<GeoPoint> points_zone1 = new ArrayList<>();
                    ArrayList<GeoPoint> points_zone2 = new ArrayList<>();
                    ArrayList<GeoPoint> points_zone3 = new ArrayList<>();
                    ArrayList<GeoPoint> points_zone4 = new ArrayList<>();

                    if (geoZone1 != null) {
                        geoZone1.getPoints().clear();
                    } else {
                        geoZone1 = new Polygon();
                    }
                    if (geoZone2 != null) {
                        geoZone2.getPoints().clear();
                    } else {
                        geoZone2 = new Polygon();
                    }
                    if (geoZone3 != null) {
                        geoZone3.getPoints().clear();
                    } else {
                        geoZone3 = new Polygon();
                    }
                    if (geoZone4 != null) {
                        geoZone4.getPoints().clear();
                    } else {
                        geoZone4 = new Polygon();
                    }

                    if (tarifType == 3) {
                        // Each enabled zone becomes a four-point ring, built by walking its bounds
                        // around the rectangle, and is titled with the zone's name.
                        if (this.zone.getZone1() != null && this.zone.getZone1().isAvailabe() && this.zone.getAlarmZoneOn1() == 1) {
                            points_zone1.add(new GeoPoint(this.zone.getZone1().getLeft(), this.zone.getZone1().getTop()));
                            points_zone1.add(new GeoPoint(this.zone.getZone1().getRight(), this.zone.getZone1().getTop()));
                            points_zone1.add(new GeoPoint(this.zone.getZone1().getRight(), this.zone.getZone1().getBottom()));
                            points_zone1.add(new GeoPoint(this.zone.getZone1().getLeft(), this.zone.getZone1().getBottom()));
                            geoZone1.setPoints(points_zone1);
                            geoZone1.setTitle(this.zone.getZoneName1());
                        }

                        if (this.zone.getZone2() != null && this.zone.getZone2().isAvailabe() && this.zone.getAlarmZoneOn2() == 1) {
                            points_zone2.add(new GeoPoint(this.zone.getZone2().getLeft(), this.zone.getZone2().getTop()));
                            points_zone2.add(new GeoPoint(this.zone.getZone2().getRight(), this.zone.getZone2().getTop()));
                            points_zone2.add(new GeoPoint(this.zone.getZone2().getRight(), this.zone.getZone2().getBottom()));
                            points_zone2.add(new GeoPoint(this.zone.getZone2().getLeft(), this.zone.getZone2().getBottom()));
                            geoZone2.setPoints(points_zone2);
                            geoZone2.setTitle(this.zone.getZoneName2());
                        }

                        if (this.zone.getZone3() != null && this.zone.getZone3().isAvailabe() && this.zone.getAlarmZoneOn3() == 1) {
                            points_zone3.add(new GeoPoint(this.zone.getZone3().getLeft(), this.zone.getZone3().getTop()));
                            points_zone3.add(new GeoPoint(this.zone.getZone3().getRight(), this.zone.getZone3().getTop()));
                            points_zone3.add(new GeoPoint(this.zone.getZone3().getRight(), this.zone.getZone3().getBottom()));
                            points_zone3.add(new GeoPoint(this.zone.getZone3().getLeft(), this.zone.getZone3().getBottom()));
                            geoZone3.setPoints(points_zone3);
                            geoZone3.setTitle(this.zone.getZoneName3());
                        }
                    }

                    if (this.zone.getZone4() != null && this.zone.getZone4().isAvailabe() && this.zone.getAlarmZoneOn4() == 1) {
                        points_zone4.add(new GeoPoint(this.zone.getZone4().getLeft(), this.zone.getZone4().getTop()));
                        points_zone4.add(new GeoPoint(this.zone.getZone4().getRight(), this.zone.getZone4().getTop()));
                        points_zone4.add(new GeoPoint(this.zone.getZone4().getRight(), this.zone.getZone4().getBottom()));
                        points_zone4.add(new GeoPoint(this.zone.getZone4().getLeft(), this.zone.getZone4().getBottom()));
                        geoZone4.setPoints(points_zone4);
                        geoZone4.setTitle(this.zone.getZoneName4());
                    }

                    mMapView.invalidate();
                    geozoneLoaded = true;

                }
            }
            // When the zone menu sheet is the dialog the view model last launched, its values are
            // refreshed and its progress hidden. The zone list is replaced by a sorry message
            // whenever isZoneManageAvailable returns text for the current device.
            if (trackerPathViewModel.getLaunchedDialog() != null && trackerPathViewModel.getLaunchedDialog() == zoneBottomMenuBehavior) {
                setBottomZonesValues();
                if(bmpProgress != null){
                    bmpProgress.setVisibility(View.GONE);
                }
                String text = isZoneManageAvailable(deviceSelectAdapter.getCurrentDevice());
                if (text != null) {
                    findViewById(R.id.bmd_zones_layout).setVisibility(View.GONE);
                    findViewById(R.id.sorry_layout).setVisibility(View.VISIBLE);
                    TextView textView = findViewById(R.id.sorry_text);
                    textView.setText(text);
                } else {
                    findViewById(R.id.bmd_zones_layout).setVisibility(View.VISIBLE);
                    findViewById(R.id.sorry_layout).setVisibility(View.GONE);
                }
            }
        });

        // A cache clear flagged in the view model is done once, and the flag is then reset.
        if (trackerPathViewModel.isNeedClearCache()) {
            clearAllMapCache();
            trackerPathViewModel.setNeedClearCache(false);
        }

        backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back is handled by handleBack first. When it reports nothing left to close, the
                // activity finishes. Otherwise the zoom timer restarts if pref_hide_bottom_panel
                // is on, which is the default.
                boolean entry = handleBack();
                if (!entry) {
                    finish();
                } else if (settings.getBoolean("pref_hide_bottom_panel", true)) {
                    setZoomTime();
                }
            }

        };
        getOnBackPressedDispatcher().addCallback(this, backCallback);

    }

}
