/*
 * Main map screen that shows one or more tracker tracks and runs a bottom sheet for choosing
 * devices. The sheet works in two modes kept in TrackerPathViewModel: mode 1 picks a single
 * device, and mode 2 builds a list of trackers. In mode 2, CreateMultiList decides which trackers
 * start selected. Each tap is then checked in onCreateMultilistItemClick, and the apply button
 * passes the final list to onCreateMultilistApplyButtonClick. That method either requests the
 * tracks at once as a JSON load request, or, for an interval track, stores the selection in the
 * view model and asks for the dates that have data. The window inset and cutout helpers let the
 * map use the short screen edges in landscape.
 */
package com.app.rtt.viewer;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.deivcefragments.DeviceRecyclerAdapter;
import com.app.rtt.deivcefragments.DeviceSheetSectionAdapter;
import com.app.rtt.deivcefragments.Tracker;
import com.app.rtt.location.TrackerPathViewModel;
import com.app.rtt.viewer.adapters.TopParamsAdapter;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import eightbitlab.com.blurview.BlurView;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.views.MapView;

/**
 * Serves as the thread-completion, receiver-registration, login-completion and top-parameter click
 * callback, so several flows report back into this screen.
 */
public class Activity_Main extends AppCompatActivity implements ThreadComplete, IRegisterReceiver, CheckLoginTaskComplete, TopParamsAdapter.OnItemClickListener {

    // == Core references ==
    private MapView mMapView;
    private SharedPreferences settings;

    private CardView speedCard;

    private MarkerFactory markerInfo;

    /**
     * Device models are searched by code to find the status of the current device when the
     * multi-device list is built.
     */
    private final ArrayList<DeviceModel> deviceModels = new ArrayList<>();
    /**
     * Per-track state that is emptied whenever a non-interval multi-track build starts.
     */
    private final ArrayList<TrackPath.TrackInfo> trackInfoList = new ArrayList<>();
    private final ArrayList<TrackMenuEntry> trackMenuEntries = new ArrayList<>();

    // == Misc ==
    private BlurView blurView;
    /**
     * Index of the highlighted track; it is reset to 0 whenever the tracks are rebuilt.
     */
    private int selectedTrack = 0;
    private int size;
    /**
     * Portrait cutout mode to return to when leaving landscape; while it is null,
     * updateDisplayCutoutMode does nothing.
     */
    private Integer portraitDisplayCutoutMode;

    private TrackPath.TrackParams trackParams;
    private String oldUsername;
    private ArrayList<JSONObject> track_info;

    /**
     * Account devices, searched by their hide code when a tracker in the multi list is tapped.
     */
    private ArrayList<Commons.DeviceInfo> devices;

    private BottomSheetBehavior<CardView> zoneBottomMenuBehavior;
    /**
     * Holds the device-select mode (1 or 2), the interval flag, and the tracker selections for the
     * bottom-track and path dialogs.
     */
    private TrackerPathViewModel trackerPathViewModel;

    private RecyclerView deviceSelectBottomRV;
    private DeviceRecyclerAdapter deviceSelectAdapter;
    private BottomSheetBehavior<CardView> deviceSelectBehavior;

    private MaterialButton applyButton;

    private ActivityResultLauncher<Intent> loginActivityLauncher;

    /**
     * Kept in a field so initSelectDeviceDialog can remove the previous callback before it adds a
     * new one; without this, every re-init would stack another listener.
     */
    private BottomSheetBehavior.BottomSheetCallback deviceSelectCallback;

    private ArrayList<Double> trackDistances;

    /**
     * Joins three parts in order: the actions header, the device list and the empty-state section.
     */
    private ConcatAdapter deviceSheetAdapter;
    private DeviceSheetSectionAdapter deviceActionsAdapter;
    private DeviceSheetSectionAdapter deviceEmptyAdapter;
    private boolean initialDeviceSheetPositionPending;
    /**
     * Set while the sheet is being hidden so that state changes on the way to HIDDEN don't restart
     * live updates or the blur; it is cleared once HIDDEN arrives.
     */
    private boolean deviceSelectClosing;

