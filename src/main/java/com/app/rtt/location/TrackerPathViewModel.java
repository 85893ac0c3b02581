/*
 * Holds the state of a tracker route map screen and loads the data it shows, handing results to
 * observers through LiveData. A road between a start and a stop GeoPoint is fetched from OSRM on a
 * worker thread, and only when checkPointMoved finds that an end has left the current road. Each
 * result goes through publishRoad, which posts to the main looper and drops it if clearRoute has
 * since bumped the generation counter. Settings, cache sizes, device models, geozones and account
 * data are loaded off the main thread and delivered with postValue. Most other members are plain
 * getter and setter pairs for UI mode flags, with no logic.
 */
package com.app.rtt.location;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;

import androidx.cardview.widget.CardView;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceManager;

import com.app.rtt.Geofences.GeoZone;
import com.app.rtt.deivcefragments.Tracker;
import com.app.rtt.settings.dao.TopParamsDao;
import com.app.rtt.settings.dao.TopParamsDb;
import com.app.rtt.settings.dao.TopSheetParam;
import com.app.rtt.statobjects.StatObjectsViewModel;
import com.app.rtt.trackstat.cache.TrackCacheStorage;
import com.app.rtt.viewer.App_Application;
import com.app.rtt.viewer.DeviceModel;
import com.app.rtt.viewer.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;
import com.lib.constants.Connection;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.osmdroid.bonuspack.routing.OSRMRoadManager;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.routing.RoadManager;
import org.osmdroid.util.GeoPoint;

public class TrackerPathViewModel extends AndroidViewModel {

    private final String Tag = this.getClass().getName();

    /**
     * createZoneMode starts at ZONE_EMPTY, and this class only stores and returns it.
     */
    public final static int ZONE_EMPTY = -1;
    public final static int ZONE_STANDART_MODE = 1;
    public final static int ZONE_QUICK_MODE = 2;

    //Режим выбора устройства: "одиночный выбор 1 устройства"
    public final static int DEVICE_SELECT_MODE = 1;

    //Режим выбора устройства: "множественный выбор устройств", отображение маршрутов всех выбранных устройств
    public final static int DEVICE_SELECT_MULTILIST =2;

    /**
     * checkPointMoved returns one of these three codes. POINT_MOVED is also written to pathMode
     * when a failed road is published, and PATH_NOT_CHANGED is pathMode's starting value.
     */
    public final static int POINT_MOVED = 1;
    public final static int PATH_NOT_CHANGED = 0;
    public final static int PATH_NEED_RELOAD = 2;
    /**
     * These tags pick the end of the road that checkPointMoved compares. POINT_STOP uses the last
     * route point and any other tag uses the first. The segment-length tolerance applies to
     * POINT_START only.
     */
    public final static String POINT_START = "start";
    public final static String POINT_STOP = "stop";
    private int pointType = -1;
    private int pathMode = PATH_NOT_CHANGED;
    private Context context;
    private RoadManager roadManager;

    /**
     * clearRoute increments this counter. getOsmPath captures it, and a worker or posted result
     * whose captured value no longer matches stops and publishes nothing.
     */
    private final AtomicInteger routeGeneration = new AtomicInteger();
    /**
     * Posting through a main-looper handler lets publishRoad call roadData.setValue, which
     * LiveData requires on the main thread.
     */
    private final Handler routeResultHandler = new Handler(Looper.getMainLooper());

    /**
     * These are the endpoints of the latest online getOsmPath request. They are overwritten before
     * its road loads, and their previous values become the old points for the move check.
     */
    private GeoPoint startLocation;
    private GeoPoint stopLocation;
    private boolean bottomTrackMode = false;
    private boolean showFromCache = false;
    private int deviceSelectMode = DEVICE_SELECT_MODE;
    private boolean selectMode = false;
    private boolean paramDialogMode = false;
    private int createZoneMode = ZONE_EMPTY;
    private StatObjectsViewModel.StatObject centeredStatObject;
    private BottomSheetBehavior<CardView> launchedDialog = null;
    private boolean needClearCache = false;
    private boolean needFirstTracker;

    /**
     * A null value means no route. clearRoute sets it to null, and publishRoad sets it for online
     * loads and offline re-sends.
     */
    private MutableLiveData<Road> roadData = new MutableLiveData<>();

