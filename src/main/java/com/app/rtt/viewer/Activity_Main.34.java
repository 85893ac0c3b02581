/*
 * Loads the GPS tracks of several devices on a worker thread and then draws them on an osmdroid
 * map on the main thread. The activity holds the shared state: the loaded tracks, their colours
 * and distances, one menu entry per requested device, and the selected track. TaskGetTrack reads
 * its request from j_object, fetches each device's points, and records colour and bounding-box
 * metadata in track_info. It posts progress text to the dialog as it goes. A final main-thread
 * post draws the paths, points and parking spots, zooms the map, updates the track button and
 * re-queues any remaining codes through SetLoadType.
 */
package com.app.rtt.viewer;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.settings.Activity_Color;
import com.app.rtt.viewer.adapters.TopParamsAdapter;
import com.app.rtt.viewer.adapters.TracksAdapter;
import com.google.android.material.button.MaterialButton;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.views.MapView;

/**
 * Acts as the callback target for track loading, login checks and parameter-item clicks, and owns
 * the map and the track state that TaskGetTrack fills.
 */
public class Activity_Main extends AppCompatActivity implements ThreadComplete, IRegisterReceiver, CheckLoginTaskComplete, TopParamsAdapter.OnItemClickListener {
    private boolean center_on_device;
    private MaterialButton detailButton;
    private MapView mMapView;
    private ProgressBar progress;
    private SharedPreferences settings;
    private SharedPreferences.Editor settings_editor;
    private CardView speedCard;
    private TracksAdapter trackAdapter;
    private MaterialButton trackButton;
    private TrackPath.TrackParams trackParams;
    private final ArrayList<TrackPath.TrackInfo> trackInfoList = new ArrayList<>();
    private final ArrayList<TrackMenuEntry> trackMenuEntries = new ArrayList<>();
    /**
     * Index of the chosen track in trackInfoList and track_info; the drawing step resets it to 0
     * when it falls out of range.
     */
    private int selectedTrack = 0;
    /**
     * One JSON object per successfully loaded track, holding its code, colour, device fields and
     * four-corner bbox. It is kept across runs, and its size decides the colour of the next track.
     */
    private ArrayList<JSONObject> track_info;
    /**
     * Colour of the most recently loaded track; the track button falls back to it when a stored
     * colour can't be read.
     */
    private int lastColor;
    /**
     * Colour used when the colour index is 0, meaning the first track of a batch.
     */
    private int track_color;
    /**
     * Track lengths in drawing order, each divided by 1000; an entry's position is used to find
     * its menu entry.
     */
    private ArrayList<Double> trackDistances;
    private boolean one_track_clicked;
    /**
     * Checked by the worker and by every posted UI update, so nothing is loaded or drawn once it
     * is false.
     */
    private boolean isStart;
    private int size;

    /**
     * Menu entry created for every requested code, whether or not its track loaded, so failed
     * devices still appear in the list with a status.
     */
    private static final class TrackMenuEntry {
        private final String code;
        private final String deviceName;
        private final String deviceModel;
        private final String deviceUser;
        /**
         * Stays LOAD_ERROR when the code is empty or the loader returns no points list at all.
         */
        private TrackLoadStatus status = TrackLoadStatus.LOAD_ERROR;
        /**
         * Position of this track in track_info; stays -1 unless the track loaded with points.
         */
        private int loadedTrackIndex = -1;
        private int color = Color.GRAY;
        private double distance = 0d;

        private TrackMenuEntry(String code, String deviceName, String deviceModel, String deviceUser) {
            this.code = code;
            this.deviceName = deviceName;
            this.deviceModel = deviceModel;
            this.deviceUser = deviceUser;
        }

        /**
         * Picks the first non-blank of device name, then model, then code. The blank test trims,
         * but the value returned does not: a name of "  " with model "X" gives "X", and " A "
         * gives " A ".
         */
        private String getTitle() {
            if (deviceName != null && !deviceName.trim().isEmpty())
                return deviceName;
            if (deviceModel != null && !deviceModel.trim().isEmpty())
                return deviceModel;
            return code;
        }
    }

