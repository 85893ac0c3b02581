/*
 * Loads one device's track onto an osmdroid map and handles the track-selection bottom sheet and
 * map markers around it. showTrack clears the previous paths and per-track lists, then builds or
 * restores trackParams. It checks the selected days and times against the startDate/stopDate
 * period with isDateInvalid, and hands a one-device JSON list to SetLoadType. Loaded tracks are
 * listed in a bottom sheet; picking one zooms to its bounding box, tints the track button, drops
 * info-point markers and notifies the OnDeviceChanged listener. setTrackParams snapshots the
 * parameters into oldParams and then asks TrackPath which days have data, so the calendar
 * decorator can mark them.
 */
package com.app.rtt.viewer;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ProgressBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.settings.Activity_Color;
import com.app.rtt.viewer.adapters.TopParamsAdapter;
import com.app.rtt.viewer.adapters.TracksAdapter;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import eightbitlab.com.blurview.BlurView;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;

public class Activity_Main extends AppCompatActivity implements ThreadComplete, IRegisterReceiver, CheckLoginTaskComplete, TopParamsAdapter.OnItemClickListener {

    /**
     * Called after the user picks a different track in the bottom sheet, once the button tint and
     * point markers have been updated.
     */
    private TrackPath.OnDeviceChanged listener;
    private boolean one_track_clicked;
    private ArrayList<Commons.DeviceInfo> devices;
    private MapView mMapView;
    private ArrayList<JSONObject> track_info;
    private ArrayList<Double> trackDistances;
    private MaterialButton trackButton;
    private MaterialButton detailButton;
    private TracksAdapter trackAdapter;
    private int lastColor;
    private CardView speedCard;
    private ConstraintLayout zoom_layout;
    private TrackPath.TrackParams trackParams;
    /**
     * Copy of trackParams taken in setTrackParams before the data-date lookup starts.
     */
    private TrackPath.TrackParams oldParams;
    private SharedPreferences settings;
    /**
     * Together with stopDate, bounds the days a track may be requested for. An empty string
     * disables the check in isDateInvalid, and "0000-00-00" in both means no limit.
     */
    private String startDate = "";
    private String stopDate = "";
    private BottomNavigationView bottomNavigation;
    private TrackDayDecorator trackDayDecorator;
    /**
     * Created on the first playTrack call and reused for later positions; clearPlayTrack removes
     * it and sets it back to null.
     */
    private Marker playTrackMarker;
    private BlurView blurView;
    private ProgressBar paramDialogProgress;
    private BottomSheetBehavior<CardView> trackSelectBeavior;
    private CardView trackSelectCard;
    private RecyclerView trackSelectRV;
    private final ArrayList<TrackPath.TrackInfo> trackInfoList = new ArrayList<>();
    private final ArrayList<TrackMenuEntry> trackMenuEntries = new ArrayList<>();
    /**
     * Index of the track picked in the bottom sheet; showTrack resets it to 0 for every new load.
     */
    private int selectedTrack = 0;

