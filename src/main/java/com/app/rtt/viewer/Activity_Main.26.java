/*
 * Runs the quick-zone and tracker on/off alert dialogs on the map screen, and stores their results
 * in the shared GeoZone object and the app's SharedPreferences. The quick-zone sheet checks
 * network and device state first. It then builds a rectangle around the device's last position,
 * saves it as zone slot 4 through GeoZone, redraws the yellow polygon and zooms the map to it.
 * Size presets and the last chosen alert channel are kept in preferences, so later sheets and
 * captions reuse them. The device-state dialog reads the tracker on/off flags from the same
 * GeoZone, edits them, and saves them with saveAllSettings for the current device.
 */
package com.app.rtt.viewer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.Geofences.CustomPaintingSurface;
import com.app.rtt.Geofences.GeoZone;
import com.app.rtt.Geofences.PaintHelpFragment;
import com.app.rtt.Geofences.QuickZonePresetSettingsActivity;
import com.app.rtt.location.TrackerPathViewModel;
import com.app.rtt.viewer.adapters.TopParamsAdapter;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.lib.customtools.CustomTools;

import eightbitlab.com.blurview.BlurView;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polygon;

public class Activity_Main extends AppCompatActivity
		implements
			ThreadComplete,
			IRegisterReceiver,
			CheckLoginTaskComplete,
			TopParamsAdapter.OnItemClickListener {

	private SharedPreferences settings;
	private SharedPreferences.Editor settings_editor;
	/**
	 * Holds every zone slot and the tracker on/off settings for the current device; both dialogs
	 * read it and write it, then persist it with saveAllSettings.
	 */
	private GeoZone zone;
	/**
	 * Per-device position models, searched by device code to get the latitude and longitude that
	 * centre a quick zone.
	 */
	private final ArrayList<DeviceModel> deviceModels = new ArrayList<>();
	/**
	 * Per-device account info (enabled flag, link, test flag), used to refuse zone creation before
	 * the sheet opens.
	 */
	private ArrayList<Commons.DeviceInfo> devices;
	private Toolbar toolbar;
	private TrackerPathViewModel trackerPathViewModel;
	private MaterialCardView zone_apply_cancel_panel;
	private BlurView blurView;
	private MaterialAutoCompleteTextView onSpinner;
	private MaterialAutoCompleteTextView offSpinner;
	private ActivityResultLauncher<Intent> quickZonePresetSettingsLauncher;
	private BottomSheetBehavior<CardView> createZoneBehavior;
	private BottomSheetBehavior<CardView> quickZoneBehavior;
	private View findme;
	private View goDeviceButton;
	private View layerButton;
	/**
	 * Map polygon for zone slot 4; the create button refills its points and the delete button
	 * clears them.
	 */
	private Polygon geoZone4;
	private MaterialCardView infoDialog;
	private MapView mMapView;

	/**
	 * Each refusal below shows a toast and returns before any view changes, so a refused device
	 * leaves the map screen as it was.
	 */
	private void createQuickZoneDialog(){
		Context g_context = getApplicationContext();
		if (!CustomTools.haveNetworkConnection(g_context, "RTTViewer_Activity_Main")) {
			CustomTools.ShowToast(g_context, getString(R.string.zone_oninet));
			return;
		}
		String currentDevice = getCurrentDevice();
		// AtomicReference holders let the click lambdas below re-look up and replace the device
		// model later, which a captured local variable could not do.
		AtomicReference<DeviceModel> deviceItemRef = new AtomicReference<>(Commons.getDeviceItemModel(deviceModels, getCurrentDevice()));
		AtomicReference <Commons.DeviceInfo> deviceInfoRef = new AtomicReference<>(Commons.getDeviceInfoByCode(devices, getCurrentDevice()));
		if ((deviceInfoRef.get()).isEnable() == false) {
			CustomTools.ShowToast(g_context, getString(R.string.block_device_text));
			return;
		}
		if((deviceInfoRef.get()).getLink() != null) {
			CustomTools.ShowToast(g_context, getString(R.string.zone_deny_create_link));
			return;
		}
		// This one device code is always refused zone creation, whatever its other flags are.
		if (currentDevice.equals("86456123453142658763587")) {
			CustomTools.ShowToast(g_context, getString(R.string.zone_deny_create));
			return;
		}
		if ((deviceInfoRef.get()).getTestDevice() == 1){
			CustomTools.ShowToast(g_context, getString(R.string.test_tracker_deny));
			return;
		}
		hideTopPanel();
		blurView.setVisibility(View.VISIBLE);
		quickZoneBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

		MaterialAutoCompleteTextView zoneAlertSpinner = findViewById(R.id.zone_alert_spinner);
		RadioGroup zoneSizeGroup = findViewById(R.id.zone_size_radio_group);

		// The stored preset index (0 small, 1 medium, 2 large) decides which caption call also
		// checks its radio button; the other two captions are only refreshed.
		int currentZoneTypePosition = settings.getInt("zone_type_position", 0);
		updateQuickZoneCaption(0, currentZoneTypePosition == 0);
		updateQuickZoneCaption(1, currentZoneTypePosition == 1);
		updateQuickZoneCaption(2, currentZoneTypePosition == 2);
		// Every selection is written at once, so the create handler reads the chosen preset from
		// preferences and not from the radio group.
		zoneSizeGroup.setOnCheckedChangeListener((group, checkedId) -> {
			int selectedPosition = 0;
			if (checkedId == R.id.zone_size_small) {
				selectedPosition = 0;
			} else if (checkedId == R.id.zone_size_medium) {
				selectedPosition = 1;
			} else if (checkedId == R.id.zone_size_large) {
				selectedPosition = 2;
			}
			// An unknown checked id falls back to position 0, the small preset.
			settings.edit().putInt("zone_type_position", selectedPosition).apply();
		});
		TextView customPresetButton = findViewById(R.id.zone_size_custom_button);
		// The preset editor gets the device position so it can preview the sizes there; its result
		// returns through quickZonePresetSettingsLauncher.
		customPresetButton.setOnClickListener(v -> {
			Intent intent = new Intent(this, QuickZonePresetSettingsActivity.class);
			intent.putExtra("current_device_lat", deviceItemRef.get().getLatitude());
			intent.putExtra("current_device_lon", deviceItemRef.get().getLongitude());
			quickZonePresetSettingsLauncher.launch(intent);
		});
		// The order of this array matters: the stored alarm type is the item index plus 2, so
		// reordering it would change the meaning of saved zones.
		String[] alerts = new String [] {
				getString(R.string.zone_email),
				getString(R.string.zone_sms),
				getString(R.string.zone_log),
				getString(R.string.zone_telegram),
				getString(R.string.zone_viber),
				getString(R.string.zone_vk),
				getString(R.string.zone_max)};
		zoneAlertSpinner.setSimpleItems(alerts);
		// Restores the last chosen channel; passing false sets the text without filtering the
		// dropdown.
		zoneAlertSpinner.setText(alerts[settings.getInt("zone_alert_position", 0)], false);

		Button createBtn = findViewById(R.id.zone_bottom_create_button);
		createBtn.setOnClickListener(v -> {
			// The network is checked again at click time because the connection may drop while the
			// sheet is open.
			if (!CustomTools.haveNetworkConnection(g_context, "RTTViewer_Activity_Main")) {
				CustomTools.ShowToast(g_context, getString(R.string.zone_oninet));
				return;
			}
			blurView.setVisibility(View.GONE);
			quickZoneBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
			settings_editor.putInt("zone_alert_position", getAutoCompleteSelectedItemPosition(zoneAlertSpinner, alerts));
			settings_editor.apply();
			// If no model was found when the sheet opened, it is looked up again now; if it is
			// still missing, the sheet closes and nothing is saved.
			if (deviceItemRef.get() == null) { deviceItemRef.set(Commons.getDeviceItemModel(deviceModels, getCurrentDevice())); }
			if (deviceItemRef.get() != null) {
				GeoPoint geoPoint = new GeoPoint(deviceItemRef.get().getLatitude(), deviceItemRef.get().getLongitude());

				// The stored values are half-sizes, the distance from the centre to each edge, so
				// the small default of 25 gives a 50-by-50-metre zone.
				float widthMeters = 25.0f;
				float heightMeters = 25.0f;
				int quickZonePosition = settings.getInt("zone_type_position", 0);
				if (quickZonePosition == 0) {
					widthMeters = settings.getFloat("w_50", 25.0f);
					heightMeters = settings.getFloat("h_50", 25.0f);
				} else if (quickZonePosition == 1) {
					widthMeters = settings.getFloat("w_100", 50.0f);
					heightMeters = settings.getFloat("h_100", 50.0f);
				} else if (quickZonePosition == 2) {
					widthMeters = settings.getFloat("w_500", 250.0f);
					heightMeters = settings.getFloat("h_500", 250.0f);
				}
				// Each corner is built from the latitude of one projected point and the longitude
				// of another; the four points together form an axis-aligned rectangle around the
				// device.
				GeoPoint viewRight = geoPoint.destinationPoint(widthMeters, 0.0f);
				GeoPoint viewLeft = geoPoint.destinationPoint(widthMeters, 180.0f);
				GeoPoint viewTop = geoPoint.destinationPoint(heightMeters, 90.0f);
				GeoPoint viewBottom = geoPoint.destinationPoint(heightMeters, 270.0f);
				geoZone4.getPoints().clear();
				ArrayList<GeoPoint> geoPoints = new ArrayList<>();
				geoPoints.add(new GeoPoint(viewRight.getLatitude(), viewTop.getLongitude()));
				geoPoints.add(new GeoPoint(viewLeft.getLatitude(), viewTop.getLongitude()));
				geoPoints.add(new GeoPoint(viewLeft.getLatitude(), viewBottom.getLongitude()));
				geoPoints.add(new GeoPoint(viewRight.getLatitude(), viewBottom.getLongitude()));

				geoZone4.setPoints(geoPoints);
				// The zone rectangle is updated from the polygon only when it has points, so slot
				// 4 is never overwritten with an empty shape.
				if (geoZone4.getPoints().size() != 0)
					zone.setZone4(zone.getZoneFromPolygon(geoZone4));

				geoZone4.setTitle(getString(R.string.zone_yellow));
				zone.setZoneName4(getString(R.string.zone_yellow));
				zone.setAlarmZoneOn4(1);
				// Adding 2 maps spinner index to stored type; for example Telegram at index 3 is
				// saved as 5.
				zone.setAlarmZoneType4(getAutoCompleteSelectedItemPosition(zoneAlertSpinner, alerts) + 2);
				GeoZone.ZoneD currentZone = zone.getZone4();
				// The zone shape is saved first, then all settings, so the new alarm flag and type
				// stored in GeoZone are persisted too.
				zone.saveZone(getCurrentDevice(), 4, 2, currentZone, getString(R.string.zone_yellow));
				zone.saveAllSettings(getCurrentDevice());
				// Each edge is moved inward by a tenth of the zone's span before zooming; with a
				// span of 0.001 degrees the shift is 0.0001.
				double xdelta = Math.abs(currentZone.getLeft() - currentZone.getRight()) * 0.1d ;
				double ydelta = Math.abs(currentZone.getTop() - currentZone.getBottom()) * 0.1d ;

				BoundingBox zoneBox = new BoundingBox(
						currentZone.getLeft() + xdelta,
						currentZone.getBottom() + ydelta,
						currentZone.getRight() - xdelta,
						currentZone.getTop() - ydelta);
				// Posting to the map view runs the zoom after the sheet changes have been laid
				// out, not in the middle of the click.
				mMapView.post(() -> mMapView.zoomToBoundingBox(zoneBox, true));
			}
		});

		Button deleteBtn = findViewById(R.id.zone_bottom_delete_button);
		deleteBtn.setOnClickListener(v -> {
				// Deleting asks for confirmation, and repeats the network check inside the
				// positive button because time may pass before it is tapped.
				new MaterialAlertDialogBuilder(this)
						.setTitle(R.string.delete_zone_title)
						.setMessage(R.string.quick_zone_will_deleted_meesage)
						.setPositiveButton(R.string.yes, (dialog, id) -> {
							if (!CustomTools.haveNetworkConnection(g_context, "RTTViewer_Activity_Main")) {
								CustomTools.ShowToast(g_context, getString(R.string.zone_oninet));
								return;
							}
							blurView.setVisibility(View.GONE);
							quickZoneBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
							GeoZone.ZoneD currentZone = zone.getZone4();
							if (deviceItemRef.get() == null) { deviceItemRef.set(Commons.getDeviceItemModel(deviceModels, getCurrentDevice())); }
							// Type 1 is saved unless the device position passes all four bound
							// comparisons against the current zone, in which case type 2 is saved.
							int zoneType = 1;
							if (deviceItemRef.get().getLatitude() > currentZone.getRight() &&
									deviceItemRef.get().getLatitude() < currentZone.getLeft() &&
									deviceItemRef.get().getLongitude() < currentZone.getBottom() &&
									deviceItemRef.get().getLongitude() > currentZone.getTop())
								zoneType = 2;
							// The slot is cleared by zeroing its bounds and setting the alarm flag
							// to 2; it is then saved under the same name instead of being removed.
							currentZone.set(0d, 0d, 0d, 0d);
							String zzname = getString(R.string.zone_yellow);
							zone.setZoneName4(zzname);
							zone.setAlarmZoneOn4(2);
							zone.saveZone(getCurrentDevice(), 4, zoneType, currentZone, zzname);
							zone.saveAllSettings(getCurrentDevice());
							geoZone4.getPoints().clear();
							// After the points are cleared the map is invalidated so the yellow
							// polygon disappears right away.
							mMapView.invalidate();
							CustomTools.ShowToast(g_context, getString(R.string.zone_deleted));
						})
						.setNegativeButton(R.string.no, null)
						.show();
		});
		// Delete is enabled only when slot 4 holds an available zone, so an empty slot cannot be
		// deleted.
		if (zone.getZone4() != null && zone.getZone4().isAvailabe()) { deleteBtn.setEnabled(true); } else { deleteBtn.setEnabled(false); }
		blurView.setVisibility(View.VISIBLE);
		toolbar.setVisibility(View.GONE);

		hideTopSheet();
		setInfoButtonVisibility(View.GONE);
		layerButton.setVisibility(View.GONE);
		quickZoneBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
		// Mode 2 tells the shared view model that a quick-zone sheet is open, for observers
		// elsewhere on the map screen.
		trackerPathViewModel.setCreateZoneMode(2);
	}

	/**
	 * Rebuilds one preset caption. When the stored half-sizes equal the defaults, the plain string
	 * resource is used; otherwise the doubled sizes are shown.
	 */
	private void updateQuickZoneCaption(int position, boolean isChecked) {
		RadioGroup zoneSizeGroup = findViewById(R.id.zone_size_radio_group);
		RadioButton smallZoneRadioButton = findViewById(R.id.zone_size_small);
		RadioButton mediumZoneRadioButton = findViewById(R.id.zone_size_medium);
		RadioButton largeZoneRadioButton = findViewById(R.id.zone_size_large);

		switch (position) {
			case 0:
				float w50 = settings.getFloat("w_50", 25.0f);
				float h50 = settings.getFloat("h_50", 25.0f);
				if (w50 == 25.0f && h50 == 25.0f)
					smallZoneRadioButton.setText(getString(R.string.zone_type1));
				else {
					// The split keeps the text before the first bracketed part and appends new
					// full sizes; with w_50 = 30 and h_50 = 20 the bracket shows 60x40 followed by
					// the measure string.
					String replaceStr = getString(R.string.zone_type1)
							.split("\\([^)]*\\)")[0]
							+ "("
							+ Math.round(w50 * 2)
							+ "x"
							+ Math.round(h50 * 2)
							+ " " + getString(R.string.zone_measure)
							+ " )";
					smallZoneRadioButton.setText(replaceStr);
				}
				// check() fires the radio group listener when one is set, which writes the same
				// position back to preferences.
				if (isChecked)
					zoneSizeGroup.check(R.id.zone_size_small);
				break;
			case 1:
				float w100 = settings.getFloat("w_100", 50.0f);
				float h100 = settings.getFloat("h_100", 50.0f);
				if (w100 == 50.0f && h100 == 50.0f)
					mediumZoneRadioButton.setText(getString(R.string.zone_type2));
				else {
					String replaceStr = getString(R.string.zone_type2)
							.split("\\([^)]*\\)")[0]
							+ "("
							+ Math.round(w100 * 2)
							+ "x"
							+ Math.round(h100 * 2)
							+ " " + getString(R.string.zone_measure)
							+ " )";
					mediumZoneRadioButton.setText(replaceStr);
				}
				if (isChecked)
					zoneSizeGroup.check(R.id.zone_size_medium);
				break;
			case 2:
				float w500 = settings.getFloat("w_500", 250.0f);
				float h500 = settings.getFloat("h_500", 250.0f);
				if (w500 == 250.0f && h500 == 250.0f)
					largeZoneRadioButton.setText(getString(R.string.zone_type3));
				else {
					String replaceStr = getString(R.string.zone_type3)
							.split("\\([^)]*\\)")[0]
							+ "("
							+ Math.round(w500 * 2)
							+ "x"
							+ Math.round(h500 * 2)
							+ " " + getString(R.string.zone_measure)
							+ " )";
					largeZoneRadioButton.setText(replaceStr);
				}
				if (isChecked)
					zoneSizeGroup.check(R.id.zone_size_large);
				break;
		}
	}

	/**
	 * INVISIBLE rather than GONE keeps the map buttons' space, so the layout does not shift while
	 * a zone is edited.
	 */
	private void setButtonsVisibilityOnEditZone(boolean on) {
		ImageView findme_img = findViewById(R.id.rotate_map_img);
		findViewById(R.id.btn_rotate_map).setVisibility(on ? View.VISIBLE : View.INVISIBLE);
		findme.setVisibility(on ? View.VISIBLE : View.INVISIBLE);
		goDeviceButton.setVisibility(on ?  View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Hides only the blur and the create sheet; the toolbar and the other buttons are left for the
	 * caller to restore.
	 */
	private void exitFromCreateZone() {
		blurView.setVisibility(View.GONE);
		createZoneBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
	}

	/**
	 * While help is shown, the painting surface and the apply/cancel panel are hidden so they
	 * cannot be touched; the close listener restores both and removes the fragment.
	 */
	private void openHelpFragment(final CustomPaintingSurface paintingSurface) {
		final FrameLayout layout = findViewById(R.id.help_fragment);
		layout.setVisibility(View.VISIBLE);
		zone_apply_cancel_panel.setVisibility(View.GONE);
		paintingSurface.setVisibility(View.GONE);
		final FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		final PaintHelpFragment fragment = new PaintHelpFragment();
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		fragmentTransaction.replace(R.id.help_fragment,
				fragment,
				"helpfragment");
		fragmentTransaction.commit();
		// The listener is attached after commit, which only schedules the transaction, so it is in
		// place before the fragment is shown.
		fragment.setOnCloseListener(() -> {
			FragmentTransaction fragmentTransaction13;
			fragmentTransaction13 = fragmentManager.beginTransaction();
			fragmentTransaction13.remove(fragment);
			fragmentTransaction13.commit();
			layout.setVisibility(View.GONE);
			zone_apply_cancel_panel.setVisibility(View.VISIBLE);
			paintingSurface.setVisibility(View.VISIBLE);
		});
	}

	@SuppressLint("SetTextI18n")
	private void initDeviceStateDialogLayout(View dv) {
		final MaterialSwitch deviceState_On=dv.findViewById(R.id.on_switch);
		final MaterialSwitch deviceState_Off=dv.findViewById(R.id.off_switch);
		onSpinner = dv.findViewById(R.id.on_spinner);
		offSpinner = dv.findViewById(R.id.off_spinner);
		TextInputEditText offDelayEdittext = dv.findViewById(R.id.time_text);
		String[] alerts = new String [] {
				getString(R.string.zone_email),
				getString(R.string.zone_sms),
				getString(R.string.zone_log),
				getString(R.string.zone_telegram),
				getString(R.string.zone_viber),
				getString(R.string.zone_vk),
				getString(R.string.zone_max)};
		onSpinner.setSimpleItems(alerts);
		// Stored types start at 2, so subtracting 2 gives the list index; stored values below 2
		// (such as an unset 0) fall back to index 0, email.
		int onType = zone.getTrackerTypeOn() - 2;
		if (onType < 0) onType = 0;
		onSpinner.setText(alerts[onType], false);
		offSpinner.setSimpleItems(alerts);

		int offType = zone.getTrackerTypeOff() - 2;
		if (offType < 0) offType = 0;
		offSpinner.setText(alerts[offType], false);

		// Selecting an item sets the field text directly without filtering, so the displayed text
		// always matches an item in alerts.
		onSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				onSpinner.setText(alerts[i], false);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
		offSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				offSpinner.setText(alerts[i], false);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {}
		});
		// Both switches turn their related controls on and off as they change, including the delay
		// field for the off switch.
		deviceState_On.setOnCheckedChangeListener((buttonView, isChecked) -> {
			onSpinner.setEnabled(deviceState_On.isChecked());
			findViewById(R.id.on_layout).setEnabled(deviceState_On.isChecked());
		});
		deviceState_Off.setOnCheckedChangeListener((buttonView, isChecked) -> {
			offSpinner.setEnabled(deviceState_Off.isChecked());
			offDelayEdittext.setEnabled(deviceState_Off.isChecked());
			findViewById(R.id.off_layout).setEnabled(deviceState_Off.isChecked());
		});

		// Flag value 1 means enabled; any other stored value leaves the switch off.
		deviceState_On.setChecked(zone.getTrackerTurnOn() == 1);
		deviceState_Off.setChecked(zone.getTrackerTurnOff() == 1);
		// setChecked(false) on a switch that is already off fires no listener, so the disabled
		// state is applied here by hand.
		if (!deviceState_On.isChecked()) {
			onSpinner.setEnabled(false);
			findViewById(R.id.on_layout).setEnabled(false);
		}
		if (!deviceState_Off.isChecked()) {
			offSpinner.setEnabled(false);
			offDelayEdittext.setEnabled(false);
			findViewById(R.id.off_layout).setEnabled(false);
		}
		offDelayEdittext.setText(String.valueOf(zone.getTrackerTimeOff()));
		dv.findViewById(R.id.st_apply_btn_dlg).setOnClickListener(view -> {
			Context g_context = getApplicationContext();
			if (!CustomTools.haveNetworkConnection(g_context, "RTTViewer_Activity_Main")) {
				CustomTools.ShowToast(g_context, getString(R.string.zone_oninet));
				return;
			}
			// Switch state is stored as 1 when on and 2 when off, the same encoding used for the
			// zone alarm flag.
			zone.setTrackerTurnOn(deviceState_On.isChecked() ? 1 : 2);
			zone.setTrackerTurnOff(deviceState_Off.isChecked() ? 1 : 2);
			// Spinner positions get the same plus-2 offset that the dialog setup subtracts when
			// reading them.
			zone.setTrackerTypeOn(getAutoCompleteSelectedItemPosition(onSpinner, alerts) + 2);
			zone.setTrackerTypeOff(getAutoCompleteSelectedItemPosition(offSpinner, alerts) + 2);
			// Non-numeric or empty delay text is ignored and the previous off-delay stays
			// unchanged.
			try {
				zone.setTrackerTimeOff(Integer.valueOf(offDelayEdittext.getText().toString()));
			} catch (NumberFormatException ignored) {
			}
			zone.saveAllSettings(getCurrentDevice());
			// The info panel is closed only when it is showing, so its hide animation does not run
			// on a hidden view.
			if (infoDialog.getVisibility() == View.VISIBLE)
				hideAnimationInfoDialog();
		});
	}

}
