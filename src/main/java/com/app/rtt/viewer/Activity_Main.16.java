/*
 * Builds the track-parameters dialog: it fills each widget from the shared trackParams object and
 * attaches listeners that write every change straight back to that same object, so there is no
 * separate apply step. Dates are chosen through Commons.setCalendar, either as a range (period 1)
 * or as a set of single days (period 2). The chosen dates decide whether the time pickers and the
 * colour option are usable. The time pickers and the range check both go through isDateInvalid,
 * which enables or disables the save button. getTrackersCount counts the list entries that are not
 * groups.
 */
package com.app.rtt.viewer;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;
import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.deivcefragments.Tracker;
import com.app.rtt.viewer.adapters.TopParamsAdapter;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import org.osmdroid.tileprovider.IRegisterReceiver;

public class Activity_Main extends AppCompatActivity implements ThreadComplete, IRegisterReceiver,
		CheckLoginTaskComplete, TopParamsAdapter.OnItemClickListener {

	/**
	 * Not read or written by any code in this class.
	 */
	private ProgressBar progress;
	/**
	 * Kept as a field, not a local, so the OK-button callback built before the picker can read the
	 * hour and minute from the picker that is actually shown.
	 */
	private MaterialTimePicker timePicker;
	/**
	 * Reused across range-calendar openings; it is created on the first opening and later only
	 * given fresh data dates through setDates.
	 */
	private TrackDayDecorator trackDayDecorator;
	/**
	 * Enabled or disabled after a date range is picked, based on isDateInvalid.
	 */
	private Button trackParamSaveButton;
	/**
	 * Mutable model shared by every listener in the dialog; it must be set before
	 * initParamsDialogLayout runs, because the method reads it at once to fill the widgets.
	 */
	private TrackPath.TrackParams trackParams;
	/**
	 * The date-calendar click handler only opens a calendar when this value is 3; any other value
	 * shows a toast instead.
	 */
	private int tarifType;
	/**
	 * Not read or written by any code in this class.
	 */
	private int size;
	/**
	 * True right after the multiple-date list is cleared, so the next single-day pick starts a new
	 * list instead of adding to the placeholder.
	 */
	private boolean firstDateSelected;

	@SuppressLint({"SetTextI18n", "ObsoleteSdkInt"})
	private void initParamsDialogLayout(View param_layout, View.OnClickListener buttonListener, boolean isNightTheme) {
		//настройка параметров
		RadioGroup distance_period_group = param_layout.findViewById(R.id.period_group);
		RadioButton period_btn = param_layout.findViewById(R.id.period_btn);
		RadioButton multiple_btn = param_layout.findViewById(R.id.multipe_btn);
		ImageView multipleDateClearButton = param_layout.findViewById(R.id.m_date_clear_button);

		// Period 1 is range mode and anything else is multiple-day mode; only multiple-day mode
		// offers the clear button.
		if (trackParams.getPeriod() == 1) {
			period_btn.setChecked(true);
			multipleDateClearButton.setVisibility(View.GONE);
		} else {
			multiple_btn.setChecked(true);
			multipleDateClearButton.setVisibility(View.VISIBLE);
		}
		TextView dateView = param_layout.findViewById(R.id.date_text);
		// Range mode shows the dates as an interval, while multiple mode shows them as a list.
		dateView.setText((trackParams.getPeriod() == 1) ? trackParams.getDateToInterval() : trackParams.getDateToString());
		// Switching mode rewrites the shown separator instead of rebuilding the text, so "a...b"
		// becomes "a-b" when switching to range mode, and back again.
		distance_period_group.setOnCheckedChangeListener((group, checkedId) -> {
			TrackPath.TrackParams currentTrackParams = trackParams;
			if (checkedId == R.id.period_btn) {
				currentTrackParams.setPeriod(1);
				dateView.setText(dateView.getText().toString().replace("...", "-"));
				multipleDateClearButton.setVisibility(View.GONE);
			} else {
				currentTrackParams.setPeriod(2);
				dateView.setText(dateView.getText().toString().replace("-", "..."));
				multipleDateClearButton.setVisibility(View.VISIBLE);
			}
		});
		multipleDateClearButton.setOnClickListener(v -> new MaterialAlertDialogBuilder(this)
				.setTitle(R.string.warning_title)
				.setMessage(R.string.clear_selected_dates)
				.setPositiveButton(R.string.yes, (dialog, which) -> {
					// Resets the selection to today only, as a one-element list that List.of makes
					// immutable.
					trackParams.setDate(List.of(Calendar.getInstance()));
					dateView.setText(trackParams.getDateToString());
                    // Makes the next multiple-mode pick start a new ArrayList, so today's
                    // placeholder is dropped and the immutable list is never added to.
                    firstDateSelected = true;

				})
				.setNegativeButton(R.string.no, null)
				.show()
		);

		//установка времени и зума трека
		Button set_save_track_button = param_layout.findViewById(R.id.save_track_button);
		set_save_track_button.setOnClickListener(buttonListener);
		TextView time_from = param_layout.findViewById(R.id.track_time_from);
		TextView time_to = param_layout.findViewById(R.id.track_time_to);
		// The label is the hint, a space, then the HH:mm value; the picker handler below relies on
		// that layout when it splits the text.
		time_from.setText(getString(R.string.track_time_from_hint) + " " + trackParams.getTimeFrom());
		time_to.setText(getString(R.string.track_time_to_hint) + " " + trackParams.getTimeTo());

		View.OnClickListener btnListener = v -> {
			// Defaults that the picker opens at when the label cannot be parsed.
			int hour = 0;
			int minute = 0;
			Calendar calendar = Calendar.getInstance();
			// A time window is only allowed for a single day; with several dates selected the
			// picker never opens.
			if (trackParams.getDate().size() > 1) {
				CustomTools.ShowToast(getApplicationContext(), getString(R.string.time_picker_warning));
			} else {

				// Built before the picker exists but run only on OK, so it reads the current field
				// timePicker; v tells it which label was tapped.
				View.OnClickListener pickerOkbutton = v1 -> {
					if (v.getId() == R.id.track_time_from) {
						// Pads to two digits, so hour 7 and minute 5 are shown and stored as
						// "07:05".
						time_from.setText(getString(R.string.track_time_from_hint) + " " + String.format("%02d", timePicker.getHour()) + ":" + String.format("%02d", timePicker.getMinute()));
						trackParams.setTimeFrom(String.format("%02d", timePicker.getHour()) + ":" + String.format("%02d", timePicker.getMinute()));
					}
					if (v.getId() == R.id.track_time_to) {
						time_to.setText(getString(R.string.track_time_to_hint) + " " + String.format("%02d", timePicker.getHour()) + ":" + String.format("%02d", timePicker.getMinute()));
						trackParams.setTimeTo(String.format("%02d", timePicker.getHour()) + ":" + String.format("%02d", timePicker.getMinute()));
					}
					// The save button mirrors isDateInvalid after every time change, so an invalid
					// from/to pair cannot be saved.
					boolean showToast = isDateInvalid(false);

					if (showToast) {
						set_save_track_button.setEnabled(false);
					} else {
						set_save_track_button.setEnabled(true);
					}
				};
				if (v.getId() == R.id.track_time_from) {
					String timeF = time_from.getText().toString();
					if (timeF.equals("")) {
					} else {
						// Takes the second space-separated token as the time, for example "07:05"
						// from "hint 07:05", then splits it on the colon.
						timeF = timeF.split(" ")[1];
						String hour_minute[] = timeF.split(":");
						try {
							hour = Integer.valueOf(hour_minute[0]);
							minute = Integer.valueOf(hour_minute[1]);
						} catch (NumberFormatException nfe) {
							// An unparsable "from" time falls back to midnight.
							hour = 0;
							minute = 0;
						}
					}
				}

				if (v.getId() == R.id.track_time_to) {
					String timeT = time_to.getText().toString();
					if (timeT.equals("")) {
					} else {
						// Defaults for the "to" label are end of day, 23:59, and a failed hour
						// parse falls back to 23.
						hour = 23;
						minute = 59;
						timeT = timeT.split(" ")[1];
						String hour_minute[] = timeT.split(":");
						try {
							hour = Integer.valueOf(hour_minute[0]);
							minute = Integer.valueOf(hour_minute[1]);
						} catch (NumberFormatException nfe) {
							hour = 23;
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
							.setHour(hour)
							.setMinute(minute)
							.build();

				} catch (NullPointerException npe) {
					npe.printStackTrace();
					timePicker = new MaterialTimePicker.Builder()
							.setTimeFormat(TimeFormat.CLOCK_24H)
							.setInputMode(MaterialTimePicker.INPUT_MODE_CLOCK)
							.setTitleText(getString(R.string.param_last_update_time))
							.build();
				}

				if (timePicker != null) {
					timePicker.addOnPositiveButtonClickListener(pickerOkbutton);
					timePicker.show(getSupportFragmentManager(), "TIME_PICKER");

				}

			}
		};

		time_from.setOnClickListener(btnListener);
		time_to.setOnClickListener(btnListener);
		SeekBar zoomTrackSeekbar = param_layout.findViewById(R.id.zoom_seekbar);
		// The stored zoom value positions the seek bar, and the label then reads that progress
		// back.
		zoomTrackSeekbar.setProgress(trackParams.getZoomTrack());
        TextView zoomSeekBarText = param_layout.findViewById(R.id.zoom_text);
        TextView zoomSeekBarName = param_layout.findViewById(R.id.zoom_label);
        zoomSeekBarText.setText(String.valueOf(zoomTrackSeekbar.getProgress()));

		zoomTrackSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                zoomSeekBarText.setText(String.valueOf(progress));
                // Every move of the slider is written to trackParams at once, whether the user or
                // code moved it.
                trackParams.setZoomTrack(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		MaterialCheckBox colorTrackCheckBox = param_layout.findViewById(R.id.color_checkbox);
		MaterialCheckBox moveTrackCheckBox = param_layout.findViewById(R.id.move_checkbox);
		colorTrackCheckBox.setChecked(trackParams.isColorTrack());

		//Ограничения по периоду
		if(trackParams.getDate().size() > 1){
			colorTrackCheckBox.setEnabled(false);
			colorTrackCheckBox.setTextColor(Color.parseColor("#868686"));
			colorTrackCheckBox.setButtonTintList(ColorStateList.valueOf(Color.parseColor("#868686")));
		}


		// Masks off the alpha byte, so a colour of 0xFF1F1F1F is logged as "#1F1F1F".
		Logger.d("RTTViewer_Activity_Main", "Material check box default color = "+ String.format("#%06X", (0xFFFFFF & colorTrackCheckBox.getCurrentTextColor())), false);
		colorTrackCheckBox.setOnCheckedChangeListener((compoundButton, b) ->
				trackParams.setColorTrack(b));

		moveTrackCheckBox.setChecked(trackParams.isMoveTrack());
		// The zoom slider only matters when move-track is on; in night theme its labels are set to
		// white, otherwise to color_text.
		if (moveTrackCheckBox.isChecked()) {
			zoomTrackSeekbar.setEnabled(true);
			if (!isNightTheme) {
				zoomSeekBarText.setTextColor(getApplicationContext().getResources().getColor(R.color.color_text));
				zoomSeekBarName.setTextColor(getApplicationContext().getResources().getColor(R.color.color_text));
			} else {
				zoomSeekBarText.setTextColor(Color.parseColor("#FFFFFF"));
				zoomSeekBarName.setTextColor(Color.parseColor("#FFFFFF"));
			}
		} else {
			zoomTrackSeekbar.setEnabled(false);
			zoomSeekBarText.setTextColor(Color.parseColor("#868686"));
			zoomSeekBarName.setTextColor(Color.parseColor("#868686"));
		}

		dateView.setOnClickListener(v ->{
				if (this.tarifType == 3 ){
					if (period_btn.isChecked()) {
						List<Calendar> selectedDates = trackParams.getDate();
						Pair<Long, Long> datePair;
						// With no dates, the range calendar opens on today for both ends.
						if (selectedDates.size() == 0){
							datePair = new Pair<>(System.currentTimeMillis(), System.currentTimeMillis());
						}
						else {
							// The range is taken from the first and last entries, so the list is
							// assumed to be in date order.
							datePair = new Pair<>(selectedDates.get(0).getTimeInMillis(), selectedDates.get(selectedDates.size()-1).getTimeInMillis());
						}

						if (trackDayDecorator == null) {
							trackDayDecorator = new TrackDayDecorator(this, trackParams.getDataDate());
						} else {
							trackDayDecorator.setDates(trackParams.getDataDate());
						}

						Commons.setCalendar(this, datePair, getSupportFragmentManager(), dates -> {
							List<Calendar> calendars = new ArrayList<>();
							Calendar selectedDateFromCalendar = Calendar.getInstance();
							selectedDateFromCalendar.setTime(new Date(dates.first));
                            calendars.add(selectedDateFromCalendar);
							// Equal ends mean a single day: a pick whose two ends are both the
							// same day stores one Calendar, and distinct ends store two.
							if (dates.second.longValue() != dates.first.longValue()){
								Calendar selectedDateToCalendar = Calendar.getInstance();
								selectedDateToCalendar.setTime(new Date(dates.second));
                                calendars.add(selectedDateToCalendar);
							}
							trackParams.setDate(calendars);

							boolean showToast = isDateInvalid(false);

							if (showToast) {
								trackParamSaveButton.setEnabled(false);
							} else {
								trackParamSaveButton.setEnabled(true);
							}

							// The label is refreshed from trackParams after setDate, so it shows
							// the newly stored dates.
							dateView.setText(trackParams.getPeriod() == 1 ? trackParams.getDateToInterval() : trackParams.getDateToString());

							// Условие ограничения
							if (calendars.size() == 1) {
								colorTrackCheckBox.setEnabled(true);
								colorTrackCheckBox.setTextColor(getApplicationContext().getResources().getColor(R.color.color_text));
								colorTrackCheckBox.setButtonTintList(ColorStateList.valueOf(getApplicationContext().getResources().getColor(R.color.color_text)));
							} else {
								colorTrackCheckBox.setEnabled(false);
								colorTrackCheckBox.setTextColor(Color.parseColor("#868686"));
								colorTrackCheckBox.setButtonTintList(ColorStateList.valueOf(Color.parseColor("#868686")));
							}
						}, trackDayDecorator);
					}
					if (multiple_btn.isChecked()) {

						String headerText = getString(R.string.param_last_update_date) + ": ";
						List<Calendar> currentDates = trackParams.getDate();
						String date_dialog_header = headerText + trackParams.getDateToString();

						List<Calendar> trackDays = trackParams.getDataDate();
						// A local decorator is built on each opening in multiple mode; unlike the
						// range case, it does not touch the field.
						TrackDayDecorator trackDayDecorator = new TrackDayDecorator(this, trackDays);

						// Right after a clear, the placeholder day is not shown as selected,
						// because the next pick replaces it.
						if (!firstDateSelected) {
							trackDayDecorator.setSelectedDates(currentDates);
						}
						// Each callback adds one day; the list is sorted so the first and last
						// entries stay the earliest and latest dates, which the range branch
						// relies on.
						Commons.setCalendar(this, date_dialog_header, getSupportFragmentManager(), trackDayDecorator, date -> {
							List<Calendar> selectedDates = trackParams.getDate();
							// The first pick after a clear starts a new list, dropping the
							// placeholder; the flag is then reset so later picks add to the list.
							if (firstDateSelected) {
								selectedDates = new ArrayList<>();
								firstDateSelected = false;
							}
							Calendar selectedDateCalendar = Calendar.getInstance();
							selectedDateCalendar.setTime(new Date(date));
							// Picking a day that is already in the list adds it a second time; no
							// check removes duplicates.
							selectedDates.add(selectedDateCalendar);
							//sort data
							Collections.sort(selectedDates);
							trackParams.setDate(selectedDates);

							dateView.setText(trackParams.getDateToString());

							// Условие ограничения
							if (selectedDates.size() == 1) {
								colorTrackCheckBox.setEnabled(true);
								colorTrackCheckBox.setTextColor(getApplicationContext().getResources().getColor(R.color.color_text));
								colorTrackCheckBox.setButtonTintList(ColorStateList.valueOf(getApplicationContext().getResources().getColor(R.color.color_text)));
							} else {
								colorTrackCheckBox.setEnabled(false);
								colorTrackCheckBox.setTextColor(Color.parseColor("#868686"));
								colorTrackCheckBox.setButtonTintList(ColorStateList.valueOf(Color.parseColor("#868686")));
							}
						});

					}
				} else {

					CustomTools.ShowToast(getApplicationContext(), getString(R.string.material_calendar_tarif));
				}
		});

		// Mirrors the initial move-track styling so that toggling gives the same look as reopening
		// the dialog, then stores the choice.
		moveTrackCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (isChecked) {
				zoomTrackSeekbar.setEnabled(true);
                if (!isNightTheme) {
                    zoomSeekBarText.setTextColor(getApplicationContext().getResources().getColor(R.color.color_text));
                    zoomSeekBarName.setTextColor(getApplicationContext().getResources().getColor(R.color.color_text));
                } else {
                    zoomSeekBarText.setTextColor(Color.parseColor("#FFFFFF"));
                    zoomSeekBarName.setTextColor(Color.parseColor("#FFFFFF"));
                }
			}
			else{
				zoomTrackSeekbar.setEnabled(false);
				zoomSeekBarText.setTextColor(Color.parseColor("#868686"));
                zoomSeekBarName.setTextColor(Color.parseColor("#868686"));
			}
			trackParams.setMoveTrack(isChecked);
		});

		TextView objectTimeParkText = param_layout.findViewById(R.id.park_time_text);
		TextView objectTimeShutdownText = param_layout.findViewById(R.id.park_timeoff_text);
		SeekBar objectTimeParkSeekBar = param_layout.findViewById(R.id.park_seekbar);
		SeekBar objectTimeShutdownSeekBar = param_layout.findViewById(R.id.turnoff_seekbar);
		CheckBox parkTrackCheckBox = param_layout.findViewById(R.id.parking_checkbox);
		RadioGroup move_type_group = param_layout.findViewById(R.id.type_group);
		RadioButton man_move_rb = param_layout.findViewById(R.id.man_btn);
		RadioButton car_move_rb = param_layout.findViewById(R.id.car_btn);
		TextView moveTypeLabel = param_layout.findViewById(R.id.type_label);
		objectTimeParkSeekBar.setProgress(trackParams.getTimePark());
		objectTimeShutdownSeekBar.setProgress(trackParams.getTimeShutdown());
		// The text comes from a format resource that takes the slider value as its argument.
		objectTimeParkText.setText(getString(R.string.track_params_stop_time, String.valueOf(objectTimeParkSeekBar.getProgress())));
		objectTimeShutdownText.setText(getString(R.string.track_params_turn_time, String.valueOf(objectTimeShutdownSeekBar.getProgress())));

		objectTimeParkSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Minimum of 1. Calling setProgress(1) fires this listener again with 1, so the
				// label and trackParams end up holding 1 whichever call finishes last.
				if (progress < 1) {
					objectTimeParkSeekBar.setProgress(1);
				}
				objectTimeParkText.setText(getString(R.string.track_params_stop_time, String.valueOf(objectTimeParkSeekBar.getProgress())));
				trackParams.setTimePark(objectTimeParkSeekBar.getProgress());
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		objectTimeShutdownSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Minimum of 5, enforced the same way as the parking minimum: dragging to 3 snaps
				// the slider to 5 and stores 5.
				if (progress < 5) {
					objectTimeShutdownSeekBar.setProgress(5);
				}
				objectTimeShutdownText.setText(getString(R.string.track_params_turn_time, String.valueOf(objectTimeShutdownSeekBar.getProgress())));
				trackParams.setTimeShutdown(objectTimeShutdownSeekBar.getProgress());
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		parkTrackCheckBox.setChecked(trackParams.isParkTrack());
		// Parking off disables both time sliders and the move-type buttons and mutes their
		// colours; unlike the zoom labels, no night-theme case is applied here.
		if (parkTrackCheckBox.isChecked()) {
			objectTimeShutdownText.setTextColor(getResources().getColor(R.color.color_text));
			objectTimeParkText.setTextColor(getResources().getColor(R.color.color_text));
			objectTimeShutdownSeekBar.setEnabled(true);
			objectTimeParkSeekBar.setEnabled(true);
			man_move_rb.setEnabled(true);
			car_move_rb.setEnabled(true);
			moveTypeLabel.setTextColor(getResources().getColor(R.color.color_text));
			car_move_rb.setTextColor(getResources().getColor(R.color.color_text));
			man_move_rb.setTextColor(getResources().getColor(R.color.color_text));
			man_move_rb.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.color_text)));
			car_move_rb.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.color_text)));
		}
		else{
			objectTimeShutdownText.setTextColor(Color.parseColor("#868686"));
			objectTimeParkText.setTextColor(Color.parseColor("#868686"));
			objectTimeShutdownSeekBar.setEnabled(false);
			objectTimeParkSeekBar.setEnabled(false);
			man_move_rb.setEnabled(false);
			car_move_rb.setEnabled(false);
			moveTypeLabel.setTextColor(Color.parseColor("#868686"));
			car_move_rb.setTextColor(Color.parseColor("#868686"));
			man_move_rb.setTextColor(Color.parseColor("#868686"));
			man_move_rb.setButtonTintList(ColorStateList.valueOf(Color.parseColor("#868686")));
			car_move_rb.setButtonTintList(ColorStateList.valueOf(Color.parseColor("#868686")));
		}

		// Repeats the initial parking styling on each toggle, then stores the choice.
		parkTrackCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (isChecked) {
				objectTimeShutdownText.setTextColor(getResources().getColor(R.color.color_text));
				objectTimeParkText.setTextColor(getResources().getColor(R.color.color_text));
				objectTimeShutdownSeekBar.setEnabled(true);
				objectTimeParkSeekBar.setEnabled(true);
				man_move_rb.setEnabled(true);
				car_move_rb.setEnabled(true);
				moveTypeLabel.setTextColor(getResources().getColor(R.color.color_text));
				car_move_rb.setTextColor(getResources().getColor(R.color.color_text));
				man_move_rb.setTextColor(getResources().getColor(R.color.color_text));
				man_move_rb.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.color_text)));
				car_move_rb.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.color_text)));
			}
			else{
				objectTimeShutdownText.setTextColor(Color.parseColor("#868686"));
				objectTimeParkText.setTextColor(Color.parseColor("#868686"));
				objectTimeShutdownSeekBar.setEnabled(false);
				objectTimeParkSeekBar.setEnabled(false);
				man_move_rb.setEnabled(false);
				car_move_rb.setEnabled(false);
				moveTypeLabel.setTextColor(Color.parseColor("#868686"));
				car_move_rb.setTextColor(Color.parseColor("#868686"));
				man_move_rb.setTextColor(Color.parseColor("#868686"));
				man_move_rb.setButtonTintList(ColorStateList.valueOf(Color.parseColor("#868686")));
				car_move_rb.setButtonTintList(ColorStateList.valueOf(Color.parseColor("#868686")));
			}
			trackParams.setParkTrack(isChecked);
		});
		// Type 1 checks the man button; any other stored value checks the car button.
		if (trackParams.getTypeMove() == 1) {
			man_move_rb.setChecked(true);
		} else {
			car_move_rb.setChecked(true);
		}
		// The group listener is attached after the initial setChecked, so filling the dialog does
		// not write the value back.
		move_type_group.setOnCheckedChangeListener((group, checkedId) -> {
			if (checkedId == R.id.man_btn) {
				trackParams.setTypeMove(1);
			}
			if (checkedId == R.id.car_btn) {
				trackParams.setTypeMove(2);
			}
		});

		CheckBox correctCheckBox = param_layout.findViewById(R.id.ignore_checkbox);
		CheckBox filterTrackCheckBox = param_layout.findViewById(R.id.filter_checkbox);
		CheckBox smoothTrackCheckBox = param_layout.findViewById(R.id.scale_checkbox);
		SeekBar smoothTrackSeekBar = param_layout.findViewById(R.id.scale_seekbar);

		correctCheckBox.setChecked(trackParams.isIgnoreCoords());
		correctCheckBox.setOnCheckedChangeListener((buttonView, isChecked) ->
				trackParams.setIgnoreCoords(isChecked));

		filterTrackCheckBox.setChecked(trackParams.isFilterTrack());
		filterTrackCheckBox.setOnCheckedChangeListener((buttonView, isChecked) ->
				trackParams.setFilterTrack(isChecked));
		smoothTrackCheckBox.setChecked(trackParams.isSmoothTrack());
		// The smoothing slider is only enabled while smoothing is on, but its value is kept either
		// way.
		if(smoothTrackCheckBox.isChecked()) {
			smoothTrackSeekBar.setEnabled(true);
		}
		else {
			smoothTrackSeekBar.setEnabled(false);
		}
		smoothTrackCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if(isChecked) {
				smoothTrackSeekBar.setEnabled(true);
			}
			else {
				smoothTrackSeekBar.setEnabled(false);
			}
			trackParams.setSmoothTrack(isChecked);
		});

		smoothTrackSeekBar.setProgress(trackParams.getSmoothValue());
		// The checkbox label shows the current smoothing value and is updated as the slider moves.
		smoothTrackCheckBox.setText(getString(R.string.track_params_type_scale, String.valueOf(smoothTrackSeekBar.getProgress())));
		smoothTrackSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				smoothTrackCheckBox.setText(getString(R.string.track_params_type_scale, String.valueOf(progress)));
				trackParams.setSmoothValue(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

    /**
     * Returns how many entries are not group headers; a null list gives 0, and a list of one group
     * plus two trackers gives 2.
     */
    private int getTrackersCount(List<Tracker> list) {
        int count = 0;
        if (list != null) {
            for (Tracker tracker : list) {
                if (tracker.getItemType() != Tracker.ItemType.GROUP) {
                    count++;
                }
            }
        }

        return count;
    }
}