    /**
     * System bar insets are returned unchanged except in landscape on API 28–29 with a cutout on a
     * side edge. In that case the side that has the cutout takes only the navigation bar inset, so
     * the map runs under the cutout. Example: cutout left=80 with a visible navigation bar whose
     * left=0 gives left=0, while top, bottom and the other side keep their system bar values.
     */
    private Insets getMapSystemBarInsets(WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        if (!isLandscapeMapLayout() || Build.VERSION.SDK_INT < Build.VERSION_CODES.P || Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            return systemBars;
        }

        Insets cutouts = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
        if (cutouts.left == 0 && cutouts.right == 0) {
            return systemBars;
        }

        // A hidden navigation bar adds no inset on the cutout side.
        Insets navigationBars = insets.isVisible(WindowInsetsCompat.Type.navigationBars())
                ? insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.navigationBars()) : Insets.NONE;
        return Insets.of(
                cutouts.left > 0 ? navigationBars.left : systemBars.left,
                systemBars.top,
                cutouts.right > 0 ? navigationBars.right : systemBars.right,
                systemBars.bottom);
    }

    /**
     * In landscape the window is switched to SHORT_EDGES, and in portrait the stored mode is put
     * back. setAttributes is called only when the mode actually changes.
     */
    private void updateDisplayCutoutMode() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || portraitDisplayCutoutMode == null) {
            return;
        }

        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        int mode = isLandscapeMapLayout() ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                : portraitDisplayCutoutMode;
        if (attributes.layoutInDisplayCutoutMode != mode) {
            attributes.layoutInDisplayCutoutMode = mode;
            getWindow().setAttributes(attributes);
        }
    }

    /**
     * Fills the device-select sheet in mode 2 with trackers and their starting shown flags. It
     * then opens the sheet with the apply button visible. interval_cb_checked is stored as the
     * view model's select mode, which the apply button later reads.
     */
    private void CreateMultiList(boolean interval_cb_checked) {
        ArrayList<Tracker> trackers = createTrakersList();

        ArrayList<Tracker> previousStateTrackers;
        if(trackerPathViewModel.isBottomTrackMode()) previousStateTrackers = trackerPathViewModel.getSelectedBottomTrackers().getValue();
        else previousStateTrackers = trackerPathViewModel.getSelectedTrackersForPath().getValue();

        // Interval with an earlier selection: every tracker starts unshown and copies the shown
        // flag from the entry with the same code. Trackers missing from the earlier list stay
        // unshown, and if codes repeat, the last match wins.
        if(interval_cb_checked && previousStateTrackers != null && previousStateTrackers.size() != 0) {
            //если интервальный трек и уже были настройки, то инициализируем прошлыми настройками выбора устройств.

            for(Tracker tracker : trackers) {
                tracker.setShown(false);
                for(Tracker tr : previousStateTrackers){
                    if(tracker.getCode().equals(tr.getCode())) tracker.setShown(tr.isShown());
                }
            }

        }else {
            for (Tracker tracker : trackers) {
                // Only the current device can start selected. It matches either by its own code
                // or, for a linked tracker, by the code Commons.getLinkCode takes from the link.
                // All other trackers are unshown.
                if ((tracker.getLink() == null && tracker.getCode().equals(getCurrentDevice())) || (tracker.getLink() != null && Commons.getLinkCode(tracker.getLink().getCode()).equals(getCurrentDevice()))) {

                    DeviceModel m = null;
                    for (DeviceModel mdl : deviceModels) {
                        if (tracker.getLink() == null) {
                            if (mdl.getCode().equals(tracker.getCode())) {
                                m = mdl;
                            }
                        } else {
                            if (mdl.getCode().equals(Commons.getLinkCode(tracker.getLink().getCode()))) {
                                m = mdl;
                            }
                        }
                    }
                    // If no device model matches, the tracker's shown flag is left as it was.
                    if (m != null) {
                        int status = Commons.checkDeviceStatus(m);
                        String lastDate = trackParams.getDateFullString();
                        // A linked tracker always counts as status 1 here, so it skips the
                        // free-tracker date rule and only the link checks below apply.
                        if (tracker.getLink() != null) status = 1;

                        //Если устройство блокировано, то снимаем выбор.
                        if (!tracker.isEnable()) {
                            tracker.setShown(false);
                            continue;
                        }
                        if (tracker.getTestDrive() == 1) {
                            tracker.setShown(false);
                            continue;
                        }
                        // Status 0 is allowed only when the track date equals today's date in the
                        // "." format; any other status except 1 is refused with a toast.
                        if (status != 1) {
                            if (status == 0) {
                                //бесплатный трекер, проверяем что бы дата трека для него была только текущая
                                if (!lastDate.equals(CustomTools.get_current_date(".", 1))) {
                                    CustomTools.ShowToast(this, getString(R.string.track_free_tracker_error));
                                    tracker.setShown(false);
                                } else
                                    tracker.setShown(true);
                            } else { //any free tracker, don't allow multiply display
                                CustomTools.ShowToast(this, getString(R.string.track_free_tracker_error));
                                tracker.setShown(false);
                            }
                        } else {
                            tracker.setShown(true);
                        }

                        // Every date in the track must fall inside the link's start–stop window,
                        // and a bound of 0 leaves that side open. Example: start=1000 and stop=0
                        // with dates 900 and 1500 fails because 900 < 1000.
                        if (tracker.getLink() != null) {
                            boolean good_interval = true;
                            long start_link_time = parseStringDate(tracker.getLink().getStart());
                            long end_link_time = parseStringDate(tracker.getLink().getStop());

                            for (Calendar c : trackParams.getDate()) {
                                long current_cal_date = c.getTimeInMillis();
                                if (start_link_time != 0 && current_cal_date < start_link_time)
                                    good_interval = false;
                                if (end_link_time != 0 && current_cal_date > end_link_time)
                                    good_interval = false;
                            }

                            if (!tracker.getLink().isValid()) {
                                tracker.setShown(false);
                                continue;
                            }
                            if (tracker.getLink().getNotrack() == 1) {
                                tracker.setShown(false);
                                continue;
                            }
                            if (!good_interval) {
                                tracker.setShown(false);
                            }

                        }

                    }

                } else tracker.setShown(false);
            }
        }

        // Selection is turned on before the list is swapped in, and mode 2 is set so that taps and
        // the apply button go through the multi-list handlers.
        deviceSelectAdapter.setMaySelect(true);
        deviceSelectAdapter.updateTrackersList(trackers);
        trackerPathViewModel.setSelectMode(interval_cb_checked);
        trackerPathViewModel.setDeviceSelectMode(2);
        applyButton.setVisibility(View.VISIBLE);
        showDeviceSelectDialog();
    }


    /**
     * Handles apply in mode 2. Without an interval, the trackers are drawn at once; with an
     * interval, the selection is stored and the next step is to load the dates that have data.
     */
    private void onCreateMultilistApplyButtonClick(boolean interval_cb_checked, ArrayList<Tracker> trackers) { //Когда нажали на кнопку применить в диалоге выбора устройста
        if(!interval_cb_checked) {//Если не интервальный трек,то сразу строим
            // Old paths, distances, track menus, the speed card and the info panel are cleared
            // before the new request, so results from the earlier track don't mix with the new
            // one.
            TrackPath.clearPaths(mMapView);

            if(track_info != null) track_info.clear();
            trackDistances.clear();
            trackInfoList.clear();
            trackMenuEntries.clear();
            selectedTrack = 0;
            speedCard.setVisibility(View.GONE);

            hideInfoFragment();
            showTrackOptions(false);

            int size = trackers.size();
            JSONArray d_codes_array = new JSONArray();
            for (int i = 0; i < size; i++) {
                try {
                    if (trackers.get(i).isShown()) {
                        Tracker tracker = trackers.get(i);
                        JSONObject a_code = new JSONObject();
                        try {
                            a_code.put("code", tracker.getCode());
                            String device_name = tracker.getTrackName();
                            // An empty track name falls back to the model as the display name.
                            if (device_name.equals("")) device_name = tracker.getModel();
                            a_code.put("dev_name", device_name);
                            a_code.put("dev_model", tracker.getModel());
                            a_code.put("dev_user", tracker.getUsername());
                            a_code.put("no_cache", false);
                        } catch (JSONException e) {
                            Logger.e("RTTViewer_Activity_Main", "", e, false);
                        }
                        d_codes_array.put(a_code);
                    }
                } catch (IndexOutOfBoundsException e) {
                    Logger.e("RTTViewer_Activity_Main", "", e, false);
                }
            }
            // Two or more trackers are sent with the two "true" flags, a single tracker with
            // "false"/"false". An empty selection shows a toast and leaves the sheet open so the
            // user can pick again.
            if (d_codes_array.length() > 1) {
                JSONObject j_object = CreateJObject("1", "true", "true", d_codes_array, "0");
                SetLoadType(j_object);
                hideDeviceSelectDialog();
            } else {
                if (d_codes_array.length() == 1) {
                    JSONObject j_object = CreateJObject("1", "false", "false", d_codes_array, "0");
                    SetLoadType(j_object);
                    hideDeviceSelectDialog();
                } else {
                    CustomTools.ShowToast(this, getString(R.string.track_list_empty_error));
                }
            }
        }else{

            // Only shown trackers are kept and written to whichever view model list the current
            // dialog is watching.
            ArrayList<Tracker> newTrackers = new ArrayList<>();
            for(Tracker tracker : trackers){
                if (tracker.isShown()) {
                    newTrackers.add(tracker);
                }
            }
            if(trackerPathViewModel.isBottomTrackMode()) trackerPathViewModel.getSelectedBottomTrackers().setValue(newTrackers);
            else trackerPathViewModel.getSelectedTrackersForPath().setValue(newTrackers);

            hideDeviceSelectDialog();

            List<String> selectedTrackerCodes = new ArrayList<>();
            for (Tracker tracker : newTrackers) {
                selectedTrackerCodes.add(tracker.getCode());
            }
            // The codes of the kept trackers are used to look up which dates have track data.
            getDatesWithData(selectedTrackerCodes);
        }
    }

    /**
     * The closing flag is set first so the sheet callback ignores the intermediate states. The
     * HIDDEN callback clears it afterwards.
     */
    private void hideDeviceSelectDialog(){
        deviceSelectClosing = true;
        if (deviceSelectAdapter != null) {
            deviceSelectAdapter.stopLiveUpdates();
        }
        blurView.setVisibility(View.GONE);
        deviceSelectBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    /**
     * Checks a tap in the multi list and, if the tracker is not allowed, clears its shown flag,
     * refreshes the list and shows a toast. If no account device has the tracker's code, the
     * method returns without any check.
     */
    private void onCreateMultilistItemClick(Tracker tracker, int tracker_position) {
        Logger.i("RTTViewer_Activity_Main", "Item.click", false);
        int a;
        ArrayList<Tracker> trackers = deviceSelectAdapter.getTrackers();

        Commons.DeviceInfo device = null;
        for(Commons.DeviceInfo d : devices){
            if(d.GetHideCode().equals(tracker.getCode())) {
                device = d;
            }
        }

        if(device == null) return;

        // Status comes from the stored device data, and the free-tracker date rule compares the
        // saved "track_date" setting, which defaults to today.
        int device_state = Commons.CheckDeviceStatus(Commons.GetDeviceData(this, 1, device.GetHideCode()), device.GetHideCode());
        String LastProfile = settings.getString("track_date", CustomTools.get_current_date(".", 1));

        if(!device.isEnable()){
            CustomTools.ShowToast(getApplicationContext(), getString(R.string.block_device_text));
            tracker.setShown(false);
            deviceSelectAdapter.notifyDataSetChanged();
        }else {
            if (device.getTestDevice() == 1) {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.test_tracker_track_deny));
                tracker.setShown(false);
                deviceSelectAdapter.notifyDataSetChanged();
            }else if (device_state != 1) {
                if (device_state == 0) {
                    //бесплатный трекер, проверяем что бы дата трека для него была только текущая
                    if (!LastProfile.equals(CustomTools.get_current_date(".", 1))) {
                        CustomTools.ShowToast(Activity_Main.this, getString(R.string.track_free_tracker_error));
                        tracker.setShown(false);
                        deviceSelectAdapter.notifyDataSetChanged();
                    }
                } else { //any free tracker, don't allow multiply display
                    CustomTools.ShowToast(this, getString(R.string.track_free_tracker_error));
                    tracker.setShown(false);
                    deviceSelectAdapter.notifyDataSetChanged();
                }
            } else {

                // With an interval track (more than one date), only one tracker may be shown. If
                // any other row is already shown, the tapped one is refused.
                if (trackParams != null && trackParams.getDate().size() > 1) { //если интервальный трек
                    boolean found = false;
                    for(a = 0; a < trackers.size(); a++) {
                        if (a != tracker_position && trackers.get(a).isShown()) {
                            found = true;
                            break;
                        }
                    }
                    if (found && a != tracker_position) {
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.one_tracker_error));
                        tracker.setShown(false);
                        deviceSelectAdapter.notifyDataSetChanged();
                    }

                }
            }
        }

        // The link checks run whatever the result above was, and their messages are checked in
        // order: invalid link, then no-track flag, then dates outside the start–stop window.
        if(tracker.getLink() != null) {

            boolean good_interval = true;
            long start_link_time = parseStringDate(tracker.getLink().getStart());
            long end_link_time = parseStringDate(tracker.getLink().getStop());

            for (Calendar c : trackParams.getDate()) {
                long current_cal_date = c.getTimeInMillis();
                if (start_link_time != 0 && current_cal_date < start_link_time)
                    good_interval = false;
                if (end_link_time != 0 && current_cal_date > end_link_time)
                    good_interval = false;
            }

            if (!tracker.getLink().isValid()) {
                CustomTools.ShowToast(this, getString(R.string.track_free_tracker_error_valid));
                tracker.setShown(false);
                deviceSelectAdapter.notifyDataSetChanged();
            } else if (tracker.getLink().getNotrack() == 1) {
                CustomTools.ShowToast(this, getString(R.string.track_free_tracker_error_notrack));
                tracker.setShown(false);
                deviceSelectAdapter.notifyDataSetChanged();
            } else if (!good_interval) {
                CustomTools.ShowToast(this, getString(R.string.track_free_tracker_error_date));
                tracker.setShown(false);
                deviceSelectAdapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Builds or rebuilds the device-select sheet. The old adapter's live updates are stopped
     * before it is replaced, so it doesn't keep running after it is replaced.
     */
    private void initSelectDeviceDialog() {
        if (deviceSelectAdapter != null) {
            deviceSelectAdapter.stopLiveUpdates();
        }

        ArrayList<Tracker> trackers = createTrakersList();

        applyButton = findViewById(R.id.device_select_save_bottom_button);
        // When both the stored login and password are empty, the button becomes a sign-in button
        // that acts only in mode 1. Otherwise it is an apply button that acts only in mode 2.
        if(settings.getString("pref_lgt_login", "").isEmpty() && settings.getString("pref_lgt_passwd", "").isEmpty()){
            applyButton.setText(R.string.sign_button);
            applyButton.setOnClickListener(view -> {
                if(trackerPathViewModel.getDeviceSelectMode() == 1) onDeviceSelectApplyButtonClick();
            });
        }else {
            applyButton.setText(R.string.apply);
            applyButton.setOnClickListener(view -> {
                if(trackerPathViewModel.getDeviceSelectMode() == 2) {
                    onCreateMultilistApplyButtonClick(trackerPathViewModel.isSelectMode(), deviceSelectAdapter.getTrackers());
                }
            });
        }

        deviceSelectBottomRV = findViewById(R.id.device_select_bottom_recycler_view);

        deviceSelectAdapter = new DeviceRecyclerAdapter(this, trackers, markerInfo, deviceSelectBottomRV, deviceModels, settings);
        // Row taps go to the single-device or multi-list handler according to the view model's
        // current mode.
        deviceSelectAdapter.setOnItemClickListener((data, position) -> {
            // mode 1 - single device selection, mode 2 - building a list of devices
            if(trackerPathViewModel.getDeviceSelectMode() == 1) {
                onDeviceItemClick(data);
            }else if (trackerPathViewModel.getDeviceSelectMode() == 2) {
                onCreateMultilistItemClick(data, position);
            }
        });
        deviceSelectBottomRV.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

        // Set before the new concat adapter is attached.
        initialDeviceSheetPositionPending = true;
        deviceActionsAdapter = new DeviceSheetSectionAdapter(R.layout.devices_sheet_actions, this::bindDeviceSheetActions);
        deviceEmptyAdapter = new DeviceSheetSectionAdapter(R.layout.devices_sheet_empty, this::bindDeviceSheetEmpty);
        // ISOLATED_STABLE_IDS keeps the ids of the header, device and empty sections apart, so
        // equal ids from different sections don't collide.
        deviceSheetAdapter = new ConcatAdapter(
                new ConcatAdapter.Config.Builder()
                        .setStableIdMode(ConcatAdapter.Config.StableIdMode.ISOLATED_STABLE_IDS)
                        .build(),
                deviceActionsAdapter,
                deviceSelectAdapter,
                deviceEmptyAdapter);
        deviceSelectBottomRV.setAdapter(deviceSheetAdapter);
        updateDevicesSheetState();

        if (deviceSelectCallback != null) {
            deviceSelectBehavior.removeBottomSheetCallback(deviceSelectCallback);
        }

        deviceSelectCallback = new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // On HIDDEN: the closing flag is cleared, live updates stop, and the unified sheet
                // puts back the top sheet and zoom. The matching view model selection is then set
                // to its own value again, which notifies its observers.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    deviceSelectClosing = false;
                    deviceSelectAdapter.stopLiveUpdates();
                    if (isUnifiedDeviceSheet()) {
                        unselectBottomItems();
                        setZoomTime();
                        restoreTopSheetState();
                    }
                    if(trackerPathViewModel.isBottomTrackMode()) trackerPathViewModel.getSelectedBottomTrackers().setValue(trackerPathViewModel.getSelectedBottomTrackers().getValue());
                    else if (trackerPathViewModel.isParamDialogMode())trackerPathViewModel.getSelectedTrackersForPath().setValue(trackerPathViewModel.getSelectedTrackersForPath().getValue());
                    else if(trackerPathViewModel.getLaunchedDialog() != null && trackerPathViewModel.getLaunchedDialog() == zoneBottomMenuBehavior) {
                        blurView.setVisibility(View.VISIBLE);
                        zoneBottomMenuBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }else if(blurView.getVisibility() == View.VISIBLE) blurView.setVisibility(View.GONE);
                } else if (!deviceSelectClosing) {
                    deviceSelectAdapter.startLiveUpdates();
                    if (blurView.getVisibility() != View.VISIBLE)
                        blurView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                // Ignore
            }
        };

        deviceSelectBehavior.addBottomSheetCallback(deviceSelectCallback);
    }


    /**
     * Opens the login form. The flags passed to it come from reg_state (2 marks an unconfirmed
     * registration) and from whether the account is a hosting one, which also picks the caption.
     */
    private void onDeviceSelectApplyButtonClick(){
        int old_state = settings.getInt("reg_state", -1);
        Intent intent = Commons.get_login_form_params(getApplicationContext());
        if (old_state == 2)
            intent.putExtra("reg_not_confirm", true);
        else intent.putExtra("reg_not_confirm", false);

        intent.putExtra("start_from_settings", true);
        boolean SelectedAuth = false;
        String a = getString(R.string.login_form_caption_lgt);
        if(isHostingAccount()) {
            SelectedAuth = true;
            a = getString(R.string.login_form_caption_host);
        }
        intent.putExtra("reg_hosting", SelectedAuth);
        intent.putExtra("login_caption", a);

        // Saves the current login before the login screen opens.
        oldUsername = settings.getString("pref_lgt_login", "");
        hideDeviceSelectDialog();
        // The sheet is hidden first, and the login screen is launched 300 ms later on a Handler.
        new Handler().postDelayed(() -> loginActivityLauncher.launch(intent), 300);
    }
}
