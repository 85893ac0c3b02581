/*
 * Builds and shows a slide-in device info panel for one tracker. The panel has seven tabs: main
 * data, track, geozone, state, two configuration fragments, and SMS commands. showDeviceInfo first
 * rejects blocked devices and devices reporting no data. It then fills the main tab from the
 * DeviceModel and decides which tabs are visible, using saved preferences, account login data,
 * tariff type, device kind and test or hidden status. Next it wires the tab switching, the SMS
 * command list, the delete buttons and two delayed fragment loads. Last, if the panel is hidden,
 * it slides it in. The panel fields keep their state between calls, so a reopened panel returns to
 * the tab used last.
 */
package com.app.rtt.viewer;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.Slide;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;
import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.Geofences.GeoZone;
import com.app.rtt.deivcefragments.RttComFragment;
import com.app.rtt.deivcefragments.RttConfFragment;
import com.app.rtt.deivcefragments.SmsCollection;
import com.app.rtt.settings.DeviceActivity;
import com.app.rtt.settings.InfoDialogSettingsActivity;
import com.app.rtt.settings.TarifParams;
import com.app.rtt.viewer.adapters.SmsCommandAdapter;
import com.app.rtt.viewer.adapters.TopParamsAdapter;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import eightbitlab.com.blurview.BlurView;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.util.GeoPoint;

/**
 * Main viewer activity. Besides its own screen it acts as the callback target for thread
 * completion, osmdroid receiver registration, login checks and clicks in the top parameters list.
 */
