/*
 * Runs the main map viewer screen. On startup it reads saved preferences to choose which flow to
 * launch: hosting onboarding, a required login, the welcome country picker, or a demo tracker. It
 * then shows any stored update prompt and map-download notices, and sets up the marker factory,
 * track style and map dialogs. createActivity rebuilds the device list from the cached JSON,
 * appends linked trackers, starts a background refresh, and restores the selected device before
 * confirming the login or requesting a position. The settings and settings_editor pair is the
 * shared state that most steps read and write.
 */
package com.app.rtt.viewer;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.platformconnection.PlatformConfig;
import com.app.platformconnection.PlatformRepository;
import com.app.rtt.deivcefragments.TrackerLinkFragment;
import com.app.rtt.permissions.FirstRunActivity;
import com.app.rtt.settings.TarifParams;
import com.app.rtt.trackstat.TrackStatFragment;
import com.app.rtt.viewer.adapters.TopParamsAdapter;
import com.app.sqlwrapper.SQL_DataBaseWrapper;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorvito.updater.ChangesDlg;
import com.lorvito.updater.UpdateCheckType;
import com.lorvito.updater.UpdateEnvironment;
import com.lorvito.updater.UpdateMode;
import com.lorvito.updater.UpdateModeResolver;
import com.lorvito.updater.UpdateResult;
import com.lorvito.updater.Updater;
import com.lib.constants.Connection;
import com.lib.customtools.CustomTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;
import java.util.ArrayList;
import org.json.JSONException;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.util.GeoPoint;

/**
 * Background device-list tasks and the login-confirm thread report back through ThreadComplete and
 * CheckLoginTaskComplete, because createActivity sets this activity as their delegate.
 */
