/*
 * Main map screen controller that wires the drawer menu, the device-selection and track bottom
 * sheets, and the logout and account-failure flows to shared preferences, the tracker view models
 * and activity-result launchers. Drawer items are sent through one listener to helpers that check
 * login state before opening login, profile, finance, tariff, settings or support screens. Logout
 * clears preferences, the stat-objects table and in-memory state, then recreates the activity so
 * every view rebuilds from the reset values. The device sheet uses a one-shot pre-draw listener so
 * the current tracker is scrolled into view before the sheet first appears.
 */
package com.app.rtt.viewer;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.lgtlogin.AccountAccess;
import com.app.lgtlogin.AccountAccessUi;
import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.deivcefragments.DeviceRecyclerAdapter;
import com.app.rtt.deivcefragments.DeviceSheetSectionAdapter;
import com.app.rtt.deivcefragments.Tracker;
import com.app.rtt.deivcefragments.TrackerLinkFragment;
import com.app.rtt.finances.FinanceActivity;
import com.app.rtt.location.TrackerPathViewModel;
import com.app.rtt.payments.TariffChangeActivity;
import com.app.rtt.permissions.FirstRunActivity;
import com.app.rtt.profile.ProfileActivity;
import com.app.rtt.settings.Activity_Settings;
import com.app.rtt.settings.Activity_Settings_UpdatePO;
import com.app.rtt.settings.TarifParams;
import com.app.rtt.statobjects.StatObjectsViewModel;
import com.app.rtt.viewer.adapters.TopParamsAdapter;
import com.app.sqlwrapper.SQL_DataBaseWrapper;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.lib.constants.Connection;
import com.lib.customtools.CustomTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import eightbitlab.com.blurview.BlurView;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.util.GeoPoint;

public class Activity_Main extends AppCompatActivity implements ThreadComplete, IRegisterReceiver, CheckLoginTaskComplete, TopParamsAdapter.OnItemClickListener {
    /**
     * Last known position of the current device; logout sets it back to null.
     */
    private GeoPoint current_device;
    /**
     * Set to true by logout so the map recentres on the device after the activity is recreated.
     */
    private boolean center_on_device;
    private String KEY_LOCATION_ACTIVE;

    private SharedPreferences settings;
    private SharedPreferences.Editor settings_editor;

    private StatObjectsViewModel statObjectsViewModel;
    private TrackerPathViewModel trackerPathViewModel;
    private Connection.Account account;
    private TarifParams tarifParams;
    /**
     * Reset to false on logout so an alert limited to one display per session can show again for
     * the next account.
     */
    private boolean alertDialogShownInSession;

    private DrawerLayout drawer;
    private BlurView blurView;
    private CardView deviceSelectSheet;
    private BottomSheetBehavior<CardView> tracksSheetBehavior;
    private MaterialCheckBox bottomCacheCheck;
    private TextView bottomTrackCountTitle;
    private String oldUsername;
    /**
     * True until the device sheet has been shown once with the current tracker scrolled into view;
     * the pre-draw listener in showDeviceSheetWithInitialPosition clears it.
     */
    private boolean initialDeviceSheetPositionPending;
    /**
     * Set just before the account-failure screen is launched so showAccountAccessFailure cannot
     * stack a second copy while one is open.
     */
    private boolean accountAccessScreenOpen;
    /**
     * showAccountAccessFailure only opens its screen while this is true.
     */
    private boolean accountAccessForeground;
    /**
     * Counter for account-access checks; logout increments it, so a check started before logout
     * has an older generation than one started after.
     */
    private int accountAccessCheckGeneration;
    private final ActivityResultLauncher<Intent> accountAccessLauncher;
    /**
     * Final list owned by this activity; logout empties it in place rather than replacing it.
     */
    private final ArrayList<DeviceModel> deviceModels = new ArrayList<>();
    private DeviceRecyclerAdapter deviceSelectAdapter;
    private RecyclerView deviceSelectBottomRV;
    private NavigationView navigationView;

