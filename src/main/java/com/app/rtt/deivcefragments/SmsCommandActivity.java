/*
 * Edits one named set of SMS commands and the trackers it applies to, then stores every set for
 * the current login as a JSON list in shared preferences. On start, the stored list is loaded and
 * the set to edit is taken from the intent, or a new one is made. A snapshot of that set is kept
 * so back navigation can spot unsaved changes. Two lists share the activity's state: the command
 * list is edited through a slide-in card, and the tracker list, optionally grouped by model under
 * header rows, adds trackers to or removes them from the set. Save writes the set back at its
 * original index, or appends it, and finishes with RESULT_OK.
 */
package com.app.rtt.deivcefragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.Commons.DeviceInfo;
import com.app.rtt.viewer.MarkerFactory;
import com.app.rtt.viewer.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;

/**
 * Keeps one set being edited, plus the whole stored list, so that it can check which trackers are
 * already taken by other sets.
 */
public class SmsCommandActivity extends AppCompatActivity {

    /**
     * Shows the commands of the set being edited.
     */
    private RecyclerView recyclerView;
    private SmsAdapter adapter;
    /**
     * Shows the device list held in deviceInfo; the adapter keeps that same list object, so
     * refilling deviceInfo in place updates it.
     */
    private TrackerAdapter trackerAdapter;
    private Button saveButton, cancelButton;
    private TextInputLayout nameLayout, smsCmdLayout;
    private TextInputEditText nameText, descText, smsNameText, smsCmdText;
    private RelativeLayout trackerButton, freeTrackerLayout;
    /**
     * smsCollection is the working copy that every listener changes; oldCollection is the baseline
     * that onBackCallBack compares it with to decide whether to warn about unsaved changes.
     */
    private SmsCollection smsCollection, oldCollection;
    private SharedPreferences preferences;
    private ImageButton addButton;
    private CardView addCard;
    private TextView noDataText, trackerCountText, nofreeText, smsApplyButton, smsCancelButton;
    /**
     * Dialog types for showNoSaveDialog: SMS_COMMAND warns about the open command card, SMS_SET
     * about the whole set.
     */
    private final int SMS_COMMAND = 1, SMS_SET = 2;
    /**
     * Every stored set for the current login, loaded in onCreate and written back by the save
     * button.
     */
    private ArrayList<SmsCollection> smsCollections;
    /**
     * Index of the command open in the edit card, or -1 when the card adds a new command.
     */
    private int editPosition = -1;
    private boolean editMode = false;
    /**
     * Index of the edited set inside smsCollections, or -1 for a new set; save replaces at this
     * index or appends.
     */
    private int parentPosition = -1;
    private Toolbar toolbar;
    /**
     * Parsed devices: the own device plus trackers with a phone number, and group header rows when
     * sorting by model.
     */
    private ArrayList<DeviceInfo> deviceInfo;
    private RecyclerView freeRV;
    private ImageView sortButton;
    /**
     * Menu item 0 sorts by model with group headers, item 1 leaves the list unsorted; the checked
     * item is saved across restarts.
     */
    private PopupMenu popup;
    private MarkerFactory markerFactory;
    /**
     * When set from the intent, the tracker panel opens at start and back press saves instead of
     * asking.
     */
    private boolean deviceSelect = false;
    /**
     * Command card contents when it was opened; back press compares the fields with these to find
     * unsaved edits.
     */
    private String tempSmsName = "", tempSmsCmd = "";

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped with the app locale before the activity attaches to it, so
        // every resource lookup uses that language.
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        // Installs split-install resources and code into this activity so modules added at runtime
        // can be used here.
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locale setup runs before setContentView so the inflated layout picks up translated
        // strings.
        Commons.initLocale(this);
        setContentView(R.layout.sms_command_activity_layout);
        RelativeLayout root_relative = findViewById(R.id.sms_command_activity_layout_root);
        Commons.EnableEgdeToEdgeforActivity(this, getWindow(), root_relative);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        markerFactory = new MarkerFactory(getApplicationContext());

        saveButton = findViewById(R.id.save_button);
        cancelButton = findViewById(com.lorvito.updater.R.id.cancel_button);

        nameLayout = findViewById(R.id.name_layout);
        nameText = findViewById(R.id.name_edit);
        descText = findViewById(R.id.desc_edit);

