package com.app.rtt.viewer;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.view.WindowCompat;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.app.lgtlogin.Activity_LoginForm;
import com.app.lgtlogin.DeviceViewModel;
import com.app.rtt.settings.TarifParams;
import com.app.rtt.deivcefragments.Tracker;
import com.app.rtt.deivcefragments.TrackerActivityAge;
import com.app.rtt.maps.arcgis.ArcGisMapSupport;
import com.google.android.material.datepicker.DayViewDecorator;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.lib.constants.Connection;
import com.lib.customtools.CustomTools;
import com.lib.customtools.FileUtils;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;
import com.lorvito.updater.UpdateUserRegion;
import com.lorvito.updater.Updater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.views.MapView;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Helpers the viewer's screens share: dialogs, keyboard and animations, dates and calendars,
 * language and theme, storage paths, and the account's device list (the "pref_devices_list" answer
 * of viewdevice.php) with the positions answer of viewdevpos.php ("multiple_device_position").
 */
public class Commons {
    private static final String Tag = "Commons";
    private static final String DATE_FORMAT = "dd.MM.yyyy";
    private static Snackbar snackbar;

    /** Called by addGroups for each device with the header of its model. */
    public interface OnGroupAdd {
        void onAdd(DeviceInfo device, DeviceInfo group);
    }

    public interface OnPermissionResult {
        void onResult(int requestCode, boolean permitted);
    }

    /**
     * One tracker of the device list. It is a Tracker row, so the two carry the same fields; the
     * list's own names (hide code, device name, checked, group) are kept alongside.
     */
    public static class DeviceInfo extends Tracker {
        public String hide_code = "";
        private String groupName = "";

        @Override
        public String getCode() { return hide_code; }
        @Override
        public void setCode(String code) { hide_code = code; }
        public String GetHideCode() { return hide_code; }
        public void SetHideCode(String code) { hide_code = code; }
        public String GetDeviceName() { return getTrackName(); }
        public void SetDeviceName(String name) { setTrackName(name); }
        public String GetModel() { return getModel(); }
        public void SetModel(String model) { setModel(model); }
        public String GetUsername() { return getUsername(); }
        public void SetUsername(String username) { setUsername(username); }
        public boolean isChecked() { return isShown(); }
        public void SetChecked(boolean checked) { setShown(checked); }
        public int getIcon() { return getIconId(); }
        public void setIcon(int icon) { setIconId(icon); }
        public int getTestDevice() { return getTestDrive(); }
        public void setTestDevice(int testDevice) { setTestDrive(testDevice); }
        public int getGroupId() { return getParentId(); }
        public void setGroupId(int groupId) { setParentId(groupId); }
        public String getGroupName() { return groupName; }
        public void setGroupName(String groupName) { this.groupName = groupName; }
        public boolean isRetransEnable() { return !getrHost().isEmpty() && !getrPort().isEmpty(); }
    }

    /**
     * Loads the account's device list from viewdevice.php and hands the raw answer (null without
     * one) to delegate on the main thread.
     */
    public static class TaskUpdateDevicesList implements Runnable {
        public ThreadComplete delegate;
        private final Context context;

        public TaskUpdateDevicesList(Context context) {
            this.context = context.getApplicationContext();
        }

        @Override
        public void run() {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            Map<String, String> params = new HashMap<>();
            params.put("username", settings.getString("pref_lgt_login", ""));
            params.put("passmd", CustomTools.getMD5String(settings.getString("pref_lgt_passwd", "")));
            params.put("v", "3");
            params.put("app", "mda");
            String answer = HttpTools.get_https_post_response(context, WebApi.getViewDevicePhpPath(context), params);
            ThreadComplete listener = delegate;
            if (listener != null)
                new Handler(Looper.getMainLooper()).post(() -> listener.processFinish(answer));
        }
    }

    /** The attachBaseContext language wrapper, the same as the login screens'. */
    public static class ContextUtils extends com.lib.constants.ContextUtils {
        // The main screen passes the settings it holds, the default preferences that setLocale(Context) reads
        public static Context setLocale(Context context, SharedPreferences settings) {
            return setLocale(context);
        }
    }