    private ActivityResultLauncher<Intent> loginActivityLauncher;
    private ActivityResultLauncher<Intent> settingsActivityLauncher;
    private Observer<ArrayList<Tracker>> tracksObserver;
    /**
     * Section shown above the tracker rows in the device sheet; its item count is the offset from
     * a tracker index to its row in the RecyclerView.
     */
    private DeviceSheetSectionAdapter deviceActionsAdapter;

    /**
     * Shows the device sheet, and on the first show scrolls the current tracker into view before
     * the sheet is drawn; later calls, or calls made before the RecyclerView exists, show the
     * sheet directly.
     */
    private void showDeviceSheetWithInitialPosition() {
        if (!initialDeviceSheetPositionPending || deviceSelectBottomRV == null) {
            showDeviceSelectDialog();
            return;
        }

        RecyclerView deviceRecyclerView = deviceSelectBottomRV;
        // Revealing the tracker and rebuilding the sections before layout makes the rows exist
        // when the pre-draw pass computes positions.
        deviceSelectAdapter.revealTracker(getCurrentDevice());
        updateDeviceSheetSections();
        ViewCompat.requestApplyInsets(deviceSelectSheet);
        // One-shot listener: it may cancel a single frame to scroll, then removes itself and shows
        // the sheet on the next pass.
        deviceRecyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            // Limits the listener to one scroll attempt, so a target that never becomes fully
            // visible cannot cancel frames forever.
            private boolean positionApplied;

            @Override
            public boolean onPreDraw() {
                // Drops the listener without showing anything if the activity is ending, the
                // RecyclerView has been replaced, or the sheet is no longer the unified layout.
                if (isFinishing() || isDestroyed()
                        || deviceRecyclerView != deviceSelectBottomRV
                        || !isUnifiedDeviceSheet()) {
                    deviceRecyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                    return true;
                }
                if (!positionApplied) {
                    int revealPosition = deviceSelectAdapter.revealTracker(getCurrentDevice());
                    RecyclerView.LayoutManager layoutManager = deviceRecyclerView.getLayoutManager();
                    if (revealPosition != RecyclerView.NO_POSITION && layoutManager instanceof LinearLayoutManager) {
                        // Adds the action rows to the tracker index, for example 3 action rows and
                        // a tracker at index 5 give row 8.
                        int adapterPosition = revealPosition + deviceActionsAdapter.getItemCount();
                        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                        // Scrolls only when adapter updates are still pending or the row lies
                        // outside the fully visible range; a row that is already visible is left
                        // as it is.
                        if (deviceRecyclerView.hasPendingAdapterUpdates()
                                || adapterPosition < linearLayoutManager.findFirstCompletelyVisibleItemPosition()
                                || adapterPosition > linearLayoutManager.findLastCompletelyVisibleItemPosition()) {
                            positionApplied = true;
                            linearLayoutManager.scrollToPositionWithOffset(adapterPosition, 0);
                            // Returning false cancels this frame, so the sheet is never drawn at
                            // the old scroll offset; the next pre-draw reaches the cleanup below.
                            return false;
                        }
                    }
                }
                deviceRecyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                initialDeviceSheetPositionPending = false;
                showDeviceSelectDialog();
                return true;
            }
        });
        // Forces a layout pass so the pre-draw listener runs even when nothing else has
        // invalidated the view.
        deviceRecyclerView.requestLayout();
    }

    /**
     * Opens the tracks sheet with the current device preselected; it does nothing unless the sheet
     * is hidden, so repeated taps do not reset an open sheet.
     */
    private void showTracksBottomDialog() {
        if (tracksSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
            return;
        }

        blurView.setVisibility(View.VISIBLE);
        tracksSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        trackerPathViewModel.setBottomTrackMode(true);
        // Removing before observing keeps exactly one registration of tracksObserver, however many
        // times the sheet is opened.
        trackerPathViewModel.getSelectedBottomTrackers().removeObserver(tracksObserver);
        trackerPathViewModel.getSelectedBottomTrackers().observe(this, tracksObserver);

        ((TextView) findViewById(R.id.hour_track_title)).setText(
                getString(R.string.hour_title, settings.getInt("track_limit_time", 60))
        );

        // Each opening starts from live data rather than cache, and the checkbox below is synced
        // to that value.
        trackerPathViewModel.setShowFromCache(false);
        String currentDevice = getCurrentDevice();
        Tracker currentTracker = null;

        // Finds the tracker whose code matches the current device; with an empty device code or no
        // match, currentTracker stays null.
        if (!currentDevice.isEmpty()) {
            ArrayList<Tracker> items = createTrakersList();
            if (items != null) {
                for (Tracker t : items) {
                    if (t.getCode().equals(currentDevice)) {
                        currentTracker = t;
                        break;
                    }
                }
            }
        }

        ArrayList<Tracker> selected = new ArrayList<>();
        // The list always holds one entry, which may be null when no tracker matched.
        selected.add(currentTracker);

        if (currentDevice != null) {
            trackerPathViewModel.getSelectedBottomTrackers().setValue(selected);
        }

        bottomCacheCheck.setChecked(trackerPathViewModel.isShowFromCache());

        // Counts only non-null selections, so a null entry from above shows as 0 over the total,
        // for example "0/4", while a matched device shows "1/4".
        if (trackerPathViewModel.getSelectedBottomTrackers().getValue() != null) {
            int count = 0;
            for (Tracker t : trackerPathViewModel.getSelectedBottomTrackers().getValue()) {
                if (t != null) count++;
            }
            bottomTrackCountTitle.setText(count + "/" + getTrackersCount(createTrakersList()));
        } else {
            // Fallback used when the live data holds no list: the numerator is 1 if a current
            // device is set, else 0.
            bottomTrackCountTitle.setText((!getCurrentDevice().isEmpty() ? "1/" : "0/") + getTrackersCount(createTrakersList()));
        }
    }

    /**
     * Logs each language the Play split-install manager reports as installed; nothing is requested
     * or downloaded here.
     */
    private void loadUninstalledLangRes() {
        SplitInstallManager splitInstallManager = SplitInstallManagerFactory.create(this);
        if(splitInstallManager != null) {
            Set<String> installedLanguages = splitInstallManager.getInstalledLanguages();
            if (installedLanguages != null) {
                Iterator<String> iterator = installedLanguages.iterator();
                while (iterator.hasNext()) {
                    Logger.v("RTTViewer_Activity_Main", "Loaded locale resource: " + iterator.next(), true);
                }
            }
        }
    }

    /**
     * Sets the sheet's peek height so the sheet shows down to the bottom of the given top view
     * plus padding; the measurement is posted so it runs after layout, when screen positions are
     * valid.
     */
    private static void setPeekHeightTo(BottomSheetBehavior<?> bottomSheetBehavior, View bottomSheet, View top, int bottomPadding) {
        bottomSheet.post(() -> {
            int[] bottom_sheet_xy = new int[2], top_view_xy = new int[2];
            bottomSheet.getLocationOnScreen(bottom_sheet_xy);
            top.getLocationOnScreen(top_view_xy);
            // Peek equals the offset of the top view inside the sheet plus its height plus
            // padding, for example sheet at y=800, view at y=950, height 60, padding 16 gives
            // 150+60+16=226.
            int top_view_peek = top_view_xy[1] - bottom_sheet_xy[1];
            top_view_peek += top.getHeight();
            top_view_peek += bottomPadding;
            // The false argument applies the new peek height without animation.
            bottomSheetBehavior.setPeekHeight(top_view_peek, false);
        });
    }

    /**
     * Replaces only the bottom padding and keeps the current left, top and right values.
     */
    private static void setBottomPadding(View bottom_sheet_content, int bottom_padding) {
        bottom_sheet_content.setPadding(
                bottom_sheet_content.getPaddingLeft(), bottom_sheet_content.getPaddingTop(),
                bottom_sheet_content.getPaddingRight(), bottom_padding);
    }

    /**
     * Opens the account-failure screen with login-form extras when AccountAccess reports the
     * account as rejected, but only while in the foreground, with no such screen already open, and
     * the activity not finishing.
     */
    private void showAccountAccessFailure() {
        if (!accountAccessForeground || accountAccessScreenOpen || isFinishing() || isDestroyed()
                || !AccountAccess.isRejected(this)) {
            return;
        }

        // The in-memory account is discarded before the screen opens, so nothing keeps using
        // rejected credentials while it is shown.
        account = null;
        Intent intent = Commons.get_login_form_params(this);
        intent.putExtra("reg_hosting", isHostingAccount());
        intent.putExtra("login_caption", getString(isHostingAccount()
                ? R.string.login_form_caption_host
                : R.string.login_form_caption_lgt));
        intent.putExtra("lgt_account_primary_action_color", ContextCompat.getColor(this, R.color.colorPrimaryGreen));
        intent.putExtra("lgt_account_surface_color", ContextCompat.getColor(this, R.color.md_theme_surface));
        // Flag set before launch so a call that arrives before the result comes back returns at
        // the guard.
        accountAccessScreenOpen = true;
        accountAccessLauncher.launch(AccountAccessUi.createFailureIntent(this, intent, true));
    }

    /**
     * Clears every account-bound preference, cached data and the stat-objects table, seeds demo
     * device data, then recreates the activity so all screens rebuild logged out.
     */
    private void logoutAccount() {
        // Incremented before logout so checks already in flight keep the older generation.
        accountAccessCheckGeneration++;
        AccountAccess.logout(this);
        account = null;
        current_device = null;
        alertDialogShownInSession = false;
        settings_editor.remove("account_info");
        settings_editor.remove("check_country");
        settings_editor.remove("temp_pass_finance");
        settings_editor.remove("temp_pass_time");
        // Saved external links are kept but each is marked not shown; malformed JSON is logged and
        // the links are left unchanged.
        String old_links_str = settings.getString("ext_links", "");
        try {
            ArrayList<TrackerLinkFragment.Link> links_array = new Gson().fromJson(old_links_str, new TypeToken<ArrayList<TrackerLinkFragment.Link>>(){}.getType());
            if(links_array != null) {
                for (TrackerLinkFragment.Link el : links_array)
                    el.setShown(false);
                settings_editor.putString("ext_links", new Gson().toJson(links_array));
            }
        } catch (JsonSyntaxException e) {
            Logger.e("RTTViewer_Activity_Main", e.toString(), true);
        }
        settings_editor.putString("pref_lgt_login", "");
        settings_editor.putString("pref_lgt_passwd", "");
        settings_editor.putString("pref_current_devices", "");
        settings_editor.putString("pref_current_multiple_device", "");
        settings_editor.putString("pref_devices_list", "");
        settings_editor.putString("pref_device_position", "");
        settings_editor.putString("multiple_device_position", "");
        settings_editor.putString("checked_items", "");
        settings_editor.putInt("select_limit", 4);
        settings_editor.putBoolean("device_nocheck", false);
        settings_editor.putString("m_platform", "");
        // The first commit writes the cleared login and device values synchronously, so the reads
        // further down see them.
        settings_editor.commit();
        tarifParams.remove();
        // Dropping and recreating the table empties all static objects while keeping the schema
        // that later inserts need.
        SQL_DataBaseWrapper.ExecuteQuery("DROP TABLE IF EXISTS table_stat_objects");
        SQL_DataBaseWrapper.ExecuteQuery("CREATE TABLE IF NOT EXISTS table_stat_objects( _id integer primary key autoincrement, stat_id text not null, stat_type tinyint not null, stat_code text not null, stat_name text not null, stat_pic text not null, stat_lat text not null, stat_lon text not null);");
        settings_editor.putBoolean("statobjs_show_hide", false);
        settings_editor.putBoolean("pref_offline_map_mapsforge", false);
        settings_editor.putBoolean("pref_online_maps", true);
        settings_editor.putInt("map_type", 1);
        settings_editor.putInt("map_type_night", 1);
        settings_editor.commit();
        // Both checks read values cleared just above; when no checked items remain and the login
        // has no asterisk, the device list is seeded with a fixed one-device payload.
        if(settings.getString("checked_items", "").equals("")) {
            if (!settings.getString("pref_lgt_login", "").contains("*"))
                initDevices("{\"result\":\"ok\",\"cdev\":\"1\",\"Data\": [{\"username\"=\"robot\",\"code\"=\"86456123453142658763587\",\"device\"=\"GPS Robot\",\"devname\"=\"Demo tracker\",\"icon\"=\"2\"}]}");
        }
        center_on_device = true;
        // Turns off the location-active flag stored under the key kept in KEY_LOCATION_ACTIVE.
        settings_editor.putBoolean(KEY_LOCATION_ACTIVE, false).apply();
        deviceModels.clear();
        // Clearing the live data makes observers drop static objects from the old account.
        statObjectsViewModel.getStatObjectsLiveData().setValue(null);
        // Recreation has to come last, after every preference and in-memory reset, so the new
        // instance starts from the cleared state.
        recreate();
    }

    /**
     * The account item normally opens a login form or the profile; when the tariff hides accounts,
     * it logs out instead.
     */
    private void openAccountFromMenu() {
        if(!tarifParams.isHideAccount()) {
            // The current login is captured before any account screen opens, as openAppSettings
            // and the policy item also do.
            oldUsername = settings.getString("pref_lgt_login", "");
            // The login form is used when there is no login, a login containing an asterisk, a
            // nonzero app password, or reg_state 2; otherwise the profile screen opens.
            if(settings.getString("pref_lgt_login", "").equals("") ||
                    (!settings.getString("pref_lgt_login", "").equals("") &&
                            settings.getString("pref_lgt_login", "").contains("*")) ||
                    settings.getInt("apppass", 0) != 0 ||
                    settings.getInt("reg_state", -1) == 2) {
                int reg_state = settings.getInt("reg_state", -1);
                Intent login_form_intent = Commons.get_login_form_params(Activity_Main.this);
                // reg_state 2 tells the login form that registration is unconfirmed.
                if (reg_state == 2)
                    login_form_intent.putExtra("reg_not_confirm", true);
                else
                    login_form_intent.putExtra("reg_not_confirm", false);
                login_form_intent.putExtra("start_from_settings", true);
                String login_caption = getString(R.string.login_form_caption_lgt);
                boolean hosting = isHostingAccount();
                if (hosting)
                    login_caption = getString(R.string.login_form_caption_host);
                login_form_intent.putExtra("reg_hosting", hosting);
                login_form_intent.putExtra("login_caption", login_caption);
                loginActivityLauncher.launch(login_form_intent);
            } else {
                Intent intent = new Intent(Activity_Main.this, ProfileActivity.class);
                loginActivityLauncher.launch(intent);
            }
        } else
            logoutAccount();
    }

    private void openAppSettings() {
        Intent intent = new Intent(Activity_Main.this, Activity_Settings.class);
        oldUsername = settings.getString("pref_lgt_login", "");
        settingsActivityLauncher.launch(intent);
    }

    /**
     * Set item listeners for items on menu from drawer
     */
    private void setNavigationViewItems() {
        // Every branch is a separate if that tests the item id, so exactly the matching action
        // runs, then the drawer closes and the selection is consumed.
        navigationView.setNavigationItemSelectedListener(item -> {
            if (item.getItemId() == R.id.nav_name) {
                openAccountFromMenu();
            }
            if (item.getItemId() == R.id.nav_balance) {
                openPayment();
            }
            if (item.getItemId() == R.id.nav_finance) {
                // Finance access: with no login and no password a toast shows; a login containing
                // an asterisk gets an alert; otherwise the app password and reg_state decide.
                if(settings.getString("pref_lgt_login", "").equals("") && settings.getString("pref_lgt_passwd", "").equals("")) {
                    CustomTools.ShowToast(Activity_Main.this, getString(R.string.adddevice_answ_1003));
                } else if (!settings.getString("pref_lgt_login", "").equals("") && settings.getString("pref_lgt_login", "").contains("*")) {
                    Commons.showAlertDialog(Activity_Main.this, getString(R.string.option_not_available));
                } else {
                    if (settings.getInt("apppass", 0) != 0) {
                        String temp_pass = settings.getString("temp_pass_finance", "");
                        long current_time = settings.getLong("temp_pass_time", 0);
                        // A password entered within the last 10 minutes (600000 ms) is reused; if
                        // it is empty or older, the user must enter it again in a bottom sheet.
                        if (temp_pass.isEmpty() || System.currentTimeMillis() - current_time > 10 * 60 * 1000) {
                            final BottomSheetDialog pass_dialog = new BottomSheetDialog(this);
                            pass_dialog.setContentView(R.layout.account_bottom_dialog_layout);
                            final TextInputEditText pass_edit_text = (TextInputEditText) pass_dialog.findViewById(R.id.pass_edit);
                            MaterialButton ok_button = pass_dialog.findViewById(R.id.save_button);
                            MaterialButton cancel_button = pass_dialog.findViewById(R.id.close_button);
                            // The Done key on the keyboard behaves like the OK button.
                            pass_edit_text.setOnEditorActionListener((v, actionId, event) -> {
                                if(actionId == EditorInfo.IME_ACTION_DONE) {
                                    ok_button.callOnClick();
                                    return true;
                                }
                                return false;
                            });

                            ok_button.setOnClickListener(v -> {
                                // A blank password only closes the dialog; a non-blank one loads
                                // the account with a progress indicator tagged "account_data",
                                // provided the network is available.
                                if(!pass_edit_text.getText().toString().trim().isEmpty()) {
                                    if(CustomTools.haveNetworkConnection(getApplicationContext(), "RTTViewer_Activity_Main")) {
                                        showMainProgress("account_data");
                                        trackerPathViewModel.loadAccount(settings.getString("pref_lgt_login", ""),
                                                pass_edit_text.getText().toString().trim());
                                    } else
                                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.no_internet));
                                }
                                pass_dialog.dismiss();
                            });

                            cancel_button.setOnClickListener(v -> {
                                pass_edit_text.setText("");
                                pass_dialog.dismiss();
                            });
                            BottomSheetBehavior<FrameLayout> pass_sheet_behavior = pass_dialog.getBehavior();
                            pass_sheet_behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                            // A zero peek height with the expanded state makes the dialog open
                            // fully, without a collapsed step.
                            pass_sheet_behavior.setPeekHeight(0);
                            pass_dialog.show();
                            pass_edit_text.requestFocus();
                        } else {
                            // Starting FinanceActivity after a 200 ms delay lets the drawer begin
                            // closing first.
                            new Handler().postDelayed(() -> FinanceActivity.startActivity(Activity_Main.this), 200);
                        }
                    } else {
                        // Without an app password, finance opens unless reg_state is 2, in which
                        // case an alert explains that registration is unfinished.
                        if(settings.getInt("reg_state", -1) == 2)
                            Commons.showAlertDialog(Activity_Main.this, getString(R.string.option_not_available) + "\n\n" +
                                    getString(R.string.registration_not_finished));
                        else
                            new Handler().postDelayed(() -> FinanceActivity.startActivity(Activity_Main.this), 200);
                    }
                }
            }
            // The tariff screen opens only for a non-hosting account that has a login without an
            // asterisk, no app password and reg_state other than 2; hosting accounts get no
            // response.
            if (item.getItemId() == R.id.nav_tarif) {
                if(settings.getString("pref_lgt_login", "").equals("") && settings.getString("pref_lgt_passwd", "").equals(""))
                    CustomTools.ShowToast(Activity_Main.this, getString(R.string.adddevice_answ_1003));
                else if (!settings.getString("pref_lgt_login", "").equals("") &&
                        settings.getString("pref_lgt_login", "").contains("*"))
                    Commons.showAlertDialog(Activity_Main.this, getString(R.string.option_not_available));
                else if (settings.getInt("apppass", 0) != 0)
                    Commons.showAlertDialog(Activity_Main.this, getString(R.string.option_not_available1));
                else if(!isHostingAccount())
                    if (settings.getInt("reg_state", -1) == 2)
                        Commons.showAlertDialog(Activity_Main.this, getString(R.string.option_not_available) + "\n\n" +
                                getString(R.string.registration_not_finished));
                    else {
                        Intent intent = new Intent(Activity_Main.this, TariffChangeActivity.class);
                        startActivity(intent);
                    }
            }
            if (item.getItemId() == R.id.nav_site) {
                if(CustomTools.haveNetworkConnection(getApplicationContext(), "RTTViewer_Activity_Main")) {
                    // The progress indicator tagged "payment_token" stays up while PaymentTask
                    // runs on the application's executor.
                    showMainProgress("payment_token");
                    App_Application.getInstance().getExecutorService().execute(new PaymentTask());
                } else
                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.no_internet));
            }
            if (item.getItemId() == R.id.nav_signal)
                showZoneBottomDialog();
            if (item.getItemId() == R.id.nav_device) {
                SetBntSelect();
            }
            if (item.getItemId() == R.id.nav_showall)
                showAllTrackers();
            // The tracks dialog state is reset before switching to track mode, so selections from
            // an earlier session do not carry over.
            if (item.getItemId() == R.id.nav_tracks) {
                resetTracksDialogState();
                setTrackMode();
            }
            if (item.getItemId() == R.id.nav_statobj) {
                // Static objects are blocked only for logins containing an asterisk; an empty
                // login can still open them.
                if (!settings.getString("pref_lgt_login", "").isEmpty() &&
                        settings.getString("pref_lgt_login", "").contains("*"))
                    Commons.showAlertDialog(Activity_Main.this, getString(R.string.option_not_available));
                else
                    startStatObjectProfile();
            }
            if (item.getItemId() == R.id.nav_report)
                showReport();
            if (item.getItemId() == R.id.nav_journal)
                showJournal();
            if (item.getItemId() == R.id.nav_sttings)
                openAppSettings();
            if (item.getItemId() == R.id.nav_help) {
                Intent intent = new Intent(Activity_Main.this, Activity_Instruction.class);
                startActivity(intent);
            }
            if (item.getItemId() == R.id.nav_about)
                create_about_dlg(R.layout.about_help, getString(R.string.about));
            if (item.getItemId() == R.id.nav_update) {
                Intent intent = new Intent(Activity_Main.this, Activity_Settings_UpdatePO.class);
                startActivity(intent);
            }
            if (item.getItemId() == R.id.nav_policy) {
                oldUsername = settings.getString("pref_lgt_login", "");
                // Request code 3 sends the policy screen's result back through
                // loginActivityLauncher, with oldUsername captured first like the account item.
                FirstRunActivity.startForResult(Activity_Main.this, 3, loginActivityLauncher);
            }
            if (item.getItemId() == R.id.nav_send) {
                String version_name = "";
                // If the package cannot be found, the version stays an empty string and the mail
                // is still composed.
                try {
                    PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    version_name = packageInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    Logger.e("RTTViewer_Activity_Main", "", e, true);
                }
                String lgtlogin = settings.getString("pref_lgt_login", "");
                Intent sendMail = new Intent(Intent.ACTION_SENDTO);
                sendMail.setType("plain/text");
                sendMail.setData(Uri.parse("mailto:"));
                sendMail.putExtra(Intent.EXTRA_EMAIL, new String[]{WebApi.getSupportMail(Activity_Main.this)});
                sendMail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " ver. " + version_name);
                sendMail.putExtra(Intent.EXTRA_TEXT, "login - " + lgtlogin + "\r\n\r\n" + getString(R.string.about_message_title) + "\r\n");
                // The chooser starts only when some app can handle the mailto intent, so devices
                // without a mail client do nothing.
                if (sendMail.resolveActivity(getPackageManager()) != null) {
                    startActivity(Intent.createChooser(sendMail, getString(R.string.about_write_to_support)));
                }
            }
            drawer.closeDrawer(GravityCompat.START);
            return true;
        });
    }
}
