/*
 * Builds and wires the bottom-sheet dialog where the user edits how tracks are shown, filtered and
 * configured, with every control writing straight into the shared trackParams object. A three-tab
 * layout swaps between three scroll views, and a blur layer is shown whenever the sheet is in any
 * state other than hidden. Date selection is allowed only when tarifType is 3. It then runs either
 * as a range picker or as a picker that adds one day at a time, and a time picker edits the
 * from/to times for single-day selections. Seek bars clamp their minimums and checkboxes enable or
 * grey out the controls that depend on them. Cancel puts oldParams back and detaches the tracker
 * observer, and initTrackParams must run before any of these listeners fire.
 */
package com.app.rtt.viewer;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.util.Pair;
import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.Observer;
import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.deivcefragments.Tracker;
import com.app.rtt.location.TrackerPathViewModel;
import com.app.rtt.viewer.adapters.TopParamsAdapter;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;
import com.lib.customtools.CustomTools;

import eightbitlab.com.blurview.BlurView;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import org.osmdroid.tileprovider.IRegisterReceiver;

/**
 * Activity that implements several callback interfaces; the method shown here sets up the
 * track-parameters sheet once its views exist in the layout.
 */
public class Activity_Main extends AppCompatActivity implements ThreadComplete, IRegisterReceiver, CheckLoginTaskComplete, TopParamsAdapter.OnItemClickListener  {
    private CardView tracksParamSheet;
    /**
     * Drives the sheet's hidden, collapsed and expanded states; the tab listener and the cancel
     * path both read or change it.
     */
    private BottomSheetBehavior<CardView> tracksParamsBehavior;
    private TabLayout tabParamsLayout;
    private MaterialCheckBox trackParamMoveTrackCheck, cacheCheck, trackParamColorTrackCheck;
    private CheckBox  trackParamParkCheck, trackParamIgnoreCheck, trackParamFilterCheck, trackParamSmoothCheck;
    private Button trackParamSaveButton;
    private RadioGroup trackParamTypeRg, trackParamRadioGroup;
    private RadioButton  trackParamManButton, multiRadio, periodRadio, trackParamCarButton;
    private SeekBar trackParamParkSeek, trackParamTurnSeek, trackParamSmoothSeek, zoomSeek;
    private TextView trackParamTurnText, trackParamParkText, trackParamTypeLabel,
            trackParamFromTime, trackParamToTime, currentTrackerText, trackerText,
            deviceCountText, trackParamDateText;
    private NestedScrollView showScroll, filterScroll, paramsScroll;
    private ImageView trackParamClearDate;
    private RelativeLayout trackerLayout;
    private TextView cacheFolderText, totalSizeText, currentSizeText, deleteAllCache, deleteCurrentCache;
    /**
     * Holds the dialog-mode flag and the LiveData of selected trackers that the cancel button
     * clears.
     */
    private TrackerPathViewModel trackerPathViewModel;
    private MaterialTimePicker timePicker;
    private TextView zoomText, zoomLabel;
    private BlurView blurView;
    /**
     * Only the value 3 unlocks the date pickers; any other value shows a toast instead.
     */
    private int tarifType;
    /**
     * trackParams is the object every control edits live, and the cancel button reassigns
     * oldParams back into it.
     */
    private TrackPath.TrackParams trackParams, oldParams;
    /**
     * When true, the next day picked in multiple-date mode starts a new list instead of adding to
     * the current one; set after the dates are cleared.
     */
    private boolean firstDateSelected;

    /**
     * Removed from the selected-trackers LiveData on cancel, before that LiveData is set to null.
     */
    private Observer<List<Tracker>> paramsObserver;
    private ProgressBar progress, paramDialogProgress;
    /**
     * Not read or written in the code shown.
     */
    private int size;

