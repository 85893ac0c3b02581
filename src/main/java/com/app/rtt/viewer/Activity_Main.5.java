/*
 * Gates the payment, static-object and tariff-change screens on the stored login settings, and
 * drives the map screen's progress spinners, its static-object and device-select bottom sheets and
 * its geozone menu. Progress is counted by reason string: each show stores the reason in a set and
 * a fresh token in a map, and delayed timeouts compare tokens so only the latest show of a reason
 * can auto-hide it. Every progress call is reposted through mainProgressHandler when it arrives
 * off the main looper, so the shared set, map and counter are only touched there. Geozone rows
 * zoom the map to the zone rectangle, shrunk by 10% on each side, after checking the tariff lock
 * and the zone's enabled flag.
 */
package com.app.rtt.viewer;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;
import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.Geofences.GeoZone;
import com.app.rtt.deivcefragments.DeviceRecyclerAdapter;
import com.app.rtt.location.TrackerPathViewModel;
import com.app.rtt.payments.PaymentActivity;
import com.app.rtt.payments.TariffChangeActivity;
import com.app.rtt.settings.TarifParams;
import com.app.rtt.statobjects.StatObjectManageActivity;
import com.app.rtt.statobjects.StatObjectsViewModel;
import com.app.rtt.viewer.adapters.TopParamsAdapter;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import eightbitlab.com.blurview.BlurView;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.views.MapView;

public class Activity_Main extends AppCompatActivity implements ThreadComplete, IRegisterReceiver, CheckLoginTaskComplete, TopParamsAdapter.OnItemClickListener {
    private MaterialButton applyButton;
    private BlurView blurView;
    private RelativeLayout bmSelectTrackerButton;
    private TextView bmTrackerNameText;
    private TextView bmZone1AlertText;
    private TextView bmZone1EnableText;
    private ImageView bmZone1MoreButton;
    private TextView bmZone1NameText;
    private TextView bmZone2AlertText;
    private TextView bmZone2EnableText;
    private ImageView bmZone2MoreButton;
    private TextView bmZone2NameText;
    private TextView bmZone3AlertText;
    private TextView bmZone3EnableText;
    private ImageView bmZone3MoreButton;
    private TextView bmZone3NameText;
    private TextView bmZone4AlertText;
    private TextView bmZone4EnableText;
    private ImageView bmZone4MoreButton;
    private TextView bmZone4NameText;
    private ProgressBar bmpProgress;
    /**
     * Set to true when static objects are hidden.
     */
    private boolean center_on_device;
    private DeviceRecyclerAdapter deviceSelectAdapter;
    private BottomSheetBehavior<CardView> deviceSelectBehavior;
    private boolean deviceSelectClosing;
    private CardView deviceSelectSheet;
    /**
     * Iterated by startStatObjectProfile to check that at least one device is checked; an empty
     * list gives a different toast.
     */
    private ArrayList<Commons.DeviceInfo> devices;
    private ImageView infoButton;
    private ProgressBar infoButtonProgress;
    private MaterialCardView infoDialog;
    private MapView mMapView;
    private ProgressBar progress;
    private SharedPreferences settings;
    private SharedPreferences.Editor settings_editor;
    private BottomSheetBehavior<CardView> statObjectBehavior;
    private Button statObjectCreateButton;
    private TextView statObjectNoText;
    private MaterialSwitch statObjectOnSwitch;
    private ImageView statObjectUpdateButton;
    private StatObjectsViewModel statObjectsViewModel;
    private TarifParams tarifParams;
    private TrackerPathViewModel trackerPathViewModel;
    /**
     * Source of the four zone rectangles and their enabled flags, read when a zone row is clicked.
     */
    private GeoZone zone;
    private BottomSheetBehavior<CardView> zoneBottomMenuBehavior;
    private CardView zoneBottomMenuSheet;
    /**
     * Reasons whose progress is currently shown; the general spinner is hidden only when this set
     * becomes empty. Because it is a set, showing the same reason twice still needs just one hide.
     */
    private final Set<String> mainProgressReasons;
    /**
     * Latest token issued per reason; a pending timeout acts only if its captured token still
     * matches the value here.
     */
    private final Map<String, Integer> mainProgressTokens;
    /**
     * Used both to repost calls made off the main looper and to schedule the progress timeouts.
     */
    private final Handler mainProgressHandler;
    /**
     * Incremented on every show so each show gets a token distinct from the previous show of the
     * same reason.
     */
    private int mainProgressTokenCounter;
    private ActivityResultLauncher<Intent> statObjectManagerLauncher;
    /**
     * While true, clicking a zone row does not run the info dialog's hide animation.
     */
    private boolean alreadyPressed;
    private ActivityResultLauncher<Intent> tarifResultLauncher;