        trackerButton = findViewById(R.id.tracker_layout);
        addButton = findViewById(R.id.add_button);
        recyclerView = findViewById(R.id.command_recylce);
        noDataText = findViewById(R.id.nodata_text);
        addCard = findViewById(R.id.add_card);

        smsApplyButton = findViewById(R.id.sms_save);
        smsCancelButton = findViewById(R.id.sms_cancel);
        smsNameText = findViewById(R.id.sms_name_edit);
        smsCmdText = findViewById(R.id.sms_cmd_edit);
        smsCmdLayout = findViewById(R.id.sms_cmd_layout);
        trackerCountText = findViewById(R.id.tracker_count);

        freeTrackerLayout = findViewById(R.id.free_tracker_layout);
        freeRV = findViewById(R.id.free_tracker_recycler);
        nofreeText = findViewById(R.id.no_free_text);

        sortButton = findViewById(R.id.sort_button);

        // Collections are stored per logged-in user
        String json = preferences.getString("sms_collection_" + preferences.getString("pref_lgt_login", ""), "");
        // A missing or empty value leaves smsCollections null, and the check below turns that into
        // an empty list.
        if (json != null && json.length() != 0) {
            Type type = new TypeToken<ArrayList<SmsCollection>>() {
            }.getType();
            smsCollections = new Gson().fromJson(json, type);
        }
        if (smsCollections == null) {
            smsCollections = new ArrayList<>();
        }

