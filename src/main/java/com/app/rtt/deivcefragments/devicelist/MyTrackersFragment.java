package com.app.rtt.deivcefragments.devicelist;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.deivcefragments.AddTrackerActivity;
import com.app.rtt.deivcefragments.GroupEditActivity;
import com.app.rtt.deivcefragments.SmsCollection;
import com.app.rtt.deivcefragments.Tracker;
import com.app.rtt.deivcefragments.TrackerEditActivity;
import com.app.rtt.deivcefragments.TrackerLinkFragment;
import com.app.rtt.deivcefragments.TrackerMainFragment;
import com.app.rtt.payments.PaymentActivity;
import com.app.rtt.settings.DeviceActivity;
import com.app.rtt.settings.TarifParams;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.MarkerFactory;
import com.app.rtt.viewer.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.customtools.CustomTools;
import com.lib.customtools.WebApi;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must be a DeviceActivity: view creation, the click handlers and the background
 * tasks cast getActivity() to it to read the selection list, the tracker limit and the current
 * selection count.
 */
public class MyTrackersFragment extends Fragment {

    /**
     * View type codes returned by getItemViewType. onCreateViewHolder and onBindViewHolder test
     * only for GROUP_HOLDER, so any other value is treated as an item row.
     */
    public static final int GROUP_HOLDER = 1;
    public static final int ITEM_HOLDER = 2;

    /**
     * Log tag passed to every CustomTools.haveNetworkConnection call in this fragment.
     */
    private final String Tag = "TrackerMode";

    private View mView;
    private ImageButton addButton;
    private ImageButton updateButton;
    private Button groupButton;
    private ImageButton sortButton;
    private RecyclerView recyclerView;
    private LinearLayout noitemLayout;
    /**
     * True while the sort panel is open and the list has been shrunk; sortButton toggles it and
     * saveButton closes the panel and resets it.
     */
    private boolean isFilterShown = false;

    private RadioGroup radioGroup;
    private RadioButton createRadioButton;
    private RadioButton nameRadioButton;
    private RadioButton modelRadioButton;
    private RadioButton imeiRadioButton;
    private RadioButton iconRadioButton;
    private RadioButton activeRadioButton;
    private CheckBox upCheck;
    private CheckBox downCheck;
    private ImageButton saveButton;
    private ProgressBar progressBar;

    /**
     * List height captured just before the sort panel opens, so closing the panel can animate back
     * to it; it stays 0 until the panel is first opened.
     */
    private int recycleHeight = 0;

    private TrackerListAdapter trackerListAdapter;
    /**
     * Rows the adapter binds, headers and items mixed. Collapsing a group removes that group's
     * item rows from this list only.
     */
    private ArrayList<Tracker> trackers;
    /**
     * Every row built by createTrakersList, holding the same Tracker objects as trackers right
     * after a rebuild. Expanding a group reinserts items from here, and check state is mirrored
     * here so collapsed items keep it.
     */
    private ArrayList<Tracker> loadedTrackers;
    /**
     * SMS command collections stored per login. loadSmsCommands puts a placeholder entry at index
     * 0, which the SmsAdapter click handler removes again before saving.
     */
    private ArrayList<SmsCollection> smsCollections;
    private RelativeLayout buttonLayout;
    private SharedPreferences preferences;
    private TarifParams tarifParams;
    private MarkerFactory markerFactory;

    private String userName;
    /**
     * Tariff code from the "tarid" preference, default 4. Codes 4 and 5 drop user-defined group
     * headers from the own-device list and block the group settings menu.
     */
    private int userTariff = 4;
    private RecyclerView smsRecyclerView;
    private String lang = "ru";
    private CardView smsSheet;
    private BottomSheetBehavior<CardView> smsSheetBehavior;
    /**
     * Working copy of the device records. Launchers and tasks change entries in place, then
     * rebuild the rows from it and push it back to the view model with setLocalDevices.
     */
    private ArrayList<Commons.DeviceInfo> deviceInfo;

    /**
     * 0 lists devices whose owner user name equals the R.string.mydevice text and enables the
     * management actions; any other value lists the remaining devices. Set from the "position"
     * argument.
     */
    private int fragmentType = 0;
    /**
     * Hide codes of the devices selected for the map, taken from
     * DeviceActivity.getSelectedTrackers(); getSelected joins it into the "checked_items"
     * preference after each change.
     */
    private ArrayList<String> selectedTrackers;
    private DeviceListViewModel deviceListViewModel;
    private TrackerTelemetryViewModel telemetryViewModel;
    /**
     * Data version of the last state rendered into the list. It starts at -1, so the first state
     * that carries any other version is rendered.
     */
    private long renderedDataVersion = -1L;
    private int GROUP_EDIT_REQUEST = 100;
    private int TRACKER_ATIVITY_REQUEST = 101;
    private int ADD_TRACKER_REQUEST = 102;
    /**
     * IMEI returned by AddTrackerActivity. After the next rebuild selectPendingTracker selects
     * that device if the limit allows, then clears this field.
     */
    private String pendingAddedImei;

    /**
     * Each of these holds the thread most recently started for its action; a new start replaces
     * the reference.
     */
    private EnableTrackerTask enableTrackerTask;
    private PayTrackerTask payTrackerTask;
    private TrackerVisibilityTask visibilityTask;

    public MyTrackersFragment() {
        super();
    }