    /**
     * The checks run in order and the first match wins: no login and no password gives a toast; a
     * login containing "*" gives an alert; a nonzero "apppass" gives another alert; "reg_state"
     * equal to 2 gives an alert with the registration note. Only when all pass does the payment
     * screen open. An empty login with a non-empty password gets past the first check.
     */
    private void openPayment() {
        if (settings.getString("pref_lgt_login", "").equals("") && settings.getString("pref_lgt_passwd", "").equals("")) {
            CustomTools.ShowToast(this, getString(R.string.adddevice_answ_1003));
            return;
        }
        if (!settings.getString("pref_lgt_login", "").equals("") && settings.getString("pref_lgt_login", "").contains("*")) {
            Commons.showAlertDialog(this, getString(R.string.option_not_available));
            return;
        }
        if (settings.getInt("apppass", 0) != 0) {
            Commons.showAlertDialog(this, getString(R.string.option_not_available1));
            return;
        }
        if (settings.getInt("reg_state", -1) == 2) {
            Commons.showAlertDialog(this, getString(R.string.option_not_available) + "\n\n" + getString(R.string.registration_not_finished));
            return;
        }
        startActivity(new Intent(this, PaymentActivity.class));
    }


    /**
     * Delegates with a 30 000 ms timeout, so a forgotten hide clears itself.
     */
    private void showMainProgress(String reason) {
        // Автоматически прячем через 30 сек, если забыли hideMainProgress()
        showMainProgress(reason, 30_000L);
    }

    private void showMainProgress(String reason, long timeoutMs) {
        // Null and empty reasons become "unknown"; hideMainProgress does the same, so the two
        // still match.
        if (reason == null || reason.isEmpty()) reason = "unknown";

        // UI всегда только на main
        if (Looper.myLooper() != Looper.getMainLooper()) {
            final String r = reason;
            mainProgressHandler.post(() -> showMainProgress(r, timeoutMs));
            return;
        }

        mainProgressReasons.add(reason);

        // Example: show("a") stores token 1, and a second show("a") stores token 2. The first
        // timeout then reads 2, which is not 1, and does nothing. Only the second timeout can hide
        // "a".
        final int token = ++mainProgressTokenCounter;
        mainProgressTokens.put(reason, token);

        // "load_position" uses the small spinner by the info button, but only while that button is
        // visible and actually on screen; otherwise it falls back to the general progress bar.
        if (isInfoButtonProgressReason(reason) && canShowInfoButtonProgress()) {
            infoButtonProgress.setVisibility(View.VISIBLE);
        } else if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }

