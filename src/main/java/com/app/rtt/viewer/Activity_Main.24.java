/*
 * Handles device and login data for the main map screen. A device-list response arrives through
 * processFinish and goes to initDevices, which saves it in preferences, refills the shared devices
 * list, decides which devices are checked and which one the map centres on, then starts polling. A
 * login-check result arrives through checkLoginProcessFinish, which records a status in
 * login_approved and either requests a position update or shows a dialog that can open the login
 * form through loginActivityLauncher. Both paths read and write settings and settings_editor, so
 * these must be set before either callback runs. Smaller helpers build JSON request arrays, error
 * banners, download parameters and labels for server codes.
 */
package com.app.rtt.viewer;

import android.animation.Animator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.location.TrackerPathViewModel;
import com.app.rtt.settings.DeviceActivity;
import com.app.rtt.viewer.adapters.TopParamsAdapter;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;
import com.lib.downloadfile.DownloadParam;
import com.lib.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;

public class Activity_Main extends AppCompatActivity implements ThreadComplete, IRegisterReceiver, CheckLoginTaskComplete, TopParamsAdapter.OnItemClickListener {

    /**
     * One device's entry in the track menu. The identity fields are fixed at construction, while
     * status, loadedTrackIndex, color and distance start as LOAD_ERROR, -1 (no loaded track), gray
     * and 0 and can change later.
     */
    private static final class TrackMenuEntry {
        private final String code;
        private final String deviceName;
        private final String deviceModel;
        private final String deviceUser;
        private TrackLoadStatus status = TrackLoadStatus.LOAD_ERROR;
        private int loadedTrackIndex = -1;
        private int color = Color.GRAY;
        private double distance = 0;

        private TrackMenuEntry(String code, String deviceName, String deviceModel, String deviceUser) {
            this.code = code;
            this.deviceName = deviceName;
            this.deviceModel = deviceModel;
            this.deviceUser = deviceUser;
        }

        /**
         * Falls back from name to model to code, skipping values that are null or only whitespace;
         * for example, name "  " with model "X1" gives "X1". The result is null only when code is
         * null and both other fields are blank.
         */
        private String getTitle() {
            if (deviceName != null && !deviceName.trim().isEmpty()) {
                return deviceName;
            }
            if (deviceModel != null && !deviceModel.trim().isEmpty()) {
                return deviceModel;
            }
            return code;
        }
    }

    /**
     * The order of this list sets the order of the array that createTrackReloadCodes builds.
     */
    private final ArrayList<TrackMenuEntry> trackMenuEntries = new ArrayList<>();
    private ActivityResultLauncher<Intent> loginActivityLauncher;
    private AlertDialog loginAlert;
    private TrackerPathViewModel trackerPathViewModel;

    private SharedPreferences settings;
    private SharedPreferences.Editor settings_editor;
    /**
     * Outcome written by checkLoginProcessFinish: 1 approved, 2 not approved, 3 empty answer. As
     * an int field it holds 0 until one of these is set.
     */
    private int login_approved;
    private MapController mMapController;
    private CardView errorCard;
    /**
     * Once created, this list is cleared and refilled in place by initDevices rather than
     * replaced.
     */
    private ArrayList<Commons.DeviceInfo> devices;
    private GeoPoint current_device;
    /**
     * processFinish hands device responses to initDevices only while this is true.
     */
    private boolean isStart;
    /**
     * Set to true when initDevices automatically centres on the first enabled device.
     */
    private boolean center_on_device;
    /**
     * Login name captured just before the login form is launched from the not-approved dialog.
     */
    private String oldUsername;
    private MarkerFactory markerInfo;