    private MutableLiveData<ArrayList<Tracker>> selectedTrackersForPath = new MutableLiveData<>();

    private MutableLiveData<ArrayList<Tracker>> selectedBottomTrackers = new MutableLiveData<>();
    private boolean firstPath = true;

    private MutableLiveData<Boolean> updateParamsComplete = new MutableLiveData<>();

    private MutableLiveData<ArrayList<DeviceModel>> deviceModelsData = new MutableLiveData<>();

    private MutableLiveData<CacheInfo> cacheInfoData = new MutableLiveData<>();

    private MutableLiveData<List<TopSheetParam>> topSheetParamsData = new MutableLiveData<>();

    private MutableLiveData<List<TopItem>> topPanelItemValue = new MutableLiveData<>();

    public MutableLiveData<GeoZone> geoZoneMutableLiveData = new MutableLiveData<>();

    private MutableLiveData<Connection.Account> accountData = new MutableLiveData<>();

    /**
     * Set to the password after an account load, and handed out once by getTempPass.
     */
    private String tempPass = "";

    /**
     * Keeps the application context, which lives as long as the process, so no Activity is held by
     * this long-lived object.
     */
    public TrackerPathViewModel(Application application) {
        super(application);
        context = application.getApplicationContext();
        if (roadManager == null) {
           roadManager = new OSRMRoadManager(context, "lgtmd");
        }
    }

    public GeoPoint getStartLocation() {
        return startLocation;
    }

    public void setStartLocation(GeoPoint startLocation) {
        this.startLocation = startLocation;
    }

    public GeoPoint getStopLocation() {
        return stopLocation;
    }

    public void setStopLocation(GeoPoint stopLocation) {
        this.stopLocation = stopLocation;
    }

    public MutableLiveData<Road> getRoadData() {
        return roadData;
    }

    public MutableLiveData<ArrayList<Tracker>> getSelectedTrackersForPath() {
        return selectedTrackersForPath;
    }

    public MutableLiveData<ArrayList<Tracker>> getSelectedBottomTrackers() {
        return selectedBottomTrackers;
    }

    public boolean isShowFromCache() {
        return showFromCache;
    }

    public void setShowFromCache(boolean showFromCache) {
        this.showFromCache = showFromCache;
    }

    public boolean isBottomTrackMode() {
        return bottomTrackMode;
    }

    public void setBottomTrackMode(boolean bottomTrackMode) {
        this.bottomTrackMode = bottomTrackMode;
    }