    /**
     * Starts a track load for one device. A null deCode means the current device is used and the
     * parameters come from the "track_params" preference. A non-null deCode keeps the existing
     * trackParams, creating them with today's date only if none exist.
     */
    private void showTrack(String deCode) {
        // The map, track lists, speed card and info fragment are reset before any check, so an
        // invalid date or an unknown device still leaves an empty map.
        TrackPath.clearPaths(mMapView);
        if (track_info != null) {
            track_info.clear();
        }
        trackDistances.clear();
        trackInfoList.clear();
        trackMenuEntries.clear();
        selectedTrack = 0;
        speedCard.setVisibility(View.GONE);
        hideInfoFragment();
        showTrackOptions(false);

        if (deCode == null) {
            String savedParams = settings.getString("track_params","");
            List<Calendar> calendarList = new ArrayList<>();

            calendarList.add(Calendar.getInstance());

            if (!savedParams.equals(""))
            {
                trackParams = new Gson().fromJson(savedParams, new TypeToken<TrackPath.TrackParams>() {}.getType());
                // Dates stored with the saved parameters are dropped, so a restored setup always
                // opens on the current day with the saved times and options.
                trackParams.getDate().clear();
                trackParams.setDate(calendarList);
            } else {
                trackParams = new TrackPath.TrackParams();
                trackParams.setDate(calendarList);
            }
        } else {
            if (trackParams == null)
            {
                List<Calendar> calendarList = new ArrayList<>();
                calendarList.add(Calendar.getInstance());

                trackParams = new TrackPath.TrackParams();
                trackParams.setDate(calendarList);
            }
        }

        // Passing true picks the current-day wording for the toast; when the check fails, the load
        // stops here.
        if (isDateInvalid(true)) return;

        ArrayList<String> just_names = new ArrayList<>();
        final JSONObject json_devices = new JSONObject();
        JSONArray item_list_id = new JSONArray();

        String selectedDeviceHCode = deCode == null ? getCurrentDevice() : deCode;

        Logger.v("RTTViewer_Activity_Main", "Device code for show track: " + selectedDeviceHCode, false);
        Commons.DeviceInfo selectedDevice = null;

        // There is no break, so if two devices share a hide code, the last one in the list is
        // used.
        for (Commons.DeviceInfo d : devices) {
            if (d.hide_code.equals(selectedDeviceHCode)) {
                selectedDevice = d;
            }
        }

        JSONObject it_object = new JSONObject();

        // The device code may be missing from the list, for example after the list changed; the
        // user gets a toast and nothing is loaded.
        if (selectedDevice == null) {
            CustomTools.ShowToast(getApplicationContext(), getString(R.string.no_tracker_selected));
            return;
        }

        try {
            it_object.put("code", selectedDevice.GetHideCode());
            String it_name = selectedDevice.GetDeviceName();
            // An empty device name falls back to the model, so the track always gets a label.
            if (it_name.equals(""))
                it_name = selectedDevice.GetModel();
            it_object.put("dev_name", it_name);
            it_object.put("dev_model", selectedDevice.GetModel());
            it_object.put("dev_user", selectedDevice.GetUsername());
            it_object.put("no_cache", false);
        } catch (JSONException e) {
            Logger.e("RTTViewer_Activity_Main", "", e, false);
        }

        item_list_id.put(it_object);
        one_track_clicked = true;

        // Only one object is put into item_list_id above, so its length is 1 and the second
        // branch, with both flags "false", is the one taken.
        if (item_list_id.length() > 1) {
            SetLoadType(CreateJObject("1", "true", "true", item_list_id, "0"));
        } else if (item_list_id.length() == 1) {
            SetLoadType(CreateJObject("1", "false", "false", item_list_id, "0"));
        } else {
            CustomTools.ShowToast(this, getString(R.string.track_list_empty_error));
        }
    }