    /**
     * AVAILABLE means points were loaded, NO_DATA means the loader returned an empty list, and
     * LOAD_ERROR covers every other outcome.
     */
    private enum TrackLoadStatus {
        AVAILABLE,
        NO_DATA,
        LOAD_ERROR
    }

    /**
     * Worker whose fields are written on its own thread and read by the runnables it posts to the
     * main thread.
     */
    class TaskGetTrack extends Thread {
        /**
         * Maps a device id to the raw server answer used when drawing; it must be assigned before
         * loadTrack runs, since it is read without a null check.
         */
        private HashMap<String, String> trackCacheList;
        /**
         * Request: "codes" is an array of device objects, plus "color_index", "load_from_inet"
         * and, optionally, "no_resize".
         */
        private JSONObject j_object = new JSONObject();
        /**
         * Cleared at the start of each run; gets four corner points for every track loaded in that
         * run.
         */
        private JSONArray bbox;
        /**
         * Stays -1 until a track fails. It becomes 1 when the loader returned null and 2 when it
         * returned an empty list; the last failure wins and picks the toast shown when nothing
         * loaded.
         */
        private int load_fail_reason = -1;
        /**
         * Parking lists collected on the worker and drawn in the final main-thread post; empty
         * lists are never added.
         */
        private ArrayList<ArrayList<TrackPath.ParkPoint>> parkPoints = new ArrayList<>();

        private ProgressDialog progressDialog;
        private TextView custom_message;
        private ProgressBar custom_progress;
        /**
         * Volatile because it is set from outside the worker; it stops the loop and keeps the
         * final post from drawing.
         */
        private volatile boolean is_cancel_task = false;

        /**
         * Runs on the worker thread. It loads each requested code in turn, updating counters and
         * the progress dialog. It then fills the device cache and posts one runnable that draws
         * the results and, if needed, starts loading the next batch.
         */
        private void loadTrack() {
            super.run();
            Logger.i("TaskGetTrack", "Task execute", true);

            ArrayList<TrackPath.TrackPoints> trackList = new ArrayList<>();

            // When the activity is not started, the load is skipped, but the final post still runs
            // with an empty track list; its own isStart guard then stops it.
            if (Activity_Main.this.isStart) {

                // On a missing "codes" key, the empty array means the loop does nothing.
                JSONArray codes = new JSONArray();
                try {
                    codes = j_object.getJSONArray("codes");
                } catch (JSONException e) {
                    Logger.e("RTTViewer_Activity_Main", "", e, false);
                }

                String dev_name, code, dev_model, dev_user;
                int color_index;
                int track_color = 0;

                ((BitmapDrawable) getResources().getDrawable(R.drawable.empty_marker)).getBitmap();

                String progress_message;
                String color_codes[] = getResources().getStringArray(R.array.colors);

                boolean load_from_inet, no_cache;

                // A missing colour index falls back to 0, which selects the activity's own
                // track_color for the first loaded track.
                try {
                    color_index = j_object.getInt("color_index");
                } catch (JSONException e) {
                    color_index = 0;
                    Logger.e("RTTViewer_Activity_Main", "", e, false);
                }

                // Initial dialog text: total count, zero loaded and zero failed, separated by CRLF
                // line breaks.
                progress_message = getString(R.string.track_progress_begin) + "\r\n\r\n" + getString(R.string.track_progress_count) + " " + String.valueOf(codes.length()) + "\r\n" + getString(R.string.track_progress_loadok) + " " + String.valueOf(0) + "\r\n" + getString(R.string.track_progress_loadfail) + " " + String.valueOf(0);
                String finalProgress_message = progress_message;
                JSONArray finalCodes = codes;
                // View updates must happen on the main looper, so progress is posted rather than
                // set from this thread.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    if (Activity_Main.this.isStart) {
                        Logger.i("TaskGetTrack", "Task progress update", false);
                        custom_progress.setProgress((0 * 100) / finalCodes.length());
                        custom_message.setText(finalProgress_message);
                        Logger.i("TaskGetTrack", "Task progress update completed", false);
                    }
                });

