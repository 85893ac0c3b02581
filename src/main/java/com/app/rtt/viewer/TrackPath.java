package com.app.rtt.viewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.app.rtt.trackstat.cache.TrackCacheStorage;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayWithIW;
import org.osmdroid.views.overlay.Polyline;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Tracks of trackers: loads them from the server (track.php: the points of a period, the stops
 * found in them, the days that have points, deletion of points), keeps each answer in the track
 * cache (TrackCacheStorage, keyed by the MD5 of the request) and draws them on the map. Every
 * overlay drawn here has an id that starts with "track".
 */
public class TrackPath {
    private static final String Tag = "TrackPath";
    private static final String DATE_FORMAT = "dd.MM.yyyy";

    public enum DeletePointType {SINGLE, ALL}

    /** The answer of a deletion: text holding 1000 (deleted), 1001, 1002 or 1003. */
    public interface OnDateRequestCompete {
        void onComplete(String response);
    }

    public interface OnDeviceChanged {
        void onChange();
    }

    /** complete is false when a part of the period could not be loaded. */
    public interface OnTrackLoaded {
        void onLoad(boolean complete);
    }

    /** The days that have points, or null when the server could not be asked. */
    public interface OnDatesLoaded {
        void onLoad(List<Calendar> dates);
    }

    /**
     * What a track is asked for. With one date the times from and to ("HH:mm") bound it; with
     * several dates whole days count: period 1 every day from the first to the last, period 2
     * each chosen day.
     */
    public static class TrackParams implements Cloneable {
        private List<Calendar> date = new ArrayList<>();
        private List<Calendar> dataDate = new ArrayList<>();
        private int period = 1;
        private String timeFrom = "00:00";
        private String timeTo = "23:59";
        private boolean colorTrack = false;
        private boolean moveTrack = false;
        private boolean parkTrack = false;
        private boolean filterTrack = false;
        private boolean smoothTrack = false;
        private boolean ignoreCoords = false;
        private int smoothValue = 1;
        private int timePark = 5;
        private int timeShutdown = 30;
        // 1 a walker, 2 a car: the speed under which it stands
        private int typeMove = 2;
        private int zoomTrack = 15;

        public List<Calendar> getDate() { return date; }
        public void setDate(List<Calendar> date) { this.date = date; }
        public List<Calendar> getDataDate() { return dataDate; }
        public void setDataDate(List<Calendar> dataDate) { this.dataDate = dataDate; }
        public int getPeriod() { return period; }
        public void setPeriod(int period) { this.period = period; }
        public String getTimeFrom() { return timeFrom; }
        public void setTimeFrom(String timeFrom) { this.timeFrom = timeFrom; }
        public String getTimeTo() { return timeTo; }
        public void setTimeTo(String timeTo) { this.timeTo = timeTo; }
        public boolean isColorTrack() { return colorTrack; }
        public void setColorTrack(boolean colorTrack) { this.colorTrack = colorTrack; }
        public boolean isMoveTrack() { return moveTrack; }
        public void setMoveTrack(boolean moveTrack) { this.moveTrack = moveTrack; }
        public boolean isParkTrack() { return parkTrack; }
        public void setParkTrack(boolean parkTrack) { this.parkTrack = parkTrack; }
        public boolean isFilterTrack() { return filterTrack; }
        public void setFilterTrack(boolean filterTrack) { this.filterTrack = filterTrack; }
        public boolean isSmoothTrack() { return smoothTrack; }
        public void setSmoothTrack(boolean smoothTrack) { this.smoothTrack = smoothTrack; }
        public boolean isIgnoreCoords() { return ignoreCoords; }
        public void setIgnoreCoords(boolean ignoreCoords) { this.ignoreCoords = ignoreCoords; }
        public int getSmoothValue() { return smoothValue; }
        public void setSmoothValue(int smoothValue) { this.smoothValue = smoothValue; }
        public int getTimePark() { return timePark; }
        public void setTimePark(int timePark) { this.timePark = timePark; }
        public int getTimeShutdown() { return timeShutdown; }
        public void setTimeShutdown(int timeShutdown) { this.timeShutdown = timeShutdown; }
        public int getTypeMove() { return typeMove; }
        public void setTypeMove(int typeMove) { this.typeMove = typeMove; }
        public int getZoomTrack() { return zoomTrack; }
        public void setZoomTrack(int zoomTrack) { this.zoomTrack = zoomTrack; }

