/*
 * Edits a journal filter: which event types, note channels and trackers the journal shows, and how
 * entries are sorted. onCreate loads a JournalFilter, fills every checkbox and the sort spinner
 * from it, and attaches listeners that write each change straight back into that filter. Only the
 * main save button calls commit before closing. The tracker panel shows the shared devices list
 * through TrackerAdapter, either flat or grouped by model with header entries (groupId > 0)
 * inserted by addGroups, and setGroupChecked keeps each header's checkbox in step with its
 * members. The grouped or flat choice is remembered in a preference and in the saved instance
 * state.
 */
package com.app.rtt.journal;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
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
import com.app.rtt.viewer.R;
import com.app.rtt.viewer.databinding.JournalFilterActivityLayoutBinding;
import com.google.android.play.core.splitcompat.SplitCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JournalFilterActivity extends AppCompatActivity {

    private JournalFilterActivityLayoutBinding binding;
    private Toolbar toolBar;
    private AppCompatSpinner sortSpinner;
    private JournalFilter journalFilter;
    private SharedPreferences preferences;
    /**
     * Shared by reference with TrackerAdapter, so adapter positions are indexes into this list. In
     * grouped mode it also holds header entries, which is why code that counts or selects real
     * devices checks getGroupId() == 0.
     */
    private ArrayList<Commons.DeviceInfo> devices;
    private ImageView selectButton;
    private AppCompatCheckBox geoCheck, onCheck, offCheck, rttCheck, otherCheck, startCheck, stopCheck, changeCheck, chargeCheck, accelCheck,
            sosCheck, settingsCheck, screenCheck, inetCheck, gpsCheck, gpsLostCheck, customCheck;
    /**
     * Six note-channel boxes, labelled in order from the journal_events_notetype string array.
     */
    private AppCompatCheckBox[] channels;
    /**
     * Shared by every event checkbox. It stores the new state in the filter, shows or hides the
     * rtt sub-event card when the rtt box itself changes, and refreshes the select-all icon after
     * any change.
     */
    private CompoundButton.OnCheckedChangeListener listener = (button, value) -> {
        journalFilter.setEventCheck((CheckBox) button, value);
        if (button.getId() == R.id.rtt_check) {
            if (value)
                this.rttLayout.setVisibility(View.VISIBLE);
            else {
                this.rttLayout.setVisibility(View.GONE);
                // Unchecking the rtt parent also clears its twelve sub-event boxes. Each of those
                // setChecked calls re-enters this listener and stores false in the filter.
                selectAllChecks(false);
            }
        }
        setSelectButtonIcon(isAllSelected());
    };
    /**
     * Channel boxes only mirror their state into the filter and have no dependent UI.
     */
    private CompoundButton.OnCheckedChangeListener channelListener = (button, value) -> journalFilter.setChannelCheck((CheckBox) button, value);
    // TRACKER LAYOUT VARIABLES
    private RelativeLayout freeTrackerLayout;
    private RelativeLayout trackerButton;
    private Button saveTrackerButton;
    private TextView trackerCountText;
    private TrackerAdapter trackerAdapter;
    private CardView rttLayout;
    private PopupMenu popup;
    /**
     * IMEIs selected when the tracker panel was opened. They are compared with the live filter to
     * decide whether the panel's save button is shown.
     */
    private List<String> oldTrackers;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped with the app locale before the activity uses it.
        // SplitCompat.installActivity then makes resources and code from installed Play feature
        // splits available to this activity.
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Commons.initLocale(this);

        binding = JournalFilterActivityLayoutBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        Commons.EnableEgdeToEdgeforActivity(this, getWindow(), binding.getRoot());

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        journalFilter = new JournalFilter(this);
        sortSpinner = binding.typeJournalSpinner;

        // Loaded once here. The sort menu reloads it later to drop or rebuild the group headers.
        devices = JournalViewModel.getDevices(this);
        // Если поле devices пустое, добавляем все устройства
        if (journalFilter.deviceCount() == 0 && devices.size() != 0) {
            journalFilter.addDevice(JournalFilter.getDevicesImeiList(devices));
        }

        toolBar = findViewById(com.lorvito.updater.R.id.toolbar);
        toolBar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without calling journalFilter.commit, unlike the save button below.
                finish();
            }
        });

        geoCheck = binding.geozoneCheck;
        onCheck = binding.events.enableCheck;
        offCheck = binding.events.disableCheck;
        rttCheck = binding.events.rttCheck;
        otherCheck = binding.events.otherEventsCheck;
        startCheck = binding.events.startCheck;
        stopCheck = binding.events.stopCheck;
        changeCheck = binding.events.changeCheck;
        chargeCheck = binding.events.chargeCheck;
        accelCheck = binding.events.accelCheck;
        sosCheck = binding.events.sosCheck;
        settingsCheck = binding.events.settingsCheck;
        screenCheck = binding.events.screenCheck;
        inetCheck = binding.events.inetCheck;
        gpsCheck = binding.events.gpsCheck;
        gpsLostCheck = binding.events.gpslostCheck;
        customCheck = binding.events.customCheck;
        selectButton = binding.events.selectButton;

        channels = new AppCompatCheckBox[]{
                binding.ch1,
                binding.ch2,
                binding.ch3,
                binding.ch4,
                binding.ch5,
                binding.ch6,
        };

        trackerButton = binding.trackerLayout;
        saveTrackerButton = binding.trackers.saveButton;
        freeTrackerLayout = binding.trackers.freeTrackerLayout;
        trackerCountText = binding.trackerCount;
        rttLayout = binding.events.rttEventsLayout;

        binding.trackers.noFreeText.setVisibility(View.GONE);
        binding.saveButton.setOnClickListener(v -> {
            // The only place the edited filter is committed. All other listeners only change the
            // in-memory JournalFilter.
            journalFilter.commit();
            finish();
        });

        // POP UP MENU
        popup = new PopupMenu(this, binding.trackers.sortButton);
        // Item ids equal their indexes (0 = group by model, 1 = unsorted), so getItem(id) and
        // getItemId() can be used interchangeably.
        popup.getMenu().add(0, 0, 0, getString(R.string.model_sort));
        popup.getMenu().getItem(0).setCheckable(true);
        popup.getMenu().add(0, 1, 0, getString(R.string.unssort));
        popup.getMenu().getItem(1).setCheckable(true);

        if (savedInstanceState != null) {
            int id = savedInstanceState.getInt("popup");
            if (id == 0) {
                popup.getMenu().getItem(0).setChecked(true);
                popup.getMenu().getItem(1).setChecked(false);
            } else {
                popup.getMenu().getItem(0).setChecked(false);
                popup.getMenu().getItem(1).setChecked(true);
            }
        } else {
            // Defaults to 0, so a first launch shows the list grouped by model.
            int position = preferences.getInt("popup_journal", 0);
            popup.getMenu().getItem(position).setChecked(true);
        }

        binding.trackers.sortButton.setOnClickListener(v -> {
            popup.show();
            // Each choice is persisted with commit() and the devices list is rebuilt in place.
            popup.setOnMenuItemClickListener(item -> {
                if (item.getItemId() == 0) {
                    popup.getMenu().getItem(0).setChecked(true);
                    popup.getMenu().getItem(1).setChecked(false);
                    preferences.edit().putInt("popup_journal", 0).commit();
                    ArrayList<Commons.DeviceInfo> deviceInfos = JournalViewModel.getDevices(this);
                    // проверим, вдруг что. null быть не должно
                    if (deviceInfos != null) {
                        // Cleared and refilled rather than replaced because trackerAdapter holds
                        // this same list object. Reloading also discards the headers from an
                        // earlier grouping, so choosing the grouped view twice does not stack
                        // headers.
                        devices.clear();
                        devices.addAll(deviceInfos);
                        if (devices.size() != 0) {
                            // сортируем по моделям и вставляем модели в  адаптер для трекеров
                            Collections.sort(devices, new SmsCommandActivity.ModelUpComp());
                            // Headers are inserted only after sorting, because addGroups starts a
                            // new group whenever the model changes from one entry to the next.
                            addGroups();
                        }
                        trackerAdapter.notifyDataSetChanged();
                    }
                }
                if (item.getItemId() == 1) {
                    preferences.edit().putInt("popup_journal", 1).commit();
                    popup.getMenu().getItem(0).setChecked(false);
                    popup.getMenu().getItem(1).setChecked(true);
                    ArrayList<Commons.DeviceInfo> deviceInfos = JournalViewModel.getDevices(this);
                    // проверим, вдруг что. null быть не должно
                    if (deviceInfos != null) {
                        // Flat mode: the fresh list has no header entries, so rows show devices
                        // only.
                        devices.clear();
                        devices.addAll(deviceInfos);
                        trackerAdapter.notifyDataSetChanged();
                    }
                }
                return true;
            });
        });

        ArrayAdapter<CharSequence> sortAdapter = ArrayAdapter.createFromResource(this, R.array.journal_sort_types, com.lib.logger.R.layout.support_simple_spinner_dropdown_item);
        sortAdapter.setDropDownViewResource(com.lib.logger.R.layout.support_simple_spinner_dropdown_item);
        sortSpinner.setAdapter(sortAdapter);
        // The filter's sort type is the position in the journal_sort_types array.
        sortSpinner.setSelection(journalFilter.getSortType());
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                journalFilter.setSortType(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        otherCheck.setVisibility(View.VISIBLE);

        // Each listener is attached before setChecked. Whenever the stored value differs from the
        // box's current state, the change runs through the listener just like a user tap.
        geoCheck.setOnCheckedChangeListener(listener);
        geoCheck.setChecked(journalFilter.getEventCheck(geoCheck));

        onCheck.setOnCheckedChangeListener(listener);
        onCheck.setChecked(journalFilter.getEventCheck(onCheck));
        offCheck.setOnCheckedChangeListener(listener);
        offCheck.setChecked(journalFilter.getEventCheck(offCheck));
        rttCheck.setOnCheckedChangeListener(listener);
        rttCheck.setChecked(journalFilter.getEventCheck(rttCheck));
        // The card visibility is set explicitly, because no callback fires when the stored value
        // already matches the box.
        if (rttCheck.isChecked())
            rttLayout.setVisibility(View.VISIBLE);
        else
            rttLayout.setVisibility(View.GONE);
        otherCheck.setOnCheckedChangeListener(listener);
        otherCheck.setChecked(journalFilter.getEventCheck(otherCheck));

        startCheck.setOnCheckedChangeListener(listener);
        startCheck.setChecked(journalFilter.getEventCheck(startCheck));
        stopCheck.setOnCheckedChangeListener(listener);
        stopCheck.setChecked(journalFilter.getEventCheck(stopCheck));
        changeCheck.setOnCheckedChangeListener(listener);
        changeCheck.setChecked(journalFilter.getEventCheck(changeCheck));
        chargeCheck.setOnCheckedChangeListener(listener);
        chargeCheck.setChecked(journalFilter.getEventCheck(chargeCheck));
        accelCheck.setOnCheckedChangeListener(listener);
        accelCheck.setChecked(journalFilter.getEventCheck(accelCheck));
        sosCheck.setOnCheckedChangeListener(listener);
        sosCheck.setChecked(journalFilter.getEventCheck(sosCheck));
        settingsCheck.setOnCheckedChangeListener(listener);
        settingsCheck.setChecked(journalFilter.getEventCheck(settingsCheck));
        screenCheck.setOnCheckedChangeListener(listener);
        screenCheck.setChecked(journalFilter.getEventCheck(screenCheck));
        inetCheck.setOnCheckedChangeListener(listener);
        inetCheck.setChecked(journalFilter.getEventCheck(inetCheck));
        gpsCheck.setOnCheckedChangeListener(listener);
        gpsCheck.setChecked(journalFilter.getEventCheck(gpsCheck));
        gpsLostCheck.setOnCheckedChangeListener(listener);
        gpsLostCheck.setChecked(journalFilter.getEventCheck(gpsLostCheck));
        customCheck.setOnCheckedChangeListener(listener);
        customCheck.setChecked(journalFilter.getEventCheck(customCheck));
        // CHANNELS
        String[] channelTitles = getResources().getStringArray(R.array.journal_events_notetype);
        // The loop is bounded by the titles array, so that array must have at most six entries or
        // channels[i] throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < channelTitles.length; i++) {
            channels[i].setText(channelTitles[i]);
            channels[i].setOnCheckedChangeListener(channelListener);
            channels[i].setChecked(journalFilter.getChannelCheck(channels[i]));
        }

        // BUTTONS "SELECT ALL" & "SELECT NONE"
        selectButton.setOnClickListener(v -> {
            // Toggles only the twelve rtt sub-event boxes. For example, with eleven checked,
            // isAllSelected is false, so a press checks all twelve.
            if (isAllSelected()) {
                selectAllChecks(false);
                selectButton.setImageResource(R.drawable.ic_unselect_all);
            } else {
                selectAllChecks(true);
                selectButton.setImageResource(R.drawable.ic_select_all);
            }
        });
        setSelectButtonIcon(isAllSelected());

        // TRACKER LAYOUT
        saveTrackerButton.setOnClickListener(v -> {
            // Closing the panel only hides it. The selection stays in journalFilter until the main
            // save button commits it.
            if (freeTrackerLayout.getVisibility() == View.VISIBLE) {
                Commons.animationSlideDown(freeTrackerLayout);
                saveTrackerButton.setVisibility(View.GONE);
            }
        });

        oldTrackers = new ArrayList<>();
        trackerButton.setOnClickListener(v -> {
            // An empty filter is snapshotted as every device, matching the all-devices default
            // applied at startup.
            oldTrackers.clear();
            if (journalFilter.deviceCount() != 0) {
                oldTrackers.addAll(journalFilter.getDevices());
            } else {
                oldTrackers.addAll(JournalFilter.getDevicesImeiList(devices));
            }
            Commons.animationSlideUp(freeTrackerLayout);
        });
        trackerAdapter = new TrackerAdapter(devices, journalFilter);
        RecyclerView recyclerView = binding.trackers.freeTrackerRecycler;
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(trackerAdapter);
        // Shown as selected/own. For example, 3 selected IMEIs and 5 devices owned by the user
        // display "3/5".
        trackerCountText.setText(journalFilter.deviceCount() + "/" + getMyTrackersCount());

        if (savedInstanceState != null) {
            int id = savedInstanceState.getInt("popup");
            if (id == 0) {
                popup.getMenu().getItem(0).setChecked(true);
                popup.getMenu().getItem(1).setChecked(false);
            } else {
                popup.getMenu().getItem(0).setChecked(false);
                popup.getMenu().getItem(1).setChecked(true);
            }
        } else {
            int position = preferences.getInt("popup_journal", 0);
            popup.getMenu().getItem(position).setChecked(true);
        }

        // Before this point devices is flat. Grouping is applied only when the model-sort item
        // ended up checked.
        if (this.popup.getMenu().getItem(0).isChecked()) {
            Collections.sort(devices, new SmsCommandActivity.ModelUpComp());
            addGroups();
        }

        setOnBackPressed();
    }

    /**
     * True only when all twelve rtt sub-event boxes are checked. The geozone, on, off, rtt and
     * other boxes are not considered.
     */
    private boolean isAllSelected() {
        return startCheck.isChecked()
                && stopCheck.isChecked()
                && changeCheck.isChecked()
                && chargeCheck.isChecked()
                && accelCheck.isChecked()
                && sosCheck.isChecked()
                && settingsCheck.isChecked()
                && screenCheck.isChecked()
                && inetCheck.isChecked()
                && gpsCheck.isChecked()
                && gpsLostCheck.isChecked()
                && customCheck.isChecked();
    }

    /**
     * Each setChecked that changes a box fires the shared listener, which stores the value and
     * refreshes the icon.
     */
    private void selectAllChecks(boolean value) {
        startCheck.setChecked(value);
        stopCheck.setChecked(value);
        changeCheck.setChecked(value);
        chargeCheck.setChecked(value);
        accelCheck.setChecked(value);
        sosCheck.setChecked(value);
        settingsCheck.setChecked(value);
        screenCheck.setChecked(value);
        inetCheck.setChecked(value);
        gpsCheck.setChecked(value);
        gpsLostCheck.setChecked(value);
        customCheck.setChecked(value);
    }

    private void setSelectButtonIcon(boolean value) {
        if (value) {
            selectButton.setImageResource(R.drawable.ic_select_all);
        } else {
            selectButton.setImageResource(R.drawable.ic_unselect_all);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        toolBar.setTitle(R.string.filter_title);
    }

    /**
     * Renders the devices list. Header entries appear as coloured section rows with a checkbox,
     * and real devices show model, IMEI and a marker icon.
     */
    private class TrackerAdapter extends RecyclerView.Adapter<TrackerAdapter.ViewHolder> {

        private ArrayList<Commons.DeviceInfo> list;
        private JournalFilter journalFilter;
        private final MarkerFactory markerFactory;

        public TrackerAdapter(ArrayList<Commons.DeviceInfo> list, JournalFilter journalFilter) {
            this.list = list;
            this.journalFilter = journalFilter;
            markerFactory = new MarkerFactory(getApplicationContext());
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.device_tracker_item, parent, false);
            return new TrackerAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.nameText.setText(list.get(position).GetDeviceName());

            // Every view property is set in both branches because holders are recycled between
            // header and device rows.
            if (list.get(position).getGroupId() > 0) {
                holder.nameText.setTextColor(getResources().getColor(com.lorvito.updater.R.color.colorWhite));
                holder.modelText.setVisibility(View.GONE);
                holder.imeiText.setVisibility(View.GONE);
                holder.statusText.setVisibility(View.GONE);
                holder.icon.setVisibility(View.GONE);
                // The header checkbox reflects isEnable, which addGroups and setGroupChecked keep
                // true while any member of that model is selected.
                holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.color_list_headers));
                if (list.get(position).isEnable()) {
                    holder.showCheck.setChecked(true);
                } else {
                    holder.showCheck.setChecked(false);
                }
            } else {
                // Restores the colours captured in the holder, undoing the white text a recycled
                // header row may have left.
                holder.nameText.setTextColor(holder.defaultNameColors);
                holder.modelText.setVisibility(View.VISIBLE);
                holder.imeiText.setVisibility(View.VISIBLE);
                holder.statusText.setVisibility(View.VISIBLE);
                holder.icon.setVisibility(View.VISIBLE);
                holder.showCheck.setVisibility(View.VISIBLE);
                holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.colorNavCards));

                holder.modelText.setText(list.get(position).GetModel());
                holder.imeiText.setText(list.get(position).getImei());
                holder.statusText.setText(list.get(position).GetDeviceName());
                holder.icon.setImageResource(markerFactory.getIcon(list.get(position).GetHideCode(), MarkerFactory.TYPE_ICON_GREEN));
                // A device row is checked exactly when its IMEI is in the filter.
                if (journalFilter.getDevices().contains(list.get(position).getImei())) {
                    holder.showCheck.setChecked(true);
                } else {
                    holder.showCheck.setChecked(false);
                }
                // The status line ends up hidden for device rows as well.
                holder.statusText.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        public void setList(ArrayList<Commons.DeviceInfo> data) {
            list = data;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            private TextView nameText, modelText, imeiText, statusText;
            private ImageView icon;
            private CheckBox showCheck;
            private CardView cardView;
            private ColorStateList defaultNameColors;

            public ViewHolder(View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.name_text);
                // Captured before any row is bound, so the default text colours are the layout's,
                // not a header's white.
                defaultNameColors = nameText.getTextColors();
                modelText = itemView.findViewById(R.id.model_text);
                imeiText = itemView.findViewById(R.id.imei_text);
                statusText = itemView.findViewById(R.id.status_text);
                icon = itemView.findViewById(R.id.icon_image);
                showCheck = itemView.findViewById(R.id.show_item_checkbox);
                cardView = itemView.findViewById(R.id.tracker_recycle);
                // A card tap flips the box and then invokes the box's click listener. setChecked
                // alone fires only the change listener, not the click handler below.
                cardView.setOnClickListener(v -> {
                    showCheck.setChecked(!showCheck.isChecked());
                    showCheck.callOnClick();
                });

                showCheck.setOnClickListener(v -> {
                    // Guards against taps on a row that is being removed or has not yet been laid
                    // out.
                    int position = getAdapterPosition();
                    boolean value = showCheck.isChecked();
                    if (position != RecyclerView.NO_POSITION) {
                        if (list.get(position).getGroupId() > 0) {
                            String group = list.get(position).GetDeviceName();
                            list.get(position).setEnable(value);
                            int i = 0;
                            int flag = 0;
                            // flag counts every entry, so it equals the adapter position passed to
                            // notifyItemChanged. Example: for [hA, A1, A2, hB, B1], checking hA
                            // adds A1 and A2 and refreshes positions 1 and 2.
                            for (Commons.DeviceInfo deviceInfo : devices) {
                                if (deviceInfo.getGroupId() == 0 && deviceInfo.GetModel() != null && deviceInfo.GetModel().equals(group)) {
                                    if (value) {
                                        journalFilter.addDevice(deviceInfo.getImei());
                                    } else {
                                        journalFilter.removeDevice(deviceInfo.getImei());
                                    }
                                    notifyItemChanged(flag);
                                    i++;
                                }
                                flag++;
                            }
                            // A header with no matching members has its checkbox put back to
                            // unchecked.
                            if (i == 0) {
                                showCheck.setChecked(false);
                            }
                            trackerCountText.setText(journalFilter.deviceCount() + "/" + getMyTrackersCount());
                        } else {
                            if (value) {
                                journalFilter.addDevice(list.get(position).getImei());
                            } else {
                                journalFilter.removeDevice(list.get(position).getImei());
                            }
                            // After a single device changes, its header is recomputed so the
                            // header stays checked while any sibling remains selected.
                            setGroupChecked(list.get(position));
                            trackerCountText.setText(journalFilter.deviceCount() + "/" + getMyTrackersCount());
                        }

                        // The save button appears only while the selection differs from the
                        // snapshot taken when the panel opened.
                        if (oldTrackers != null && journalFilter.isDevicesChanged(oldTrackers)) {
                            saveTrackerButton.setVisibility(View.VISIBLE);
                        } else {
                            saveTrackerButton.setVisibility(View.GONE);
                        }
                    }
                });
                showCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    }
                });
            }
        }

    }

    /**
     * Finds the header whose name equals the device's model and records its position. It then
     * stops at the first member of that model found in the filter. Because addGroups puts each
     * header before its members, the header is found first. In flat mode no header exists and
     * nothing changes.
     */
    private void setGroupChecked(Commons.DeviceInfo deviceInfo) {
        boolean b = false;
        Commons.DeviceInfo deviceInfoUpdate = null;
        int p = 0;
        if (deviceInfo != null && devices != null) {
            int position = 0;
            for (Commons.DeviceInfo d : devices) {
                if (d.getGroupId() > 0 && d.GetDeviceName().equals(deviceInfo.GetModel())) {
                    deviceInfoUpdate = d;
                    p = position;
                }
                if (d.getGroupId() == 0 && d.GetModel().equals(deviceInfo.GetModel())) {
                    if (journalFilter.containsDevice(d.getImei())) {
                        b = true;
                        break;
                    }
                }
                position++;
            }
        }
        if (deviceInfoUpdate != null) {
            // The row is refreshed only when the header's state actually flips.
            if (deviceInfoUpdate.isEnable() != b) {
                deviceInfoUpdate.setEnable(b);
                trackerAdapter.notifyItemChanged(p);
            }
        }
    }

    /**
     * Counts real devices whose username equals the mydevice string. Header entries are skipped,
     * so grouping does not change the total.
     */
    private int getMyTrackersCount() {
        int i = 0;
        if (devices != null) {
            for (Commons.DeviceInfo d : devices) {
                if (d.GetUsername().equals(getString(R.string.mydevice)) && d.getGroupId() == 0) {
                    i++;
                }
            }
        }
        return i;
    }

    /**
     * Walks a model-sorted list and inserts a header before each run of equal models. Example:
     * [A1, A2, B1] becomes [hA(1), A1, A2, hB(2), B1]. After an insert at i, the next index is the
     * device that caused it, so every real device is still visited once.
     */
    private void addGroups() {
        Commons.DeviceInfo groupDeviceInfo = new Commons.DeviceInfo();
        if (devices != null && devices.size() != 0) {
            groupDeviceInfo.setGroupId(1);
            groupDeviceInfo.SetDeviceName(devices.get(0).GetModel());
            groupDeviceInfo.SetUsername(devices.get(0).GetUsername());
            groupDeviceInfo.setEnable(false);
            devices.add(0, groupDeviceInfo);
            int groupId = 2;
            for (int i = 1; i < devices.size(); i++) {
                if (!devices.get(i).GetModel().equals(groupDeviceInfo.GetDeviceName())) {
                    groupDeviceInfo = new Commons.DeviceInfo();
                    groupDeviceInfo.setGroupId(groupId);
                    groupDeviceInfo.setEnable(false);
                    groupDeviceInfo.SetDeviceName(devices.get(i).GetModel());
                    groupDeviceInfo.SetUsername(devices.get(i).GetUsername());
                    devices.add(i, groupDeviceInfo);
                    groupId++;
                } else {
                    // A header is enabled if any device in its run is already in the filter.
                    if (journalFilter.containsDevice(devices.get(i).getImei())) {
                        groupDeviceInfo.setEnable(true);
                    }
                }
            }
            binding.trackers.noFreeText.setVisibility(View.GONE);
        } else {
            // With no devices, the empty-list text is shown in place of the list.
            binding.trackers.noFreeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores 0 for grouped and 1 for flat, the same values onCreate reads back on recreation.
        if (!popup.getMenu().getItem(0).isChecked()) {
            outState.putInt("popup", 1);
        } else {
            outState.putInt("popup", 0);
        }
    }

    private void setOnBackPressed() {
        OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back first closes an open tracker panel and leaves the activity only when the
                // panel is already hidden. Neither path commits the filter.
                if (freeTrackerLayout.getVisibility() == View.VISIBLE) {
                    saveTrackerButton.setVisibility(View.GONE);
                    Commons.animationSlideDown(freeTrackerLayout);
                } else {
                    finish();
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
    }

}
