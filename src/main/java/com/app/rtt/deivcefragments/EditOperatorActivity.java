/*
 * Lets the user create a new operator or edit one passed in as JSON. It binds a form (name,
 * password, access window, tracking and chat flags, and a list of the user's own trackers) to one
 * mutable Operator object. Every widget listener writes straight into that object, so the save
 * button only has to build the start and stop strings, swap the password mask for an empty string
 * and hand the object to OperatorViewModel. The observed result either closes the screen with
 * RESULT_OK or shows an error dialog. The tracker panel shares the deviceInfo list with
 * TrackerAdapter, and a snapshot of the assigned trackers decides when the panel's save button is
 * shown.
 */
package com.app.rtt.deivcefragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.MarkerFactory;
import com.app.rtt.viewer.R;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.gson.Gson;
import com.lib.customtools.CustomTools;
import com.lib.customtools.retrofits.Operator;
import com.lib.customtools.retrofits.OperatorTracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONException;

/**
 * Returns RESULT_OK after a successful save and RESULT_CANCELED from the cancel button or the back
 * key; the static start methods launch it through an ActivityResultLauncher.
 */
public class EditOperatorActivity extends AppCompatActivity {

    private OperatorViewModel operatorViewModel;
    /**
     * True only when the intent carried a non-empty operator JSON; it picks the toolbar title and
     * whether the save is sent as an edit or an add.
     */
    private boolean editMode = false;
    private MarkerFactory markerFactory;

    private TextInputEditText nameEdit;
    private TextInputEditText passwordEdit;
    private TextInputEditText dateStartEdit;
    private TextInputEditText dateEndEdit;
    private TextInputEditText timeEndEdit;
    private TextInputEditText timeStartEdit;
    private ImageView clearEndButton;
    private ImageView clearStartButton;
    private TextInputLayout nameLayout;
    private TextInputLayout passwordLayout;

    private RecyclerView freeRV;
    private AppCompatCheckBox denyTrackCheck;
    private AppCompatCheckBox resetPasswordCheck;
    private AppCompatCheckBox chatCheck;
    private AppCompatCheckBox chatGuestCheck;

    private RelativeLayout trackerButton;
    private RelativeLayout freeTrackerLayout;
    private android.widget.TextView trackerCountText;
    private TextView nofreeText;

    /**
     * The single Operator instance that every listener mutates; onCreate creates an empty one when
     * no JSON was passed, so later code can use it without null checks.
     */
    private Operator operator;
    /**
     * Used as the log tag for the network check and as the fragment tag of the date picker.
     */
    private final String Tag = getClass().getName();
    private PopupMenu popup;
    private ImageView sortButton;
    /**
     * Device list shared by reference with TrackerAdapter; the sort menu refills it in place
     * instead of replacing it, so the adapter keeps seeing the same object.
     */
    private ArrayList<Commons.DeviceInfo> deviceInfo;
    private SharedPreferences preferences;

    private Button saveButton;
    private Button saveTrackerButton;
    private Button cancelButton;
    private ProgressBar progressBar;
    /**
     * Placeholder shown in the password field when the operator already has a password; it stands
     * for keeping the current one and is turned into an empty string before saving.
     */
    private final String PASS_MASK = "••••••••";
    private TextView passHintText;

    private TrackerAdapter trackerAdapter;

