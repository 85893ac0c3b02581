/*
 * Holds the state of the app's main map screen, an AppCompatActivity that also implements
 * ThreadComplete, IRegisterReceiver, CheckLoginTaskComplete and
 * TopParamsAdapter.OnItemClickListener, so other objects can call back into it through those
 * interfaces. Its fields fall into groups: an osmdroid MapView with its controller, overlays and
 * polygons; top and bottom sheet behaviors with the views they drive; ActivityResultLaunchers for
 * the screens it opens; string-keyed progress bookkeeping with a Handler; and position-polling
 * state made of an executor, a handler, a runnable, flags and a request version. Final fields
 * without an initializer are blank finals, which every constructor must assign exactly once, so
 * those handlers, runnables and launchers exist before any lifecycle method runs.
 */
package com.app.rtt.viewer;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.Insets;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.Geofences.CustomPaintingSurface;
import com.app.rtt.Geofences.GeoZone;
import com.app.rtt.deivcefragments.DeviceRecyclerAdapter;
import com.app.rtt.deivcefragments.DeviceSheetSectionAdapter;
import com.app.rtt.deivcefragments.Tracker;
import com.app.rtt.location.TrackerPathViewModel;
import com.app.rtt.maps.controls.MapQuickActions;
import com.app.rtt.maps.controls.MapScreenLayout;
import com.app.rtt.maps.controls.TopSheetGrid;
import com.app.rtt.maps.controls.TrackerPositionNotice;
import com.app.rtt.settings.TarifParams;
import com.app.rtt.statobjects.StatObjectsViewModel;
import com.app.rtt.traffic.YandexTilesOverlay;
import com.app.rtt.viewer.adapters.CardsGridItemAdapter;
import com.app.rtt.viewer.adapters.TopParamsAdapter;
import com.app.rtt.viewer.adapters.TracksAdapter;
import com.app.rtt.viewer.databinding.MainPortBinding;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDragHandleView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.lib.constants.Connection;
import com.lib.topsheetbehavior.TopSheetBehavior;

import eightbitlab.com.blurview.BlurView;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import org.json.JSONObject;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;