        /** The chosen dates, "dd.MM.yyyy" joined by ", ". */
        public String getDateFullString() {
            StringBuilder text = new StringBuilder();
            for (Calendar calendar : date) {
                if (text.length() > 0) text.append(", ");
                text.append(format(DATE_FORMAT, calendar));
            }
            return text.toString();
        }

        /** "first-last", or the one date. */
        public String getDateToInterval() {
            return dates("-");
        }

        /** "first...last" (several days), or the one date. */
        public String getDateToString() {
            return dates("...");
        }

        private String dates(String separator) {
            if (date.isEmpty()) return "";
            String first = format(DATE_FORMAT, date.get(0));
            return date.size() == 1 ? first : first + separator + format(DATE_FORMAT, date.get(date.size() - 1));
        }

        /** The periods {from, to} ("yyyy-MM-dd HH:mm:ss") that the dates and times ask for. */
        List<String[]> getPeriods() {
            List<String[]> periods = new ArrayList<>();
            if (date.size() == 1) {
                String day = format("yyyy-MM-dd", date.get(0));
                periods.add(new String[]{day + " " + timeFrom + ":00", day + " " + timeTo + ":59"});
            } else if (period == 1 && !date.isEmpty()) {
                periods.add(new String[]{format("yyyy-MM-dd", date.get(0)) + " 00:00:00",
                        format("yyyy-MM-dd", date.get(date.size() - 1)) + " 23:59:59"});
            } else {
                for (Calendar calendar : date) {
                    String day = format("yyyy-MM-dd", calendar);
                    periods.add(new String[]{day + " 00:00:00", day + " 23:59:59"});
                }
            }
            return periods;
        }

