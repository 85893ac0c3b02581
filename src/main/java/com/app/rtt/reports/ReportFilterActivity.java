/*
 * Lets the user edit a report filter (sort type, start and end dates, name and a set of selected
 * trackers) and finishes with RESULT_OK after committing it, or with RESULT_CANCELED otherwise.
 * Two ReportFilter objects are built the same way: reportFilter takes every edit, while oldFilters
 * is never changed here and acts as the baseline that setSaveVisibility compares against to show
 * or hide the save button. Trackers come from the "pref_devices_list" preference, filtered to
 * entries whose username matches the mydevice string. TrackerAdapter shows them either as a flat
 * list or sorted by model with header rows inserted. Checking a row adds or removes tracker codes
 * on reportFilter, and checking a header applies that to every device of its model.
 */
package com.app.rtt.reports;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.deivcefragments.SmsCommandActivity;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.MarkerFactory;
import com.app.rtt.viewer.databinding.ReportFilterActivityLayoutBinding;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lorvito.updater.R;
import com.lib.customtools.CustomTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;

public class ReportFilterActivity extends AppCompatActivity {

    private Toolbar toolBar;

    private ReportFilter reportFilter;
    /**
     * Snapshot of the stored filter, used only for comparison; saving does not refresh it because
     * the activity finishes right after commit.
     */
    private ReportFilter oldFilters;

    private SharedPreferences preferences;

    private ReportFilterActivityLayoutBinding binding;

    private AppCompatSpinner sortSpinner;
    private TextInputEditText startDateEdit;
    private TextInputEditText endDateEdit;
    private TextInputEditText nameEdit;

    private TextInputEditText trackersEdit;
    private TextInputLayout trackerButton;

    private RecyclerView freeRV;
    private Button saveTrackerButton;
    private Button saveButton;
    private TrackerAdapter trackerAdapter;
    private TextView nofreeText;
    private PopupMenu popup;
    /**
     * The same ArrayList instance is handed to TrackerAdapter, so the popup handlers clear and
     * refill it in place and then notify the adapter, instead of assigning a new list.
     */
    private ArrayList<Commons.DeviceInfo> deviceInfo;

    private RelativeLayout freeTrackerLayout;

    private ImageView sortButton;