public class Activity_Main extends AppCompatActivity implements ThreadComplete,
        IRegisterReceiver, CheckLoginTaskComplete, TopParamsAdapter.OnItemClickListener
{
    /**
     * Side drawer. Its lock mode is set to LOCK_MODE_LOCKED_CLOSED once the info panel is filled,
     * so it cannot be swiped open over the panel.
     */
    private DrawerLayout drawer;

    /*FOR INFO DIALOG*/
    private TabLayout tabLayout;
    /**
     * Index of the info tab chosen last. onTabSelected updates it, and the end of showDeviceInfo
     * selects it again, so the next opening returns to the same tab instead of tab 0.
     */
    private int infoTabSelected;
    /**
     * Blur layer behind the info panel. The delete flow hides it together with infoDialog while a
     * confirmation dialog is up and restores it on No or Close. The slide transition makes it
     * visible when the transition starts.
     */
    private BlurView blurView;
    /**
     * The info panel card. Its visibility tells showDeviceInfo whether this is a fresh opening,
     * which plays the slide animation and resets firstDateSelected, or a refresh of a panel that
     * is already showing.
     */
    private MaterialCardView infoDialog;
    /**
     * Geozone state read by the geozone tab. A result code of 1 rebuilds the zone layout from this
     * object, 3 shows the deny message, and any other value or null triggers loadGeozone.
     */
    private GeoZone zone;
    /**
     * Position handed to PathOnOff when the distance card is tapped.
     */
    private GeoPoint current_device;
    /**
     * tarifType equal to 4 hides the two configuration tabs (4 and 5), whatever the other rules
     * decide.
     */
    private int size, tarifType;
    /**
     * Launches DeviceActivity with the createcommand or assigncommand action from the SMS tab
     * buttons and from the missing-phone warning.
     */
    private ActivityResultLauncher<Intent> deviceActivityLauncher;
    /**
     * Set to true on every fresh opening of the panel, before anything else runs.
     */
    private boolean firstDateSelected;
    /**
     * Progress bar made visible when either configuration fragment is attached after its delay.
     */
    private ProgressBar infoProgress;
    /*FOR INFO DIALOG*/

    private TrackPath.OnDeviceChanged listener;

    /**
     * When present with a nonzero PIN code, it hides the SMS tab.
     */
    private TarifParams tarifParams;
    /**
     * Nonzero means the track tab is also hidden for accounts that need a phone number (see
     * need_phone_num).
     */
    private int noTrack = 0;

    /**
     * Editor used to store the opened device IMEI under rtt_imei. It writes with commit, so the
     * value is on disk before the configuration fragments are created.
     */
    private SharedPreferences.Editor settings_editor;
    /**
     * Read for device_nocheck, which is passed to DeviceActivity as the nocheck extra.
     */
    private SharedPreferences settings;

    /**
     * Cache checkbox in the panel. It is forced to unchecked every time the panel is filled.
     */
    private MaterialCheckBox deviceInfoCacheCheck;
    /**
     * Device code used by the delete handler. The handler reads this field, not the code parameter
     * it was built with, so a confirmation always acts on the device shown last.
     */
    private String deviceInfoCode;


    /**
     * Fills and shows the info panel for one device. model supplies position and sensor text,
     * device supplies naming and account data, code identifies the device in SMS collections and
     * deletions, and iscurrent_device switches to the layout for the user's own device. If the
     * device is disabled, or reports no data, only an alert is shown and the panel is not touched.
     */
    private void showDeviceInfo(Commons.DeviceInfo device, final String code, final DeviceModel model, int icon_resource_id, boolean iscurrent_device){
        // Only a panel that is not yet showing counts as a fresh opening. A refresh while it is
        // visible leaves firstDateSelected alone.
        if(infoDialog.getVisibility() != View.VISIBLE){
            firstDateSelected = true;
        }

        // Stored before the early returns below, so even a rejected call replaces the code used by
        // later deletions.
        this.deviceInfoCode = code;
        final Context context = getApplicationContext();
        // A disabled device gets a non-cancelable alert with a single OK button and nothing else.
        if (!model.isEnabled()){
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
            builder.setTitle(getString(R.string.block_device_title)).
                    setMessage(getString(R.string.block_device_text)).
                    setIcon(R.drawable.ic_warning_dialog_material).
                    setCancelable(false).
                    setNegativeButton("ОК",
                            (dialog, id) -> dialog.cancel());
            // Returns before any view or preference is changed, so a panel already open keeps its
            // previous content.
            builder.show();
            return;
        }

        // A model whose gpslbs value is "s" (any case) and whose latitude and longitude are both
        // exactly 1.1 gets the no-data alert instead of the panel. Both coordinates must match for
        // this branch to apply.
        if(model.getGpslbs().equalsIgnoreCase("s") && model.getLatitude() == 1.1 && model.getLongitude() == 1.1){
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
            builder.setTitle(getString(R.string.block_device_title)).
                    setMessage(getString(R.string.block_device_nodata)).
                    setIcon(R.drawable.ic_warning_dialog_material).
                    setCancelable(false).
                    setNegativeButton("ОК",
                            (dialog, id) -> dialog.cancel());
            builder.show();
            return;
        }

        // Asks for the dates that have data for the current device, which is not necessarily the
        // device passed in, before the panel is built.
        getDatesWithData(List.of(getCurrentDevice()));

        // Falls back to the model name when the device has no name, so the caption is never left
        // empty.
        String caption = device.GetDeviceName();
        if (caption.equals("")) caption = device.GetModel();
        final String modelName = device.GetModel();
        String username = device.GetUsername();
        // Devices with a link show "-" as the user. This also makes the delete-row check below
        // fail for them, because "-" will not equal the stored login.
        if(device.getLink() != null) username = "-";

        // Stores the IMEI with commit. The configuration fragments attached later are created
        // after this write.
        settings_editor.putString("rtt_imei", device.getImei()).commit();

        // A NullPointerException anywhere in the panel setup is logged and swallowed, so the
        // slide-in at the end still runs with whatever was filled so far.
        try{
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            if(device != null){
                if(iscurrent_device){
                    // The delete row is shown only for the user's own device and only when its
                    // user equals the saved login. The scroll view is then anchored above the row
                    // so the row does not cover the content.
                    if(username.equals(pref.getString("pref_lgt_login", ""))){
                        ScrollView scrollView = (ScrollView)findViewById(R.id.scroll);
                        LinearLayout delete_layout = (LinearLayout)findViewById(R.id.delete_layout);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)scrollView.getLayoutParams();
                        layoutParams.addRule(RelativeLayout.ABOVE, R.id.delete_layout);
                        delete_layout.setVisibility(View.VISIBLE);
                    }
                }

                // These containers are the per-tab content areas. The tab listener below shows
                // exactly one of them and hides the others.
                final NestedScrollView scrollView = findViewById(R.id.scroll_main);
                final ScrollView scroll_zone = findViewById(R.id.scroll_zone);
                final RelativeLayout track_layout = findViewById(R.id.track_layout);
                final ScrollView scroll = findViewById(R.id.scroll_track);
                final ScrollView paramsScroll = findViewById(R.id.scroll_filter);
                final ImageView change_button = findViewById(R.id.track_sort_button);
                final TextView track_title = findViewById(R.id.track_title);
                final TextView zone_deny = findViewById(R.id.zone_deny);
                final RelativeLayout scroll_state = findViewById(R.id.scroll_state);
                final ScrollView scroll_state_layout = findViewById(R.id.scroll_state_layout);
                final FrameLayout frameLayout = findViewById(R.id.fragment_layout);
                final FrameLayout frameLayout1 = findViewById(R.id.fragment1_layout);
                final ImageView set_button = findViewById(R.id.set_button);


                // Views of the SMS tab: the command list, a no-data message and the create and
                // assign buttons.
                final RecyclerView recyclerView = findViewById(R.id.sms_recycle);
                final RelativeLayout smsLayout = findViewById(R.id.sms_layout);
                final TextView smsNoData = findViewById(R.id.sms_no_data);
                final LinearLayout smsBtnLayout = findViewById(R.id.sms_btn_layout);
                final Button smsCreateButton = findViewById(R.id.sms_create_button);
                final Button smsAssignButton = findViewById(R.id.sms_assign_button);



                TextView set_lat_title = findViewById(R.id.text_lat_title);
                TextView set_lon_title = findViewById(R.id.text_lon_title);
                TextView set_text = findViewById(R.id.device_name_text);
                // caption cannot be null at this point, because device.GetDeviceName or GetModel
                // has already been compared with "".
                if (caption != null) {
                    set_text.setText(caption);
                }
                TextView model_text = findViewById(R.id.device_model_text);
                model_text.setText(modelName);

                TextView user_text = findViewById(R.id.user_text);
                user_text.setText(username);

                TextView text_lat = findViewById(R.id.text_lat);
                TextView text_lon = findViewById(R.id.text_lon);


                // Rounds to four decimals with RoundingMode.UP, which moves away from zero. For
                // example 55.12341 gives 55.1235 and -37.00001 gives -37.0001. new
                // BigDecimal(double) uses the exact binary value, so a double a hair above a
                // four-decimal number also moves up one step in the fourth place.
                text_lat.setText(String.valueOf(new BigDecimal(model.getLatitude()).setScale(4, RoundingMode.UP).doubleValue()));

                text_lon.setText(String.valueOf(new BigDecimal(model.getLongitude()).setScale(4, RoundingMode.UP).doubleValue()));

                // The colon is removed from the shared latitude and longitude strings for these
                // titles.
                set_lat_title.setText(getString(R.string.device_info_lat).replace(":",""));
                set_lon_title.setText(getString(R.string.device_info_lon).replace(":",""));


                TextView text_date = findViewById(R.id.text_date);
                TextView text_date1 = findViewById(R.id.text_date1);

                // text_date shows the tracker activity state from Commons, and text_date1 shows
                // the raw date and time of the fix.
                text_date.setText(Commons.getTrackerActiveState(context, model));
                text_date1.setText(model.getDate() + " " + model.getTime());


                // For the user's own device the activity state row and its title are hidden.
                if (iscurrent_device) {
                    text_date.setVisibility(View.GONE);
                    findViewById(R.id.text_date_title).setVisibility(View.GONE);
                }

                ImageView info_icon = findViewById(R.id.info_icon);
                info_icon.setImageResource(icon_resource_id);

                // Switches the track tab between the track list and its filter
                change_button.setOnClickListener(v -> {
                    if(scroll.getVisibility() == View.VISIBLE){
                        change_button.setImageResource(R.drawable.ic_date_track);
                        paramsScroll.setVisibility(View.VISIBLE);
                        scroll.setVisibility(View.INVISIBLE);
                        track_title.setText(context.getString(R.string.info_tab_track_filter));
                    }else{
                        change_button.setImageResource(R.drawable.ic_sort);
                        paramsScroll.setVisibility(View.INVISIBLE);
                        scroll.setVisibility(View.VISIBLE);
                        track_title.setText(context.getString(R.string.info_tab_track_main));
                    }
                });

                TextView tracker_text = findViewById(R.id.text_tracker);
                // The act value is compared as text, so only a value printing as "1" reads as
                // turned on. Every other value, including 0 and unknown codes, reads as turned
                // off.
                String ts = String.valueOf(model.getAct());
                tracker_text.setText(ts.equals("1") ? context.getResources().getString(R.string.device_info_turnon) : context.getResources().getString(R.string.device_info_turnoff));
                // The tracker on/off row is hidden for the user's own device, mirroring the date
                // row above.
                if(iscurrent_device) tracker_text.setVisibility(View.GONE);
                    else tracker_text.setVisibility(View.VISIBLE);

                TextView speed_text = findViewById(R.id.text_speed);
                // Speed is shown with the unit string appended after a space.
                speed_text.setText(String.valueOf(model.getSpeed()) + " " + context.getResources().getString(R.string.device_info_spd));

                TextView azimuth_text = findViewById(R.id.text_azimuth);
                azimuth_text.setText(String.valueOf(model.getAzimuth()));

                TextView altitude_text = findViewById(R.id.text_altitude);
                altitude_text.setText(String.valueOf(model.getAltitude()));


                TextView valid_text = findViewById(R.id.valid_title);
                final MaterialCardView main_layout = findViewById(R.id.gps_layout);

                MaterialCardView build_distance = findViewById(R.id.send_button_card);
                // The distance card works only when both coordinates are nonzero. If either is
                // exactly 0.0 the card is removed, because there is no usable starting point for
                // PathOnOff.
                if(model.getLatitude() != 0.0 && model.getLongitude() != 0.0){
                    build_distance.setOnClickListener(v -> {
                        // PathOnOff receives the stored current_device point, not this model's
                        // coordinates, together with the start and stop labels.
                        PathOnOff(1, current_device, R.string.viewer_distance, R.string.viewer_distance_stop, true);
                    });
                }else build_distance.setVisibility(View.GONE);


                // Each sensor card follows the same rule. An empty string from the model getter
                // removes the card, and otherwise the getter's HTML is rendered into it. The
                // getter runs twice, once for the test and once for the text.
                if(model.getGPSData(context).equals("")) main_layout.setVisibility(View.GONE);
                else {
                    main_layout.setVisibility(View.VISIBLE);
                    valid_text.setText(Html.fromHtml(model.getGPSData(context)));
                }

                TextView glonass_text = findViewById(R.id.glonass_text);
                final MaterialCardView glonass_layout = findViewById(R.id.glonass_layout);

                if(model.getGlonassData(context).equals("")) glonass_layout.setVisibility(View.GONE);
                else {
                    glonass_layout.setVisibility(View.VISIBLE);
                    glonass_text.setText(Html.fromHtml(model.getGlonassData(context)));
                }

                TextView gsm_text = findViewById(R.id.gsm_text);
                final MaterialCardView gsm_layout = findViewById(R.id.gsm_layout);
                // The cache checkbox is reset to unchecked on every fill, so a check from a
                // previous device does not carry over.
                deviceInfoCacheCheck = findViewById(R.id.cache_check_dlg);
                deviceInfoCacheCheck.setChecked(false);

                if(model.getGsmData(context).equals("")) gsm_layout.setVisibility(View.GONE);
                else {
                    gsm_layout.setVisibility(View.VISIBLE);
                    gsm_text.setText(Html.fromHtml(model.getGsmData(context)));
                }

                TextView app_text = findViewById(R.id.app_text);
                final MaterialCardView app_layout = findViewById(R.id.app_layout);

                if(model.getAppData(context).equals("")) app_layout.setVisibility(View.GONE);
                else {
                    app_layout.setVisibility(View.VISIBLE);
                    app_text.setText(Html.fromHtml(model.getAppData(context)));
                }

                TextView temp_text = findViewById(R.id.temp_text);
                final MaterialCardView temp_layout = findViewById(R.id.temp_layout);

                if(model.getTemperature(context).equals("")) temp_layout.setVisibility(View.GONE);
                else {
                    temp_layout.setVisibility(View.VISIBLE);
                    temp_text.setText(Html.fromHtml(model.getTemperature(context)));
                }

                TextView bat_text = findViewById(R.id.bat_text);
                final MaterialCardView bat_layout = findViewById(R.id.bat_layout);

                if (model.getBatteryData(context).equals("")) bat_layout.setVisibility(View.GONE);
                else {
                    bat_layout.setVisibility(View.VISIBLE);
                    bat_text.setText(Html.fromHtml(model.getBatteryData(context)));
                }

                TextView motion_text = findViewById(R.id.motion_text);
                final MaterialCardView motion_layout = findViewById(R.id.motion_layout);

                if(model.getMotionData(context).equals("")) motion_layout.setVisibility(View.GONE);
                else {
                    motion_layout.setVisibility(View.VISIBLE);
                    motion_text.setText(Html.fromHtml(model.getMotionData(context)));
                }

                TextView odo_text = findViewById(R.id.odo_text);
                final MaterialCardView odo_layout = findViewById(R.id.odo_layout);

                if(model.getOdometrData(context).equals("")) odo_layout.setVisibility(View.GONE);
                else {
                    odo_layout.setVisibility(View.VISIBLE);
                    odo_text.setText(Html.fromHtml(model.getOdometrData(context)));
                }

                TextView accel_text = findViewById(R.id.accel_text);
                final MaterialCardView accel_layout = findViewById(R.id.accel_layout);

                if(model.getAccelData(context).equals("")) accel_layout.setVisibility(View.GONE);
                else {
                    accel_layout.setVisibility(View.VISIBLE);
                    accel_text.setText(Html.fromHtml(model.getAccelData(context)));
                }

                TextView signal_text = findViewById(R.id.signal_text);
                final MaterialCardView signal_layout = findViewById(R.id.signal_layout);
                if(model.getSignalData(context).equals("")) signal_layout.setVisibility(View.GONE);
                else {
                    signal_layout.setVisibility(View.VISIBLE);
                    signal_text.setText(Html.fromHtml(model.getSignalData(context)));
                }

                TextView sos_text = findViewById(R.id.sos_text);
                final MaterialCardView sos_layout = findViewById(R.id.sos_layout);
                if(model.getSosData(context).equals("")) sos_layout.setVisibility(View.GONE);
                else{
                    sos_layout.setVisibility(View.VISIBLE);
                    sos_text.setText(Html.fromHtml(model.getSosData(context)));
                }

                TextView ev_text = findViewById(R.id.event_text);
                final ImageView ev_image = findViewById(R.id.event_image);
                final MaterialCardView event_layout = findViewById(R.id.event_layout);
                // The event card picks its icon from the model. A customtext event uses the green
                // icon. Other events hide the icon when getWieventcode is 1 and use sh_first
                // otherwise.
                if(model.getEventsData(context).equals("")) event_layout.setVisibility(View.GONE);
                else{
                    event_layout.setVisibility(View.VISIBLE);
                    if(model.getEventcode().equals("customtext")) ev_image.setImageResource(R.drawable.eventgreen);
                    else{
                        if(model.getWieventcode() == 1) ev_image.setVisibility(View.GONE);
                        else ev_image.setImageResource(R.drawable.sh_first);
                    }

                    ev_text.setText(Html.fromHtml(model.getEventsData(context)));
                }


                TextView big_text = findViewById(R.id.big_text);
                final MaterialCardView big_layout = findViewById(R.id.big_layout);
                if(model.getBigData(context).equals("")) big_layout.setVisibility(View.GONE);
                else{
                    big_layout.setVisibility(View.VISIBLE);
                    big_text.setText(Html.fromHtml(model.getBigData(context)));
                }

                TextView in_text = findViewById(R.id.in_text);
                final MaterialCardView in_layout = findViewById(R.id.in_layout);
                if(model.getInputData(context).equals("")) in_layout.setVisibility(View.GONE);
                else{
                    in_layout.setVisibility(View.VISIBLE);
                    in_text.setText(Html.fromHtml(model.getInputData(context)));
                }

                // Kept in a field because the delayed fragment loads below show it later.
                infoProgress = (ProgressBar)findViewById(R.id.info_progress);

                // All seven tabs and the settings button are made visible first. The rules below
                // only hide them, except the own-device branch that can bring back tabs 4 and 5,
                // so each fill starts from the full set.
                tabLayout.getTabAt(0).view.setVisibility(View.VISIBLE);
                tabLayout.getTabAt(1).view.setVisibility(View.VISIBLE);
                tabLayout.getTabAt(2).view.setVisibility(View.VISIBLE);
                tabLayout.getTabAt(3).view.setVisibility(View.VISIBLE);
                tabLayout.getTabAt(4).view.setVisibility(View.VISIBLE);
                tabLayout.getTabAt(5).view.setVisibility(View.VISIBLE);
                tabLayout.getTabAt(6).view.setVisibility(View.VISIBLE);
                set_button.setVisibility(View.VISIBLE);

                // tab_selection holds six booleans saved under info_dlg_tabs. Entry i controls tab
                // i+1; tab 0 is always shown.
                ArrayList<Boolean>tab_selection = null;
                if(pref.contains("info_dlg_tabs")){
                    String ctab_selection = pref.getString("info_dlg_tabs", "");
                    // A stored value that is empty or contains "{}" is replaced with six true
                    // values and saved back, so every tab is enabled.
                    if(ctab_selection.contains("{}") || ctab_selection.length() == 0){
                        tab_selection = new ArrayList<>();
                        tab_selection.add(0, true);
                        tab_selection.add(1, true);
                        tab_selection.add(2, true);
                        tab_selection.add(3, true);
                        tab_selection.add(4, true);
                        tab_selection.add(5, true);
                        pref.edit().putString("info_dlg_tabs", new Gson().toJson(tab_selection)).commit();
                    }else{
                        try {
                            // Gson turns the stored JSON array into the list. If parsing throws,
                            // the code resets the list to six true values and saves it back, just
                            // as for an empty value.
                            tab_selection = new Gson().fromJson(ctab_selection, new TypeToken<ArrayList<Boolean>>() {
                            }.getType());
                        } catch (Exception ex) {
                            tab_selection = new ArrayList<>();
                            tab_selection.add(0, true);
                            tab_selection.add(1, true);
                            tab_selection.add(2, true);
                            tab_selection.add(3, true);
                            tab_selection.add(4, true);
                            tab_selection.add(5, true);
                            pref.edit().putString("info_dlg_tabs", new Gson().toJson(tab_selection)).commit();
                        }
                    }
                }else{
                    // When the key does not exist yet, six true values are created and saved.
                    tab_selection = new ArrayList<>();
                    tab_selection.add(0, true);
                    tab_selection.add(1, true);
                    tab_selection.add(2, true);
                    tab_selection.add(3, true);
                    tab_selection.add(4, true);
                    tab_selection.add(5, true);
                    pref.edit().putString("info_dlg_tabs", new Gson().toJson(tab_selection)).commit();
                }

                // A saved list of five entries gets a sixth true value appended and is saved
                // again. For example a stored [true,false,true,true,true] becomes six entries, tab
                // 2 is hidden and the SMS tab stays enabled.
                if(tab_selection.size() == 5)
                {
                    tab_selection.add(5, true);
                    pref.edit().putString("info_dlg_tabs", new Gson().toJson(tab_selection)).commit();
                }


                // Applies the saved choices with the offset of one: entries 0 to 5 hide tabs 1 to
                // 6.
                if (!tab_selection.get(0))
                {
                    tabLayout.getTabAt(1).view.setVisibility(View.GONE);
                }

                if (!tab_selection.get(1))
                {
                    tabLayout.getTabAt(2).view.setVisibility(View.GONE);
                }

                if (!tab_selection.get(2))
                {
                    tabLayout.getTabAt(3).view.setVisibility(View.GONE);
                }

                if (!tab_selection.get(3))
                {
                    tabLayout.getTabAt(4).view.setVisibility(View.GONE);
                }

                if (!tab_selection.get(4))
                {
                    tabLayout.getTabAt(5).view.setVisibility(View.GONE);
                }

                if (!tab_selection.get(5))
                {
                    tabLayout.getTabAt(6).view.setVisibility(View.GONE);
                }

                // SMS is allowed for the device labelled with the mydevice string, and for any
                // other device only when its phone number is not empty.
                boolean sms_not_deny = false;
                if(device != null){
                    if(device.GetUsername().equals(getString(R.string.mydevice))){
                        sms_not_deny = true;
                    }else sms_not_deny = device.getPhone().length() != 0;
                }

                // Operator precedence makes this read as (tarifParams exists and (PIN is nonzero
                // or the login contains "*")) or SMS not allowed. Either case hides the SMS tab
                // and skips building its list.
                if(tarifParams != null && (tarifParams.getPinCode() != 0 || pref.getString("pref_lgt_login", "").contains("*")) || !sms_not_deny) tabLayout.getTabAt(6).view.setVisibility(View.GONE);
                else
                {
                    // SMS collections are saved per login under "sms_collection_" followed by the
                    // login, as a JSON array. A missing or empty value leads to an empty list.
                    String sms_collection_str = pref.getString("sms_collection_" + pref.getString("pref_lgt_login", ""), "");
                    ArrayList<SmsCollection> smsCollections = null;
                    if(sms_collection_str != null && sms_collection_str.length() != 0) smsCollections = new Gson().fromJson(sms_collection_str, new TypeToken<ArrayList<SmsCollection>>(){}.getType());
                    if(smsCollections == null) smsCollections = new ArrayList<>();
                    if(smsCollections != null)
                    {
                        ArrayList<String> smsCommands = null;
                        // There is no break in this loop, so when several collections are assigned
                        // to this code, the last one in the list supplies the commands.
                        for(SmsCollection smsCollection : smsCollections)
                            if(smsCollection.getAssignedTrackers().contains(code)) smsCommands = smsCollection.getSmsList();
                        // null means no collection is assigned to this device, so the no-data text
                        // and both buttons are shown. An assigned collection with no commands
                        // shows a different message and no buttons. A non-empty list hides both.
                        if(smsCommands == null)
                        {
                            smsCommands = new ArrayList<>();
                            smsNoData.setVisibility(View.VISIBLE);
                            smsBtnLayout.setVisibility(View.VISIBLE);
                            smsNoData.setText(R.string.sms_nodata_dialog);
                        }else if (smsCommands != null && smsCommands.size() == 0)
                        {
                            smsNoData.setVisibility(View.VISIBLE);
                            smsBtnLayout.setVisibility(View.GONE);
                            smsNoData.setText(R.string.sms_command_nodata_dialog);
                        }else
                        {
                            smsNoData.setVisibility(View.GONE);
                            smsBtnLayout.setVisibility(View.GONE);
                        }

                        // Create opens DeviceActivity with the createcommand action. The panel is
                        // hidden first so it is not left behind the new screen.
                        smsCreateButton.setOnClickListener(v -> {
                            hideAnimationInfoDialog();
                            Intent intent = new Intent(this, DeviceActivity.class);
                            intent.putExtra("nocheck", settings.getBoolean("device_nocheck", false));
                            intent.setAction("createcommand");
                            deviceActivityLauncher.launch(intent);
                        });


                        // With no saved collections at all there is nothing to assign, so the
                        // assign button is disabled and recoloured.
                        if(smsCollections != null && smsCollections.size() == 0)
                        {
                            smsAssignButton.setEnabled(false);
                            smsAssignButton.setTextColor(getResources().getColor(R.color.colorNavHeader));
                        }

                        // Assign passes this device's code, so DeviceActivity can link a
                        // collection to it.
                        smsAssignButton.setOnClickListener(v -> {
                            hideAnimationInfoDialog();
                            Intent intent = new Intent(this, DeviceActivity.class);
                            intent.putExtra("nocheck", settings.getBoolean("device_nocheck", false));
                            intent.setAction("assigncommand");
                            intent.putExtra("code", code);
                            deviceActivityLauncher.launch(intent);
                        });

                        ArrayList<String> finalSmsCommands = smsCommands;
                        // The adapter's callback opens a warning about a missing phone number. Its
                        // positive button leads to the same assign screen for this code.
                        SmsCommandAdapter smsCommandAdapterSmsCommandAdapter = new SmsCommandAdapter(this, finalSmsCommands, device ,() -> {
                            MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(this);
                            dialog.setTitle(R.string.warning_title)
                                  .setIcon(R.drawable.ic_warning_dialog_material)
                                  .setMessage(R.string.no_phone_set)
                                  .setPositiveButton(R.string.enter_phone, (dialog1, which) -> {
                                hideAnimationInfoDialog();
                                Intent intent = new Intent(this, DeviceActivity.class);
                                intent.putExtra("nocheck", settings.getBoolean("device_nocheck", false));
                                intent.setAction("assigncommand");
                                intent.putExtra("code", code);
                                deviceActivityLauncher.launch(intent);
                            })
                            .setNegativeButton(R.string.cancel, (dialog1, which) -> {});
                            dialog.show();
                        });
                        recyclerView.setLayoutManager(new LinearLayoutManager(this));
                        recyclerView.setAdapter(smsCommandAdapterSmsCommandAdapter);
                    }
                }

                // Tabs 4 and 5 are shown again only for an Android realtimetracker model (matched
                // case-insensitively on both words) that belongs to mydevice and is not a test
                // device, and then only if the saved choices 3 and 4 allow them. Every other
                // device loses both tabs.
                if ((device.GetModel().toLowerCase().contains("realtimetracker") && device.GetModel().toLowerCase().contains("android")) && device.GetUsername().equals(getString(R.string.mydevice)) && device.getTestDevice() != 1) {
                    if (tab_selection.get(3))
                    {
                        tabLayout.getTabAt(4).view.setVisibility(View.VISIBLE);
                    }

                    if (tab_selection.get(4))
                    {
                        tabLayout.getTabAt(5).view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    tabLayout.getTabAt(4).view.setVisibility(View.GONE);
                    tabLayout.getTabAt(5).view.setVisibility(View.GONE);

                    FragmentManager fragmentManager = getSupportFragmentManager();
                    // This lookup uses the tag rttconf and only logs whether it was found. It
                    // changes nothing in the panel.
                    Fragment conf = fragmentManager.findFragmentByTag("rttconf");
                    if(conf != null){
                        Logger.v("RTTViewer_Activity_Main", "RttConf not null", false);
                    }else Logger.v("RTTViewer_Activity_Main", "RttConf is null", false);
                }

                // A device whose hide code equals this fixed string, or any test device, loses the
                // track, zone and state tabs and the settings button.
                if (device.GetHideCode().equals("86456123453142658763587") || device.getTestDevice() == 1)
                {
                    tabLayout.getTabAt(1).view.setVisibility(View.GONE);
                    tabLayout.getTabAt(2).view.setVisibility(View.GONE);
                    tabLayout.getTabAt(3).view.setVisibility(View.GONE);
                    set_button.setVisibility(View.GONE);
                }

                // need_phone_num is true when the saved login or password is empty, when the login
                // contains "*", or when apppass is nonzero.
                boolean need_phone_num = pref.getString("pref_lgt_login", "").equals("") || pref.getString("pref_lgt_passwd", "").equals("") || pref.getString("pref_lgt_login", "").equals("") || pref.getString("pref_lgt_login", "").contains("*") || pref.getInt("apppass", 0) != 0;
                // Tariff type 4 hides both configuration tabs after the own-device rule, so it
                // overrides that rule.
                if (tarifType == 4) {
                    tabLayout.getTabAt(4).view.setVisibility(View.GONE);
                    tabLayout.getTabAt(5).view.setVisibility(View.GONE);
                }

                // Accounts that need a phone number lose the settings button and the zone, state
                // and configuration tabs. They lose the track tab too when noTrack is nonzero.
                if (need_phone_num) {
                    set_button.setVisibility(View.GONE);
                    if(noTrack != 0) tabLayout.getTabAt(1).view.setVisibility(View.GONE);
                    tabLayout.getTabAt(2).view.setVisibility(View.GONE);
                    tabLayout.getTabAt(3).view.setVisibility(View.GONE);
                    tabLayout.getTabAt(4).view.setVisibility(View.GONE);
                    tabLayout.getTabAt(5).view.setVisibility(View.GONE);
                }

                final FragmentManager fragmentManager = getSupportFragmentManager();
                // Keeps the drawer shut while the panel is up.
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

                // A new listener is added on each fill and captures this call's views. Every case
                // sets one content container VISIBLE and the rest INVISIBLE.
                tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        // Stored first, so the panel reopens on this tab even if a case below
                        // returns early.
                        infoTabSelected = tab.getPosition();
                        // The zone deny text is cleared on every switch; only the zone case can
                        // show it again.
                        zone_deny.setVisibility(View.GONE);
                        switch (tab.getPosition()){
                            case 0:
                                scroll_zone.setVisibility(View.INVISIBLE);
                                track_layout.setVisibility(View.INVISIBLE);
                                scrollView.setVisibility(View.VISIBLE);
                                scroll_state.setVisibility(View.INVISIBLE);
                                frameLayout.setVisibility(View.INVISIBLE);
                                frameLayout1.setVisibility(View.INVISIBLE);
                                smsLayout.setVisibility(View.INVISIBLE);
                                break;
                            case 1:
                                // The track tab rebuilds its parameters and filter layout each
                                // time it is selected. The filter's click handler reopens the
                                // track device info, and the tracker row is hidden.
                                initTrackParams();

                                setTrackParams();
                                initParamsDialogLayout(getWindow().getDecorView().getRootView(), view -> {
                                    clickShowTrackDeviceInfo();
                                }, false);
                                ((RelativeLayout) findViewById(R.id.tracker_layout)).setVisibility(View.GONE);
                                scroll_zone.setVisibility(View.INVISIBLE);
                                track_layout.setVisibility(View.VISIBLE);
                                scrollView.setVisibility(View.INVISIBLE);
                                scroll_state.setVisibility(View.INVISIBLE);
                                frameLayout.setVisibility(View.INVISIBLE);
                                frameLayout1.setVisibility(View.INVISIBLE);
                                smsLayout.setVisibility(View.INVISIBLE);
                                break;
                            case 2:
                                scroll_zone.setVisibility(View.VISIBLE);
                                track_layout.setVisibility(View.INVISIBLE);
                                scrollView.setVisibility(View.INVISIBLE);
                                scroll_state.setVisibility(View.INVISIBLE);
                                frameLayout.setVisibility(View.INVISIBLE);
                                frameLayout1.setVisibility(View.INVISIBLE);
                                smsLayout.setVisibility(View.INVISIBLE);

                                // Uses the cached zone when it exists. Code 1 builds the zone
                                // layout from it, and code 3 shows the deny text in place of the
                                // zone scroll. Both return without loading. Any other code, or no
                                // zone, falls through to loadGeozone.
                                if(zone != null){
                                    if(zone.getResultCode() == 1){
                                        initZoneDialogLayout(getWindow().getDecorView().getRootView(), null);
                                        return;
                                    }else if(zone != null && zone.getResultCode() == 3){
                                        zone_deny.setVisibility(View.VISIBLE);
                                        scroll_zone.setVisibility(View.GONE);
                                        return;
                                    }
                                }
                                loadGeozone();
                                break;
                            case 3:
                                scroll_zone.setVisibility(View.INVISIBLE);
                                track_layout.setVisibility(View.INVISIBLE);
                                scrollView.setVisibility(View.INVISIBLE);
                                scroll_state.setVisibility(View.VISIBLE);
                                frameLayout.setVisibility(View.INVISIBLE);
                                frameLayout1.setVisibility(View.INVISIBLE);

                                // The state layout is rebuilt each time its tab is selected.
                                initDeviceStateDialogLayout(getWindow().getDecorView().getRootView());
                                smsLayout.setVisibility(View.INVISIBLE);
                                break;
                            case 4:
                                // Case 4 shows the frame holding the rtt_conf fragment, and case 5
                                // the frame holding rtt_com.
                                frameLayout1.setVisibility(View.VISIBLE);
                                frameLayout.setVisibility(View.INVISIBLE);
                                scroll_zone.setVisibility(View.INVISIBLE);
                                track_layout.setVisibility(View.INVISIBLE);
                                scrollView.setVisibility(View.INVISIBLE);
                                scroll_state.setVisibility(View.INVISIBLE);
                                smsLayout.setVisibility(View.INVISIBLE);

                                break;
                            case 5:
                                frameLayout.setVisibility(View.VISIBLE);
                                frameLayout1.setVisibility(View.INVISIBLE);
                                scroll_zone.setVisibility(View.INVISIBLE);
                                track_layout.setVisibility(View.INVISIBLE);
                                scrollView.setVisibility(View.INVISIBLE);
                                scroll_state.setVisibility(View.INVISIBLE);

                                smsLayout.setVisibility(View.INVISIBLE);
                                break;
                            // The SMS tab only changes visibility. Its list was built earlier in
                            // this call.
                            case 6:
                                frameLayout.setVisibility(View.INVISIBLE);
                                frameLayout1.setVisibility(View.INVISIBLE);
                                scroll_zone.setVisibility(View.INVISIBLE);
                                track_layout.setVisibility(View.INVISIBLE);
                                scrollView.setVisibility(View.INVISIBLE);
                                scroll_state.setVisibility(View.INVISIBLE);
                                smsLayout.setVisibility(View.VISIBLE);

                                break;
                        }
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {}

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {}
                });

                // If the rtt_com tab survived the rules and no fragment with that tag exists yet,
                // RttComFragment is attached 500 ms later. The IMEI is committed again first,
                // before the fragment is created.
                if (tabLayout.getTabAt(5).view.getVisibility() == View.VISIBLE && fragmentManager.findFragmentByTag("rtt_com") == null) {
                    settings_editor.putString("rtt_imei", device.getImei()).commit();
                    // new Handler() with no Looper argument uses the calling thread's Looper,
                    // which here is the main thread, so the fragment transaction runs on the UI
                    // thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            infoProgress.setVisibility(View.VISIBLE);
                            final RttComFragment fragment = new RttComFragment();
                            fragmentManager.beginTransaction().replace(R.id.fragment_layout, fragment, "rtt_com").commit();
                        }
                    }, 500);
                }

                // Same pattern for RttConfFragment, 700 ms later, so the two attachments do not
                // run in the same frame. The guard tag rtt_conf prevents adding a second copy on
                // the next fill.
                if (tabLayout.getTabAt(4).view.getVisibility() == View.VISIBLE && fragmentManager.findFragmentByTag("rtt_conf") == null) {
                    settings_editor.putString("rtt_imei", device.getImei()).commit();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            final RttConfFragment fragment = new RttConfFragment();
                            infoProgress.setVisibility(View.VISIBLE);
                            fragmentManager.beginTransaction().replace(R.id.fragment1_layout, fragment, "rtt_conf").commit();
                        }
                    }, 700);
                }

                // Reselects the tab stored in infoTabSelected. If that tab is already the selected
                // one, TabLayout reports a reselect, which the listener ignores, so its content is
                // not rebuilt.
                tabLayout.getTabAt(infoTabSelected).select();

                // The settings button hides the panel and opens the screen that edits
                // info_dlg_tabs, which takes effect the next time the panel is filled.
                set_button.setOnClickListener(v -> {
                    hideAnimationInfoDialog();
                    startActivity(new Intent(this, InfoDialogSettingsActivity.class));
                });


                final Context contextfinal = context;
                MaterialButton deleteButton = findViewById(R.id.delete_button);
                MaterialButton deleteButton1 = findViewById(R.id.deleteall_button);

                // Handles the server reply to a deletion. A reply containing 1000 shows the
                // success hint and broadcasts need_reload_tracks. 1001, 1002 and 1003 each show
                // their own hint. Several codes in one reply each show a toast. An empty or null
                // reply does nothing, and the panel stays hidden.
                TrackPath.OnDateRequestCompete deleteReq =
                        response -> {
                            if (response != null && response.length() != 0) {
                                if(response.contains("1000")){
                                    CustomTools.ShowToast(contextfinal, contextfinal.getString(R.string.del_ok_hint));
                                    Intent intent = new Intent("need_reload_tracks");
                                    contextfinal.sendBroadcast(intent);
                                }

                                if(response.contains("1001")) CustomTools.ShowToast(contextfinal, contextfinal.getString(R.string.del_1001_hint));
                                if(response.contains("1002")) CustomTools.ShowToast(contextfinal, contextfinal.getString(R.string.del_1002_hint));
                                if(response.contains("1003")) CustomTools.ShowToast(contextfinal, contextfinal.getString(R.string.del_1003_hint));
                                hideAnimationInfoDialog();
                            }
                        };

                // One listener serves both delete buttons and tells them apart by view id. Only
                // tariff type 3 (the preference defaults to 4) may delete. Any other type gets an
                // error dialog whose Close button brings the panel back.
                View.OnClickListener ocl = v -> {
                    int tt = PreferenceManager.getDefaultSharedPreferences(contextfinal).getInt("tarif_type", 4);
                    if(tt == 3)
                    {
                        // The panel and blur are hidden while the confirmation dialog is up. Yes
                        // deletes and keeps the panel hidden. No restores both.
                        blurView.setVisibility(View.GONE);
                        infoDialog.setVisibility(View.INVISIBLE);
                        MaterialAlertDialogBuilder warnDialog = new MaterialAlertDialogBuilder(contextfinal);
                        warnDialog.setTitle(contextfinal.getString(R.string.block_device_title)).
                                setMessage(contextfinal.getString(R.string.del_point_warning)).
                                setCancelable(false).
                                setPositiveButton(contextfinal.getString(R.string.yes), (dialog3, id3) -> {
                                    // delete_button removes a single point; any other caller, here
                                    // deleteall_button, removes all of them. Both use the model's
                                    // date and id and the device code stored in the field.
                                    if (v.getId() == R.id.delete_button) {
                                        TrackPath.deletePoints(contextfinal, deviceInfoCode, model.getDate(), model.getId(), TrackPath.DeletePointType.SINGLE, deleteReq);
                                    } else {
                                        TrackPath.deletePoints(contextfinal, deviceInfoCode, model.getDate(), model.getId(), TrackPath.DeletePointType.ALL, deleteReq);
                                    }
                                    hideAnimationInfoDialog();
                                    dialog3.cancel();
                                }).
                                setNegativeButton(contextfinal.getString(R.string.no), (dialog2, id2) -> {
                                    dialog2.dismiss();
                                    infoDialog.setVisibility(View.VISIBLE);
                                    blurView.setVisibility(View.VISIBLE);
                                });
                        warnDialog.show();
                    }else{
                        blurView.setVisibility(View.GONE);
                        infoDialog.setVisibility(View.INVISIBLE);
                        MaterialAlertDialogBuilder warnDialog = new MaterialAlertDialogBuilder(contextfinal);
                        warnDialog.setTitle(contextfinal.getString(R.string.block_device_title)).
                                setMessage(contextfinal.getString(R.string.delete_tarif_error)).setIcon(R.drawable.ic_warning_dialog_material).
                                setCancelable(false).setNegativeButton(contextfinal.getString(R.string.close), (dialog2, id2) -> {
                                    dialog2.dismiss();
                                    infoDialog.setVisibility(View.VISIBLE);
                                    blurView.setVisibility(View.VISIBLE);
                                });
                        warnDialog.show();
                    }
                };
                // Both buttons share ocl, so a change to the delete rules applies to both.
                deleteButton.setOnClickListener(ocl);
                deleteButton1.setOnClickListener(ocl);
            }
        }catch(NullPointerException ex){
            // Only NullPointerException is caught. Any other exception still escapes
            // showDeviceInfo.
            Logger.e("show device info", "", ex, false);
        }

        // On a fresh opening, pending animations are cleared and the main progress is shown under
        // the key info_dialog. After 200 ms the panel slides in from the end edge over 300 ms. A
        // panel already showing just keeps its refreshed content.
        if(infoDialog.getVisibility() != View.VISIBLE){
            (infoDialog).clearAnimation();
            showMainProgress("info_dialog");
            // The 200 ms delay gives the layout changes made above time to settle before the
            // transition captures the starting state.
            new Handler().postDelayed(() -> {
                Slide slide = new Slide();
                slide.setDuration(300);
                slide.setSlideEdge(Gravity.END);
                // The blur appears when the slide starts, and the progress keyed info_dialog is
                // hidden when it ends. If the transition is cancelled, that progress is not hidden
                // by this listener.
                slide.addListener(new Transition.TransitionListener() {
                    @Override
                    public void onTransitionStart(Transition transition) {
                        blurView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onTransitionEnd(Transition transition) {
                        hideMainProgress("info_dialog");
                    }

                    @Override
                    public void onTransitionCancel(Transition transition) {}

                    @Override
                    public void onTransitionPause(Transition transition) {}

                    @Override
                    public void onTransitionResume(Transition transition) {}
                });
                // beginDelayedTransition must run before the visibility change, so that the change
                // is what gets animated.
                TransitionManager.beginDelayedTransition(infoDialog, slide);

                (infoDialog).setVisibility(View.VISIBLE);
            }, 200);
        }
    }



}