    /**
     * Compares a route end's old and new positions with the loaded road. It returns
     * PATH_NEED_RELOAD when either point is null, when there is no road or its status is not OK,
     * or when the new point lies farther than the tolerance from the matching road end. Otherwise
     * it returns POINT_MOVED for a shift over 20 m, or PATH_NOT_CHANGED. Example: start shifts 35
     * m, the first road segment is 60 m, the new start is 40 m from the first road point; 40 ≤ 60
     * gives POINT_MOVED, while 80 m would give PATH_NEED_RELOAD.
     */
    public int checkPointMoved(GeoPoint oldPoint, GeoPoint newPoint, String pointTag) {
        Logger.v(Tag, "Point: " + pointTag + ". Checking the location for compliance with the route", false);
        // Reload is the default, and only the branches below can lower it to the shift result.
        int pathNeedReload = PATH_NEED_RELOAD;
        if (oldPoint == null || newPoint == null) {
            Logger.v(Tag, "Point: " + pointTag + ". The location is null. Route not loaded yet. Set PATH_NEED_RELOAD flag.", false);
            return pathNeedReload;
        }
        // Wrapping coordinates in Location objects lets distanceTo return ground distance in
        // metres.
        Location oldPointLocation = new Location("GPS");
        oldPointLocation.setLatitude(oldPoint.getLatitude());
        oldPointLocation.setLongitude(oldPoint.getLongitude());
        Location newPointLocation = new Location("GPS");
        newPointLocation.setLatitude(newPoint.getLatitude());
        newPointLocation.setLongitude(newPoint.getLongitude());
        int pointMoved = PATH_NOT_CHANGED;
        float change = newPointLocation.distanceTo(oldPointLocation);
        // The test is strict, so a shift of exactly 20 m counts as not moved.
        if (change > 20) { //move location more than 20 meters
            pointMoved = POINT_MOVED;
            Logger.v(Tag, "Point: " + pointTag + ". Location moved on 20 meters. Set START_POINT_MOVED flag.", false);
        }
        // no loaded route (or a failed one) always requires a reload
        Road road = roadData.getValue();
        if (road != null && road.mStatus == Road.STATUS_OK) {
            // This 100 m tolerance applies to the stop point, and to the start when the road has
            // two or fewer points.
            double maxDistance = 100;
            Location routePoint;
            if (road.mRouteHigh != null && road.mRouteHigh.size() > 0) {
                GeoPoint pathPoint = pointTag.equals(POINT_STOP) ? road.mRouteHigh.get(road.mRouteHigh.size() - 1) : road.mRouteHigh.get(0);
                if (pathPoint != null) {
                    routePoint = new Location("GPS");
                    routePoint.setLatitude(pathPoint.getLatitude());
                    routePoint.setLongitude(pathPoint.getLongitude());
                    // More than two points are needed; a two-point road keeps the 100 m default
                    // for the start.
                    if (pointTag.equals(POINT_START) && road.mRouteHigh.size() > 2) {
                        GeoPoint nextPathPoint = road.mRouteHigh.get(1); //get next point
                        if (nextPathPoint != null) {
                            Location nextPathLocation = new Location("GPS");
                            nextPathLocation.setLatitude(nextPathPoint.getLatitude());
                            nextPathLocation.setLongitude(nextPathPoint.getLongitude());
                            //distance between the first route points is the max allowed distance
                            maxDistance = nextPathLocation.distanceTo(routePoint);
                            Logger.v(Tag, "Point: " + pointTag + ". Set MAX distance beetween route's points is " + maxDistance, false);
                        }
                    }
                    //если точка маршрута отстоит от местоположения больше чем "макс. дистанция в маршруте", значит маршруту просто необходимо перезагрузить
                    if (routePoint.distanceTo(newPointLocation) > maxDistance) {
                        Logger.v(Tag, "Point: " + pointTag + ". The location deviated " + maxDistance + " meters from the route. Set PATH_NEED_RELOAD flag.", false);
                    } else {
                        // The new point is still near the road end, so only the 20 m shift check
                        // decides the result.
                        pathNeedReload = pointMoved;
                    }
                }
            } else {
                // An OK road with no geometry points cannot be distance-checked, so the shift
                // alone decides.
                pathNeedReload = pointMoved;
            }
        }
        if (pathNeedReload == PATH_NOT_CHANGED){
            Logger.v(Tag, "Point: " + pointTag + ". The route not changed. Set PATH_NOT_CHANGED flag.", false);
        }
        return pathNeedReload;
    }