public class Activity_Main extends AppCompatActivity implements
        ThreadComplete, IRegisterReceiver, CheckLoginTaskComplete, TopParamsAdapter.OnItemClickListener {

    private MarkerFactory markerInfo;
    private GeoPoint current_device;
    private SharedPreferences settings;
    private SharedPreferences.Editor settings_editor;
    /**
     * Replaced in createActivity by the cached devices followed by linked trackers; setTrackMode
     * scans its checked flags.
     */
    private ArrayList<Commons.DeviceInfo> devices;
    /**
     * Captured from pref_lgt_login just before each launch of the login activity.
     */
    private String oldUsername;
    private boolean isThemeNeedRestart;
    private View dayNightButton;
    private MaterialSwitch invertSwitch;
    private View langNavButton;
    /**
     * Set to true only at the end of the normal path in setStartParams.
     */
    private boolean oncreate;
    /**
     * Holds "0", "1" or "2" for unspecified, portrait or landscape; any other value leaves the
     * orientation as it is.
     */
    private String screenBlockType;
    private ConstraintLayout zoom_layout;
    /**
     * Zero allows the track parameter dialog; any other value shows an option-not-available alert
     * instead.
     */
    private int noTrack = 0;
    private TarifParams tarifParams;
    private int track_color;
    private int track_width;
    private int tracker_size;
    private int tracker_color;
    private View layerButton;
    private ActivityResultLauncher<Intent> loginActivityLauncher;
    private ThreadComplete taskListener;
    /**
     * When true, setStartParams launches no onboarding screen but still returns early as if it
     * had.
     */
    private boolean hostingOnboardingOpen;
    private final ActivityResultLauncher<Intent> countryLauncher;
    private final ActivityResultLauncher<Intent> firstRunActivityLauncher;

    /**
     * 更新夜间模式按钮图标和文字。
     *
     * @param isDark 是否为夜间模式
     */
    private void updateThemeButton(boolean isDark) {
        // isDark chooses the icon, the title and the phrase inserted into the accessibility
        // description template.
        ImageView icon = (ImageView) dayNightButton.findViewById(R.id.header_theme_icon);
        TextView name = (TextView) dayNightButton.findViewById(R.id.header_theme_name);
        String actionDescription = getString(isDark ? R.string.drawer_theme_dark : R.string.drawer_theme_light);
        icon.setImageResource(isDark ? R.drawable.ic_header_dark_mode : R.drawable.ic_header_light_mode);
        name.setText(isDark ? R.string.drawer_theme_dark_title : R.string.drawer_theme_light_title);
        dayNightButton.setContentDescription(getString(R.string.drawer_theme_action_description,
                actionDescription));
    }

    /**
     * 更新底部导航语言按钮的语言代码。
     *
     * @param lang 语言标识
     */
    private void setLanguageButtonImage(int lang) {
        // lang is 1-based: lang 1 reads index 0 of both arrays.
        String[] shortValues = getResources().getStringArray(R.array.drawer_language_codes);
        String[] values = getResources().getStringArray(R.array.language_values);
        // Values below 1 or past the end of either array leave the button unchanged; for example,
        // lang 0 returns here.
        if (lang < 1 || lang - 1 >= shortValues.length || lang - 1 >= values.length) {
            return;
        }

        String languageName = values[lang - 1];
        ((TextView) langNavButton.findViewById(R.id.header_language_code)).setText(shortValues[lang - 1]);
        langNavButton.setContentDescription(getString(R.string.drawer_language_action_description,
                languageName));
    }

    /**
     * 判断是否需要进入track模式
     */
    private void setTrackMode() {
        // The loop does not stop at the first match; a single checked device is enough to
        // continue.
        boolean checked=false;
        for (Commons.DeviceInfo device: devices) {
            if(device.isChecked()){
                checked=true;
            }
        }
        // Gives a different toast for devices that exist but none are checked, and for an empty
        // list.
        if(!checked){
            if(devices.size()!=0){
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.device_noactive_toast1));
            }
            else{
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.device_noactive_toast));
            }
            return;
        }
        if (noTrack == 0) {
            showParamDialog();
        } else {
            Commons.showAlertDialog(this, getString(R.string.option_not_available));
        }
    }

    // 显示应用文件夹选择对话框
    private boolean showAppFolderDialog(String settings_key, String dialog_message,
                                ActivityResultLauncher<Intent> launcher,
                                CustomTools.OnFolderSelectListener listener) {
        // Always passes the same dialog style, background and warning icon, and returns whatever
        // CustomTools reports.
        return CustomTools.setAppFoldersDialog(this, settings_key, dialog_message,
                R.style.Theme_AppCompat_Dialog, R.drawable.dlg_background, R.drawable.ic_warning_dialog,
                launcher, listener);
    }

    /**
     * 设置标记，将重新写入参数名称
     */
    private void setRewriteWebParams() {
        // commit() writes synchronously, so the flag is saved before checkEnabledLanguage calls
        // recreate().
        settings_editor.putBoolean("rewrite_web_params", true).commit();
    }

    /**
     * 如果设置了标记，重新将网页参数名称写入数据库
     */
    private void recreateWebParams() {
        // The flag is removed before the rewrite, so the table is rebuilt once per request even if
        // set_web_param_table fails.
        if (settings.getBoolean("rewrite_web_params", false)) {
            settings_editor.remove("rewrite_web_params").commit();
            Logger.v("RTTViewer_Activity_Main", "Write new web params names to db", true);
            // Clears the old names so that set_web_param_table refills the table in the current
            // language.
            SQL_DataBaseWrapper.ExecuteQuery("DELETE FROM table_params_web;");
            App_Application.set_web_param_table(this);
        }
    }

    /**
     * 如果由于租户创建时各种原因设置了禁止语言显示，要进行设置.
     * Запрет языков по настройкам тарифа
     */

    private void checkEnabledLanguage() {

        // With no tariff parameters the language button keeps its default state.
        if (tarifParams != null) {
            // Hiding the button returns at once, so the deny flags are not applied.
            if (tarifParams.isHideLanguage()) {
                langNavButton.setVisibility(View.GONE);
                return;
            }

            // Forces pref_language to "2" and disables the button so the user cannot switch back.
            if (tarifParams.isDenyEnglishLanguage()) {
                getResources().getStringArray(R.array.language_values);
                settings.edit().putString("pref_language", "2").commit();
                // Recreates the activity only when the running locale differs from the forced one;
                // the rewrite flag makes the next start refresh the web parameter names.
                if (!getResources().getConfiguration().locale.getLanguage().equals(Commons.getCurrentLocale(this))) {
                    setRewriteWebParams();
                    this.recreate();
                }
                langNavButton.setEnabled(false);
            }
            // Runs after the English check, so if both deny flags are set, pref_language ends as
            // "1".
            if (tarifParams.isDenyRussianLanguage()) {
                getResources().getStringArray(R.array.language_values);
                settings.edit().putString("pref_language", "1").commit();
                if (!getResources().getConfiguration().locale.getLanguage().equals(Commons.getCurrentLocale(this))) {
                    setRewriteWebParams();
                    this.recreate();
                }
                langNavButton.setEnabled(false);
            }
        }
    }

    /**
     * 应用启动时设置相应参数和对话框.
     *
     * @return 是否已打开启动对话框。
     */
    private boolean setStartParams() {
        boolean dialog = false;
        // True only when both the saved login and the saved password are empty.
        boolean baseSettingsAbsent = settings.getString("pref_lgt_login", "").isEmpty()
                && settings.getString("pref_lgt_passwd", "").isEmpty();
        String domain = WebApi.getMonitoringPlatform(this, "");
        PlatformRepository platformRepository = new PlatformRepository(this);
        PlatformConfig platform = platformRepository.get();
        // True when a platform is saved and its id equals the current monitoring domain.
        boolean sameSavedHost = platform != null
                && platform.getPlatformId().equals(domain);
        // An empty domain never counts as a mismatch. A non-main domain, or one matching the saved
        // platform, does.
        boolean hostMismatch = !domain.isEmpty()
                && (!WebApi.equalMainDomain(domain) || sameSavedHost);
        // A saved-host match still allows onboarding until hosting_platform_continued is set.
        boolean continuedSavedHostOnboarding = sameSavedHost
                && !settings.getBoolean("hosting_platform_continued", false);

        // For example, with an empty domain, hostMismatch is false, so a hosting account with no
        // credentials always enters onboarding here.
        if (baseSettingsAbsent && isHostingAccount() && (!hostMismatch || continuedSavedHostOnboarding)) {
            // The flag stops a second onboarding screen from opening while one is already showing.
            if (!hostingOnboardingOpen) {
                // The country picker runs first with the hosting extra. If it was already handled,
                // the platform connection opens directly.
                if (settings.getBoolean("select_country_dialog", true)) {
                    Intent intent = FirstRunActivity.createIntent(this, 0)
                            .putExtra("extra_hosting_onboarding", true);
                    countryLauncher.launch(intent);
                } else {
                    launchHostingPlatformConnection();
                }
            }
            // Returning here skips everything below, including the update prompt, download notices
            // and the map setup calls.
            return true;
        }

        // Reached by a hosting account without credentials when the host mismatches and onboarding
        // was already continued, so a login becomes mandatory.
        if (baseSettingsAbsent && isHostingAccount()) {
            Intent log_data = Commons.get_login_form_params(this);
            log_data.putExtra("login_required", true);
            oldUsername = settings.getString("pref_lgt_login", "");
            loginActivityLauncher.launch(log_data);
        } else {
            // 启动欢迎屏幕
            if (settings.getBoolean("first_request", true) && settings.getString("pref_lgt_login", "").equals("") &&
                    settings.getString("pref_lgt_passwd", "").equals("")) {
                if (settings.getBoolean("select_country_dialog", true)) {

                    // The flag is cleared before launching, so the welcome picker appears only
                    // once.
                    settings.edit().putBoolean("select_country_dialog", false).commit();
                    countryLauncher.launch(FirstRunActivity.createIntent(this, 0));

                    dialog = true;
                }

                // A demo tracker is added only on a first run where no picker was launched.
                if (!dialog) initDemoTrackerOnFirstRunIfNeeded();
            }
        }

        // Registration state 2 opens the login form flagged as not confirmed, captioned for
        // hosting or for the standard account.
        if (settings.getInt("reg_state", -1) == 2) {
            Intent log_data = Commons.get_login_form_params(this);

            String caption = getString(R.string.login_form_caption_lgt);
            boolean reg_hosting = false;
            if (isHostingAccount()) {
                caption = getString(R.string.login_form_caption_host);
                reg_hosting = true;
            }

            log_data.putExtra("reg_hosting", reg_hosting);
            log_data.putExtra("login_caption", caption);
            log_data.putExtra("reg_not_confirm", true);
            oldUsername = settings.getString("pref_lgt_login", "");
            loginActivityLauncher.launch(log_data);
        }
        // 显示已保存的更新信息
        showStoredUpdateIfDue();


        // Показ информации об обновлении
        if (settings.getBoolean("show_update_changes", false) && !isThemeNeedRestart) {
            // The changes text key is built from the version name, for example "2.5.1" becomes
            // "ver_2_5_1".
            final String version = CustomTools.get_version_name(this);
            final String ver = CustomTools.get_string(this, "ver_" + version.replace(".", "_"));
            ChangesDlg.create_changes_dlg(this, this, R.layout.changes_dlg_white,
                    1, version, ver);
            // The dialog is skipped while a theme restart is pending, and the flag is cleared only
            // after it is shown, so it waits for the next start.
            settings_editor.putBoolean("show_update_changes", false);
            settings_editor.commit();
        }

        // Удаление и всплывающая панель загрузки карт
        Intent intent = getIntent();
        if (intent != null) {
            // The download ids come from the launching intent; confirming the dialog removes each
            // of those downloads from DownloadManager.
            final long[] ids = intent.getLongArrayExtra("dm_ids");
            if (ids != null) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                builder.setTitle(getString(R.string.map_loaded_title));
                builder.setMessage(getString(R.string.map_cancel_load));
                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                        for (int i = 0; i < ids.length; i++) {
                            dm.remove(ids[i]);
                        }
                    }
                });
                builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
            }
        }
        // Сообщение о загрузке карт с ошибкой
        if (!settings.getString("download_ids", "").equals("")) {
            // download_ids holds a comma-separated list of DownloadManager ids.
            final String[] str_ids = settings.getString("download_ids", "").split(",");
            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            Cursor c;
            boolean show_err = false;
            String s = "";
            for (int i = 0; i < str_ids.length; i++) {
                try {
                    // A malformed id throws here and is skipped by the empty catch, so the other
                    // ids are still checked.
                    query.setFilterById(Long.valueOf(str_ids[i]));
                    c = dm.query(query);
                    if (c != null) {
                        if (c.moveToFirst()) {
                            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                            switch (status) {
                                // Only failed downloads are reported; running or completed ones
                                // are ignored.
                                case DownloadManager.STATUS_FAILED:
                                    show_err = true;
                                    String filename = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                                    if (filename != null) {
                                        String[] list = filename.split("/");
                                        if (s.equals("")) s = list[list.length - 1];
                                        else
                                            s = s + "\n" + list[list.length - 1];
                                    }
                                    break;
                            }
                        }
                        // The cursor is closed on every path except an exception inside the loop
                        // body.
                        c.close();
                    }
                } catch (Exception ignore) {
                }
            }
            if (show_err) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                builder.setTitle(getString(R.string.map_loaded_title));
                builder.setMessage(s + getString(R.string.map_loaded_faild));
                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The stored ids are cleared only when the user presses OK, so they are
                        // checked again on the next start otherwise.
                        settings_editor.putString("download_ids", "").commit();
                    }
                });
                builder.show();
            }
        }

        oncreate = true;
        // The marker factory and the later setup calls depend on settings already being loaded.
        markerInfo = new MarkerFactory(this, settings);
        setBasicOptions();
        initSelectDeviceDialog();

        initTileDialog();
        initTrackParamsDialog();

        initTrackSelectBehavior();

        // True only when the welcome country picker was launched on this call.
        return dialog;
    }

    /**
     * 激活时检查应用程序更新.
     */

    private void handleAutomaticUpdateOnForeground() {
        // Called on return to the foreground, possibly before settings are assigned.
        if (settings == null) return;
        if (settings.getBoolean("pref_auto_check_updates", true)) {

            // No update check runs until a country and a domain have been chosen.
            if (!settings.contains("pref_country") || !settings.contains("pref_domain")) {
                return;
            }
            long update_timestamp = settings.getLong("update_timestamp", 0);
            // A future timestamp means a check is not yet due. For example, if update_timestamp is
            // one hour ahead, the stored result is shown instead of contacting the server.
            if (update_timestamp != 0 && update_timestamp > System.currentTimeMillis()) {
                showStoredUpdateIfDue();
                return;
            }
            String update_url = Commons.getUpdateAppName(this);
            UpdateMode update_mode = UpdateModeResolver.resolve(update_url);
            // APK mode sends an empty market list; other modes pass the updater's default markets.
            Updater.start_update(getApplicationContext(), update_url, UpdateCheckType.AUTO,
                    CustomTools.get_version_code(this), update_mode,
                    update_mode == UpdateMode.APK ? "" : Updater.defaultMarkets(),
                    5L, 0, UpdateEnvironment.PRODUCTION);
        }
    }

    private void showStoredUpdateIfDue() {
        // Every condition must hold: auto-check on, country and domain set, an update flagged as
        // available and pending display, and no active snooze.
        if (settings == null
                || !settings.getBoolean("pref_auto_check_updates", true)
                || !settings.contains("pref_country")
                || !settings.contains("pref_domain")
                || !settings.getBoolean("update_available", false)
                || !settings.getBoolean("update_result_pending_display", false)
                || settings.getLong("update_prompt_snooze_until", 0L) > System.currentTimeMillis()) {
            return;
        }

        String params = settings.getString("update_params", "");
        if (params == null || params.isEmpty()) {
            Logger.i("RTTViewer_Activity_Main", "update params are empty", true);
            return;
        }

        try {
            // The update mode and markets are recomputed from the current app name rather than
            // taken from the stored parameters.
            UpdateResult result = UpdateResult.fromParamsString(params);
            UpdateMode update_mode = UpdateModeResolver.resolve(Commons.getUpdateAppName(this));
            result.setUpdateMode(update_mode);
            result.setMarkets(update_mode == UpdateMode.APK ? "" : Updater.defaultMarkets());
            Updater.showResultDialog(this,
                    getString(R.string.new_version) + " " + result.getVersionName(),
                    getPackageName(),
                    settings.getString("pref_app_folder", ""),
                    result,
                    true,
                    1,
                    Commons.resolveUpdateUserRegion(this));
        } catch (Exception e) {
            Logger.e("RTTViewer_Activity_Main", "", e, true);
        }
    }

    private void initDemoTrackerOnFirstRunIfNeeded() {
        // Repeats the first-run test from setStartParams, so this can also be called on its own.
        if (settings.getBoolean("first_request", true) && settings.getString("pref_lgt_login", "").equals("") &&
                settings.getString("pref_lgt_passwd", "").equals("")) {
            // The demo tracker is added only when country and domain are set and no device is
            // selected yet.
            if (settings.contains("pref_country") && settings.contains("pref_domain") &&
                    settings.getString("checked_items", "").equals("") &&
                    !settings.getString("pref_lgt_login", "").contains("*")) {
                // Builds a fixed one-device response in the same shape as a server reply, and
                // feeds it to initDevices.
                String result = "{\"result\":\"ok\",\"cdev\":\"1\",\"Data\": " +
                        "[{\"username\"=\"robot\",\"code\"=\"86456123453142658763587\",\"device\"=\"GPS Robot\",\"devname\"=\"Demo tracker\",\"icon\"=\"2\"}]}";
                initDevices(result);
            }
        }
    }

    /**
     * 关闭轨迹统计片段
     */
    public void hideInfoFragment() {
        FragmentManager fragment_manager = getSupportFragmentManager();
        FragmentTransaction fragment_transaction = fragment_manager.beginTransaction();
        TrackStatFragment trackStatFragment = (TrackStatFragment) fragment_manager.findFragmentByTag("trackfragment");
        // The transaction is committed only when the fragment exists, so no empty commit happens.
        if (trackStatFragment != null) {
            fragment_transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            fragment_transaction.remove(trackStatFragment);
            fragment_transaction.commit();
        }
    }

    /**
     * 首次运行时显示提示.
     */
    private boolean showFirstRunAlert() {
        // first_alert defaults to true and is not cleared here; returns true when the first-run
        // screen was launched.
        if (settings.getBoolean("first_alert", true)) {
            firstRunActivityLauncher.launch(FirstRunActivity.createIntent(this, 1));
            return true;
        }
        return false;

    }

    /**
     * 设置基本参数:
     * - 屏幕方向
     * - 追踪条.
     */
    private void setBasicOptions() {
        //屏幕方向
        screenBlockType = settings.getString("pref_block_screen", "");
        // An empty or unknown value, the default, leaves the current orientation request
        // unchanged.
        if (screenBlockType.equals("0")) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        else if (screenBlockType.equals("1")) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else if (screenBlockType.equals("2"))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        //设置追踪条目的参数
        track_color = settings.getInt("track_color", Color.BLUE);
        // The defaults apply until the user saves a track width and tracker text size.
        track_width = settings.getInt("track_width", 10);
        tracker_size = settings.getInt("tracker_text_size", 28);
        setTrackerTextColor();
    }

    // 设置跟踪器文字颜色
    private void setTrackerTextColor() {
        // The night-mode key or the day key is read, depending on the current theme.
        int mapFormat = settings.getInt(Commons.isNightMode(this) ? "map_param_night" : "map_param", 1);

        // In day mode on layer 11, a stored black is replaced by white. Any other stored color is
        // kept.
        if (mapFormat == 11) {
            if (!Commons.isNightMode(this)) {
                if (settings.getInt("tracker_text_color", Color.BLACK) != Color.BLACK) {
                    tracker_color = settings.getInt("tracker_text_color", Color.BLACK);
                } else {
                    tracker_color = Color.WHITE;
                }
            } else {
                tracker_color = settings.getInt("tracker_text_color_n", Color.WHITE);
            }
        } else {
            // This reads the same key as mapFormat, so isSatelliteStyle is false in this branch
            // and useSpecificColors equals isDarkOnlineLayer.
            int mapParamValue = settings.getInt(Commons.isNightMode(this) ? "map_param_night" : "map_param", 1);
            boolean isSatelliteStyle = mapParamValue == 11;
            // invertSwitch is read only in night mode, because && stops early. In that mode it
            // must already be initialized.
            boolean isDarkOnlineLayer = (Commons.isNightMode(this) && invertSwitch.isChecked()) || mapParamValue == 10;
            boolean useSpecificColors = !isSatelliteStyle && isDarkOnlineLayer;

            // For example, day mode with layer 10 uses tracker_text_color_n, defaulting to white.
            // Layer 1 uses tracker_text_color, defaulting to black.
            tracker_color = settings.getInt(useSpecificColors ? "tracker_text_color_n" : "tracker_text_color",
                    useSpecificColors ? Color.WHITE : Color.BLACK);
        }
    }

    private void createActivity() {
        // By default, cached devices are followed by a background refresh.
        createActivity(true);
    }

    /**
     * When loadDevicesAfterCache is false, no refresh task is started and only the cached and
     * linked devices are shown.
     */
    private void createActivity(boolean loadDevicesAfterCache) {

        // 隐藏底部面板时设置缩放计时
        if (settings.getBoolean("pref_hide_bottom_panel", true))
            setZoomTime();

        zoom_layout = (ConstraintLayout) findViewById(R.id.zoom_layout);
        zoom_layout.setVisibility(View.VISIBLE);
        // Keeps an empty list if parsing the cached JSON throws.
        devices = new ArrayList<>();

        try {
            devices = Commons.ParseDevices(this, settings.getString("pref_devices_list", ""), true);
        } catch (JSONException e) {
            Logger.e("RTTViewer_Activity_Main", "", e, false);
        }
        layerButton.setOnClickListener(v->showTileDialog());

        // The size is checked before linked trackers are added, so only an empty server cache
        // leads to the progress screen and refresh.
        if (devices.size() == 0) {
            createLinkDevices();
            if (loadDevicesAfterCache) {
                // 没有跟踪器，获取信息
                showMainProgress("load_devices");
                Commons.TaskUpdateDevicesList devicesTask =
                        new Commons.TaskUpdateDevicesList(this);
                // This activity receives the result of the first load. A refresh of an existing
                // list goes to taskListener instead, with no progress shown.
                devicesTask.delegate = this;

                App_Application.getInstance().getExecutorService().execute(devicesTask);
            }
        } else if (loadDevicesAfterCache && devices.size() != 0) {
            // Linked trackers are appended after the cached devices.
            createLinkDevices();

            Commons.TaskUpdateDevicesList devicesTask =
                    new Commons.TaskUpdateDevicesList(this);
            devicesTask.delegate = taskListener;

            App_Application.getInstance().getExecutorService().execute(devicesTask);
        }


        // 获取旧版本点的数据并适用于新格式
        String pref_current_multiple_device = settings.getString("pref_current_multiple_device", "");
        // Migrates the old format by taking the first entry of checked_items, for example "12;34"
        // gives "12".
        if (pref_current_multiple_device.equals("")) {
            String checked_items = settings.getString("checked_items", "");
            if (!checked_items.equals("")) {
                String[] checked = checked_items.split(";");
                pref_current_multiple_device = checked[0];
                settings_editor.putString("pref_current_multiple_device", pref_current_multiple_device);
                settings_editor.commit();
                current_device = GetCurrentDevicePosition();
            }
        }
        // With a selected device, stored credentials trigger a login confirmation. Otherwise a
        // single position update is requested.
        if (!pref_current_multiple_device.equals("")) {
            updateTopParams(pref_current_multiple_device);

            ShowTrackersPosition(false);
            if (!settings.getString("pref_lgt_login", "").equals("") && !settings.getString("pref_lgt_passwd", "").equals("")) {
                showMainProgress("login_confirm");
                Connection.TaskLoginConfirmThread task = new Connection.TaskLoginConfirmThread(this);
                task.delegate = this;
                task.setParams(settings.getString("pref_lgt_login", ""), settings.getString("pref_lgt_passwd", "")).start();
            } else {
                showMainProgress("load_position");
                requestSingleUpdate();
            }

        }
        // The track date is reset to today on every call.
        settings_editor.putString("track_date", CustomTools.get_current_date(".", 1));
        settings_editor.commit();

        SetBtnCentred();
        initDevicesSheetState();
        SetButtonFindMyLocation();
        SetButtonRotateMap();

        if (settings.getBoolean("pref_screen_on", false)) {
            // The keep-screen-on flag is only added here, never cleared.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void createLinkDevices(){
        // ext_links holds a JSON array of link objects saved by TrackerLinkFragment.
        String settingLink =settings.getString("ext_links", "");
        if(settingLink.length()!=0) {
            ArrayList<TrackerLinkFragment.Link> list = new Gson().fromJson(settingLink,
                    new TypeToken<ArrayList<TrackerLinkFragment.Link>>() {
                    }.getType());
            if (list != null && list.size() != 0) {
                // Each link becomes a DeviceInfo with an empty username, the link group name and a
                // hide code derived from the link code. A null model becomes "".
                for (TrackerLinkFragment.Link item: list) {
                    Commons.DeviceInfo temp =new Commons.DeviceInfo();
                    temp.SetDeviceName(item.getDeviceName());
                    temp.SetHideCode(Commons.getLinkCode(item.getCode()));
                    if(item.getDeviceModel()!=null) {
                        temp.SetModel(item.getDeviceModel());
                    }
                    else{
                        temp.SetModel("");
                    }
                    temp.setIcon(item.getIcon());
                    temp.SetChecked(item.isShown());
                    temp.setLink(item);
                    temp.SetUsername("");
                    temp.setGroupName(getString(R.string.device_link));
                    // Appends to devices, so the list must already exist when this is called.
                    devices.add(temp);
                }
            }
        }
    }

    private void initLayoutParams() {
        int orientation = getResources().getConfiguration().orientation;
        FrameLayout mainLayout = (FrameLayout) findViewById(R.id.viewer_mapview);

        setTrackLayoutParams(false);
    }

}