    /**
     * Copy of the operator's tracker list, taken on load and whenever the panel's save button is
     * pressed; compared with the live list after each toggle.
     */
    private List<OperatorTracker> oldAssignedTrackers;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the app's locale before the activity attaches, then installs
        // split support so this activity can use code and resources from installed on-demand
        // modules.
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.edit_operator_activity_layout);

        RelativeLayout root = findViewById(R.id.edit_operator_activity_layout_root);
        Commons.EnableEgdeToEdgeforActivity(this, getWindow(), root);

        // Registered early so the back key closes the tracker panel before it closes the screen.
        setOnBackPressed();

        operatorViewModel = new ViewModelProvider(this).get(OperatorViewModel.class);
        markerFactory = new MarkerFactory(getApplicationContext());
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        nameEdit = findViewById(R.id.name_edit);
        passwordEdit = findViewById(R.id.password_edit);

        nameLayout = findViewById(R.id.name_layout);
        passwordLayout = findViewById(R.id.password_layout);

        saveButton = findViewById(R.id.save_oper_button);
        saveTrackerButton = findViewById(R.id.save_button);
        cancelButton = findViewById(R.id.cancel_oper_button);
        dateStartEdit = findViewById(R.id.date_start_edit);
        dateEndEdit = findViewById(R.id.date_end_edit);
        timeStartEdit = findViewById(R.id.time_start_edit);
        timeEndEdit = findViewById(R.id.time_end_edit);
        clearEndButton = findViewById(R.id.clear_end_button);
        clearStartButton = findViewById(R.id.clear_start_button);
        denyTrackCheck = findViewById(R.id.deny_track_check);
        chatCheck = findViewById(R.id.allow_chat_check);
        chatGuestCheck = findViewById(R.id.allow_chat_guest_check);
        progressBar = findViewById(com.lorvito.updater.R.id.progress);

        trackerButton = findViewById(R.id.tracker_layout);
        trackerCountText = findViewById(R.id.tracker_count);
        freeTrackerLayout = findViewById(R.id.free_tracker_layout);
        freeRV = findViewById(R.id.free_tracker_recycler);
        nofreeText = findViewById(R.id.no_free_text);
        sortButton = findViewById(R.id.sort_button);
        resetPasswordCheck = findViewById(R.id.reset_password_check);

        passHintText = findViewById(R.id.pass_hint);

        // Edit mode needs both the "operator" key and a non-empty value; a missing or empty extra
        // leaves the screen in create mode with a fresh Operator.
        if (getIntent() != null && getIntent().getExtras() != null)
            if (getIntent().getExtras().containsKey("operator")) {
                final String operatorCollection = getIntent().getExtras().getString("operator");
                if (operatorCollection != null && !operatorCollection.isEmpty()) {
                    Gson gson = new Gson();
                    operator = gson.fromJson(operatorCollection, Operator.class);
                    editMode = true;
                }
            }

        if (operator == null) {
            operator = new Operator();
        }

        Toolbar toolbar = findViewById(com.lorvito.updater.R.id.toolbar);
        if (editMode) {
            toolbar.setTitle(getString(R.string.edit_operator));
        } else {
            toolbar.setTitle(getString(R.string.create_operator));
        }
        toolbar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
        // Finishing here sets no result, so the caller gets the activity default of
        // RESULT_CANCELED.
        toolbar.setNavigationOnClickListener(view -> finish());

        // The name is filled before the watcher is attached, so the initial fill neither clears an
        // error nor rewrites the operator's name.
        nameEdit.setText(operator.getName());

        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears the "required" error set by the save button and copies the whole
                // untrimmed text into the operator; the emptiness check on save trims on its own.
                nameLayout.setError("");
                nameLayout.setErrorEnabled(false);
                operator.setName(nameEdit.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The operator gets the trimmed text on every change, the mask included; the
                // helper text stays visible only while the field holds exactly the mask of an
                // operator that already has a password.
                operator.setPassword(passwordEdit.getText().toString().trim());
                if (operator.isPasswordInstalled() && operator.getPassword().equals(PASS_MASK)) {
                    passwordLayout.setHelperTextEnabled(true);
                    passwordLayout.setHelperText(getString(R.string.password_helper_installed));
                } else {
                    passwordLayout.setHelperTextEnabled(false);
                    passwordLayout.setHelperText("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        passwordEdit.setOnFocusChangeListener((view, hasFocus) -> {
            // Only for operators with a password: focusing an unchanged mask empties the field for
            // typing, and leaving it empty puts the mask back, so an untouched field still means
            // keeping the password.
            if (operator.isPasswordInstalled()) {
                if (hasFocus) {
                    if (passwordEdit.getText().toString().equals(PASS_MASK)) {
                        passwordEdit.setText("");
                    }
                } else if (passwordEdit.getText().toString().isEmpty()) {
                    passwordEdit.setText(PASS_MASK);
                }
            }
        });

        // The Done key hides the keyboard and drops focus, which also fires the focus listener
        // above and can restore the mask.
        passwordEdit.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                Commons.hideKeyboard(this);
                passwordEdit.clearFocus();
                return true;
            }
            return false;
        });


        // These initial setChecked calls run before any checked-change listener is attached, so
        // loading the form does not write back into the operator.
        if (operator.getNotrack() == 1) {
            denyTrackCheck.setChecked(true);
        }

        // Chat value 0 means no chat, 1 means chat, and 2 means chat plus guest chat; the guest
        // box is enabled only while chat is on.
        if (operator.getChat() == 1) {
            chatCheck.setChecked(true);
        } else if (operator.getChat() == 2) {
            chatCheck.setChecked(true);
            chatGuestCheck.setChecked(true);
        } else {
            chatCheck.setChecked(false);
            chatGuestCheck.setChecked(false);
            chatGuestCheck.setEnabled(false);
        }

        // A checked box stores 1 and an unchecked box stores 0, the same values read when the form
        // loads.
        denyTrackCheck.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                operator.setNotrack(1);
            } else {
                operator.setNotrack(0);
            }
        });

        // Order matters when unchecking: the guest box is cleared first, and its listener sets
        // chat to 1 if it was checked; setChat(0) then overrides that, so 2 goes to 1 and then to
        // 0.
        chatCheck.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                operator.setChat(1);
                chatGuestCheck.setEnabled(true);
            } else {
                chatGuestCheck.setChecked(false);
                operator.setChat(0);
                chatGuestCheck.setEnabled(false);
            }
        });

        // The guest box switches only between 2 and 1, because it can change only while chat is
        // enabled.
        chatGuestCheck.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                operator.setChat(2);
            } else {
                operator.setChat(1);
            }
        });

        // Expects a date and a time separated by one space and keeps the first five time
        // characters, so "14:30:00" shows as "14:30". A "0000-00-00" date marks an unset limit and
        // leaves both fields empty, and strings of any other shape are ignored.
        String[] dateTimeStart = operator.getStart().split(" ");
        if (dateTimeStart != null) {
            if (dateTimeStart.length == 2) {
                if (!dateTimeStart[0].equals("0000-00-00")) {
                    dateStartEdit.setText(dateTimeStart[0]);
                    timeStartEdit.setText(dateTimeStart[1].substring(0, 5));
                }
            }
        }

        String[] dateTimeStop = operator.getStop().split(" ");
        if (dateTimeStop != null) {
            if (dateTimeStop.length == 2) {
                if (!dateTimeStop[0].equals("0000-00-00")) {
                    dateEndEdit.setText(dateTimeStop[0]);
                    timeEndEdit.setText(dateTimeStop[1].substring(0, 5));
                }
            }
        }

        // Validation covers only the name; the dates and password are still written into the
        // operator when the name check fails, so a later save reuses them.
        saveButton.setOnClickListener(view -> {
            boolean check = true;

            if (nameEdit.getText().toString().trim().isEmpty()) {
                check = false;
                nameLayout.setError(getString(R.string.field_required));
                nameLayout.setErrorEnabled(true);
            }

            // A start date without a time gets 00:01, and a missing date is sent as "0000-00-00
            // 00:00"; the stop side below uses 23:59 and the same empty marker.
            if (!dateStartEdit.getText().toString().isEmpty()) {
                if (!timeStartEdit.getText().toString().isEmpty())
                    operator.setStart(dateStartEdit.getText().toString() + " " + timeStartEdit.getText().toString());
                else
                    operator.setStart(dateStartEdit.getText().toString() + " 00:01");
            } else {
                operator.setStart("0000-00-00 00:00");
            }

            if (!dateEndEdit.getText().toString().isEmpty()) {
                if (!timeEndEdit.getText().toString().isEmpty())
                    operator.setStop(dateEndEdit.getText().toString() + " " + timeEndEdit.getText().toString());
                else
                    operator.setStop(dateEndEdit.getText().toString() + " 23:59");
            } else {
                operator.setStop("0000-00-00 00:00");
            }

            // The untouched mask is turned into an empty password so the placeholder text is never
            // sent as the new password.
            if (operator.isPasswordInstalled() && operator.getPassword().equals(PASS_MASK)) {
                operator.setPassword("");
            }

            if (check) {
                // The progress bar is shown only when a request is actually made; without a
                // connection only a toast appears and nothing is sent.
                if (CustomTools.haveNetworkConnection(EditOperatorActivity.this, Tag)) {
                    progressBar.setVisibility(View.VISIBLE);
                    if (editMode)
                        operatorViewModel.saveOperator(operator, Commons.OPERATOR_ACTION_EDIT);
                    else
                        operatorViewModel.saveOperator(operator, Commons.OPERATOR_ACTION_ADD);
                } else {
                    CustomTools.ShowToast(EditOperatorActivity.this, getString(R.string.no_internet));
                }
            }
        });

        // Code 1000 counts as success; any other code is turned into text by
        // Commons.getOperatorAnswer for the dialog. The progress bar is hidden on every emission,
        // null included.
        operatorViewModel.getSaveOperatorResult().observe(this, integerInt -> {
            if (integerInt != null) {
                if (integerInt == 1000) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    final String error = Commons.getOperatorAnswer(EditOperatorActivity.this, integerInt);
                    new MaterialAlertDialogBuilder(this)
                            .setTitle(R.string.error)
                            .setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
                            .setMessage(getString(R.string.operator_save_error_dialog) + "\n\n" + error)
                            .setPositiveButton(R.string.close, null)
                            .show();
                }
            }
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
        });

        // Cancel discards the edits held in operator, because they are sent only by the save
        // button.
        cancelButton.setOnClickListener(view -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        // Clearing both date and time makes save send the "0000-00-00 00:00" marker for that
        // limit.
        clearStartButton.setOnClickListener(view -> {
            dateStartEdit.setText("");
            timeStartEdit.setText("");
        });

        clearEndButton.setOnClickListener(view -> {
            dateEndEdit.setText("");
            timeEndEdit.setText("");
        });

        // The picker title depends on the field; selectDate then fills a default time into the
        // matching time field.
        dateStartEdit.setOnClickListener(view -> selectDate((TextInputEditText) view, getString(R.string.start_date)));

        dateEndEdit.setOnClickListener(view -> selectDate((TextInputEditText) view, getString(R.string.date_end)));

        timeStartEdit.setOnClickListener(view -> selectTime((TextInputEditText) view));

        timeEndEdit.setOnClickListener(view -> selectTime((TextInputEditText) view));

        // Opens the tracker panel; the back key and the panel's save button slide it down again.
        trackerButton.setOnClickListener(view -> Commons.animationSlideUp(freeTrackerLayout));

        // sort menu
        popup = new PopupMenu(this, sortButton);
        // Menu item ids equal their indexes: 0 sorts by model with group headers and 1 keeps the
        // parsed order without headers. The index is also what "popup_oper" stores and reads.
        popup.getMenu().add(0, 0, 0, getString(R.string.model_sort));
        popup.getMenu().getItem(0).setCheckable(true);
        popup.getMenu().add(0, 1, 0, getString(R.string.unssort));
        popup.getMenu().getItem(1).setCheckable(true);

        // Restored state checks item 0 only for a stored 0 and item 1 for any other value; a fresh
        // start uses the saved preference, which defaults to 0.
        if (savedInstanceState != null) {
            final int save = savedInstanceState.getInt("popup");
            if (save == 0) {
                popup.getMenu().getItem(0).setChecked(true);
                popup.getMenu().getItem(1).setChecked(false);
            } else {
                popup.getMenu().getItem(0).setChecked(false);
                popup.getMenu().getItem(1).setChecked(true);
            }
        } else
            popup.getMenu().getItem(preferences.getInt("popup_oper", 0)).setChecked(true);

        // A parse failure is only logged and leaves deviceInfo null, which the next step replaces
        // with an empty list.
        try {
            deviceInfo = Commons.ParseDevices(EditOperatorActivity.this, preferences.getString("pref_devices_list", ""), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (deviceInfo == null) {
            deviceInfo = new ArrayList<>();
        }

        // The snapshot is taken before the list is shown, so the panel's save button stays hidden
        // until the assignment differs from the loaded one.
        saveOldTrackersList();

        if (deviceInfo != null && deviceInfo.size() != 0) {
            // Walks backwards so removals do not shift the indexes still to visit; every item gets
            // group id 0, and only entries whose user name equals the "my device" string stay.
            for (int i = deviceInfo.size() - 1; i >= 0; i--) {
                deviceInfo.get(i).setGroupId(0);
                if (!deviceInfo.get(i).GetUsername().equals(getString(R.string.mydevice))) {
                    deviceInfo.remove(i);
                }
            }


            // Hidden whenever the parsed list is non-empty; only the model-sorted branch can show
            // it again.
            nofreeText.setVisibility(View.GONE);

            if (popup.getMenu().getItem(0).isChecked()) {
                Collections.sort(deviceInfo, new SmsCommandActivity.ModelUpComp());
                // The callback enables the group of each tracker already assigned to the operator,
                // so that header starts checked; a returned count of 0 shows the no-free-trackers
                // text.
                int count = Commons.addGroups(deviceInfo, (info, group) -> {
                    if (operator.isTrackerAssigned(info.getImei()))
                        group.setEnable(true);
                });
                if (count == 0) {
                    nofreeText.setVisibility(View.VISIBLE);
                }
            }
        }

        // Assigned trackers over the total from Commons.getMyTrackersCount, for example "3/10";
        // the adapter recomputes it after every toggle.
        trackerCountText.setText(operator.getTrackersCount() + "/" + Commons.getMyTrackersCount(getApplicationContext(), deviceInfo));

        // The adapter gets the same deviceInfo object, so in-place refills and the loops in the
        // click handler see the rows the adapter shows.
        trackerAdapter = new TrackerAdapter(deviceInfo);
        freeRV.setLayoutManager(new LinearLayoutManager(EditOperatorActivity.this));
        freeRV.setAdapter(trackerAdapter);

        // Accepting the panel only refreshes the snapshot and closes it; the assignment is already
        // in operator and reaches the server with the main save.
        saveTrackerButton.setOnClickListener(view -> {
            saveOldTrackersList();

            Commons.animationSlideDown(freeTrackerLayout);
            saveTrackerButton.setVisibility(View.GONE);

        });

        // Checking reset empties and disables the field, and the empty text also passes through
        // the watcher, so the operator's password becomes "". Unchecking restores the mask when a
        // password exists, and the reset flag is stored in both cases.
        resetPasswordCheck.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                passwordEdit.setText("");
                passwordLayout.setHelperText(getString(R.string.reset_password_helper));
                passwordLayout.setHelperTextEnabled(true);
                passwordEdit.setEnabled(false);
            } else {
                if (operator != null && operator.isPasswordInstalled()) {
                    passwordEdit.setText(PASS_MASK);
                    passwordLayout.setHelperTextEnabled(true);
                    passwordLayout.setHelperText(getString(R.string.password_helper_installed));
                } else {
                    passwordLayout.setHelperText("");
                    passwordLayout.setHelperTextEnabled(false);
                }
                passwordEdit.setEnabled(true);
            }

            operator.setResetPassword(isChecked);
        });

        sortButton.setOnClickListener(v -> {
            popup.show();
            // Each choice stores itself in "popup_oper" and re-parses the device list into the
            // existing deviceInfo object, so the adapter's reference stays valid; a null result or
            // a parse failure leaves the current list untouched.
            popup.setOnMenuItemClickListener(item -> {
                if (item.getItemId() == 0) {
                    popup.getMenu().getItem(0).setChecked(true);
                    popup.getMenu().getItem(1).setChecked(false);
                    // commit writes synchronously, so the choice is stored before the list is
                    // rebuilt.
                    preferences.edit().putInt("popup_oper", 0).commit();
                    try {
                        ArrayList<Commons.DeviceInfo> LoadDeviceInfo = Commons.ParseDevices(EditOperatorActivity.this, preferences.getString("pref_devices_list", ""), true);
                        if (LoadDeviceInfo != null) {
                            deviceInfo.clear();
                            deviceInfo.addAll(LoadDeviceInfo);
                            if (deviceInfo.size() != 0) {
                                for (int i = deviceInfo.size() - 1; i >= 0; i--) {
                                    deviceInfo.get(i).setGroupId(0);
                                    if (!deviceInfo.get(i).GetUsername().equals(getString(R.string.mydevice))) {
                                        deviceInfo.remove(i);
                                    }
                                }
                                // Only the model-sorted choice sorts and adds group headers, and
                                // it re-enables the header of each model that has an assigned
                                // tracker.
                                Collections.sort(deviceInfo, new SmsCommandActivity.ModelUpComp());
                                int count = Commons.addGroups(deviceInfo, (devInfo, group) -> {
                                    if (operator.isTrackerAssigned(devInfo.getImei()))
                                        group.setEnable(true);
                                });

                                if (count == 0) {
                                    nofreeText.setVisibility(View.VISIBLE);
                                }
                            }
                            // A full refresh is needed because rows were removed, reordered and
                            // possibly grouped.
                            trackerAdapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The unsorted choice repeats the same filter but keeps the parse order and adds
                // no headers.
                if (item.getItemId() == 1) {
                    preferences.edit().putInt("popup_oper", 1).commit();
                    popup.getMenu().getItem(0).setChecked(false);
                    popup.getMenu().getItem(1).setChecked(true);
                    try {
                        ArrayList<Commons.DeviceInfo> LoadDeviceInfo = Commons.ParseDevices(EditOperatorActivity.this, preferences.getString("pref_devices_list", ""), true);
                        if (LoadDeviceInfo != null) {
                            deviceInfo.clear();
                            deviceInfo.addAll(LoadDeviceInfo);
                            if (deviceInfo.size() != 0) {
                                for (int i = deviceInfo.size() - 1; i >= 0; i--) {
                                    deviceInfo.get(i).setGroupId(0);
                                    if (!deviceInfo.get(i).GetUsername().equals(getString(R.string.mydevice))) {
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

                return true;
            });
        });

        // The hint text depends on whether the operator already has a password.
        if (operator.isPasswordInstalled()) {
            passHintText.setText(getString(R.string.password_operator_hint));
        } else {
            passHintText.setText(getString(R.string.password_operator_hint1));
        }

        // The mask is set last, after the watcher is attached, so the watcher also writes the mask
        // into the operator's password; save turns it back into an empty string.
        if (operator != null)
            if (operator.isPasswordInstalled()) {
                passwordEdit.setText(PASS_MASK);
                passwordLayout.setHelperTextEnabled(true);
                passwordLayout.setHelperText(getString(R.string.password_helper_installed));
            }
    }

    /**
     * Called on load and when the tracker panel is accepted; the click handler's compareList call
     * against this copy decides whether the panel's save button is visible.
     */
    private void saveOldTrackersList() {
        // Snapshot of the assigned trackers, used to decide whether the save-trackers button is
        // shown. The clone is shallow: the OperatorTracker objects are shared with the operator.
        oldAssignedTrackers = (List<OperatorTracker>) operator.getList().clone();
    }

    /**
     * While the tracker panel is open, back only slides it down; the next back cancels the screen.
     */
    private void setOnBackPressed() {
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (freeTrackerLayout.getVisibility() == View.VISIBLE) {
                    Commons.animationSlideDown(freeTrackerLayout);
                } else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * A non-null operator is put into the intent as JSON under "operator", which opens the screen
     * in edit mode; null opens it for creating an operator.
     */
    public static void start(Context context, Operator operator, List<Operator> operators, ActivityResultLauncher<Intent> launcher) {
        Intent intent = new Intent(context, EditOperatorActivity.class);
        if (operator != null) {
            Gson gson = new Gson();
            intent.putExtra("operator", gson.toJson(operator));
        }
        launcher.launch(intent);
    }

    /**
     * Opens the screen for creating a new operator; the result arrives through the given launcher.
     */
    public static void start(Context context, List<Operator> operators, ActivityResultLauncher<Intent> launcher) {
        Intent intent = new Intent(context, EditOperatorActivity.class);
        launcher.launch(intent);
    }

    /**
     * The picker starts on today and returns UTC midnight milliseconds, so formatting in UTC keeps
     * the chosen day. A start date with no time fills 00:01 and an end date fills 23:59, the same
     * defaults save applies.
     */
    private void selectDate(TextInputEditText textEdit, String title) {
        //сделам календарь
        final MaterialDatePicker<Long> picker = MaterialDatePicker.Builder.datePicker()
                .setTitleText(title)
                .setSelection(MaterialDatePicker.todayInUtcMilliseconds())
                .build();

        picker.addOnPositiveButtonClickListener(select -> {
            @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            if (textEdit != null && select != null) {
                textEdit.setText(simpleDateFormat.format(new Date(select)));

                if (textEdit.getId() == R.id.date_start_edit && timeStartEdit.getText().toString().isEmpty()) {
                    timeStartEdit.setText("00:01");
                }

                if (textEdit.getId() == R.id.date_end_edit && timeEndEdit.getText().toString().isEmpty()) {
                    timeEndEdit.setText("23:59");
                }
            }
        });
        picker.show(getSupportFragmentManager(), Tag);
    }

    /**
     * Writes the time as zero-padded HH:mm in 24-hour form, so hour 9 and minute 5 give "09:05",
     * the format save appends after the date.
     */
    private void selectTime(TextInputEditText textEdit) {
        MaterialTimePicker picker =
                new MaterialTimePicker.Builder()
                        .setTimeFormat(TimeFormat.CLOCK_24H)
                        .setInputMode(MaterialTimePicker.INPUT_MODE_CLOCK)
                        .setTitleText(getString(R.string.param_last_update_time))
                        .build();

        picker.addOnPositiveButtonClickListener(view ->
                textEdit.setText(((picker != null && picker.getHour() < 10) ? "0" : "") + picker.getHour() + ":" +
                        ((picker != null && picker.getMinute() < 10) ? "0" : "") + picker.getMinute()));

        picker.show(getSupportFragmentManager(), "TIME_PICKER");
    }

    /**
     * Rows whose group id is above 0 are model headers that keep the model in their device name;
     * all other rows are trackers. Tracker check states are read from operator on every bind
     * instead of being stored in the rows.
     */
    private class TrackerAdapter extends RecyclerView.Adapter<TrackerAdapter.ViewHolder> {
        private ArrayList<Commons.DeviceInfo> list;
        /**
         * Filled once, from the operator's trackers at the moment the adapter is built. The group
         * toggle skips IMEIs that are in it.
         */
        private Set<String> assigned = new HashSet<>();

        /**
         * Collects the IMEIs in the list that were already assigned when the adapter is built;
         * trackers assigned later in the panel are not added, so header toggles can still add and
         * remove them.
         */
        public TrackerAdapter(ArrayList<Commons.DeviceInfo> list) {
            this.list = list;

            for (Commons.DeviceInfo device : list) {
                for (OperatorTracker op : operator.getList()) {
                    if (op.getImei().equals(device.getImei())) {
                        assigned.add(device.getImei());
                        break;
                    }
                }
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.device_tracker_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Headers hide the model, IMEI, status and icon and take their check from isEnable.
            // Tracker rows turn those views back on, because a recycled holder may have shown a
            // header, and take their check from the operator's assignment.
            holder.nameText.setText(list.get(position).GetDeviceName());
            if (list.get(position).getGroupId() > 0) {
                holder.nameText.setTextColor(getResources().getColor(com.lorvito.updater.R.color.colorWhite));
                holder.modelText.setVisibility(View.GONE);
                holder.imeiText.setVisibility(View.GONE);
                holder.statusText.setVisibility(View.GONE);
                holder.icon.setVisibility(View.GONE);
                holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.color_list_headers));
                if (list.get(position).isEnable()) {
                    holder.showCheck.setChecked(true);
                } else {
                    holder.showCheck.setChecked(false);
                }
            } else {
                holder.modelText.setVisibility(View.VISIBLE);
                holder.imeiText.setVisibility(View.VISIBLE);
                holder.statusText.setVisibility(View.VISIBLE);
                holder.icon.setVisibility(View.VISIBLE);
                holder.showCheck.setVisibility(View.VISIBLE);

                holder.icon.setImageResource(markerFactory.getIcon(list.get(position).GetHideCode(), MarkerFactory.TYPE_ICON_GREEN));
                holder.nameText.setTextColor(getResources().getColor(R.color.color_text));
                holder.modelText.setTextColor(getResources().getColor(R.color.color_text));
                holder.imeiText.setTextColor(getResources().getColor(R.color.color_text));
                holder.statusText.setTextColor(getResources().getColor(R.color.color_text));
                holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.colorNavCards));
                holder.modelText.setText(list.get(position).GetModel());

                holder.imeiText.setText(list.get(position).getImei());
                holder.statusText.setText(list.get(position).GetDeviceName());

                if (operator.isTrackerAssigned(list.get(position).getImei())) {
                    holder.showCheck.setChecked(true);
                } else {
                    holder.showCheck.setChecked(false);
                }

                // Tracker rows always end with the status text hidden, overriding the VISIBLE set
                // above.
                holder.statusText.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        /**
         * Replaces the reference only and does not notify, so callers must refresh the adapter
         * themselves.
         */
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

            public ViewHolder(@NonNull View itemView) {
                super(itemView);

                nameText = itemView.findViewById(R.id.name_text);
                modelText = itemView.findViewById(R.id.model_text);
                imeiText = itemView.findViewById(R.id.imei_text);
                statusText = itemView.findViewById(R.id.status_text);
                icon = itemView.findViewById(R.id.icon_image);
                showCheck = itemView.findViewById(R.id.show_item_checkbox);
                cardView = itemView.findViewById(R.id.tracker_recycle);

                // A card tap flips the checkbox and then runs its click listener through
                // callOnClick, which does not toggle it again, so both tap targets take the same
                // path.
                cardView.setOnClickListener(v -> {
                    showCheck.setChecked(!showCheck.isChecked());
                    showCheck.callOnClick();
                });

                showCheck.setOnClickListener(view -> {
                    // Checked against NO_POSITION because a tap can arrive while the row is being
                    // removed or rebound.
                    final int position = getAdapterPosition();
                    final boolean state = showCheck.isChecked();

                    if (position != RecyclerView.NO_POSITION) {

                        // The loop walks deviceInfo, the adapter's own list, so index matches
                        // adapter positions for notifyItemChanged. Trackers in assigned are
                        // skipped, and the others of the header's model are added if missing or
                        // removed; when none match, the header's check is cleared again.
                        if (list.get(position).getGroupId() > 0) {
                            // a group header toggles every not yet assigned tracker of its model
                            final String model = list.get(position).GetDeviceName();
                            list.get(position).setEnable(state);
                            int count = 0;
                            int index = 0;

                            for (Commons.DeviceInfo dInfo : deviceInfo) {
                                if (!assigned.contains(dInfo.getImei()) && dInfo.GetModel() != null && dInfo.GetModel().equals(model)) {
                                    if (state) {
                                        if (!operator.isTrackerAssigned(dInfo.getImei()))
                                            operator.getList().add(new OperatorTracker(dInfo.GetDeviceName(), dInfo.getImei(), dInfo.GetModel()));
                                    } else {
                                        operator.removeTracker(dInfo.getImei());
                                    }
                                    notifyItemChanged(index);
                                    count++;
                                }
                                index++;
                            }
                            if (count == 0) {
                                showCheck.setChecked(false);
                            }
                            trackerCountText.setText(operator.getTrackersCount() + "/" + Commons.getMyTrackersCount(getApplicationContext(), deviceInfo));
                        } else {
                            // A single tracker is added or removed, then its model header is
                            // rechecked so it shows whether any tracker of that model is still
                            // assigned.
                            if (state) {
                                operator.getList().add(new OperatorTracker(list.get(position).GetDeviceName(), list.get(position).getImei(), list.get(position).GetModel()));
                            } else {
                                operator.removeTracker(list.get(position).getImei());
                            }
                            setGroupChecked(list.get(position));
                            trackerCountText.setText(operator.getTrackersCount() + "/" + Commons.getMyTrackersCount(getApplicationContext(), deviceInfo));
                        }

                        // The save button appears whenever the live list differs from the snapshot
                        // and hides again once the toggles return it to that state.
                        boolean sign = operator.compareList(oldAssignedTrackers);
                        if (!sign) {
                            saveTrackerButton.setVisibility(View.VISIBLE);
                        } else {
                            saveTrackerButton.setVisibility(View.GONE);
                        }
                    }
                });

                showCheck.setOnCheckedChangeListener((compoundButton, isChecked) -> {

                });
            }
        }
    }

    /**
     * The header of the child's model ends up checked exactly when at least one tracker of that
     * model is assigned. The scan stops at the first assigned tracker, and the header row is
     * redrawn only when its state actually changes.
     */
    private void setGroupChecked(Commons.DeviceInfo child) {
        boolean childMark = false;
        int groupIndex = 0;
        final String model;
        if (child != null && deviceInfo != null) {
            model = child.GetModel();
            Commons.DeviceInfo parent = null;

            for (int i = 0; i < deviceInfo.size(); i++) {
                if (deviceInfo.get(i).getGroupId() > 0 && deviceInfo.get(i).GetDeviceName().equals(model)) {
                    parent = deviceInfo.get(i);
                    groupIndex = i;
                }
                if (deviceInfo.get(i).getGroupId() == 0
                        && deviceInfo.get(i).GetModel().equals(model)) {
                    if (operator.isTrackerAssigned(deviceInfo.get(i).getImei())) {
                        childMark = true;
                        break;
                    }
                }
            }
            if (parent != null) {
                if (parent.isEnable() != childMark) {
                    parent.setEnable(childMark);
                    trackerAdapter.notifyItemChanged(groupIndex);
                }
            }
        }
    }
}