                // Existing metadata is kept, so tracks from earlier runs stay counted and colour
                // assignment continues after them.
                if (track_info != null && track_info.size() > 0) {
                    ;
                } else {
                    track_info = new ArrayList<>();
                }

                bbox = new JSONArray();

                int track_counter = 0;
                int fail_counter = 0;

                // The cancel flag is checked before each code, so a cancel takes effect between
                // devices, not during a download.
                for (int i = 0; i < codes.length() && !is_cancel_task; i++) {
                    int track_index;
                    // Per-item values are reset on each pass so that a parse failure can't reuse
                    // the previous device's fields.
                    code = "";
                    dev_name = "";
                    dev_model = "";
                    dev_user = "";
                    no_cache = false;
                    load_from_inet = false;

                    JSONObject track_info_object = new JSONObject();
                    // Values read before a parse error keep what was read, the rest stay at their defaults
                    try {
                        track_info_object = codes.getJSONObject(i);

                        code = track_info_object.getString("code");
                        dev_name = track_info_object.getString("dev_name");
                        dev_model = track_info_object.getString("dev_model");
                        dev_user = track_info_object.getString("dev_user");
                        no_cache = track_info_object.getBoolean("no_cache");
                        load_from_inet = j_object.getBoolean("load_from_inet");
                    } catch (JSONException e) {
                        Logger.e("RTTViewer_Activity_Main", "", e, false);
                    }
                    TrackMenuEntry track_menu_entry = new TrackMenuEntry(code, dev_name, dev_model, dev_user);

                    TrackPath.TrackInfo trackInfo = new TrackPath.TrackInfo();
                    // An entry without a code is not loaded or counted as a failure, but it still
                    // gets a LOAD_ERROR menu entry below.
                    if (!code.equals("")) {
                        TrackPath.TrackPoints trackPoints = null;
                        // The boolean passed to getTrack is false when a forced or network load is
                        // requested and true otherwise; the callback only shows a toast when
                        // loading did not complete.
                        if (no_cache || load_from_inet)
                            trackPoints = TrackPath.getTrack(Activity_Main.this.getApplicationContext(), code, trackParams, trackInfo, false, complete -> {
                                if (!complete)
                                    runOnUiThread(() -> CustomTools.ShowToast(getApplicationContext(), getString(R.string.load_track_data_not_ended)));
                            });
                        else {
                            // This branch is only reached when no_cache is false, so the test
                            // always passes here.
                            if (!no_cache)
                                trackPoints = TrackPath.getTrack(Activity_Main.this.getApplicationContext(), code, trackParams, trackInfo, true, complete -> {
                                    if (!complete)
                                        runOnUiThread(() -> CustomTools.ShowToast(getApplicationContext(), getString(R.string.load_track_data_not_ended)));
                                });
                        }
                        ArrayList<TrackPath.ParkPoint> parkList = new ArrayList<>();
                        // Parking data is fetched per device on this thread, independently of
                        // whether its track has points.
                        if (trackParams.isParkTrack()) {
                            parkList = TrackPath.getPark(Activity_Main.this.getApplicationContext(), code, trackParams);
                            if (parkList.size() != 0)
                                parkPoints.add(parkList);
                        }
                        // A track counts as loaded only when it has at least one point.
                        if (trackPoints != null && trackPoints.getPoints() != null && trackPoints.getPoints().size() != 0) {
                            // Resets an index past the end of the colour array back to 0.
                            if (color_index > color_codes.length)
                                color_index = 0;
                            // When earlier tracks exist, their count replaces the stored index:
                            // with two tracks already in track_info, this track uses
                            // color_codes[2].
                            if (track_info != null && track_info.size() != 0)
                                color_index = track_info.size();

                            // Index 0 selects the activity's own colour, for example the first
                            // track of an empty list. Every other index is parsed from the colours
                            // resource.
                            if (color_index == 0) {
                                track_color = Activity_Main.this.track_color;
                            } else
                                track_color = Color.parseColor(color_codes[color_index]);
                            color_index++;

                            track_counter += 1;
                            progress_message = getString(R.string.track_progress_load_ok) + " \"" + dev_name + "\"\r\n\r\n" + getString(R.string.track_progress_count) + " " + String.valueOf(codes.length()) + "\r\n" + getString(R.string.track_progress_loadok) + " " + String.valueOf(track_counter) + "\r\n" + getString(R.string.track_progress_loadfail) + " " + String.valueOf(fail_counter);

                            JSONObject ne_object = new JSONObject();
                            JSONObject nw_object = new JSONObject();
                            JSONObject se_object = new JSONObject();
                            JSONObject sw_object = new JSONObject();

                            try {
                                // The track's own bounding box is stored twice: in the run-wide
                                // bbox and in this track's entry in track_info.
                                BoundingBox boundingBox = TrackPath.computeArea(trackPoints.getPoints());
                                ne_object.put("lat", boundingBox.getLatNorth());
                                ne_object.put("lon", boundingBox.getLonEast());

                                nw_object.put("lat", boundingBox.getLatNorth());
                                nw_object.put("lon", boundingBox.getLonWest());

                                se_object.put("lat", boundingBox.getLatSouth());
                                se_object.put("lon", boundingBox.getLonEast());

                                sw_object.put("lat", boundingBox.getLatSouth());
                                sw_object.put("lon", boundingBox.getLonWest());

                                // Corners are added in the order NE, NW, SE, SW.
                                bbox.put(ne_object);
                                bbox.put(nw_object);
                                bbox.put(se_object);
                                bbox.put(sw_object);

                                JSONArray bbox_array = new JSONArray();

                                bbox_array.put(ne_object);
                                bbox_array.put(nw_object);
                                bbox_array.put(se_object);
                                bbox_array.put(sw_object);

                                JSONObject trackInfoObject = new JSONObject();
                                trackInfoObject.put("code", code);
                                trackInfoObject.put("color", track_color);
                                trackInfoObject.put("dev_name", dev_name);
                                trackInfoObject.put("dev_model", dev_model);
                                trackInfoObject.put("dev_user", dev_user);

                                trackInfoObject.put("bbox", bbox_array);

                                // The index is taken before the add, so it equals the new object's
                                // position in track_info.
                                track_index = track_info.size();
                                track_info.add(trackInfoObject);

                                trackInfo.setCode(code);
                                // trackInfoList and track_info are appended in the same step, so
                                // the same index finds a track's code and its colour.
                                Activity_Main.this.trackInfoList.add(trackInfo);

                                trackList.add(trackPoints);
                                // The entry is only marked AVAILABLE after every put succeeded; a
                                // JSON error leaves it LOAD_ERROR, although the track is already
                                // counted as loaded.
                                track_menu_entry.status = TrackLoadStatus.AVAILABLE;
                                track_menu_entry.loadedTrackIndex = track_index;
                                track_menu_entry.color = track_color;
                                lastColor = track_color;
                                // The adapter is touched only on the UI thread; the lambda reads
                                // the field when it runs, so it may see a later colour.
                                if (trackAdapter != null)
                                    runOnUiThread(() -> trackAdapter.setLastColor(lastColor));
                            } catch (JSONException e) {
                                Logger.e("RTTViewer_Activity_Main", "", e, false);
                            }
                        } else {
                            // Each failure increases the counter. When the list is non-null but
                            // empty, the status becomes NO_DATA and reason 2. When getTrack
                            // returns null, only the progress text and reason 1 change.
                            fail_counter += 1;
                            if (trackPoints != null && trackPoints.getPoints() != null) {
                                if (trackPoints.getPoints().size() == 0) {
                                    track_menu_entry.status = TrackLoadStatus.NO_DATA;
                                    progress_message = getString(R.string.track_progress_load_fail) + " \"" + dev_name + "\"\r\n\r\n" + getString(R.string.track_progress_count) + " " + String.valueOf(codes.length()) + "\r\n" + getString(R.string.track_progress_loadok) + " " + String.valueOf(track_counter) + "\r\n" + getString(R.string.track_progress_loadfail) + " " + String.valueOf(fail_counter);
                                    load_fail_reason = 2;
                                }
                            } else {
                                progress_message = getString(R.string.track_not_inet) + "\r\n\r\n" + getString(R.string.track_progress_count) + " " + String.valueOf(codes.length()) + "\r\n" + getString(R.string.track_progress_loadok) + " " + String.valueOf(track_counter) + "\r\n" + getString(R.string.track_progress_loadfail) + " " + String.valueOf(fail_counter);
                                load_fail_reason = 1;
                            }
                        }
                    }
                    // Added for every code, successful or not, in request order.
                    trackMenuEntries.add(track_menu_entry);
                    // When is_apply() is false, the loop stops after this code, and the final post
                    // removes the first code and starts the next load.
                    if (is_apply()) {
                        int finalI = i;
                        String finalProgress_message1 = progress_message;
                        JSONArray finalCodes1 = codes;
                        Handler handler2 = new Handler(Looper.getMainLooper());
                        handler2.post(() -> {
                            if (Activity_Main.this.isStart) {
                                Logger.i("TaskGetTrack", "Task progress update", false);
                                // Progress is the share of codes processed so far, in integer
                                // percent: with 3 codes, after i=0 it shows 33, and after i=2 it
                                // shows 100.
                                custom_progress.setProgress(((finalI + 1) * 100) / finalCodes1.length());
                                custom_message.setText(finalProgress_message1);
                                Logger.i("TaskGetTrack", "Task progress update completed", false);
                            }
                        });
                    } else {
                        break;
                    }
                }//for

