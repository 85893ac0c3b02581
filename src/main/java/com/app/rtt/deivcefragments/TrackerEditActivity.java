/*
 * Hosts a tabbed editor for one tracker chosen by the "tracker" intent extra. onCreate finds the
 * matching entry in the saved device list, builds an editable Tracker plus a second untouched
 * copy, and sizes the pager by platform and device type. Tab fragments call back through
 * getTracker, getLoadedTracker, setUpdated and saveData. setUpdated marks tabs with "* " and
 * records unsaved state, which the Back handler checks before closing. saveData runs
 * UploadTrackerParamsTask on a worker thread; it compares the edited Tracker with the stored
 * DeviceInfo, sends one server request per changed setting, and posts a summary back to the main
 * thread.
 */
package com.app.rtt.deivcefragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.app.rtt.payments.TariffChangeActivity;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.gson.Gson;
import com.lib.customtools.CustomTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Activity that owns the edit state for a single device and shares it with the pager fragments
 * through its public methods.
 */
public class TrackerEditActivity extends AppCompatActivity {

    /**
     * Log tag used by UploadTrackerParamsTask, both on its worker thread and in the main-thread
     * callback it posts.
     */
    private final String Tag = "Edit tracker";
    /**
     * Made visible by saveData and hidden again in the main-thread callback of
     * UploadTrackerParamsTask; every use is null-checked.
     */
    private ProgressBar progressBar;
    protected SharedPreferences preferences;
    /**
     * Value of the "tracker" extra, or null when the extra is absent. It is passed to every pager
     * fragment, the friend view model, the friends upload and the group IMEI lists.
     */
    private String imei;
    /**
     * Parsed from the "pref_devices_list" preference. It stays null if parsing throws, which
     * leaves tracker null and closes the screen.
     */
    private ArrayList<Commons.DeviceInfo> devices;
    private TrackerPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Working copy that fragments edit through getTracker(). The upload task compares it with
     * device and, on success, returns it as JSON in the result intent.
     */
    private Tracker tracker;
    /**
     * Built from the same DeviceInfo as tracker but never written by this class, so fragments can
     * read the values as they were when the screen opened.
     */
    private Tracker loadedTracker;
    private TrackerFriendViewModel friendViewModel;
    // number of tabs; reduced in onCreate depending on the platform and the device
    private int COUNT_PAGER_FRAGMENT = 11;
    private Button saveButton;
    private Toolbar toolbar;
    /**
     * Held only as a reference to the last started upload; each saveData call replaces it with a
     * new thread.
     */
    private UploadTrackerParamsTask uploadTrackerParamsTask;
    /**
     * Overwritten in onCreate with the current app locale and sent with each parameter request.
     */
    private String lang = "ru";
    /**
     * Stored DeviceInfo for this IMEI. It serves as the "before" state when the upload task
     * decides which settings changed.
     */
    private Commons.DeviceInfo device;
    /**
     * Unsaved-change flags keyed by the fragment number given to setUpdated; checkUpdateData
     * treats any true entry as pending changes.
     */
    private SparseBooleanArray updated = new SparseBooleanArray();

