package com.app.rtt.Geofences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.views.overlay.Polygon;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The geofences of one tracker as the platform keeps them: four rectangular zones (slots 1 to 4),
 * each with a name, an alarm flag (1 on, 2 off) and an alert type (2 e-mail, 3 SMS, 4 journal,
 * 5 Telegram, 6 Viber, 7 VK, 8 MAX), and the tracker's on/off alerts. getZoneFromServer loads them
 * for a tracker code and hands the load's result code to its listener on the main thread: 1 loaded,
 * 2 the account was refused, 3 the tracker has no geofences, 0 no answer. saveZone and
 * saveAllSettings store them. The requests run one after another on one background thread, so a
 * load that follows a save reads what was saved.
 */
public class GeoZone {

    protected static final String Tag = "RTTViewer_GeoZone";

    private static final ExecutorService requests = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "GeoZone");
        thread.setDaemon(true);
        return thread;
    });

    public interface OnZoneLoaded {
        void onLoaded(int result);
    }

    /**
     * A rectangle in degrees: left is its northern latitude, right its southern one, top its western
     * longitude and bottom its eastern one, as the map screen reads them.
     */
    public static class ZoneD {
        private double left, top, right, bottom;

        public ZoneD() {
        }

        public ZoneD(double left, double top, double right, double bottom) {
            set(left, top, right, bottom);
        }

        public void set(double left, double top, double right, double bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        public double getLeft() {
            return left;
        }

        public double getTop() {
            return top;
        }

        public double getRight() {
            return right;
        }

        public double getBottom() {
            return bottom;
        }

        /** A zone that was never drawn, or was deleted, has all four bounds at 0. */
        public boolean isAvailabe() {
            return left != right && top != bottom;
        }
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Each load takes the next number; a load whose number is no longer the last one is dropped
    private final AtomicInteger loads = new AtomicInteger();
    private int resultCode;

    private ZoneD[] zones = {new ZoneD(), new ZoneD(), new ZoneD(), new ZoneD()};
    private String[] zoneNames = {"", "", "", ""};
    private int[] alarmZoneOn = new int[4];
    private int[] alarmZoneType = new int[4];
    private int trackerTurnOn, trackerTurnOff, trackerTypeOn, trackerTypeOff, trackerTimeOff;

    public GeoZone(Context context) {
        this.context = context.getApplicationContext();
    }

    public void getZoneFromServer(String device, OnZoneLoaded listener) {
        final int load = loads.incrementAndGet();
        Map<String, String> params = params(device, "get");
        requests.execute(() -> {
            String answer = HttpTools.get_https_post_response(context, url(), params);
            Logger.v(Tag, "Load geozone answer: " + answer, false);
            handler.post(() -> {
                if (load != loads.get()) return;
                resultCode = read(answer);
                listener.onLoaded(resultCode);
            });
        });
    }

    /** The load under way, if any, reports nothing. */
    public void stopLoad() {
        loads.incrementAndGet();
    }

    /** in is 2 when the tracker is inside the zone now, else 1. */
    public void saveZone(String device, int num, int in, ZoneD zone, String name) {
        Map<String, String> params = params(device, "zone");
        params.put("num", String.valueOf(num));
        params.put("in", String.valueOf(in));
        params.put("name", name);
        params.put("north", String.valueOf(zone.getLeft()));
        params.put("west", String.valueOf(zone.getTop()));
        params.put("south", String.valueOf(zone.getRight()));
        params.put("east", String.valueOf(zone.getBottom()));
        send(params);
    }

    /** The alarm flags and alert types of the four zones and the tracker's on/off alerts. */
    public void saveAllSettings(String device) {
        Map<String, String> params = params(device, "settings");
        for (int i = 0; i < 4; i++) {
            params.put("alarm" + (i + 1), String.valueOf(alarmZoneOn[i]));
            params.put("type" + (i + 1), String.valueOf(alarmZoneType[i]));
        }
        params.put("turnon", String.valueOf(trackerTurnOn));
        params.put("turnoff", String.valueOf(trackerTurnOff));
        params.put("typeon", String.valueOf(trackerTypeOn));
        params.put("typeoff", String.valueOf(trackerTypeOff));
        params.put("timeoff", String.valueOf(trackerTimeOff));
        send(params);
    }

    /** The rectangle around all points of the polygon. */
    public ZoneD getZoneFromPolygon(Polygon polygon) {
        BoundingBox box = BoundingBox.fromGeoPoints(polygon.getActualPoints());
        return new ZoneD(box.getLatNorth(), box.getLonWest(), box.getLatSouth(), box.getLonEast());
    }

    private void send(Map<String, String> params) {
        requests.execute(() -> Logger.v(Tag, "Save geozone " + params.get("act") + ": "
                + HttpTools.get_https_post_response(context, url(), params), false));
    }

    private String url() {
        return WebApi.getHttpsApiDomainPath(context) + "/geozone.php";
    }

    private Map<String, String> params(String device, String act) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        Map<String, String> params = new HashMap<>();
        params.put("username", settings.getString("pref_lgt_login", ""));
        params.put("passmd", CustomTools.getMD5String(settings.getString("pref_lgt_passwd", "")));
        params.put("act", act);
        params.put("code", device);
        return params;
    }

    /** Replaces every value by the answer's; a result other than 1 leaves all zones empty. */
    private int read(String answer) {
        zones = new ZoneD[]{new ZoneD(), new ZoneD(), new ZoneD(), new ZoneD()};
        zoneNames = new String[]{"", "", "", ""};
        alarmZoneOn = new int[4];
        alarmZoneType = new int[4];
        trackerTurnOn = trackerTurnOff = trackerTypeOn = trackerTypeOff = trackerTimeOff = 0;
        if (answer == null || answer.isEmpty()) return 0;
        try {
            JSONObject json = new JSONObject(answer);
            int result = json.getInt("result");
            if (result != 1) return result;
            JSONArray list = json.getJSONArray("zones");
            for (int i = 0; i < list.length(); i++) {
                JSONObject zone = list.getJSONObject(i);
                int slot = zone.getInt("num") - 1;
                zones[slot] = new ZoneD(zone.getDouble("north"), zone.getDouble("west"),
                        zone.getDouble("south"), zone.getDouble("east"));
                zoneNames[slot] = zone.optString("name");
                alarmZoneOn[slot] = zone.optInt("alarm");
                alarmZoneType[slot] = zone.optInt("type");
            }
            trackerTurnOn = json.optInt("turnon");
            trackerTurnOff = json.optInt("turnoff");
            trackerTypeOn = json.optInt("typeon");
            trackerTypeOff = json.optInt("typeoff");
            trackerTimeOff = json.optInt("timeoff");
            return result;
        } catch (JSONException e) {
            Logger.e(Tag, "Geozone answer: " + e, false);
            return 0;
        }
    }

    public int getResultCode() {
        return resultCode;
    }

    public ZoneD getZone1() {
        return zones[0];
    }

    public ZoneD getZone2() {
        return zones[1];
    }

    public ZoneD getZone3() {
        return zones[2];
    }

    public ZoneD getZone4() {
        return zones[3];
    }

    public void setZone1(ZoneD zone) {
        zones[0] = zone;
    }

    public void setZone2(ZoneD zone) {
        zones[1] = zone;
    }

    public void setZone3(ZoneD zone) {
        zones[2] = zone;
    }

    public void setZone4(ZoneD zone) {
        zones[3] = zone;
    }

    public String getZoneName1() {
        return zoneNames[0];
    }

    public String getZoneName2() {
        return zoneNames[1];
    }

    public String getZoneName3() {
        return zoneNames[2];
    }

    public String getZoneName4() {
        return zoneNames[3];
    }

    public void setZoneName1(String name) {
        zoneNames[0] = name;
    }

    public void setZoneName2(String name) {
        zoneNames[1] = name;
    }

    public void setZoneName3(String name) {
        zoneNames[2] = name;
    }

    public void setZoneName4(String name) {
        zoneNames[3] = name;
    }

    public int getAlarmZoneOn1() {
        return alarmZoneOn[0];
    }

    public int getAlarmZoneOn2() {
        return alarmZoneOn[1];
    }

    public int getAlarmZoneOn3() {
        return alarmZoneOn[2];
    }

    public int getAlarmZoneOn4() {
        return alarmZoneOn[3];
    }

    public void setAlarmZoneOn1(int on) {
        alarmZoneOn[0] = on;
    }

    public void setAlarmZoneOn2(int on) {
        alarmZoneOn[1] = on;
    }

    public void setAlarmZoneOn3(int on) {
        alarmZoneOn[2] = on;
    }

    public void setAlarmZoneOn4(int on) {
        alarmZoneOn[3] = on;
    }

    public int getAlarmZoneType1() {
        return alarmZoneType[0];
    }

    public int getAlarmZoneType2() {
        return alarmZoneType[1];
    }

    public int getAlarmZoneType3() {
        return alarmZoneType[2];
    }

    public int getAlarmZoneType4() {
        return alarmZoneType[3];
    }

    public void setAlarmZoneType1(int type) {
        alarmZoneType[0] = type;
    }

    public void setAlarmZoneType2(int type) {
        alarmZoneType[1] = type;
    }

    public void setAlarmZoneType3(int type) {
        alarmZoneType[2] = type;
    }

    public void setAlarmZoneType4(int type) {
        alarmZoneType[3] = type;
    }

    public int getTrackerTurnOn() {
        return trackerTurnOn;
    }

    public void setTrackerTurnOn(int on) {
        trackerTurnOn = on;
    }

    public int getTrackerTurnOff() {
        return trackerTurnOff;
    }

    public void setTrackerTurnOff(int on) {
        trackerTurnOff = on;
    }

    public int getTrackerTypeOn() {
        return trackerTypeOn;
    }

    public void setTrackerTypeOn(int type) {
        trackerTypeOn = type;
    }

    public int getTrackerTypeOff() {
        return trackerTypeOff;
    }

    public void setTrackerTypeOff(int type) {
        trackerTypeOff = type;
    }

    /** How long the tracker may stay off before the off alert, as typed on the alerts tab. */
    public int getTrackerTimeOff() {
        return trackerTimeOff;
    }

    public void setTrackerTimeOff(int minutes) {
        trackerTimeOff = minutes;
    }
}