        // A timeout of zero or less schedules nothing, so the reason stays until hideMainProgress
        // or hideMainProgressForce.
        if (timeoutMs > 0) {
            final String r = reason;
            mainProgressHandler.postDelayed(() -> {
                Integer cur = mainProgressTokens.get(r);
                // A null token means the reason was already hidden or force-cleared, so a stale
                // timeout is ignored.
                if (cur != null && cur == token) {
                    Logger.w("RTTViewer_Activity_Main", "Hide progress by timeout: " + r, true);
                    hideMainProgress(r);
                }
            }, timeoutMs);
        }
    }

    private void hideMainProgress(String reason) {
        if (reason == null || reason.isEmpty()) reason = "unknown";

        if (Looper.myLooper() != Looper.getMainLooper()) {
            final String r = reason;
            mainProgressHandler.post(() -> hideMainProgress(r));
            return;
        }

        // Removing the token as well makes any pending timeout for this reason a no-op.
        mainProgressReasons.remove(reason);
        mainProgressTokens.remove(reason);

        // The info-button spinner belongs to one reason only, so it is hidden at once, whatever
        // other reasons remain.
        if (isInfoButtonProgressReason(reason)) {
            if (infoButtonProgress != null) infoButtonProgress.setVisibility(View.GONE);
        }

        // Прячем только когда вообще не осталось причин
        if (mainProgressReasons.isEmpty() && progress != null) {
            progress.setVisibility(View.GONE);
        }
    }

    /**
     * Drops every reason and token at once, so all pending timeouts find no token and do nothing.
     * Both spinners are hidden even if callers still expect them.
     */
    private void hideMainProgressForce() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainProgressHandler.post(this::hideMainProgressForce);
            return;
        }
        mainProgressReasons.clear();
        mainProgressTokens.clear();
        if (infoButtonProgress != null) infoButtonProgress.setVisibility(View.GONE);
        if (progress != null) progress.setVisibility(View.GONE);
    }

    private boolean isInfoButtonProgressReason(String reason) {
        return "load_position".equals(reason);
    }

    /**
     * isShown additionally requires every ancestor to be visible and the view to be attached to a
     * window, which getVisibility alone does not check.
     */
    private boolean canShowInfoButtonProgress() {
        return infoButtonProgress != null
                && infoButton != null
                && infoButton.getVisibility() == View.VISIBLE
                && infoButton.isShown();
    }

    /**
     * Hiding or removing the info button also hides its spinner so it is not left spinning alone.
     * The "load_position" reason itself stays in mainProgressReasons until it is hidden.
     */
    private void setInfoButtonVisibility(int visibility) {
        if (infoButton != null) {
            infoButton.setVisibility(visibility);
        }
        if (visibility != View.VISIBLE && infoButtonProgress != null) {
            infoButtonProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Acts only while the LiveData holds no value yet, so an already loaded list is not fetched
     * again. With a network connection it requests loading with argument 0 and shows the switch.
     * Offline, it shows the no-internet text and turns the create button into a retry button.
     */
    private void loadStatObjects() {
        if (statObjectsViewModel.getStatObjectsLiveData().getValue() == null) {
            boolean network = CustomTools.haveNetworkConnection(this, "RTTViewer_Activity_Main");
            if (network) {
                statObjectNoText.setText(R.string.statobj_no_item1);
                statObjectCreateButton.setText(R.string.create);
                statObjectsViewModel.loadStatObjects(0);
                statObjectOnSwitch.setVisibility(View.VISIBLE);
            } else {
                statObjectNoText.setVisibility(View.VISIBLE);
                statObjectCreateButton.setVisibility(View.VISIBLE);
                statObjectNoText.setText(R.string.load_data_no_internet);
                statObjectCreateButton.setText(R.string.retry);
                statObjectOnSwitch.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The update button is shown only when the stored "statobjs_show_hide" preference says objects
     * are drawn on the map.
     */
    private void showStatObjectDialog() {
        blurView.setVisibility(View.VISIBLE);
        statObjectBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        boolean isChecked = isStatObjectShow();
        if (isChecked) {
            statObjectUpdateButton.setVisibility(View.VISIBLE);
        } else {
            statObjectUpdateButton.setVisibility(View.GONE);
        }
    }

    /**
     * A login containing "*" and demo mode are rejected before any state changes. Otherwise the
     * top sheet is closed and the map-controls timer cancelled before loading and expanding the
     * static-object sheet.
     */
    private void openMapObjectsPanel() {
        if (settings.getString("pref_lgt_login", "").contains("*")) {
            Commons.showAlertDialog(this, getString(R.string.option_not_available));
            return;
        }
        if (isDemoModeWithoutLogin()) {
            showDemoAlert();
            return;
        }
        hideTopSheet();
        cancelMapControlsTimer();
        loadStatObjects();
        showStatObjectDialog();
    }

    private void startStatObjectProfile() {
        startStatObjectProfile(null, null);
    }

    /**
     * Requires at least one checked device, then stored credentials. Tariff ids up to 5 on
     * non-hosting accounts get a warning dialog instead of the manager screen. Example: tariff id
     * 3 on a normal account shows the dialog; tariff id 6 launches StatObjectManageActivity.
     */
    private void startStatObjectProfile(String selectedId, Dialog currentDialog) {
        boolean activeDevice = false;
        // The loop does not break early; only whether any device is checked matters.
        for (Commons.DeviceInfo deviceInfo : devices) {
            if (deviceInfo.isChecked()) {
                activeDevice = true;
            }
        }
        if (!activeDevice) {
            if (devices.size() != 0)
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.device_noactive_toast1));
            else
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.device_noactive_toast));

        } else {
            if (settings.getString("pref_lgt_login", "").equals("") && settings.getString("pref_lgt_passwd", "").equals("")) {
                showDemoAlert();
            } else {
                boolean locked = isHostingAccount();
                // Hosting accounts skip the tariff limit and go straight to the manager screen.
                if ((tarifParams.getTarifId() <= 5) && !locked) {
                    new MaterialAlertDialogBuilder(Activity_Main.this)
                            .setTitle(R.string.warning_title)
                            .setIcon(R.drawable.ic_warning_dialog_material)
                            .setMessage(R.string.delete_tarif_error)
                            .setPositiveButton(R.string.device_deny_button, (dialog, which) -> {
                                // The positive button repeats openPayment's login, "*" and
                                // "apppass" checks, but not "reg_state", and returns silently for
                                // hosting accounts. The tariff screen opens through
                                // tarifResultLauncher so its result comes back to this activity.
                                if (settings.getString("pref_lgt_login", "").equals("") && settings.getString("pref_lgt_passwd", "").equals("")) {
                                    CustomTools.ShowToast(Activity_Main.this, getString(R.string.adddevice_answ_1003));
                                } else if (!settings.getString("pref_lgt_login", "").equals("") && settings.getString("pref_lgt_login", "").contains("*")) {
                                    Commons.showAlertDialog(Activity_Main.this, getString(R.string.option_not_available));
                                } else if (settings.getInt("apppass", 0) != 0) {
                                    Commons.showAlertDialog(Activity_Main.this, getString(R.string.option_not_available1));
                                } else if (isHostingAccount()) {
                                    return;
                                } else {
                                    Intent intent = new Intent(Activity_Main.this, TariffChangeActivity.class);
                                    tarifResultLauncher.launch(intent);
                                }
                            })
                            .setNegativeButton(R.string.close, null).show();
                } else {
                    // selected_id is added only when a specific object was passed; the no-argument
                    // overload opens the manager with none.
                    Intent intent = new Intent(this, StatObjectManageActivity.class);
                    if (selectedId != null) {
                        intent.putExtra("selected_id", selectedId);
                    }
                    statObjectManagerLauncher.launch(intent);
                }
            }
        }
        // The passed dialog is dismissed on every path, including the toast and alert paths.
        if (currentDialog != null)
            currentDialog.dismiss();
    }

    private boolean isStatObjectShow() {
        return settings.getBoolean("statobjs_show_hide", false);
    }

    /**
     * The choice is saved with apply(), which writes to disk asynchronously, before the map is
     * redrawn.
     */
    private void setStatObjectShow(boolean isShow) {
        settings_editor.putBoolean("statobjs_show_hide", isShow).apply();
        if (isShow) {
            showStatObjects();
            statObjectUpdateButton.setVisibility(View.VISIBLE);
        } else {
            center_on_device = true;
            clearStatObjects();
            statObjectUpdateButton.setVisibility(View.GONE);
        }
    }

    /**
     * Resets the closing flag before the sheet expands again.
     */
    private void showDeviceSelectDialog() {
        deviceSelectClosing = false;
        // Without credentials the apply button becomes a sign-in button. The click listener is
        // replaced on every open, so only the latest one stays attached.
        if (settings.getString("pref_lgt_login", "").isEmpty() && settings.getString("pref_lgt_passwd", "").isEmpty()) {
            applyButton.setText(R.string.sign_button);
            applyButton.setOnClickListener(v -> onDeviceSelectApplyButtonClick());
        } else {
            applyButton.setText(R.string.apply);
            // Select mode and the tracker list are read when the button is clicked, not when the
            // sheet opens.
            applyButton.setOnClickListener(v -> onCreateMultilistApplyButtonClick(trackerPathViewModel.isSelectMode(), deviceSelectAdapter.getTrackers()));
        }
        updateDeviceSheetSections();
        // Insets are requested before expanding so the sheet is laid out with the current
        // system-bar insets.
        ViewCompat.requestApplyInsets(deviceSelectSheet);
        blurView.setVisibility(View.VISIBLE);

        deviceSelectBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        if (deviceSelectAdapter != null) {
            deviceSelectAdapter.startLiveUpdates();
        }
    }

    /**
     * Looks up the zone menu views and wires their clicks; the sheet starts hidden until it is
     * opened.
     */
    private void initGeoZoneMenuDialog() {
        zoneBottomMenuSheet = findViewById(R.id.zone_menu_bottom_sheet);
        zoneBottomMenuBehavior = BottomSheetBehavior.from(zoneBottomMenuSheet);
        zoneBottomMenuBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        bmSelectTrackerButton = findViewById(R.id.bmd_tracker_bottom_layout);
        bmTrackerNameText = findViewById(R.id.bmd_selected_tracker_name);

        bmZone1NameText = findViewById(R.id.bmd_zone_name_text);
        bmZone1EnableText = findViewById(R.id.bmd_zone_enable_text);
        bmZone1AlertText = findViewById(R.id.bmd_zone_alert_text);
        bmZone1MoreButton = findViewById(R.id.bmd_more_button);

        bmZone2NameText = findViewById(R.id.bmd_zone_name_text2);
        bmZone2EnableText = findViewById(R.id.bmd_zone_enable_text2);
        bmZone2AlertText = findViewById(R.id.bmd_zone_alert_text2);
        bmZone2MoreButton = findViewById(R.id.bmd_more_button2);

        bmZone3NameText = findViewById(R.id.bmd_zone_name_text3);
        bmZone3EnableText = findViewById(R.id.bmd_zone_enable_text3);
        bmZone3AlertText = findViewById(R.id.bmd_zone_alert_text3);
        bmZone3MoreButton = findViewById(R.id.bmd_more_button3);

        bmZone4NameText = findViewById(R.id.bmd_zone_name_text4);
        bmZone4EnableText = findViewById(R.id.bmd_zone_enable_text4);
        bmZone4AlertText = findViewById(R.id.bmd_zone_alert_text4);
        bmZone4MoreButton = findViewById(R.id.bmd_more_button4);

        bmpProgress = findViewById(R.id.bmd_progress);

        // Closes the zone menu and its blur. When the adapter exists, it opens the device sheet
        // with device-select mode 1, select mode off and the apply button hidden.
        bmSelectTrackerButton.setOnClickListener((View v) -> {
            blurView.setVisibility(View.GONE);
            zoneBottomMenuBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            if (deviceSelectAdapter != null) {
                trackerPathViewModel.setDeviceSelectMode(1);
                trackerPathViewModel.setSelectMode(false);
                deviceSelectAdapter.setMaySelect(false);
                applyButton.setVisibility(View.GONE);
                showDeviceSelectDialog();
            }
        });

        // Each more button passes its fixed zone number, 1 to 4, to showItemMenu.
        bmZone1MoreButton.setOnClickListener((View v) -> {
            showItemMenu(1, v);
        });
        bmZone2MoreButton.setOnClickListener((View v) -> {
            showItemMenu(2, v);
        });
        bmZone3MoreButton.setOnClickListener((View v) -> {
            showItemMenu(3, v);
        });
        bmZone4MoreButton.setOnClickListener((View v) -> {
            showItemMenu(4, v);
        });

        RelativeLayout bmZone1Layout = findViewById(R.id.bmd_zone1_layout);
        RelativeLayout bmZone2Layout = findViewById(R.id.bmd_zone2_layout);
        RelativeLayout bmZone3Layout = findViewById(R.id.bmd_zone3_layout);
        RelativeLayout bmZone4Layout = findViewById(R.id.bmd_zone4_layout);

        // Нажатие на строку зоны приближает карту к зоне с отступом 10% по краям
        bmZone1Layout.setOnClickListener((View view) -> {
            if (isZoneLockedByTariff(1)) {
                showZoneTariffRestriction();
                return;
            }
            // Zoom happens only when the zone's enabled flag is 1; any other value shows the
            // disabled-zone toast.
            if (zone.getAlarmZoneOn1() == 1) {
                BoundingBox startBox;
                if (zone.getZone1() != null) {
                    // The margin is 10% of each side span. Example: left 10 and right 20 give 1.0,
                    // and top 50 and bottom 40 give 1.0, so the box becomes (11, 41, 19, 49).
                    double height = Math.abs(zone.getZone1().getLeft() - zone.getZone1().getRight()) * 0.10;
                    double width = Math.abs(zone.getZone1().getTop() - zone.getZone1().getBottom()) * 0.10;

                    startBox = new BoundingBox(zone.getZone1().getLeft() + height, zone.getZone1().getBottom() + width,
                            zone.getZone1().getRight() - height, zone.getZone1().getTop() - width);

                    // The zoom is posted to the map view's queue, so it runs after the view's
                    // pending work, not inside the click handler.
                    mMapView.post(() -> mMapView.zoomToBoundingBox(startBox, true));
                    // The info dialog is hidden only when it is visible and alreadyPressed is
                    // false.
                    if (infoDialog.getVisibility() == View.VISIBLE && !alreadyPressed) {
                        hideAnimationInfoDialog();
                    }
                }
                // The menu closes even when the zone has no rectangle, as long as the zone is
                // enabled.
                closeZoneBottomMenuDialog();
            } else {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.zone_disable_warning));
            }
        });

        bmZone2Layout.setOnClickListener((View view) -> {
            if (isZoneLockedByTariff(2)) {
                showZoneTariffRestriction();
                return;
            }
            if (zone.getAlarmZoneOn2() == 1) {
                BoundingBox startBox;
                if (zone.getZone2() != null) {
                    double height = Math.abs(zone.getZone2().getLeft() - zone.getZone2().getRight()) * 0.10;
                    double width = Math.abs(zone.getZone2().getTop() - zone.getZone2().getBottom()) * 0.10;

                    startBox = new BoundingBox(zone.getZone2().getLeft() + height, zone.getZone2().getBottom() + width,
                            zone.getZone2().getRight() - height, zone.getZone2().getTop() - width);

                    mMapView.post(() -> mMapView.zoomToBoundingBox(startBox, true));
                    if (infoDialog.getVisibility() == View.VISIBLE && !alreadyPressed) {
                        hideAnimationInfoDialog();
                    }
                }
                closeZoneBottomMenuDialog();
            } else {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.zone_disable_warning));
            }
        });

        bmZone3Layout.setOnClickListener((View view) -> {
            if (isZoneLockedByTariff(3)) {
                showZoneTariffRestriction();
                return;
            }
            if (zone.getAlarmZoneOn3() == 1) {
                BoundingBox startBox;
                if (zone.getZone3() != null) {
                    double height = Math.abs(zone.getZone3().getLeft() - zone.getZone3().getRight()) * 0.10;
                    double width = Math.abs(zone.getZone3().getTop() - zone.getZone3().getBottom()) * 0.10;
                    startBox = new BoundingBox(zone.getZone3().getLeft() + height, zone.getZone3().getBottom() + width,
                            zone.getZone3().getRight() - height, zone.getZone3().getTop() - width);
                    mMapView.post(() -> mMapView.zoomToBoundingBox(startBox, true));
                    if (infoDialog.getVisibility() == View.VISIBLE && !alreadyPressed) {
                        hideAnimationInfoDialog();
                    }
                    // Unlike zones 1, 2 and 4, the menu closes here only when the zone rectangle
                    // exists.
                    closeZoneBottomMenuDialog();
                }
            } else {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.zone_disable_warning));
            }
        });

        // Zone 4 has no tariff check; isZoneLockedByTariff never locks zone 4.
        bmZone4Layout.setOnClickListener((View view) -> {
            if (zone.getAlarmZoneOn4() == 1) {
                BoundingBox startBox;
                if (zone.getZone4() != null) {
                    double height = Math.abs(zone.getZone4().getLeft() - zone.getZone4().getRight()) * 0.10;
                    double width = Math.abs(zone.getZone4().getTop() - zone.getZone4().getBottom()) * 0.10;
                    startBox = new BoundingBox(zone.getZone4().getLeft() + height, zone.getZone4().getBottom() + width,
                            zone.getZone4().getRight() - height, zone.getZone4().getTop() - width);
                    mMapView.post(new Runnable() {
                        @Override
                        public void run() {
                            mMapView.zoomToBoundingBox(startBox, true);
                        }
                    });
                    if (infoDialog.getVisibility() == View.VISIBLE && !alreadyPressed) {
                        hideAnimationInfoDialog();
                    }
                }
                closeZoneBottomMenuDialog();
            } else {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.zone_disable_warning));
            }
        });

        // Runs after all rows are wired so their locked look matches the current tariff from the
        // start.
        updateZoneTariffState();
    }

    // На тарифе типа 4 зоны 1-3 недоступны
    private boolean isZoneLockedByTariff(int zoneNum) {
        // With no tariffParams loaded, the stored "tarif_type" is used. Its default of 4 makes an
        // unknown tariff lock zones 1 to 3. Example: type 4 with zone 2 gives true; type 4 with
        // zone 4, or type 2 with any zone, gives false.
        int currentTariffType = tarifParams != null
                ? tarifParams.getTarifType()
                : settings.getInt("tarif_type", 4);
        return currentTariffType == 4 && zoneNum >= 1 && zoneNum <= 3;
    }

    /**
     * Shows the toast on the application context, as the other zone toasts do.
     */
    private void showZoneTariffRestriction() {
        CustomTools.ShowToast(getApplicationContext(), getString(R.string.zone_unavailable_free_tariff));
    }

    /**
     * Only rows 1 to 3 are updated because zone 4 can never be locked.
     */
    private void updateZoneTariffState() {
        updateZoneTariffRow(R.id.bmd_zone1_layout, R.id.bmd_zone1_label, isZoneLockedByTariff(1));
        updateZoneTariffRow(R.id.bmd_zone2_layout, R.id.bmd_zone2_label, isZoneLockedByTariff(2));
        updateZoneTariffRow(R.id.bmd_zone3_layout, R.id.bmd_zone3_label, isZoneLockedByTariff(3));
    }

}