        toolbar = findViewById(com.lorvito.updater.R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Commons.hideKeyboard(SmsCommandActivity.this);
                onBackPressed();
            }
        });

        // An intent with "collection" opens that set for editing and takes its list index from
        // "position"; without it, a new set is made.
        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("collection")) {
                smsCollection = new Gson().fromJson(getIntent().getExtras().getString("collection"), SmsCollection.class);
                if (smsCollection != null) {
                    nameText.setText(smsCollection.getName());
                    descText.setText(smsCollection.getDescription());
                    editMode = true;
                    // Without a "position" extra, getInt returns 0, so an edited set would replace
                    // index 0.
                    parentPosition = getIntent().getExtras().getInt("position");
                }
            }
            if (getIntent().getExtras().containsKey("device_select")) {
                deviceSelect = getIntent().getExtras().getBoolean("device_select");
            }
        }
        if (smsCollection == null)
            smsCollection = new SmsCollection();
        // The baseline is taken from the intent state, before any restore, so a rotation does not
        // change it.
        oldCollection = smsCollection.clone();

        // After a rotation the saved bundle wins over the intent: both the working set and the
        // baseline are restored as JSON, along with card visibility, card snapshots and the edit
        // index.
        if (savedInstanceState != null) {
            smsCollection = new Gson().fromJson(savedInstanceState.getString("collection"), SmsCollection.class);
            oldCollection = new Gson().fromJson(savedInstanceState.getString("oldcollection"), SmsCollection.class);
            // Visibility was saved as the raw View constant, so it can be applied again directly.
            addCard.setVisibility(savedInstanceState.getInt("sms_card"));
            freeTrackerLayout.setVisibility(savedInstanceState.getInt("tracker_card"));
            tempSmsName = savedInstanceState.getString("smsname");
            tempSmsCmd = savedInstanceState.getString("smscmd");
            editPosition = savedInstanceState.getInt("edit_position", -1);
        }

        // The result stays RESULT_CANCELED unless the save button succeeds, so cancel, back and
        // dialog exits all report no change.
        setResult(RESULT_CANCELED);

        // Item ids 0 and 1 match both the item indexes and the "popup_sms" preference value, which
        // lets the code below pick items by that value.
        popup = new PopupMenu(this, sortButton);
        popup.getMenu().add(0, 0, 0, getString(R.string.model_sort));
        popup.getMenu().getItem(0).setCheckable(true);
        popup.getMenu().add(0, 1, 0, getString(R.string.unssort));
        popup.getMenu().getItem(1).setCheckable(true);

        if (savedInstanceState != null) {
            if (savedInstanceState.getInt("popup") == 0) {
                popup.getMenu().getItem(0).setChecked(true);
                popup.getMenu().getItem(1).setChecked(false);
            } else {
                popup.getMenu().getItem(0).setChecked(false);
                popup.getMenu().getItem(1).setChecked(true);
            }
        } else {
            // Without saved state, the last sort choice from preferences decides which item starts
            // checked.
            popup.getMenu().getItem(preferences.getInt("popup_sms", 0)).setChecked(true);
        }

        if (smsCollection.getSmsCount() == 0)
            noDataText.setVisibility(View.VISIBLE);
        else
            noDataText.setVisibility(View.GONE);

        // A parse failure is logged and leaves deviceInfo null, and the next check replaces that
        // with an empty list.
        try {
            deviceInfo = Commons.ParseDevices(this, preferences
                    .getString("pref_devices_list", ""), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (deviceInfo == null)
            deviceInfo = new ArrayList<>();
        if (deviceInfo.size() != 0) {
            // Keep only the own device and trackers that have a phone number
            for (int i = deviceInfo.size() - 1; i >= 0; i--) {
                // Every parsed entry is reset to group id 0, a plain tracker, before any group
                // header is added; onBindViewHolder and setGroupChecked treat any id above 0 as a
                // header.
                deviceInfo.get(i).setGroupId(0);
                // The own device stays even without a phone number; any other entry with an empty
                // phone is dropped.
                if (!deviceInfo.get(i).GetUsername().equals(getString(R.string.mydevice)) && deviceInfo.get(i).getPhone().length() == 0) {
                    deviceInfo.remove(i);
                }
            }
            nofreeText.setVisibility(View.GONE);
            // Only model sort adds headers: the list is sorted by model first, and addGroups then
            // gets a callback that enables its second argument when the first tracker's hide code
            // is already in this set.
            if (popup.getMenu().getItem(0).isChecked()) {
                Collections.sort(deviceInfo, new ModelUpComp());
                int countFree = Commons.addGroups(deviceInfo, (o1, o2) -> {
                    if (smsCollection.isTrackerAssigned(o1.GetHideCode())) {
                        o2.setEnable(true);
                    }
                });
                // A count of 0 from addGroups shows the no-free-trackers text; the text was hidden
                // just before.
                if (countFree == 0)
                    nofreeText.setVisibility(View.VISIBLE);
            }
        }

        // Shows "assigned/total", for example "3/10" when this set has 3 trackers and
        // getMyTrackersCount returns 10 for the list.
        trackerCountText.setText(smsCollection.getTrackersCount()
                + "/" + Commons.getMyTrackersCount(getApplicationContext(), deviceInfo));
        adapter = new SmsAdapter(smsCollection.getSmsList());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        trackerAdapter = new TrackerAdapter(deviceInfo);
        freeRV.setLayoutManager(new LinearLayoutManager(this));
        freeRV.setAdapter(trackerAdapter);

        // The name is checked after trimming, so "   " is rejected. A valid name is copied in, the
        // set replaces its old slot or is appended, and the whole list is written with commit,
        // which is synchronous, before finish.
        saveButton.setOnClickListener((view) -> {
            if (nameText.getText().toString().trim().length() == 0) {
                nameLayout.setError(getString(R.string.sms_name_empty));
            } else {
                smsCollection.setName(nameText.getText().toString());
                smsCollection.setDescription(descText.getText().toString());
                setResult(RESULT_OK);
                Commons.hideKeyboard(SmsCommandActivity.this);
                if (parentPosition != -1)
                    smsCollections.set(parentPosition, smsCollection);
                else
                    smsCollections.add(smsCollection);
                preferences.edit().putString("sms_collection_" + preferences.getString("pref_lgt_login", ""),
                        new Gson().toJson(smsCollections)).commit();
                finish();
            }
        });

        // Leaves without writing anything, and the result stays RESULT_CANCELED.
        cancelButton.setOnClickListener((view) -> {
            Commons.hideKeyboard(SmsCommandActivity.this);
            finish();
        });

        nameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing clears the empty-name error and copies the name into the working set, so
                // the back-press comparison with oldCollection sees the edit.
                nameLayout.setError("");
                smsCollection.setName(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        descText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps the description in the working set, for the same unsaved-change check.
                smsCollection.setDescription(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The keyboard is hidden only when the card is not already showing. Once the slide ends,
        // the current field text is taken as the card baseline, so pressing back without typing
        // closes the card with no warning.
        addButton.setOnClickListener((view) -> {
            if (addCard.getVisibility() != View.VISIBLE)
                Commons.hideKeyboard(this);
            Commons.animationSlideBottom(addCard, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    tempSmsName = smsNameText.getText().toString();
                    tempSmsCmd = smsCmdText.getText().toString();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        });

        // The menu listener is attached again on each click, before the user picks an item. Both
        // items parse the device list again and refill deviceInfo in place, keeping the adapter's
        // reference.
        sortButton.setOnClickListener(c -> {
            popup.show();
            popup.setOnMenuItemClickListener(item -> {
                // Model sort repeats onCreate's steps: filter, sort by model, add group headers
                // with their enabled state, and show the no-free text when addGroups returns 0.
                if (item.getItemId() == 0) {
                    popup.getMenu().getItem(0).setChecked(true);
                    popup.getMenu().getItem(1).setChecked(false);
                    preferences.edit().putInt("popup_sms", 0).commit();
                    try {
                        ArrayList<DeviceInfo> deviceInfos2 = Commons.ParseDevices(this, preferences
                                .getString("pref_devices_list", ""), true);
                        if (deviceInfos2 != null) {
                            deviceInfo.clear();
                            deviceInfo.addAll(deviceInfos2);
                            if (deviceInfo.size() != 0) {
                                for (int i = deviceInfo.size() - 1; i >= 0; i--) {
                                    deviceInfo.get(i).setGroupId(0);
                                    if (!deviceInfo.get(i).GetUsername().equals(getString(R.string.mydevice)) && deviceInfo.get(i).getPhone().length() == 0) {
                                        deviceInfo.remove(i);
                                    }
                                }
                                Collections.sort(deviceInfo, new ModelUpComp());
                                int countFree = Commons.addGroups(deviceInfo, (o1, o2) -> {
                                    if (smsCollection.isTrackerAssigned(o1.GetHideCode())) {
                                        o2.setEnable(true);
                                    }
                                });
                                if (countFree == 0)
                                    nofreeText.setVisibility(View.VISIBLE);
                            }
                            trackerAdapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Unsorted mode refills the same filtered list but skips sorting and headers, so
                // every row is a plain tracker and the no-free text is hidden.
                if (item.getItemId() == 1) {
                    preferences.edit().putInt("popup_sms", 1).commit();
                    nofreeText.setVisibility(View.GONE);
                    popup.getMenu().getItem(0).setChecked(false);
                    popup.getMenu().getItem(1).setChecked(true);
                    try {
                        ArrayList<DeviceInfo> deviceInfos1 = Commons.ParseDevices(this, preferences
                                .getString("pref_devices_list", ""), true);
                        if (deviceInfos1 != null) {
                            deviceInfo.clear();
                            deviceInfo.addAll(deviceInfos1);
                            if (deviceInfo.size() != 0) {
                                for (int i = deviceInfo.size() - 1; i >= 0; i--) {
                                    deviceInfo.get(i).setGroupId(0);
                                    if (!deviceInfo.get(i).GetUsername().equals(getString(R.string.mydevice)) && deviceInfo.get(i).getPhone().length() == 0) {
                                        deviceInfo.remove(i);
                                    }
                                }
                            }
                            trackerAdapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Returning true marks the click as handled.
                return true;
            });
        });

        smsCancelButton.setOnClickListener((view) -> {
            // Resetting the index first makes the next apply add a new command instead of
            // overwriting the one that was open.
            editPosition = -1;
            Commons.animationSlideTop(addCard, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The animation is cleared before the card is made INVISIBLE, so the card
                    // stays hidden after the slide; the fields are cleared for the next use.
                    addCard.clearAnimation();
                    addCard.setVisibility(View.INVISIBLE);
                    smsCmdText.setText("");
                    smsNameText.setText("");
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        });

        smsApplyButton.setOnClickListener((view) -> {
            // Only the command text is required, and the error reuses the empty-name message; an
            // empty command name is allowed and is shown later with a placeholder.
            if (smsCmdText.getText().toString().trim().length() == 0)
                smsCmdLayout.setError(getString(R.string.sms_name_empty));
            else {
                // With editPosition -1 the command is appended; otherwise it replaces the entry at
                // that index and the index goes back to -1.
                if (editPosition == -1)
                    smsCollection.addSms(new SmsSet(smsNameText.getText().toString(), smsCmdText.getText().toString()));
                else {
                    smsCollection.setSms(editPosition, new SmsSet(smsNameText.getText().toString(), smsCmdText.getText().toString()));
                    editPosition = -1;
                }
                smsCmdText.setText("");
                smsNameText.setText("");
                adapter.notifyDataSetChanged();
                // The empty text is hidden once a command exists; removing commands shows it
                // again.
                if (smsCollection.getSmsCount() != 0)
                    noDataText.setVisibility(View.GONE);
                Commons.animationSlideTop(addCard, new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        addCard.clearAnimation();
                        addCard.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        });

        smsCmdText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing clears the required-command error.
                smsCmdLayout.setError("");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        trackerButton.setOnClickListener((view) -> {
            // Opens the tracker panel; back press closes it again through onBackCallBack.
            Commons.animationSlideUp(freeTrackerLayout);
        });
        // In device-select mode the panel is visible from the start.
        if (deviceSelect)
            freeTrackerLayout.setVisibility(View.VISIBLE);
        setOnBackPressed();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match what onCreate reads when restoring; the sort choice is stored as 0 when
        // model sort is checked, otherwise 1.
        outState.putInt("sms_card", addCard.getVisibility());
        outState.putInt("tracker_card", freeTrackerLayout.getVisibility());
        outState.putString("collection", new Gson().toJson(smsCollection));
        outState.putString("oldcollection", new Gson().toJson(oldCollection));
        outState.putInt("popup", popup.getMenu().getItem(0).isChecked() ? 0 : 1);

        outState.putString("smsname", tempSmsName);
        outState.putString("smscmd", tempSmsCmd);
        outState.putInt("edit_position", editPosition);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The title is set on every resume, after the support action bar setup in onCreate.
        toolbar.setTitle(R.string.sms_command_title);
    }

    /**
     * Lists the commands of the set being edited; row taps open the edit card, and the more button
     * removes a command.
     */
    private class SmsAdapter extends RecyclerView.Adapter<SmsAdapter.ViewHolder> {

        private ArrayList<SmsSet> list;

        public SmsAdapter(ArrayList<SmsSet> list) {
            this.list = list;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext()).
                    inflate(R.layout.sms_cmd_item_layout, viewGroup, false);

            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
            // A command with an empty name shows a placeholder title; the second line always shows
            // the command text.
            if (list.get(i).getName().length() == 0)
                viewHolder.nameText.setText(R.string.signalling_without_name);
            else
                viewHolder.nameText.setText(list.get(i).getName());
            viewHolder.descText.setText(list.get(i).getCommand());

        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        public void setList(ArrayList<SmsSet> list) {
            this.list = list;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            private TextView descText, nameText;
            private ImageView menuButton;
            private CardView cv;
            private ImageView icon;

            public ViewHolder(View itemView) {
                super(itemView);

                descText = itemView.findViewById(R.id.desc_text);
                nameText = itemView.findViewById(R.id.name_text);
                menuButton = itemView.findViewById(R.id.more_button);
                cv = itemView.findViewById(R.id.sms_card);
                icon = itemView.findViewById(R.id.icon);

                // Open the command in the edit card
                cv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition can be NO_POSITION while the layout is changing, so
                        // the tap is ignored then.
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            smsNameText.setText(list.get(position).getName());
                            smsCmdText.setText(list.get(position).getCommand());
                            // The fields are copied into the card baseline right after they are
                            // filled, so closing the card without changes brings no warning.
                            tempSmsName = smsNameText.getText().toString();
                            tempSmsCmd = smsCmdText.getText().toString();
                            // Setting the index makes the next apply replace this command instead
                            // of adding one.
                            editPosition = position;
                            Commons.animationSlideBottom(addCard, new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                        }
                    }
                });

                // Remove the command from the set
                menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            // After a removal, editPosition has to keep pointing at the same
                            // command: if command 3 is being edited and command 1 is removed, it
                            // becomes 2; removing command 3 itself resets it to -1.
                            list.remove(position);
                            if (editPosition == position)
                                editPosition = -1;
                            else if (editPosition > position)
                                editPosition--;
                            adapter.notifyDataSetChanged();
                            if (list.size() == 0)
                                noDataText.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }
    }

    /**
     * Lists the devices that can be given to this set, greys out trackers held by other sets, and
     * keeps header checkboxes in step with their trackers.
     */
    private class TrackerAdapter extends RecyclerView.Adapter<TrackerAdapter.ViewHolder> {

        private ArrayList<DeviceInfo> list;
        // Trackers already assigned to other collections
        private Set<String> assigned = new HashSet<>();

        public TrackerAdapter(ArrayList<DeviceInfo> list) {
            this.list = list;
            for (DeviceInfo item : list) {
                // A tracker counts as taken when any stored set holds it but the working set does
                // not. The stored copy of this same set is in smsCollections too, and the second
                // test keeps this set's own trackers out.
                for (SmsCollection collection : smsCollections) {
                    if (collection.getAssignedTrackers().contains(item.GetHideCode())
                            && !smsCollection.isTrackerAssigned(item.GetHideCode())) {
                        assigned.add(item.GetHideCode());
                        break;
                    }
                }
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext()).
                    inflate(R.layout.device_tracker_item, viewGroup, false);

            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
            viewHolder.nameText.setText(list.get(i).GetDeviceName());

            // Header rows show only their name on the header background, and their checkbox
            // follows the row's enabled flag.
            if (list.get(i).getGroupId() > 0) {
                viewHolder.nameText.setTextColor(getResources().getColor(com.lorvito.updater.R.color.colorWhite));
                viewHolder.modelText.setVisibility(View.GONE);
                viewHolder.imeiText.setVisibility(View.GONE);
                viewHolder.statusText.setVisibility(View.GONE);
                viewHolder.icon.setVisibility(View.GONE);
                viewHolder.cardView.setCardBackgroundColor(getResources().getColor(R.color.color_list_headers));
                if (list.get(i).isEnable())
                    viewHolder.showCheck.setChecked(true);
                else
                    viewHolder.showCheck.setChecked(false);
            } else {
                viewHolder.modelText.setVisibility(View.VISIBLE);
                viewHolder.imeiText.setVisibility(View.VISIBLE);
                viewHolder.statusText.setVisibility(View.VISIBLE);
                viewHolder.icon.setVisibility(View.VISIBLE);
                viewHolder.showCheck.setVisibility(View.VISIBLE);

                // Trackers taken by another set get a grey icon and subtitle text color; all
                // others get a green icon and normal text.
                if (assigned.contains(list.get(i).GetHideCode())
                        && !smsCollection.isTrackerAssigned(list.get(i).GetHideCode())) {
                    viewHolder.icon.setImageResource(markerFactory.getIcon(list.get(i).GetHideCode(), MarkerFactory.TYPE_ICON_GREY));
                    viewHolder.nameText.setTextColor(getResources().getColor(R.color.colorSubtitle));
                    viewHolder.modelText.setTextColor(getResources().getColor(R.color.colorSubtitle));
                    viewHolder.imeiText.setTextColor(getResources().getColor(R.color.colorSubtitle));
                    viewHolder.statusText.setTextColor(getResources().getColor(R.color.colorSubtitle));
                } else {
                    viewHolder.icon.setImageResource(markerFactory.getIcon(list.get(i).GetHideCode(), MarkerFactory.TYPE_ICON_GREEN));
                    viewHolder.nameText.setTextColor(getResources().getColor(R.color.color_text));
                    viewHolder.modelText.setTextColor(getResources().getColor(R.color.color_text));
                    viewHolder.imeiText.setTextColor(getResources().getColor(R.color.color_text));
                    viewHolder.statusText.setTextColor(getResources().getColor(R.color.color_text));
                }
                viewHolder.cardView.setCardBackgroundColor(getResources().getColor(R.color.colorNavCards));
                viewHolder.modelText.setText(list.get(i).GetModel());
                viewHolder.imeiText.setText(list.get(i).getImei());
                viewHolder.statusText.setText(list.get(i).GetDeviceName());

                // The checkbox shows whether the working set holds this tracker, so recycled rows
                // always show the right state.
                if (smsCollection.getAssignedTrackers().contains(list.get(i).GetHideCode()))
                    viewHolder.showCheck.setChecked(true);
                else
                    viewHolder.showCheck.setChecked(false);

                // statusText is filled but then hidden for tracker rows.
                viewHolder.statusText.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        public void setList(ArrayList<DeviceInfo> list) {
            this.list = list;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            private TextView nameText, modelText, imeiText, statusText;
            private ImageView icon;
            private CheckBox showCheck;
            private CardView cardView;

            public ViewHolder(View itemView) {
                super(itemView);

                nameText = itemView.findViewById(R.id.name_text);
                modelText = itemView.findViewById(R.id.model_text);
                imeiText = itemView.findViewById(R.id.imei_text);
                statusText = itemView.findViewById(R.id.status_text);
                icon = itemView.findViewById(R.id.icon_image);
                showCheck = itemView.findViewById(R.id.show_item_checkbox);

                cardView = itemView.findViewById(R.id.tracker_recycle);

                cardView.setOnClickListener((view) -> {
                    // Tapping the card flips the box, and callOnClick then runs the checkbox click
                    // listener without flipping it again, so a card tap acts like a tap on the
                    // box.
                    showCheck.setChecked(!showCheck.isChecked());
                    showCheck.callOnClick();
                });

                showCheck.setOnClickListener((view) -> {
                    int position = getAdapterPosition();
                    // By the time the click listener runs, the box already holds its new state, so
                    // checked is the state the user wants.
                    final boolean checked = showCheck.isChecked();

                    if (position != RecyclerView.NO_POSITION) {
                        // Header branch: every tracker whose model equals the header name gets the
                        // header's new state, except those taken by another set. index counts rows
                        // in deviceInfo, the same list the adapter shows, so notifyItemChanged
                        // refreshes the right rows.
                        if (list.get(position).getGroupId() > 0) {
                            // Group header: toggle all free trackers of this model
                            String msg = list.get(position).GetDeviceName();
                            list.get(position).setEnable(checked);
                            int index = 0, countChecked = 0;
                            for (DeviceInfo item : deviceInfo) {
                                if (!assigned.contains(item.GetHideCode())
                                        || (assigned.contains(item.GetHideCode()) &&
                                        smsCollection.isTrackerAssigned(item.GetHideCode()))) {
                                    if (item.GetModel() != null) {
                                        if (item.GetModel().equals(msg)) {
                                            if (checked)
                                                SmsCommandActivity.this.smsCollection.addTracker(item.GetHideCode());
                                            else
                                                SmsCommandActivity.this.smsCollection.removeTracker(item.GetHideCode());
                                            notifyItemChanged(index);
                                            ++countChecked;
                                        }
                                    }
                                }
                                ++index;
                            }
                            // When no tracker of that model could be changed, the header is
                            // unchecked again.
                            if (countChecked == 0)
                                showCheck.setChecked(false);
                            trackerCountText.setText(
                                    smsCollection.getTrackersCount()
                                            + "/" + Commons.getMyTrackersCount(getApplicationContext(), deviceInfo));
                        } else {
                            if (checked) {
                                // With no stored sets, nothing can hold the tracker, so it is
                                // added directly.
                                if (smsCollections == null || smsCollections.size() == 0)
                                    SmsCommandActivity.this.smsCollection.addTracker(list.get(position).GetHideCode());
                                else {
                                    int index = 0;
                                    boolean found = false;
                                    for (SmsCollection item : smsCollections) {
                                        // Each stored set except the one being edited, at
                                        // parentPosition, is searched; the first set found holding
                                        // the tracker undoes the check and offers to move the
                                        // tracker here.
                                        if ((parentPosition == -1 || parentPosition != index)
                                                && item.isTrackerAssigned(list.get(position).GetHideCode())) {
                                            found = true;
                                            showCheck.setChecked(false);
                                            int finalIndex = index;
                                            new MaterialAlertDialogBuilder(SmsCommandActivity.this)
                                                    .setTitle(R.string.error)
                                                    .setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
                                                    .setMessage(getString(R.string.tracker_alredy_added, item.getName()))
                                                    .setPositiveButton(R.string.unset_button, (dialog, which) -> {
                                                        // Moving takes the tracker out of the other set's
                                                        // list and out of the taken set, then adds it to
                                                        // this set and rechecks the row; the other set's
                                                        // change reaches storage only when this set is
                                                        // saved.
                                                        smsCollections.get(finalIndex).getAssignedTrackers().remove(list.get(position).GetHideCode());
                                                        assigned.remove(list.get(position).GetHideCode());
                                                        SmsCommandActivity.this.smsCollection.addTracker(list.get(position).GetHideCode());
                                                        trackerCountText.setText(smsCollection.getTrackersCount() + "/" + Commons.getMyTrackersCount(getApplicationContext(), deviceInfo));
                                                        showCheck.setChecked(true);
                                                        notifyItemChanged(position);
                                                    })
                                                    .setNegativeButton(com.lorvito.updater.R.string.cancel, null)
                                                    .show();
                                            break;
                                        }
                                        ++index;
                                    }
                                    if (!found) {
                                        SmsCommandActivity.this.smsCollection.addTracker(list.get(position).GetHideCode());
                                    } else return;
                                }
                            } else {
                                SmsCommandActivity.this.smsCollection.removeTracker(list.get(position).GetHideCode());
                            }
                            // After a single tracker changes, its model header is brought in line
                            // with it.
                            setGroupChecked(list.get(position));
                            trackerCountText.setText(smsCollection.getTrackersCount()
                                    + "/" + Commons.getMyTrackersCount(getApplicationContext(), deviceInfo));
                        }
                    }
                });

                // An empty listener, so changing the checked state in code runs nothing; all logic
                // lives in the click listener.
                showCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    }
                });

            }
        }
    }

    // Syncs the group header check state with the trackers of its model
    private void setGroupChecked(DeviceInfo selectInfo) {
        // Scans deviceInfo in order, remembers the header whose name matches the tracker's model,
        // and stops at the first assigned tracker of that model. A header that comes after that
        // tracker is therefore not found, and nothing is updated.
        boolean enableChecked = false;
        DeviceInfo groupInfo = null;
        int pos = 0;
        if (selectInfo != null && deviceInfo != null) {
            int index = 0;
            for (DeviceInfo item : deviceInfo) {
                if (item.getGroupId() > 0) {
                    if (item.GetDeviceName().equals(selectInfo.GetModel())) {
                        groupInfo = item;
                        pos = index;
                    }
                }
                if (item.getGroupId() == 0 && item.GetModel().equals(selectInfo.GetModel()) && smsCollection.isTrackerAssigned(item.GetHideCode())) {
                    enableChecked = true;
                    break;
                }
                ++index;
            }
        }
        // The header is changed and redrawn only when its state differs, which avoids needless
        // rebinds.
        if (groupInfo != null && (groupInfo.isEnable() != enableChecked)) {
            groupInfo.setEnable(enableChecked);
            trackerAdapter.notifyItemChanged(pos);
        }
    }

    private void setOnBackPressed() {
        // Registering with this activity as lifecycle owner ties the callback to it, and toolbar
        // navigation reaches it too, through onBackPressed.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBackCallBack();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    private void onBackCallBack() {
        // Back press goes in this order: device-select mode saves (the empty-name check can keep
        // the screen open); otherwise an open tracker panel closes, then an open command card
        // closes, with a warning if it changed; otherwise the screen leaves, with a warning if the
        // set differs from the baseline.
        if (deviceSelect) {
            saveButton.callOnClick();
        } else if (freeTrackerLayout.getVisibility() == View.VISIBLE)
            Commons.animationSlideDown(freeTrackerLayout);
        else if (addCard.getVisibility() == View.VISIBLE) {

            // The card is dirty when either field differs from the snapshot taken when it opened;
            // an unchanged card just closes through the cancel button.
            if (!tempSmsName.equals(smsNameText.getText().toString()) || !tempSmsCmd.equals(smsCmdText.getText().toString()))
                showNoSaveDialog(SMS_COMMAND);
            else smsCancelButton.callOnClick();

        } else {
            // This depends on SmsCollection.equals comparing content with the baseline clone.
            if (smsCollection.equals(oldCollection))
                finish();
            else
                showNoSaveDialog(SMS_SET);
        }
    }

    private void showNoSaveDialog(int type) {
        String msg = "";
        // Any other type leaves the message empty.
        switch (type) {
            case SMS_COMMAND:
                msg = getString(R.string.sms_command_not_saved);
                break;
            case SMS_SET:
                msg = getString(R.string.sms_set_not_saved);
                break;
        }
        new MaterialAlertDialogBuilder(this)
                .setTitle(com.lorvito.updater.R.string.warning_title)
                .setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
                .setMessage(msg)
                .setPositiveButton(com.lorvito.updater.R.string.yes, ((dialogInterface, i) -> {
                    // Yes on an unsaved set leaves without saving; on an unsaved command, it
                    // closes the card as cancel does. No just dismisses the dialog.
                    if (type == SMS_SET)
                        finish();
                    else
                        smsCancelButton.callOnClick();
                }))
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * Sorts in ascending natural String order of model, so trackers of the same model end up next
     * to each other before group headers are added.
     */
    public static class ModelUpComp implements Comparator<DeviceInfo> {
        @Override
        public int compare(DeviceInfo e1, DeviceInfo e2) {
            return e1.GetModel().compareTo(e2.GetModel());
        }
    }

}