                String serverAnswer;
                // Only the first loaded track for each device is cached. The cached answer from
                // readCache is preferred, and the answer returned with the track is stored when
                // there is none.
                for (TrackPath.TrackPoints trackPoints : trackList) {
                    if (trackPoints.getPoints().size() == 0 || trackCacheList.containsKey(trackPoints.getPoints().get(0).getDevice()))
                        continue;
                    serverAnswer = TrackPath.readCache(Activity_Main.this.getApplicationContext(), trackParams, trackPoints.getPoints().get(0).getDevice());
                    if (serverAnswer == null || serverAnswer.isEmpty())
                        trackCacheList.put(trackPoints.getPoints().get(0).getDevice(), trackPoints.getServerAnswer());
                    else
                        trackCacheList.put(trackPoints.getPoints().get(0).getDevice(), serverAnswer);
                }
            }//if (Activity_Main.this.isStart)

            // Runs even when isStart was false, so the posted step always executes and decides for
            // itself whether to draw.
            ArrayList<TrackPath.TrackPoints> finalTrackList = trackList;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                // Skips all drawing, including the dialog dismissal, once the task is cancelled or
                // the activity is closing, finished or stopped.
                if (!is_cancel_task && !isFinishing() && !isDestroyed() && isStart) {
                    Logger.i("TaskGetTrack", "Task finished", true);

                    int point_color;
                    // Point colour comes from the saved "point_color" preference, with 1028 as the
                    // default; red is used only when settings is null.
                    if (settings != null)
                        point_color = Activity_Color.getPointColor(settings.getInt("point_color", 1028));
                    else
                        point_color = Color.RED;

                    try {
                        JSONArray codes = new JSONArray();
                        int color_index;
                        try {
                            // The request is read again here because the stored colour index and
                            // code list drive the next batch below.
                            codes = j_object.getJSONArray("codes");
                        } catch (JSONException e) {
                            Logger.e("RTTViewer_Activity_Main", "", e, false);
                        }

                        try {
                            // Also accepts the string form written back by an earlier run, since
                            // org.json converts numeric strings in getInt.
                            color_index = j_object.getInt("color_index");
                        } catch (JSONException e) {
                            color_index = 0;
                            Logger.e("RTTViewer_Activity_Main", "", e, false);
                        }

                        // Holds only tracks that had points, so a count of 0 means every code
                        // failed or was skipped.
                        int track_count = finalTrackList.size();

                        if (track_count > 0) {
                            int track_color;
                            String color_codes[] = getResources().getStringArray(R.array.colors);

                            for (TrackPath.TrackPoints ftrackPoints : finalTrackList) {
                                double track_distance = 0d;
                                // Speed colouring is used only for a single-date request. Those
                                // paths are drawn without a fixed colour, and the colour index is
                                // not advanced.
                                if (trackParams != null && trackParams.isColorTrack() && trackParams.getDate().size() == 1) {
                                    // Move tracks pass an extra marker to drawPath; otherwise only
                                    // the path and its point markers are drawn.
                                    if (!trackParams.isMoveTrack()) {
                                        track_distance = TrackPath.drawPath(Activity_Main.this, ftrackPoints.getPoints(), settings.getInt("track_width", 10), mMapView, getDeviceCache(ftrackPoints.getPoints().get(0).getDevice()));
                                        TrackPath.MarkerDrawable mDrawable = new TrackPath.MarkerDrawable(getApplicationContext(), getResources(), point_color, 10, TrackPath.MarkerDrawable.Type.POINT);
                                        TrackPath.drawPoints(Activity_Main.this, ftrackPoints.getPoints(), mMapView, mDrawable, getDeviceCache(ftrackPoints.getPoints().get(0).getDevice()), progress);
                                    } else {
                                        TrackPath.MarkerDrawable mover = new TrackPath.MarkerDrawable(getApplicationContext(), getResources(), Color.RED, 10, TrackPath.MarkerDrawable.Type.POINT);
                                        track_distance = TrackPath.drawPath(Activity_Main.this, ftrackPoints.getPoints(), settings.getInt("track_width", 10), mMapView, mover, getDeviceCache(ftrackPoints.getPoints().get(0).getDevice()));
                                        TrackPath.MarkerDrawable mDrawable = new TrackPath.MarkerDrawable(getApplicationContext(), getResources(), point_color, 10, TrackPath.MarkerDrawable.Type.POINT);
                                        TrackPath.drawPoints(Activity_Main.this, ftrackPoints.getPoints(), mMapView, mDrawable, getDeviceCache(ftrackPoints.getPoints().get(0).getDevice()), progress);
                                    }
                                } else {
                                    // Colours are chosen again from the stored index with the same
                                    // reset rule as the loader, but without the track_info
                                    // adjustment.
                                    if (color_index > color_codes.length)
                                        color_index = 0;

                                    if (color_index == 0) {
                                        track_color = Activity_Main.this.track_color;
                                    } else
                                        track_color = Color.parseColor(color_codes[color_index]);
                                    color_index++;
                                    // Every drawPath call returns the distance that is saved
                                    // below, and the points are drawn with the shared point
                                    // colour.
                                    if (!trackParams.isMoveTrack()) {
                                        track_distance = TrackPath.drawPath(Activity_Main.this, ftrackPoints.getPoints(), track_color, settings.getInt("track_width", 10), mMapView, getDeviceCache(ftrackPoints.getPoints().get(0).getDevice()));
                                        TrackPath.MarkerDrawable mDrawable = new TrackPath.MarkerDrawable(getApplicationContext(), getResources(), point_color, 10, TrackPath.MarkerDrawable.Type.POINT);
                                        TrackPath.drawPoints(Activity_Main.this, ftrackPoints.getPoints(), mMapView, mDrawable, getDeviceCache(ftrackPoints.getPoints().get(0).getDevice()), progress);
                                    } else {
                                        // For move tracks, the moving marker takes the track
                                        // colour and the MOVE type.
                                        TrackPath.MarkerDrawable mover = new TrackPath.MarkerDrawable(getApplicationContext(), getResources(), track_color, 10, TrackPath.MarkerDrawable.Type.MOVE);
                                        track_distance = TrackPath.drawPath(Activity_Main.this, ftrackPoints.getPoints(), track_color, settings.getInt("track_width", 10), mMapView, mover, getDeviceCache(ftrackPoints.getPoints().get(0).getDevice()));
                                        TrackPath.MarkerDrawable mDrawable = new TrackPath.MarkerDrawable(getApplicationContext(), getResources(), point_color, 10, TrackPath.MarkerDrawable.Type.POINT);
                                        TrackPath.drawPoints(Activity_Main.this, ftrackPoints.getPoints(), mMapView, mDrawable, getDeviceCache(ftrackPoints.getPoints().get(0).getDevice()), progress);
                                    }
                                }

                                // Divides the drawn distance by 1000, so 2500 becomes 2.5.
                                track_distance = track_distance / 1000;
                                // The position in trackDistances is taken before the add and used
                                // to find the matching menu entry.
                                int distance_index = trackDistances.size();
                                trackDistances.add(track_distance);
                                TrackMenuEntry track_menu_entry = getTrackMenuEntry(distance_index);
                                if (track_menu_entry != null)
                                    track_menu_entry.distance = track_distance;
                            }

                            // Cleared after tracks are drawn, so the map is no longer centred on
                            // the device.
                            center_on_device = false;

                            mMapView.invalidate();

                            // Without "no_resize", the map zooms to fit all points of this batch
                            // after layout. With it, points are only re-shown when the detail
                            // button shows the clear label.
                            if (j_object.isNull("no_resize")) {
                                // Posting to the map view runs the zoom after pending layout, when
                                // the view has its size.
                                mMapView.post(() -> {
                                    ArrayList<TrackPath.TrackPoint> points = new ArrayList<>();
                                    for (TrackPath.TrackPoints frt : finalTrackList) {
                                        for (TrackPath.TrackPoint fp : frt.getPoints())
                                            points.add(fp);
                                    }
                                    mMapView.zoomToBoundingBox(TrackPath.computeArea(points), true);
                                    // In move mode, markers are cleared after the zoom, using the
                                    // configured zoom-track setting.
                                    if (trackParams.isMoveTrack())
                                        TrackPath.clearMarkers(mMapView, trackParams.getZoomTrack());
                                });//end post
                            } else if (detailButton != null && detailButton.getText().toString().equals(getString(R.string.track_button_clear))) {
                                TrackPath.showPoints(mMapView, true);
                            }

                            // The speed card is only meaningful for a single-date, speed-coloured
                            // request.
                            if (trackParams.getDate().size() == 1 && trackParams.isColorTrack())
                                speedCard.setVisibility(View.VISIBLE);

                            showTrackOptions(true);
                            initLayoutParams();

                            // Keeps the selection valid after loads that changed the list size.
                            if (selectedTrack < 0 || selectedTrack >= trackInfoList.size())
                                selectedTrack = 0;

                            if (!trackInfoList.isEmpty()) {
                                TrackPath.TrackInfo trackInfo = trackInfoList.get(selectedTrack);
                                // commit() writes synchronously, so the selected device code is
                                // saved before the method returns.
                                settings_editor.putString("pref_current_multiple_device", trackInfo.getCode());
                                settings_editor.commit();
                            }
                            if (trackButton != null) {
                                Drawable track_button_icon = getApplicationContext().getResources().getDrawable(R.drawable.ic_track);
                                if (track_button_icon != null) {
                                    // The icon is tinted with the selected track's stored colour;
                                    // it falls back to lastColor if the value can't be read as an
                                    // int.
                                    if (selectedTrack >= 0 && selectedTrack < track_info.size()) {
                                        JSONObject track_info = Activity_Main.this.track_info.get(selectedTrack);
                                        int color;
                                        try {
                                            color = track_info.getInt("color");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            color = Activity_Main.this.lastColor;
                                        }
                                        track_button_icon.setBounds(0, 0, 60, 60);
                                        track_button_icon.setTint(color);
                                        trackButton.setCompoundDrawables(null, null, track_button_icon, null);
                                    }
                                }
                            }

                            // Clears the one-track flag once tracks have been drawn.
                            if (Activity_Main.this.one_track_clicked)
                                Activity_Main.this.one_track_clicked = false;
                        }//if (track_count > 0)
                        else {
                            // Even when nothing loaded, the track options still open if there are
                            // menu entries, so the failed devices can be listed.
                            if (!trackMenuEntries.isEmpty()) {
                                showTrackOptions(true);
                                initLayoutParams();
                            }
                            // A grey icon means no track is loaded at all, including tracks from
                            // earlier runs.
                            if (trackInfoList.isEmpty() && trackButton != null) {
                                Drawable track_button_icon = getApplicationContext().getResources().getDrawable(R.drawable.ic_track);
                                track_button_icon.setBounds(0, 0, 60, 60);
                                track_button_icon.setTint(Color.GRAY);
                                trackButton.setCompoundDrawables(null, null, track_button_icon, null);
                            }
                            // The toast reflects the last failure: 1 for no internet, 2 for no
                            // track, and the generic error for anything else, including -1.
                            if (load_fail_reason == 1)
                                CustomTools.ShowToast(Activity_Main.this, Activity_Main.this.getString(R.string.track_not_inet));
                            else if (load_fail_reason == 2)
                                CustomTools.ShowToast(Activity_Main.this, Activity_Main.this.getString(R.string.track_not_exist));
                            else
                                CustomTools.ShowToast(Activity_Main.this, Activity_Main.this.getString(R.string.track_load_fail_error));

                        }

                        // Continues loading one code per batch: the code just handled is dropped,
                        // and the rest are loaded again with the advanced colour index. For
                        // example, [A, B, C] becomes [B, C].
                        if (!is_apply()) {
                            JSONArray codes_to_load = new JSONArray();
                            codes_to_load = remove_JSONArray(codes, 0);

                            try {
                                // The index is stored as a string; getInt in the next run still
                                // reads it as a number.
                                j_object.put("color_index", String.valueOf(color_index));
                            } catch (JSONException e) {
                                Logger.e("RTTViewer_Activity_Main", "", e, false);
                            }
                            // Loading stops when the last code has been removed.
                            if (codes_to_load.length() > 0) {
                                try {
                                    j_object.put("codes", codes_to_load);
                                    SetLoadType(j_object);
                                } catch (JSONException e) {
                                    Logger.e("RTTViewer_Activity_Main", "", e, false);
                                }
                            }
                        }
                    }
                    catch (NullPointerException e) {
                        // Logs a null dereference in drawing or bookkeeping, then still draws
                        // parking spots and dismisses the dialog.
                        Logger.e("RTTViewer_Activity_Main", "", e, false);
                    }
                    // Parking is drawn after the tracks, so its markers are added to the map after
                    // the paths.
                    if (trackParams.isParkTrack()) {
                        for (ArrayList<TrackPath.ParkPoint> parkList : parkPoints) {
                            Drawable parkDrawable = getResources().getDrawable(R.drawable.parking);
                            Drawable engineDrawable = getResources().getDrawable(R.drawable.engine_off);
                            TrackPath.drawPark(getApplicationContext(), parkList, mMapView, parkDrawable, engineDrawable);
                        }
                    }
                    // The dialog is dismissed only on this path, after drawing; a cancelled or
                    // closed activity skips it.
                    progressDialog.dismiss();
                }
            });
        }
    }
}
