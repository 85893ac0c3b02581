/*
 * Decides what the main screen tells the user about their trackers and turns device records into
 * tracker list items. The device list in devices, tariff data in tarifParams and values in
 * settings feed a set of checks (balance block, demo mode, other trackers present), and
 * showDeviceAlert tests them in a fixed priority order to fill and animate a bottom card. Buttons
 * on that card open the login form, device settings or payment through result launchers. A session
 * flag stops the card from returning once it has been shown with a close button. A two-press exit
 * guard is also here.
 */
package com.app.rtt.viewer;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.deivcefragments.Tracker;
import com.app.rtt.settings.DeviceActivity;
import com.app.rtt.settings.TarifParams;
import com.app.rtt.viewer.adapters.TopParamsAdapter;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.lorvito.updater.Updater;
import com.lib.constants.Connection;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;
import java.util.ArrayList;
import java.util.Calendar;
import org.osmdroid.tileprovider.IRegisterReceiver;

public class Activity_Main extends AppCompatActivity implements ThreadComplete, IRegisterReceiver, CheckLoginTaskComplete, TopParamsAdapter.OnItemClickListener {

    private SharedPreferences settings;
    /**
     * Writes go through commit(), which saves synchronously, so a value is stored before the next
     * step (a map reload or a launched activity) runs.
     */
    private SharedPreferences.Editor settings_editor;

    private TarifParams tarifParams;
    private ArrayList<Commons.DeviceInfo> devices;

    /**
     * Time of the last back press that showed the exit hint; it starts at 0, so the first press is
     * always more than 3000 ms later.
     */
    private long exitTime;
    private DrawerLayout drawer;
    private ActivityResultLauncher<Intent> loginActivityLauncher;
    private ActivityResultLauncher<Intent> deviceActivityLauncher;

    /**
     * Set whenever the card is shown with its close button; later calls then return early while
     * another tracker exists.
     */
    private boolean alertDialogShownInSession;
    /**
     * Login stored in settings just before the login form opens.
     */
    private String oldUsername;

    /**
     * Adds only devices in group parentnode that are checked and have no link, and returns how
     * many were added. For tariffs 4 and 5 the group id is overwritten in the shared devices list,
     * so the change stays for later calls.
     */
    private int addGroupItems(int parentnode, ArrayList<Tracker> lst) {
        int tarid = settings.getInt("tarid", 4);
        int count = 0;
        for (Commons.DeviceInfo d : devices) {
            if(tarid == 4 || tarid == 5) {
                d.setGroupId(0);// для тарифов 4 и 5 группы не учитываются
            }
            if (d.getGroupId() == parentnode && d.isChecked() && d.getLink() == null) {
                lst.add(setItem(parentnode, d));
                count++;
            }
        }
        return count;
    }

    /**
     * Adds checked linked devices whose group name equals the device_link string, whatever
     * parentnode is, and returns true if at least one was added.
     */
    private boolean addGroupLinks(int parentnode, ArrayList<Tracker> lst) {
        int tarid = settings.getInt("tarid", 4);
        boolean hasEnabledLinks = false;
        for (Commons.DeviceInfo d : devices) {
            if (d.getGroupName().equals(getString(R.string.device_link)) && d.isChecked() && d.getLink() != null) {
                lst.add(setItem(parentnode, d));
                if (d.isChecked()) hasEnabledLinks = true;
            }
        }
        return hasEnabledLinks;
    }

    /**
     * Copies the device fields into a new ITEM entry; the id is always 0 and the link is set only
     * when present.
     */
    private Tracker setItem(int parentid, Commons.DeviceInfo d) {
        Tracker t = new Tracker();
        t.setId(0);
        t.setTrackName(d.GetDeviceName());
        t.setModel(d.GetModel());
        t.setImei(d.getImei());
        t.setCode(d.GetHideCode());
        t.setItemType(Tracker.ItemType.ITEM);
        t.setParentId(parentid);
        t.setIconId(d.getIcon());
        t.setShown(d.isChecked());
        t.setEnable(d.isEnable());
        t.setDate(d.getDate());
        t.setTestDrive(d.getTestDevice());
        t.setUsername(d.GetUsername());
        t.setVisible(d.isVisible());
        t.setPhone(d.getPhone());
        t.setFriends(d.getFriends());
        if(d.getLink() != null) t.setLink(d.getLink());
        return t;
    }