    /**
     * Looks up every view of the sheet and attaches its listeners; must run after the content view
     * is set, because it relies on findViewById.
     */
    private void initTrackParamsDialog() {
        // Runs before any listener is registered, and every listener below dereferences
        // trackParams when it fires.
        initTrackParams();
        tracksParamSheet = findViewById(R.id.track_params_bottom_sheet);
        tracksParamsBehavior = BottomSheetBehavior.from(tracksParamSheet);
        // The sheet starts hidden and dialog mode off, so nothing is shown until the sheet is
        // opened explicitly.
        tracksParamsBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        trackerPathViewModel.setParamDialogMode(false);
        tracksParamsBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // The blur follows the sheet: it is removed only on hidden, and made visible for
                // any other state, including dragging and collapsed.
                if (newState == BottomSheetBehavior.STATE_HIDDEN && blurView.getVisibility() == View.VISIBLE) {
                    blurView.setVisibility(View.GONE);
                } else if (newState != BottomSheetBehavior.STATE_HIDDEN) {
                    blurView.setVisibility(View.VISIBLE);
                }
                // Whatever hides the sheet (cancel, the tracker row or a swipe), the top sheet is
                // restored each time it reaches the hidden state.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    restoreTopSheetState();
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });

        tabParamsLayout = findViewById(R.id.track_params_tab_layout);
        // Clearing first means calling this setup again rebuilds exactly three tabs instead of
        // adding duplicates.
        tabParamsLayout.removeAllTabs();
        tabParamsLayout.addTab(tabParamsLayout.newTab().setText(getString(R.string.tab_page_show)));
        tabParamsLayout.addTab(tabParamsLayout.newTab().setText(getString(R.string.tab_page_filter)));
        tabParamsLayout.addTab(tabParamsLayout.newTab().setText(getString(R.string.tracker_settings)));
        tabParamsLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 0 shows the display page and 1 the filter page; any other position, in
                // practice 2, shows the settings page.
                if (tab.getPosition() == 0) {
                    showScroll.setVisibility(View.VISIBLE);
                    filterScroll.setVisibility(View.GONE);
                    paramsScroll.setVisibility(View.GONE);
                } else if (tab.getPosition() == 1) {
                    showScroll.setVisibility(View.GONE);
                    filterScroll.setVisibility(View.VISIBLE);
                    paramsScroll.setVisibility(View.GONE);
                } else {
                    showScroll.setVisibility(View.GONE);
                    filterScroll.setVisibility(View.GONE);
                    paramsScroll.setVisibility(View.VISIBLE);
                }
                // Picking a tab while the sheet is only collapsed expands it fully and turns the
                // blur on at once, without waiting for the state callback.
                if (tracksParamsBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                    blurView.setVisibility(View.VISIBLE);
                    tracksParamsBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        trackerLayout = findViewById(R.id.t_track_params_tracker_layout);
        // Tapping the tracker row hides this sheet and opens the tracker list, passing true to
        // CreateMultiList.
        trackerLayout.setOnClickListener(view -> {
            hideTrackParamsDialog();
            CreateMultiList(true);
        });
        // These fields are assigned after the tab listener was added; that is fine because the
        // listener reads them only when a tab is later selected.
        showScroll = findViewById(R.id.track_params_scroll);
        filterScroll = findViewById(R.id.track_params_scroll_fiter);
        paramsScroll = findViewById(R.id.track_params_scroll_settings);
        deviceCountText = findViewById(R.id.t_tracker_count);
        cacheCheck = findViewById(R.id.t_cache_check_dlg);
        cacheFolderText = findViewById(R.id.t_folder_text);
        totalSizeText = findViewById(R.id.t_total_size_text);
        currentSizeText = findViewById(R.id.t_current_size_text);
        currentTrackerText = findViewById(R.id.t_tracker_title);
        trackerText = findViewById(R.id.t_tracker_text);
        deleteAllCache = findViewById(R.id.t_clear_total_button);
        deleteCurrentCache = findViewById(R.id.t_clear_current_button);
        trackParamRadioGroup = findViewById(R.id.t_period_group);
        periodRadio = findViewById(R.id.t_period_btn);
        multiRadio = findViewById(R.id.t_multipe_btn);
        trackParamDateText = findViewById(R.id.t_date_text);
        trackParamClearDate = findViewById(R.id.t_multiply_date_clear_button);
        // Period 1 means a continuous range and 2 means separate days. Switching swaps the
        // separator in the shown text, so "A-B" becomes "A...B" and back, and the clear-dates
        // button is offered only for separate days.
        trackParamRadioGroup.setOnCheckedChangeListener((radioGroup, i) -> {
            if (i == R.id.t_period_btn) {
                trackParams.setPeriod(1);
                trackParamDateText.setText(trackParamDateText.getText().toString().replace("...", "-"));
                trackParamClearDate.setVisibility(View.GONE);
            } else {
                trackParams.setPeriod(2);
                trackParamDateText.setText(trackParamDateText.getText().toString().replace("-", "..."));
                trackParamClearDate.setVisibility(View.VISIBLE);
            }
        });
        // After the user confirms, the dates are reset to today alone and firstDateSelected is
        // set, so the next day picked replaces this placeholder instead of being added to it.
        trackParamClearDate.setOnClickListener(view1 -> {
            new MaterialAlertDialogBuilder(Activity_Main.this)
                    .setTitle(R.string.warning_title)
                    .setMessage(R.string.clear_selected_dates)
                    .setPositiveButton(R.string.yes, (dialog, which) -> {
                        trackParams.setDate(List.of(Calendar.getInstance()));
                        trackParamDateText.setText(trackParams.getDateToString());
                        firstDateSelected = true;
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
        });
        trackParamSaveButton = findViewById(R.id.track_params_save_track_button);
        Button cancelTrackButton = findViewById(R.id.track_params_cancel_track_button);
        // Null-checked because the layout may not contain a cancel button; without it there is no
        // path that restores oldParams.
        if (cancelTrackButton != null) {
            cancelTrackButton.setOnClickListener(view -> {
                // Restores the parameters kept from before editing. The observer is removed before
                // the LiveData is nulled, so it never receives that null, and dialog mode is
                // switched off last.
                trackParams = oldParams;
                trackerPathViewModel.getSelectedTrackersForPath().removeObserver(paramsObserver);
                trackerPathViewModel.getSelectedTrackersForPath().setValue(null);
                hideTrackParamsDialog();
                trackerPathViewModel.setParamDialogMode(false);
            });
        }
        trackParamFromTime = findViewById(R.id.t_track_time_from);
        trackParamToTime = findViewById(R.id.t_track_time_to);
        // One listener serves both time fields and tells them apart by the clicked view's id.
        View.OnClickListener timeClickListener = view -> {
            // Times can only be set for a single-day selection; with two or more dates the picker
            // is refused and a toast explains why.
            if (trackParams.getDate().size() > 1) {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.time_picker_warning));
            } else {
                // Preset the picker with the time already shown in the clicked field
                int lastUpHour = 0, lastUpMinute = 0;
                if (view.getId() == R.id.t_track_time_from) {
                    String from = trackParamFromTime.getText().toString();
                    if (!from.equals("")) {
                        // The field text has the form "<hint> HH:mm". The token after the first
                        // space is split on ":", so "From 08:30" presets the picker to 8 and 30.
                        String timeFrom = trackParamFromTime.getText().toString().split(" ")[1];
                        String[] timeArr = timeFrom.split(":");
                        try {
                            lastUpHour = Integer.valueOf(timeArr[0]);
                            lastUpMinute = Integer.valueOf(timeArr[1]);
                        } catch (NumberFormatException ex) {
                            // An unparsable from-time falls back to 00:00; an empty field also
                            // leaves 00:00.
                            lastUpHour = 0;
                            lastUpMinute = 0;
                        }
                    }
                }
                if (view.getId() == R.id.t_track_time_to) {
                    String to = trackParamToTime.getText().toString();
                    if (!to.equals("")) {
                        String timeTo = trackParamToTime.getText().toString().split(" ")[1];
                        String[] timeArr = timeTo.split(":");
                        // Defaults for the to-field lean toward the end of the day. If the hour
                        // fails to parse, the result is 23:59; if only the minute fails, the
                        // parsed hour is kept with minute 59.
                        lastUpMinute = 59;
                        try {
                            lastUpHour = Integer.valueOf(timeArr[0]);
                            lastUpMinute = Integer.valueOf(timeArr[1]);
                        } catch (NumberFormatException ex) {
                            lastUpHour = 23;
                        }
                    }
                }
                // If building with the preset hour and minute throws a NullPointerException, the
                // picker is rebuilt without a preset time.
                try {
                    timePicker = new MaterialTimePicker.Builder()
                            .setTimeFormat(TimeFormat.CLOCK_24H)
                            .setInputMode(MaterialTimePicker.INPUT_MODE_CLOCK)
                            .setTitleText(getString(R.string.param_last_update_time))
                            .setHour(lastUpHour)
                            .setMinute(lastUpMinute)
                            .build();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    timePicker = new MaterialTimePicker.Builder()
                            .setTimeFormat(TimeFormat.CLOCK_24H)
                            .setInputMode(MaterialTimePicker.INPUT_MODE_CLOCK)
                            .setTitleText(getString(R.string.param_last_update_time))
                            .build();
                }
                if (timePicker != null) {
                    timePicker.addOnPositiveButtonClickListener(view1 -> {
                        // Zero-pads both parts, so hour 7 and minute 5 give "07:05", the same form
                        // the parser above reads back.
                        String hours = timePicker.getHour() < 10 ? "0" + timePicker.getHour() : timePicker.getHour() + "";
                        String minutes = timePicker.getMinute() < 10 ? "0" + timePicker.getMinute() : timePicker.getMinute() + "";
                        String defTimeText = hours + ":" + minutes;
                        if (view.getId() == R.id.t_track_time_from) {
                            // Writes the field in the "<hint> HH:mm" shape the click handler
                            // expects, and stores only the bare "HH:mm" in trackParams.
                            trackParamFromTime.setText(getString(R.string.track_time_from_hint) + " " + defTimeText);
                            trackParams.setTimeFrom(defTimeText);
                        }
                        if (view.getId() == R.id.t_track_time_to) {
                            trackParamToTime.setText(getString(R.string.track_time_to_hint) + " " + defTimeText);
                            trackParams.setTimeTo(defTimeText);
                        }
                        // Save stays enabled only while isDateInvalid(false) returns false; this
                        // is checked again after every time change.
                        if (isDateInvalid(false)) {
                            trackParamSaveButton.setEnabled(false);
                        } else {
                            trackParamSaveButton.setEnabled(true);
                        }
                    });
                    timePicker.show(getSupportFragmentManager(), "TIME_PICKER");
                }

            }
        };
        trackParamFromTime.setOnClickListener(timeClickListener);
        trackParamToTime.setOnClickListener(timeClickListener);
        zoomSeek = findViewById(R.id.t_zoom_seekbar);
        zoomText = findViewById(R.id.t_zoom_text);
        zoomLabel = findViewById(R.id.t_zoom_label);
        // The zoom value is written to trackParams on every progress change, including changes
        // made in code, not only user drags.
        zoomSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                zoomText.setText(String.valueOf(i));
                trackParams.setZoomTrack(i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        trackParamColorTrackCheck = findViewById(R.id.t_color_checkbox);
        trackParamMoveTrackCheck = findViewById(R.id.t_move_checkbox);
        trackParamDateText.setOnClickListener(view -> {
            // Dates can be picked only when tarifType is 3; which picker opens depends on the
            // period and multiple radio buttons.
            if (tarifType == 3) {
                if (periodRadio.isChecked()) {
                    List<Calendar> dates = trackParams.getDate();
                    Pair selectedDates;
                    // The range picker is preset to the first and last selected dates; with no
                    // dates, both ends are the current time.
                    if (dates.size() != 0) {
                        selectedDates = new Pair(dates.get(0).getTimeInMillis(), dates.get(dates.size() - 1).getTimeInMillis());
                    } else {
                        selectedDates = new Pair(System.currentTimeMillis(), System.currentTimeMillis());
                    }

                    Commons.setCalendar(Activity_Main.this, selectedDates, getSupportFragmentManager(), (time) -> {
                        List<Calendar> calendarDays = new ArrayList<>();
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(new Date((Long) time.first));
                        calendarDays.add(calendar);
                        // Equal start and end produce a single date; otherwise only the two ends
                        // are stored, not the days between them.
                        if (!((Long) time.second).equals((Long) time.first)) {
                            Calendar nextCalendar = Calendar.getInstance();
                            nextCalendar.setTime(new Date((Long) time.second));
                            calendarDays.add(nextCalendar);
                        }
                        trackParams.setDate(calendarDays);
                        // The same save-button check as for time changes, run against the new
                        // dates.
                        if (isDateInvalid(false)) {
                            trackParamSaveButton.setEnabled(false);
                        } else {
                            trackParamSaveButton.setEnabled(true);
                        }
                        String selectedData;
                        // Period mode shows the dates as an interval; the other mode shows them as
                        // a list of days.
                        if (trackParams.getPeriod() == 1) {
                            selectedData = trackParams.getDateToInterval();
                        } else {
                            selectedData = trackParams.getDateToString();
                        }
                        trackParamDateText.setText(selectedData);
                        // Coloring the track is allowed only when exactly one day is selected.
                        if (calendarDays.size() == 1) {
                            trackParamColorTrackCheck.setEnabled(true);
                        } else {
                            trackParamColorTrackCheck.setEnabled(false);
                        }
                    }, new TrackDayDecorator(this, trackParams.getDataDate()));
                }
                // Multiple mode opens a single-day picker, and each confirmed day is added to the
                // current selection.
                if (multiRadio.isChecked()) {
                    String title = getString(R.string.param_last_update_date) + ": ";
                    List<Calendar> selected = trackParams.getDate();
                    List<Calendar> trackDates = trackParams.getDataDate();
                    title += trackParams.getDateToString();
                    TrackDayDecorator decorator = new TrackDayDecorator(this, trackDates);
                    // Right after a clear, the placeholder date for today is not marked as
                    // selected in the calendar.
                    if (!firstDateSelected) {
                        decorator.setSelectedDates(selected);
                    }
                    Commons.setCalendar(Activity_Main.this, title, getSupportFragmentManager(), decorator, (time) -> {
                        List<Calendar> dates = trackParams.getDate();
                        // The first pick after a clear starts a new list, so the placeholder date
                        // for today is dropped.
                        if (firstDateSelected) {
                            dates = new ArrayList<>();
                            firstDateSelected = false;
                        }
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(new Date(time));
                        dates.add(calendar);
                        // Sorting keeps the dates in order, which the range picker relies on when
                        // it takes the first and last entry; picking a day twice adds it twice.
                        Collections.sort(dates);
                        trackParams.setDate(dates);
                        trackParamDateText.setText(trackParams.getDateToString());
                    });
                }
            } else {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.material_calendar_tarif));
            }
        });

        // Zoom can only be changed while moving the track is on; when it is off, the seek bar is
        // disabled and its labels are greyed with colorNavHeader.
        trackParamMoveTrackCheck.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                zoomSeek.setEnabled(true);
                zoomText.setTextColor(getApplicationContext().getResources().getColor(R.color.color_text));
                zoomLabel.setTextColor(getApplicationContext().getResources().getColor(R.color.color_text));
            } else {
                zoomSeek.setEnabled(false);
                zoomText.setTextColor(getResources().getColor(R.color.colorNavHeader));
                zoomLabel.setTextColor(getResources().getColor(R.color.colorNavHeader));
            }
            trackParams.setMoveTrack(b);
        });


        trackParamParkCheck = findViewById(R.id.t_parking_checkbox);
        trackParamParkText = findViewById(R.id.t_park_time_text);
        trackParamTurnText = findViewById(R.id.t_park_timeoff_text);
        trackParamTurnSeek = findViewById(R.id.t_turnoff_seekbar);
        trackParamParkSeek = findViewById(R.id.t_park_seekbar);
        trackParamTypeRg = findViewById(R.id.t_type_group);
        trackParamManButton = findViewById(R.id.t_man_btn);
        trackParamCarButton = findViewById(R.id.t_car_btn);
        trackParamTypeLabel = findViewById(R.id.t_type_label);

        trackParamParkSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Enforces a minimum of 1. Dragging to 0 calls setProgress(1), which fires this
                // listener again, and the text and stored value read getProgress(), so 1 is what
                // ends up in trackParams.
                if (i < 1) {
                    trackParamParkSeek.setProgress(1);
                }
                trackParamParkText.setText(getString(R.string.track_params_stop_time, String.valueOf(trackParamParkSeek.getProgress())));
                trackParams.setTimePark(trackParamParkSeek.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        trackParamTurnSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Same clamp as the park seek bar, with a minimum of 5: any value below 5 is
                // stored as 5.
                if (i < 5) {
                    trackParamTurnSeek.setProgress(5);
                }
                trackParamTurnText.setText(getString(R.string.track_params_turn_time, String.valueOf(trackParamTurnSeek.getProgress())));
                trackParams.setTimeShutdown(trackParamTurnSeek.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Parking detection controls both seek bars and the man/car type choice; when it is off,
        // all of them are disabled and tinted colorNavHeader.
        trackParamParkCheck.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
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
                trackParamTurnText.setTextColor(getResources().getColor(R.color.colorNavHeader));
                trackParamParkText.setTextColor(getResources().getColor(R.color.colorNavHeader));
                trackParamTurnSeek.setEnabled(false);
                trackParamParkSeek.setEnabled(false);
                trackParamManButton.setEnabled(false);
                trackParamCarButton.setEnabled(false);
                trackParamTypeLabel.setTextColor(getResources().getColor(R.color.colorNavHeader));
                trackParamCarButton.setTextColor(getResources().getColor(R.color.colorNavHeader));
                trackParamManButton.setTextColor(getResources().getColor(R.color.colorNavHeader));
                trackParamManButton.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorNavHeader)));
                trackParamCarButton.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorNavHeader)));
            }
            trackParams.setParkTrack(b);
        });

        // Man maps to type 1 and car to type 2; any other id leaves the type unchanged.
        trackParamTypeRg.setOnCheckedChangeListener((radioGroup, i) -> {
            if (i == R.id.t_man_btn) {
                trackParams.setTypeMove(1);
            }
            if (i == R.id.t_car_btn) {
                trackParams.setTypeMove(2);
            }
        });

        trackParamIgnoreCheck = findViewById(R.id.t_ignore_checkbox);
        trackParamFilterCheck = findViewById(R.id.t_filter_checkbox);
        trackParamSmoothCheck = findViewById(R.id.t_scale_checkbox);
        trackParamSmoothSeek = findViewById(R.id.t_scale_seekbar);
        // The ignore and filter checkboxes only copy their state into trackParams; they enable no
        // other controls.
        trackParamIgnoreCheck.setOnCheckedChangeListener((compoundButton, b) -> {
            trackParams.setIgnoreCoords(b);
        });
        trackParamFilterCheck.setOnCheckedChangeListener((compoundButton, b) -> {
            trackParams.setFilterTrack(b);
        });
        // The smoothing seek bar is usable only while smoothing is checked; the flag is stored in
        // both cases.
        trackParamSmoothCheck.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                trackParamSmoothSeek.setEnabled(true);
            } else {
                trackParamSmoothSeek.setEnabled(false);
            }

            trackParams.setSmoothTrack(b);
        });

        trackParamSmoothSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The current smoothing value is shown in the checkbox label itself, not in a
                // separate text view.
                trackParamSmoothCheck.setText(getString(R.string.track_params_type_scale, String.valueOf(i)));
                trackParams.setSmoothValue(i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        paramDialogProgress = (ProgressBar) findViewById(R.id.param_dialog_progress);
    }

}