    /**
     * Reads the "Data" array of a device list answer. A device is checked when its code is in
     * "checked_items"; the account's own devices get the "mydevice" text as owner. The phone field
     * holds the tracker's phone and then its friends' numbers, comma separated. An answer that is
     * empty or has no "Data" (as "001") throws. log writes the count to the log.
     */
    public static ArrayList<DeviceInfo> ParseDevices(Context context, String json, boolean log) throws JSONException {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        List<String> checked = Arrays.asList(settings.getString("checked_items", "").split(";"));
        String login = settings.getString("pref_lgt_login", "");
        JSONArray data = new JSONObject(json).getJSONArray("Data");
        ArrayList<DeviceInfo> devices = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.getJSONObject(i);
            DeviceInfo device = new DeviceInfo();
            device.hide_code = item.optString("code");
            device.SetDeviceName(item.optString("devname"));
            device.SetModel(item.optString("device"));
            String username = item.optString("username");
            device.SetUsername(!login.isEmpty() && username.equalsIgnoreCase(login)
                    ? context.getString(R.string.mydevice) : username);
            device.setImei(item.optString("imei"));
            List<String> phones = new ArrayList<>(Arrays.asList(item.optString("phone").split(",")));
            device.setPhone(phones.remove(0).trim());
            device.setFriends(phones);
            device.setDate(item.optString("dt"));
            device.setIcon(item.optInt("icon", 1));
            device.setTestDevice(item.optInt("testdev"));
            device.setEnable(item.optInt("enable", 1) == 1);
            device.setVisible(item.optInt("visible", 1) == 1);
            device.setGroupId(item.optInt("group_id"));
            device.setGroupName(item.optString("group_name"));
            device.setServerId(item.optInt("server_id"));
            device.setkTime((float) item.optDouble("ktime", 0));
            device.setkDist(item.optInt("kdist"));
            device.setkSpeed((float) item.optDouble("kspeed", 1));
            device.setViewTime(item.optInt("viewtime", 1));
            device.setSortTrack(item.optInt("sorttrack", 1));
            device.setrProtocol(item.optString("rprotocol"));
            device.setrHost(item.optString("rhost"));
            device.setrPort(item.optString("rport"));
            device.setrImei(item.optString("rimei"));
            device.setMemo(item.optString("memo"));
            device.setSim1Num(item.optString("sim1num"));
            device.setSim1Desc(item.optString("sim1desc"));
            device.setSim2Num(item.optString("sim2num"));
            device.setSim2Desc(item.optString("sim2desc"));
            device.SetChecked(checked.contains(device.hide_code));
            devices.add(device);
        }
        if (log) Logger.v(Tag, "Devices in the list: " + devices.size(), false);
        return devices;
    }

    /**
     * The owner, model and name of the device with this code, in that order, or an empty array
     * when the list has no such device.
     */
    public static String[] FindDeviceObject(String json, String code) throws JSONException {
        JSONArray data = new JSONObject(json).getJSONArray("Data");
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.getJSONObject(i);
            if (item.optString("code").equals(code))
                return new String[]{item.optString("username"), item.optString("device"), item.optString("devname")};
        }
        return new String[0];
    }

    /**
     * The last position object of a device from the stored positions answer: type 0 the current
     * device, otherwise the given code. Null when it isn't there.
     */
    public static JSONObject GetDeviceData(Context context, int type, String code) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String key = type == 0 ? settings.getString("pref_current_multiple_device", "") : code;
        try {
            JSONArray positions = new JSONArray(settings.getString("multiple_device_position", ""));
            for (int i = 0; i < positions.length(); i++) {
                JSONObject position = positions.optJSONObject(i);
                if (position != null && position.optString("code").equals(key)) return position;
            }
        } catch (JSONException e) {
            Logger.w(Tag, "No stored positions: " + e.getMessage(), false);
        }
        return null;
    }

    public static DeviceInfo getDeviceInfoByCode(ArrayList<DeviceInfo> devices, String code) {
        if (devices != null)
            for (DeviceInfo device : devices)
                if (device.GetHideCode().equals(code)) return device;
        return null;
    }

    public static DeviceModel getDeviceItemModel(ArrayList<DeviceModel> models, String code) {
        if (models != null)
            for (DeviceModel model : models)
                if (model.getCode().equals(code)) return model;
        return null;
    }

    /** The device code of a share link ".../dv_<code>.html"; any other text is a code already. */
    public static String getLinkCode(String link) {
        int start = link.indexOf("/dv_");
        int end = link.lastIndexOf(".html");
        if (start < 0 || end < start + 4) return link;
        return link.substring(start + 4, end);
    }

    /**
     * Puts a header row before each run of equal models of a list sorted by model (group ids 1, 2,
     * ...; the header's name is the model) and calls back once per device with its header.
     * Returns the number of headers.
     */
    public static int addGroups(ArrayList<DeviceInfo> devices, OnGroupAdd listener) {
        int groups = 0;
        DeviceInfo group = null;
        for (int i = 0; i < devices.size(); i++) {
            DeviceInfo device = devices.get(i);
            if (group == null || !device.GetModel().equals(group.GetDeviceName())) {
                group = new DeviceInfo();
                group.setGroupId(++groups);
                group.SetDeviceName(device.GetModel());
                group.SetUsername(device.GetUsername());
                group.setEnable(false);
                devices.add(i++, group);
            }
            listener.onAdd(device, group);
        }
        return groups;
    }

    /** The account's own trackers in the list, header rows left out. */
    public static int getMyTrackersCount(Context context, ArrayList<DeviceInfo> devices) {
        int count = 0;
        for (DeviceInfo device : devices)
            if (device.getGroupId() == 0 && device.GetUsername().equals(context.getString(R.string.mydevice)))
                count++;
        return count;
    }

    /**
     * The tariff state of a tracker from its position data: 1 paid (any track), 0 free (today's
     * track only); -1 without data.
     */
    public static int CheckDeviceStatus(JSONObject data, String code) {
        if (data == null || !data.optString("code").equals(code)) return -1;
        return data.optInt("status", 0);
    }

    public static int checkDeviceStatus(DeviceModel model) {
        return CheckDeviceStatus(model.data, model.getCode());
    }

    /** How long ago the tracker sent its last data, "-" when the answer doesn't say. */
    public static String getTrackerActiveState(Context context, DeviceModel model) {
        if (model == null || !model.hasDiffTime()) return "-";
        return TrackerActivityAge.format(context, model.getDiff_time());
    }

    /**
     * Shows (or, given the open dialog, updates) the data of one position of a tracker: a track
     * point or its last position.
     */
    public static void ShowUpdateDeviceInfo(Activity activity, AlertDialog dialog, DeviceInfo device,
                                            DeviceModel model, int icon, boolean cancelable) {
        String title = device == null ? model.getCode()
                : device.GetDeviceName().isEmpty() ? device.GetModel() : device.GetDeviceName();
        String message = activity.getString(R.string.param_last_update_date) + ": " + model.getDate() + " " + model.getTime()
                + "\n" + activity.getString(R.string.param_speed) + ": " + model.getSpeed() + " " + activity.getString(R.string.device_info_spd)
                + "\n" + activity.getString(R.string.param_azimuth) + ": " + model.getAzimuth()
                + "\n" + activity.getString(R.string.param_high) + ": " + model.getAltitude()
                + "\n" + activity.getString(R.string.param_latitude) + ": " + model.getLatitude()
                + "\n" + activity.getString(R.string.param_longitude) + ": " + model.getLongitude();
        if (model.hasBattery())
            message += "\n" + activity.getString(R.string.param_battery) + ": " + model.getBattery(activity);
        if (dialog != null && dialog.isShowing()) {
            dialog.setTitle(title);
            dialog.setMessage(message);
            return;
        }
        new MaterialAlertDialogBuilder(activity).setTitle(title).setIcon(icon).setMessage(message)
                .setCancelable(cancelable).setPositiveButton(R.string.ok, null).show();
    }

    /** The login form, told the app's theme and version. */
    public static Intent get_login_form_params(Context context) {
        Intent intent = new Intent(context, Activity_LoginForm.class);
        intent.putExtra("app_theme", isNightMode(context) ? 2 : 1);
        intent.putExtra("app_version", BuildConfig.VERSION_NAME);
        intent.putExtra("app_prefix", "mda");
        return intent;
    }

    public static String getTparamError(Context context, int code) {
        return Connection.getTparamError(context, code);
    }

    // ---- A tracker's own parameters, notification rules, calibration tables,
    // odometers and commands, as param.php acts; each answers [{"result":n,...}] ----

    /** Posts a param.php act for one tracker with the stored credentials; the answer, or "" without one. */
    public static String trackerParamsRequest(Context context, String act, String imei, String... fields) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        Map<String, String> params = new HashMap<>();
        params.put("username", settings.getString("pref_lgt_login", ""));
        params.put("passmd", CustomTools.getMD5String(settings.getString("pref_lgt_passwd", "")));
        params.put("act", act);
        params.put("imei", imei);
        for (int i = 0; i + 1 < fields.length; i += 2)
            params.put(fields[i], fields[i + 1]);
        String answer = HttpTools.get_https_post_response(context, WebApi.getParamPhpPath(context), params);
        return answer == null ? "" : answer;
    }

    /** data: {id: parameter}, 1006 when there is none. */
    public static String loadTrackerParams(Context context, String imei) {
        return trackerParamsRequest(context, "selfparams_get", imei);
    }

    /** The whole list, in the form loadTrackerParams answers it. */
    public static String sendTrackerParams(Context context, String imei, ArrayList<com.app.rtt.deivcefragments.ParamsViewModel.SelfParameter> list) {
        com.google.gson.JsonObject data = new com.google.gson.JsonObject();
        for (com.app.rtt.deivcefragments.ParamsViewModel.SelfParameter param : list)
            data.add(param.getId(), new com.google.gson.Gson().toJsonTree(param));
        return trackerParamsRequest(context, "selfparams_set", imei, "data", data.toString());
    }

    /** data: [rule], 10061 when there is none. */
    public static String loadTrackerNotify(Context context, String imei) {
        return trackerParamsRequest(context, "notify_get", imei);
    }

    public static String sendTrackerNotify(Context context, String imei, ArrayList<com.app.rtt.deivcefragments.NotifyViewModel.Notify> list) {
        return trackerParamsRequest(context, "notify_set", imei, "data", new com.google.gson.Gson().toJson(list));
    }

    /** data: {id: {n: name, t: {value: shown value}}}, 10061 when there is none. */
    public static String loadTrackerTarTable(Context context, String imei) {
        return trackerParamsRequest(context, "tartable_get", imei);
    }

    public static String sendTrackerTarTable(Context context, String imei, ArrayList<com.app.rtt.deivcefragments.TarrViewModel.Table> list) {
        com.google.gson.JsonObject data = new com.google.gson.JsonObject();
        for (com.app.rtt.deivcefragments.TarrViewModel.Table table : list) {
            com.google.gson.JsonObject rows = new com.google.gson.JsonObject();
            for (com.app.rtt.deivcefragments.TarrViewModel.Row row : table.getRows())
                rows.addProperty(row.getRealValue(), row.getViewValue());
            com.google.gson.JsonObject item = new com.google.gson.JsonObject();
            item.addProperty("n", table.getName());
            item.add("t", rows);
            data.add(table.getId(), item);
        }
        return trackerParamsRequest(context, "tartable_set", imei, "data", data.toString());
    }

    /** data: [{odometr1, odometr2, odometr3, cntval}, event...]. */
    public static String loadTrackerOdometers(Context context, String imei) {
        return trackerParamsRequest(context, "odometr_get", imei);
    }

    public static String sendOdometerValue(Context context, String imei, int odometer, float value) {
        return trackerParamsRequest(context, "odometr_set", imei, "odometr", String.valueOf(odometer), "value", String.valueOf(value));
    }

    /** An event with odi -1 is a new one; the answer gives its id as "ido". */
    public static String sendOdometerEvent(Context context, String imei, com.app.rtt.deivcefragments.OdometrViewModel.EventOdm event) {
        return trackerParamsRequest(context, "odometr_event_set", imei, "data", new com.google.gson.Gson().toJson(event));
    }

    public static String deleteOdometerEvent(Context context, String imei, int id) {
        return trackerParamsRequest(context, "odometr_event_del", imei, "odi", String.valueOf(id));
    }

    /** The last command: result 1009 once the phone has it, else still waiting, with command and dt. */
    public static String getCommandStatus(Context context, String imei) {
        return trackerParamsRequest(context, "command_status", imei);
    }

    /** Queues a command for the phone tracker app; command 100 cancels the waiting one. */
    public static String sendCommand(Context context, String imei, int command) {
        return trackerParamsRequest(context, "command_send", imei, "command", String.valueOf(command));
    }
    // ---- end params ----
    // ---- Operators; the codes that operator.php answers a save with ----
    public static final int OPERATOR_ACTION_ADD = 0;
    public static final int OPERATOR_ACTION_EDIT = 1;

    public static String getOperatorAnswer(Context context, Integer code) {
        switch (code) {
            case 0:
                return context.getString(R.string.server_answ_empty);
            case 1001:
                return context.getString(R.string.answ_fields_missing);
            case 1002:
                return context.getString(R.string.login_confirm_answ_1002);
            case 1007:
                return context.getString(R.string.tparam_answ_1007);
            case 1011:
                return context.getString(R.string.operator_answ_1011);
            case 1012:
                return context.getString(R.string.operator_answ_1012);
            default:
                return context.getString(R.string.server_answ_other, String.valueOf(code));
        }
    }
    // ---- end sms ----

    public static String getCurrentLocale(Context context) {
        return Connection.getCurrentLocale(context);
    }

    /** Applies the app language; returns its "pref_language" number. */
    public static int initLocale(Context context) {
        return Connection.initLocale(context);
    }

    public static void setLocale(Context context, int language) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_language", String.valueOf(language)).commit();
        initLocale(context);
    }

    public static boolean isNightMode(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    public static void setNightMode(boolean night) {
        AppCompatDelegate.setDefaultNightMode(night ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
    }

    /** The updater's name of this app: "hmd" on a hosting platform, else "md". */
    public static String getUpdateAppName(Context context) {
        String platform = WebApi.getMonitoringPlatform(context, "");
        return !platform.isEmpty() && !WebApi.equalMainDomain(platform) ? "hmd" : "md";
    }

    public static UpdateUserRegion resolveUpdateUserRegion(Context context) {
        String login = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_lgt_login", "");
        return Updater.resolveUserRegion(context, login.isEmpty(), login);
    }

    public static void showAlertDialog(Activity activity, String message) {
        new MaterialAlertDialogBuilder(activity).setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(message).setPositiveButton(R.string.ok, null).show();
    }

    public static void showSnackBar(View view, String text, String action, View.OnClickListener listener) {
        hideSnackBar(view);
        snackbar = Snackbar.make(view, text, Snackbar.LENGTH_INDEFINITE).setAction(action, listener);
        snackbar.show();
    }

    public static void hideSnackBar(View view) {
        if (snackbar != null) snackbar.dismiss();
        snackbar = null;
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus() != null ? activity.getCurrentFocus() : activity.getWindow().getDecorView();
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null)
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void clearCurrentFocus(Activity activity) {
        if (activity.getCurrentFocus() != null) activity.getCurrentFocus().clearFocus();
        hideKeyboard(activity);
    }

    /** Slides a bottom panel up into view. */
    public static void animationSlideUp(ViewGroup view) {
        slide(view, 1, 0, null, View.VISIBLE);
    }

    /** Slides a bottom panel down out of view. */
    public static void animationSlideDown(ViewGroup view) {
        slide(view, 0, 1, null, View.GONE);
    }

    /** Slides a top panel down into view. */
    public static void animationSlideBottom(ViewGroup view, Animation.AnimationListener listener) {
        slide(view, -1, 0, listener, View.VISIBLE);
    }

    /** Slides a top panel up out of view. */
    public static void animationSlideTop(ViewGroup view, Animation.AnimationListener listener) {
        slide(view, 0, -1, listener, View.GONE);
    }

    /**
     * Moves the view by its own height from fromY to toY. A view made GONE while the animation
     * runs stays drawn until it ends.
     */
    private static void slide(View view, float fromY, float toY, Animation.AnimationListener listener, int visibility) {
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(300);
        animation.setAnimationListener(listener);
        view.startAnimation(animation);
        view.setVisibility(visibility);
    }

    public static void setPopupImage(Context context, MenuItem item, int icon, int color) {
        Drawable drawable = ContextCompat.getDrawable(context, icon);
        if (drawable != null) {
            drawable = drawable.mutate();
            drawable.setTint(color);
        }
        item.setIcon(drawable);
    }

    public static void showPopupWithIcons(PopupMenu popup) {
        popup.setForceShowIcon(true);
        popup.show();
    }

    public static String dateToString(long date) {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date(date));
    }

    /** The time of a date written by dateToString, -1 when it doesn't parse. */
    public static long dateToLong(String date) {
        return parse(DATE_FORMAT, date);
    }

    public static String dateTimeToString(long time) {
        return new SimpleDateFormat(DATE_FORMAT + " HH:mm", Locale.US).format(new Date(time));
    }

    /** A date picker's selection, UTC midnight of the picked day, as yyyy-MM-dd. */
    public static String dateToYMD(long date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(date));
    }

    public static long dateYMHToLong(String date) {
        return parse("yyyy-MM-dd", date);
    }

    private static long parse(String format, String date) {
        try {
            return new SimpleDateFormat(format, Locale.US).parse(date).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }

    /** A day picker starting at today. */
    public static void setCalendar(Activity activity, int title, FragmentManager manager,
                                   MaterialPickerOnPositiveButtonClickListener<Long> listener) {
        MaterialDatePicker<Long> picker = MaterialDatePicker.Builder.datePicker().setTitleText(title)
                .setSelection(MaterialDatePicker.todayInUtcMilliseconds()).build();
        picker.addOnPositiveButtonClickListener(listener);
        picker.show(manager, "DatePicker");
    }

    /** A day picker marking the days of the decorator (days with tracks). */
    public static void setCalendar(Activity activity, String title, FragmentManager manager, DayViewDecorator decorator,
                                   MaterialPickerOnPositiveButtonClickListener<Long> listener) {
        MaterialDatePicker<Long> picker = MaterialDatePicker.Builder.datePicker().setTitleText(title)
                .setDayViewDecorator(decorator).build();
        picker.addOnPositiveButtonClickListener(listener);
        picker.show(manager, "DatePicker");
    }

    /** A range picker starting at the given range, marking the days of the decorator. */
    public static void setCalendar(Activity activity, Pair<Long, Long> selection, FragmentManager manager,
                                   MaterialPickerOnPositiveButtonClickListener<Pair<Long, Long>> listener,
                                   DayViewDecorator decorator) {
        MaterialDatePicker<Pair<Long, Long>> picker = MaterialDatePicker.Builder.dateRangePicker()
                .setSelection(selection).setDayViewDecorator(decorator).build();
        picker.addOnPositiveButtonClickListener(listener);
        picker.show(manager, "DateRangePicker");
    }

    public static void EnableEgdeToEdgeforActivity(Activity activity, Window window, View root) {
        WindowCompat.enableEdgeToEdge(window);
        InsetsHelper.setStatusBarsColor(window, isNightMode(activity));
        InsetsHelper.setInsets(root);
    }

    public static void EnableEgdeToEdgeforActivityWithKeyboard(Activity activity, Window window, View root, View field,
                                                               View heightSource, InsetsHelper.OnInsetsAppliedListener listener) {
        WindowCompat.enableEdgeToEdge(window);
        InsetsHelper.setStatusBarsColor(window, isNightMode(activity));
        InsetsHelper.setInsetsWithKeyboard(root, field, heightSource, listener);
    }

    /**
     * Whether files may be written to shared storage: from Android 11 on the app writes through
     * picked folders and needs no permission, before that WRITE_EXTERNAL_STORAGE.
     */
    public static boolean checkWritePermission(Context context) {
        return FileUtils.isNewApiRequired()
                || CustomTools.check_permission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static void checkWritePermission(Context context, OnPermissionResult listener) {
        listener.onResult(0, checkWritePermission(context));
    }

    /** Whether the mapsforge folder is writable: a picked folder tree from Android 11 on. */
    public static boolean checkWriteMapsForgePermission(Context context) {
        return FileUtils.isNewApiRequired() ? !FileUtils.getMapsForgeStorage(context).isEmpty()
                : CustomTools.check_permission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The app's default folder, in its own external storage. */
    public static String getAppPath(Context context) {
        File folder = context.getExternalFilesDir(null);
        return (folder != null ? folder : context.getFilesDir()).getAbsolutePath();
    }

    /** The map cache's base folder (MapCacheStorage chooses it). */
    public static String getMapPath(Context context) {
        return org.osmdroid.config.Configuration.getInstance().getOsmdroidBasePath().getAbsolutePath();
    }

    public static int convertDpToPixel(float dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * While registered, a tap on a download's notification opens the app's start screen with the
     * downloads' ids ("dm_ids"), which offers to cancel them.
     */
    public static BroadcastReceiver registerDownloadReceivr(Activity activity) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long[] ids = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
                Intent start = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (ids != null && start != null)
                    context.startActivity(start.putExtra("dm_ids", ids).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        };
        ContextCompat.registerReceiver(activity, receiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED),
                ContextCompat.RECEIVER_EXPORTED);
        return receiver;
    }

    public static void unregisterDownloadReceiver(Activity activity, BroadcastReceiver receiver) {
        try {
            if (receiver != null) activity.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            Logger.w(Tag, "Download receiver was not registered", false);
        }
    }

    public static void SetArcGISSatTile(Activity activity, MapView map) {
        ArcGisMapSupport.configureSatelliteLayer(activity, map);
    }

    public static void setArcGisLabelsEnabled(MapView map, boolean enabled) {
        ArcGisMapSupport.setLabelsEnabled(map, enabled);
    }

    // The navigator app that gets a tracker's coordinates
    /**
     * Lets the user pick, among the installed apps that open geo: addresses, the one that gets a
     * tracker's coordinates. It is kept in external_map_package, _activity and _title with
     * external_map_remember on, then onChosen runs. Without such an app only a toast shows.
     */
    public static void selectDefaultExternalMap(Activity activity, Runnable onChosen) {
        android.content.pm.PackageManager pm = activity.getPackageManager();
        List<android.content.pm.ResolveInfo> apps = pm.queryIntentActivities(
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("geo:0,0?q=0,0")), 0);
        if (apps.isEmpty()) {
            CustomTools.ShowToast(activity, activity.getString(R.string.external_map_none));
            return;
        }
        String[] titles = new String[apps.size()];
        for (int i = 0; i < titles.length; i++)
            titles[i] = apps.get(i).loadLabel(pm).toString();
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.external_map_choose_title)
                .setItems(titles, (dialog, which) -> {
                    android.content.pm.ActivityInfo info = apps.get(which).activityInfo;
                    PreferenceManager.getDefaultSharedPreferences(activity).edit()
                            .putString("external_map_package", info.packageName)
                            .putString("external_map_activity", info.name)
                            .putString("external_map_title", titles[which])
                            .putBoolean("external_map_remember", true)
                            .apply();
                    onChosen.run();
                })
                .show();
    }
    // end settings

    // ---- The server calls of tracker management, param.php acts ----

    /** Posts a param.php act with the stored credentials; the answer, or "" without one. */
    private static String trackerRequest(Context context, String act, String imei, String lang, String... fields) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        Map<String, String> params = new HashMap<>();
        params.put("username", settings.getString("pref_lgt_login", ""));
        params.put("passmd", CustomTools.getMD5String(settings.getString("pref_lgt_passwd", "")));
        params.put("act", act);
        params.put("imei", imei);
        params.put("lang", lang);
        for (int i = 0; i + 1 < fields.length; i += 2)
            params.put(fields[i], fields[i + 1]);
        String answer = HttpTools.get_https_post_response(context, WebApi.getParamPhpPath(context), params);
        return answer == null ? "" : answer;
    }

    /** Turns a disabled tracker on for the rest of the month's share of the tariff. */
    public static String enableTracker(Context context, String imei, String lang) {
        return trackerRequest(context, "tracker_enable", imei, lang, "v", "1", "notfree", "0");
    }

    /** Makes a test tracker a paid one. */
    public static String setPayTracker(Context context, String imei, String lang) {
        return DeviceViewModel.setPayTracker(context, imei, lang);
    }

    /** Shows (1) or hides (0) a friend's tracker in the own list; "ok" when done. */
    public static String updateTrackerVisibilty(Context context, String code, int visibility) {
        return trackerRequest(context, "tracker_visible", "", getCurrentLocale(context),
                "code", code, "visible", String.valueOf(visibility));
    }

    /** The group (0: a new one) holds exactly the listed trackers (IMEIs, comma separated). */
    public static String updateGroupDevices(Context context, int groupId, String name, String imeiList) {
        return trackerRequest(context, "group_set", imeiList, getCurrentLocale(context),
                "group_id", String.valueOf(groupId), "group_name", name);
    }

    /** param is the act, param_set_name, param_set_model, ... */
    public static String updateDeviceParam(Context context, String imei, String param, String value, String lang) {
        return trackerRequest(context, param, imei, lang, "value", value);
    }

    public static String setRetranslator(Context context, String protocol, String host, String port, String rImei, String imei) {
        return trackerRequest(context, "retranslator_set", imei, getCurrentLocale(context),
                "protocol", protocol, "host", host, "port", port, "rimei", rImei);
    }

    public static String updateSimMemoFields(Context context, String imei, String memo, String sim1Num, String sim1Desc,
                                             String sim2Num, String sim2Desc, String lang) {
        return trackerRequest(context, "memo_set", imei, lang, "memo", memo, "sim1num", sim1Num,
                "sim1desc", sim1Desc, "sim2num", sim2Num, "sim2desc", sim2Desc);
    }

    /** friends: the names, comma separated, of the friends who see the tracker. */
    public static String setFriendByTrack(Context context, String imei, String friends, String lang) {
        return trackerRequest(context, "friends_set", imei, lang, "friends", friends);
    }

    /** Tells the tracker to move to the server it was just given. */
    public static String sendServerCommand(Context context, String imei, int serverId) {
        return trackerRequest(context, "server_command", imei, getCurrentLocale(context),
                "server_id", String.valueOf(serverId));
    }
    /**
     * Whether a tracker dialog may offer the payment screen: a signed-in login that is not an
     * observer's ("*"), without an app password, registration finished, and a tariff that doesn't
     * deny payments.
     */
    public static boolean isPaymentAvailableForTrackerDialog(SharedPreferences settings, TarifParams tarifParams) {
        String login = settings.getString("pref_lgt_login", "");
        return !login.isEmpty() && !login.contains("*") && settings.getInt("apppass", 0) == 0
                && settings.getInt("reg_state", -1) != 2 && (tarifParams == null || !tarifParams.isDenyPay());
    }
    // ---- end trackers ----

    // ---- A tracker's share links and the check of others' links, param.php acts ----

    /** The tracker's links: [{"result":1000,"links":[link...]}]. */
    public static String loadTrackerLinks(Context context, String imei) {
        return trackerRequest(context, "link_list", imei, getCurrentLocale(context));
    }

    /** Creates (empty id) or changes a link of the tracker: [{"result":1000,"code":"<link code>"}]. */
    public static String sendTrackerLink(Context context, String imei, com.app.rtt.deivcefragments.TrackerLinkFragment.Link link) {
        return trackerRequest(context, "link_set", imei, getCurrentLocale(context), "id", link.getId(),
                "comment", link.getComment(), "pass", link.getPass(), "start", link.getStart(),
                "stop", link.getStop(), "notrack", String.valueOf(link.getNotrack()));
    }

    /** Deletes the tracker's links with these codes (joined by ","): [{"result":1000}]. */
    public static String deleteTrackerLink(Context context, String imei, String code) {
        return trackerRequest(context, "link_delete", imei, getCurrentLocale(context), "code", code);
    }

    /**
     * codes: [{"<link code>":"<MD5 of its password>"}]. For each link the server knows, its data
     * with result 1000, or result 1021 (password needed) or 1022 (wrong password); "[]" for none.
     */
    public static String getValidLinks(Context context, String codes) {
        return trackerRequest(context, "link_valid", "", getCurrentLocale(context), "links", codes);
    }
    // ---- end links ----

    // ---- The text of a statobjects.php result code ----

    /** 1001 to 1004 as their messages; another code (0: no answer) as the number. */
    public static String parseStatObjectScriptError(Context context, int code) {
        switch (code) {
            case 1001: return context.getString(R.string.error_code_1001);
            case 1002: return context.getString(R.string.error_code_1002);
            case 1003: return context.getString(R.string.error_code_1003);
            case 1004: return context.getString(R.string.error_code_1004);
            default: return String.valueOf(code);
        }
    }
    // ---- end statobjects ----

    // --- The web account's one-time token and the finance scripts' codes ---

    /**
     * Hands the server a one-time token with which the web account opens signed in; the answer is
     * "1000" once the server keeps it, null without an answer.
     */
    public static String getToken(Context context, int apptoken) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Map<String, String> params = new HashMap<>();
        params.put("username", preferences.getString("pref_lgt_login", ""));
        params.put("passmd", CustomTools.getMD5String(preferences.getString("pref_lgt_passwd", "")));
        params.put("apptoken", String.valueOf(apptoken));
        return HttpTools.get_https_post_response(context, WebApi.getHttpsApiDomainPath(context) + "/token.php", params);
    }

    /** A random number from min to max, both included. */
    public static int randInt(int min, int max) {
        return min + new java.util.Random().nextInt(max - min + 1);
    }

    /** The text of a finance script's result code; -1 is a call that got no answer. */
    public static String parseFinanceError(Context context, int code) {
        switch (code) {
            case -1:
                return context.getString(R.string.no_internet);
            case 1001:
                return context.getString(R.string.error_code_1001);
            case 1002:
                return context.getString(R.string.error_code_1002);
            case 1003:
                return context.getString(R.string.error_code_1003);
            default:
                return context.getString(R.string.error_code_1004) + " (" + code + ")";
        }
    }
    // --- end finances ---

    // ---- The members only the main screen calls ----
    /**
     * Hands a point to a navigator app as a geo: address labelled with name: to the app kept in
     * external_map_package/_activity when external_map_remember is on, else through the chooser.
     */
    public static void sendCoordsToMap(Activity activity, String name, double lat, double lon) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        String point = lat + "," + lon;
        Intent intent = new Intent(Intent.ACTION_VIEW,
                android.net.Uri.parse("geo:" + point + "?q=" + point + "(" + android.net.Uri.encode(name) + ")"));
        String pack = settings.getString("external_map_package", "");
        String activityName = settings.getString("external_map_activity", "");
        if (settings.getBoolean("external_map_remember", false) && !pack.isEmpty() && !activityName.isEmpty())
            intent.setClassName(pack, activityName);
        else
            intent = Intent.createChooser(intent, activity.getString(R.string.ext_app_message));
        try {
            activity.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            CustomTools.ShowToast(activity, activity.getString(R.string.external_map_none));
        }
    }
    // ---- end mainscreen ----
}
