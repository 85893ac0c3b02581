/*
 * Maintains the activity's top sheet, which shows the current tracker's parameters as a one-column
 * grid of cards or as a single paged card. The sheet's state, its display mode and its page are
 * saved in SharedPreferences under "top_sheet_state", "top_sheet_one_item_mode",
 * "top_sheet_position" and "top_sheet_force_hide". setTopSheetData fills the toolbar, builds the
 * grid adapter and then the pager, and the pager reads its values from the grid adapter. Every
 * request to show the sheet passes through canShowTopSheet. Track loads registered with
 * beginTrackLoading hide the sheet, and finishTrackLoading restores it once the last load ends.
 */
package com.app.rtt.viewer;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.location.TrackerPathViewModel;
import com.app.rtt.maps.controls.MapScreenLayout;
import com.app.rtt.maps.controls.TopSheetGrid;
import com.app.rtt.settings.SetTopParamsActivity;
import com.app.rtt.settings.dao.TopSheetParam;
import com.app.rtt.viewer.adapters.CardsGridItemAdapter;
import com.app.rtt.viewer.adapters.TopParamsAdapter;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDragHandleView;
import com.google.android.material.card.MaterialCardView;
import com.lib.logger.Logger;
import com.lib.topsheetbehavior.TopSheetBehavior;

import eightbitlab.com.blurview.BlurView;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.json.JSONObject;
import org.osmdroid.tileprovider.IRegisterReceiver;

/**
 * Of the implemented callbacks, only onTopItemClick is shown; a click on a paged card switches the
 * sheet back to the grid.
 */