    /**
     * When online, it records the new endpoints, keeps the old ones for comparison, and loads a
     * road on a new thread only if either end needs a reload. A POINT_MOVED or PATH_NOT_CHANGED
     * result publishes nothing, so observers keep the current road. When offline, the endpoints
     * stay unchanged and any existing road is published again under the current generation.
     */
    public void getOsmPath(final GeoPoint startPoint, final GeoPoint stopPoint) {
        // The generation is captured on the calling thread, so a clearRoute made after this line
        // cancels both the worker and its result.
        final int generation = routeGeneration.get();
        if (CustomTools.haveNetworkConnection(context, Tag)) {
            final GeoPoint oldStartPoint = startLocation;
            final GeoPoint oldStopPoint = stopLocation;
            // The endpoints are stored before the road arrives, so a quick second call compares
            // against these even while the first load is still running.
            startLocation = startPoint;
            stopLocation = stopPoint;
            new Thread(() -> {
                // This exits if the route was cleared before the thread got to run.
                if (generation != routeGeneration.get()) {
                    return;
                }
                int needChangeStart = checkPointMoved(oldStartPoint, startPoint, POINT_START);
                int needChangeStop = checkPointMoved(oldStopPoint, stopPoint, POINT_STOP);
                if (needChangeStart == PATH_NEED_RELOAD || needChangeStop == PATH_NEED_RELOAD) {
                    Logger.i(Tag, "Load OSM route", true);
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                    // If either point is null, checkPointMoved has already asked for a reload, but
                    // nothing is requested or published.
                    if (startPoint != null && stopPoint != null) {
                        ArrayList<GeoPoint> waypoints = new ArrayList<>();
                        waypoints.add(startPoint);
                        waypoints.add(new GeoPoint(stopPoint));
                        RoadManager localRoadManager = new OSRMRoadManager(context, "lgtmd");
                        Road road = null;
                        int i = 0;
                        int mStatus = -1;
                        // Up to three attempts are made, stopping at the first STATUS_OK. mStatus
                        // starts at -1, which is not STATUS_OK, so at least one request runs.
                        // After three failures the last failed road is still published.
                        while (i < 3 && mStatus != Road.STATUS_OK) {
                            // The check runs before each blocking request, so a cleared route
                            // stops further retries.
                            if (generation != routeGeneration.get()) {
                                return;
                            }
                            road = localRoadManager.getRoad(waypoints);
                            mStatus = road.mStatus;
                            Logger.v(Tag, "Get road status = " + mStatus, true);
                            i++;
                        }
                        final Road resultRoad = road;
                        publishRoad(resultRoad, generation);
                    }
                }else{
                    Logger.i(Tag,"OSM route reading is not required." ,false);
                }
            }).start();
        } else {
            // Re-publishing the current road lets observers redraw it even though nothing was
            // fetched.
            if (roadData.getValue() != null) {
                publishRoad(roadData.getValue(), generation);
            }
        }
    }

    /**
     * Incrementing the counter discards every earlier worker and any result already posted but not
     * yet run. The setValue call means this must run on the main thread.
     */
    public void clearRoute() {
        routeGeneration.incrementAndGet();
        startLocation = null;
        stopLocation = null;
        roadData.setValue(null);
    }

    /**
     * The generation is checked again when the posted task runs, because clearRoute may happen
     * between the post and its execution. A road with a non-OK status is still delivered, and it
     * sets pathMode to POINT_MOVED; a null road is delivered without touching pathMode.
     */
    private void publishRoad(final Road road, final int generation) {
        routeResultHandler.post(() -> {
            if (generation != routeGeneration.get()) {
                return;
            }
            if (road != null && road.mStatus != Road.STATUS_OK) {
                pathMode = POINT_MOVED;
                Logger.v(Tag, "Set path mode to " + pathMode, true);
            }
            roadData.setValue(road);
        });
    }

    public boolean isFirstPath() {
        return firstPath;
    }

    public void setFirstPath(boolean firstPath) {
        this.firstPath = firstPath;
    }

    public void setPointType(int pointType) {
        this.pointType = pointType;
    }

    public int getPointType() {
        return pointType;
    }

    public void setPathMode(int pathMode) {
        this.pathMode = pathMode;
    }

    public int getPathMode() {
        return pathMode;
    }

    public MutableLiveData<Boolean> getUpdateParamsComplete() {
        return updateParamsComplete;
    }

    /**
     * An immutable code and value pair, delivered to the top panel through setTopItemValue.
     */
    public static class TopItem {

        private final String code;
        private final String value;

        public TopItem(String code, String value) {
            this.code = code;
            this.value = value;
        }