    /**
     * Tracker codes selected when the tracker panel was last opened; saveTrackerButton is shown
     * only while the current selection differs from this set.
     */
    private Set<String> oldTrackers;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped with the app locale before super so resources resolve in
        // that language, and SplitCompat.installActivity makes split-module resources reachable
        // from this activity.
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        binding = ReportFilterActivityLayoutBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        Commons.EnableEgdeToEdgeforActivity(this, getWindow(), binding.getRoot());
        setOnBackPressed();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        reportFilter = new ReportFilter(this);
        oldFilters = new ReportFilter(this);
        toolBar = findViewById(R.id.toolbar);
        toolBar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolBar.setNavigationOnClickListener(v->finish());
        sortSpinner = binding.typeReportSpinner;
        startDateEdit = binding.startReportEdit;
        endDateEdit = binding.endReportEdit;
        nameEdit = binding.nameReportEdit;
        trackersEdit = binding.trackersReportEdit;
        freeRV = binding.trackers.freeTrackerRecycler;
        freeTrackerLayout = binding.trackers.freeTrackerLayout;
        nofreeText = binding.trackers.noFreeText;
        sortButton = binding.trackers.sortButton;
        saveTrackerButton = binding.trackers.saveButton;
        saveButton = binding.saveButton;
        ImageView startDeleteButton = binding.startDeleteButton;
        ImageView endDeleteButton = binding.endDeleteButton;
        // Clearing a date empties both the field and the filter, then rechecks whether the filter
        // now differs from the stored one.
        startDeleteButton.setOnClickListener(l->{
            startDateEdit.setText("");
            reportFilter.setStartDate("");
            setSaveVisibility();
        });
        endDeleteButton.setOnClickListener(l->{
            endDateEdit.setText("");
            reportFilter.setEndDate("");
            setSaveVisibility();
        });
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, com.app.rtt.viewer.R.array.report_sort_types, com.lib.logger.R.layout.support_simple_spinner_dropdown_item);
        adapter.setDropDownViewResource(com.lib.logger.R.layout.support_simple_spinner_dropdown_item);
        sortSpinner.setAdapter(adapter);
        // The spinner can report its initial selection through onItemSelected, so the position
        // check below keeps that first call from counting as an edit.
        sortSpinner.setSelection(reportFilter.getSortType());
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != reportFilter.getSortType()){
                    reportFilter.setSortType(position);
                    setSaveVisibility();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // setTrackersLabel also calls setSaveVisibility, which sets the save button's initial
        // state (hidden while reportFilter equals oldFilters).
        setTrackersLabel();
        startDateEdit.setText(reportFilter.getStartDate());
        endDateEdit.setText(reportFilter.getEndDate());
        // The text is set before the TextWatcher is attached, so filling in the stored name does
        // not count as an edit.
        nameEdit.setText(reportFilter.getName());
        // Menu item ids equal their indexes: 0 groups the list by model and 1 shows it ungrouped,
        // and the same index is stored under "popup_oper" and in the saved state.
        popup=new PopupMenu(this, sortButton);
        popup.getMenu().add(0, 0, 0, getString(com.app.rtt.viewer.R.string.model_sort));
        popup.getMenu().getItem(0).setCheckable(true);
        popup.getMenu().add(0, 1, 0, getString(com.app.rtt.viewer.R.string.unssort));
        popup.getMenu().getItem(1).setCheckable(true);

        sortButton.setOnClickListener(l->{
            popup.show();
            // The item listener is attached again on every click of sortButton, replacing the
            // earlier one.
            popup.setOnMenuItemClickListener(aux->{
                if (aux.getItemId() == 0){
                    popup.getMenu().getItem(0).setChecked(true);
                    popup.getMenu().getItem(1).setChecked(false);
                    preferences.edit().putInt("popup_oper", 0).commit();
                    try {
                        // Grouped mode reparses the device list, keeps only own devices, sorts
                        // them with ModelUpComp and lets Commons.addGroups insert headers,
                        // enabling a header when one of its devices is already assigned;
                        // nofreeText is shown if addGroups returns 0.
                        ArrayList<Commons.DeviceInfo> list = Commons.ParseDevices(this, preferences.getString("pref_devices_list", ""), true);
                        if (list != null) {
                            deviceInfo.clear();
                            deviceInfo.addAll(list);
                            if (deviceInfo.size() != 0){
                                // The loop walks backwards so removing index i never shifts an
                                // entry that is still unvisited; with three entries, removing
                                // index 2 and then 1 leaves index 0 where it was.
                                for (int i = deviceInfo.size() - 1; i >= 0; i--) {
                                    // Group id 0 marks an ordinary device row for TrackerAdapter
                                    // and setGroupChecked.
                                    deviceInfo.get(i).setGroupId(0);
                                    if (!deviceInfo.get(i).GetUsername().equals(getString(com.app.rtt.viewer.R.string.mydevice)))
                                        deviceInfo.remove(i);
                                }
                                Collections.sort(deviceInfo, new SmsCommandActivity.ModelUpComp());
                                int cont = Commons.addGroups(deviceInfo, (device, group)->{
                                    if (trackerAdapter.assigned.contains(device.GetHideCode()))
                                        group.setEnable(true);
                                });
                                if (cont == 0){
                                    nofreeText.setVisibility(View.VISIBLE);
                                }
                            }
                            trackerAdapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Ungrouped mode runs the same parse and filter but neither sorts nor adds
                // headers, so every row keeps group id 0.
                if (aux.getItemId() == 1){
                    preferences.edit().putInt("popup_oper", 1).commit();
                    popup.getMenu().getItem(0).setChecked(false);
                    popup.getMenu().getItem(1).setChecked(true);
                    try {
                        ArrayList<Commons.DeviceInfo> list = Commons.ParseDevices(this, preferences.getString("pref_devices_list", ""), true);
                        if (list != null) {
                            deviceInfo.clear();
                            deviceInfo.addAll(list);
                            if (deviceInfo.size() != 0){
                                for (int i = deviceInfo.size() - 1; i >= 0; i--) {
                                    deviceInfo.get(i).setGroupId(0);
                                    if (!deviceInfo.get(i).GetUsername().equals(getString(com.app.rtt.viewer.R.string.mydevice)))
                                        deviceInfo.remove(i);
                                }
                            }
                            trackerAdapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return true;
            });
        });

        // The checked item must be set before loadDeviceList runs, because that method decides on
        // grouping by reading whether item 0 is checked; a saved value of 0 selects grouping and
        // any other value selects the flat list.
        if (savedInstanceState != null)
        {
            int restore_popup;
            restore_popup = savedInstanceState.getInt("popup");
            if (restore_popup == 0)
            {
                popup.getMenu().getItem(0).setChecked(true);
                popup.getMenu().getItem(1).setChecked(false);
            }
            else
            {
                popup.getMenu().getItem(0).setChecked(false);
                popup.getMenu().getItem(1).setChecked(true);
            }
        }
        else {
            // Without saved state the stored index is used, defaulting to 0 (grouped).
            popup.getMenu().getItem(preferences.getInt("popup_oper", 0)).setChecked(true);
        }
        startDateEdit.setOnClickListener(l->{
            clearCurrentFocus();
            // A null date means the picker closed without a choice, and nothing changes.
            Commons.setCalendar(this, com.app.rtt.viewer.R.string.start_date, getSupportFragmentManager(), date->{
                if (date != null){
                    // A start date later than a non-empty end date is rejected with a toast; the
                    // comparison is strict, so equal dates are accepted. With end on the 10th,
                    // picking the 12th shows the toast and keeps the old value.
                    if (!endDateEdit.getText().toString().isEmpty()
                            && Commons.dateToLong(endDateEdit.getText().toString()) < date){
                        CustomTools.ShowToast(getApplicationContext(), getString(com.app.rtt.viewer.R.string.date_start_error));
                        return;
                    }
                    startDateEdit.setText(Commons.dateToString(date));
                    reportFilter.setStartDate(startDateEdit.getText().toString());
                    setSaveVisibility();
                }
            });
        });
        endDateEdit.setOnClickListener(l->{
            clearCurrentFocus();
            Commons.setCalendar(this, com.app.rtt.viewer.R.string.date_end, getSupportFragmentManager(), date->{
                if (date != null){
                    // Same check in reverse: an end date before a non-empty start date is rejected
                    // and equal dates pass.
                    if (!startDateEdit.getText().toString().isEmpty()
                        && Commons.dateToLong(startDateEdit.getText().toString()) > date){
                        CustomTools.ShowToast(getApplicationContext(), getString(com.app.rtt.viewer.R.string.date_end_error));
                        return;
                    }
                    endDateEdit.setText(Commons.dateToString(date));
                    reportFilter.setEndDate(endDateEdit.getText().toString());
                    setSaveVisibility();
                }
            });
        });
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each keystroke copies the whole field into the filter and rechecks whether the
                // save button is needed.
                reportFilter.setName(nameEdit.getText().toString());
                setSaveVisibility();
            }
        });
        trackerButton = binding.trackersLayout;
        oldTrackers = new HashSet<>();
        // Opening the tracker panel first records the current selection in oldTrackers, so later
        // toggles can be compared against what was selected on entry.
        trackersEdit.setOnClickListener(l->{
            clearCurrentFocus();
            oldTrackers.clear();
            oldTrackers.addAll(reportFilter.getTrackers());
            Commons.animationSlideUp(freeTrackerLayout);
        });
        // Tracker choices are already written to reportFilter as they are toggled, so this button
        // only hides itself and slides the panel away; the main save button still commits them.
        saveTrackerButton.setOnClickListener(l->{
            saveTrackerButton.setVisibility(View.GONE);
            if (freeTrackerLayout.getVisibility() == View.VISIBLE)
                Commons.animationSlideDown(freeTrackerLayout);
        });
        // deviceInfo must be loaded before the adapter is built, because the adapter keeps this
        // list reference; the popup must already exist since loading reads its checked item.
        loadDeviceList();
        trackerAdapter = new TrackerAdapter(deviceInfo, reportFilter);
        freeRV.setLayoutManager(new LinearLayoutManager(this));
        freeRV.setAdapter(trackerAdapter);

        // Canceled is the default result, so leaving by back or the toolbar arrow reports no
        // change.
        setResult(RESULT_CANCELED);
        saveButton.setOnClickListener(l->{
            setResult(RESULT_OK);
            // The filter is committed before finish, so the caller sees the stored values when it
            // receives RESULT_OK.
            reportFilter.commit();
            finish();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        toolBar.setTitle(com.app.rtt.viewer.R.string.filter_title);
    }

    /**
     * Hides the keyboard and drops focus before a date picker or the tracker panel opens, so the
     * name field does not keep the keyboard open behind them.
     */
    private void clearCurrentFocus(){
        View currentFocus = getCurrentFocus();
        if(currentFocus != null && currentFocus.isFocused())
        {
            Commons.hideKeyboard(this);
            currentFocus.clearFocus();
        }
    }

    /**
     * Whether the filter is dirty is decided by ReportFilter.equals against the snapshot, so
     * undoing an edit hides the button again.
     */
    private void setSaveVisibility(){
        if (!reportFilter.equals(oldFilters))
            saveButton.setVisibility(View.VISIBLE);
        else
            saveButton.setVisibility(View.GONE);
    }

    /**
     * Each row is either a header (group id above 0, whose device name holds a model) or a device
     * (group id 0), and binding and click handling branch on that.
     */
    private class TrackerAdapter extends RecyclerView.Adapter<TrackerAdapter.ViewHolder> {

        private ArrayList<Commons.DeviceInfo> list;
        /**
         * The set from reportFilter.getTrackers(), read to decide the checked state of device rows
         * and to skip codes that are already added.
         */
        private Set<String> assigned = new HashSet<>();
        private final MarkerFactory markerFactory;


        public TrackerAdapter(ArrayList<Commons.DeviceInfo> list, ReportFilter reportFilter) {
            this.list = list;
            this.assigned = reportFilter.getTrackers();
            markerFactory = new MarkerFactory(getApplicationContext());
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(com.app.rtt.viewer.R.layout.device_tracker_item, viewGroup, false);
            return new TrackerAdapter.ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int i) {
            viewHolder.nameText.setText(list.get(i).GetDeviceName());
            // Header rows hide the detail views and take their checked state from isEnable, which
            // setGroupChecked and the header click keep up to date.
            if (list.get(i).getGroupId() > 0){
                viewHolder.nameText.setTextColor(getResources().getColor(R.color.colorWhite));
                viewHolder.modelText.setVisibility(View.GONE);
                viewHolder.imeiText.setVisibility(View.GONE);
                viewHolder.statusText.setVisibility(View.GONE);
                viewHolder.icon.setVisibility(View.GONE);
                viewHolder.cardView.setCardBackgroundColor(getResources().getColor(com.app.rtt.viewer.R.color.color_list_headers));
                if (list.get(i).isEnable()){
                    viewHolder.showCheck.setChecked(true);
                }
                else {
                    viewHolder.showCheck.setChecked(false);
                }
            }
            else {
                // Device rows show their details and are checked when their hide code is in
                // assigned; statusText is filled but hidden again at the end.
                viewHolder.modelText.setVisibility(View.VISIBLE);
                viewHolder.imeiText.setVisibility(View.VISIBLE);
                viewHolder.statusText.setVisibility(View.VISIBLE);
                viewHolder.icon.setVisibility(View.VISIBLE);
                viewHolder.showCheck.setVisibility(View.VISIBLE);
                // The marker icon is looked up by the device's hide code.
                viewHolder.icon.setImageResource(markerFactory.getIcon(list.get(i).GetHideCode(), MarkerFactory.TYPE_ICON_GREEN));
                viewHolder.nameText.setTextColor(getResources().getColor(com.app.rtt.viewer.R.color.color_text));
                viewHolder.modelText.setTextColor(getResources().getColor(com.app.rtt.viewer.R.color.color_text));
                viewHolder.imeiText.setTextColor(getResources().getColor(com.app.rtt.viewer.R.color.color_text));
                viewHolder.statusText.setTextColor(getResources().getColor(com.app.rtt.viewer.R.color.color_text));
                viewHolder.cardView.setCardBackgroundColor(getResources().getColor(com.app.rtt.viewer.R.color.colorNavCards));
                viewHolder.modelText.setText(list.get(i).GetModel());
                viewHolder.imeiText.setText(list.get(i).getImei());
                viewHolder.statusText.setText(list.get(i).GetDeviceName());

                if (assigned.contains(list.get(i).GetHideCode())){
                    viewHolder.showCheck.setChecked(true);
                }
                else {
                    viewHolder.showCheck.setChecked(false);
                }
                viewHolder.statusText.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        public void setList(ArrayList<Commons.DeviceInfo> list) {
            this.list = list;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private TextView nameText;
            private TextView modelText;
            private TextView imeiText;
            private TextView statusText;
            private ImageView icon;
            private CheckBox showCheck;
            private CardView cardView;

            public ViewHolder(View itemView) {
                super(itemView);
                nameText = itemView.findViewById(com.app.rtt.viewer.R.id.name_text);
                modelText = itemView.findViewById(com.app.rtt.viewer.R.id.model_text);
                imeiText = itemView.findViewById(com.app.rtt.viewer.R.id.imei_text);
                statusText = itemView.findViewById(com.app.rtt.viewer.R.id.status_text);
                icon = itemView.findViewById(com.app.rtt.viewer.R.id.icon_image);
                showCheck = itemView.findViewById(com.app.rtt.viewer.R.id.show_item_checkbox);
                cardView = itemView.findViewById(com.app.rtt.viewer.R.id.tracker_recycle);
                // Tapping the card toggles the checkbox and then calls its click listener, since
                // setChecked alone does not run the listener.
                cardView.setOnClickListener(v->{
                    showCheck.setChecked(!showCheck.isChecked());
                    showCheck.callOnClick();
                });

                showCheck.setOnClickListener(l->{
                    // The position can be NO_POSITION while the list is being laid out, in which
                    // case the click is ignored.
                    int position = getAdapterPosition();
                    boolean isCheck = showCheck.isChecked();
                    if (position != RecyclerView.NO_POSITION){
                        // A header click applies its new state to every device in deviceInfo whose
                        // model equals the header's name. Because deviceInfo is the adapter's
                        // list, the loop index i is also the row position passed to
                        // notifyItemChanged. Entries with a null model are skipped.
                        if (list.get(position).getGroupId() > 0){
                            String model = list.get(position).GetDeviceName();
                            list.get(position).setEnable(isCheck);
                            int i = 0;
                            int cont = 0;
                            for (Commons.DeviceInfo dev: deviceInfo){
                                if (dev.GetModel() != null){
                                    if (dev.GetModel().equals(model)){
                                        if (isCheck){
                                            if (!assigned.contains(dev.GetHideCode()))
                                                reportFilter.addTracker(dev.GetHideCode());
                                        }
                                        else {
                                            reportFilter.removeTracker(dev.GetHideCode());
                                        }
                                        notifyItemChanged(i);
                                        cont++;
                                    }
                                }
                                i++;
                            }
                            // If no device matched the header's model, the checkbox is set back to
                            // unchecked.
                            if (cont == 0){
                                showCheck.setChecked(false);
                            }
                        }
                        else {
                            // A device click changes only that tracker, then rechecks whether its
                            // model's header should stay checked.
                            if (isCheck)
                                reportFilter.addTracker(list.get(position).GetHideCode());
                            else
                                reportFilter.removeTracker(list.get(position).GetHideCode());
                            setGroupChecked(list.get(position));
                        }
                        // After each toggle the label is refreshed and the tracker save button is
                        // shown only when the selection differs from the set recorded when the
                        // panel opened.
                        setTrackersLabel();
                        if (oldTrackers != null && reportFilter.isTrackersChanged(oldTrackers)){
                            saveTrackerButton.setVisibility(View.VISIBLE);
                        }
                        else {
                            saveTrackerButton.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }
    }

    /**
     * Expects deviceInfo sorted by model and inserts a header before each run of equal models,
     * numbering headers 1, 2 and so on. For models [A, A, B]: a header for A goes to index 0,
     * giving [hA, A, A, B]; at i=3, B differs, so hB is inserted there and the list becomes [hA,
     * A, A, hB, B]. The loop reads size each pass, so the device that triggered an insert is
     * visited next and can enable its new header. An empty list only shows nofreeText.
     */
    private void addGroups(){
        Commons.DeviceInfo group = new Commons.DeviceInfo();
        if (deviceInfo == null || deviceInfo.size() == 0){
            nofreeText.setVisibility(View.VISIBLE);
            return;
        }
        group.setGroupId(1);
        group.SetDeviceName(deviceInfo.get(0).GetModel());
        group.SetUsername(deviceInfo.get(0).GetUsername());
        group.setEnable(false);
        deviceInfo.add(0, group);
        int cont = 2;
        for (int i = 1; i < deviceInfo.size(); i++){
            if (!deviceInfo.get(i).GetModel().equals(group.GetDeviceName())) {
                group = new Commons.DeviceInfo();
                group.setGroupId(cont);
                group.setEnable(false);
                group.SetDeviceName(deviceInfo.get(i).GetModel());
                group.SetUsername(deviceInfo.get(i).GetUsername());
                deviceInfo.add(i, group);
                cont++;
            }
            else {
                if (reportFilter != null && reportFilter.isTrackerAssigned(deviceInfo.get(i).GetHideCode())) {
                    group.setEnable(true);
                }
            }
        }
    }

    /**
     * A parse error or null result falls back to an empty list, so the adapter never gets null.
     * nofreeText is hidden whenever the parsed list is non-empty; if filtering then leaves nothing
     * in grouped mode, addGroups shows it again.
     */
    private void loadDeviceList(){
        try {
            deviceInfo = Commons.ParseDevices(this, preferences.getString("pref_devices_list", ""), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (deviceInfo == null)
            deviceInfo = new ArrayList<>();
        if (deviceInfo.size() != 0){
            for (int i = deviceInfo.size() - 1; i >= 0; i--) {
                deviceInfo.get(i).setGroupId(0);
                if (!deviceInfo.get(i).GetUsername().equals(getString(com.app.rtt.viewer.R.string.mydevice)))
                    deviceInfo.remove(i);
            }
            nofreeText.setVisibility(View.GONE);
            // Grouping follows the popup item checked earlier in onCreate from the saved state or
            // preferences.
            if (popup.getMenu().getItem(0).isChecked()) {
                Collections.sort(deviceInfo, new SmsCommandActivity.ModelUpComp());
                addGroups();
            }
        }
    }

    /**
     * A count of 0 shows the all_tracker_selected text, otherwise the count is formatted into
     * tracker_selected; the save button state is rechecked as well.
     */
    private void setTrackersLabel(){
        if (reportFilter.getTrackersCount() == 0)
            trackersEdit.setText(getString(com.app.rtt.viewer.R.string.all_tracker_selected));
        else
            trackersEdit.setText(getString(com.app.rtt.viewer.R.string.tracker_selected, String.valueOf(reportFilter.getTrackersCount())));
        setSaveVisibility();
    }

    /**
     * Finds the header whose name equals the device's model and checks whether any device of that
     * model is assigned, stopping at the first one found. In grouped order the header comes before
     * its devices, so it is found before the break. In flat mode there is no header and nothing
     * happens. The row is redrawn only when the header's state changes.
     */
    private void setGroupChecked(Commons.DeviceInfo device){
        int groupIndex = 0;
        Commons.DeviceInfo group = null;
        boolean isChecked = false;
        if (device != null && deviceInfo != null){
            int cont = 0;
            for (Commons.DeviceInfo dev: deviceInfo){
                if (dev.getGroupId() > 0 && dev.GetDeviceName().equals(device.GetModel())){
                    group = dev;
                    groupIndex = cont;
                }
                if (dev.getGroupId() == 0 && dev.GetModel().equals(device.GetModel()) && reportFilter.isTrackerAssigned(dev.GetHideCode())){
                    isChecked = true;
                    break;
                }
                cont++;
            }
        }
        if (group != null && group.isEnable() != isChecked){
            group.setEnable(isChecked);
            trackerAdapter.notifyItemChanged(groupIndex);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves 0 when grouping is checked and 1 otherwise; onCreate reads this back under
        // "popup".
        outState.putInt("popup", popup.getMenu().getItem(0).isChecked() ? 0 : 1);
    }

    /**
     * Back first closes the tracker panel if it is open and only otherwise finishes, leaving the
     * result as canceled unless save was pressed.
     */
    private void setOnBackPressed(){
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (freeTrackerLayout.getVisibility() == View.VISIBLE){
                    Commons.animationSlideDown(freeTrackerLayout);
                }
                else {
                    finish();
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }
}