    /**
     * Sets up the hidden track-selection sheet, its list and the click handling. The adapter
     * starts empty and is filled later by showLoadedTracks.
     */
    private void initTrackSelectBehavior()
    {
        trackSelectCard = findViewById(R.id.track_select_bottom_sheet);
        trackSelectBeavior = BottomSheetBehavior.from(trackSelectCard);
        trackSelectBeavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        trackSelectRV = findViewById(R.id.track_select_bottom_recycler_view);
        trackSelectRV.setLayoutManager(new LinearLayoutManager(this));
        trackAdapter = new TracksAdapter(this, new ArrayList<>(), lastColor);
        trackSelectRV.setAdapter(trackAdapter);

        trackSelectBeavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Keeps the blur overlay visible exactly while the sheet is not hidden, including
                // when the user drags it closed. Visibility is only changed when it differs from
                // the current state.
                if (newState == BottomSheetBehavior.STATE_HIDDEN && blurView.getVisibility() == View.VISIBLE)
                    blurView.setVisibility(View.GONE);
                else if (newState != BottomSheetBehavior.STATE_HIDDEN && blurView.getVisibility() != View.VISIBLE)
                    blurView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }
        });

        // A null object does nothing, and the sheet stays open. Otherwise the map zooms to the
        // track's "bbox" array; a missing bbox is only logged, and the other steps still run.
        trackAdapter.setListener((object, selectedTrack) -> {
            Logger.i("RTTViewer_Activity_Main","Item.click", false);
            if (object != null) {
                JSONArray bbox = new JSONArray();
                try {
                    bbox = object.getJSONArray("bbox");
                    SpanToBoundingBox(bbox);
                } catch (JSONException e) {
                    Logger.e("RTTViewer_Activity_Main", "", e, false);
                }
                // Without trackButton the selection index and tint are not updated, but the sheet
                // is still closed below.
                if (trackButton != null) {
                    this.selectedTrack = selectedTrack;
                    int trackColor;
                    try {
                        // A track object without a "color" key falls back to red for the button
                        // icon and the adapter's highlight.
                        trackColor = object.getInt("color");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        trackColor = Color.RED;
                    }
                    Drawable trackImage = getApplicationContext().getResources().getDrawable(R.drawable.ic_track);
                    // setCompoundDrawables draws with the drawable's own bounds, so a 60×60 box is
                    // set first; without it the icon would not show.
                    trackImage.setBounds(0, 0, 60, 60);
                    trackImage.setTint(trackColor);
                    trackAdapter.setLastColor(trackColor);
                    trackButton.setCompoundDrawables(null, null, trackImage, null);
                    // Info-point markers belong to the previously shown track, so they are removed
                    // before the listener switches the displayed device.
                    clearPointMarkers();
                    if (listener != null) {
                        listener.onChange();
                    }
                }
                blurView.setVisibility(View.GONE);
                trackSelectBeavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        });
    }

    /**
     * Fills the sheet with the loaded track objects and opens it with the blur. A null or empty
     * track_info only shows a toast.
     */
    private void showLoadedTracks() {
        if (track_info != null && track_info.size() > 0) {
            trackAdapter.setTracks(track_info);
            blurView.setVisibility(View.VISIBLE);
            trackSelectBeavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        } else
            CustomTools.ShowToast(this, getString(R.string.track_not_loaded_error));
    }

    /**
     * Removes every marker whose id is "track_info_point", which moveToMapPosition sets. Markers
     * without an id and other overlays stay.
     */
    public void clearPointMarkers()
    {
        for (Overlay ov : mMapView.getOverlays()) {
            if (ov instanceof Marker) {
                Marker marker = (Marker) ov;
                if (marker.getId() != null && marker.getId().equals("track_info_point")) {
                    mMapView.getOverlayManager().remove(ov);
                }
            }
        }
    }

    /**
     * Shows the bottom navigation again and re-anchors the zoom controls above it.
     */
    public void restoreParams() {
        showBottomNavigationView(bottomNavigation);
        if (zoom_layout != null) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) zoom_layout.getLayoutParams();
            params.bottomToTop = R.id.bottom_navigation;
            zoom_layout.setLayoutParams(params);
        }
    }

    /**
     * Puts a single info marker at the position, tinted with the configured point color (stored
     * value, default 1028, mapped by Activity_Color.getPointColor) or red without settings. It
     * then zooms in and centres the map there.
     */
    public void moveToMapPosition(GeoPoint position, DeviceModel info)
    {
        int pointColor;
        if (settings != null) {
            pointColor = Activity_Color.getPointColor(settings.getInt("point_color", 1028));
        } else pointColor = Color.RED;
        Marker startMarker = new Marker(mMapView);
        // Clearing before adding keeps at most one "track_info_point" marker on the map.
        clearPointMarkers();
        startMarker.setId("track_info_point");
        startMarker.setPosition(position);
        Drawable poi = getResources().getDrawable(R.drawable.ic_navigation);
        poi.setColorFilter(new LightingColorFilter(pointColor, pointColor));
        startMarker.setIcon(poi);
        // Anchors the icon at its bottom centre, so the tip of the navigation pin sits on the
        // position.
        startMarker.setAnchor(0.5f, 1.0f);
        startMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker, MapView mapView) {
                try {
                    String weight = marker.getId().split("_")[2];
                    if (!weight.equals("")) {
                        Integer.parseInt(weight);
                    }
                    if (info != null) {
                        settings.getString("pref_devices_list", "");
                        String currentDevice = info.getCode();
                        Commons.GetDeviceData(Activity_Main.this, 1, currentDevice);
                        // the last device with a matching code is used
                        Commons.DeviceInfo temp = null;
                        for (Commons.DeviceInfo dv : devices) {
                            if (dv.GetHideCode().equals(info.getCode())) {
                                temp = dv;
                            }
                        }
                        Commons.ShowUpdateDeviceInfo(Activity_Main.this, null, temp, info, R.drawable.sh_red, true);
                    }
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }

                return true;
            }
        });
        mMapView.getOverlayManager().add(startMarker);
        // Only zooms in: a view already at zoom 18 or more keeps its zoom, a view at 12 jumps to
        // 18.
        if (mMapView.getZoomLevelDouble() < 18) {
            mMapView.getController().zoomTo(18.0);
        }
        mMapView.getController().animateTo(position);
        mMapView.getController().setCenter(position);
    }

    /**
     * Hiding points always happens, but showing them depends on detailButton currently reading the
     * track_button_clear text.
     */
    public void showTrackDetail(boolean showDetails) {
        if (showDetails) {
            if (detailButton.getText().toString().equals(getString(R.string.track_button_clear)))
                TrackPath.showPoints(mMapView, true);
        } else {
            TrackPath.showPoints(mMapView,false);
        }
    }

    /**
     * The marker is set to null so that the next playTrack call builds and adds a new one.
     */
    public void clearPlayTrack() {
        mMapView.getOverlayManager().remove(playTrackMarker);
        playTrackMarker = null;
        mMapView.invalidate();
    }
    
    /**
     * Moves the playback marker along the track, creating and adding it on the first call only.
     * The rotation is 360 minus the azimuth, so an azimuth of 90 gives 270 and 0 gives 360.
     */
    public void playTrack(GeoPoint position, DeviceModel deviceModel, boolean isOneTracker) {
        if (playTrackMarker == null) {
            playTrackMarker = new Marker(mMapView);
            playTrackMarker.setId("play_point");
            Drawable current_obj_image = getResources().getDrawable(R.drawable.ic_play_point);
            playTrackMarker.setIcon(current_obj_image);
            playTrackMarker.setAnchor(0.5f, 0.5f);
            // Returning true consumes the click, so tapping the playback marker opens nothing.
            playTrackMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker, MapView mapView) {
                    return true;
                }
            });
            playTrackMarker.setPosition(position);
            playTrackMarker.setRotation(360 - deviceModel.getAzimuth());
            mMapView.getOverlayManager().add(playTrackMarker);
        } else {
            playTrackMarker.setPosition(position);
            playTrackMarker.setRotation(360 - deviceModel.getAzimuth());
        }
        // With a single tracker the map follows the marker; otherwise the view is left where the
        // user put it.
        if (isOneTracker) {
            mMapView.getController().setCenter(position);
        }
    }

    public void setOnDeviceChangeListener(TrackPath.OnDeviceChanged listener) {
        this.listener = listener;
    }

    /**
     * Returns true, after showing a toast, when a selected day or time falls outside the
     * startDate/stopDate period. A parsed bound of 0 is treated as missing, so only the other
     * bound is checked. Both strings must be non-empty for any check to run. The Calendar objects
     * in trackParams are changed in place by the hour and minute settings below.
     */
    private boolean isDateInvalid(boolean isCurrentDay) {
        long timestamp_start = parseStringDate(startDate);
        long timestamp_end = parseStringDate(stopDate);
        boolean invalidDate = false;
        int extremeArrayCount = trackParams.getDate().size();

        if (startDate.length() != 0 && stopDate.length() != 0) {
            if (startDate.contains("0000-00-00") && stopDate.contains("0000-00-00")) {
                // no period limits set, nothing to check
            } else {
                for (Iterator<Calendar> values = trackParams.getDate().iterator(); values.hasNext(); ) {
                    Calendar date = values.next();
                    // With several selected days only whole days count: the bounds widen to 00:01
                    // of the start day and 23:59 of the end day, and each selected day is tested
                    // at 00:01. A start at 14:30 therefore still lets the start day pass.
                    // Repeating the widening on each pass gives the same values.
                    if (extremeArrayCount > 1) {
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(new Date(timestamp_start));
                        cal.set(Calendar.HOUR_OF_DAY, 0);
                        cal.set(Calendar.MINUTE, 1);
                        timestamp_start = cal.getTimeInMillis();
                        cal.setTime(new Date(timestamp_end));
                        cal.set(Calendar.HOUR_OF_DAY, 23);
                        cal.set(Calendar.MINUTE, 59);
                        timestamp_end = cal.getTimeInMillis();
                        date.set(Calendar.HOUR_OF_DAY, 0);
                        date.set(Calendar.MINUTE, 1);
                        if (timestamp_start != 0 && timestamp_end != 0) {
                            if (date.getTimeInMillis() < timestamp_start || date.getTimeInMillis() > timestamp_end) {
                                invalidDate = true;
                            }
                        } else if (timestamp_start != 0 && timestamp_end == 0) {
                            if (date.getTimeInMillis() < timestamp_start) {
                                invalidDate = true;
                            }
                        } else if (timestamp_start == 0 && timestamp_end != 0) {
                            if (date.getTimeInMillis() > timestamp_end) {
                                invalidDate = true;
                            }
                        }
                    } else {
                        // With one selected day both the start and end time of the request are
                        // tested against the unwidened bounds. timeFrom and timeTo must be
                        // "HH:mm". With a start bound at 09:00 that day, a timeFrom of "08:00"
                        // gives 08:00, which lies before the bound and fails.
                        String[] from_hour_event = trackParams.getTimeFrom().split(":");
                        String[] to_hour_event = trackParams.getTimeTo().split(":");
                        date.set(Calendar.HOUR_OF_DAY, Integer.parseInt(from_hour_event[0]));
                        date.set(Calendar.MINUTE, Integer.parseInt(from_hour_event[1]));
                        if (timestamp_start != 0 && timestamp_end != 0) {
                            if (date.getTimeInMillis() < timestamp_start || date.getTimeInMillis() > timestamp_end) {
                                invalidDate = true;
                            }
                        } else if (timestamp_start != 0 && timestamp_end == 0) {
                            if (date.getTimeInMillis() < timestamp_start) {
                                invalidDate = true;
                            }
                        } else if (timestamp_start == 0 && timestamp_end != 0) {
                            if (date.getTimeInMillis() > timestamp_end) {
                                invalidDate = true;
                            }
                        }
                        // After this step the single selected day is left set to the timeTo hour
                        // and minute.
                        date.set(Calendar.HOUR_OF_DAY, Integer.parseInt(to_hour_event[0]));
                        date.set(Calendar.MINUTE, Integer.parseInt(to_hour_event[1]));
                        if (timestamp_start != 0 && timestamp_end != 0) {
                            if (date.getTimeInMillis() < timestamp_start || date.getTimeInMillis() > timestamp_end) {
                                invalidDate = true;
                            }
                        } else if (timestamp_start != 0 && timestamp_end == 0) {
                            if (date.getTimeInMillis() < timestamp_start) {
                                invalidDate = true;
                            }
                        } else if (timestamp_start == 0 && timestamp_end != 0) {
                            if (date.getTimeInMillis() > timestamp_end) {
                                invalidDate = true;
                            }
                        }
                    }
                }
            }

            if (invalidDate)
            {
                // isCurrentDay only picks which message text is shown; both show the period
                // bounds.
                if (isCurrentDay)
                    CustomTools.ShowToast(getApplicationContext(),getString(R.string.invalid_date_period1, startDate, stopDate));
                else {
                    CustomTools.ShowToast(getApplicationContext(),getString(R.string.invalid_date_period, startDate, stopDate));
                }
            }
        }

        return invalidDate;
    }

    /**
     * Creates parameters only if none exist, choosing one day clamped into the allowed period.
     * Today is used when it lies inside; if today is after the end, the end date is used, and if
     * before the start, the start date. If neither bound parses to a non-zero value, no date list
     * is set here.
     */
    private void setTrackParams() {
        if (trackParams == null) {
            trackParams = new TrackPath.TrackParams();

            List<Calendar> list = new ArrayList<>();

            if (startDate.contains("0000-00-00") && stopDate.contains("0000-00-00")) {
                Calendar cal = Calendar.getInstance();
                list.add(cal);
                trackParams.setDate(list);
            } else {
                long beginDate = parseStringDate(startDate);
                long endDate = parseStringDate(stopDate);

                if (beginDate != 0 && endDate != 0) {
                    Calendar cal = Calendar.getInstance();

                    if (cal.getTimeInMillis() < beginDate) {
                        cal.setTime(new Date(beginDate));
                    } else if (cal.getTimeInMillis() > endDate) {
                        cal.setTime(new Date(endDate));
                    }

                    list.add(cal);
                    trackParams.setDate(list);
                } else if (beginDate != 0 && endDate == 0) {
                    Calendar cal = Calendar.getInstance();

                    if (cal.getTimeInMillis() < beginDate) {
                        cal.setTime(new Date(beginDate));
                    }

                    list.add(cal);
                    trackParams.setDate(list);
                } else if (endDate != 0 && beginDate == 0) {
                    Calendar cal = Calendar.getInstance();

                    if (cal.getTimeInMillis() > endDate) {
                        cal.setTime(new Date(endDate));
                    }

                    list.add(cal);
                    trackParams.setDate(list);
                }
            }
        }

        // The snapshot is taken before the asynchronous lookup below changes the data dates.
        oldParams = (TrackPath.TrackParams) trackParams.clone();

       // List.of does not accept null, so getCurrentDevice must return a code here.
       getDatesWithData(List.of(getCurrentDevice()));
    }

    /**
     * Shows the progress bar and asks TrackPath which days have data for the given devices. A null
     * result keeps the earlier data dates. The progress bar is hidden in both cases.
     */
    private void getDatesWithData(List<String> devices) {
        paramDialogProgress.setVisibility(View.VISIBLE);
        TrackPath.getDates(getApplicationContext(), devices, dates -> {
            if (dates != null) {
                trackParams.setDataDate(dates);
                if (trackDayDecorator != null)
                    trackDayDecorator.setDates(trackParams.getDataDate());
            }
            if (paramDialogProgress != null)
                paramDialogProgress.setVisibility(View.GONE);
        });
    }
}