        @Override
        public TrackParams clone() {
            try {
                TrackParams params = (TrackParams) super.clone();
                params.date = new ArrayList<>(date);
                params.dataDate = new ArrayList<>(dataDate);
                return params;
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static class TrackInfo {
        private String code = "";

        public String getCode() { return code; }
        public void setCode(String code) { this.code = code; }
    }

    public static class TrackPoint {
        private final String device;
        private final GeoPoint position;
        private final double speed;
        private final int azimuth;

        TrackPoint(String device, JSONObject point) {
            this.device = device;
            position = new GeoPoint(point.optDouble("lat", 0), point.optDouble("lng", 0));
            speed = point.optDouble("speed", 0);
            azimuth = point.optInt("azimuth");
        }

        public String getDevice() { return device; }
    }

    /** The points of a track, in the order of the server's answer, and that answer itself. */
    public static class TrackPoints {
        private final List<TrackPoint> points = new ArrayList<>();
        private final String serverAnswer;

        TrackPoints(String device, String serverAnswer) {
            this.serverAnswer = serverAnswer;
            JSONArray array = array(serverAnswer);
            for (int i = 0; array != null && i < array.length(); i++)
                if (array.optJSONObject(i) != null) points.add(new TrackPoint(device, array.optJSONObject(i)));
        }

        public List<TrackPoint> getPoints() { return points; }
        public String getServerAnswer() { return serverAnswer; }
    }

    /** A stop: type 1 standing, type 2 standing longer than the shutdown time (engine off). */
    public static class ParkPoint {
        private final GeoPoint position;
        private final String from;
        private final String to;
        private final int minutes;
        private final int type;

        ParkPoint(JSONObject park) {
            position = new GeoPoint(park.optDouble("lat", 0), park.optDouble("lng", 0));
            from = park.optString("from");
            to = park.optString("to");
            minutes = park.optInt("minutes");
            type = park.optInt("type", 1);
        }
    }

    /** A marker of a track point: a dot (POINT) or an arrow that points up (MOVE). */
    public static class MarkerDrawable extends Drawable {
        public enum Type {POINT, MOVE}

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int size;
        private final Type type;

        public MarkerDrawable(Context context, Resources resources, int color, int size, Type type) {
            paint.setColor(color);
            this.size = Math.round(size * resources.getDisplayMetrics().density);
            this.type = type;
        }

        @Override
        public void draw(Canvas canvas) {
            float x = getBounds().exactCenterX();
            float y = getBounds().exactCenterY();
            if (type == Type.POINT) {
                canvas.drawCircle(x, y, size / 2f, paint);
            } else {
                Path arrow = new Path();
                arrow.moveTo(x, y - size);
                arrow.lineTo(x + size * 0.7f, y + size);
                arrow.lineTo(x - size * 0.7f, y + size);
                arrow.close();
                canvas.drawPath(arrow, paint);
            }
        }

        @Override
        public int getIntrinsicWidth() { return type == Type.POINT ? size : size * 2; }

        @Override
        public int getIntrinsicHeight() { return type == Type.POINT ? size : size * 2; }

        @Override
        public void setAlpha(int alpha) { paint.setAlpha(alpha); }

        @Override
        public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }

        @Override
        public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /**
     * The track of a tracker, from the cache when fromCache and there is one, else from the server
     * (one request a period); a complete answer is cached. Null when the server answered none of
     * the periods (no connection). Runs off the main thread.
     */
    public static TrackPoints getTrack(Context context, String code, TrackParams params, TrackInfo info,
                                       boolean fromCache, OnTrackLoaded listener) {
        String answer = fromCache ? readCache(context, params, code) : null;
        boolean complete = true;
        if (answer == null) {
            JSONArray points = new JSONArray();
            boolean answered = params.getPeriods().isEmpty();
            for (String[] period : params.getPeriods()) {
                String text = request(context, "track", code, period,
                        "ignore", params.isIgnoreCoords() ? "1" : "0",
                        "filter", params.isFilterTrack() ? "1" : "0",
                        "smooth", params.isSmoothTrack() ? String.valueOf(params.getSmoothValue()) : "0");
                JSONArray part = array(text);
                // no answer or a time-out; an answer that is no array is a refusal
                answered = answered || (text != null && !text.isEmpty());
                complete = complete && part != null;
                for (int i = 0; part != null && i < part.length(); i++) points.put(part.opt(i));
            }
            if (!answered) return null;
            answer = points.toString();
            if (complete && TrackCacheStorage.write(context, code, getRequest(params, code), answer) == null)
                Logger.w(Tag, "The track of " + code + " was not cached", false);
        }
        listener.onLoad(complete);
        return new TrackPoints(code, answer);
    }

    /** The stops of a tracker in the periods, as long as the park and shutdown times ask. */
    public static ArrayList<ParkPoint> getPark(Context context, String code, TrackParams params) {
        ArrayList<ParkPoint> parks = new ArrayList<>();
        for (String[] period : params.getPeriods()) {
            JSONArray part = array(request(context, "park", code, period,
                    "park", String.valueOf(params.getTimePark()),
                    "shutdown", String.valueOf(params.getTimeShutdown()),
                    "move", String.valueOf(params.getTypeMove())));
            for (int i = 0; part != null && i < part.length(); i++)
                if (part.optJSONObject(i) != null) parks.add(new ParkPoint(part.optJSONObject(i)));
        }
        return parks;
    }

    /** Asks, off the main thread, which days have points; the listener runs on the main thread. */
    public static void getDates(Context context, List<String> devices, OnDatesLoaded listener) {
        new Thread(() -> {
            JSONArray days = array(request(context, "dates", String.join(",", devices), null));
            List<Calendar> dates = null;
            if (days != null) {
                dates = new ArrayList<>();
                for (int i = 0; i < days.length(); i++) {
                    try {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(days.optString(i)));
                        dates.add(calendar);
                    } catch (java.text.ParseException e) {
                        Logger.e(Tag, "", e, false);
                    }
                }
            }
            List<Calendar> result = dates;
            new Handler(Looper.getMainLooper()).post(() -> listener.onLoad(result));
        }).start();
    }

    /**
     * Deletes, off the main thread, the point with the id (SINGLE) or all points of the day date
     * ("yyyy-MM-dd") (ALL); the listener gets the answer ("" without one) on the main thread.
     */
    public static void deletePoints(Context context, String code, String date, String id, DeletePointType type,
                                    OnDateRequestCompete listener) {
        new Thread(() -> {
            String answer = request(context, "delete", code, null, "date", date, "id", id,
                    "type", type.name().toLowerCase(Locale.ROOT));
            new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(answer == null ? "" : answer));
        }).start();
    }