public class Activity_Main extends AppCompatActivity implements
        ThreadComplete, IRegisterReceiver, CheckLoginTaskComplete, TopParamsAdapter.OnItemClickListener {
    /**
     * Prefix prepended to every top-sheet log message so those entries can be filtered together.
     */
    private String TOP_SHEET_LOG;

    private BlurView blurView;
    private ConstraintLayout cardsLayout;
    private MaterialCardView fullCard;
    private MapScreenLayout mapScreenLayout;
    /**
     * Sheet state captured just before entering single-card mode; animateBackToGrid uses it to
     * collapse the sheet again if it was expanded in the meantime.
     */
    private int oldTopSheetState;
    private SharedPreferences settings;
    /**
     * All writes go through apply(), so they are saved asynchronously; hideTopSheet tolerates this
     * editor still being null.
     */
    private SharedPreferences.Editor settings_editor;
    private Toolbar toolbar;
    private MaterialCardView topBalanceLayout;
    private BottomSheetDragHandleView topHeader;
    private MaterialCardView topSheet;
    private RecyclerView topSheetGridLayout;
    private TopSheetBehavior<CardView> topSheetBehavior;
    private TopSheetGrid topSheetGrid;
    private ViewPager2 topParamsViewPager;
    private CardsGridItemAdapter cardsGridItemAdapter;
    private TopParamsAdapter topParamsAdapter;
    private ViewPager2.OnPageChangeCallback topParamsPageChangeCallback;

    private TrackerPathViewModel trackerPathViewModel;
    /**
     * Searched linearly by code; getDeviceByCode returns the first match, and the same list is
     * handed to the grid adapter.
     */
    private final ArrayList<DeviceModel> deviceModels = new ArrayList<>();
    /**
     * Looked up by device code through Commons.getDeviceInfoByCode to get names, model and
     * username.
     */
    private ArrayList<Commons.DeviceInfo> devices;

    /**
     * Indexed by selectedTrack; getTrackParams falls back to an empty TrackInfo when the index is
     * out of range.
     */
    private final ArrayList<TrackPath.TrackInfo> trackInfoList = new ArrayList<>();
    /**
     * Each entry links a device to a loaded track through loadedTrackIndex.
     */
    private final ArrayList<TrackMenuEntry> trackMenuEntries = new ArrayList<>();
    private int selectedTrack = 0;
    /**
     * In-flight track loads; while this set is non-empty the top sheet cannot be shown.
     */
    private final Set<TaskGetTrack> activeTrackLoads;
    /**
     * While true, canShowTopSheet returns false, so the sheet stays hidden.
     */
    private boolean isResizeZone;
    /**
     * Login preference captured just before the parameter settings screen is launched.
     */
    private String oldUsername;
    private int size;
    private ActivityResultLauncher<Intent> settingsActivityLauncher;

    /**
     * Menu entry for one device's track; until it is updated it has no loaded track (-1),
     * LOAD_ERROR status, gray color and zero distance.
     */
    private static final class TrackMenuEntry {
        private final String code;
        private final String deviceName;
        private final String deviceModel;
        private final String deviceUser;
        /**
         * -1 means no track is loaded; getTrackMenuEntry matches exactly, so looking up -1 returns
         * the first entry that has no track.
         */
        private int loadedTrackIndex = -1;
        private TrackLoadStatus status = TrackLoadStatus.LOAD_ERROR;
        private int color = Color.GRAY;
        private double distance = 0.0;

        private TrackMenuEntry(String code, String deviceName, String deviceModel, String deviceUser) {
            this.code = code;
            this.deviceName = deviceName;
            this.deviceModel = deviceModel;
            this.deviceUser = deviceUser;
        }

        /**
         * Falls back from device name to model to code, skipping null or whitespace-only values;
         * for example, name "  " with model "X" gives "X". The code is returned as is and may
         * itself be null.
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
     * Looks up the sheet's views lazily, applies balance-card visibility and grid or single mode
     * from preferences, and then may schedule the saved state to be applied.
     */
    private void initTopSheetBehaviorVisibility() {
        Logger.i("RTTViewer_Activity_Main", TOP_SHEET_LOG+"initTopSheetBehaviorVisibility", false);
        if (!canShowTopSheet()) {
            return;
        }

        if (topSheetGridLayout == null) {
            topSheetGridLayout = findViewById(R.id.recyclerGrid);
        }
        if (fullCard == null) {
            fullCard = findViewById(R.id.full_param_card);
        }
        if (topBalanceLayout == null) {
            topBalanceLayout = findViewById(R.id.account_balance_layout);
        }

        // The balance flag is read from the application-wide settings, not from this activity's
        // settings field.
        boolean isBalanceCard = App_Application.getInstance().getSettings().getBoolean("account_balance_visibility", false);
        if (isBalanceCard) {
            topBalanceLayout.setVisibility(View.VISIBLE);
        } else {
            topBalanceLayout.setVisibility(View.GONE);
        }

        // With no saved state, the sheet defaults to hidden.
        int topSheetState = settings.getInt("top_sheet_state", BottomSheetBehavior.STATE_HIDDEN);
        boolean oneItemMode = settings.getBoolean("top_sheet_one_item_mode", false);
        if (oneItemMode) {
            topSheetGridLayout.setVisibility(View.GONE);
            fullCard.setVisibility(View.VISIBLE);
        } else {
            topSheetGridLayout.setVisibility(View.VISIBLE);
            fullCard.setVisibility(View.GONE);
        }

        Logger.i("RTTViewer_Activity_Main", TOP_SHEET_LOG+"topSheetState = "+topSheetState, false);
        Logger.i("RTTViewer_Activity_Main", TOP_SHEET_LOG+"topSheetBehavior.getState() = "+topSheetBehavior.getState(), false);
        // Nothing is scheduled when the sheet already has the saved state or is expanded, so a
        // sheet the user has expanded is not collapsed here.
        if (topSheetBehavior != null &&
                topSheetBehavior.getState() != topSheetState &&
                topSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED
        ) {
            Logger.i("RTTViewer_Activity_Main", TOP_SHEET_LOG+"Set topsheet start state", false);
            // Runs on a later pass of the UI thread, so canShowTopSheet is checked again because
            // the conditions may have changed by then.
            topSheet.post(() -> {
                if (!canShowTopSheet()) {
                    return;
                }

                setTopSheetPeekHeight();
                // The preference is re-read when the task runs, falling back to the value captured
                // above.
                setTopSheetState(settings.getInt("top_sheet_state", topSheetState));
                updateContentOffset(false);
            });
        }
    }

    /**
     * The order matters: setupGrid creates cardsGridItemAdapter, and setupViewPager reads each
     * parameter's value from it.
     */
    private void setTopSheetData(final List<TopSheetParam> params) {
        Logger.i("RTTViewer_Activity_Main", TOP_SHEET_LOG+"setTopSheetData", false);
        DeviceModel dev = getDeviceByCode(getCurrentDevice());
        Commons.DeviceInfo dev_info = Commons.getDeviceInfoByCode(devices,
                getCurrentDevice());

        updateDeviceNameAndActivity(dev_info, dev);

        setupGrid(params, dev_info, dev);
        setupViewPager(params);

        setupTopItemButtons();
    }

    private void setupGrid(List<TopSheetParam> params, Commons.DeviceInfo dev_info, DeviceModel dev) {
        GridLayoutManager layoutManager = new GridLayoutManager(this, 1);
        topSheetGridLayout.setHasFixedSize(false);
        topSheetGridLayout.setLayoutManager(layoutManager);

        CardsGridItemAdapter.OnItemClickListener listener = (param, position) -> animateToSingleItem(position);
        cardsGridItemAdapter = new CardsGridItemAdapter(this, params, dev_info, dev, deviceModels, listener);
        // The grid adapter starts with the expanded flag matching the sheet's state at bind time.
        cardsGridItemAdapter.setExpanded(topSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED);
        topSheetGridLayout.setAdapter(cardsGridItemAdapter);
        topSheetGrid.bind(cardsGridItemAdapter, layoutManager);
    }

    private void setupViewPager(List<TopSheetParam> params) {
        int savedPos = settings.getInt("top_sheet_position", 0);
        List<TrackerPathViewModel.TopItem> values = new ArrayList<>();

        // The pager adapter is created once and then reused, so repeated calls only replace its
        // data.
        if (Activity_Main.this.topParamsAdapter == null) {
            Activity_Main.this.topParamsAdapter = new TopParamsAdapter(this, params, Activity_Main.this);
            topParamsViewPager.setAdapter(Activity_Main.this.topParamsAdapter);
        } else {
            Activity_Main.this.topParamsAdapter.updateData(params);
        }
        // Clamps the saved page to the parameter range: 7 with 3 params becomes 2, and with an
        // empty list min gives -1, which max raises to 0.
        savedPos = Math.max(0, Math.min(savedPos, params.size() - 1));
        topParamsViewPager.setCurrentItem(savedPos, false);
        for (TopSheetParam p : params) {
            // Values come from the grid adapter, so this must run after setupGrid has assigned it.
            String value = cardsGridItemAdapter.getParamValue(p);
            TrackerPathViewModel.TopItem topItem = new TrackerPathViewModel.TopItem(p.getItemCode(), value);
            values.add(topItem);
        }
        // The same list is pushed to the view model and to the pager so both show identical
        // values.
        trackerPathViewModel.setTopItemValue(values);
        topParamsAdapter.updateValues(values);

        // The previous callback is removed first so repeated calls do not stack listeners.
        if (topParamsPageChangeCallback != null) {
            topParamsViewPager.unregisterOnPageChangeCallback(topParamsPageChangeCallback);
        }
        topParamsPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // The page is saved only while single-card mode is visible, so page changes while
                // the grid is shown do not overwrite the saved position.
                if (fullCard.getVisibility() == View.VISIBLE)
                    settings_editor.putInt("top_sheet_position", position).apply();
            }
        };
        topParamsViewPager.registerOnPageChangeCallback(topParamsPageChangeCallback);
        // ViewPager2's first child is its inner RecyclerView, available after the post; the count
        // check adds the indicator only once across repeated calls.
        topParamsViewPager.post(() -> {
            RecyclerView recyclerView = (RecyclerView) topParamsViewPager.getChildAt(0);
            if (recyclerView != null && recyclerView.getItemDecorationCount() == 0) {
                recyclerView.addItemDecoration(new PagerIndicatorDecoration(this));
            }
        });
    }

    /**
     * Saves the tapped position first so the pager opens on it; if single mode is already visible,
     * it does nothing more. It fades and shrinks the layout to 0.95 over 120 ms, swaps grid for
     * card, then grows from 1.05 back to 1 over 180 ms.
     */
    private void animateToSingleItem(int position) {
        settings_editor.putInt("top_sheet_position", position).apply();

        if (fullCard.getVisibility() == View.VISIBLE) return;

        oldTopSheetState = topSheetBehavior.getState();
        // Clears any leftover rotation so that only the scale and alpha animation applies.
        cardsLayout.setRotationY(0f);
        cardsLayout.animate()
                .scaleX(0.95f)
                .scaleY(0.95f)
                .alpha(0f)
                .setDuration(120)
                .setInterpolator(new FastOutLinearInInterpolator())
                .withEndAction(() -> {
                    topSheetGridLayout.setVisibility(View.GONE);
                    fullCard.setVisibility(View.VISIBLE);

                    cardsLayout.setScaleX(1.05f);
                    cardsLayout.setScaleY(1.05f);

                    // Reads back the position written at the start of this method, so the pager
                    // lands on the tapped card.
                    int savedPos = settings.getInt("top_sheet_position", 0);
                    topParamsViewPager.setCurrentItem(savedPos, false);

                    cardsLayout.animate()
                            .scaleX(1f)
                            .scaleY(1f)
                            .alpha(1f)
                            .setDuration(180)
                            .setInterpolator(new LinearOutSlowInInterpolator())
                            .start();

                    // Collapses the sheet so only the peek area shows, and the peek height is then
                    // recomputed for the single card after the swap.
                    setTopSheetState(BottomSheetBehavior.STATE_COLLAPSED);
                    topSheet.post(() -> {
                        setTopSheetPeekHeight();
                        updateContentOffset(false);
                    });
                    // The mode is saved only after the swap, so initTopSheetBehaviorVisibility
                    // restores single mode on the next setup.
                    settings_editor.putBoolean("top_sheet_one_item_mode", true).apply();
                })
                .start();
    }

    /**
     * Mirrors animateToSingleItem in reverse; removing the saved position makes setupViewPager's
     * default of 0 apply next time.
     */
    private void animateBackToGrid() {
        cardsLayout.setRotationY(0f);

        settings_editor.remove("top_sheet_position").apply();

        cardsLayout.animate()
                .scaleX(0.95f)
                .scaleY(0.95f)
                .alpha(0f)
                .setDuration(120)
                .setInterpolator(new FastOutLinearInInterpolator())
                .withEndAction(() -> {
                    topSheetGridLayout.setVisibility(View.VISIBLE);
                    fullCard.setVisibility(View.GONE);
                    settings_editor.putBoolean("top_sheet_one_item_mode", false).apply();
                    cardsLayout.setScaleX(1.05f);
                    cardsLayout.setScaleY(1.05f);

                    cardsLayout.animate()
                            .scaleX(1f)
                            .scaleY(1f)
                            .alpha(1f)
                            .setDuration(180)
                            .setInterpolator(new LinearOutSlowInInterpolator())
                            .withEndAction(() -> {
                                // After the grow animation, the peek height is recomputed on a
                                // later UI pass for the grid's height.
                                topSheet.post(() -> {
                                    setTopSheetPeekHeight();
                                    updateContentOffset(false);
                                });
                                // A sheet that was collapsed before single mode but is now
                                // expanded is collapsed again; any other combination keeps its
                                // current state.
                                if (this.oldTopSheetState == BottomSheetBehavior.STATE_COLLAPSED &&
                                        topSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED
                                ) {
                                    setTopSheetState(this.oldTopSheetState);
                                }
                            })
                            .start();
                })
                .start();
    }

    /**
     * Stores the current login in oldUsername before the parameter settings screen opens through
     * the registered launcher.
     */
    private void setupTopItemButtons() {
        Button button = findViewById(R.id.top_item_params);
        button.setOnClickListener(view -> {
            Intent intent = new Intent(this, SetTopParamsActivity.class);
            oldUsername = settings.getString("pref_lgt_login", "");
            settingsActivityLauncher.launch(intent);
        });
    }

    @Override
    public void onTopItemClick(String itemCode, String itemValue) {
        // The clicked code and value are ignored; any click returns to the grid.
        animateBackToGrid();
    }

    private boolean isTopSheetBlockedByHistory() {
        // History blocks the sheet while any track load is running or a track is shown.
        return !activeTrackLoads.isEmpty() || isTrackShown();
    }

    /**
     * Every condition must hold; a null blur view or toolbar does not block, but a visible blur
     * view or a hidden toolbar does.
     */
    private boolean canShowTopSheet() {
        return !isFinishing() &&
                !isDestroyed() &&
                !isTopSheetBlockedByHistory() &&
                !isResizeZone &&
                (blurView == null || blurView.getVisibility() != View.VISIBLE) &&
                (toolbar == null || toolbar.getVisibility() == View.VISIBLE);
    }

    /**
     * Hiding is always allowed; any other state is applied only when the sheet may be shown, and
     * otherwise the sheet is hidden and flagged by hideTopSheet.
     */
    private void setTopSheetState(int state) {
        if (topSheetBehavior == null) {
            return;
        }

        if (state == BottomSheetBehavior.STATE_HIDDEN || canShowTopSheet()) {
            topSheetBehavior.setState(state);
        } else {
            hideTopSheet();
        }
    }

    private void beginTrackLoading(TaskGetTrack task) {
        // Registers the load before hiding so that canShowTopSheet already reports the sheet as
        // blocked.
        activeTrackLoads.add(task);
        hideTopSheet();
    }

    private void finishTrackLoading(TaskGetTrack task) {
        // Tasks that were never registered, or were already finished, are ignored, so a repeated
        // finish cannot restore the sheet twice.
        if (!activeTrackLoads.remove(task)) {
            return;
        }

        // The sheet is restored only when the last active load ends and the activity is still
        // alive.
        if (activeTrackLoads.isEmpty() && !isFinishing() && !isDestroyed()) {
            restoreTopSheetState();
        }
    }

    /**
     * Restores the sheet after history ends: if hideTopSheet flagged it, it reopens collapsed and
     * clears the flag; otherwise the saved state applies, with expanded reduced to collapsed.
     */
    private void restoreTopSheetState() {
        if (topSheetBehavior == null) {
            return;
        }

        if (!canShowTopSheet()) {
            hideTopSheet();
            return;
        }

        boolean forceHidden = settings.getBoolean("top_sheet_force_hide", false);
        if (forceHidden) {
            setTopSheetState(BottomSheetBehavior.STATE_COLLAPSED);
            settings_editor.remove("top_sheet_force_hide").apply();
            return;
        }

        int topSheetState = settings.getInt("top_sheet_state", BottomSheetBehavior.STATE_HIDDEN);
        if (topSheetState == BottomSheetBehavior.STATE_EXPANDED) {
            topSheetState = BottomSheetBehavior.STATE_COLLAPSED;
        }

        setTopSheetState(topSheetState);
    }

    /**
     * Does nothing when the sheet is missing or already hidden, so the force-hide flag is set only
     * when code actually hides a visible sheet.
     */
    private void hideTopSheet() {
        if (topSheetBehavior == null || topSheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
            return;
        }

        if (settings_editor != null) {
            settings_editor.putBoolean("top_sheet_force_hide", true).apply();
        }

        topSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    /**
     * Builds the toolbar title and subtitle; with a null model both stay empty and the toolbar is
     * left untouched.
     */
    private void updateDeviceNameAndActivity(Commons.DeviceInfo dev_info,
                                             DeviceModel dev
    ) {
        String deviceName, activity;

        deviceName = "";
        activity = "";

        if (dev != null) {
            if (dev_info != null) {
                deviceName = dev_info.GetDeviceName();
            }

            // A result code of 0 together with gpslbs "S" shows the no-packets text; otherwise the
            // subtitle joins a label, dev.d, dev.t and the tracker's active state.
            if ((dev.getResultCode() == 0) && ("S".equalsIgnoreCase(dev.getGpslbs()))) {
                activity = getString(R.string.tracker_manage_no_packets);
            } else {
                activity = getString(R.string.device_info_difftime1) + ": " +
                        dev.d + " " + dev.t + " (" +
                        Commons.getTrackerActiveState(getApplicationContext(), dev) + ")";
            }
        }

        // For example, a null dev_info leaves the name empty, so the previous title and subtitle
        // stay in place.
        if (deviceName.isEmpty() || activity.isEmpty()) {
            return;
        }

        toolbar.setTitle(deviceName);

        // The subtitle is replaced only when its text actually changes.
        if (toolbar.getSubtitle() == null ||
                !toolbar.getSubtitle().toString().equals(activity)) {
            toolbar.setSubtitle(activity);
        }

        // An act value of 1 colors the subtitle green; any other value colors it red.
        if (dev.getAct() == 1) {
            toolbar.setSubtitleTextColor(getResources().getColor(R.color.COLOR_GREEN_TRANSPARENT1));
        } else {
            toolbar.setSubtitleTextColor(getResources().getColor(R.color.colorRed));
        }

        if (mapScreenLayout != null) {
            mapScreenLayout.updateHeader();
        }
    }

    /**
     * Peek height is the visible balance card (0 when hidden), plus the visible content (single
     * card or cards layout), the drag header and 12 dp of padding; for example, 0 + 300 + 48 + 36
     * px at 3x density gives 384.
     */
    private void setTopSheetPeekHeight() {
        Logger.i("RTTViewer_Activity_Main", TOP_SHEET_LOG+"setTopSheetPeekHeight", false);
        int balance_height = (topBalanceLayout.getVisibility() == View.VISIBLE) ? topBalanceLayout.getHeight() : 0;
        int content_height = (this.fullCard.getVisibility() == View.VISIBLE) ?
                this.fullCard.getHeight() : this.cardsLayout.getHeight();
        int padding = Commons.convertDpToPixel(12f, this);
        int sheetHeight = balance_height + content_height + topHeader.getHeight() + padding;
        Logger.i("RTTViewer_Activity_Main", TOP_SHEET_LOG + "balance_height = " + balance_height + "\n" +
                "content_height = " + content_height + "\n" +
                "topHeader.getHeight() = " + topHeader.getHeight() + "\n" +
                "sheetHeight = " + sheetHeight + "\n" +
                "topSheetBehavior.getPeekHeight() = " + topSheetBehavior.getPeekHeight(), false);

        if (topSheetBehavior.getPeekHeight() != sheetHeight)
        {
            Logger.i("RTTViewer_Activity_Main", TOP_SHEET_LOG+"Set new peek height: "+sheetHeight, false);
            // It is set only when it changes, and the change is not animated in the landscape map
            // layout.
            topSheetBehavior.setPeekHeight(sheetHeight, !isLandscapeMapLayout());
        }
    }

    /**
     * Returns the first model whose code equals the argument, or null when there is none,
     * including when code is null.
     */
    public DeviceModel getDeviceByCode(String code) {
        for (DeviceModel device : deviceModels) {
            if (device.getCode().equals(code)) {
                return device;
            }
        }
        return null;
    }

    /**
     * Refreshes the devices sheet and the position notice, asks the view model to reload
     * parameters, then formats one display string per parameter from the list currently held.
     */
    private void updateTopParams(String code) {
        updateDevicesSheetState();
        updateTrackerPositionNotice();

        Logger.i("RTTViewer_Activity_Main", "updateTopParams", false);
        trackerPathViewModel.getTopSheetParams(true);
        List<TopSheetParam> params_set = trackerPathViewModel.getTopSheetParamsData().getValue();
        // With no parameters configured, nothing is formatted or pushed.
        if (params_set == null || params_set.isEmpty()) {
            return;
        }

        DeviceModel dev = getDeviceByCode(code);
        Commons.DeviceInfo dev_info = Commons.getDeviceInfoByCode(devices,
                code);

        List<TrackerPathViewModel.TopItem> values = new ArrayList<>();
        // Always true after the empty check above.
        if (params_set.size() > 0) {
            Logger.i("RTTViewer_Activity_Main", "params_set.size() > 0", false);
            for (TopSheetParam p : params_set) {
                String param_value;

                int diff = 0;
                if (dev != null) {
                    diff = dev.getDiff_time();
                }

                String item_code = p.getItemCode();

                // Every branch starts from "-", so an unknown or unavailable value shows a dash.
                if (item_code == null) {
                    param_value = "-";
                } else if (item_code.equalsIgnoreCase("username") ||
                        item_code.equalsIgnoreCase("device") ||
                        item_code.equalsIgnoreCase("devname")) {

                    param_value = "-";

                    if (dev_info != null) {
                        // The username is shown only when the device info has no link; otherwise
                        // it stays "-".
                        if ( item_code.equalsIgnoreCase("username") ) {
                            if (dev_info.getLink()==null)
                                param_value = dev_info.GetUsername();
                        } else {
                            if (item_code.equalsIgnoreCase("device")) {
                                if (dev_info.GetModel() == null) {
                                    param_value = "-";
                                } else {
                                    param_value = dev_info.GetModel();
                                }
                            } else {
                                if (item_code.equalsIgnoreCase("devname")) {
                                    param_value = dev_info.GetDeviceName();
                                }
                            }
                        }
                    }
                } else {
                    param_value = "-";

                    // Integer division truncates, hence the ">" prefix: 45 gives "45 sec"; 3700
                    // becomes 61 minutes, then 1 hour, giving ">1 hour"; 90000 becomes 1500
                    // minutes, then 25 hours, giving ">1 day".
                    if (item_code.equalsIgnoreCase("diff_time")) {

                        if (diff < 60) {
                            param_value = String.valueOf(diff) +
                                    " " +
                                    getString(R.string.device_app_sec);
                        } else {
                            diff = diff / 60;
                            if (diff < 60) {
                                param_value = ">" + String.valueOf(diff) +
                                        " " +
                                        getString(R.string.device_app_min);
                            } else {
                                diff = diff / 60;
                                if (diff < 24) {
                                    param_value = ">" + String.valueOf(diff) +
                                            " " +
                                            getString(R.string.device_app_hour);
                                } else {
                                    diff = diff / 24;
                                    param_value = ">" + String.valueOf(diff) +
                                            " " +
                                            getString(R.string.device_app_day);
                                }
                            }
                        }

                        // The elapsed time is only shown for a known device that has a position
                        if (dev == null ||
                                (dev.getGpslbs().equalsIgnoreCase("s") &&
                                        (dev.getLatitude() == 1.1) && (dev.getLongitude() == 1.1)))
                            param_value = "-";

                    } else {
                        // Other codes are filled only for an enabled device; a disabled or unknown
                        // device keeps "-".
                        if (dev != null) {
                            if (dev.isEnabled()) {
                                // The latest stored data for this device is read as JSON, and each
                                // parameter code is used as a key in it.
                                JSONObject last_device_data = Commons.GetDeviceData(this, 1, code);

                                if (last_device_data != null) {
                                    try {
                                        String p_code;
                                        DeviceModel dm = null, _dm;
                                        // Scans every model and keeps the last match, unlike
                                        // getDeviceByCode, which stops at the first.
                                        Iterator<DeviceModel> iterator = deviceModels.iterator();
                                        while (iterator.hasNext()) {
                                            _dm = iterator.next();
                                            p_code = _dm.getCode();
                                            if (p_code.equals(code)) {
                                                dm = _dm;
                                            }
                                        }
                                        if (dm != null) {
                                            // A model with gpslbs "s" at 1.1/1.1 is treated as
                                            // having no position, the same test the diff_time
                                            // branch applies, so the value stays "-".
                                            if ((!dm.getGpslbs().equalsIgnoreCase("s")) ||
                                                    (dm.getLatitude() != 1.1) || (dm.getLongitude() != 1.1)) {
                                                // Battery comes from the model; other codes come
                                                // from the JSON, with "" when the key is missing.
                                                if (item_code.equalsIgnoreCase("battery")) {
                                                    if (dm != null) {
                                                        param_value = dm.getBattery(getApplicationContext());
                                                    } else {
                                                        param_value = "";
                                                    }
                                                } else {
                                                    param_value = last_device_data.optString(item_code, "");
                                                }
                                            }
                                        }
                                    } catch (NullPointerException exc) {
                                        // A null met while reading the model's fields gives an
                                        // empty value instead of stopping the loop.
                                        param_value = "";
                                    }
                                } else {
                                    // No stored data for the device gives an empty value rather
                                    // than "-".
                                    param_value = "";
                                }
                            }
                        }
                    }
                }

                TrackerPathViewModel.TopItem topItem = new TrackerPathViewModel.TopItem(item_code, param_value);
                values.add(topItem);
            }

            // Only the view model receives these values; the pager adapter is not updated here,
            // unlike in setupViewPager.
            trackerPathViewModel.setTopItemValue(values);
        }
    }

    /**
     * Never returns null: when selectedTrack is outside the list, for example with an empty list,
     * an empty TrackInfo is returned.
     */
    public TrackPath.TrackInfo getTrackParams() {
        if (selectedTrack >= 0 && selectedTrack < trackInfoList.size()) {
            return trackInfoList.get(selectedTrack);
        }
        return new TrackPath.TrackInfo();
    }

    /**
     * Returns the first entry whose loaded track index matches, or null when none does.
     */
    private TrackMenuEntry getTrackMenuEntry(int loadedTrackIndex) {
        for (TrackMenuEntry entry : trackMenuEntries) {
            if (entry.loadedTrackIndex == loadedTrackIndex) {
                return entry;
            }
        }
        return null;
    }

}