    /**
     * Builds one object per menu entry, in list order, with its code, name, model, user and the
     * same no_cache flag. An entry whose put throws is logged and left out, so the array can be
     * shorter than the list. JSONObject.put with a null value drops that key, so an entry with no
     * name leaves out dev_name.
     */
    private JSONArray createTrackReloadCodes(boolean noCache) {
        JSONArray codes = new JSONArray();
        for (TrackMenuEntry entry : trackMenuEntries) {
            JSONObject item = new JSONObject();
            try {
                item.put("code", entry.code);
                item.put("dev_name", entry.deviceName);
                item.put("dev_model", entry.deviceModel);
                item.put("dev_user", entry.deviceUser);
                item.put("no_cache", noCache);
                codes.put(item);
            } catch (JSONException e) {
                Logger.e("RTTViewer_Activity_Main", "", e, false);
            }
        }
        return codes;
    }

    /**
     * Sets the banner text, reveals errorCard and makes the close icon hide it again. A
     * BadTokenException from the window is printed and the banner may stay hidden.
     */
    private void showErrorMessage(String text, String source) {
        try {
            TextView textView = findViewById(R.id.error_message);
            textView.setText(text);
            createCircularReveal(errorCard);
            ImageView button = findViewById(R.id.image_close);
            // Setting the listener again on each call replaces the earlier one, so repeated errors
            // do not stack handlers.
            button.setOnClickListener(v -> errorCard.setVisibility(View.GONE));
            Logger.v(source, "Error with message: " + text + " from " + source, false);
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    /**
     * The reveal grows from the middle of the view's top edge. The radius is the diagonal: a 300
     * by 400 view gives hypot 500, which is larger than the 427 from the top centre to a bottom
     * corner, so the circle covers the whole card.
     */
    private void createCircularReveal(final View target) {
        if (target != null) {
            int cx = (int) target.getX() + target.getWidth() / 2;
            int cy = (int) target.getY();

            // get the final radius for the clipping circle
            float finalRadius = (float) Math.hypot(target.getWidth(), target.getHeight());

            try {
                // The animator can only be created for an attached view, so a detached view is
                // simply made visible without animation.
                if (target.isAttachedToWindow()) {
                    Animator anim = ViewAnimationUtils.createCircularReveal(target, cx, cy, 0, finalRadius);
                    // Visibility is set before start so the growing circle is drawn at all.
                    target.setVisibility(View.VISIBLE);
                    anim.start();
                } else {
                    target.setVisibility(View.VISIBLE);
                }
            } catch (IllegalStateException ex) {
                target.setVisibility(View.VISIBLE);
                Logger.e("RTTViewer_Activity_Main", ex.getMessage(), false);
            }
        }
    }

    /**
     * Handles three outcomes of a device-list response: result "ok", a response containing result
     * 001, and anything else, including null or empty output, which only shows a toast and leaves
     * devices untouched.
     */
    private void initDevices(String output) {
        if (output != null && output.length() != 0) {
            Logger.i("RTTViewer_Activity_Main", "Load devices. Request: " + output, true);

            JSONObject jResult = null;
            try {
                // If parsing fails, jResult stays null and result stays "", so the ok branch is
                // skipped and only the substring test for 001 can still match.
                jResult = new JSONObject(new String(output));
            } catch (JSONException e) {
                Logger.e("RTTViewer_Activity_Main", "", e, false);
            }
            String result = "";
            if (jResult != null) {
                try {
                    result = jResult.getString("result");
                    // A null apppass is stored as 0. If "result" is missing, getString throws
                    // first and apppass is not updated at all.
                    if (jResult.isNull("apppass"))
                        settings_editor.putInt("apppass", 0).commit();
                    else {
                        settings_editor.putInt("apppass", jResult.getInt("apppass")).commit();
                    }
                } catch (JSONException e) {
                    Logger.e("RTTViewer_Activity_Main", "", e, false);
                }
            }
            if (result.equalsIgnoreCase("ok")) {
                // The raw response is saved and then parsed back from preferences, so devices
                // always matches what was stored. A parse exception leaves devices empty.
                settings_editor.putString("pref_devices_list", output);
                settings_editor.commit();
                if (markerInfo != null)
                    markerInfo.updateDevices();
                if (devices != null) {
                    devices.clear();
                } else
                    devices = new ArrayList<>();
                try {
                    ArrayList<Commons.DeviceInfo> dev = (Commons.ParseDevices(this, settings.getString("pref_devices_list", ""), false));
                    if ((dev != null) && (dev.size() != 0)) {
                        devices.addAll(dev);
                    }
                } catch (JSONException e) {
                    Logger.e("RTTViewer_Activity_Main", "", e, false);
                }
                if (devices == null)
                    devices = new ArrayList<>();
                if (settings.getBoolean("statobjs_show_hide", false))
                    showStatObjects();
                createLinkDevices();
                // With no saved login or password, hosting accounts get an empty selection. Other
                // accounts get the hard-coded code as the only checked item, with the trailing ";"
                // that the split below expects, as the current device, and as the checked flag on
                // the matching device, before polling starts.
                if (settings.getString("pref_lgt_login", "").equals("") || settings.getString("pref_lgt_passwd", "").equals("")) {
                    if (isHostingAccount()) {
                        settings_editor.putString("checked_items", "");
                        settings_editor.commit();
                    }
                    else {
                        settings_editor.putString("checked_items", "86456123453142658763587;");
                        settings_editor.putString("pref_current_multiple_device", "86456123453142658763587");
                        settings_editor.commit();
                        for (Commons.DeviceInfo dev: devices) {
                            if (dev.GetHideCode().equals("86456123453142658763587"))
                                dev.SetChecked(true);
                        }
                        startPolling();
                    }
                    Logger.i("TaskUpdateDevicesList", "Demo data loaded", true);
                    // The device alert appears when the tracker is blocked by balance, when the
                    // demo alert is due, or when no device ended up checked.
                    boolean need_checked = false;
                    for (Commons.DeviceInfo dev: devices) {  //checking check devices
                        if (dev.isChecked()) {
                            need_checked = true;
                        }
                    }
                    boolean arch = isTrackerBlockedByBalance();
                    boolean show_promo = isDemoDeviceAlertNeeded(true) ;
                    if (arch || show_promo || !need_checked) {
                        showDeviceAlert(true);
                    }
                } else {
                    // The saved selection is split on ";" with duplicates dropped; for example
                    // "A;B;A;" becomes [A, B], because split discards the trailing empty piece.
                    // setDeviceEnable then applies it, using select_limit with a default of 4.
                    ArrayList<String> list = new ArrayList<>();
                    String lst = settings.getString("checked_items", "");
                    if (!lst.equals("")) {
                        String[] mlst = lst.split(";");
                        for (String s : mlst) {
                            if (!list.contains(s)) {
                                list.add(s);
                            }
                        }
                    }
                    DeviceActivity.setDeviceEnable(this, settings, list, devices, settings.getBoolean("device_nocheck", false), settings.getInt("select_limit", 4));
                    String currentDevice = getCurrentDevice();
                    boolean selected = false;
                    boolean need_checked = false;
                    Commons.DeviceInfo selected_device = null;
                    // One pass finds whether the current device is among the checked ones and
                    // remembers the first checked device as a fallback.
                    for (Commons.DeviceInfo dev : devices) {  //checking current device
                        if (dev.isChecked()) {
                            need_checked = true;
                            if (dev.GetHideCode().equals(currentDevice))
                                selected = true;
                            if (selected_device == null)
                                selected_device = dev;
                        }
                    }
                    boolean arch = isTrackerBlockedByBalance();
                    boolean show_promo = isDemoDeviceAlertNeeded(true) ;
                    if (arch || show_promo || !need_checked) {
                        showDeviceAlert(true);
                    }
                    // If the current device is not checked, the first checked device becomes
                    // current and the map centres on its position. A NullPointerException from the
                    // map controller is logged, not thrown.
                    if (!selected) {
                        if (selected_device != null) {
                            setCurrentDevice(selected_device);
                            current_device = GetCurrentDevicePosition();
                            if (current_device != null) {
                                try {
                                    mMapController.setCenter(current_device);
                                    mMapController.animateTo(current_device);
                                } catch (NullPointerException ex) {
                                    Logger.e("RTTViewer_Activity_Main", "", ex, false);
                                }
                            }
                        }
                    }
                    // Polling starts only when a saved selection exists. Centring on the first
                    // enabled device that does not have the hard-coded code happens once, because
                    // setNeedFirstTracker(false) clears the flag after the first match.
                    if (list.size() != 0) {
                        if (trackerPathViewModel != null) {
                            if (trackerPathViewModel.isNeedFirstTracker()) {
                                // center on the first enabled device other than the demo tracker
                                for (Commons.DeviceInfo dev : devices) {
                                    if (dev.GetHideCode().equals("86456123453142658763587"))
                                        continue;
                                    if (dev.isEnable()) {
                                        center_on_device = true;
                                        setCurrentDevice(dev);
                                        current_device = GetCurrentDevicePosition();
                                        if (current_device != null) {
                                            try {
                                                mMapController.setCenter(current_device);
                                                mMapController.animateTo(current_device);
                                            } catch (NullPointerException ex) {
                                                Logger.e("RTTViewer_Activity_Main", "", ex, false);
                                            }
                                        }
                                        trackerPathViewModel.setNeedFirstTracker(false);
                                        break;
                                    }
                                }
                            }
                        }
                        startPolling();
                    }

                    Logger.i("TaskUpdateDevicesList", "Data loaded", true);
                }
            }
            else if (output.contains("result\":\"001")) {
                if (isHostingAccount()) {
                    settings_editor.putString("pref_devices_list", "").commit();
                }
                else {
                    String username = settings.getString("pref_lgt_login", "");
                    if (!username.contains("*"))
                        settings_editor.putString("pref_devices_list", "{\"result\":\"ok\",\"cdev\":\"1\",\"Data\": [" +
                                "{\"username\"=\"robot\",\"code\"=\"86456123453142658763587\",\"device\"=\"GPS Robot\",\"devname\"=\"Demo tracker\",\"icon\"=\"2\"}" +
                                "]}").commit();
                    else {
                        settings_editor.putString("pref_devices_list", "").commit();
                    }
                }
                if (devices != null) {
                    devices.clear();
                } else
                    devices = new ArrayList<>();
                try {
                    ArrayList<Commons.DeviceInfo> dev = (Commons.ParseDevices(this, settings.getString("pref_devices_list", ""), false));
                    if ((dev != null) && (dev.size() != 0)) {
                        devices.addAll(dev);
                    }
                } catch (JSONException e) {
                    Logger.e("RTTViewer_Activity_Main", "", e, false);
                }
                createLinkDevices();
                boolean need_checked = false;
                for (Commons.DeviceInfo dev: devices) {  //checking check devices
                    if (dev.isChecked()) {
                        need_checked = true;
                    }
                }
                boolean arch = isTrackerBlockedByBalance();
                boolean show_promo = isDemoDeviceAlertNeeded(true) ;
                if (arch || show_promo || !need_checked) {
                    showDeviceAlert(true);
                }
            }
            else {
                // Any other result leaves devices and the saved list unchanged.
                CustomTools.ShowToast(this, getText(R.string.signalling_error_update_devices).toString());
                Logger.i("TaskUpdateDevicesList", "Loading failed", true);
            }
        }
        else {
            CustomTools.ShowToast(this, getText(R.string.signalling_error_update_devices).toString());
            Logger.i("TaskUpdateDevicesList", "Loading failed", true);
        }
    }

    /**
     * The progress indicator is always hidden, even when isStart is false and the response is
     * dropped.
     */
    @Override
    public void processFinish(String output) {
        hideMainProgress("load_devices");
        if (isStart)
            initDevices(output);
    }

    /**
     * The folder is the part of img_path before the last "/"; for example "/a/b/c.png" gives
     * "/a/b". With no "/", lastIndexOf returns -1, substring throws, and folder stays "". A
     * missing "image" field throws a JSONException to the caller before anything is added to
     * v_param.
     */
    private void addLinkToLoadImage(String img_path, JSONObject obj, ArrayList<DownloadParam> v_param) throws JSONException {
        Logger.i("RTTViewer_Activity_Main", "file not exist", false);
        String folder = "";
        try {
            folder = img_path.substring(0, img_path.lastIndexOf("/"));
            Logger.i("RTTViewer_Activity_Main", folder, false);
        }
        catch (IndexOutOfBoundsException ex) {
            Logger.e("RTTViewer_Activity_Main", "", ex, true);
        }
        DownloadParam p = new DownloadParam();
        p.set_folder(folder);
        p.set_url(WebApi.getHttpsApiDomainPath(this) + "/" + obj.getString("image"));
        v_param.add(p);
    }

    /**
     * Posts the login, the MD5 of the stored password, action "get" and app "mda", and returns the
     * raw response text from HttpTools.
     */
    private String get_stat_objects_list() {
        String username = settings.getString("pref_lgt_login", "");
        String passwd = CustomTools.getMD5String(settings.getString("pref_lgt_passwd", ""));
        Map<String, String> params = new HashMap<String, String>();
        params.put("username", username);
        params.put("passmd", passwd);
        params.put("action", "get");
        params.put("app", "mda");
        return HttpTools.get_https_post_response(this, WebApi.getStatObjectsPhpPath(this), params);
    }

    /**
     * Matches codes 1001 to 1004 without regard to case; any other code gives "".
     */
    private String TranslateStatObjAnswer(String code) {
        String result = "";
        if (code.equalsIgnoreCase("1001"))
            result = getString(R.string.error_code_1001);
        if (code.equalsIgnoreCase("1002"))
            result = getString(R.string.error_code_1002);
        if (code.equalsIgnoreCase("1003"))
            result = getString(R.string.error_code_1003);
        if (code.equalsIgnoreCase("1004"))
            result = getString(R.string.error_code_1004);
        return result;
    }

    /**
     * The first four characters of the answer are the status code; for example "1000 ok" counts as
     * approved. An answer shorter than four characters makes substring throw, leaving code "",
     * which takes the not-approved branch.
     */
    @Override
    public void checkLoginProcessFinish(String output) {
        hideMainProgress("login_confirm");
        if ((output == null) || (output.equals(""))) {
            Logger.i("RTTViewer_Activity_Main", "can't be approved. answer null or empty", false);
            login_approved = 3;
            return;
        }
        String code = "";
        try {
            code = output.substring(0, 4);
        }
        catch (StringIndexOutOfBoundsException ex) {
            Logger.e("RTTViewer_Activity_Main", "", ex, true);
        }
        Logger.d("RTTViewer_Activity_Main", "Output: " + code, false);
        if (code.equals("1000")) {
            Logger.i("RTTViewer_Activity_Main", "approved", false);
            login_approved = 1;
            showMainProgress("load_position");
            requestSingleUpdate();
        }
        else if (code.equals("1004")) {
            MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(Activity_Main.this);
            dialogBuilder.setTitle(getString(R.string.warning_title));
            dialogBuilder.setIcon(R.drawable.ic_warning_dialog_material);
            dialogBuilder.setMessage(getString(R.string.account_banned));
            dialogBuilder.setPositiveButton(R.string.i_agree_button, null);
            loginAlert = dialogBuilder.create();
            loginAlert.setOnDismissListener(dialogInterface -> {
                loginAlert= null;
            });
            loginAlert.show();
        }
        else {
            Logger.i("RTTViewer_Activity_Main", "not approved", false);
            login_approved = 2;
            // Without saved credentials, a failed check still goes on to request a position
            // update.
            if (settings.getString("pref_lgt_login", "").equals("") || settings.getString("pref_lgt_passwd", "").equals("")) {
                    showMainProgress("load_position");
                    requestSingleUpdate();
            }
            else {
                int reg_state = settings.getInt("reg_state", -1);
                // When reg_state is 2, no dialog is shown. The value is read again when the button
                // is clicked, so reg_not_confirm reflects the preference at that moment.
                if (reg_state != 2) {
                    MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(Activity_Main.this);
                    dialogBuilder.setTitle(getString(R.string.error));
                    dialogBuilder.setIcon(R.drawable.ic_warning_dialog_material);
                    dialogBuilder.setMessage(getString(R.string.viewer_login_not_approved));
                    dialogBuilder.setPositiveButton(R.string.change_pass_button, (dialog, which) -> {
                        try {
                            int reg_state1 = settings.getInt("reg_state", -1);
                            Intent data_intent = Commons.get_login_form_params(getApplicationContext());
                            if (reg_state1 == 2)
                                data_intent.putExtra("reg_not_confirm", true);
                            else
                                data_intent.putExtra("reg_not_confirm", false);
                            data_intent.putExtra("start_from_settings", true);
                            String caption = getString(R.string.login_form_caption_lgt);
                            boolean hosting = false;
                            if (isHostingAccount()) {
                                caption = getString(R.string.login_form_caption_host);
                                hosting = true;
                            }
                            data_intent.putExtra("reg_hosting", hosting);
                            data_intent.putExtra("login_caption", caption);
                            oldUsername = settings.getString("pref_lgt_login", "");
                            loginActivityLauncher.launch(data_intent);
                        } catch (WindowManager.BadTokenException ex) {
                            ex.printStackTrace();
                        }
                    });
                    // Closing instead shows the error-code-1002 text in the error banner.
                    dialogBuilder.setNegativeButton(R.string.close, (dialog, which) -> showErrorMessage(getString(R.string.error_code_1002), "Check login process"));
                    loginAlert = dialogBuilder.create();
                    // Clearing the field on dismiss keeps loginAlert pointing only at a dialog
                    // that is on screen.
                    loginAlert.setOnDismissListener(dialogInterface -> {
                        loginAlert = null;
                    });
                    loginAlert.show();
                }
            }
        }
    }

    /**
     * Returns the direct children of path whose names end in ".map", in any case. The scan does
     * not go into subfolders, and a path that does not exist gives an empty set.
     */
    public static Set<File> findMapFiles(String path) {
        Set<File> list = new HashSet<>();
        File file = new File(path);
        if (file.exists()) {
            list.addAll(scan(file));
        }
        return list;
    }

    private static Collection<? extends File> scan(File tmp) {
        List<File> list = new ArrayList<>();
        // listFiles returns null when tmp is not a readable directory, which the null check below
        // turns into an empty list.
        File[] files = tmp.listFiles(pathname -> {
            if (pathname.getName().toLowerCase().endsWith(".map")) {
                return true;
            }
            else
                return false;
        });
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                list.add(files[i]);
            }
        }
        return list;
    }

    /**
     * Maps service types 2 to 8 to their labels; any other value gives "".
     */
    private String getAlarmType(int service_type) {
        String alrm_type = "";
        if (service_type == 2)
            alrm_type = getString(R.string.zone_email);
        if (service_type == 3)
            alrm_type = getString(R.string.zone_sms);
        if (service_type == 4)
            alrm_type = getString(R.string.zone_log);
        if (service_type == 5)
            alrm_type = getString(R.string.zone_telegram);
        if (service_type == 6)
            alrm_type = getString(R.string.zone_viber);
        if (service_type == 7)
            alrm_type = getString(R.string.zone_vk);
        if (service_type == 8)
            alrm_type = getString(R.string.zone_max);
        return alrm_type;
    }
}