    public static boolean cacheExist(Context context, TrackParams params, String device) {
        return TrackCacheStorage.exists(context, device, getRequest(params, device), -1);
    }

    /** Whether a cached track is younger than livePeriod ms. */
    public static boolean cacheExist(Context context, TrackParams params, String device, int livePeriod) {
        return TrackCacheStorage.exists(context, device, getRequest(params, device), livePeriod);
    }

    public static String readCache(Context context, TrackParams params, String device) {
        return TrackCacheStorage.read(context, device, getRequest(params, device));
    }

    /** The cache key of a track: the MD5 of what decides its answer. */
    private static String getRequest(TrackParams params, String device) {
        StringBuilder request = new StringBuilder(device);
        for (String[] period : params.getPeriods()) request.append('|').append(period[0]).append('|').append(period[1]);
        request.append('|').append(params.isIgnoreCoords()).append('|').append(params.isFilterTrack())
                .append('|').append(params.isSmoothTrack() ? params.getSmoothValue() : 0);
        return CustomTools.getMD5String(request.toString());
    }

    /** Posts an act of track.php with the stored login; the answer, "" after a time-out, null without one. */
    private static String request(Context context, String act, String code, String[] period, String... fields) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        Map<String, String> params = new HashMap<>();
        params.put("act", act);
        params.put("username", settings.getString("pref_lgt_login", ""));
        params.put("passmd", CustomTools.getMD5String(settings.getString("pref_lgt_passwd", "")));
        params.put(act.equals("dates") ? "codes" : "code", code);
        if (period != null) {
            params.put("from", period[0]);
            params.put("to", period[1]);
        }
        for (int i = 0; i + 1 < fields.length; i += 2) params.put(fields[i], fields[i + 1]);
        return HttpTools.get_https_post_response(context, WebApi.getTrackPhpPath(context), params);
    }

    /** The answer as a JSON array, or null when it is none (no answer, a refusal). */
    private static JSONArray array(String answer) {
        try {
            return answer == null ? null : new JSONArray(answer);
        } catch (JSONException e) {
            return null;
        }
    }

    private static String format(String pattern, Calendar calendar) {
        return new SimpleDateFormat(pattern, Locale.US).format(calendar.getTime());
    }

    /** The box around the points. */
    public static BoundingBox computeArea(List<TrackPoint> points) {
        List<GeoPoint> positions = new ArrayList<>();
        for (TrackPoint point : points) positions.add(point.position);
        return BoundingBox.fromGeoPoints(positions);
    }

    /** The track in the colours of its speed; returns its length in metres. */
    public static double drawPath(AppCompatActivity activity, List<TrackPoint> points, int width, MapView map, String cache) {
        return drawPath(activity, points, width, map, null, cache);
    }

    /** The track in the colours of its speed with the mover at each point; returns its length in metres. */
    public static double drawPath(AppCompatActivity activity, List<TrackPoint> points, int width, MapView map,
                                  MarkerDrawable mover, String cache) {
        double distance = 0;
        for (int start = 0; start < points.size() - 1; ) {
            int end = start + 1;
            int color = speedColor(points.get(end).speed);
            while (end + 1 < points.size() && speedColor(points.get(end + 1).speed) == color) end++;
            distance += addLine(points.subList(start, end + 1), color, width, map);
            start = end;
        }
        addMovers(activity, points, map, mover, cache);
        return distance;
    }

    public static double drawPath(AppCompatActivity activity, List<TrackPoint> points, int color, int width, MapView map,
                                  String cache) {
        return drawPath(activity, points, color, width, map, null, cache);
    }

    /** The track in one colour, with the mover at each point when given; returns its length in metres. */
    public static double drawPath(AppCompatActivity activity, List<TrackPoint> points, int color, int width, MapView map,
                                  MarkerDrawable mover, String cache) {
        double distance = addLine(points, color, width, map);
        addMovers(activity, points, map, mover, cache);
        return distance;
    }

    /** Green under 30 km/h, orange under 60, red from 60. */
    private static int speedColor(double speed) {
        return speed < 30 ? Color.parseColor("#2E7D32") : speed < 60 ? Color.parseColor("#EF6C00") : Color.parseColor("#C62828");
    }