    /**
     * With no saved ext_links the map reloads at once. Otherwise the user chooses, and both
     * buttons end in reloadMapData; delete clears ext_links first.
     */
    private void showLinkDialog() {
        if (settings.getString("ext_links", "").length() == 0) {
            reloadMapData();
            return;
        }

        MaterialAlertDialogBuilder ad = new MaterialAlertDialogBuilder(this);
        ad.setTitle(getString(R.string.block_device_title));
        ad.setIcon(R.drawable.ic_warning_dialog_material);
        ad.setMessage(getString(R.string.delete_link_login_message));
        ad.setPositiveButton(R.string.stay_button, (dialog, which) -> reloadMapData());
        ad.setNegativeButton(R.string.delete, (dialog, which) -> {settings_editor.putString("ext_links", "").commit(); reloadMapData();});
        ad.show();
    }

    /**
     * Does nothing unless showAlert is true. Both the text and the buttons are rebuilt from the
     * current state on every call.
     */
    private void showDeviceAlert(boolean showAlert) {
        if (!showAlert) return;

        CardView cvNo = findViewById(R.id.nodevice_card);
        Button bntNo = findViewById(R.id.tracker_button);
        Button btnCancel = findViewById(R.id.nodevice_close_button);
        TextView tvTitle = findViewById(R.id.title_text);
        TextView tvWarning = findViewById(R.id.warning_text);
        boolean hasDevices = devices != null && devices.size() != 0;
        boolean paymentBlocked = isTrackerBlockedByBalance();
        boolean isDemoWithoutLogin = isDemoModeWithoutLogin();
        boolean isDemoDevice = isDemoDeviceAlertNeeded(false);
        boolean hasAlternativeTracker = hasAlternativeTrackerForDeviceAlert();
        Logger.i("RTTViewer_Activity_Main", "No devices added or activated: Device count: " + (devices != null ? devices.size() : 0), false);

        // An alert that was already dismissable in this session is not shown again while another
        // tracker is available.
        if (hasAlternativeTracker && alertDialogShownInSession) return;

        // The views are reused between calls, so the visibility and listeners from an earlier
        // alert are reset before a new branch sets them.
        bntNo.setVisibility(View.VISIBLE);
        bntNo.setOnClickListener(null);
        btnCancel.setVisibility(View.GONE);
        btnCancel.setOnClickListener(v -> cvNo.setVisibility(View.GONE));
        // Priority runs: balance block, demo without login, demo device, inactive devices, no
        // devices at all. Only the first matching case is shown.
        if (paymentBlocked) {
            tvTitle.setText(getString(R.string.device_noactive_payment_title));
            tvWarning.setText(getString(R.string.device_noactive_payment_warning));
            if (isPaymentAvailableForDeviceAlert()) {
                bntNo.setText(getString(R.string.payment_button));
                bntNo.setOnClickListener(v -> openPayment());
            } else {
                bntNo.setVisibility(View.GONE);
            }
            if (hasAlternativeTracker) {
                alertDialogShownInSession = true;
                btnCancel.setVisibility(View.VISIBLE);
            }
        } else if (isDemoWithoutLogin) {
            // Unlike the other branches, this one offers closing whether or not another tracker
            // exists.
            alertDialogShownInSession = true;
            tvTitle.setText(getString(R.string.demo_mode_message));
            tvWarning.setText(getString(R.string.demo_mode_login_warning));
            bntNo.setText(getString(R.string.login_or_register_button));
            bntNo.setOnClickListener(v -> {cvNo.setVisibility(View.GONE); openLoginForm(); });
            btnCancel.setVisibility(View.VISIBLE);
        } else if (isDemoDevice) {
            tvTitle.setText(getString(R.string.block_device_title));
            tvWarning.setText(getString(R.string.demo_warning));
            bntNo.setText(getString(R.string.nav_signal_device));
            bntNo.setOnClickListener(v -> openDeviceActivityFromDeviceAlert());
            if (!isDeviceSettingsAvailableForDeviceAlert()) bntNo.setVisibility(View.GONE);
            if (hasAlternativeTracker) {
                alertDialogShownInSession = true;
                btnCancel.setVisibility(View.VISIBLE);
            }
        } else if (hasDevices) {
            tvTitle.setText(getString(R.string.device_noactive_title1));
            tvWarning.setText(getString(R.string.device_noactive_warning1));
            bntNo.setText(getString(R.string.nav_signal_device));
            bntNo.setOnClickListener(v -> openDeviceActivityFromDeviceAlert());
            if (!isDeviceSettingsAvailableForDeviceAlert()) bntNo.setVisibility(View.GONE);
            if (hasAlternativeTracker) {
                alertDialogShownInSession = true;
                btnCancel.setVisibility(View.VISIBLE);
            }
        } else {
            tvTitle.setText(getString(R.string.device_noactive_title));
            tvWarning.setText(getString(R.string.device_noactive_warning));
            bntNo.setText(getString(R.string.add_new_tracker_hint));
            bntNo.setOnClickListener(v -> openDeviceActivityFromDeviceAlert());
            if (!isDeviceSettingsAvailableForDeviceAlert()) bntNo.setVisibility(View.GONE);
        }
        cvNo.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_up));
        cvNo.setVisibility(View.VISIBLE);
    }

    /**
     * Refreshes the card only while it is on screen, so new data updates its text without popping
     * it up.
     */
    private void updateVisibleDeviceAlert() {
        CardView cvNo = findViewById(R.id.nodevice_card);
        if (cvNo != null && cvNo.getVisibility() == View.VISIBLE) {
            showDeviceAlert(true);
        }
    }

    private void openDeviceActivityFromDeviceAlert() {
        if (!isDeviceSettingsAvailableForDeviceAlert()) {
            return;
        }
        Intent deviceIntent = new Intent(Activity_Main.this, DeviceActivity.class);
        // device_nocheck is cleared before the device screen starts.
        settings_editor.putBoolean("device_nocheck", false).commit();
        deviceActivityLauncher.launch(deviceIntent);
    }

    /**
     * Settings count as available when tariff data has not been loaded.
     */
    private boolean isDeviceSettingsAvailableForDeviceAlert() {
        return tarifParams == null || !tarifParams.isHideSettings();
    }


    /**
     * reg_state 2 sends reg_not_confirm true. A hosting account gets the host caption and
     * reg_hosting true.
     */
    private void openLoginForm() {
        int reg_state = settings.getInt("reg_state", -1);
        Intent intent = Commons.get_login_form_params(getApplicationContext());
        if (reg_state == 2) intent.putExtra("reg_not_confirm", true);
        else intent.putExtra("reg_not_confirm", false);
        intent.putExtra("start_from_settings", true);
        boolean is_hosting_account = false;
        String caption = getString(R.string.login_form_caption_lgt);
        if (isHostingAccount()) {
            caption = getString(R.string.login_form_caption_host);
            is_hosting_account = true;
        }
        intent.putExtra("reg_hosting", is_hosting_account);
        intent.putExtra("login_caption", caption);
        oldUsername = settings.getString("pref_lgt_login", "");
        loginActivityLauncher.launch(intent);
    }

    /**
     * True only when no login and no password are stored and the list holds just the single demo
     * device.
     */
    private boolean isDemoModeWithoutLogin() {
        return settings.getString("pref_lgt_login", "").equals("")
                && settings.getString("pref_lgt_passwd", "").equals("")
                && isDemoDeviceAlertNeeded(false);
    }

    private boolean isPaymentAvailableForDeviceAlert() {
        return Commons.isPaymentAvailableForTrackerDialog(settings, tarifParams);
    }

    /**
     * Returns true at the first device that has the fixed demo hide code, has a link, or belongs
     * to a user other than the mydevice string or "robot". An empty or null list gives false.
     */
    private boolean hasAlternativeTrackerForDeviceAlert() {
        if (devices == null || devices.size() == 0) return false;

        for (Commons.DeviceInfo item : devices) {
            if (item == null) continue;
            if (item.GetHideCode().equals("86456123453142658763587")) return true;
            if (item.getLink() != null) return true;
            if (!item.GetUsername().equals(getString(R.string.mydevice)) && !item.GetUsername().equals("robot")) return true;
        }
        return false;
    }

    /**
     * Blocked only when at least one own real tracker exists, none of them is enabled, the tariff
     * cost is positive and the balance is below the activation cost. Example: cost 1.0 and balance
     * 0.5 give true; any enabled own tracker gives false before the cost is computed.
     */
    private boolean isTrackerBlockedByBalance() {
        if (devices == null || devices.size() == 0 || tarifParams == null) return false;

        boolean hasOwnRealTracker = false;
        boolean hasPaidActiveTracker = false;
        for (Commons.DeviceInfo item : devices) {
            if (!isOwnRealTracker(item)) continue;
            hasOwnRealTracker = true;
            if (item.isEnable()) {
                hasPaidActiveTracker = true;
                break;
            }
        }
        if (!hasOwnRealTracker || hasPaidActiveTracker) return false;

        double activationCost = getTrackerActivationCost();
        return activationCost > 0.0d
                && tarifParams.getTarifCost() > 0.0d
                && tarifParams.getBalance() < activationCost;
    }

    /**
     * An empty or null list returns allowEmptyDeviceList. Otherwise it is true only for a list of
     * exactly one device with the demo hide code.
     */
    private boolean isDemoDeviceAlertNeeded(boolean allowEmptyDeviceList) {
        if (devices == null || devices.size() == 0) return allowEmptyDeviceList;
        return devices.size() == 1 && devices.get(0).GetHideCode().equals("86456123453142658763587");
    }

    /**
     * An own real tracker has no link, is not the demo device, and its username equals the
     * mydevice string.
     */
    private boolean isOwnRealTracker(Commons.DeviceInfo item) {
        if (item == null) return false;
        if (item.getLink() != null) return false;
        if (item.GetHideCode().equals("86456123453142658763587")) return false;
        return item.GetUsername().equals(getString(R.string.mydevice));
    }

    /**
     * Hosting accounts pay for the days left in the month, others for one day, both divided by
     * 100. Example: cost 3000, a 30-day month, day 10: hosting gives 3000/30*20/100 = 20.0, others
     * 3000/30/100 = 1.0. On the last day the hosting case returns 0.
     */
    private double getTrackerActivationCost() {
        if (tarifParams == null) return 0.0d;

        Calendar calendar = Calendar.getInstance();
        int daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        if (daysInMonth <= 0) return 0.0d;

        if (isHostingAccount()) {
            int daysLeft = daysInMonth - calendar.get(Calendar.DAY_OF_MONTH);
            if (daysLeft <= 0) return 0.0d;
            return tarifParams.getTarifCost() / daysInMonth * daysLeft / 100.0d;
        }
        return tarifParams.getTarifCost() / daysInMonth / 100.0d;
    }

    /**
     * A hosting account has a monitoring platform set that is not the main domain. An empty
     * platform means not hosting.
     */
    private boolean isHostingAccount() {
        return !WebApi.getMonitoringPlatform(this, "").equals("")
                && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(this, ""));
    }

    /**
     * Saves the country only for result code 1000. It skips null, blank, "0" and any case of
     * "null", and trims the value first, under the stored login.
     */
    private void saveUpdateAccountCountryIfValid(Connection.Account account) {
        if (account == null || account.getResult() != 1000) return;
        String country = account.getCountry();
        if (country == null) return;
        country = country.trim();
        if (country.isEmpty() || "0".equals(country) || "null".equalsIgnoreCase(country)) return;
        Updater.saveAccountCountry(getApplicationContext(),
                settings.getString("pref_lgt_login", ""), country);
    }

    /**
     * Linear search for the first entry equal to the field text. With no match it returns
     * arr.length; for example {"a","b"} with text "c" gives 2.
     */
    private static int getAutoCompleteSelectedItemPosition(MaterialAutoCompleteTextView spinner, String[] arr)
    {
        int pos = 0;
        String[] tempArray = arr;
        int length = tempArray.length;
        int i = 0;
        while (i < length){
            String value = tempArray[i];
            if (value.equals(spinner.getText().toString())) {
                return pos;
            }
            pos++;
            ++i;
        }
        return pos;
    }

    /**
     * Returns true when this press only shows the hint, so the caller should not exit. A second
     * press within 3000 ms, or the setting being off, returns false.
     */
    private boolean twoClickExit() {
        if (settings.getBoolean("pref_2click_exit", false)) {
            Logger.v("RTTViewer_Activity_Main", "Two click to exit enabled.", false);
            if ((System.currentTimeMillis() - exitTime) > 3000) {
                Snackbar snackbar = Snackbar.make(drawer, getString(R.string.click_to_exit_message), 3000);
                View snackbarView = snackbar.getView();
                TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                textView.setTextSize(17);
                textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) snackbarView.getLayoutParams();
                params.setMargins(params.leftMargin + 10, params.topMargin, params.rightMargin + 10, params.bottomMargin + 5);
                snackbarView.setLayoutParams(params);
                snackbarView.setBackgroundColor(getResources().getColor(R.color.colorNavHeader));
                snackbar.show();
                // The clock restarts only when the hint is shown, so a later press measures from
                // the last hint.
                exitTime = System.currentTimeMillis();
                return true;
            }
        }
        return false;
    }

}
