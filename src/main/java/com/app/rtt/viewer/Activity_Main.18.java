/*
 * Builds and shows the map viewer's track-parameters bottom sheet, then turns the user's choices
 * into a track load request. showParamDialog first rebuilds trackParams through initTrackParams.
 * It then fills the display, filter and cache tabs from those parameters, settles which trackers
 * are selected through the shared TrackerPathViewModel, and wires the save and cache-delete
 * buttons. On save, each shown selected tracker becomes a JSON device entry, the map and per-track
 * state are cleared, and one single or grouped request goes to SetLoadType. The parameters are
 * then written back to preferences without their dates.
 */
package com.app.rtt.viewer;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.Observer;
import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.deivcefragments.Tracker;
import com.app.rtt.location.TrackerPathViewModel;
import com.app.rtt.viewer.adapters.TopParamsAdapter;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import eightbitlab.com.blurview.BlurView;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.views.MapView;

/**
 * Acts as the callback target for background thread completion, osmdroid receiver registration,
 * login checks and item clicks in TopParamsAdapter.
 */
public class Activity_Main extends AppCompatActivity
        implements ThreadComplete, IRegisterReceiver, CheckLoginTaskComplete,
        TopParamsAdapter.OnItemClickListener {

    //**********************************************************************************************
    private boolean firstDateSelected;
    //----------------------------------------------------------------------------------------------
    //загруженные данные о треках и все данные вывода трека
    private final ArrayList<TrackPath.TrackInfo> trackInfoList = new ArrayList<>();
    /**
     * Cleared together with trackInfoList when a new load is saved, so menu entries never outlive
     * the tracks they describe.
     */
    private final ArrayList<TrackMenuEntry> trackMenuEntries = new ArrayList<>();
    /**
     * May be null, so the save handler checks it before clearing.
     */
    private ArrayList<JSONObject> track_info;
    private ArrayList<Double> trackDistances;
    /**
     * Watches the bottom-list tracker selection; resetTracksDialogState detaches it before that
     * selection is nulled.
     */
    private Observer<ArrayList<Tracker>> tracksObserver;
    /**
     * Watches the path selection while the dialog is open; it is registered again on every
     * opening, after all of this activity's observers are removed.
     */
    private Observer<List<Tracker>> paramsObserver;
    /**
     * Index of the chosen loaded track; reset to 0 whenever a new load is requested.
     */
    private int selectedTrack = 0;
    private int size;
    //----------------------------------------------------------------------------------------------
    //*************************************************************************************************
    private SharedPreferences settings;
    /**
     * Stores the "track_params" JSON; commit writes it synchronously.
     */
    private SharedPreferences.Editor settings_editor;

    /**
     * Its state gates showParamDialog: the dialog only opens from STATE_HIDDEN.
     */
    private BottomSheetBehavior<CardView> tracksParamsBehavior;

    private MapView mMapView;
    private CardView speedCard;

    private NestedScrollView paramsScroll;
    private TextView trackParamDateText;
    private RadioButton periodRadio, multiRadio;
    private ImageView trackParamClearDate;
    private MaterialCheckBox trackParamColorTrackCheck, trackParamMoveTrackCheck, cacheCheck;
    private BlurView blurView;
    private SeekBar zoomSeek;
    private TextView zoomLabel, zoomText;

    private SeekBar trackParamParkSeek, trackParamTurnSeek;
    private TextView trackParamParkText, trackParamTurnText;
    private CheckBox trackParamParkCheck;

    /**
     * Rebuilt by initTrackParams on every opening; the dialog controls read from it, and the
     * colour-track check writes straight back into it.
     */
    private TrackPath.TrackParams trackParams;
    private TextView trackParamTypeLabel;
    private RadioButton trackParamCarButton, trackParamManButton;
    private CheckBox trackParamIgnoreCheck, trackParamFilterCheck, trackParamSmoothCheck;
    private SeekBar trackParamSmoothSeek;
    private TextView deviceCountText, cacheFolderText;
    private TrackerPathViewModel trackerPathViewModel;
    private Button trackParamSaveButton;
    private TabLayout tabParamsLayout;
    private NestedScrollView showScroll, filterScroll;
    private TextView trackParamFromTime, trackParamToTime, deleteCurrentCache, deleteAllCache, currentSizeText, totalSizeText, currentTrackerText, trackerText;
    /**
     * Date bounds parsed with parseStringDate; when both contain "0000-00-00", initTrackParams
     * treats the range as unbounded.
     */
    private String startDate = "";
    private String stopDate = "";
    //**********************************************************************************************


    private void showParamDialog() {
        // Any state other than hidden means the sheet is already up, so returning here avoids
        // registering the listeners and observers twice and resetting values mid-edit.
        if (tracksParamsBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
            return;
        }
        firstDateSelected = true;

        // Always opens on the first tab, with its scroll visible and the other two tab scrolls
        // hidden.
        showScroll.setVisibility(View.VISIBLE);
        filterScroll.setVisibility(View.GONE);
        paramsScroll.setVisibility(View.GONE);
        tabParamsLayout.getTabAt(0).select();

        // Must run first, because setTrackParams and every control below read trackParams.
        initTrackParams();
        setTrackLayoutParams(false);
        setTrackParams();


        trackParamColorTrackCheck.setEnabled(true);
        trackParamSaveButton.setEnabled(true);

        // Looks up the current device's tracker by code; it stays null when there is no current
        // device or no code matches.
        final ArrayList<Tracker> trackers_user = createTrakersList();
        final String curDevice = getCurrentDevice();
        Tracker currentTracker = null;
        if (!curDevice.isEmpty()) {
            for (final Tracker tracker : trackers_user) {
                if (tracker.getCode().equals(curDevice)) {
                    currentTracker = tracker;
                    break;
                }
            }
        }
        // Outside bottom-track mode the selection is just the current tracker. In bottom mode the
        // bottom-list picks are copied into the path selection, falling back to the current
        // tracker when there are none. A null tracker leaves the selection unchanged.
        if (!trackerPathViewModel.isBottomTrackMode()) {
            addCurTrackerToSelectList(currentTracker);
        } else {
            final ArrayList<Tracker> selectedBottomTrackers = trackerPathViewModel.getSelectedBottomTrackers().getValue();
            if (selectedBottomTrackers != null) {
                trackerPathViewModel.getSelectedTrackersForPath().setValue(selectedBottomTrackers);
            } else {
                addCurTrackerToSelectList(currentTracker);
            }
        }
        //параметры вывода трека
        if (trackParams.getPeriod() == 1) {
            // Period 1 shows the interval text and hides the clear-date icon; any other period
            // shows the date-list text with the icon.
            periodRadio.setChecked(true);
            trackParamClearDate.setVisibility(View.GONE);
        } else {
            multiRadio.setChecked(true);
            trackParamClearDate.setVisibility(View.VISIBLE);
        }

        final String date_string = trackParams.getPeriod() == 1 ? trackParams.getDateToInterval() : trackParams.getDateToString();
        trackParamDateText.setText(date_string);

        // set current devices
        trackerPathViewModel.getSelectedTrackersForPath().removeObservers(Activity_Main.this);
        // Removing all of this activity's observers first keeps paramsObserver registered only
        // once when the dialog is reopened.
        trackerPathViewModel.getSelectedTrackersForPath().observe(Activity_Main.this, paramsObserver);

        // set devices count
        if (trackerPathViewModel.getSelectedTrackersForPath().getValue() == null) {
            // Count text is selected/total; with no selection the numerator is 1 if a current
            // device exists and 0 otherwise. For example, a current device and 5 trackers gives
            // "1/5".
            if (trackers_user != null) {
                deviceCountText.setText((!getCurrentDevice().isEmpty() ? "1/" : "0/") + getTrackersCount(
                        trackers_user));
            }
        } else {
            if (trackers_user !=  null && trackerPathViewModel.getSelectedBottomTrackers().getValue() != null) {
                // Only non-null bottom entries are counted; for example, [A, null, B] out of 4
                // trackers shows "2/4".
                int count = 0;
                for (final Tracker tracker : trackerPathViewModel.getSelectedBottomTrackers().getValue()) {
                    if (tracker != null) count++;
                }
                deviceCountText.setText(count + "/" + getTrackersCount(trackers_user));
            }
        }

        // The cache checkbox is restored from the view model only in bottom-track mode; otherwise
        // it keeps its last state.
        if (trackerPathViewModel.isBottomTrackMode()) cacheCheck.setChecked(trackerPathViewModel.isShowFromCache());

        zoomSeek.setProgress(trackParams.getZoomTrack());
        zoomText.setText(String.valueOf(zoomSeek.getProgress()));

        // on click save params
        trackParamSaveButton.setOnClickListener(v -> {
            // An invalid date disables the button and stops here, so nothing is loaded or saved.
            if (isDateInvalid(false)) {
                v.setEnabled(false);
                return;
            }
            // With no selection nothing loads, but the parameters are still saved below.
            if (trackerPathViewModel.getSelectedTrackersForPath().getValue() != null) {
                hideTopSheet();
                // Clearing the map paths and per-track state before the new load keeps old tracks,
                // distances and menus from mixing with new ones.
                TrackPath.clearPaths(mMapView);
                if (track_info != null) track_info.clear();
                trackDistances.clear();
                trackInfoList.clear();
                trackMenuEntries.clear();
                selectedTrack = 0;
                speedCard.setVisibility(View.GONE);
                hideInfoFragment();
                showTrackOptions(false);

                // do save params
                final int size = trackerPathViewModel.getSelectedTrackersForPath().getValue().size();
                final JSONArray codes_array = new JSONArray();
                // Size is read once, but the list is fetched again on every step; if it shrinks
                // meanwhile, the resulting IndexOutOfBoundsException is logged and that index
                // skipped. Only non-null entries marked shown become devices.
                for (int i = 0; i < size; i++) {
                    try {
                        if (trackerPathViewModel.getSelectedTrackersForPath().getValue() != null &&
                                trackerPathViewModel.getSelectedTrackersForPath()
                                    .getValue().get(i) != null &&
                                trackerPathViewModel.getSelectedTrackersForPath()
                                    .getValue().get(i).isShown()) {
                            Tracker tracker = trackerPathViewModel.getSelectedTrackersForPath()
                                    .getValue().get(i);
                            JSONObject device = new JSONObject();
                            try {
                                device.put("code", tracker.getCode());

                                // An empty track name falls back to the model for dev_name.
                                final String track_name = tracker.getTrackName().equals("") ? tracker.getModel() : tracker.getTrackName();
                                device.put("dev_name", track_name);

                                device.put("dev_model", tracker.getModel());
                                device.put("dev_user", tracker.getUsername());
                                device.put("no_cache", false);
                            } catch (JSONException e) {
                                Logger.e("RTTViewer_Activity_Main", "", e, false);
                            }
                            codes_array.put(device);
                        }
                    } catch (IndexOutOfBoundsException e) {
                        Logger.e("RTTViewer_Activity_Main", "", e, false);
                    }
                }
                //если много треков то группируем, и вызываем событие отображения пути нескольких треков
                if (codes_array.length() > 1) {
                    trackerPathViewModel.getSelectedTrackersForPath().removeObservers(Activity_Main.this);
                    resetTracksDialogState();
                    trackerPathViewModel.setShowFromCache(cacheCheck.isChecked());
                    final JSONObject j_object = CreateJObject("1", "true", "true", codes_array, "0");
                    SetLoadType(j_object);
                    hideTrackParamsDialog();
                    trackerPathViewModel.setParamDialogMode(false);
                } else if (codes_array.length() == 1) {
                    trackerPathViewModel.getSelectedTrackersForPath().removeObservers(Activity_Main.this);
                    resetTracksDialogState();
                    trackerPathViewModel.setShowFromCache(cacheCheck.isChecked());
                    final JSONObject j_object = CreateJObject("1", "false", "false", codes_array, "0");
                    SetLoadType(j_object);
                    hideTrackParamsDialog();
                    trackerPathViewModel.setParamDialogMode(false);
                } else {
                    CustomTools.ShowToast(this, getString(R.string.track_list_empty_error));
                }
            }
            if (trackParams != null) {
                // A Gson round trip deep-copies the parameters, so clearing dates and widening the
                // times to the full day 00:00–23:59 changes only the stored copy, not the live
                // trackParams.
                final TrackPath.TrackParams track_params = new Gson().fromJson(new Gson().toJson(trackParams),
                        TrackPath.TrackParams.class);
                track_params.getDate().clear();
                track_params.setTimeFrom("00:00");
                track_params.setTimeTo("23:59");
                settings_editor.putString("track_params", new Gson().toJson(track_params));
                // Dates are never persisted; the next opening gets its day from initTrackParams
                // instead.
                settings_editor.commit();
            }

        });
        //время
        trackParamFromTime.setText(getString(R.string.track_time_from_hint) + " " + trackParams.getTimeFrom());
        trackParamToTime.setText(getString(R.string.track_time_to_hint) + " " + trackParams.getTimeTo());
        //цветной трек
        trackParamColorTrackCheck.setChecked(trackParams.isColorTrack());
        // With more than one date selected, colour tracking is disabled and tinted; otherwise it
        // stays enabled, as set earlier.
        if (trackParams.getDate().size() > 1) {
            trackParamColorTrackCheck.setEnabled(false);
            trackParamColorTrackCheck.setButtonTintList(ColorStateList.valueOf(getResources().getColor(
                    R.color.colorNavHeader)));
        }
        // Masking drops the alpha byte before formatting; for example, 0xFF212121 logs as
        // "#212121".
        Logger.d("RTTViewer_Activity_Main","Material check box default color = " + String.format("#%06X", 0xFFFFFF & trackParamColorTrackCheck.getCurrentTextColor()), false);
        trackParamColorTrackCheck.setOnCheckedChangeListener((buttonView, isChecked) -> trackParams.setColorTrack(isChecked));
        //двигать карту
        trackParamMoveTrackCheck.setChecked(trackParams.isMoveTrack());
        // The zoom seek bar is enabled only when move-track is on; its texts are white in night
        // mode, the theme text colour by day, and grey when disabled.
        if (trackParamMoveTrackCheck.isChecked()) {
            zoomSeek.setEnabled(true);
            if (Commons.isNightMode(this)) {
                zoomText.setTextColor(Color.parseColor("#FFFFFF"));
                zoomLabel.setTextColor(Color.parseColor("#FFFFFF"));
            } else {
                zoomText.setTextColor(getApplicationContext().getResources().getColor(R.color.color_text));
                zoomLabel.setTextColor(getApplicationContext().getResources().getColor(R.color.color_text));
            }
        } else {
            zoomSeek.setEnabled(false);
            zoomText.setTextColor(Color.parseColor("#868686"));
            zoomLabel.setTextColor(Color.parseColor("#868686"));
        }
        //стоянка
        trackParamParkSeek.setProgress(trackParams.getTimePark());
        trackParamTurnSeek.setProgress(trackParams.getTimeShutdown());
        trackParamParkText.setText(getString(R.string.track_params_stop_time,
                String.valueOf(trackParamParkSeek.getProgress())));
        trackParamTurnText.setText(getString(R.string.track_params_turn_time,
                String.valueOf(trackParamTurnSeek.getProgress())));
        //включение/отключение стоянки
        trackParamParkCheck.setChecked(trackParams.isParkTrack());
        // The park and shutdown seek bars and the car/man choice are enabled or greyed out
        // together, following the park checkbox.
        if (trackParamParkCheck.isChecked()) {
            trackParamTurnText.setTextColor(getResources().getColor(R.color.color_text));
            trackParamParkText.setTextColor(getResources().getColor(R.color.color_text));
            trackParamTurnSeek.setEnabled(true);
            trackParamParkSeek.setEnabled(true);

            trackParamManButton.setEnabled(true);
            trackParamCarButton.setEnabled(true);
            trackParamTypeLabel.setTextColor(getResources().getColor(R.color.color_text));
            trackParamCarButton.setTextColor(getResources().getColor(R.color.color_text));
            trackParamManButton.setTextColor(getResources().getColor(R.color.color_text));
            trackParamManButton.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.color_text)));
            trackParamCarButton.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.color_text)));
        } else {
            trackParamTurnText.setTextColor(Color.parseColor("#868686"));
            trackParamParkText.setTextColor(Color.parseColor("#868686"));
            trackParamTurnSeek.setEnabled(false);
            trackParamParkSeek.setEnabled(false);

            trackParamManButton.setEnabled(false);
            trackParamCarButton.setEnabled(false);
            trackParamTypeLabel.setTextColor(Color.parseColor("#868686"));
            trackParamCarButton.setTextColor(Color.parseColor("#868686"));
            trackParamManButton.setTextColor(Color.parseColor("#868686"));
            trackParamManButton.setButtonTintList(ColorStateList.valueOf(Color.parseColor("#868686")));
            trackParamCarButton.setButtonTintList(ColorStateList.valueOf(Color.parseColor("#868686")));
        }
        //способ определения стоянки
        if (trackParams.getTypeMove() == 1) trackParamManButton.setChecked(true);
        else trackParamCarButton.setChecked(true);

        trackParamIgnoreCheck.setChecked(trackParams.isIgnoreCoords());

        trackParamFilterCheck.setChecked(trackParams.isFilterTrack());
        //фильтр контрольных/несколько меток подряд в одном месте
        trackParamSmoothCheck.setChecked(trackParams.isSmoothTrack());
        // The smoothing seek bar follows its checkbox, and the checkbox label shows the smoothing
        // value.
        if (trackParamSmoothCheck.isChecked()) trackParamSmoothSeek.setEnabled(true);
        else trackParamSmoothSeek.setEnabled(false);
        trackParamSmoothSeek.setProgress(trackParams.getSmoothValue());
        trackParamSmoothCheck.setText(getString(R.string.track_params_type_scale,
                String.valueOf(trackParamSmoothSeek.getProgress())));

        // Cache info may not be loaded yet, so "-" is shown until the observer below receives the
        // result of loadCacheInfo.
        cacheFolderText.setText(trackerPathViewModel.getCacheInfoData().getValue() != null ?
                trackerPathViewModel.getCacheInfoData().getValue().getPath() : "-");
        totalSizeText.setText(trackerPathViewModel.getCacheInfoData().getValue() != null ?
                trackerPathViewModel.getCacheInfoData().getValue().getAllSize() : "-");
        currentSizeText.setText(trackerPathViewModel.getCacheInfoData().getValue() != null ?
                trackerPathViewModel.getCacheInfoData().getValue().getCurrentSize() : "-");
        //set current tracker
        String curName = "-";
        // Finds the current tracker's name for the cache label; it stays "-" when no code matches.
        for (Tracker t : trackers_user) {
            if (t.getCode().equals(getCurrentDevice())) {
                curName = t.getTrackName();
                break;
            }
        }
        currentTrackerText.setText(getString(R.string.current_cache_size) + ": ");
        trackerText.setText(curName);
        // cache info observer
        trackerPathViewModel.getCacheInfoData().observe(this, cacheInfo -> {
            // Null values are ignored, leaving the previous texts in place.
            if (cacheInfo != null) {
                cacheFolderText.setText(cacheInfo.getPath());
                totalSizeText.setText(cacheInfo.getAllSize());
                currentSizeText.setText(cacheInfo.getCurrentSize());
            }
        });
        // Deleting all passes a null device, while deleting the current cache passes the current
        // device code; both close the dialog.
        deleteAllCache.setOnClickListener(v -> {
            final String message = getString(R.string.tracks_cache_all_delete);
            DeleteCacheFolder(message, null);
            hideTrackParamsDialog();
        });
        deleteCurrentCache.setOnClickListener(v -> {
            final String message = getString(R.string.tracks_cache_tracker_delete);
            DeleteCacheFolder(message, getCurrentDevice());
            hideTrackParamsDialog();
        });

        // Runs after the bottom selection has already been copied into the path selection, so
        // leaving bottom mode here loses nothing.
        resetTracksDialogState();

        // Dialog mode is set before the sheet expands; loadCacheInfo runs last, and its result
        // arrives through the cache observer.
        trackerPathViewModel.setParamDialogMode(true);
        blurView.setVisibility(View.VISIBLE);
        tracksParamsBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        trackerPathViewModel.loadCacheInfo(getApplicationContext(), getCurrentDevice());
    }

    /**
     * A null tracker is a no-op, so any previous selection is kept.
     */
    private void addCurTrackerToSelectList(Tracker curTracker) {
         if (curTracker != null) {
             final ArrayList<Tracker> list = new ArrayList<>();
             list.add(curTracker);
             trackerPathViewModel.getSelectedTrackersForPath().setValue(list);
         }
    }

    /**
     * Leaves bottom mode and detaches tracksObserver before nulling the bottom selection, so that
     * observer never receives the null.
     */
    private void resetTracksDialogState() {
        trackerPathViewModel.setBottomTrackMode(false);
        trackerPathViewModel.getSelectedBottomTrackers().removeObserver(tracksObserver);
        trackerPathViewModel.getSelectedBottomTrackers().setValue(null);
    }

    /**
     * Builds trackParams from the stored JSON, or from defaults when none is stored, and always
     * replaces its dates with a single day computed from startDate and stopDate.
     */
    private void initTrackParams() {
        final String track_params = settings.getString("track_params", "");
        final List<Calendar> calendars = new ArrayList<>();
        // When both bounds hold "0000-00-00", today is used unchanged.
        if (startDate.contains("0000-00-00") && stopDate.contains("0000-00-00")) {
            calendars.add(Calendar.getInstance());
        } else {
            final long startDate = parseStringDate(this.startDate);
            final long stopDate = parseStringDate(this.stopDate);
            // A 0 from parseStringDate counts as a missing bound. With both bounds, today is
            // clamped into [start, stop]: a future start gives the start day, and a past stop
            // gives the stop day. With one bound, only that side is clamped.
            if (startDate != 0 && stopDate != 0) {
                final Calendar calendar = Calendar.getInstance();
                if (calendar.getTimeInMillis() < startDate) {
                    calendar.setTime(new Date(startDate));
                } else if (calendar.getTimeInMillis() > stopDate) {
                    calendar.setTime(new Date(stopDate));
                }
                calendars.add(calendar);
            } else if (startDate != 0 && stopDate == 0) {
                final Calendar calendar = Calendar.getInstance();
                if (calendar.getTimeInMillis() < startDate)
                    calendar.setTime(new Date(startDate));
                calendars.add(calendar);
            } else if (stopDate != 0 && startDate == 0) {
                final Calendar calendar = Calendar.getInstance();
                if (calendar.getTimeInMillis() > stopDate)
                    calendar.setTime(new Date(stopDate));
                calendars.add(calendar);
            } else
                calendars.add(Calendar.getInstance());
        }
        // A stored value restores every saved field, but its dates are discarded and replaced by
        // the computed day.
        if (!track_params.equals("")) {
            trackParams = new Gson().fromJson(track_params,
                    new TypeToken<TrackPath.TrackParams>() {
                    }.getType());
            //дата
            trackParams.getDate().clear();
            trackParams.setDate(calendars);
        } else {
            trackParams = new TrackPath.TrackParams();
            trackParams.setDate(calendars);
        }
    }
}