    private static double addLine(List<TrackPoint> points, int color, int width, MapView map) {
        Polyline line = new Polyline();
        line.setId("track");
        for (TrackPoint point : points) line.addPoint(point.position);
        line.getOutlinePaint().setColor(color);
        line.getOutlinePaint().setStrokeWidth(width);
        map.getOverlayManager().add(line);
        return line.getDistance();
    }

    /** A mover marker (turned to the point's course) at each point, shown from the track zoom on. */
    private static void addMovers(AppCompatActivity activity, List<TrackPoint> points, MapView map, MarkerDrawable mover,
                                  String cache) {
        ArrayList<DeviceModel> models = DeviceModel.fromJson(activity, cache);
        for (int i = 0; mover != null && i < points.size(); i++) {
            Marker marker = addMarker(activity, map, points.get(i).position, mover, "track_move_" + i, models, i);
            marker.setRotation(360 - points.get(i).azimuth);
        }
    }

    /** A hidden marker at each point (showPoints shows them); a tap shows the point's time and speed. */
    public static void drawPoints(AppCompatActivity activity, List<TrackPoint> points, MapView map, MarkerDrawable drawable,
                                  String cache, ProgressBar progress) {
        ArrayList<DeviceModel> models = DeviceModel.fromJson(activity, cache);
        for (int i = 0; i < points.size(); i++)
            addMarker(activity, map, points.get(i).position, drawable, "track_point_" + i, models, i).setVisible(false);
        if (progress != null) progress.setVisibility(View.GONE);
    }

    /** models: the points of the track's answer, whose index-th one the marker tells of. */
    private static Marker addMarker(Context context, MapView map, GeoPoint position, Drawable icon, String id,
                                    List<DeviceModel> models, int index) {
        Marker marker = new Marker(map);
        marker.setId(id);
        marker.setPosition(position);
        marker.setIcon(icon);
        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
        if (index < models.size()) {
            marker.setTitle(models.get(index).getDate() + " " + models.get(index).getTime());
            marker.setSnippet(context.getString(R.string.param_speed) + ": " + models.get(index).getSpeed() + " "
                    + context.getString(R.string.device_info_spd));
        }
        map.getOverlayManager().add(marker);
        return marker;
    }

    /** A marker at each stop, the engine picture for a stop longer than the shutdown time. */
    public static void drawPark(Context context, ArrayList<ParkPoint> parks, MapView map, Drawable parkDrawable,
                                Drawable engineDrawable) {
        for (ParkPoint park : parks) {
            Marker marker = new Marker(map);
            marker.setId("track_park");
            marker.setPosition(park.position);
            marker.setIcon(park.type == 2 ? engineDrawable : parkDrawable);
            marker.setTitle(park.from + " - " + park.to);
            marker.setSnippet(park.minutes + " min");
            map.getOverlayManager().add(marker);
        }
        map.invalidate();
    }

    /** Removes every track overlay: paths, point, mover and stop markers. */
    public static void clearPaths(MapView map) {
        if (map == null) return;
        List<Overlay> tracks = new ArrayList<>();
        for (Overlay overlay : map.getOverlays())
            if (overlay instanceof OverlayWithIW && ((OverlayWithIW) overlay).getId() != null
                    && ((OverlayWithIW) overlay).getId().startsWith("track")) tracks.add(overlay);
        map.getOverlayManager().removeAll(tracks);
        map.invalidate();
    }

    /** Shows the mover markers only from the track zoom on, so that they don't cover the map. */
    public static void clearMarkers(MapView map, int zoom) {
        for (Overlay overlay : map.getOverlays())
            if (overlay instanceof Marker && ((Marker) overlay).getId() != null && ((Marker) overlay).getId().startsWith("track_move_"))
                ((Marker) overlay).setVisible(map.getZoomLevelDouble() >= zoom);
        map.invalidate();
    }

    /** Shows or hides the point markers of drawPoints. */
    public static void showPoints(MapView map, boolean show) {
        for (Overlay overlay : map.getOverlays())
            if (overlay instanceof Marker && ((Marker) overlay).getId() != null && ((Marker) overlay).getId().startsWith("track_point_"))
                ((Marker) overlay).setVisible(show);
        map.invalidate();
    }
}