    /**
     * Stores the mode index under "position"; onCreateView reads it into fragmentType, so 0 gives
     * the own-device list.
     */
    public static MyTrackersFragment newInstance(int position) {
        MyTrackersFragment fragment = new MyTrackersFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);

        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Applies a group edit locally. The result carries the old and new group ids, a
     * comma-separated IMEI list and the group name. deviceInfo is patched without a server call
     * before the list is rebuilt and pushed to the view model.
     */
    private final ActivityResultLauncher<Intent> GroupEditRequestLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    if(result.getData() != null) {
                        if(result.getData().getExtras() != null) {
                            int oldid = result.getData().getExtras().getInt("oldid");
                            int id = result.getData().getExtras().getInt("newid");
                            String imeiList = result.getData().getExtras().getString("imei");
                            String name = result.getData().getExtras().getString("name");
                            // Example: "111,222" splits into {"111","222"}; membership below is an
                            // exact string match against each device IMEI.
                            String[] imeiArray = imeiList.split(",");

                            for(Commons.DeviceInfo info: deviceInfo){
                                // Same id means the group was edited in place. With id 5 and list
                                // {"111"}, a device "111" in group 5 or ungrouped joins group 5,
                                // and any other device in group 5 or in group 0 is set to group 0
                                // with an empty name, so removing an IMEI from the list ungroups
                                // that device.
                                if(oldid == id){
                                    if(info.getGroupId() == oldid || info.getGroupId() == 0) {
                                        boolean isDevice = false;
                                        for(String i : imeiArray){
                                            if(info.getImei().equals(i))
                                                isDevice = true;
                                        }
                                        if(isDevice){
                                            info.setGroupName(name);
                                            info.setGroupId(id);
                                        }
                                        else{
                                            info.setGroupId(0);
                                            info.setGroupName("");
                                        }
                                    }
                                }
                                else {
                                    // Different ids: only listed devices that are still in the old
                                    // group move to the new id and name; unlisted members of the
                                    // old group keep the old id.
                                    if (info.getGroupId() == oldid)
                                        for (String i : imeiArray)
                                            if (info.getImei().equals(i)) {
                                                info.setGroupName(name);
                                                info.setGroupId(id);
                                            }
                                }

                            }

                            updateAllData();
                        }
                    }
                }
            }
    );

    /**
     * Applies the result of TrackerEditActivity. The "data" extra is a Gson-serialised Tracker
     * whose name, model, parent id and icon are copied onto the device record with the same IMEI.
     */
    private final ActivityResultLauncher<Intent> TrackerActivityRequestLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    if(result.getData() != null) {
                        String json = result.getData().getExtras().getString("data");
                        Gson gson = new Gson();
                        // When Gson yields null the patch is skipped, but the rebuild and
                        // telemetry refresh below still run for any OK result.
                        Tracker t = gson.fromJson(json, Tracker.class);
                        if(t != null){
                            // The loop variable shadows the field only inside the loop body; the
                            // expression after the colon still refers to the deviceInfo field.
                            for(Commons.DeviceInfo deviceInfo: deviceInfo)
                                if(deviceInfo.getImei().equals(t.getImei())){
                                    deviceInfo.SetDeviceName(t.getTrackName());
                                    deviceInfo.SetModel(t.getModel());
                                    deviceInfo.setGroupId(t.getParentId());
                                    deviceInfo.setIcon(t.getIconId());

                                    // The group name is taken from the headers that getDeviceGroup
                                    // builds from the current deviceInfo; when no header has the
                                    // new parent id, the record keeps its previous group name.
                                    for(Tracker g : getDeviceGroup())
                                        if(g.getId() == t.getParentId()) {
                                            deviceInfo.setGroupName(g.getTrackName());
                                            break;
                                        }
                                }

                        }
                    }
                    updateAllData();
                    telemetryViewModel.refresh(true);
                }
            }
    );

    /**
     * Only records the new IMEI and asks the view model to reload. The selection itself happens in
     * renderDeviceListState once a state with a new data version arrives.
     */
    private final ActivityResultLauncher<Intent> AddTrackerRequestLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    if (result.getData() != null && result.getData().getExtras() != null &&
                            result.getData().getExtras().containsKey("imei")) {
                        pendingAddedImei = result.getData().getExtras().getString("imei");
                    }
                    deviceListViewModel.refresh();
                }
            }
    );

    /**
     * Setup order matters here: the view models and the saved sort checks must be in place before
     * createTrakersList and sortTracker run, and the adapter is created after the first build
     * because the build never touches it.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.mytrackers_fragment_layout, container, false);
        addButton = mView.findViewById(R.id.add_button);
        updateButton = mView.findViewById(com.lorvito.updater.R.id.update_button);
        groupButton = mView.findViewById(R.id.group_button);
        sortButton = mView.findViewById(R.id.sort_button);
        recyclerView = mView.findViewById(R.id.device_recycleview);
        noitemLayout = mView.findViewById(R.id.no_item_layout);
        radioGroup = mView.findViewById(R.id.radio_group);
        createRadioButton = mView.findViewById(R.id.create_radio);
        nameRadioButton = mView.findViewById(R.id.name_radio);
        modelRadioButton = mView.findViewById(R.id.model_radio);
        imeiRadioButton = mView.findViewById(R.id.imei_radio);
        iconRadioButton = mView.findViewById(R.id.icon_radio);
        activeRadioButton = mView.findViewById(R.id.active_radio);
        saveButton = mView.findViewById(R.id.save_button);
        upCheck = mView.findViewById(R.id.sort_up_check);
        downCheck = mView.findViewById(R.id.sort_down_check);
        progressBar = mView.findViewById(R.id.progressBar2);
        buttonLayout = mView.findViewById(R.id.buttons_layout);
        smsRecyclerView = mView.findViewById(R.id.sms_recycle);
        // The SMS sheet starts hidden; onBackPressed and the assign button treat STATE_HIDDEN as
        // "closed".
        smsRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        smsSheet = mView.findViewById(R.id.sms_bottom_sheet);
        smsSheetBehavior = BottomSheetBehavior.from(smsSheet);
        smsSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
        tarifParams = new TarifParams(requireContext());
        // Both view models are scoped to the activity, so every list fragment in DeviceActivity
        // shares the same device list and telemetry state.
        deviceListViewModel = new ViewModelProvider(requireActivity()).get(DeviceListViewModel.class);
        telemetryViewModel = new ViewModelProvider(requireActivity()).get(TrackerTelemetryViewModel.class);
        userName = preferences.getString("pref_lgt_login", "");
        userTariff = preferences.getInt("tarid", 4);
        Bundle args = getArguments();
        if (args != null)
            fragmentType = args.getInt("position");
        markerFactory = new MarkerFactory(requireContext());
        // Selection edits made here go into this list, which getSelected later serialises.
        selectedTrackers = ((DeviceActivity)getActivity()).getSelectedTrackers();
        progressBar.setVisibility(View.GONE);
        lang = Commons.getCurrentLocale(requireContext());

        // Seeded from the current LiveData value so rows exist before the first observed emission;
        // renderDeviceListState later replaces the contents when the data version changes.
        deviceInfo = new ArrayList<>();
        DeviceListViewModel.State deviceState = deviceListViewModel.getState().getValue();
        if (deviceState != null) {
            deviceInfo.addAll(deviceState.getDevices());
        }

        // Only mode 1 sorts the raw records by IMEI with UserUpComp and hides the top button bar;
        // sortTracker never reorders rows in this mode, so this IMEI order is the one shown.
        if(fragmentType == 1) {
            Collections.sort(deviceInfo, new UserUpComp());
            buttonLayout.setVisibility(View.GONE);
        }

        trackers = new ArrayList<>();
        loadedTrackers = new ArrayList<>();

        // Restores the saved sort key 0 to 5 into the radio group; any other stored value leaves
        // no radio checked, and saving then maps back to 0.
        int pref = preferences.getInt("device_sort", 0);

        switch (pref){
            case 0: {
                createRadioButton.setChecked(true);
                break;
            }
            case 1: {
                nameRadioButton.setChecked(true);
                break;
            }
            case 2: {
                modelRadioButton.setChecked(true);
                break;
            }
            case 3: {
                imeiRadioButton.setChecked(true);
                break;
            }
            case 4: {
                iconRadioButton.setChecked(true);
                break;
            }
            case 5: {
                activeRadioButton.setChecked(true);
                break;
            }
        }

        // 0 means ascending (upCheck); any other value means descending. The default 1 gives
        // descending order on first run.
        int upDown  = preferences.getInt("device_sort_up", 1);
        if(upDown == 0){
            upCheck.setChecked(true);
            downCheck.setChecked(false);
        }
        else {
            upCheck.setChecked(false);
            downCheck.setChecked(true);
        }

        // The two check boxes behave as a radio pair: clicking either one forces itself checked
        // and the other unchecked, so exactly one stays checked.
        upCheck.setOnClickListener(v -> {
            upCheck.setChecked(true);
            downCheck.setChecked(false);
        });

        downCheck.setOnClickListener(v -> {
            upCheck.setChecked(false);
            downCheck.setChecked(true);
        });

        // Saves the sort choice, re-sorts the existing rows without rebuilding, and closes the
        // panel by animating the list back to recycleHeight.
        saveButton.setOnClickListener(v -> {
            int id = radioGroup.getCheckedRadioButtonId();
            int pref_ = 0;
            // An unrecognised checked id leaves pref_ at 0, the creation-date sort.
            switch(id){
                case R.id.create_radio:{
                    pref_ = 0;
                    break;
                }
                case R.id.name_radio:{
                    pref_ = 1;
                    break;
                }
                case R.id.model_radio:{
                    pref_ = 2;
                    break;
                }
                case R.id.imei_radio:{
                    pref_ = 3;
                    break;
                }
                case R.id.icon_radio:{
                    pref_ = 4;
                    break;
                }
                case R.id.active_radio:{
                    pref_ = 5;
                    break;
                }
            }
            // commit writes synchronously, so the values are stored before sortTracker runs.
            preferences.edit().putInt("device_sort", pref_).commit();

            int upDown_ = downCheck.isChecked() ? 1 : 0;

            preferences.edit().putInt("device_sort_up", upDown_).commit();

            sortTracker(pref_);

            trackerListAdapter.notifyDataSetChanged();
            slideView(recyclerView, recyclerView.getHeight(), recycleHeight);
            // The 400 ms delay outlasts slideView's 300 ms animation; only then is the list
            // anchored below the button bar again. With one row or none (at most the default
            // header) the empty-state layout is shown.
            new Handler().postDelayed(() -> {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
                params.addRule(RelativeLayout.BELOW, R.id.buttons_layout);
                recyclerView.setLayoutParams(params);
                if(trackers.size() <= 1)
                    noitemLayout.setVisibility(View.VISIBLE);
            }, 400);
            isFilterShown = false;
        });

        // Builds the rows from the seeded deviceInfo using the saved sort key; the direction comes
        // from the check boxes restored just above.
        createTrakersList(pref);

        trackerListAdapter = new TrackerListAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(trackerListAdapter);

        // Own-device mode hides the empty-state layout only when more than the default header
        // exists; the other mode always hides it here.
        if(fragmentType == 0 && trackers.size() > 1)
            noitemLayout.setVisibility(View.GONE);
        else if(fragmentType != 0)
            noitemLayout.setVisibility(View.GONE);

        // Opening drops the BELOW rule and shrinks the list to height / 2.5, e.g. 1000 px becomes
        // 400 px, leaving room for the sort panel. Closing animates back to the saved height.
        sortButton.setOnClickListener(v -> {
            if(!isFilterShown) {
                recycleHeight = recyclerView.getHeight();
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
                params.removeRule(RelativeLayout.BELOW);
                recyclerView.setLayoutParams(params);
                slideView(recyclerView, recyclerView.getHeight(), (int) (recyclerView.getHeight() / 2.5));
                isFilterShown = true;
                noitemLayout.setVisibility(View.GONE);
            }
            else {
                slideView(recyclerView, recyclerView.getHeight(), recycleHeight);
                // Restoring the BELOW rule waits 400 ms, past the 300 ms animation.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
                        params.addRule(RelativeLayout.BELOW, R.id.buttons_layout);
                        recyclerView.setLayoutParams(params);
                    }
                }, 400);

                isFilterShown = false;
                // A second delayed task shows the empty-state layout when only the default header
                // or nothing is listed.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(trackers.size() <= 1) {
                            noitemLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }, 400);
            }
        });

        // Reload needs both a stored login and a stored password; it refreshes the device list and
        // forces a telemetry refresh.
        updateButton.setOnClickListener(v -> {
            if (!preferences.getString("pref_lgt_login", "").equals("") && !preferences.getString("pref_lgt_passwd", "").equals("")) {
                if (!CustomTools.haveNetworkConnection(requireContext(), Tag)) {
                    CustomTools.ShowToast(requireContext(), getString(R.string.no_internet));
                } else {
                    deviceListViewModel.refresh();
                    telemetryViewModel.refresh(true);
                }
            }
        });

        // Guards run in order: missing login or password, a login containing "*", a non-zero
        // "apppass" value, then no network. Only when all pass does AddTrackerActivity start.
        addButton.setOnClickListener(v -> {
            if (preferences.getString("pref_lgt_login", "").equals("") || preferences.getString("pref_lgt_passwd", "").equals("")) {
                Commons.showAlertDialog(getActivity(), getString(R.string.adddevice_answ_1003));
                return;
            }

            if (!preferences.getString("pref_lgt_login", "").equals("") && preferences.getString("pref_lgt_login", "").contains("*")) {
                Commons.showAlertDialog(getActivity(), getString(R.string.option_not_available));
                return;
            }

            if (preferences.getInt("apppass", 0) != 0) {
                Commons.showAlertDialog(getActivity(), getString(R.string.option_not_available1));
                return;
            }

            if (!CustomTools.haveNetworkConnection(requireContext(), Tag)) {
                CustomTools.ShowToast(requireContext(), getString(R.string.no_internet) + " " + getString(R.string.add_tracker_notadded));
                return;
            }

            Intent intent = new Intent(getActivity().getApplicationContext(), AddTrackerActivity.class);
            AddTrackerRequestLauncher.launch(intent);
        });

        // The initial server reload runs only for the own-device list with network and
        // credentials; the other fragment picks up the shared state through its observer.
        if (fragmentType == 0 && CustomTools.haveNetworkConnection(requireContext(), Tag) &&
                !preferences.getString("pref_lgt_login", "").isEmpty() &&
                !preferences.getString("pref_lgt_passwd", "").isEmpty()) {
            deviceListViewModel.refresh();
        }

        // When DeviceActivity carries a code, the matching tracker's editor opens at once.
        // startEditActivity searches the rows just built, so nothing opens if that device is not
        // listed.
        DeviceActivity deviceActivity = (DeviceActivity) requireActivity();
        if(deviceActivity != null) {
            if (deviceActivity.getCode().length() != 0) {
                startEditActivity(deviceActivity.getCode());
            }
        }

        return mView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both observers are bound to the view lifecycle. A device state may rebuild the whole
        // list; a telemetry state only rebinds every row with the "telemetry" payload, which goes
        // through the normal onBindViewHolder.
        deviceListViewModel.getState().observe(getViewLifecycleOwner(), this::renderDeviceListState);
        telemetryViewModel.getState().observe(getViewLifecycleOwner(), state -> {
            if (trackerListAdapter != null) {
                trackerListAdapter.notifyItemRangeChanged(0, trackerListAdapter.getItemCount(),
                        "telemetry");
            }
        });
    }

    /**
     * The progress bar follows every emission, but the rows are rebuilt only when the data version
     * differs from the last one rendered, so loading-flag changes alone keep expanded groups and
     * scroll position.
     */
    private void renderDeviceListState(DeviceListViewModel.State state) {
        if (state == null) {
            return;
        }
        if (progressBar != null) {
            progressBar.setVisibility(state.isLoading() ? View.VISIBLE : View.GONE);
        }
        if (state.getDataVersion() == renderedDataVersion) {
            return;
        }
        renderedDataVersion = state.getDataVersion();
        deviceInfo.clear();
        deviceInfo.addAll(state.getDevices());
        if (fragmentType == 1) {
            Collections.sort(deviceInfo, new UserUpComp());
        }

        int pref = preferences.getInt("device_sort", 0);
        // createTrakersList appends, so both lists must be cleared first.
        trackers.clear();
        loadedTrackers.clear();
        createTrakersList(pref);
        // Runs after the rebuild so the newly added device's row already exists.
        selectPendingTracker();
        trackerListAdapter.notifyDataSetChanged();
        if (noitemLayout != null) {
            // The empty-state layout shows only in own-device mode with at most the default
            // header.
            noitemLayout.setVisibility(trackers.size() <= 1 && fragmentType == 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Matches the remembered IMEI against the rows on screen and selects that device only while
     * the selection is below DeviceActivity's limit. The IMEI is cleared whether or not a row
     * matched, so it is used once.
     */
    private void selectPendingTracker() {
        if (pendingAddedImei == null || pendingAddedImei.isEmpty()) {
            return;
        }
        for (Tracker tracker : trackers) {
            if (!pendingAddedImei.equals(tracker.getImei())) {
                continue;
            }
            DeviceActivity activity = (DeviceActivity) getActivity();
            if (activity != null && selectedTrackers.size() < activity.getTrackerLimit()) {
                tracker.setShown(true);
                addSelected(tracker.getCode());
                // Written with apply (asynchronous), unlike the commit calls elsewhere in this
                // fragment.
                preferences.edit().putString("checked_items", getSelected()).apply();
            }
            break;
        }
        pendingAddedImei = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloaded on every resume so collections edited elsewhere appear in the SMS status text.
        loadSmsCommands();
    }

    /**
     * Reads collections stored under "sms_collection_" plus the login. Each call ends with exactly
     * one placeholder at index 0: a non-empty value is parsed into a fresh list, and an empty one
     * clears the old list before the placeholder is added.
     */
    private void loadSmsCommands(){
        String json = preferences.getString("sms_collection_" + preferences.getString("pref_lgt_login", ""), "");
        Gson gson = new Gson();
        if(json == null || json.length() == 0) {
            if(smsCollections != null)
                smsCollections.clear();
        }
        else {
            smsCollections = gson.fromJson(json, new TypeToken<ArrayList<SmsCollection>>(){}.getType());
        }
        // Covers no stored value on first use and a JSON "null" parsed to null.
        if(smsCollections == null)
            smsCollections = new ArrayList<>();
        SmsCollection def = new SmsCollection();
        def.setName(getString(R.string.sms_unselect_commands));
        smsCollections.add(0, def);
        // The adapter must already exist; onResume and the assign button both run after
        // onCreateView created it.
        trackerListAdapter.notifyDataSetChanged();
    }

    /**
     * Keeps codes unique in the selection.
     */
    private void addSelected(String code){
        if(!selectedTrackers.contains(code))
            selectedTrackers.add(code);
    }

    /**
     * Walks backwards so removing an element does not skip the next one; every equal entry is
     * removed.
     */
    private void removeSelected(String code){
        for(int i = selectedTrackers.size() - 1; i >= 0; i--)
            if(selectedTrackers.get(i).equals(code))
                selectedTrackers.remove(i);
    }

    /**
     * Joins the selected codes with ";", e.g. ["A","B"] gives "A;B" and an empty selection gives
     * "".
     */
    private String getSelected(){
        String sel = "";

        for(String s: selectedTrackers){
            if(sel.length() != 0)
                sel = sel + ";";

            sel = sel + s;
        }

        return sel;
    }

    /**
     * Interrupts a running group-clear thread when the fragment pauses; that thread's posted
     * handler also returns early once the fragment is no longer added.
     */
    @Override
    public void onPause() {
        super.onPause();

        if(groupUpdateTask != null)
            if(groupUpdateTask.isAlive())
                groupUpdateTask.interrupt();

    }

    /**
     * Appends rows to trackers: first the default header with id 0 and its items, then one header
     * per group from getDeviceGroup, each followed by its items. A header's shown flag is true
     * when any of its items is checked. The caller must clear both lists first; with no device
     * records nothing is added.
     */
    private void createTrakersList(int sortBy){
        if(deviceInfo == null || deviceInfo.size() == 0)
            return;

        List<Tracker> group = getDeviceGroup();

        Tracker tracker1 = new Tracker();
        tracker1.setItemType(Tracker.ItemType.GROUP);
        tracker1.setTrackName(getString(fragmentType == 0?R.string.device_default_group: R.string.device_default_group1));
        tracker1.setId(0);
        trackers.add(tracker1);
        boolean checked = addGroupItems(0);
        tracker1.setShown(checked);

        if(fragmentType == 0) {
            // With tariff 4 or 5 the own-device list gets no extra headers, and addGroupItems(0)
            // has already put every own device under the default header.
            if (userTariff != 4 && userTariff != 5)
                for (Tracker tracker : group) {
                    trackers.add(tracker);
                    tracker.setShown(addGroupItems(tracker.getId()));
                }
        }
        else {
            for (Tracker tracker : group) {
                trackers.add(tracker);
                tracker.setShown(addGroupItems(tracker.getId()));
            }
        }

        // A lone default header with the own-device label (no items) is dropped so the empty state
        // can show; the other mode's header uses a different string, so this test applies only
        // when both strings match.
        if(trackers.size() == 1 && trackers.get(0).getTrackName().equals(getString(R.string.device_default_group)))
            trackers.clear();

        // The snapshot is taken before sorting, and both lists are sorted the same way.
        loadedTrackers.addAll(trackers);
        sortTracker(sortBy);

        if(loadedTrackers != null && loadedTrackers.size() != 0)
            if(noitemLayout != null)
                if(getActivity() != null)
                    if(!getActivity().isFinishing())
                        noitemLayout.setVisibility(View.GONE);

    }

    /**
     * Reorders only in own-device mode. The direction is read from upCheck's current state, not
     * from the preference, so the check boxes must be restored before the first call.
     */
    private void sortTracker(int sortBy){
        if(fragmentType == 0) {
            switch (sortBy) {
                case 0: {
                    boolean isUp = upCheck.isChecked();
                    if (isUp) {
                        Collections.sort(trackers, new DateUpComp());
                        Collections.sort(loadedTrackers, new DateUpComp());
                    } else {
                        Collections.sort(trackers, new DateDownComp());
                        Collections.sort(loadedTrackers, new DateDownComp());
                    }
                    break;
                }
                case 1: {
                    boolean isUp = upCheck.isChecked();
                    if (isUp) {
                        Collections.sort(trackers, new NameUpComp());
                        Collections.sort(loadedTrackers, new NameUpComp());
                    } else {
                        Collections.sort(trackers, new NameDownComp());
                        Collections.sort(loadedTrackers, new NameDownComp());
                    }
                    break;
                }
                case 2: {
                    boolean isUp = upCheck.isChecked();
                    if (isUp) {
                        Collections.sort(trackers, new ModelUpComp());
                        Collections.sort(loadedTrackers, new ModelUpComp());
                    } else {
                        Collections.sort(trackers, new ModelDownComp());
                        Collections.sort(loadedTrackers, new ModelDownComp());
                    }
                    break;
                }
                case 3: {
                    boolean isUp = upCheck.isChecked();
                    if (isUp) {
                        Collections.sort(trackers, new ImeiUpComp());
                        Collections.sort(loadedTrackers, new ImeiUpComp());
                    } else {
                        Collections.sort(trackers, new ImeiDownComp());
                        Collections.sort(loadedTrackers, new ImeiDownComp());
                    }
                    break;
                }
                case 4: {
                    boolean isUp = upCheck.isChecked();
                    if (isUp) {
                        Collections.sort(trackers, new IconUpComp());
                        Collections.sort(loadedTrackers, new IconUpComp());
                    } else {
                        Collections.sort(trackers, new IconDownComp());
                        Collections.sort(loadedTrackers, new IconDownComp());
                    }
                    break;
                }
                case 5: {
                    boolean isUp = upCheck.isChecked();
                    if (isUp) {
                        Collections.sort(trackers, new ActiveUpComp());
                        Collections.sort(loadedTrackers, new ActiveUpComp());
                    } else {
                        Collections.sort(trackers, new ActiveDownComp());
                        Collections.sort(loadedTrackers, new ActiveDownComp());
                    }
                    break;
                }
            }
        }
    }

    /**
     * Orders records by IMEI ignoring case, but any pair involving user name "robot" compares
     * equal. Used only on the raw records in mode 1.
     */
    public static class UserUpComp implements Comparator<Commons.DeviceInfo> {
        @Override
        public int compare(Commons.DeviceInfo e1, Commons.DeviceInfo e2) {

            if(e1.GetUsername().equals("robot") || e2.GetUsername().equals("robot"))
                return 0;

            int rv = e1.getImei().compareToIgnoreCase(e2.getImei());

            return rv;
        }
    }

    public static class NameUpComp implements Comparator<Tracker> {
        @Override
        public int compare(Tracker e1, Tracker e2) {

            // Every Up/Down comparator below compares group rows, and items with different
            // parents, as equal. Only items under the same parent are really ordered. In both
            // directions an item with getTestDrive() == 1 is placed ahead of an item without it.
            if(e1.getItemType() == Tracker.ItemType.GROUP || e2.getItemType() == Tracker.ItemType.GROUP)
                return 0;

            if(e1.getParentId() != e2.getParentId())
                return 0;

            if(e1.getTestDrive() == 1 && e2.getTestDrive() != 1)
                return -1;

            if(e2.getTestDrive() == 1 && e1.getTestDrive() != 1)
                return 1;

            // compareToIgnoreCase on names, e.g. "alpha" before "Beta".
            int rv = e1.getTrackName().compareToIgnoreCase(e2.getTrackName());

            return rv;
        }
    }

    public static class NameDownComp implements Comparator<Tracker> {
        @Override
        public int compare(Tracker e1, Tracker e2) {

            if(e1.getItemType() == Tracker.ItemType.GROUP || e2.getItemType() == Tracker.ItemType.GROUP)
                return 0;

            if(e1.getParentId() != e2.getParentId())
                return 0;

            if(e1.getTestDrive() == 1 && e2.getTestDrive() != 1)
                return -1;

            if(e2.getTestDrive() == 1 && e1.getTestDrive() != 1)
                return 1;

            // Arguments swapped relative to NameUpComp to reverse the order.
            int rv = e2.getTrackName().compareToIgnoreCase(e1.getTrackName());

            return rv;
        }
    }

    public static class ModelUpComp implements Comparator<Tracker> {
        @Override
        public int compare(Tracker e1, Tracker e2) {

            if(e1.getItemType() == Tracker.ItemType.GROUP || e2.getItemType() == Tracker.ItemType.GROUP)
                return 0;

            if(e1.getParentId() != e2.getParentId())
                return 0;

            if(e1.getTestDrive() == 1 && e2.getTestDrive() != 1)
                return -1;

            if(e2.getTestDrive() == 1 && e1.getTestDrive() != 1)
                return 1;

            // Model text compared ignoring case.
            int rv = e1.getModel().compareToIgnoreCase(e2.getModel());

            return rv;
        }
    }

    public static class ModelDownComp implements Comparator<Tracker> {
        @Override
        public int compare(Tracker e1, Tracker e2) {

            if(e1.getItemType() == Tracker.ItemType.GROUP || e2.getItemType() == Tracker.ItemType.GROUP)
                return 0;

            if(e1.getParentId() != e2.getParentId())
                return 0;

            if(e1.getTestDrive() == 1 && e2.getTestDrive() != 1)
                return -1;

            if(e2.getTestDrive() == 1 && e1.getTestDrive() != 1)
                return 1;

            int rv = e2.getModel().compareToIgnoreCase(e1.getModel());

            return rv;
        }
    }

    public static class ImeiUpComp implements Comparator<Tracker> {
        @Override
        public int compare(Tracker e1, Tracker e2) {

            if(e1.getItemType() == Tracker.ItemType.GROUP || e2.getItemType() == Tracker.ItemType.GROUP)
                return 0;

            if(e1.getParentId() != e2.getParentId())
                return 0;

            if(e1.getTestDrive() == 1 && e2.getTestDrive() != 1)
                return -1;

            if(e2.getTestDrive() == 1 && e1.getTestDrive() != 1)
                return 1;

            // IMEIs compared as text, so "9" sorts after "10"; only equal-length IMEIs keep
            // numeric order.
            int rv = e1.getImei().compareToIgnoreCase(e2.getImei());

            return rv;
        }
    }

    public static class ImeiDownComp implements Comparator<Tracker> {
        @Override
        public int compare(Tracker e1, Tracker e2) {
            if(e1.getItemType() == Tracker.ItemType.GROUP || e2.getItemType() == Tracker.ItemType.GROUP)
                return 0;

            if(e1.getParentId() != e2.getParentId())
                return 0;

            if(e1.getTestDrive() == 1 && e2.getTestDrive() != 1)
                return -1;

            if(e2.getTestDrive() == 1 && e1.getTestDrive() != 1)
                return 1;

            int rv = e2.getImei().compareToIgnoreCase(e1.getImei());

            return rv;
        }
    }

    public static class IconUpComp implements Comparator<Tracker> {
        @Override
        public int compare(Tracker e1, Tracker e2) {
            if(e1.getItemType() == Tracker.ItemType.GROUP || e2.getItemType() == Tracker.ItemType.GROUP)
                return 0;

            if(e1.getParentId() != e2.getParentId())
                return 0;

            if(e1.getTestDrive() == 1 && e2.getTestDrive() != 1)
                return -1;

            if(e2.getTestDrive() == 1 && e1.getTestDrive() != 1)
                return 1;

            // Subtracting ids orders ascending, e.g. icon 3 vs 7 gives -4, so icon 3 comes first.
            int rv = e1.getIconId() - e2.getIconId();

            return rv;
        }
    }

    public static class IconDownComp implements Comparator<Tracker> {
        @Override
        public int compare(Tracker e1, Tracker e2) {
            if(e1.getItemType() == Tracker.ItemType.GROUP || e2.getItemType() == Tracker.ItemType.GROUP)
                return 0;

            if(e1.getParentId() != e2.getParentId())
                return 0;

            if(e1.getTestDrive() == 1 && e2.getTestDrive() != 1)
                return -1;

            if(e2.getTestDrive() == 1 && e1.getTestDrive() != 1)
                return 1;

            int rv = e2.getIconId() - e1.getIconId();

            return rv;
        }
    }

    public static class DateUpComp implements Comparator<Tracker> {
        @Override
        public int compare(Tracker e1, Tracker e2) {

            if(e1.getItemType() == Tracker.ItemType.GROUP || e2.getItemType() == Tracker.ItemType.GROUP)
                return 0;

            if(e1.getParentId() != e2.getParentId())
                return 0;

            if(e1.getTestDrive() == 1 && e2.getTestDrive() != 1)
                return -1;

            if(e2.getTestDrive() == 1 && e1.getTestDrive() != 1)
                return 1;

            // Dates are compared as text; for fixed-width year-first text such as the "yyyy-MM-dd
            // HH:mm:ss" form getDayCount parses, text order matches time order.
            int rv = e1.getDate().compareToIgnoreCase(e2.getDate());

            return rv;
        }
    }

    public static class DateDownComp implements Comparator<Tracker> {
        @Override
        public int compare(Tracker e1, Tracker e2) {

            if(e1.getItemType() == Tracker.ItemType.GROUP || e2.getItemType() == Tracker.ItemType.GROUP)
                return 0;

            if(e1.getParentId() != e2.getParentId())
                return 0;

            if(e1.getTestDrive() == 1 && e2.getTestDrive() != 1)
                return -1;

            if(e2.getTestDrive() == 1 && e1.getTestDrive() != 1)
                return 1;

            int rv = e2.getDate().compareToIgnoreCase(e1.getDate());

            return rv;
        }
    }

    public static class ActiveUpComp implements Comparator<Tracker> {
        @Override
        public int compare(Tracker e1, Tracker e2) {
            if(e1.getItemType() == Tracker.ItemType.GROUP || e2.getItemType() == Tracker.ItemType.GROUP)
                return 0;

            if(e1.getParentId() != e2.getParentId())
                return 0;

            if(e1.getTestDrive() == 1 && e2.getTestDrive() != 1)
                return -1;

            if(e2.getTestDrive() == 1 && e1.getTestDrive() != 1)
                return 1;

            // Boolean.compare puts false first, so disabled devices precede enabled ones;
            // ActiveDownComp swaps the arguments to put enabled devices first.
            int rv = Boolean.compare(e1.isEnable(), e2.isEnable());

            return rv;
        }
    }

    public static class ActiveDownComp implements Comparator<Tracker> {
        @Override
        public int compare(Tracker e1, Tracker e2) {

            if(e1.getItemType() == Tracker.ItemType.GROUP || e2.getItemType() == Tracker.ItemType.GROUP)
                return 0;

            if(e1.getParentId() != e2.getParentId())
                return 0;

            if(e1.getTestDrive() == 1 && e2.getTestDrive() != 1)
                return -1;

            if(e2.getTestDrive() == 1 && e1.getTestDrive() != 1)
                return 1;

            int rv = Boolean.compare(e2.isEnable(), e1.isEnable());

            return rv;
        }
    }

    /**
     * Adds an item row for each record that belongs under header id and reports whether any of
     * them is checked. Own-device mode keeps records whose user name equals R.string.mydevice and
     * the other mode keeps the rest.
     */
    private boolean addGroupItems(int id){
        boolean checked = false;
        for(Commons.DeviceInfo info: deviceInfo){
            // Outside tariffs 4 and 5 the record's group id must match the header id.
            if(userTariff != 4 && userTariff != 5) {
                if (fragmentType == 0) {
                    if (info.getGroupId() == id && (info.GetUsername().equals(getString(R.string.mydevice)))) {
                        setItem(id, info);
                        if (info.isChecked())
                            checked = true;
                    }
                } else {
                    if ((info.getGroupId() == id) && !(info.GetUsername().equals(getString(R.string.mydevice)))) {
                        setItem(id, info);
                        if (info.isChecked())
                            checked = true;
                    }
                }
            }
            else {
                // Tariff 4 or 5 in own-device mode ignores the record's group id, so every own
                // device lands under the header passed in, which is always 0 here.
                if (fragmentType == 0) {
                    if (info.GetUsername().equals(getString(R.string.mydevice))) {
                        setItem(id, info);
                        if (info.isChecked())
                            checked = true;
                    }
                }
                else {
                    // The other mode filters the same way under either tariff branch.
                    if ((info.getGroupId() == id) && !(info.GetUsername().equals(getString(R.string.mydevice)))) {
                        setItem(id, info);
                        if (info.isChecked())
                            checked = true;
                    }
                }
            }
        }

        return checked;
    }

    /**
     * Item rows always get id 0; headers carry their group id, and items point to their header
     * through parentId. The hide code becomes the row's code, which is the key used for selection
     * and for SMS assignment.
     */
    private void setItem(int groupId, Commons.DeviceInfo info){
        Tracker tracker = new Tracker();
        tracker.setId(0);
        tracker.setTrackName(info.GetDeviceName());
        tracker.setModel(info.GetModel());
        tracker.setImei(info.getImei());
        tracker.setCode(info.GetHideCode());
        tracker.setItemType(Tracker.ItemType.ITEM);
        tracker.setParentId(groupId);
        tracker.setIconId(info.getIcon());
        tracker.setShown(info.isChecked());
        tracker.setEnable(info.isEnable());
        tracker.setDate(info.getDate());
        tracker.setTestDrive(info.getTestDevice());
        tracker.setVisible(info.isVisible());
        tracker.setPhone(info.getPhone());
        tracker.setFriends(info.getFriends());
        trackers.add(tracker);
    }

    /**
     * Returns the name of the first collection that lists the code, or "-" when none does.
     */
    private String getCollection(String code){
        if(smsCollections == null || smsCollections.size() == 0)
            return "-";

        for(SmsCollection c: smsCollections)
            if(c.isTrackerAssigned(code)) {
                return c.getName();
            }

        return "-";
    }

    /**
     * Builds one header row per group in first-seen order. LinkedHashMap keeps each key's original
     * position when it is put again, but the label becomes the one from the last record seen for
     * that id.
     */
    private List<Tracker> getDeviceGroup(){
        LinkedHashMap<Integer, String> groups = new LinkedHashMap<>();
        List<Tracker> list = new ArrayList<>();
        int userGroupId = 1;

        for(Commons.DeviceInfo info: deviceInfo){
            if(fragmentType == 0) {
                // Own devices with a non-zero group id; an empty group name is labelled with its
                // id digits, e.g. group 7 becomes "7".
                if(info.GetUsername().equals(getString(R.string.mydevice)) && info.getGroupId() != 0)
                    groups.put(info.getGroupId(), info.getGroupName().length() != 0 ? info.getGroupName() : String.valueOf(info.getGroupId()));
                continue;
            }

            // friends' devices are grouped by owner user name
            if(!info.GetUsername().equals(getString(R.string.mydevice))) {
                // Assigns synthetic ids 1, 2, 3 in order of first appearance of each owner name
                // and rewrites the records' group ids to match, e.g. owners u1, u2, u1 get 1, 2,
                // 1. Records owned by "robot" get no header and keep their id.
                boolean found = false;
                for(Integer key: groups.keySet()) {
                    if(groups.get(key).equals(info.GetUsername())) {
                        info.setGroupId(key);
                        found = true;
                    }
                }
                if(!found && !info.GetUsername().equals("robot")) {
                    // An empty owner name is labelled with its id digits, so it never equals a
                    // later empty name; each such record gets its own header.
                    groups.put(userGroupId, info.GetUsername().length() != 0 ? info.GetUsername() : String.valueOf(userGroupId));
                    info.setGroupId(userGroupId);
                    userGroupId++;
                }
            }
        }

        for(Integer key: groups.keySet()) {
            Tracker tracker = new Tracker();
            tracker.setId(key);
            tracker.setTrackName(groups.get(key));
            tracker.setItemType(Tracker.ItemType.GROUP);
            list.add(tracker);
        }

        return list;
    }

    /**
     * Rebuilds the rows from the locally edited records first, then hands them to the view model
     * and reloads. When that produces a state with a new data version, renderDeviceListState
     * rebuilds once more from the view model's devices.
     */
    private void updateAllData(){
        int pref = preferences.getInt("device_sort", 0);
        trackers.clear();
        loadedTrackers.clear();
        createTrakersList(pref);
        trackerListAdapter.notifyDataSetChanged();
        deviceListViewModel.setLocalDevices(deviceInfo);
        deviceListViewModel.refresh();
    }

    /**
     * Pushes local record edits to the view model without a local rebuild; the caller has already
     * updated the rows.
     */
    private void updateDeviceList(){
        deviceListViewModel.setLocalDevices(deviceInfo);
        deviceListViewModel.refresh();
    }

    /**
     * Binds directly from the fragment's trackers list, so adapter positions are indexes into
     * trackers and any change to it must be followed by a notify call.
     */
    private class TrackerListAdapter extends RecyclerView.Adapter<TrackerListAdapter.TrackerListViewHolder> {

        @NonNull
        @Override
        public TrackerListViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            if (i == GROUP_HOLDER) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.device_group_item, viewGroup, false);
                return new TrackerListViewHolder(view);
            } else {
                // Own-device mode inflates the management item layout; the other mode inflates a
                // layout that the bind code treats as possibly lacking some views.
                View view1 =
                        LayoutInflater.from(viewGroup.getContext()).inflate(
                                fragmentType == 0 ? R.layout.device_tracker_manage_item : R.layout.device_tracker_friend_item,
                                viewGroup,
                                false
                        );
                return new TrackerListViewHolder(view1);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull TrackerListViewHolder trackerListViewHolder, int i) {
            if (getItemViewType(i) == GROUP_HOLDER) {
                trackerListViewHolder.groupCaption.setText(trackers.get(i).getTrackName());
                trackerListViewHolder.groupShowCheck.setChecked(trackers.get(i).isShown());
                // In the other mode the group settings button is hidden and the check box is moved
                // left of the dropdown arrow. Since fragmentType is fixed for the fragment's
                // lifetime, recycled views never need this undone.
                if(fragmentType != 0){
                    trackerListViewHolder.settingsButton.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) trackerListViewHolder.groupShowCheck.getLayoutParams();
                    params.addRule(RelativeLayout.LEFT_OF, R.id.dropdown_button);
                    trackerListViewHolder.groupShowCheck.setLayoutParams(params);
                }
            } else {
                trackerListViewHolder.nameText.setText(trackers.get(i).getTrackName());
                if(trackerListViewHolder.modelText != null) {
                    trackerListViewHolder.modelText.setText(trackers.get(i).getModel());
                }
                trackerListViewHolder.showCheck.setChecked(trackers.get(i).isShown());
                Tracker tracker = trackers.get(i);
                TrackerTelemetryViewModel.State telemetryState = telemetryViewModel.getState().getValue();
                // The status is computed on each bind from the latest telemetry state, which is
                // null until the view model has emitted one; the icon resource depends on both the
                // device icon id and the status icon.
                TrackerStatusPresenter.Result status = fragmentType == 0
                        ? TrackerStatusPresenter.present(requireContext(), tracker, telemetryState)
                        : TrackerStatusPresenter.presentFriend(requireContext(), tracker, telemetryState);
                trackerListViewHolder.icon.setImageResource(markerFactory.getIconById(tracker.getIconId(), status.icon));
                trackerListViewHolder.statusText.setVisibility(View.VISIBLE);
                trackerListViewHolder.statusText.setText(status.text);

                if (fragmentType == 0) {
                    trackerListViewHolder.showCheck.setEnabled(true);
                    // Shows the IMEI, or the hide code when the IMEI is null or empty.
                    trackerListViewHolder.imeiText.setText(tracker.getImei() != null && !tracker.getImei().isEmpty()
                            ? tracker.getImei()
                            : tracker.getCode());
                }

                if(fragmentType != 0) {
                    // In the other mode a device can be toggled only when it is both visible and
                    // enabled.
                    trackerListViewHolder.showCheck.setEnabled(tracker.isVisible() && tracker.isEnable());
                    // Devices with a non-blank phone show the SMS box with the name of their
                    // assigned collection, or "-".
                    if(trackers.get(i).getPhone().trim().length() != 0) {
                        trackerListViewHolder.smsLayoyt.setVisibility(View.VISIBLE);
                        trackerListViewHolder.smsStatusText.setText(Html.fromHtml(getString(R.string.sms_tracker_friends_status_text,
                                getCollection(trackers.get(i).getCode()))));
                    }
                    else
                        trackerListViewHolder.smsLayoyt.setVisibility(View.GONE);
                }
                // The larger touch area follows the check box's enabled state, and its description
                // reports the current shown state for accessibility.
                if (trackerListViewHolder.mapVisibility != null) {
                    trackerListViewHolder.mapVisibility.setEnabled(trackerListViewHolder.showCheck.isEnabled());
                    trackerListViewHolder.mapVisibility.setContentDescription(getString(
                            trackers.get(i).isShown() ? R.string.tracker_manage_map_enabled : R.string.tracker_manage_map_disabled,
                            trackers.get(i).getTrackName()
                    ));
                }
                // Test devices show the remaining trial days from getDayCount.
                if (trackers.get(i).getTestDrive() == 1) {
                    trackerListViewHolder.infoText.setVisibility(View.VISIBLE);
                    trackerListViewHolder.infoText.setText(getString(R.string.test_tracker_info, String.valueOf(getDayCount(trackers.get(i)))));
                }
                else {
                    trackerListViewHolder.infoText.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getItemCount() {
            return trackers.size();
        }

        @Override
        public int getItemViewType(int position) {
            if (trackers.get(position).getItemType() == Tracker.ItemType.ITEM)
                return ITEM_HOLDER;
            else
                return GROUP_HOLDER;
        }

        /**
         * One holder class serves both layouts. findViewById leaves a field null when its id is
         * absent from the inflated layout, which is why every listener below is attached only
         * after a null check.
         */
        private class TrackerListViewHolder extends RecyclerView.ViewHolder {

            private TextView groupCaption;
            private TextView nameText;
            private TextView infoText;
            private TextView modelText;
            private TextView imeiText;
            private TextView statusText;
            private ImageView icon;
            private CompoundButton showCheck;
            private View mapVisibility;
            private MaterialCheckBox groupShowCheck;
            private CardView itemCard;
            private RelativeLayout groupLayout;
            private CardView groupCard;
            private ImageView dropImage;
            private ImageView settingsButton;
            private CardView smsLayoyt;
            private ImageView smsAssignButton;
            private TextView smsStatusText;

            public TrackerListViewHolder(@NonNull View itemView) {
                super(itemView);

                itemCard = itemView.findViewById(R.id.tracker_recycle);
                groupLayout = itemView.findViewById(R.id.group_layout);
                groupCard = itemView.findViewById(R.id.group_title_card);
                dropImage = itemView.findViewById(R.id.dropdown_button);
                settingsButton = itemView.findViewById(R.id.settings_button);
                groupCaption = itemView.findViewById(R.id.group_name_text);
                nameText = itemView.findViewById(R.id.name_text);
                infoText = itemView.findViewById(R.id.info_text);
                modelText = itemView.findViewById(R.id.model_text);
                imeiText = itemView.findViewById(R.id.imei_text);
                statusText = itemView.findViewById(R.id.status_text);
                icon = itemView.findViewById(R.id.icon_image);
                showCheck = itemView.findViewById(R.id.show_item_checkbox);
                mapVisibility = itemView.findViewById(R.id.map_visibility_touch);
                if (mapVisibility != null) {
                    // Forwards to the check box so both targets run the same click handler.
                    mapVisibility.setOnClickListener(v -> showCheck.performClick());
                }
                groupShowCheck = itemView.findViewById(R.id.show_group_checkbox);
                smsLayoyt = itemView.findViewById(R.id.sms_status_layout);
                smsAssignButton = itemView.findViewById(R.id.assign_button);
                smsStatusText = itemView.findViewById(R.id.status_sms_text);
                // Opens the SMS sheet only while it is hidden. It reloads the collections first; a
                // size of 1 or less means only the placeholder exists, so a toast is shown
                // instead.
                if(smsAssignButton != null)
                    smsAssignButton.setOnClickListener(v -> {
                        int pos = getAdapterPosition();
                        if (pos != RecyclerView.NO_POSITION)
                            if(smsSheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN){

                                loadSmsCommands();

                                if((smsCollections == null || smsCollections.size() <= 1)){
                                    CustomTools.ShowToast(requireContext(), getString(R.string.sms_no_commands));
                                    return;
                                }

                                // The adapter receives the fragment's own smsCollections list, so
                                // its click handler edits the same list the fragment saves.
                                SmsAdapter smsAdapter = new SmsAdapter(smsCollections, trackers.get(pos).getCode());
                                smsRecyclerView.setAdapter(smsAdapter);
                                smsSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                            }
                    });

                // Header tap toggles the group. Collapse removes that group's item rows from
                // trackers, from the end down so earlier indexes stay valid; expand reinserts them
                // right after the header in loadedTrackers order.
                if(groupCard != null)
                    groupCard.setOnClickListener(v -> {
                        int pos = getAdapterPosition();

                        if(pos == RecyclerView.NO_POSITION)
                            return;

                        if(pos >= trackers.size())
                            return;

                        Tracker group = trackers.get(pos);
                        int groupId = group.getId();

                        if(group.isExpanded()){
                            for(int i = trackers.size() -1; i >= 0; i--) {
                                if (trackers.get(i).getItemType() == Tracker.ItemType.ITEM && trackers.get(i).getParentId() == groupId) {
                                    trackers.remove(i);
                                    notifyItemRemoved(i);
                                }
                            }
                            group.setExpanded(false);
                            dropImage.setImageResource(R.drawable.ic_arrow_drop_down);
                        }
                        else{
                            group.setExpanded(true);
                            dropImage.setImageResource(R.drawable.ic_arrow_drop_up);
                            // When the header was the last row, the view scrolls to the new last
                            // row so the inserted items come into view.
                            boolean needScroll = pos == getItemCount() - 1;
                            for(Tracker tracker: loadedTrackers)
                                if(tracker.getParentId() == groupId && tracker.getItemType() == Tracker.ItemType.ITEM) {
                                    // Each item goes one slot further down, e.g. a header at 3
                                    // with two items puts them at 4 and 5.
                                    trackers.add(++pos, tracker);
                                    notifyItemInserted(pos);
                                }
                            if(needScroll)
                                recyclerView.scrollToPosition(getItemCount() - 1);
                        }
                    });

                // Map check toggle. The previous state comes from the row model, not the check
                // box, because the click has already flipped the box.
                if(showCheck != null)
                    showCheck.setOnClickListener(v -> {
                        int pos = getAdapterPosition();

                        if(pos == RecyclerView.NO_POSITION)
                            return;

                        boolean isChecked = trackers.get(pos).isShown();
                        boolean newChecked = !isChecked;
                        // With neither a login nor a password stored, checking a device asks for
                        // confirmation. On yes, the whole selection is replaced by this one
                        // device, every stored external link is marked hidden, and DeviceActivity
                        // refreshes its link fragment.
                        if(preferences.getString("pref_lgt_login", "").equals("") && preferences.getString("pref_lgt_passwd", "").equals("")) {
                            if(!isChecked) {
                                AlertDialog.Builder ab = new MaterialAlertDialogBuilder(requireActivity());
                                ab.setTitle(getString(R.string.block_device_title));
                                ab.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material);
                                ab.setMessage(getString(R.string.demo_warning_message));
                                ab.setPositiveButton(com.lorvito.updater.R.string.yes, (dialog, which) -> {
                                    selectedTrackers.clear();
                                    addSelected(trackers.get(pos).getCode());
                                    trackers.get(pos).setShown(newChecked);
                                    String links = preferences.getString("ext_links", "");
                                    if(links.length() != 0) {
                                        Gson gson = new Gson();
                                        ArrayList<TrackerLinkFragment.Link> list = gson.fromJson(links,
                                                new TypeToken<ArrayList<TrackerLinkFragment.Link>>() {
                                                }.getType());
                                        if(list != null) {
                                            for (TrackerLinkFragment.Link l : list)
                                                l.setShown(false);
                                            preferences.edit().putString("ext_links", new Gson().toJson(list)).commit();
                                        }
                                    }
                                    preferences.edit().putString("checked_items", getSelected()).commit();
                                    ((DeviceActivity)getActivity()).updateLinkFragment();
                                    notifyDataSetChanged();
                                });
                                // Declining unchecks the box again, since the model was never
                                // changed.
                                ab.setNegativeButton(R.string.no, (dialog, which) -> showCheck.setChecked(false));
                                ab.create().show();
                                return;
                            }
                        }
                        // A disabled device never toggles; the box is reset to the model state and
                        // the enable or balance dialog opens instead.
                        if (handleDisabledTrackerClick(trackers.get(pos), showCheck)) {
                            return;
                        }
                        if(getActivity() != null){
                            int trackerLimit = ((DeviceActivity)getActivity()).getTrackerLimit();
                            int curTrackerCount = ((DeviceActivity)getActivity()).getSelectedTracker();

                            // Checking is refused when the selection count equals DeviceActivity's
                            // limit (e.g. 4 of 4), and unchecking is refused when this is the only
                            // selected device. Both paths reset the box.
                            if(!isChecked && (curTrackerCount == trackerLimit)){
                                CustomTools.ShowToast(requireContext(),getString(R.string.viewer_no_more_devices));
                                showCheck.setChecked(false);
                                return;
                            }

                            if(isChecked && (curTrackerCount == 1)){
                                CustomTools.ShowToast(requireContext(), getString(R.string.no_tracker_selected1));
                                showCheck.setChecked(true);
                                return;
                            }
                        }

                        trackers.get(pos).setShown(newChecked);
                        if(!isChecked) {
                            addSelected(trackers.get(pos).getCode());
                        }
                        else {
                            removeSelected(trackers.get(pos).getCode());
                        }
                        // The selection is persisted and the record's checked flag updated, so a
                        // later rebuild keeps the state.
                        preferences.edit().putString("checked_items", getSelected()).commit();

                        for(Commons.DeviceInfo deviceInfo: deviceInfo){
                            if(deviceInfo.GetHideCode().equals(trackers.get(pos).getCode())){
                                deviceInfo.SetChecked(newChecked);
                            }
                        }

                        // The header stays checked if the new state is checked or any item of the
                        // same group is still shown in either list, e.g. hiding the only shown
                        // item in group 2 unchecks that header.
                        int groupId = trackers.get(pos).getParentId();
                        boolean isGroupChecked = newChecked;
                        for(Tracker t: loadedTrackers){
                            if(t.getParentId() == groupId && t.getItemType() == Tracker.ItemType.ITEM) {
                                if (t.isShown())
                                    isGroupChecked = true;
                            }

                            if(t.getCode().equals(trackers.get(pos).getCode()))
                                t.setShown(newChecked);
                        }

                        for(Tracker t: trackers){
                            if(t.getParentId() == groupId && t.getItemType() == Tracker.ItemType.ITEM) {
                                if (t.isShown())
                                    isGroupChecked = true;
                            }

                            if(t.getCode().equals(trackers.get(pos).getCode()))
                                t.setShown(newChecked);
                        }

                        // Finds the header row by id and refreshes it only when its flag changes;
                        // gppos counts rows until the match.
                        int gppos = 0;
                        for(Tracker t: trackers){
                            if(t.getId() == groupId) {
                                if(t.isShown() != isGroupChecked){
                                    t.setShown(isGroupChecked);
                                    notifyItemChanged(gppos);
                                }
                                break;
                            }
                            gppos++;
                        }

                        for(Tracker t: loadedTrackers){
                            if(t.getId() == groupId) {
                                t.setShown(isGroupChecked);
                                break;
                            }
                        }

                        // The clicked row is rebound in every case, so its box matches the model.
                        notifyItemChanged(pos);

                        if (isChecked) {
                            showTrackerHiddenMessage(trackers.get(pos));
                        }

                    });

                // Group check toggle. Checking walks the group's enabled items in loadedTrackers
                // and selects them until the running count hits the limit; unchecking deselects
                // shown items while more than one device stays selected.
                if(groupShowCheck != null)
                    groupShowCheck.setOnClickListener(v -> {
                        int pos = getAdapterPosition();

                        if(pos == RecyclerView.NO_POSITION)
                            return;

                        int groupId = trackers.get(pos).getId();

                        boolean isChecked = trackers.get(pos).isShown();
                        boolean newChecked = !isChecked;

                        trackers.get(pos).setShown(newChecked);

                        int trackerLimit = ((DeviceActivity)getActivity()).getTrackerLimit();
                        int curTrackerCount = ((DeviceActivity)getActivity()).getSelectedTracker();

                        boolean haveActive = false;

                        for(Tracker t: loadedTrackers) {
                            if (t.getParentId() != groupId || t.getItemType() != Tracker.ItemType.ITEM)
                                continue;

                            if (!t.isEnable())
                                continue;

                            // Example: limit 4, two selected and a group with three enabled items
                            // selects the first two items; the third reaches the limit, shows the
                            // toast and stops the walk.
                            if(!isChecked){
                                if(curTrackerCount < trackerLimit){
                                    addSelected(t.getCode());
                                    t.setShown(newChecked);
                                    curTrackerCount++;
                                    haveActive = true;
                                    continue;
                                }
                                else
                                    CustomTools.ShowToast(requireContext(), getString(R.string.tracker_group_select_error));

                                break;
                            }

                            if(!t.isShown())
                                continue;

                            // The count is re-read from DeviceActivity on each item, so the last
                            // selected device on the map is never removed; the header is forced
                            // back to checked instead.
                            int selectedCount = ((DeviceActivity)getActivity()).getSelectedTracker();
                            if(selectedCount > 1) {
                                removeSelected(t.getCode());
                                t.setShown(newChecked);
                                curTrackerCount--;
                                continue;
                            }
                            else {
                                trackers.get(pos).setShown(true);
                                CustomTools.ShowToast(requireContext(), getString(R.string.tracker_group_select_error2));
                                haveActive = true;
                            }

                            break;
                        }

                        preferences.edit().putString("checked_items", getSelected()).commit();

                        // Copies the updated loadedTrackers objects into the matching on-screen
                        // rows by code, so expanded rows show the new state.
                        for(int i = 0; i < loadedTrackers.size(); i++) {
                            Tracker loadedTracker = loadedTrackers.get(i);
                            if (loadedTracker.getParentId() == groupId && loadedTracker.getItemType() == Tracker.ItemType.ITEM) {
                                for(int j = 0; j < trackers.size(); j++){
                                    if(trackers.get(j).getCode().equals(loadedTracker.getCode()))
                                        trackers.set(j, loadedTracker);
                                }
                            }
                        }

                        // Checking a header that selected nothing reverts it and explains why: no
                        // enabled items when there was room, or the limit otherwise.
                        if(isChecked == false && haveActive == false) {
                            trackers.get(pos).setShown(false);
                            if (curTrackerCount < trackerLimit)
                                CustomTools.ShowToast(requireContext(), getString(R.string.not_select_items));
                            else
                                CustomTools.ShowToast(requireContext(), getString(R.string.tracker_group_select_error1));
                        }

                        notifyDataSetChanged();
                    });

                if(settingsButton != null)
                    settingsButton.setOnClickListener(v -> {
                        if(preferences.getString("pref_lgt_login", "").equals("") && preferences.getString("pref_lgt_passwd", "").equals("")){
                            Commons.showAlertDialog(getActivity(), getString(R.string.adddevice_answ_1003));
                            return;
                        }

                        // Tariffs 4 and 5 on the main platform (no monitoring platform stored, or
                        // one equal to the main domain) get a blocking dialog instead of the group
                        // menu.
                        if((userTariff == 4 || userTariff == 5) &&
                                (WebApi.getMonitoringPlatform(requireContext(), "").equals("") ||
                                        WebApi.equalMainDomain(WebApi.getMonitoringPlatform(requireContext(), "")))){
                            MaterialAlertDialogBuilder ab = new MaterialAlertDialogBuilder(requireActivity());
                            ab.setTitle(getString(R.string.block_device_title));
                            ab.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material);
                            ab.setMessage(getString(R.string.delete_tarif_error));
                            ab.setPositiveButton(R.string.ok, (dialog, which) -> {
                            });
                            ab.create().show();
                            return;
                        }

                        PopupMenu popup = new PopupMenu(getActivity(), settingsButton);

                        int pos = getAdapterPosition();
                        if(pos == RecyclerView.NO_POSITION)
                            return;

                        // The default header (id 0) offers only creation; other headers offer edit
                        // (item 0) and clear (item 1).
                        if(trackers.get(pos).getId() == 0)
                            popup.getMenu().add(0, 0, 0, getString(R.string.device_popup_create));
                        else {
                            popup.getMenu().add(0, 0, 0, getString(R.string.device_popup_edit));
                            popup.getMenu().add(0, 1, 0, getString(R.string.device_popup_clear));
                        }
                        popup.show();
                        popup.setOnMenuItemClickListener(item -> {
                            if(item.getItemId() == 0){
                                Intent intent = new Intent(getActivity(), GroupEditActivity.class);
                                // Mode 0 creates a group, mode 1 edits the named one; the id extra
                                // is added after the guards below.
                                if(trackers.get(pos).getId() == 0)
                                    intent.putExtra("mode", 0);
                                else {
                                    intent.putExtra("mode", 1);
                                    intent.putExtra("name", trackers.get(pos).getTrackName());
                                }

                                // The "*" login check applies only when creating from the default
                                // header.
                                if(trackers.get(pos).getId() == 0)
                                    if(!preferences.getString("pref_lgt_login", "").equals(""))
                                        if (preferences.getString("pref_lgt_login", "").contains("*")) {
                                            Commons.showAlertDialog(getActivity(), getString(R.string.option_not_available));
                                            return true;
                                        }
                                if(preferences.getInt("apppass", 0) != 0) {
                                    Commons.showAlertDialog(getActivity(), getString(R.string.option_not_available1));
                                    return true;
                                }
                                if(preferences.getString("pref_lgt_login", "").equals("") && preferences.getString("pref_lgt_passwd", "").equals("")){
                                    Commons.showAlertDialog(getActivity(), getString(R.string.adddevice_answ_1003));
                                    return true;
                                }
                                intent.putExtra("id", trackers.get(pos).getId());
                                GroupEditRequestLauncher.launch(intent);
                            }

                            if(item.getItemId() == 1){
                                if(preferences.getInt("apppass", 0) != 0) {
                                    Commons.showAlertDialog(getActivity(), getString(R.string.option_not_available1));
                                    return true;
                                }
                                else {
                                    AlertDialog.Builder ab = new MaterialAlertDialogBuilder(requireActivity());
                                    ab.setTitle(getString(R.string.block_device_title));
                                    ab.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material);
                                    ab.setMessage(getString(R.string.device_group_no_trackers2));
                                    ab.setPositiveButton(com.lorvito.updater.R.string.yes, (dialog, which) -> {
                                        // Clearing sends the group's id and name with an empty
                                        // IMEI list; the task ungroups the devices locally after
                                        // the server accepts.
                                        if(CustomTools.haveNetworkConnection(requireContext(),Tag)) {
                                            groupUpdateTask = new GroupClearTask(trackers.get(pos).getId(), trackers.get(pos).getTrackName(), "");
                                            groupUpdateTask.start();
                                        }
                                        else {
                                            CustomTools.ShowToast(requireContext(), getString(R.string.device_group_no_internet));
                                        }
                                    });
                                    ab.setNegativeButton(R.string.no, (dialog, which) -> {});
                                    ab.create().show();
                                }
                            }

                            return true;
                        });

                    });

                // Item tap. Own-device mode opens the enable flow for disabled devices, the trial
                // dialog for test devices, and the editor for the rest. The other mode opens a
                // visibility dialog for enabled devices and a warning with an optional hide for
                // disabled ones.
                if(itemCard != null)
                    itemCard.setOnClickListener(v -> {
                        int pos = getAdapterPosition();

                        if(pos == RecyclerView.NO_POSITION)
                            return;

                        if(!preferences.getString("pref_lgt_login", "").equals(""))
                            if (preferences.getString("pref_lgt_login", "").contains("*")) {
                                Commons.showAlertDialog(getActivity(), getString(R.string.option_not_available));
                                return;
                            }

                        // Item rows always carry id 0 (see setItem), so this "apppass" guard
                        // applies to every item card.
                        if(trackers.get(pos).getId() == 0)
                            if(preferences.getInt("apppass", 0) != 0) {
                                Commons.showAlertDialog(getActivity(), getString(R.string.option_not_available1));
                                return;
                            }

                        if(fragmentType == 0) {
                            boolean enabled = trackers.get(pos).isEnable();
                            if (!enabled) {
                                handleDisabledTrackerClick(trackers.get(pos), null);
                                return;
                            }

                            if (trackers.get(pos).getTestDrive() == 1) {
                                String tarif = preferences.getString("tarname", "");
                                AlertDialog.Builder ab = new MaterialAlertDialogBuilder(requireActivity());
                                ab.setTitle(getString(R.string.block_device_title));
                                ab.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material);
                                // The message shows the remaining trial days and, when a tariff
                                // name is stored, that name in quotes.
                                ab.setMessage(getString(R.string.test_tracker_message, String.valueOf(getDayCount(trackers.get(pos))), tarif.length() != 0 ? "\"" + tarif + "\"" : ""));
                                ab.setPositiveButton(R.string.apply_tariff, (dialog, which) -> {
                                    if (CustomTools.haveNetworkConnection(requireContext(), Tag)) {
                                        MaterialAlertDialogBuilder ab1 = new MaterialAlertDialogBuilder(requireActivity());
                                        ab1.setTitle(getString(R.string.test_tracker_paid_title));
                                        String cost = preferences.getString("tarcost", "");
                                        double tarCost = 0.0;
                                        if (cost.length() != 0) {
                                            try {
                                                // The stored cost is divided by 100, e.g. "1500"
                                                // becomes 15.00; an unparsable value leaves 0.0.
                                                tarCost = Double.parseDouble(cost) / 100.0;
                                            } catch (NumberFormatException ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                        String balance = preferences.getString("balance", "");
                                        double tarBalance = 0.0;
                                        if (balance.length() != 0) {
                                            try {
                                                tarBalance = Double.parseDouble(balance);

                                            } catch (NumberFormatException ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                        String currency = preferences.getString("currency", "");

                                        // Formatted with two decimals in the default locale, then
                                        // the stored currency text.
                                        ab1.setMessage(getString(R.string.pay_tracker_info, String.format("%.2f", tarCost) + " " + currency));
                                        ab1.setPositiveButton(R.string.ok, (dialog1, which1) -> {
                                            if (CustomTools.haveNetworkConnection(requireContext(), Tag)) {
                                                payTrackerTask = new PayTrackerTask(requireContext(), trackers.get(pos).getImei(), lang);
                                                payTrackerTask.start();
                                            } else
                                                CustomTools.ShowToast(requireContext(), getString(R.string.device_group_no_internet));
                                        });
                                        ab1.setNegativeButton(com.lorvito.updater.R.string.cancel, (dialog1, which1) -> {
                                        });
                                        CheckBox checkBox = new CheckBox(getActivity());

                                        // On a non-main monitoring platform the payment dialog
                                        // shows as is; otherwise a terms check box is added and
                                        // the OK button stays disabled until it is checked.
                                        if (!WebApi.getMonitoringPlatform(requireContext(), "").equals("") &&
                                                !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(requireContext(), ""))) {
                                            ab1.create().show();
                                        } else {
                                            RelativeLayout layout = new RelativeLayout(getActivity());
                                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                            layout.setLayoutParams(layoutParams);
                                            LinearLayout.LayoutParams checkLayoutParams = new LinearLayout.LayoutParams(
                                                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                            checkLayoutParams.setMargins(50, 30, 4, 4);
                                            checkBox.setLayoutParams(checkLayoutParams);
                                            // The check box needs this id because the text view is
                                            // positioned RIGHT_OF it.
                                            checkBox.setId(R.id.check_item);
                                            layout.addView(checkBox);
                                            TextView textView = new TextView(getActivity());
                                            textView.setText(Html.fromHtml(getString(R.string.add_tracker_law_apply)));
                                            textView.setTextColor(getResources().getColor(R.color.color_text));
                                            textView.setOnClickListener(vtv -> {
                                                if (!WebApi.getMonitoringPlatform(requireContext(), "").equals("") &&
                                                        !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(requireContext(), ""))) {
                                                    MaterialAlertDialogBuilder dlg = new MaterialAlertDialogBuilder(requireActivity());
                                                    dlg.setTitle(getString(com.lorvito.updater.R.string.warning_title));
                                                    dlg.setMessage(getString(R.string.add_tracker_law_message));
                                                    dlg.setPositiveButton(R.string.ok, (dialog2, which2) -> {

                                                    });
                                                    dlg.create().show();
                                                    return;
                                                }
                                                // Opens the paid-terms address from
                                                // WebApi.getTermsPath with an ACTION_VIEW intent.
                                                String terms = WebApi.getTermsPath(requireActivity(), "paid");
                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                intent.setData(Uri.parse(terms));
                                                startActivity(intent);
                                            });
                                            RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(
                                                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                            layoutParams1.addRule(RelativeLayout.RIGHT_OF, R.id.check_item);
                                            layoutParams1.addRule(RelativeLayout.CENTER_VERTICAL);
                                            layoutParams1.setMargins(0, 30, 0, 0);
                                            textView.setLayoutParams(layoutParams1);
                                            layout.addView(textView);
                                            ab1.setView(layout);

                                            AlertDialog payDialog = ab1.create();
                                            payDialog.show();
                                            // getButton returns the button only after show(),
                                            // which is why disabling happens here.
                                            payDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

                                            // payment is allowed only after the terms are accepted
                                            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                                                if (isChecked) {
                                                    payDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                                } else
                                                    payDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                                            });
                                        }
                                    } else
                                        CustomTools.ShowToast(requireContext(), getString(R.string.device_group_no_internet));
                                });
                                ab.setNeutralButton(R.string.close, (dialog, which) -> {
                                });
                                ab.setNegativeButton(R.string.delete, (dialog, which) -> {
                                    MaterialAlertDialogBuilder ab_ = new MaterialAlertDialogBuilder(requireActivity());
                                    ab_.setTitle(R.string.delete_tracker_title);
                                    ab_.setMessage(R.string.delete_test_message);
                                    ab_.setPositiveButton(com.lorvito.updater.R.string.yes, (dialog1, which1) -> {

                                        if (!CustomTools.haveNetworkConnection(requireActivity(), Tag)) {
                                            CustomTools.ShowToast(requireContext(), getString(R.string.no_internet));
                                            return;
                                        }
                                        // pos is captured when the dialog was built. On success the
                                        // callback removes that row from the displayed list only.
                                        TrackerMainFragment.DeleteTask deleteTask = new TrackerMainFragment.DeleteTask(requireContext(), progressBar, trackers.get(pos).getImei(), responce -> {
                                            if (isAdded() && !isDetached()) {
                                                if (progressBar != null) {
                                                    progressBar.setVisibility(View.GONE);
                                                }

                                                // Any response text containing "1000" counts as
                                                // success.
                                                boolean result = responce.contains("1000");
                                                if (result && trackers != null) {
                                                    trackers.remove(pos);
                                                    trackerListAdapter.notifyDataSetChanged();
                                                }

                                                if (result) {
                                                    CustomTools.ShowToast(requireContext(), getString(R.string.del_tacker_success));
                                                } else {
                                                    CustomTools.ShowToast(requireContext(), getString(R.string.del_tacker_error));
                                                }
                                            }
                                        });
                                        deleteTask.start();
                                    });
                                    ab_.setNegativeButton(R.string.no, null);
                                    ab_.show();
                                });
                                ab.create().show();
                            } else {
                                // Opens the editor with the IMEI; changes come back through
                                // TrackerActivityRequestLauncher.
                                Intent intent = new Intent(requireContext(), TrackerEditActivity.class);
                                intent.putExtra("tracker", trackers.get(pos).getImei());
                                TrackerActivityRequestLauncher.launch(intent);
                            }
                            return;
                        }

                        // In the other mode the dialog offers hiding a visible device or showing a
                        // hidden one.
                        if(trackers.get(pos).isEnable()) {
                                MaterialAlertDialogBuilder ab = new MaterialAlertDialogBuilder(requireActivity());
                                if (trackers.get(pos).isVisible()) {
                                    ab.setTitle(getString(R.string.hide_tracker_title));
                                    ab.setMessage(getString(R.string.hide_tracker_message));
                                } else {
                                    ab.setTitle(getString(R.string.show_tracker_title));
                                    ab.setMessage(getString(R.string.show_tracker_message));
                                }
                                ab.setPositiveButton(com.lorvito.updater.R.string.yes, (dialog, which) -> {
                                    // Hiding is refused when this is the only selected device and
                                    // it is visible.
                                    if(selectedTrackers.size() == 1 && trackers.get(pos).isVisible()) {
                                        Commons.showAlertDialog(getActivity(), getString(R.string.no_tracker_selected1));
                                        return;
                                    }

                                    if(preferences.getString("pref_lgt_login", "").equals("") && preferences.getString("pref_lgt_passwd", "").equals("")){
                                        Commons.showAlertDialog(getActivity(), getString(R.string.adddevice_answ_1003));
                                        return;
                                    }
                                    if (CustomTools.haveNetworkConnection(requireContext(), Tag)) {
                                        // Requests visibility 0 for a visible device and 1 for a
                                        // hidden one.
                                        visibilityTask = new TrackerVisibilityTask(requireContext(), trackers.get(pos).getCode(), trackers.get(pos).isVisible() ? 0 : 1);
                                        if (progressBar != null) {
                                            progressBar.setVisibility(View.VISIBLE);
                                        }
                                        visibilityTask.start();
                                    } else
                                        CustomTools.ShowToast(requireContext(), getString(R.string.device_group_no_internet));
                                });
                                ab.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });

                                ab.create().show();
                            return;
                        }

                        // Disabled device in the other mode: a warning, with a hide button only
                        // while the device is shown.
                        AlertDialog.Builder ab = new MaterialAlertDialogBuilder(requireActivity());
                        ab.setTitle(getString(R.string.block_device_title));
                        ab.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material);
                        ab.setMessage(getString(R.string.device_deactivate_warning));
                        ab.setPositiveButton(R.string.close, (dialog, which) -> {
                        });

                        if(trackers.get(pos).isShown()) {
                            ab.setNegativeButton(R.string.hide_button, (dialog, which) -> {

                                trackers.get(pos).setShown(false);
                                if (selectedTrackers != null && preferences != null) {
                                    removeSelected(trackers.get(pos).getCode());
                                    preferences.edit().putString("checked_items", getSelected()).commit();
                                    trackerListAdapter.notifyDataSetChanged();
                                }
                            });
                        }

                        ab.create().show();

                    });

            }
        }

    }

    /**
     * Lists SMS collections for one device code. The list passed in is the fragment's
     * smsCollections, with the placeholder at index 0.
     */
    private class SmsAdapter extends RecyclerView.Adapter<SmsAdapter.ViewHolder> {

        private ArrayList<SmsCollection> list;
        private String code;

        public SmsAdapter(ArrayList<SmsCollection> collections, String code){
            list = collections;
            this.code = code;
        }

        @NonNull
        @Override
        public SmsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.sms_commannds_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull SmsAdapter.ViewHolder holder, int position) {
            holder.nameText.setText(list.get(position).getName());
            holder.descText.setText(list.get(position).getDescription());
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        public void setList(ArrayList<SmsCollection> list){
            this.list = list;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            private TextView nameText;
            private TextView descText;
            private ImageView menuButton;
            private CardView cv;
            private ImageView icon;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);

                descText = itemView.findViewById(R.id.desc_text);
                nameText = itemView.findViewById(R.id.name_text);
                menuButton = itemView.findViewById(R.id.more_button);
                cv = itemView.findViewById(R.id.sms_card);
                icon = itemView.findViewById(R.id.icon);
                cv.setOnClickListener(v -> {
                    int pos = getAdapterPosition();
                    if(pos == RecyclerView.NO_POSITION)
                        return;

                    // The sheet closes on any tap, including when no collections exist.
                    smsSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

                    if(smsCollections == null)
                        return;

                    // A device belongs to at most one collection here: the first collection
                    // holding the code loses it before the new one is added.
                    for(SmsCollection c: smsCollections){
                        if(c.isTrackerAssigned(code)) {
                            c.removeTracker(code);
                            break;
                        }
                    }

                    // Position 0 is the placeholder, so picking it only unassigns. Indexing
                    // happens before the placeholder is removed, so positions still match the
                    // list.
                    if(pos != 0)
                        list.get(pos).addTracker(code);

                    // Drops the placeholder so only real collections are stored; loadSmsCommands
                    // adds it back on the next resume or assign tap.
                    smsCollections.remove(0);

                    preferences.edit().putString("sms_collection_" + preferences.getString("pref_lgt_login", ""), new Gson().toJson(smsCollections)).commit();
                    trackerListAdapter.notifyDataSetChanged();
                });
                menuButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sends a group's new member list to the server and, on status 1000, moves that group's
     * devices to group 0 locally and rebuilds.
     */
    private class GroupClearTask extends Thread {

        private int groupId;
        private String groupName;
        private String imeiList;
        /**
         * Captured when the task is constructed on the main thread, so run() never calls
         * requireContext off the main thread.
         */
        private final Context context = requireContext();

        public GroupClearTask(int id, String name, String imei){
            groupId = id;
            groupName = name;
            imeiList = imei;
        }

        @Override
        public void run() {
            super.run();

            // Progress visibility changes are posted to the main looper because run() executes on
            // the worker thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                if(progressBar != null)
                    progressBar.setVisibility(View.VISIBLE);
            });

            String addResult = Commons.updateGroupDevices(context, groupId, groupName, imeiList);
            new Handler(Looper.getMainLooper()).post(() -> {
                // The fragment may have been detached while the request ran; nothing is touched
                // then.
                if(!isAdded())
                    return;
                if(progressBar != null)
                    progressBar.setVisibility(View.INVISIBLE);

                if(addResult == null || addResult.length() == 0){
                    CustomTools.ShowToast(requireContext(), getString(R.string.device_group_server_error));
                    return;
                }

                int status = -1;
                try {
                    // The status is the "result" field of the first object in the JSON array; a
                    // parse failure returns without a toast.
                    JSONArray array = new JSONArray(addResult);
                    JSONObject object = array.getJSONObject(0);
                    status = object.getInt("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }

                if(status == 1000) {
                    for (Commons.DeviceInfo deviceInfo : deviceInfo) {
                        if (deviceInfo.getGroupId() == groupId){
                            deviceInfo.setGroupId(0);
                            deviceInfo.setGroupName("");
                        }
                    }

                    updateAllData();
                }
                else {
                    CustomTools.ShowToast(requireContext(), getString(R.string.device_group_server_error));
                }
            });
        }

    }

    /**
     * The clear task most recently started, interrupted by onPause.
     */
    private GroupClearTask groupUpdateTask;

    /**
     * Marks a test device as paid on the server; on status 1000 it clears the test flag on the
     * matching records, rebuilds, and confirms with the amount charged.
     */
    private class PayTrackerTask extends Thread {

        private Context context;
        private String imei;
        private String lang;

        public PayTrackerTask(Context context, String imei, String lang){
            this.context = context;
            this.imei = imei;
            this.lang = lang;
        }

        @Override
        public void run() {
            super.run();

            String addResult = Commons.setPayTracker(context, imei, lang);

            new Handler(Looper.getMainLooper()).post(() -> {
                if(!isAdded())
                    return;

                if(addResult == null || addResult.length() == 0){
                    CustomTools.ShowToast(requireContext(), getString(R.string.device_load_timeout_error));
                    return;
                }

                int status = -1;
                try {
                    JSONArray array = new JSONArray(addResult);
                    JSONObject object = array.getJSONObject(0);
                    status = object.getInt("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }

                if(status == 1000) {
                    for (Commons.DeviceInfo deviceInfo : deviceInfo)
                        if(deviceInfo.getImei().equals(imei))
                            deviceInfo.setTestDevice(0);

                    updateAllData();

                    if(getActivity() != null) {
                        AlertDialog.Builder ab_ = new MaterialAlertDialogBuilder(requireContext());
                        ab_.setTitle(getString(R.string.block_device_title));
                        ab_.setIcon(com.lorvito.updater.R.drawable.ic_complete);
                        String pay = "";
                        try{
                            JSONArray array = new JSONArray(addResult);
                            // The charged amount is read from the first object of the second array
                            // element; when "pay" or "currency" is missing or null, the message
                            // gets an empty amount.
                            JSONObject object = array.getJSONArray(1).getJSONObject(0);
                            if(!object.isNull("pay") && !object.isNull("currency"))
                                pay = object.getString("pay") + " " + object.getString("currency");
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                        ab_.setMessage(getString(R.string.pay_tracker_complete, pay));
                        ab_.setPositiveButton(R.string.ok, (dialog, which) -> {
                        });
                        ab_.create().show();
                    }
                }
                else {
                    // Other statuses are turned into text by Commons.getTparamError.
                    CustomTools.ShowToast(requireContext(), Commons.getTparamError(requireContext(), status));
                }
            });
        }
    }

    /**
     * Enables a device on the server; on status 1000 it marks the matching records enabled and
     * selects them while the selection is below the limit.
     */
    private class EnableTrackerTask extends Thread {

        private Context context;
        private String imei;
        private String lang;

        public EnableTrackerTask(Context context, String imei, String lang){
            this.context = context;
            this.imei = imei;
            this.lang = lang;
        }

        @Override
        public void run() {
            super.run();

            String addResult = Commons.enableTracker(context, imei, lang);

            new Handler(Looper.getMainLooper()).post(() -> {
                if(!isAdded())
                    return;
                if(progressBar != null)
                    progressBar.setVisibility(View.GONE);

                if(addResult == null || addResult.length() == 0){
                    CustomTools.ShowToast(requireContext(), getString(R.string.device_load_timeout_error));
                    return;
                }

                int status = -1;
                try {
                    JSONArray array = new JSONArray(addResult);
                    JSONObject object = array.getJSONObject(0);
                    status = object.getInt("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }

                if(status == 1000) {
                    // Snapshot of the selection before the change, compared after the rebuild.
                    String checked = preferences.getString("checked_items", "");
                    for (Commons.DeviceInfo deviceInfo : deviceInfo)
                        if(deviceInfo.getImei().equals(imei)) {
                            deviceInfo.setEnable(true);
                            if(getActivity() != null){
                                int trackerLimit = ((DeviceActivity) getActivity()).getTrackerLimit();
                                if(selectedTrackers.size() < trackerLimit) {
                                    deviceInfo.SetChecked(true);
                                    selectedTrackers.add(deviceInfo.GetHideCode());
                                    preferences.edit().putString("checked_items", getSelected()).commit();
                                }
                            }
                        }

                    updateAllData();
                    String newChecked = preferences.getString("checked_items", "");

                    // Telemetry is refreshed explicitly only when checked_items did not change,
                    // i.e. when no device was newly selected.
                    if(checked.equals(newChecked))
                        telemetryViewModel.refresh(true);
                }
                else {
                    if(getActivity() != null) {
                        Commons.showAlertDialog(getActivity(), getString(R.string.enable_tracker_error) +
                                " " + Commons.getTparamError(requireContext(), status));
                    }
                }
            });
        }
    }

    /**
     * Returns 7 minus the whole days elapsed since the tracker date, read as "yyyy-MM-dd HH:mm:ss"
     * in the default time zone. Example: 2.6 days elapsed truncates to 2 and gives 5; 9.2 days
     * gives -2; an unparsable date gives 7.
     */
    public static int getDayCount(Tracker tracker){
        Date curDate = new Date();

        String trackerDate = tracker.getDate();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        int diffDays = 7;
        try {
            Date date = sdf.parse(trackerDate);
            long diff = System.currentTimeMillis() - date.getTime();
            float secs = diff/(1000 * 60 * 60 * 24f);

            diffDays = 7;
            diffDays = diffDays - (int) secs;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return diffDays;
    }

    /**
     * Sets a device's visibility on the server (1 shows, 0 hides) and patches the rows and records
     * when the reply is "ok", compared ignoring case.
     */
    private class TrackerVisibilityTask extends Thread {

        private final Context context;
        private final String deviceCode;
        private final int visibility;
        private int selected = 0;
        private int limit = 4;

        public TrackerVisibilityTask(Context context, String deviceCode, int visibility){
            this.context = context;
            this.deviceCode = deviceCode;
            this.visibility = visibility;
            // The selection count and limit are read on the main thread when the task is built;
            // without an activity they stay 0 and 4.
            if(getActivity() != null){
                selected = ((DeviceActivity)getActivity()).getSelectedTracker();
                limit = ((DeviceActivity)getActivity()).getTrackerLimit();
            }
        }

        @Override
        public void run() {
            super.run();

            String result = Commons.updateTrackerVisibilty(context, deviceCode, visibility);
            new Handler(Looper.getMainLooper()).post(() -> {
                if(!isAdded())
                    return;
                if(result == null || result.length() == 0){
                    CustomTools.ShowToast(requireContext(), getString(R.string.model_param_load_error));
                    if(progressBar != null)
                        progressBar.setVisibility(View.GONE);

                    return;
                }

                if(result.equalsIgnoreCase("ok")) {
                    Tracker showedTracker = null;
                    if(trackers != null) {
                        for (Tracker t : trackers) {
                            if (t.getCode().equals(deviceCode)) {
                                t.setVisible(visibility == 1);
                                if (visibility == 0)
                                    t.setShown(false);

                                // Showing selects the device while the selection captured at
                                // construction is below the limit; hiding always unchecks and
                                // deselects it.
                                if(this.selected < this.limit && visibility == 1){
                                    t.setShown(true);
                                    if(selectedTrackers != null && preferences != null) {
                                        addSelected(deviceCode);
                                        preferences.edit().putString("checked_items", getSelected()).commit();
                                    }
                                }

                                if(visibility == 0) {
                                    t.setShown(false);
                                    if(selectedTrackers != null && preferences != null) {
                                        removeSelected(deviceCode);
                                        preferences.edit().putString("checked_items", getSelected()).commit();
                                    }
                                }

                                showedTracker = t;
                            }
                        }
                    }

                    if(loadedTrackers != null) {
                        for (Tracker ti : loadedTrackers) {
                            if (ti.getCode().equals(deviceCode)) {
                                ti.setVisible(visibility == 1);

                                if (visibility == 0)
                                    ti.setShown(false);

                                // In loadedTrackers a shown device is checked only when nothing
                                // was selected at construction time.
                                if(this.selected == 0 && this.selected < this.limit && visibility == 1)
                                    ti.setShown(true);
                                showedTracker = ti;
                            }
                        }
                    }

                    // Deselects the code even when no row matched it.
                    if(visibility == 0 && selectedTrackers != null && selectedTrackers.contains(deviceCode)){
                        removeSelected(deviceCode);
                        preferences.edit().putString("checked_items", getSelected()).commit();
                    }

                    if(deviceInfo != null) {
                        for (Commons.DeviceInfo info : deviceInfo) {
                            if (deviceCode.equals(info.GetHideCode())) {
                                info.setVisible(visibility == 1);
                                if (visibility == 0)
                                    info.SetChecked(false);
                                else {
                                    // Showing sets the record's checked flag from the current
                                    // selection, so the next rebuild matches the rows.
                                    if(selectedTrackers != null){
                                        boolean selected = selectedTrackers.contains(info.GetHideCode());
                                        info.SetChecked(selected);
                                    }
                                }
                            }
                        }
                    }

                    if(trackerListAdapter != null) {
                        trackerListAdapter.notifyDataSetChanged();
                    }

                    // Hands the patched records to the view model without a local rebuild.
                    updateDeviceList();

                    if (visibility == 0 && showedTracker != null) {
                        showTrackerHiddenMessage(showedTracker);
                    }
                }else {
                    CustomTools.ShowToast(requireContext(), getString(R.string.model_param_load_error));
                    if(progressBar != null)
                        progressBar.setVisibility(View.GONE);
                }

            });
        }
    }

    /**
     * Returns false for null or enabled devices so the caller carries on. Otherwise it resets the
     * check box to the model state and opens the balance dialog when the balance is below the
     * prorated activation cost, or the enable dialog when it is not or when tariff data is
     * missing.
     */
    private boolean handleDisabledTrackerClick(Tracker tracker, CompoundButton visibilityCheck) {
        if (tracker == null || tracker.isEnable()) {
            return false;
        }
        if (visibilityCheck != null) {
            visibilityCheck.setChecked(tracker.isShown());
        }
        double activationCost = getTrackerActivationCost();
        if (tarifParams != null && tarifParams.getBalance() < activationCost) {
            showBalanceNoActivateDialog(tracker);
        } else {
            showEnableTrackerDialog(tracker);
        }
        return true;
    }

    /**
     * Cost for the rest of the current month: tariff cost / days in month * remaining days / 100.
     * Example: cost 3000, a 30-day month, on day 10 gives 3000 / 30 * 20 / 100 = 20.0; on the last
     * day it is 0.
     */
    private double getTrackerActivationCost() {
        if (tarifParams == null) {
            return 0.0;
        }
        Calendar calendar = Calendar.getInstance();
        int daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        if (daysInMonth <= 0) {
            return 0.0;
        }
        int remainingDays = daysInMonth - calendar.get(Calendar.DAY_OF_MONTH);
        return tarifParams.getTarifCost() / daysInMonth * remainingDays / 100.0;
    }

    private void showEnableTrackerDialog(Tracker tracker) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
        builder.setTitle(getString(R.string.enable_tracker_title));
        builder.setMessage(getString(R.string.enable_tracker));
        builder.setPositiveButton(com.lorvito.updater.R.string.yes, (dialog, which) -> startEnableTracker(tracker));
        builder.setNegativeButton(R.string.no, (dialog, which) -> {
        });
        builder.create().show();
    }

    /**
     * Requires a stored login or password, then network; the progress bar is shown before the
     * thread starts and the task hides it.
     */
    private void startEnableTracker(Tracker tracker) {
        if (preferences.getString("pref_lgt_login", "").equals("")
                && preferences.getString("pref_lgt_passwd", "").equals("")) {
            Commons.showAlertDialog(getActivity(), getString(R.string.adddevice_answ_1003));
            return;
        }
        if (CustomTools.haveNetworkConnection(requireContext(), Tag)) {
            enableTrackerTask = new EnableTrackerTask(requireContext(), tracker.getImei(), lang);
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            enableTrackerTask.start();
        } else {
            CustomTools.ShowToast(requireContext(), getString(R.string.device_group_no_internet));
        }
    }

    /**
     * Skipped when the fragment is no longer attached or the activity is finishing, since it can
     * be reached from a posted thread result.
     */
    private void showTrackerHiddenMessage(Tracker tracker) {
        if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.tracker_manage_hidden_title)
                .setMessage(getString(R.string.tracker_manage_hidden_message, tracker.getTrackName()))
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    private void showBalanceNoActivateDialog(Tracker tracker) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
        builder.setTitle(getString(R.string.block_device_title));
        builder.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material);
        builder.setMessage(getString(R.string.balance_no_activate));
        // The payment button appears off hosting accounts, or when Commons says payment is
        // available; it finishes the host activity before opening PaymentActivity.
        if (!isHostingAccount() || isPaymentAvailableForDisabledTrackerDialog()) {
            builder.setPositiveButton(R.string.calc_apply_button, (dialog, which) -> {
                if (getActivity() != null) {
                    getActivity().finish();
                }
                startActivity(new Intent(requireContext(), PaymentActivity.class));
            });
        }
        // Hiding is offered only for a shown device and drops it from the saved selection.
        if (tracker.isShown()) {
            builder.setNegativeButton(R.string.hide_button, (dialog, which) -> {
                tracker.setShown(false);
                if (selectedTrackers != null && preferences != null) {
                    removeSelected(tracker.getCode());
                    preferences.edit().putString("checked_items", getSelected()).commit();
                    trackerListAdapter.notifyDataSetChanged();
                }
            });
        }
        builder.create().show();
    }

    private boolean isPaymentAvailableForDisabledTrackerDialog() {
        return Commons.isPaymentAvailableForTrackerDialog(preferences, tarifParams);
    }

    /**
     * True when a monitoring platform is stored and it is not the main domain.
     */
    private boolean isHostingAccount() {
        return !WebApi.getMonitoringPlatform(requireContext(), "").equals("")
                && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(requireContext(), ""));
    }

    /**
     * Animates the view's layout height from currentHeight to newHeight over 300 ms; the sort
     * panel's 400 ms delays wait past it.
     */
    public static void slideView(View view, int currentHeight, int newHeight) {
        ValueAnimator slideAnimator = ValueAnimator
                .ofInt(currentHeight, newHeight)
                .setDuration(300);

        slideAnimator.addUpdateListener(animation -> {
            Integer value = (Integer) animation.getAnimatedValue();
            view.getLayoutParams().height = value.intValue();
            view.requestLayout();
        });

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.play(slideAnimator);
        animatorSet.start();
    }

    /**
     * Consumes a back press only to close an open SMS sheet; the host must call this and treat
     * false as "not handled".
     */
    public boolean onBackPressed(){
        if(smsSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
            smsSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            return true;
        }
        return false;
    }

    /**
     * Looks up the code among the rows on screen, with the last match winning, and opens the
     * editor for its IMEI. It returns false when no row matches, e.g. when the group is collapsed
     * or the list is empty.
     */
    public boolean startEditActivity(String code){

        Intent intent = new Intent(requireContext(), TrackerEditActivity.class);

        Tracker selected = null;
        for(Tracker tracker: trackers)
            if(tracker.getCode().equals(code))
                selected = tracker;

        if(selected != null) {
            intent.putExtra("tracker", selected.getImei());
            TrackerActivityRequestLauncher.launch(intent);
            return  true;
        }

        return false;
    }
}