    /**
     * Friends read from the friends tab at save time. It keeps its previous value when that tab is
     * unavailable, and stays null if never filled.
     */
    private ArrayList<TrackerFriendFragment.Friend> friendsList;

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the app locale before the activity attaches it. SplitCompat
        // then makes code and resources from installed split modules available to this activity.
        super.attachBaseContext(Commons.ContextUtils.setLocale(base));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.tracker_edit_layout);

        lang = Commons.getCurrentLocale(getApplicationContext());

        RelativeLayout rootLayout = findViewById(R.id.tracker_edit_layout_root);
        Commons.EnableEgdeToEdgeforActivity(this, getWindow(), rootLayout);

        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.view_pager);
        saveButton = findViewById(R.id.save_button);
        // The progress bar and toolbar ids come from the updater library's resources, not from
        // this app's R class.
        progressBar = findViewById(com.lorvito.updater.R.id.progress);

        toolbar = findViewById(com.lorvito.updater.R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
        // The navigation arrow calls finish() directly, so it skips the unsaved-changes prompt
        // that the Back callback shows.
        toolbar.setNavigationOnClickListener(v-> finish());

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // An empty platform or the main domain keeps all 11 tabs, including Friends; any other
        // platform starts at 10. After the device check below, a non-app device on another
        // platform ends at 8.
        if (WebApi.getMonitoringPlatform(this, "").equals("") || WebApi.equalMainDomain(WebApi.getMonitoringPlatform(this, "")))
            COUNT_PAGER_FRAGMENT = 11;
        else
            COUNT_PAGER_FRAGMENT = 10;

        // The "tracker" extra selects the device. tracker is set only when it matches an imei in
        // pref_devices_list; without a match the screen closes before the model check below.
        if(getIntent() != null && getIntent().getExtras() != null){
            Bundle bundle = getIntent().getExtras();
            this.imei = bundle.getString("tracker");
        }

        // A JSONException is only printed, so devices stays null and the lookup below finds
        // nothing.
        try {
            devices = Commons.ParseDevices(this, preferences.getString("pref_devices_list", ""), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The loop does not break, so if several entries share the IMEI the last one wins. Each
        // getTracker call builds a new Tracker, so editing tracker leaves loadedTracker unchanged.
        if(devices != null && devices.size()!=0){
            for(Commons.DeviceInfo item: devices){
                if(item.getImei().equals(imei)){
                    tracker = getTracker(item);
                    loadedTracker = getTracker(item);
                    device = item;
                }
            }
        }

        // The view model gets the IMEI before the null check, so it is set even when the activity
        // closes right after.
        friendViewModel = new ViewModelProvider(this).get(TrackerFriendViewModel.class);
        friendViewModel.setImei(imei);

        if(tracker == null) {
            finish();
            return;
        }

        // The last two tabs (RttConf and RttCom) stay only when the model contains
        // "realtimetracker", also contains "android" or "андроид", and the username equals the
        // mydevice string. For example, on the main platform any other tracker gets 11 - 2 = 9
        // tabs.
        if(!tracker.getModel().toLowerCase().contains("realtimetracker") || (!tracker.getModel().toLowerCase().contains("android") &&
                !tracker.getModel().toLowerCase().contains("андроид")) || !tracker.getUsername().equals(getString(R.string.mydevice)))
        {
            COUNT_PAGER_FRAGMENT = COUNT_PAGER_FRAGMENT - 2;
        }

        // The adapter is created only after COUNT_PAGER_FRAGMENT is final, because its fragments
        // array is sized from the count at construction.
        pagerAdapter =
                new TrackerPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        // Tab titles come from the adapter's getPageTitle, so the tab order matches the getItem
        // switch for the current platform.
        tabLayout.setupWithViewPager(viewPager);

        // Hidden until a fragment calls showApplyButton(true).
        saveButton.setVisibility(View.GONE);

        // Reports cancellation by default. Only a save that finishes without errors replaces this
        // with RESULT_OK and the tracker JSON.
        setResult(RESULT_CANCELED);
        setOnBackPressed();
    }

    /**
     * Adds or removes a "* " prefix on a tab title and records the flag that checkUpdateData
     * reads. Fragment numbers 0 to 2 map to the same tab index; 3 maps to the tab two before the
     * last. Other numbers only update the flag.
     */
    public void setUpdated(int fragment, boolean flag){
        switch (fragment) {
            case 0:
                // The existing "* " is stripped first, so repeated true calls keep a single
                // prefix. For example, "Main" becomes "* Main", and "* Main" stays "* Main".
                if (flag)
                    tabLayout.getTabAt(0).setText("* " + tabLayout.getTabAt(0).getText().toString().replace("* ", ""));
                else
                    tabLayout.getTabAt(0).setText(tabLayout.getTabAt(0).getText().toString().replace("* ", ""));
                break;
            case 1:
                if (flag)
                    tabLayout.getTabAt(1).setText("* " + tabLayout.getTabAt(1).getText().toString().replace("* ", ""));
                else
                    tabLayout.getTabAt(1).setText(tabLayout.getTabAt(1).getText().toString().replace("* ", ""));
                break;
            case 2:
                if (flag)
                    tabLayout.getTabAt(2).setText("* " + tabLayout.getTabAt(2).getText().toString().replace("* ", ""));
                else
                    tabLayout.getTabAt(2).setText(tabLayout.getTabAt(2).getText().toString().replace("* ", ""));
                break;
            case 3:
                // For fragment 3 the tab index follows the current count: with 11 tabs it marks
                // tab 9, and with 8 tabs it marks tab 6.
                if (flag)
                    tabLayout.getTabAt(COUNT_PAGER_FRAGMENT - 2).setText("* " + tabLayout.getTabAt(COUNT_PAGER_FRAGMENT - 2).getText().toString().replace("* ", ""));
                else
                    tabLayout.getTabAt(COUNT_PAGER_FRAGMENT - 2).setText(tabLayout.getTabAt(COUNT_PAGER_FRAGMENT - 2).getText().toString().replace("* ", ""));
                break;
        }
        // The flag is stored even when the title update above is skipped because the number falls
        // outside 0 to 3.
        updated.put(fragment, flag);
    }

    public Tracker getLoadedTracker(){
        return loadedTracker;
    }

    /**
     * Uploads the changes of one settings group; the fragment codes 1, 2 and 3 select the checks
     * in UploadTrackerParamsTask. The listener is called later on the main thread with 0 for
     * success or 1 for an error.
     */
    public void saveData(int fragment, OnDataSaveListener listener){
        // Without a connection it only shows a toast and returns. The listener is not called, and
        // the progress bar is never shown.
        if(!CustomTools.haveNetworkConnection(getApplicationContext(), "EditTracker")){
            CustomTools.ShowToast(getApplicationContext(), getString(R.string.model_param_load_error));
            return;
        }

        TrackerFriendFragment friendsFragment;
        // The friends tab exists only on an empty platform or the main domain, where it sits at
        // pager position 2. On other platforms, position 2 holds a different fragment, so it is
        // not read.
        if(WebApi.getMonitoringPlatform(this, "").equals("") || WebApi.equalMainDomain(WebApi.getMonitoringPlatform(this, ""))) {
            // getFragment returns null if the adapter has not yet created position 2; friendsList
            // then keeps its earlier value.
            friendsFragment = (TrackerFriendFragment) pagerAdapter.getFragment(2);
        } else {
            friendsFragment = null;
        }

        if(friendsFragment != null)
            friendsList = friendsFragment.getFriends();

        // The task receives the edited tracker as the new state and the stored DeviceInfo as the
        // old state, along with the full device list for group membership.
        uploadTrackerParamsTask = new UploadTrackerParamsTask(getApplicationContext(), tracker, device, devices,
                friendsList, lang, fragment, listener);
        if(progressBar != null)
            progressBar.setVisibility(View.VISIBLE);

        // Runs on a new thread, since every Commons request call is made from run().
        uploadTrackerParamsTask.start();
    }

    /**
     * Returns the live working copy, so changes a fragment makes to it are what the next saveData
     * call compares and uploads.
     */
    public Tracker getTracker(){
        return tracker;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The title is reset on each resume.
        toolbar.setTitle(getString(R.string.tracker_title));
    }

    /**
     * Fragments call this to show or hide the shared save button at the bottom of the screen.
     */
    public void showApplyButton(boolean status){
        saveButton.setVisibility(status ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns true when any tab is flagged as changed and, in that case, also shows a confirmation
     * dialog. When it returns false, the caller closes the activity itself.
     */
    private boolean checkUpdateData(){
        boolean isUpdated = false;
        // The loop checks values by key, so a tab later set back to false does not count as
        // changed.
        for(int i=0; i < updated.size(); i++)
            if(updated.get(updated.keyAt(i)))
                isUpdated = true;

        if(isUpdated){
            MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(this);
            alertBuilder.setTitle(getString(R.string.block_device_title));
            alertBuilder.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material);
            alertBuilder.setMessage(getString(R.string.save_data_warning));
            // Quit clears all flags before finishing, so nothing asks again while the activity
            // closes.
            alertBuilder.setPositiveButton(R.string.quit, (dialog, which) -> {
                updated.clear();
                finish();
            });
            // Cancel only dismisses the dialog, and the screen stays open with its flags intact.
            alertBuilder.setNegativeButton(com.lorvito.updater.R.string.cancel, (dialogInterface, i) -> {
            });
            alertBuilder.create().show();
        }
        return isUpdated;
    }

    private void setOnBackPressed(){
        // The callback is enabled from the start, so it replaces the default Back behaviour for as
        // long as the activity is alive.
        OnBackPressedCallback callback = new OnBackPressedCallback(true){
            @Override
            public void handleOnBackPressed() {
                onBackCallBack();
            }
        };
        // Registered with this activity as lifecycle owner, so the dispatcher drops the callback
        // when the activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * Routes Back first to the main tab when it is showing, and then to the unsaved-changes check.
     */
    private void onBackCallBack(){
        // The cast relies on position 0 always being TrackerMainFragment in both platform layouts.
        // The value is null until that page has been created.
        TrackerMainFragment fragment = (TrackerMainFragment) pagerAdapter.getFragment(0);
        if(viewPager.getCurrentItem() == 0 && fragment != null){
            // The main fragment can consume Back by returning false, and then the activity stays
            // open with no prompt.
            if(fragment.onBack()){
                if(!checkUpdateData())
                    finish();
            }
        } else {
            if(!checkUpdateData())
                finish();
        }
    }

    /**
     * Copies the display, correction, owner, retranslation, server and memo/SIM fields of a stored
     * device into a new Tracker. The id is set to 0 and the type to ITEM; no model id is set here.
     */
    public static Tracker getTracker(Commons.DeviceInfo item) {
        Tracker tracker = new Tracker();
        tracker.setId(0);
        tracker.setTrackName(item.GetDeviceName());
        tracker.setModel(item.GetModel());
        tracker.setImei(item.getImei());
        tracker.setCode(item.GetHideCode());
        tracker.setItemType(Tracker.ItemType.ITEM);
        tracker.setParentId(item.getGroupId());
        tracker.setIconId(item.getIcon());
        tracker.setShown(item.isChecked());
        tracker.setEnable(item.isEnable());
        tracker.setDate(item.getDate());

        tracker.setkTime(item.getkTime());
        tracker.setkDist(item.getkDist());
        tracker.setkSpeed(item.getkSpeed());
        tracker.setViewTime(item.getViewTime());
        tracker.setSortTrack(item.getSortTrack());

        tracker.setUsername(item.GetUsername());
        tracker.setTestDrive(item.getTestDevice());
        tracker.setPhone(item.getPhone());
        tracker.setFriends(item.getFriends());

        tracker.setrProtocol(item.getrProtocol());
        tracker.setrHost(item.getrHost());
        tracker.setrPort(item.getrPort());
        tracker.setrImei(item.getrImei());
        tracker.setServerId(item.getServerId());

        tracker.setMemo(item.getMemo());
        tracker.setSim1Num(item.getSim1Num());
        tracker.setSim1Desc(item.getSim1Desc());
        tracker.setSim2Num(item.getSim2Num());
        tracker.setSim2Desc(item.getSim2Desc());

        return tracker;
    }

    /**
     * Worker thread that turns one save request into server calls. For the chosen fragment code it
     * compares curTracker with prevTracker field by field and calls Commons only for changed
     * values. It then posts one callback to the main thread that reports failures or returns the
     * result.
     */
    private class UploadTrackerParamsTask extends Thread {

        /**
         * One slot per setting: 0 name, 1 model, 2 to 6 corrections and view/sort, 7 icon, 8
         * group, 9 friends, 10 phone, 11 retranslator, 12 server, 13 memo/SIM. "0" means not sent;
         * a reply containing "1000" counts as success.
         */
        private String[] results = {"0", "0", "0", "0", "0", "0", "0", "0", "0", "0",
                "0", "0", "0", "0"};
        private Context context;
        private Tracker curTracker;
        private Commons.DeviceInfo prevTracker;
        private ArrayList<Commons.DeviceInfo> list;
        private ArrayList<TrackerFriendFragment.Friend> friendArrayList;
        private String lang = "";
        private int fragment;
        private OnDataSaveListener listener;

        public UploadTrackerParamsTask(Context context, Tracker newTracker, Commons.DeviceInfo oldTracker,
                                       ArrayList<Commons.DeviceInfo> list, ArrayList<TrackerFriendFragment.Friend> friendArrayList,
                                       String lang, int fragment, OnDataSaveListener listener){
            this.context = context;
            this.curTracker = newTracker;
            this.prevTracker = oldTracker;
            this.lang = lang;
            this.list = list;
            this.friendArrayList = friendArrayList;
            this.fragment = fragment;
            this.listener = listener;
        }

        @Override
        public void run() {
            super.run();
            Logger.i(Tag, "Update tracker params task started", true);

            // If either side is null no request is made, all results stay "0", and the listener
            // still receives success.
            if(curTracker != null && prevTracker != null){

                // Fragment code 1 covers name, model, icon, phone with friends, group and server.
                if(fragment == 1){
                    if(!curTracker.getTrackName().equals(prevTracker.GetDeviceName())) {
                        Logger.i(Tag, "Changing tracker name", true);
                        results[0] = Commons.updateDeviceParam(context, curTracker.getImei(), "param_set_name",
                                curTracker.getTrackName(), lang);
                        Logger.i(Tag, "result: " + results[0], true);
                    } else
                        results[0] = "0";

                    // A model change is sent only when the tracker also carries a nonzero model
                    // id, and the id is what gets sent, not the model name.
                    if((!curTracker.getModel().equals(prevTracker.GetModel())) && curTracker.getModelId() != 0) {
                        Logger.i(Tag, "Changing tracker model", true);
                        results[1] = Commons.updateDeviceParam(context, curTracker.getImei(), "param_set_model",
                                String.valueOf(curTracker.getModelId()), lang);
                        Logger.i(Tag, "result: " + results[1], true);
                    } else
                        results[1] = "0";

                    if(curTracker.getIconId() != prevTracker.getIcon()){
                        Logger.i(Tag, "Changing tracker icon", true);
                        results[7] = Commons.updateDeviceParam(context, curTracker.getImei(), "param_set_icon",
                                String.valueOf(curTracker.getIconId()), lang);
                        Logger.i(Tag, "result: " + results[7], true);
                    } else
                        results[7] = "0";

                    // A change to either the phone or the friends list re-sends both together as
                    // one comma-separated value.
                    if(!curTracker.getPhone().equals(prevTracker.getPhone()) || !curTracker.getFriends().equals(prevTracker.getFriends())) {
                        Logger.i(Tag, "Changing tracker phone", true);
                        String phones = "";
                        // Friends are appended only when the phone is not blank. For example,
                        // phone "+100" with friends "200" and "300" sends "100,200,300", while a
                        // blank phone sends just the blank phone.
                        if(curTracker.getPhone().trim().length() != 0) {
                            for (String phone : curTracker.getFriends()) {
                                phones += "," + phone;
                            }
                        }
                        Logger.v("PHONE", phones, false);

                        results[10] = Commons.updateDeviceParam(context, curTracker.getImei(), "param_set_phone",
                                curTracker.getPhone().replace("+", "") + phones, lang);
                        Logger.i(Tag, "result: " + results[10], true);
                    } else
                        results[10] = "0";

                    // Moving groups rewrites the member lists. The old group is saved without this
                    // device, and the new group is saved with it, but only after the old group's
                    // update reports 1000.
                    if(curTracker.getParentId() != prevTracker.getGroupId()) {
                        Logger.i(Tag, "Changing tracker group", true);
                        int oldGroupId = prevTracker.getGroupId();
                        int newGroupId = curTracker.getParentId();
                        String oldGroupName = prevTracker.getGroupName();
                        String newGroupName = "";
                        // Looks up the new group's name among the known groups; it stays "" if the
                        // id is not found.
                        for(Tracker group: getGroupName()){
                            if(group.getId() == newGroupId)
                                newGroupName = group.getTrackName();
                        }
                        String result = "";
                        // With the old id 0 only the new group is written; with the new id 0 only
                        // the old group is rewritten. The ids differ here, so they are never both
                        // 0.
                        if (oldGroupId != 0) {
                            result = Commons.updateGroupDevices(context, oldGroupId, oldGroupName, getOldImeiList(oldGroupId));
                            if (newGroupId != 0 && result != null && result.length() != 0) {
                                try {
                                    JSONArray array = new JSONArray(result);
                                    // The first object's "result" field of the old group's reply
                                    // decides whether the new group is written.
                                    int status = array.getJSONObject(0).getInt("result");
                                    if (status == 1000)
                                        result = Commons.updateGroupDevices(context, newGroupId, newGroupName, getNewImeiList(newGroupId));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if (newGroupId != 0)
                            result = Commons.updateGroupDevices(context, newGroupId, newGroupName, getNewImeiList(newGroupId));

                        // Records the last group reply: the new group's if it was sent, otherwise
                        // the old group's, or "" when neither was sent.
                        results[8] = result;
                        Logger.i(Tag, "result: " + results[8], true);
                    } else
                        results[8] = "0";

                    // The server change uses the application context and a freshly read locale
                    // instead of the task's context and lang fields.
                    if (curTracker.getServerId() != prevTracker.getServerId()) {
                        results[12] = Commons.updateDeviceParam(getApplicationContext(), curTracker.getImei(), "param_set_server",
                                String.valueOf(curTracker.getServerId()), Commons.getCurrentLocale(getApplicationContext()));
                        // The follow-up server command is sent only after a successful change, and
                        // its reply is only logged, not added to results.
                        if (results[12].contains("1000")) {
                            String commandResult = Commons.sendServerCommand(getApplicationContext(), curTracker.getImei(), curTracker.getServerId());
                            Logger.v(Tag, "Send command on server id change result = " + commandResult, true);
                        }
                    } else
                        results[12] = "0";
                }

                // Fragment code 2 covers the correction factors, view time, sort order,
                // retranslation target and memo/SIM fields.
                if(fragment == 2) {
                    //Изменение доп. параметров
                    if (curTracker.getkTime() != prevTracker.getkTime()) {
                        Logger.i(Tag, "Changing tracker time correction", true);
                        results[2] = Commons.updateDeviceParam(context, curTracker.getImei(), "param_set_ktime",
                                String.valueOf(curTracker.getkTime()), lang);
                        Logger.i(Tag, "result: " + results[2], true);
                    } else
                        results[2] = "0";

                    if (curTracker.getkDist() != prevTracker.getkDist()) {
                        Logger.i(Tag, "Changing tracker distance correction", true);
                        results[3] = Commons.updateDeviceParam(context, curTracker.getImei(), "param_set_kdist",
                                String.valueOf(curTracker.getkDist()), lang);
                        Logger.i(Tag, "result: " + results[3], true);
                    } else
                        results[3] = "0";

                    if (curTracker.getkSpeed() != prevTracker.getkSpeed()) {
                        Logger.i(Tag, "Changing tracker speed correction", true);
                        results[4] = Commons.updateDeviceParam(context, curTracker.getImei(), "param_set_kspeed",
                                String.valueOf(curTracker.getkSpeed()), lang);
                        Logger.i(Tag, "result: " + results[4], true);
                    } else
                        results[4] = "0";

                    if (curTracker.getViewTime() != prevTracker.getViewTime()) {
                        Logger.i(Tag, "Changing tracker time", true);
                        results[5] = Commons.updateDeviceParam(context, curTracker.getImei(), "param_set_viewtime",
                                String.valueOf(curTracker.getViewTime()), lang);
                        Logger.i(Tag, "result: " + results[5], true);
                    } else
                        results[5] = "0";

                    if (curTracker.getSortTrack() != prevTracker.getSortTrack()) {
                        Logger.i(Tag, "Changing tracker sort", true);
                        results[6] = Commons.updateDeviceParam(context, curTracker.getImei(), "param_set_sorttrack",
                                String.valueOf(curTracker.getSortTrack()), lang);
                        Logger.i(Tag, "result: " + results[6], true);
                    } else
                        results[6] = "0";

                    // The four retranslation fields are sent together through setRetranslator
                    // whenever any one of them differs.
                    if (curTracker.getrProtocol().equals(prevTracker.getrProtocol()) &&
                            curTracker.getrHost().equals(prevTracker.getrHost()) &&
                            curTracker.getrPort().equals(prevTracker.getrPort()) &&
                            curTracker.getrImei().equals(prevTracker.getrImei())) {
                        results[11] = "0";
                    } else {
                        Logger.v(Tag, "Set new retranslator params", true);
                        results[11] = Commons.setRetranslator(context, curTracker.getrProtocol(), curTracker.getrHost(),
                                curTracker.getrPort(), curTracker.getrImei(), curTracker.getImei());
                        Logger.i(Tag, "result: " + results[11], true);
                    }

                    // Memo and both SIM number/description pairs go in one call whenever any of
                    // the five fields differs.
                    if (curTracker.getMemo().equals(prevTracker.getMemo()) &&
                            curTracker.getSim1Num().equals(prevTracker.getSim1Num()) &&
                            curTracker.getSim1Desc().equals(prevTracker.getSim1Desc()) &&
                            curTracker.getSim2Num().equals(prevTracker.getSim2Num()) &&
                            curTracker.getSim2Desc().equals(prevTracker.getSim2Desc())) {
                        results[13] = "0";
                    } else {
                        Logger.i(Tag, "Changing tracker memo and sim fields", true);
                        results[13] = Commons.updateSimMemoFields(context, curTracker.getImei(), curTracker.getMemo(),
                                curTracker.getSim1Num(), curTracker.getSim1Desc(), curTracker.getSim2Num(),
                                curTracker.getSim2Desc(), lang);
                        Logger.i(Tag, "result: " + results[13], true);
                    }
                }

                // Fragment code 3 sends the friends list. An empty or null list sends nothing and
                // counts as success.
                if(fragment == 3){
                    if(friendArrayList != null && friendArrayList.size() != 0){
                        Logger.i(Tag, "Changing tracker friends", true);
                        String phones = "";
                        // Only visible friends are joined by name. For example, visible "Ann" and
                        // "Bob" with a hidden "Eve" send "Ann,Bob"; if all are hidden, "" is sent.
                        for(TrackerFriendFragment.Friend item: friendArrayList){
                            if(item.isVisible()) {
                                if(phones.length()>0)
                                    phones += ",";
                                phones += item.getName();
                            }
                        }
                        // Uses the activity's imei field rather than curTracker's IMEI; both come
                        // from the same "tracker" extra.
                        String result = Commons.setFriendByTrack(context, imei, phones, lang);
                        results[9] = result;
                        Logger.i(Tag, "result: " + results[9], true);
                    } else
                        results[9] = "0";
                }
            }

            // The result handling is posted to the main looper because it touches views, shows
            // dialogs and calls setResult.
            new Handler(Looper.getMainLooper()).post(() -> {
                Logger.i(Tag, "Changing tracker task completed", true);

                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);

                String log = "";

                // Each check adds that setting's error text only when the slot was sent ("0"
                // excluded) and the reply does not contain "1000".
                if(!results[0].contains("1000") && !results[0].equals("0"))
                    log += (TrackerEditActivity.this.getString(R.string.error_0)) + "\n";

                if(!results[1].contains("1000") && !results[1].equals("0"))
                    log += (TrackerEditActivity.this.getString(R.string.error_1)) + "\n";

                if(!results[2].contains("1000") && !results[2].equals("0"))
                    log += (TrackerEditActivity.this.getString(R.string.error_2)) + "\n";

                if(!results[3].contains("1000") && !results[3].equals("0"))
                    log += (TrackerEditActivity.this.getString(R.string.error_3)) + "\n";

                if(!results[4].contains("1000") && !results[4].equals("0"))
                    log += (TrackerEditActivity.this.getString(R.string.error_4)) + "\n";

                if(!results[5].contains("1000") && !results[5].equals("0"))
                    log += (TrackerEditActivity.this.getString(R.string.error_5)) + "\n";

                if(!results[6].contains("1000") && !results[6].equals("0"))
                    log += (TrackerEditActivity.this.getString(R.string.error_6)) + "\n";

                if(!results[7].contains("1000") && !results[7].equals("0"))
                    log += (TrackerEditActivity.this.getString(R.string.error_7)) + "\n";

                if(!results[8].contains("1000") && !results[8].equals("0"))
                    log += (TrackerEditActivity.this.getString(R.string.error_8)) + "\n";

                if(!results[9].contains("1000") && !results[9].equals("0"))
                    log += (TrackerEditActivity.this.getString(R.string.error_9)) + "\n";

                if(!results[10].contains("1000") && !results[10].equals("0"))
                    log += (TrackerEditActivity.this.getString(R.string.error_10)) + "\n";

                // For the retranslator, the numeric "result" of the first JSON object is turned
                // into readable text by Commons.getTparamError. If parsing fails, only the label
                // is added.
                if(!results[11].contains("1000") && !results[11].equals("0")) {
                    log += (TrackerEditActivity.this.getString(R.string.error_11));
                    try {
                        JSONArray array = new JSONArray(results[11]);
                        int value = array.getJSONObject(0).getInt("result");
                        log += " - " + Commons.getTparamError(context, value);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    log += "\n";
                }

                if (!results[12].contains("1000") && !results[12].equals("0"))
                    log += (TrackerEditActivity.this.getString(R.string.login_server_hint)) + "\n";

                if(!results[13].contains("1000") && !results[13].equals("0"))
                    log += (TrackerEditActivity.this.getString(R.string.memo_sim_hint)) + "\n";

                // Starts as true, so any path that leaves it unchanged reports an error to the
                // listener.
                boolean isError = true;

                // Errors go to a dialog only while the activity is not finishing. If it is
                // finishing, the else branch runs; no result is set, and isError becomes true when
                // the log is non-empty.
                if(log.length() > 0 && !isFinishing()) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(TrackerEditActivity.this);
                    builder.setTitle(getString(R.string.error));
                    builder.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material);
                    builder.setMessage(TrackerEditActivity.this.getString(R.string.error_title) + "\n" + log + "\n" + getString(R.string.error_footer));
                    builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                    });
                    builder.create().show();
                } else {
                    if(!isFinishing()) {
                        Intent returnIntent = new Intent();
                        // Returns the whole edited tracker as Gson JSON under "data", overriding
                        // the RESULT_CANCELED set in onCreate.
                        returnIntent.putExtra("data", new Gson().toJson(tracker));
                        setResult(RESULT_OK, returnIntent);
                    }
                    isError = log.length() > 0;
                }
                // The listener is told 1 for any reported failure and 0 when every sent request
                // succeeded or nothing was sent.
                if(listener != null)
                    listener.onDataSaved(isError ? 1 : 0);
            });
        }

        /**
         * Builds a comma-separated IMEI list of the old group's members, excluding this device.
         * For example, group 5 holding "A", "B" and this device gives "A,B"; a group with only
         * this device gives "".
         */
        private String getOldImeiList(int oldGroupId) {
            String list = "";
            if(this.list != null) {
                for (Commons.DeviceInfo info : this.list) {
                    if (info.getGroupId() == oldGroupId && !info.getImei().equals(imei)) {
                        if (list.length() > 0)
                            list += ",";
                        list += info.getImei();
                    }
                }
            }
            return list;
        }

        /**
         * Builds a comma-separated list of the new group's current members with this device's IMEI
         * appended. For example, "C" gives "C,this-imei", and an empty group gives "this-imei".
         */
        private String getNewImeiList(int groupId){
            String list = "";
            if(this.list != null) {
                for (Commons.DeviceInfo info : this.list) {
                    // This device's stored entry still has its old group id, which differs from
                    // groupId, so the device is not listed twice.
                    if (info.getGroupId() == groupId) {
                        if (list.length() > 0)
                            list += ",";
                        list += info.getImei();
                    }
                }
            }
            if(list.length() != 0)
                list += ",";
            list += imei;
            return list;
        }

        /**
         * Collects the distinct non-zero group ids of devices whose owner equals the mydevice
         * string, as GROUP Tracker items. Each group name falls back to the id as text when empty.
         */
        private ArrayList<Tracker> getGroupName(){
            LinkedHashMap<Integer, String> groups = new LinkedHashMap<>();
            ArrayList<Tracker> groupList = new ArrayList<>();
            for (Commons.DeviceInfo info : list) {
                if(info.GetUsername().equals(getString(R.string.mydevice))) {
                    if (info.getGroupId() != 0)
                        groups.put(info.getGroupId(), info.getGroupName().length() != 0 ? info.getGroupName() : String.valueOf(info.getGroupId()));
                }
            }

            for(int id: groups.keySet()){
                Tracker item = new Tracker();
                item.setId(id);
                item.setTrackName(groups.get(id));
                item.setItemType(Tracker.ItemType.GROUP);
                groupList.add(item);
            }
            return groupList;
        }

    }

    /**
     * Creates the tab fragments on demand and keeps them in an array so the activity can reach
     * them by position. The layout depends on the platform: only an empty platform or the main
     * domain has the Friends page at 2, which shifts the later pages one place to the right.
     */
    private class TrackerPagerAdapter extends FragmentPagerAdapter {

        /**
         * Sized from COUNT_PAGER_FRAGMENT when the adapter is built, so positions beyond the count
         * at that moment have no slot.
         */
        private Fragment[] fragments = new Fragment[COUNT_PAGER_FRAGMENT];

        public TrackerPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * The pager calls this only when it needs a new fragment for a position. The slot is
         * filled at that point, and the returned fragment is the one just stored.
         */
        @Override
        public Fragment getItem(int position) {

            if(WebApi.getMonitoringPlatform(TrackerEditActivity.this, "").equals("") ||
                    WebApi.equalMainDomain(WebApi.getMonitoringPlatform(TrackerEditActivity.this, ""))) {

                switch (position) {
                    case 0:
                        fragments[0] = TrackerMainFragment.newInstance(imei);
                        break;
                    case 1:
                        fragments[1] = TrackerSettingsFragment.newInstance(imei);
                        break;
                    case 2:
                        fragments[2] = TrackerFriendFragment.newInstance(imei);
                        break;
                    case 3:
                        fragments[3] = TrackerLinkFragment.newInstance(imei, 0);
                        break;
                    case 4:
                        fragments[4] = AvailableParamsFragment.newInstance(imei);
                        break;
                    case 5:
                        fragments[5] = ParamsFragment.newInstance(imei);
                        break;
                    case 6:
                        fragments[6] = NotifyFragment.newInstance(imei);
                        break;
                    case 7:
                        fragments[7] = TarrFragment.newInstance(imei);
                        break;
                    case 8:
                        fragments[8] = OdometrFragment.newInstance(imei);
                        break;
                    case 9:
                        fragments[9] = RttConfFragment.newInstance(imei);
                        break;
                    case 10:
                        fragments[10] = RttComFragment.newInstance(imei);
                        break;
                }

            } else {

                // Same pages without Friends, so each later page sits one position lower than in
                // the main-domain layout.
                switch (position) {
                    case 0:
                        fragments[0] = TrackerMainFragment.newInstance(imei);
                        break;
                    case 1:
                        fragments[1] = TrackerSettingsFragment.newInstance(imei);
                        break;
                    case 2:
                        fragments[2] = TrackerLinkFragment.newInstance(imei, 0);
                        break;
                    case 3:
                        fragments[3] = AvailableParamsFragment.newInstance(imei);
                        break;
                    case 4:
                        fragments[4] = ParamsFragment.newInstance(imei);
                        break;
                    case 5:
                        fragments[5] = NotifyFragment.newInstance(imei);
                        break;
                    case 6:
                        fragments[6] = TarrFragment.newInstance(imei);
                        break;
                    case 7:
                        fragments[7] = OdometrFragment.newInstance(imei);
                        break;
                    case 8:
                        fragments[8] = RttConfFragment.newInstance(imei);
                        break;
                    case 9:
                        fragments[9] = RttComFragment.newInstance(imei);
                        break;
                }

            }
            return fragments[position];
        }

        /**
         * Returns the fragment last created for a position, or null if getItem has not produced it
         * on this adapter instance.
         */
        public Fragment getFragment(int pos) {
            return fragments[pos];
        }

        /**
         * Titles follow the same two layouts as getItem; positions outside the switch get an empty
         * title.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            if(WebApi.getMonitoringPlatform(TrackerEditActivity.this, "").equals("") ||
                    WebApi.equalMainDomain(WebApi.getMonitoringPlatform(TrackerEditActivity.this, ""))) {
                switch (position) {
                    case 0:
                        return getResources().getString(R.string.tracker_main);
                    case 1:
                        return getResources().getString(R.string.tracker_settings);
                    case 2:
                        return getResources().getString(R.string.tracker_friends);
                    case 3:
                        return getResources().getString(R.string.device_link);
                    case 4:
                        return getResources().getString(R.string.device_avail);
                    case 5:
                        return getResources().getString(R.string.device_settings);
                    case 6:
                        return getResources().getString(R.string.device_notification);
                    case 7:
                        return getResources().getString(R.string.device_tarr);
                    case 8:
                        return getResources().getString(R.string.device_odometr);
                    case 9:
                        return getResources().getString(R.string.device_rtt_conf);
                    case 10:
                        return getResources().getString(R.string.device_rtt_com);
                }
            } else {
                switch (position) {
                    case 0:
                        return getResources().getString(R.string.tracker_main);
                    case 1:
                        return getResources().getString(R.string.tracker_settings);
                    case 2:
                        return getResources().getString(R.string.device_link);
                    case 3:
                        return getResources().getString(R.string.device_avail);
                    case 4:
                        return getResources().getString(R.string.device_settings);
                    case 5:
                        return getResources().getString(R.string.device_notification);
                    case 6:
                        return getResources().getString(R.string.device_tarr);
                    case 7:
                        return getResources().getString(R.string.device_odometr);
                    case 8:
                        return getResources().getString(R.string.device_rtt_conf);
                    case 9:
                        return getResources().getString(R.string.device_rtt_com);
                }
            }
            return "";
        }

        @Override
        public int getCount() {
            return COUNT_PAGER_FRAGMENT;
        }
    }

    /**
     * Opens the tariff screen only after four checks pass in order. If login and password are both
     * empty, it shows a toast; a login containing "*" or a nonzero "apppass" shows an alert; and a
     * non-main platform silently does nothing.
     */
    private View.OnClickListener tarrifButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(preferences.getString("pref_lgt_login", "").equals("") && preferences.getString("pref_lgt_passwd", "").equals("")){
                CustomTools.ShowToast(TrackerEditActivity.this, getString(R.string.adddevice_answ_1003));
                return;
            }

            if(!preferences.getString("pref_lgt_login", "").equals("") && preferences.getString("pref_lgt_login", "").contains("*")) {
                Commons.showAlertDialog(TrackerEditActivity.this, getString(R.string.option_not_available));
                return;
            }

            if(preferences.getInt("apppass", 0) != 0) {
                Commons.showAlertDialog(TrackerEditActivity.this, getString(R.string.option_not_available1));
                return;
            }

            if(!WebApi.getMonitoringPlatform(TrackerEditActivity.this, "").equals("") &&
                    !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(TrackerEditActivity.this, ""))) {
                return;
            }

            Intent myIntent = new Intent(TrackerEditActivity.this, TariffChangeActivity.class);
            startActivity(myIntent);
        }
    };

    /**
     * Exposed so a fragment can attach the same tariff handler to its own button.
     */
    public View.OnClickListener getTarrifButtonClickListener() {
        return tarrifButtonClickListener;
    }

    /**
     * Standalone worker for one device parameter: it sends a single updateDeviceParam request and
     * hands the raw reply to the listener on the main thread. Being static, it holds no reference
     * to the activity.
     */
    public static class SetDeviceParamTask extends Thread {

        private String imei;
        private String param;
        private String value;
        private String lang;
        private Context context;
        private OnRequestComplete listener;

        public SetDeviceParamTask(Context context, String imei, String param, String value, String lang, OnRequestComplete listener){
            this.listener = listener;
            this.imei = imei;
            this.param = param;
            this.value = value;
            this.lang = lang;
            this.context = context;
        }

        @Override
        public void run() {
            super.run();
            Logger.i("SetDeviceParamTask", "Set device param for imei: " + imei + " param: " + param + " value = " + value, true);

            String result = Commons.updateDeviceParam(context, imei, param, value, lang);
            // The reply is delivered on the main looper, so the listener may update views; a null
            // listener just drops the result.
            new Handler(Looper.getMainLooper()).post(() -> {
                Logger.i("SetDeviceParamTask", "Task completed. Result: " + result, true);
                if(listener != null)
                    listener.onComplete(result);
            });
        }
    }

    /**
     * Receives the raw server reply string from SetDeviceParamTask.
     */
    public interface OnRequestComplete {
        public void onComplete(String result);
    }

    /**
     * Receives 0 when a save finished without reported errors and 1 otherwise; it is not called
     * when saveData stops early for lack of a network.
     */
    interface OnDataSaveListener {
        public void onDataSaved(int status);
    }
}