        public String getCode() {
            return code;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Holds ready-to-show strings. Both sizes are already formatted by formatCacheSize, and
     * currentSize is "-" when no device code was given.
     */
    public static class CacheInfo {

        private String path;
        private String currentDeviceCode;
        private String allSize;
        private String currentSize;

        public CacheInfo(String path, String currentDeviceCode, String allSize, String currentSize) {
            this.path = path;
            this.currentDeviceCode = currentDeviceCode;
            this.allSize = allSize;
            this.currentSize = currentSize;
        }

        public String getPath() {
            return path;
        }

        public String getCurrentDeviceCode() {
            return currentDeviceCode;
        }

        public String getAllSize() {
            return allSize;
        }

        public String getCurrentSize() {
            return currentSize;
        }
    }

    /**
     * On a new thread, it writes positions 0, 1, 2… in list order and sets the header flag on
     * every param, updating one row at a time. For example, the list [C, A, B] stores C=0, A=1,
     * B=2. The logged position is the old value, read before it is overwritten.
     */
    public void saveParams(ArrayList<TopSheetParam> params, boolean showHeaders) {
        new Thread(() -> {
            TopParamsDb db = App_Application.getInstance().getTopParamsDb();
            if (db != null) {
                TopParamsDao dao = db.topParamsDao();
                if (dao != null) {
                    int position = 0;
                    for (TopSheetParam param : params){
                        Logger.v(Tag, "position: " + param.getPosition(), false);
                        param.setPosition(position);
                        param.setHeaderShow(showHeaders);
                        dao.update(param);
                        position++;
                    }
                }
            }
            // This is posted even when the database or DAO is null, so observers only learn that
            // the attempt ended.
            updateParamsComplete.postValue(true);
        }).start();
    }

    public int getDeviceSelectMode() {
        return deviceSelectMode;
    }

    public void setDeviceSelectMode(int deviceSelectMode) {
        this.deviceSelectMode = deviceSelectMode;

    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    public void setParamDialogMode(boolean paramDialogMode) {
        this.paramDialogMode = paramDialogMode;
    }

    public boolean isParamDialogMode() {
        return paramDialogMode;
    }

    public void setCreateZoneMode(int createZoneMode) {
        this.createZoneMode = createZoneMode;
    }

    public int getCreateZoneMode() {
        return createZoneMode;
    }

    public void setLaunchedDialog(BottomSheetBehavior<CardView> launchedDialog) {
        this.launchedDialog = launchedDialog;
    }

    public BottomSheetBehavior<CardView> getLaunchedDialog() {
        return launchedDialog;
    }

    public void setCenteredStatObject(StatObjectsViewModel.StatObject centeredStatObject) {
        this.centeredStatObject = centeredStatObject;
    }

    public StatObjectsViewModel.StatObject getCenteredStatObject() {
        return centeredStatObject;
    }

    public void setNeedClearCache(boolean needClearCache) {
        this.needClearCache = needClearCache;
    }

    public boolean isNeedClearCache() {
        return needClearCache;
    }

    public MutableLiveData<ArrayList<DeviceModel>> getDeviceModelsData() {
        return deviceModelsData;
    }

    /**
     * Parses on a new thread and posts the list. parseDeviceModel does the same work synchronously
     * on the caller's thread.
     */
    public void parseDeviceModelData(String jsonData) {
        new Thread(() -> {
            ArrayList<DeviceModel> data = parseDeviceModel(jsonData);
            deviceModelsData.postValue(data);
        }).start();
    }

    public ArrayList<DeviceModel> parseDeviceModel(String jsonData) {
        return DeviceModel.fromJson(getApplication().getApplicationContext(), jsonData);
    }

    public void setNeedFirstTracker(boolean needFirstTracker) {
        this.needFirstTracker = needFirstTracker;
    }

    public boolean isNeedFirstTracker() {
        return needFirstTracker;
    }

    public MutableLiveData<CacheInfo> getCacheInfoData() {
        return cacheInfoData;
    }

    /**
     * The total size comes from getSize with a null device code. The per-device size is computed
     * only for a non-empty code, and "-" is shown otherwise. This uses the passed context, not the
     * field.
     */
    public void loadCacheInfo(Context context, String currentDevCode) {
        new Thread(() -> {
            CacheInfo info = new CacheInfo(TrackCacheStorage.getDirectory(context).getAbsolutePath(),
                    currentDevCode,
                    formatCacheSize(context, TrackCacheStorage.getSize(context, null)),
                    currentDevCode == null || currentDevCode.isEmpty() ? "-" : formatCacheSize(context, TrackCacheStorage.getSize(context, currentDevCode)));
            cacheInfoData.postValue(info);
        }).start();
    }

    /**
     * Bytes are divided by 1024 to get KB, and switched to MB only when above 1024 KB. The result
     * is then rounded up to two decimals. Examples: 1000 bytes → 0.9765625 → "0.98 KB"; 3145728
     * bytes → 3072 KB → "3.0 MB"; exactly 1048576 bytes stays "1024.0 KB". The unit text comes
     * from string resources.
     */
    private String formatCacheSize(Context context, long size) {
        double cacheSize = (double) size / 1024;
        String type = context.getString(R.string.track_cache_size_kb);
        if (cacheSize > 1024) {
            cacheSize = cacheSize / 1024;
            type = context.getString(R.string.track_cache_size_mb);
        }
        BigDecimal bd = new BigDecimal(cacheSize);
        // RoundingMode.UP rounds away from zero, so any remainder beyond two decimals raises the
        // last digit.
        bd = bd.setScale(2, RoundingMode.UP);
        cacheSize = bd.doubleValue();
        return cacheSize + " " + type;
    }

    public MutableLiveData<List<TopSheetParam>> getTopSheetParamsData() {
        return topSheetParamsData;
    }

    /**
     * On the first run, or whenever the "first_init_top_param" flag is still true, it clears the
     * table, clears the flag, and seeds default params if the table is empty. It then posts either
     * the enabled params or all of them. If the database or DAO is null, nothing is posted.
     */
    public void getTopSheetParams(boolean onlyEnabled) {
        new Thread(() -> {
            Logger.v(Tag, "Load top sheet params from db", false);
            TopParamsDb db = App_Application.getInstance().getTopParamsDb();
            if (db != null) {
                TopParamsDao dao = db.topParamsDao();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext());
                if (dao != null) {
                    if (prefs.getBoolean("first_init_top_param", true)) {
                        dao.deleteAll();
                        // commit writes synchronously, which is acceptable on this worker thread.
                        // Later calls skip the reset and keep the user's saved order.
                        prefs.edit().putBoolean("first_init_top_param", false).commit();
                        if (dao.getParamsCount() == 0) {
                            List<Long> result = dao.insert(TopSheetParam.getFirstData());
                            Logger.v(Tag, "Init top sheet params db. Added items: " + result.size(), true);
                        }
                    }
                    if (onlyEnabled) {
                        topSheetParamsData.postValue(dao.getEnabledSheetParams());
                    } else {
                        topSheetParamsData.postValue(dao.getSheetParams());
                    }
                }
            }
        }).start();
    }

    public MutableLiveData<List<TopItem>> getTopPanelItemValue() {
        return topPanelItemValue;
    }

    /**
     * postValue allows calls from any thread. If it is called twice before the main thread runs,
     * observers receive only the last list.
     */
    public void setTopItemValue(List<TopItem> items) {
        topPanelItemValue.postValue(items);
    }

    /**
     * A result of 1 posts the zone object itself. Any other result posts null, so observers treat
     * null as a failed load.
     */
    public void loadGeozonesData(String accessCode, GeoZone zone) {
        zone.getZoneFromServer(accessCode, res -> {
            Logger.v(Tag, "Load geozone result = " + res, false);
            if (res == 1) {
                geoZoneMutableLiveData.postValue(zone);
            } else {
                geoZoneMutableLiveData.postValue(null);
            }
        });
    }

    public MutableLiveData<Connection.Account> getAccountData() {
        return accountData;
    }

    /**
     * The password is read once. The stored value is returned and replaced with "", so a second
     * call returns "".
     */
    public String getTempPass() {
        String temp = tempPass;
        tempPass = "";
        return temp;
    }

    /**
     * The request params are sent in a fixed order: name, password, current locale, and the stored
     * "pref_imei" value, or "" if it is absent. A null or empty response posts a null account;
     * otherwise Gson maps the JSON to Connection.Account. The password is kept in tempPass after
     * posting.
     */
    public void loadAccount(String name, String pass){
        Connection.TaskAccountInfoThread mTaskAccountInfoThread = new Connection.TaskAccountInfoThread(getApplication().getApplicationContext());
        mTaskAccountInfoThread.delegate = resultJson -> {
            Connection.Account account = null;
            if (resultJson != null && !resultJson.isEmpty()) {
                Gson gson = new Gson();
                account = gson.fromJson(resultJson, Connection.Account.class);
            }
            accountData.postValue(account);
            tempPass = pass;
        };
        mTaskAccountInfoThread.setParams(new String[]{name,
                pass,
                Connection.getCurrentLocale(getApplication().getApplicationContext()),
                PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext()).getString("pref_imei", "")});
        mTaskAccountInfoThread.start();
    }
}