public class Activity_Main extends AppCompatActivity implements ThreadComplete, IRegisterReceiver,
        CheckLoginTaskComplete, TopParamsAdapter.OnItemClickListener {

    /**
     * A Set holds each string once, so adding a reason that is already present leaves a single
     * entry, and one removal clears it. Being final, the same Set instance lasts for the whole
     * activity and is never swapped.
     */
    private final Set<String> mainProgressReasons;
    /**
     * Maps each string key to one Integer; putting a key that already exists replaces its old
     * value rather than adding a second entry.
     */
    private final Map<String, Integer> mainProgressTokens;
    private final Handler mainProgressHandler;
    /**
     * Starts at 0 and is a plain int with no synchronization, so it should be updated from one
     * thread only; past Integer.MAX_VALUE an increment wraps to Integer.MIN_VALUE.
     */
    private int mainProgressTokenCounter = 0;

    /**
     * 30000 ms is 30 seconds; the L suffix makes it a long, the type that Handler delay methods
     * take.
     */
    private static final long MAIN_PROGRESS_TIMEOUT_MS = 30000L;
    /**
     * Each PROGRESS_ value is a distinct string, so none of them collide when used as keys in the
     * same Set or Map.
     */
    private static final String PROGRESS_LOAD_DEVICES = "load_devices";
    private static final String PROGRESS_LOAD_POSITION = "load_position";
    private static final String PROGRESS_INFO_DIALOG = "info_dialog";
    private static final String PROGRESS_STAT_OBJECTS = "stat_objects";
    private static final String PROGRESS_LOGIN_CONFIRM = "login_confirm";
    private static final String PROGRESS_LOAD_BALANCE = "load_balance";
    private static final String PROGRESS_PAYMENT_TOKEN = "payment_token";
    private static final String PROGRESS_CHANGE_COUNTRY = "change_country";
    private static final String PROGRESS_ACCOUNT_DATA = "account_data";
    private static final String PROGRESS_CLEAR_CACHE = "clear_cache";

    /**
     * Static nested, so an entry holds no hidden reference to the activity. The identity fields
     * are fixed at construction, while status, loadedTrackIndex, color and distance are mutable
     * and start as LOAD_ERROR, -1, Color.GRAY and 0.
     */
    private static final class TrackMenuEntry {
        private final String code;
        private final String deviceName;
        private final String deviceModel;
        private final String deviceUser;

        private TrackLoadStatus status = TrackLoadStatus.LOAD_ERROR;
        /**
         * -1 is not a valid list index, so using it as one without a check would throw
         * IndexOutOfBoundsException.
         */
        private int loadedTrackIndex = -1;
        private int color = Color.GRAY;
        private double distance = 0d;

        private TrackMenuEntry(
                String code,
                String deviceName,
                String deviceModel,
                String deviceUser
        ) {
            this.code = code;
            this.deviceName = deviceName;
            this.deviceModel = deviceModel;
            this.deviceUser = deviceUser;
        }

        /**
         * Falls back from name to model to code, treating null and whitespace-only strings alike.
         * With deviceName "  " and deviceModel "M1" it returns "M1", and with both blank it
         * returns code, which is not checked and may be null. trim is used only for the test, so a
         * name of " Car " comes back with its spaces.
         */
        private String getTitle() {
            if (deviceName != null && !deviceName.trim().isEmpty()) {
                return deviceName;
            }
            if (deviceModel != null && !deviceModel.trim().isEmpty()) {
                return deviceModel;
            }
            return code;
        }
    }

    private static final int ACTIVITY_REQUSET_PERMISSION = 3001;

    /**
     * 1000L * 60 * 3 = 180000 ms, three minutes; the leading long literal makes the whole product
     * long arithmetic.
     */
    private static final long CACHE_EXPIRED_PERIOD = 1000L * 60 * 3;
    private static final String LASTTIMESTAMP = "last_timestamp";
    private static final String TIMESTAMP = "traffic_timestamp";
    private static final int APP_FOLDER_DIALOG_REQUEST = 20005;

    /**
     * A fixed sample payload with a result field, a cdev count of 1 and a Data array holding one
     * device entry with username, code, device, devname and icon.
     */
    public static final String DEMO_DATA = "{\"result\":\"ok\",\"cdev\":\"1\",\"Data\": [{\"username\"=\"robot\",\"code\"=\"86456123453142658763587\",\"device\"=\"GPS Robot\",\"devname\"=\"Demo tracker\",\"icon\"=\"2\"}]}";

    private Connection.Account account;

    private SharedPreferences settings;
    /**
     * An Editor buffers its changes; nothing reaches the stored preferences until apply() or
     * commit() is called on it.
     */
    private SharedPreferences.Editor settings_editor;

    private boolean deviceSheetListDirty = false;
    private boolean path_activated = false;

    /**
     * A java.util.Timer runs its tasks on its own background thread, so any view change from them
     * must be posted to the main thread. Once cancelled, a Timer rejects new tasks with
     * IllegalStateException, so scheduling again needs a fresh Timer.
     */
    private Timer zoom_timer;
    private MarkerFactory markerInfo;

    private Insets navigationSystemBars;
    private Integer portraitDisplayCutoutMode;

    private boolean alreadyPressed = false;

    /**
     * Not initialized, so it is null until assigned, and reading it before then throws
     * NullPointerException. The three lists below are final and created empty: they can be cleared
     * and refilled but never replaced, so every holder of their reference keeps seeing the same
     * contents.
     */
    private ArrayList<Commons.DeviceInfo> devices;
    private final ArrayList<DeviceModel> deviceModels = new ArrayList<>();
    private final ArrayList<TrackPath.TrackInfo> trackInfoList = new ArrayList<>();
    private final ArrayList<TrackMenuEntry> trackMenuEntries = new ArrayList<>();

    private ConstraintLayout cardsLayout;
    private CardView zoneBottomSheet;
    private CardView zoneBottomMenuSheet;

    private int selectedTrack = 0;
    private ConcatAdapter deviceSheetAdapter;
    private DeviceRecyclerAdapter deviceSelectAdapter;
    private DeviceSheetSectionAdapter deviceActionsAdapter;
    private DeviceSheetSectionAdapter deviceEmptyAdapter;
    private CardsGridItemAdapter cardsGridItemAdapter;
    private TopParamsAdapter topParamsAdapter;

    float xPos, yPos, dx, dy;

    private int login_approved;
    private static final String TOP_SHEET_MODE = "top_sheet_one_item_mode";

    private boolean is_apply_to_all = false;

    /**
     * Blank finals: each constructor or instance initializer must assign these exactly once, and
     * they cannot change afterward.
     */
    private final int PERMISSION_LOCATION_ACTIVITY;
    private final int PERMISSION_LOCATION_ACTIVITY_PATH;
    private final int WRITE_REQUEST;
    private final int ACCESS_FINE_REQUEST;
    private final int ACCESS_FINE_REQUEST_PATH;
    private int chat = 0;
    private CardView tracksParamSheet;
    private BottomSheetDragHandleView topHeader;

    private int tarifType;
    private TarifParams tarifParams;

    private AlertDialog loginAlert;

    /**
     * Both start null, so calls on them before the map is created would throw
     * NullPointerException.
     */
    private MapView mMapView = null;
    private MapController mMapController;

    /**
     * Four separate polygon slots, each null until a polygon is stored, so every use needs a null
     * check.
     */
    private Polygon geoZone1 = null;
    private Polygon geoZone2 = null;
    private Polygon geoZone3 = null;
    private Polygon geoZone4 = null;

    private long interval;

    private int size;
    private int infoTabSelected;

    private int firstPositionRequestCount = 1;
    private int noTrack = 0;

    private Polyline mPathOverlay = null;

    private String startDate = "";
    private String stopDate = "";

    private TextView trackParamDateText;

    private TextView trackParamFromTime, trackParamToTime;
    private CheckBox trackParamFilterCheck;
    private ImageView trackParamClearDate;

    private boolean firstDateSelected = false;

    private int lang_pref = 0;

    private final String ExecutorTag;
    /**
     * Public, so code outside the activity can reach this Handler. A Handler posts to the Looper
     * it is bound to, so work sent through it runs on that Looper's thread in posting order.
     */
    public final Handler mHandler;

    private int selected_count;
    private boolean isStart = false;

    private boolean center_on_device;

    /**
     * A final Runnable, so the same instance can be passed to Handler.removeCallbacks to cancel a
     * pending post of it. The same applies to pollingRunnable and refreshDeviceSheet.
     */
    final Runnable close_zoom;

    private String KEY_LOCATION_ACTIVE;
    private boolean oncreate;

    private boolean isThemeNeedRestart = false;

    private int curBottomPanelHeight;

    /**
     * registerReceiver and unregisterReceiver must pair up. Unregistering a receiver that is not
     * registered throws IllegalArgumentException, and a flag such as mainReceiverRegistered can
     * record whether registration has happened.
     */
    private BroadcastReceiver downloadReceiver;
    private IntentFilter intent_filter;
    private boolean mainReceiverRegistered;

    private boolean needClearCache = false;
    private boolean hostingOnboardingOpen = false;
    private boolean accountAccessScreenOpen = false;
    private boolean accountAccessForeground = false;
    private int accountAccessCheckGeneration = 0;
    /**
     * ActivityResultLaunchers must be registered before the activity reaches STARTED. As a blank
     * final, this one is assigned during construction, which meets that rule; the other final
     * launchers below do the same.
     */
    private final ActivityResultLauncher<Intent> accountAccessLauncher;

    private ActivityResultLauncher<Intent> loginActivityLauncher;
    private ActivityResultLauncher<Intent> addTrackerLauncher;

    private int oldTopSheetState;

    /**
     * Protected, so subclasses and other classes in com.app.rtt.viewer can read it.
     */
    protected static final String Tag = "RTTViewer_Activity_Main";
    public static final String NEED_RELOAD_TRACKS = "need_reload_tracks";

    private static final String TOP_SHEET_STATE = "top_sheet_state";
    private static final String TOP_SHEET_FORCE_HIDE = "top_sheet_force_hide";

    private ConstraintLayout zoom_layout;
    private TextView zoomLabel;
    private SeekBar zoomSeek;
    private TextView zoomText;

    private CustomPaintingSurface paint;

    private final ActivityResultLauncher<Intent> countryLauncher;

    private long exitTime;

    private ActivityResultLauncher<Intent> settingsActivityLauncher;

    private BottomSheetBehavior<CardView> zoneSheetBehavior;
    private BottomSheetBehavior<CardView> quickZoneBehavior;
    private CardView quickZoneSheet;

    private BottomSheetBehavior<CardView> zoneBottomMenuBehavior;

    private BottomSheetBehavior<CardView> createZoneBehavior;
    private CardView createZoneSheet;

    private final int ROUTE_PATH;
    private final int LINE_PATH;

    private BottomSheetDialog noteBottomDialog;

    private BlurView blurView;
    private TopSheetGrid topSheetGrid;

    private BottomSheetBehavior<CardView> trackSelectBeavior;

    private RecyclerView tileRV;
    private MaterialButton tileSetButton;
    private MapTileProviderBasic tile_provider_traffic;
    private YandexTilesOverlay tiles_overlay_traffic;
    private long move_counter;

    private String TOP_SHEET_LOG;

    private MapScreenLayout mapScreenLayout;
    private MapQuickActions mapQuickActions;

    private TextView goTrackerTitle;
    private View goDeviceButton;
    Handler onDevTap;
    private String deviceInfoCode;
    private String tempShowDeviceCode;
    private ProgressBar infoButtonProgress;
    private ImageView infoButton;
    private ProgressBar infoProgress;
    private MaterialCardView infoDialog;
    private MaterialCheckBox deviceInfoCacheCheck;
    private TrackerPositionNotice trackerPositionNotice;
    private Dialog mapFolderDialog;

    /**
     * A non-static inner class: every instance holds a reference to its Activity_Main, is created
     * as activity.new SelectedParamsInfo(), and keeps the activity reachable while it lives.
     * column_id starts at 0 and param_code at null until their setters run.
     */
    public class SelectedParamsInfo{
        private int column_id;
        private String param_code;

        public void set_param_code(String new_code){
            this.param_code = new_code;
        }
        public void set_column_id(int new_column_id){
            this.column_id = new_column_id;
        }

        public String get_param_code(){
            return this.param_code;
        }

        public int get_column_id(){
            return this.column_id;
        }

    }
    /**
     * Null until assigned. Nothing here stops two entries from sharing the same column_id or
     * param_code.
     */
    private ArrayList<SelectedParamsInfo> params_set;

    private boolean imeWasVisible = false;

    /**
     * Keeping the callback lets its enabled flag be toggled. While it is enabled, it receives back
     * presses before the default handling that would finish the activity.
     */
    private OnBackPressedCallback backCallback;

    private boolean alertDialogShownInSession = false;
    private String screenBlockType;
    /**
     * Membership follows TaskGetTrack's equals and hashCode, so a task added twice is held once.
     */
    private final Set<TaskGetTrack> activeTrackLoads;

    private CardView trackOptionsCV;

    private TextView currentTrackerText;

    private int tracker_size;
    private int tracker_color;
    private int track_width;
    private int track_color;

    private RadioGroup trackParamRadioGroup;
    private RadioButton trackParamManButton;
    private RadioButton trackParamCarButton;

    private MaterialCheckBox trackParamColorTrackCheck;
    private MaterialCheckBox trackParamMoveTrackCheck;

    private Button trackParamSaveButton;

    private TrackerPathViewModel trackerPathViewModel;
    private TrackPath.OnDeviceChanged listener;

    private MainPortBinding binding;

    private ImageView clearTrackButton;
    private MaterialButton applyButton;
    private CardView deviceSelectSheet;
    private RecyclerView deviceSelectBottomRV;
    private TextView deviceCountText;
    private MaterialButton trackButton;
    private MaterialButton trackLoadedButton;

    private RadioButton periodRadio;
    private RadioButton multiRadio;

    private BottomSheetBehavior<CardView> deviceSelectBehavior;

    private ViewPager2 topParamsViewPager;
    private TabLayout tabParamsLayout;
    private RecyclerView topSheetGridLayout;

    private ViewPager2.OnPageChangeCallback topParamsPageChangeCallback;

    /**
     * An ExecutorService keeps its threads until shutdown() or shutdownNow() is called. isRunning,
     * failCount, manualInProgress and lastManualClickTime are plain fields with no
     * synchronization, so they should be touched only from one thread.
     */
    private final ExecutorService executor;
    private final Handler         updatePositionHandler;
    private boolean               isRunning    = false;
    /**
     * volatile makes a write on one thread visible to reads on any other, such as a task running
     * on executor, but it does not make compound updates atomic.
     */
    private volatile boolean      cancelled    = false;
    private int                   failCount    = 0;

    /**
     * Being volatile, each single read and write of all 64 bits is atomic, which a plain long does
     * not guarantee. An increment is still a read followed by a write, so two threads bumping it
     * at once can lose one update.
     */
    private volatile long requestVersion = 0;

    private boolean manualInProgress = false;
    /**
     * Starts at 0L, so on first use an elapsed time taken as the current clock minus this field
     * equals the whole clock reading, far above any short interval.
     */
    private long lastManualClickTime = 0L;
    private final Runnable pollingRunnable;

    private final ActivityResultLauncher<Intent> mapsForgeFolderLauncher;

    private final ActivityResultLauncher<Intent> settingsMapLauncher;

    private final ActivityResultLauncher<Intent> platformLauncher;

    private final ActivityResultLauncher<Intent> firstRunActivityLauncher;

    private final ActivityResultLauncher<Intent> AccessFineRequestPathLauncher;

    private final ActivityResultLauncher<Intent> AccessFineRequestLauncher;

    private final ActivityResultLauncher<Intent> WriteRequestLauncher;

    private ActivityResultLauncher<Intent> financeLauncher;

    private TextView trackParamTypeLabel;
    private RadioGroup trackParamTypeRg;
    private SeekBar trackParamTurnSeek;
    private TextView trackParamTurnText;
    private SeekBar trackParamParkSeek;
    private TextView trackParamParkText;
    private SeekBar trackParamSmoothSeek;
    private CheckBox trackParamSmoothCheck;
    private CheckBox trackParamParkCheck;

    private CheckBox trackParamIgnoreCheck;

    /**
     * Two separate references: if both ever point at the same TrackParams object, a change through
     * one shows through the other, so a saved copy stays unchanged only if it is a distinct
     * object.
     */
    private TrackPath.TrackParams trackParams;
    private TrackPath.TrackParams oldParams;

    private CardView trackSelectCard;
    private RecyclerView trackSelectRV;
    private TracksAdapter trackAdapter;
    private CardView speedCard;
    private TextView text_distanse;
    private boolean geozoneLoaded = false;
    private MaterialButton detailButton;

    private MaterialCardView fullCard;
    private GeoPoint current_statobj;

    private boolean isResizeZone = false;
    private String oldUsername;

    private View dayNightButton;

    private MaterialAutoCompleteTextView onSpinner;
    private MaterialAutoCompleteTextView offSpinner;

    private ArrayList<JSONObject> track_info;

    private int lastColor;
    private final Runnable refreshDeviceSheet;
    private boolean deviceSelectClosing = false;
    private boolean initialDeviceSheetPositionPending = false;

    private GeoZone zone;

    private CardView statObjectSheet;

    private StatObjectsViewModel statObjectsViewModel;

    private RecyclerView statObjectRecyclerView;

    private BottomSheetBehavior<CardView> statObjectBehavior;

    private Marker playTrackMarker;

    private GeoPoint current_device;
    private String routeDeviceCode;
    private GeoPoint routeDevicePosition;

    private boolean statObjectsLoaded = false;

    private TextView bmTrackerNameText;
    private RelativeLayout bmSelectTrackerButton;
    private ProgressBar bmpProgress;

    private TextView bmZone1NameText;
    private TextView bmZone1AlertText;
    private TextView bmZone1EnableText;
    private ImageView bmZone1MoreButton;


    private TextView bmZone2NameText;
    private TextView bmZone2AlertText;
    private TextView bmZone2EnableText;
    private ImageView bmZone2MoreButton;


    private TextView bmZone3NameText;
    private TextView bmZone3AlertText;
    private TextView bmZone3EnableText;
    private ImageView bmZone3MoreButton;


    private TextView bmZone4NameText;
    private TextView bmZone4AlertText;
    private TextView bmZone4EnableText;
    private ImageView bmZone4MoreButton;

    /**
     * TextView does not override equals or hashCode, so keys match by identity and only the same
     * view instance finds its stored ColorStateList. Holding views here keeps them reachable for
     * as long as the map is.
     */
    private final Map<TextView, ColorStateList> zoneTextColors;
    private MaterialCardView zone_apply_cancel_panel;

    private Button statObjectCreateButton;
    private MaterialSwitch statObjectOnSwitch;

    private TextView statObjectNoText;
    private ImageView statObjectUpdateButton;

    private ProgressBar statObjectProgress;
    private ActivityResultLauncher<Intent> statObjectManagerLauncher;

    /**
     * Removing a BottomSheetCallback needs the very instance that was added, which this field
     * holds.
     */
    private BottomSheetBehavior.BottomSheetCallback deviceSelectCallback;
    /**
     * SharedPreferences keeps registered change listeners only weakly, so a listener must be held
     * by a strong reference such as this field, or it can be garbage collected and stop receiving
     * changes.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener deviceSheetPreferences;
    private BottomSheetBehavior<CardView> tracksParamsBehavior;
    private CardView tracksBottomSheet;
    private RelativeLayout bottomTrackerSelectButton;
    private TextView bottomTrackCountTitle;
    private View bottomAddTrackerButton;
    private MaterialCheckBox bottomCacheCheck;

    private BottomSheetBehavior<CardView> tracksSheetBehavior;

    private boolean isAlreadyShowing = false;
    private ActivityResultLauncher<Intent> deviceActivityLauncher;
    private ActivityResultLauncher<Intent> tarifResultLauncher;

    private TopSheetBehavior<CardView> topSheetBehavior;
    private MaterialCardView topSheet;
    private int topPanelState;

    private BottomSheetBehavior<CardView> mapSelectBehavior;
    private CardView mapSelectSheet;

    private View layerButton;

    private boolean one_track_clicked = false;

    private MaterialTimePicker timePicker;

    private MaterialCardView topBalanceLayout;

    private View findme;


    private View.OnClickListener view_dev_info;

    BroadcastReceiver bcreceiver;

    private String titleMessage;


    private CardView errorCard;

    private TextView cacheFolderText;
    private MaterialCheckBox cacheCheck;
    private TextView currentSizeText;
    private TextView totalSizeText;
    private TextView deleteAllCache;
    private TextView deleteCurrentCache;

    private TabLayout tabLayout;
    private ArrayList<Double> trackDistances;
    private TrackDayDecorator trackDayDecorator;

    private ActivityResultLauncher<Intent> journalLauncher;

    private ActivityResultLauncher<Intent> quickZonePresetSettingsLauncher;

    private NestedScrollView filterScroll;
    private NestedScrollView paramsScroll;
    private NestedScrollView showScroll;
    private ProgressBar paramDialogProgress;
    private boolean paramDialogDragging;

    /**
     * LiveData.removeObserver needs the same Observer instance that was passed to observe, so
     * these references are what make removal possible.
     */
    private Observer<List<Tracker>> paramsObserver;
    private Observer<ArrayList<Tracker>> tracksObserver;

    private TaskGetMultipleDevicesPosition devicesPosition;
    /**
     * Another java.util.Timer, under the same background-thread and no-reuse-after-cancel rules as
     * zoom_timer.
     */
    private Timer return_tracker_timer;

    private Toolbar toolbar;
    private DrawerLayout drawer;
    private NavigationView navigationView;
    private BottomNavigationView bottomNavigation;
    private FrameLayout contentLayout;
    private RelativeLayout trackerLayout;
    private TextView trackerText;
    private RelativeLayout langLayout;
    private View langNavButton;
    private MaterialSwitch invertSwitch;
    private ProgressBar progress;
    private ProgressDialog pd;

    private Overlay_MyLocation myLocationoverlay;
    private Overlay_DevicePoint my_overlay;

    /**
     * Android recycles MotionEvent objects after dispatch. Keeping one past its handler needs a
     * copy from MotionEvent.obtain, and that copy should be recycled once it is no longer needed.
     */
    private MotionEvent prevEvent;
    private float initX;
    private float initY;
    private int calculatedPadding;

    private int oldMapLayer;
    private int oldMapType;

    private ThreadComplete taskListener;

}
