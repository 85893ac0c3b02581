/*
 * Lets the user build or edit a report template and, when the form_report_mode extra is true, also
 * generate a report file for a chosen date range. onCreate inflates one of two layouts and takes
 * the shared widgets from whichever binding exists. It wires the type, format and save spinners, a
 * tracker picker panel and a stats-object picker panel to a ReportViewModel. That ViewModel holds
 * the Report being edited, one field map per report type and the start and end dates. The save
 * button checks the name, the trackers, the dates and the fields of the selected type, copies the
 * fields into the Report, then stores it through the ViewModel or starts background generation.
 * LiveData observers handle the database result, the worker result and the loaded stat objects,
 * while onResume and onPause pass states 1 and 2 to the application's worker handler.
 */
package com.app.rtt.reports;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.deivcefragments.SmsCommandActivity;
import com.app.rtt.statobjects.StatObjectsViewModel;
import com.app.rtt.viewer.App_Application;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.MarkerFactory;
import com.app.rtt.viewer.databinding.CreateReportSettingsLayoutBinding;
import com.app.rtt.viewer.databinding.GenerateReportActivityLayoutBinding;
import com.bumptech.glide.Glide;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.gson.Gson;
import com.lorvito.updater.R;
import com.lib.customtools.CustomTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

/**
 * Activity with two modes: template editing, which inflates the settings layout, and report
 * forming, which inflates the generate layout and adds dates and an optional save-as-template
 * checkbox.
 */
public class CreateReportActivity extends AppCompatActivity {

    /**
     * Row that opens the tracker picker; it is hidden or shown by the ViewModel's
     * getHideTrackersButton value.
     */
    private RelativeLayout trackerButton;
    /**
     * Sliding panel holding the tracker list; the back handler closes it before it would finish
     * the activity.
     */
    private RelativeLayout freeTrackerLayout;
    /**
     * Container whose id is the target of every fragment replace in setReportFragment.
     */
    private FrameLayout fragmentLayout;
    private TextInputEditText nameReportText;
    private AppCompatSpinner typeReportSpinner;
    private TextView nofreeText;
    private PopupMenu popup;
    /**
     * Adapter over the same list object as deviceInfo, so the sort handlers can clear and refill
     * that list in place and then just notify the adapter.
     */
    private TrackerAdapter trackerAdapter;
    private SharedPreferences preferences;
    /**
     * Rows of the tracker picker: own devices with group id 0 and, when model sort is checked,
     * header rows with group ids from 1 upward that addGroups inserts before each model's devices.
     */
    private ArrayList<Commons.DeviceInfo> deviceInfo;
    private TextInputLayout nameReportLayout;
    /**
     * Reused for both loading stat objects and generating reports; showProgressDialog and
     * getStatObjects each build a new instance and store it here, so only the most recent dialog
     * can be dismissed through this field.
     */
    private ProgressDialog progressDialog;
    private ProgressBar progressBar;
    private Button saveButton;
    private AppCompatCheckBox saveTemplateCheck;
    private TextView hintText;
    private ReportViewModel reportViewModel;
    private StatObjectsAdapter statObjectsAdapter;
    /**
     * Button that closes the tracker panel; it is visible only while the assigned set differs from
     * the oldTrackers snapshot.
     */
    private Button saveTrackerButton;

    private RelativeLayout statObjectsLayout;
    /**
     * Closes the stat-object panel and publishes the selection through the ViewModel's
     * getAssingedStatObjectsData.
     */
    private Button saveStatButton;
    private TextView noStatText;
    private RecyclerView statRV;


    private TextInputEditText dateStartEdit;
    private TextInputEditText dateEndEdit;
    /**
     * Confirmation asked after Stop is pressed in the progress dialog; dismissStopAlert closes it
     * once a worker result arrives.
     */
    private AlertDialog stopAlert;
    /**
     * Last stat-object list received from the ViewModel observer.
     */
    private StatObjects statObjects;
    /**
     * Passed to reportViewModel.saveReport; MODE_EDIT is chosen when a non-empty report_params
     * extra was supplied.
     */
    public static final int MODE_EDIT = 0;
    public static final int MODE_CREATE = 1;
    /**
     * Stays at its default 0, which equals MODE_EDIT, unless one of the two intent branches in
     * onCreate assigns it.
     */
    private int mode;
    /**
     * Only one of the two bindings is inflated; the other stays null, and the ternaries in
     * onCreate test bindingCreate to pick the live one.
     */
    private CreateReportSettingsLayoutBinding bindingCreate;
    private GenerateReportActivityLayoutBinding bindingForm;
    /**
     * Snapshot of the assigned trackers taken each time the tracker panel opens; checkbox clicks
     * compare against it to decide whether saveTrackerButton is shown.
     */
    private Set<String> oldTrackers;
    /**
     * Read from the form_report_mode intent extra before any layout is inflated and never changed
     * afterwards.
     */
    private boolean formReportMode = false;
    private TextView trackerCountText;
    private final String Tag = getClass().getName();
    /**
     * Non-null while a too-many-selected dialog is waiting for its button; both error methods
     * check it so the two warnings never stack, and the button handler resets it to null.
     */
    private MaterialAlertDialogBuilder trackerSelectErrorDialog;
    private MarkerFactory markerFactory;
    /**
     * Index of the edited report inside the adapter's reports list, taken from the position extra;
     * the tracker conflict check skips that index, and -1 means nothing is skipped.
     */
    private int parentPosition = -1;

    /**
     * Builds the whole screen. The result is set to RESULT_CANCELED first, so any way out counts
     * as a cancel until the save handler sets RESULT_OK. The mode flag is read before inflating
     * because it picks the layout. Listeners are attached before the popup, the device list and
     * the adapter are created. loadDeviceList must run after the popup exists, because it reads
     * the checked state of item 0.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        // Default result, so that closing through the toolbar, the back key or a dialog tells the
        // caller nothing was saved.
        setResult(RESULT_CANCELED);
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("form_report_mode"))
            formReportMode = getIntent().getExtras().getBoolean("form_report_mode");
        if (!formReportMode) {
            bindingCreate = CreateReportSettingsLayoutBinding.inflate(getLayoutInflater());
            setContentView(bindingCreate.getRoot());
            Commons.EnableEgdeToEdgeforActivity(this, getWindow(), bindingCreate.getRoot());
        } else {
            bindingForm = GenerateReportActivityLayoutBinding.inflate(getLayoutInflater());
            setContentView(bindingForm.getRoot());
            Commons.EnableEgdeToEdgeforActivity(this, getWindow(), bindingForm.getRoot());
        }
        // The back callback reads statObjectsLayout and freeTrackerLayout, which are assigned
        // further down; this is fine because the callback can only run after onCreate returns.
        setOnBackPressed();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        markerFactory = new MarkerFactory(getApplicationContext());
        // The ViewModel outlives configuration changes, so the Report, the field maps and the
        // dates survive a rotation while the views are rebuilt.
        reportViewModel = new ViewModelProvider(this).get(ReportViewModel.class);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(view -> finish());
        // Each widget comes from whichever binding was inflated; the two generated bindings expose
        // the same field names, so the rest of the code uses these fields without knowing the
        // mode.
        nameReportText = bindingCreate != null ? bindingCreate.nameReportEdit : bindingForm.nameReportEdit;
        typeReportSpinner = bindingCreate != null ? bindingCreate.typeReportSpinner : bindingForm.typeReportSpinner;
        nofreeText = bindingCreate != null ? bindingCreate.trackers.noFreeText : bindingForm.trackers.noFreeText;
        ImageView sortButton = bindingCreate != null ? bindingCreate.trackers.sortButton : bindingForm.trackers.sortButton;
        RecyclerView freeTrackerRecycler = bindingCreate != null ? bindingCreate.trackers.freeTrackerRecycler : bindingForm.trackers.freeTrackerRecycler;
        trackerCountText = bindingCreate != null ? bindingCreate.trackerCount : bindingForm.trackerCount;
        trackerButton = bindingCreate != null ? bindingCreate.trackerLayout : bindingForm.trackerLayout;
        freeTrackerLayout = bindingCreate != null ? bindingCreate.trackers.freeTrackerLayout : bindingForm.trackers.freeTrackerLayout;
        fragmentLayout = bindingCreate != null ? bindingCreate.fragmentLayout : bindingForm.fragmentLayout;
        AppCompatSpinner formatReportSpinner = bindingCreate != null ? bindingCreate.formatReportSpinner : bindingForm.formatReportSpinner;
        AppCompatSpinner saveReportSpinner = bindingCreate != null ? bindingCreate.saveReportSpinner : bindingForm.saveReportSpinner;
        saveButton = bindingCreate != null ? bindingCreate.saveButton : bindingForm.saveButton;
        nameReportLayout = bindingCreate != null ? bindingCreate.nameReportLayout : bindingForm.nameReportLayout;
        progressBar = bindingCreate != null ? bindingCreate.progress : bindingForm.progress;
        dateStartEdit = bindingCreate != null ? bindingCreate.dateStartEdit : bindingForm.dateStartEdit;
        dateEndEdit = bindingCreate != null ? bindingCreate.dateEndEdit : bindingForm.dateEndEdit;
        // The template checkbox and the form card exist only in the generate layout, so in create
        // mode both stay null, and later form-mode code relies on formReportMode being true before
        // it touches saveTemplateCheck.
        saveTemplateCheck = bindingCreate != null ? null : bindingForm.saveTemplateCheck;
        CardView formCard = bindingCreate != null ? null : bindingForm.formCard;
        saveTrackerButton = bindingCreate != null ? bindingCreate.trackers.saveButton : bindingForm.trackers.saveButton;
        hintText = bindingCreate != null ? bindingCreate.hintText : bindingForm.hintText;
        statObjectsLayout = bindingCreate != null ? bindingCreate.statObjects.statObjectsLayout : bindingForm.statObjects.statObjectsLayout;
        saveStatButton = bindingCreate != null ? bindingCreate.statObjects.saveStatButton : bindingForm.statObjects.saveStatButton;
        noStatText = bindingCreate != null ? bindingCreate.statObjects.noStatText : bindingForm.statObjects.noStatText;
        statRV = bindingCreate != null ? bindingCreate.statObjects.statRecycler : bindingForm.statObjects.statRecycler;

        // Assignments are already written into the Report as each checkbox is clicked, so this
        // button only slides the panel away and hides itself.
        saveTrackerButton.setOnClickListener(view -> {
            if (freeTrackerLayout.getVisibility() == View.VISIBLE) {
                Commons.animationSlideDown(freeTrackerLayout);
                saveTrackerButton.setVisibility(View.GONE);
            }
        });

        // In form mode the name is needed only when the result is also saved as a template, so the
        // name field starts hidden and follows the checkbox.
        if (formReportMode) {
            nameReportLayout.setVisibility(View.GONE);
            if (formCard != null)
                formCard.setVisibility(View.VISIBLE);
            saveButton.setText(com.app.rtt.viewer.R.string.report_form);
            if (saveTemplateCheck != null) {
                saveTemplateCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (isChecked) {
                        nameReportLayout.setVisibility(View.VISIBLE);
                        nameReportText.requestFocus();
                    } else
                        nameReportLayout.setVisibility(View.GONE);
                });
            }
        }

        // Positions in this array line up with the switch in the type spinner listener and with
        // the ViewModel field-map indexes: 0 movement, 1 oil, 2 moto hours, 3 geozone, 4 stats, 5
        // events, 6 params.
        ArrayAdapter<CharSequence> typeAdapter = ArrayAdapter.createFromResource(this,
                com.app.rtt.viewer.R.array.report_types, com.lib.logger.R.layout.support_simple_spinner_dropdown_item);
        typeAdapter.setDropDownViewResource(com.lib.logger.R.layout.support_simple_spinner_dropdown_item);
        typeReportSpinner.setAdapter(typeAdapter);


        ArrayAdapter<CharSequence> formatAdapter = ArrayAdapter.createFromResource(this,
                com.app.rtt.viewer.R.array.format_report_types, com.lib.logger.R.layout.support_simple_spinner_dropdown_item);
        typeAdapter.setDropDownViewResource(com.lib.logger.R.layout.support_simple_spinner_dropdown_item);

        ArrayAdapter<CharSequence> saveAdapter = ArrayAdapter.createFromResource(this,
                com.app.rtt.viewer.R.array.save_report_types, com.lib.logger.R.layout.support_simple_spinner_dropdown_item);
        typeAdapter.setDropDownViewResource(com.lib.logger.R.layout.support_simple_spinner_dropdown_item);

        formatReportSpinner.setAdapter(formatAdapter);
        saveReportSpinner.setAdapter(saveAdapter);

        // A report_params extra, as written by getActivivtyIntent, switches to edit mode; the JSON
        // is turned back into a Report, and its name, type, format and save type are pushed into
        // the widgets.
        if (getIntent() != null && getIntent().getExtras() != null
                && getIntent().getExtras().containsKey("report_params")) {
            String reportParams = getIntent().getExtras().getString("report_params");
            if (getIntent().getExtras().containsKey("position"))
                parentPosition = getIntent().getExtras().getInt("position");
            if (!reportParams.isEmpty()) {
                // Fields come back from Gson as a map with a wildcard value type, so they are
                // copied entry by entry into a HashMap of Object before reaching the ViewModel.
                Report report = new Gson().fromJson(reportParams, Report.class);
                mode = MODE_EDIT;
                nameReportText.setText(report.getReportName());
                // Selecting the stored type here still reaches the listener attached further down,
                // because a spinner reports its selection when it is laid out; that listener then
                // builds the matching fragment.
                typeReportSpinner.setSelection(report.getReportTypeIntValue());
                formatReportSpinner.setSelection(report.getFileFormat());
                saveReportSpinner.setSelection(report.getSaveReportType());
                toolbar.setTitle(getString(com.app.rtt.viewer.R.string.nav_report_edit));
                reportViewModel.setReport(report);
                HashMap<String, ?> sourseMap = report.getFields();
                HashMap<String, Object> resMap = new HashMap<>();
                for (Map.Entry sourse : sourseMap.entrySet())
                    resMap.put((String) sourse.getKey(), sourse.getValue());
                // Seeding the type's field map before the spinner fires makes setReportFragment
                // see a non-empty map, so the stored values are not overwritten with defaults.
                reportViewModel.setFields(report.getReportTypeIntValue(), resMap);
            }
        } else {
            // No extra means a fresh Report in create mode; its fields are filled in later by the
            // type spinner's first selection.
            reportViewModel.setReport(new Report());
            mode = MODE_CREATE;
            toolbar.setTitle(getString(com.app.rtt.viewer.R.string.nav_report_params));
        }

        // On the IME Done action the focus and keyboard are dropped; returning false lets the
        // default editor action run as well.
        nameReportText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    nameReportText.clearFocus();
                    Commons.hideKeyboard(CreateReportActivity.this);
                }
                return false;
            }
        });

        nameReportText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any typing clears the required-field error that the save handler may have set.
                nameReportLayout.setError("");
                nameReportLayout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The name is copied into the Report after every edit, so the Report always holds
                // the current text when it is saved.
                reportViewModel.getReport().setReportName(nameReportText.getText().toString());
            }

        });

        // Reattaches this activity to the ViewModel's background worker; a true result reopens the
        // progress dialog straight away.
        if (formReportMode) {
            if (reportViewModel.setWorkerObserver(this)) {
                showProgressDialog();
            }
        }

        // Handles the Bundle posted when generation ends: it dismisses the dialogs, cancels the
        // notification whose id is in notify, and shows either the completion dialog (result 0) or
        // an error dialog with the message text. Resetting the value to null at the end keeps
        // LiveData from delivering the same result again to a newly attached observer, for example
        // after a rotation.
        reportViewModel.getWorkerResult().observe(CreateReportActivity.this, data -> {
            if (data != null) {
                if (progressDialog != null) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                    }
                }
                dismissStopAlert();
                NotificationManager manager =
                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (manager != null) {
                    // An id of 0, which is also the default when notify is absent, means there is
                    // no notification to cancel.
                    int idToCancel = data.getInt("notify", 0);
                    if (idToCancel != 0)
                        manager.cancel(idToCancel);
                }
                int result = data.getInt("result", 0);
                if (result == 0)
                    reportSaveFinished();
                else {
                    String errorMessage = data.getString("message");
                    // The error dialog offers only Close, which finishes the activity with the
                    // result already set.
                    MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(this)
                            .setTitle(com.app.rtt.viewer.R.string.import_reports)
                            .setMessage(errorMessage)
                            .setNegativeButton(com.app.rtt.viewer.R.string.close, (dialog1, which) -> finish());
                    if (data.getInt("result", 0) == 0)
                        dialog.setPositiveButton(com.app.rtt.viewer.R.string.go_to_archive, (dialog1, which) -> {
                            Intent intent = new Intent();
                            intent.putExtra("set_archive", true);
                            intent.setPackage(getPackageName());
                            setResult(RESULT_OK, intent);
                            finish();
                        });
                    dialog.show();
                }
                reportViewModel.getWorkerResult().setValue(null);
            }
        });

        // Validation runs in a fixed order and returns at the first failure: the name (when
        // required), the assigned trackers, the dates in form mode, then the fields of the current
        // report type. Type-field failures only raise getCheckParams, while the earlier checks
        // show dialogs or a field error.
        saveButton.setOnClickListener(view -> {
            boolean triggerError = false;
            // The name is required in create mode, and in form mode only when the report is also
            // saved as a template.
            if ((formReportMode && saveTemplateCheck.isChecked()) || !formReportMode) {
                if (nameReportText.getText().toString().isEmpty()) {
                    nameReportLayout.setError(getString(com.app.rtt.viewer.R.string.field_required));
                    nameReportLayout.setErrorEnabled(true);
                    nameReportText.requestFocus();
                    return;
                }
            }
            // params is the field map of the type currently selected in the spinner, which the
            // onItemSelected handler keeps in step with the Report's type.
            HashMap<String, Object> params = reportViewModel.getFields(typeReportSpinner.getSelectedItemPosition());
            // A stats report with report type 1 and calc type 1 needs no assigned trackers
            boolean skipTrackersCheck = false;
            // Example: stat_report_type "1" with stat_calc_type "1" sets the skip flag; an empty
            // or unparsable value counts as 0, so stat_report_type "0" or calc type "0" still
            // needs at least one tracker.
            if (reportViewModel.getReport().getReportType() == Report.ReportType.STATS) {
                String statType = (String) params.get("stat_report_type");
                int selectedParam = 0;
                if (statType != null && !statType.isEmpty()) {
                    try {
                        selectedParam = Integer.parseInt(statType);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                if (selectedParam == 1) {
                    String calcType = (String) params.get("stat_calc_type");
                    int selectedCalc = 0;
                    if (calcType != null && !calcType.isEmpty()) {
                        try {
                            selectedCalc = Integer.parseInt(calcType);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    if (selectedCalc == 1)
                        skipTrackersCheck = true;
                }
            }
            // With no tracker assigned and no skip, a warning dialog is shown and nothing is
            // saved.
            if (!skipTrackersCheck && reportViewModel.getReport().getTrackersCount() == 0) {
                new MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.warning_title)
                        .setIcon(R.drawable.ic_warning_dialog_material)
                        .setMessage(com.app.rtt.viewer.R.string.report_assigned_null)
                        .setPositiveButton(com.app.rtt.viewer.R.string.close,
                                null)
                        .show();
                return;
            }
            // Both date fields must be filled before a report file can be generated; the ViewModel
            // dates are set together with these texts by the pickers.
            if (formReportMode) {
                if (dateStartEdit.getText().toString().isEmpty() || dateEndEdit.getText().toString().isEmpty()) {
                    new MaterialAlertDialogBuilder(this)
                            .setTitle(com.app.rtt.viewer.R.string.error)
                            .setIcon(R.drawable.ic_warning_dialog_material)
                            .setMessage(com.app.rtt.viewer.R.string.no_dates_input_error)
                            .setPositiveButton(R.string.i_agree_button,
                                    null)
                            .show();
                    return;
                }
            }
            // For movement reports an empty minimum speed is only logged, never an error.
            if (reportViewModel.getReport().getReportType() == Report.ReportType.MOVEMENT) {
                if (params != null) {
                    String param = (String) params.get("move_min_speed");
                    if (params.containsKey("move_min_speed") && param.isEmpty())
                        Logger.v(Tag, "Min speed field is empty. Set default value.", false);
                }
            } else if (reportViewModel.getReport().getReportType() == Report.ReportType.OIL) {
                // Oil type 0 needs both the minimum and maximum rate, and any other type needs the
                // input number and the change value. With the defaults seeded in setReportFragment
                // ("7", "12", "", "10") type 0 passes, while switching to another type with the
                // input number still empty fails.
                if (params != null) {
                    int selectedParam = 0;
                    if (params.containsKey("oil_report_type")) {
                        String oilType = (String) params.get("oil_report_type");
                        if (oilType != null && !oilType.isEmpty()) {
                            try {
                                selectedParam = Integer.parseInt(oilType);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (selectedParam == 0) {
                        if (params.containsKey("oil_min_rate")) {
                            String minrate = (String) params.get("oil_min_rate");
                            if (minrate.isEmpty())
                                triggerError = true;
                        }
                        if (params.containsKey("oil_max_rate")) {
                            String maxrate = (String) params.get("oil_max_rate");
                            if (maxrate.isEmpty())
                                triggerError = true;
                        }
                    } else {
                        if (params.containsKey("oil_input_num")) {
                            String num = (String) params.get("oil_input_num");
                            if (num.isEmpty())
                                triggerError = true;
                        }
                        if (params.containsKey("oil_input_change_value")) {
                            String change = (String) params.get("oil_input_change_value");
                            if (change.isEmpty())
                                triggerError = true;
                        }
                    }
                }
            } else if (reportViewModel.getReport().getReportType() == Report.ReportType.MOTO_HOURS) {
                // Moto hours need a parameter name. The engine check fails when the more-than
                // value is empty together with either engine value. Example: off "0", on "1", more
                // "" passes; off "0", on "", more "" fails.
                if (params.containsKey("moto_param_name")) {
                    String moto_name = (String) params.get("moto_param_name");
                    if (moto_name.isEmpty())
                        triggerError = true;
                }
                if (params.containsKey("moto_engine_off") && params.containsKey("moto_engine_on") &&
                        params.containsKey("moto_more_value")) {
                    String engineOff = (String) params.get("moto_engine_off");
                    String engineOn = (String) params.get("moto_engine_on");
                    String more = (String) params.get("moto_more_value");
                    if ((engineOn.isEmpty() && more.isEmpty()) ||
                            (engineOff.isEmpty() && more.isEmpty()) ||
                            (more.isEmpty() && engineOff.isEmpty() && engineOn.isEmpty()))
                        triggerError = true;
                }
            } else if (reportViewModel.getReport().getReportType() == Report.ReportType.GEOZONE) {
                int selectFormType = 0;
                if (params.containsKey("geo_form_type")) {
                    String formType = (String) params.get("geo_form_type");
                    if (formType != null && !formType.isEmpty()) {
                        try {
                            selectFormType = Integer.parseInt(formType);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // When the geozone form type is 1, at least one of the four zone flags must be
                // true; the casts rely on the Boolean defaults seeded in setReportFragment.
                if (selectFormType == 1) {
                    boolean geo_zone_1 = (boolean) params.get("geo_zone_1");
                    boolean geo_zone_2 = (boolean) params.get("geo_zone_2");
                    boolean geo_zone_3 = (boolean) params.get("geo_zone_3");
                    boolean geo_zone_4 = (boolean) params.get("geo_zone_4");
                    if (!(geo_zone_1 || geo_zone_2 || geo_zone_3 || geo_zone_4))
                        triggerError = true;
                }
            } else if (reportViewModel.getReport().getReportType() == Report.ReportType.STATS) {
                // A stats calc type of 0 needs assigned objects: stat_obj_assinged is a bracketed
                // list, so "[]" with the brackets removed is empty and fails. An empty radius
                // fails for every calc type.
                int selectedParam = 0;
                if (params.containsKey("stat_calc_type")) {
                    String calcType = (String) params.get("stat_calc_type");
                    if (calcType != null && !calcType.isEmpty()) {
                        try {
                            selectedParam = Integer.parseInt(calcType);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (selectedParam == 0) {
                    triggerError = params.containsKey("stat_obj_assinged") &&
                            ((String) params.get("stat_obj_assinged")).replace("[", "").replace("]", "").isEmpty();
                }
                if (params.containsKey("stat_radius")) {
                    String radius = (String) params.get("stat_radius");
                    if (radius.isEmpty())
                        triggerError = true;
                }
            } else if (reportViewModel.getReport().getReportType() == Report.ReportType.EVENTS) {
                // Each event flag counts as false when its key is absent or null, so a map holding
                // only the two seeded tracker flags, both false, fails unless the fragment has set
                // another flag.
                boolean enableTracker = params.containsKey("event_enable_tracker") && params.get("event_enable_tracker") != null ?
                        (boolean) params.get("event_enable_tracker") : false;
                boolean disableTracker = params.containsKey("event_disable_tracker") && params.get("event_disable_tracker") != null ?
                        (boolean) params.get("event_disable_tracker") : false;
                boolean rttStart = params.containsKey("event_rtt_start") && params.get("event_rtt_start") != null ?
                        (boolean) params.get("event_rtt_start") : false;
                boolean rttStop = params.containsKey("event_rtt_stop") && params.get("event_rtt_stop") != null ?
                        (boolean) params.get("event_rtt_stop") : false;
                boolean rttWorkChange = params.containsKey("event_rtt_work_change") && params.get("event_rtt_work_change") != null ?
                        (boolean) params.get("event_rtt_work_change") : false;
                boolean rttCharge = params.containsKey("event_rtt_charge") && params.get("event_rtt_charge") != null ?
                        (boolean) params.get("event_rtt_charge") : false;
                boolean rttAccel = params.containsKey("event_rtt_accel") && params.get("event_rtt_accel") != null ?
                        (boolean) params.get("event_rtt_accel") : false;
                boolean rttSos = params.containsKey("event_rtt_sos") && params.get("event_rtt_sos") != null ?
                        (boolean) params.get("event_rtt_sos") : false;
                boolean rttSettings = params.containsKey("event_rtt_settings") && params.get("event_rtt_settings") != null ?
                        (boolean) params.get("event_rtt_settings") : false;
                boolean rttScreen = params.containsKey("event_rtt_screen") && params.get("event_rtt_screen") != null ?
                        (boolean) params.get("event_rtt_screen") : false;
                boolean rttInet = params.containsKey("event_rtt_inet") && params.get("event_rtt_inet") != null ?
                        (boolean) params.get("event_rtt_inet") : false;
                boolean rttGPSTurn = params.containsKey("event_rtt_gps_turn") && params.get("event_rtt_gps_turn") != null ?
                        (boolean) params.get("event_rtt_gps_turn") : false;
                boolean rttGPSlost = params.containsKey("event_rtt_gps_lost") && params.get("event_rtt_gps_lost") != null ?
                        (boolean) params.get("event_rtt_gps_lost") : false;
                boolean rttCustom = params.containsKey("event_rtt_custom") && params.get("event_rtt_custom") != null ?
                        (boolean) params.get("event_rtt_custom") : false;
                if (!(enableTracker || disableTracker || rttStart || rttStop || rttWorkChange ||
                        rttCharge || rttAccel || rttSos || rttSettings || rttScreen || rttInet || rttGPSTurn || rttGPSlost || rttCustom))
                    triggerError = true;
            } else if (reportViewModel.getReport().getReportType() == Report.ReportType.PARAMS) {
                // Param type 0 needs a field name and at least one of minimum, maximum or
                // deviation; any other type fails only when the name list holds a single empty
                // entry, because setFieldsToReport later prunes the other empty names.
                int selectedParam = 0;
                if (params.containsKey("param_report_type")) {
                    String typeReport = (String) params.get("param_report_type");
                    if (typeReport != null && !typeReport.isEmpty()) {
                        try {
                            selectedParam = Integer.parseInt(typeReport);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (selectedParam == 0) {
                    if (params.containsKey("param_field_name")) {
                        String field = (String) params.get("param_field_name");
                        if (field.isEmpty())
                            triggerError = true;
                    }
                    String minVal = params.containsKey("param_min_value") ? (String) params.get("param_min_value") : "";
                    String maxVal = params.containsKey("param_max_value") ? (String) params.get("param_max_value") : "";
                    String deviation = params.containsKey("param_deviation") ? (String) params.get("param_deviation") : "";
                    if (minVal.isEmpty() && maxVal.isEmpty() && deviation.isEmpty())
                        triggerError = true;
                } else {
                    if (reportViewModel.getParamFields() != null && reportViewModel.getParamFields().size() == 1
                            && reportViewModel.getParamFields().get(0).isEmpty())
                        triggerError = true;
                }
            }
            // Field errors are not shown here; they are published through the ViewModel's
            // getCheckParams flag for whatever observes it.
            if (triggerError) {
                reportViewModel.getCheckParams().setValue(true);
                return;
            }
            Commons.hideKeyboard(CreateReportActivity.this);
            // The result becomes RESULT_OK before the asynchronous save, so the caller sees OK
            // even if the user leaves while it runs.
            setResult(RESULT_OK);
            // In create mode the report is only stored; the database observer finishes the
            // activity once an id comes back.
            if (!formReportMode) {
                progressBar.setVisibility(View.VISIBLE);
                saveButton.setEnabled(false);
                setFieldsToReport();
                reportViewModel.saveReport(mode);
            } else {
                // With the template box checked, the template is stored first and the database
                // observer starts file generation with the new id; otherwise generation starts at
                // once from the unsaved Report.
                if (saveTemplateCheck.isChecked()) {
                    progressBar.setVisibility(View.VISIBLE);
                    saveButton.setEnabled(false);
                    setFieldsToReport();
                    reportViewModel.saveReport(mode);
                } else {
                    setFieldsToReport();
                    saveReportFile();
                }
            }
        });
        // A positive id means the store succeeded; null or a value of 0 or less re-enables the
        // button and shows a not-saved toast.
        reportViewModel.getDatabaseResult().observe(this, aLong -> {
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
            if (saveButton != null)
                saveButton.setEnabled(true);
            if (aLong != null && aLong > 0) {
                if (!formReportMode)
                    finish();
                else {
                    // The new id is put into the Report before generation so the generated file
                    // refers to the stored template.
                    reportViewModel.getReport().setId(aLong);
                    saveReportFile();
                }
            } else
                CustomTools.ShowToast(getApplicationContext(), getString(com.app.rtt.viewer.R.string.report_not_saved_error));
        });


        // Sort menu: item id 0 sorts by model with group headers, id 1 keeps the parsed order. The
        // checked item comes from the saved instance state after recreation, otherwise from the
        // popup_sms preference, which the menu handler writes.
        popup = new PopupMenu(CreateReportActivity.this, sortButton);
        popup.getMenu().add(0, 0, 0, getString(com.app.rtt.viewer.R.string.model_sort));
        popup.getMenu().getItem(0).setCheckable(true);
        popup.getMenu().add(0, 1, 0, getString(com.app.rtt.viewer.R.string.unssort));
        popup.getMenu().getItem(1).setCheckable(true);
        if (savedInstanceState != null) {
            int save = savedInstanceState.getInt("popup");
            if (save == 0) {
                popup.getMenu().getItem(0).setChecked(true);
                popup.getMenu().getItem(1).setChecked(false);
            } else {
                popup.getMenu().getItem(0).setChecked(false);
                popup.getMenu().getItem(1).setChecked(true);
            }
        } else
            popup.getMenu().getItem(preferences.getInt("popup_sms", 0)).setChecked(true);
        // Must run after the popup exists, because loadDeviceList reads whether item 0 is checked
        // to decide on grouping.
        loadDeviceList();
        ArrayList<Report> reports = new ArrayList<>();
        // The reports list passed in is empty, so the constructor marks no tracker as taken by
        // another report and the conflict check in the checkbox handler finds nothing.
        trackerAdapter = new TrackerAdapter(deviceInfo, reports);
        freeTrackerRecycler.setLayoutManager(new LinearLayoutManager(this));
        freeTrackerRecycler.setAdapter(trackerAdapter);

        // Each type selection records the position in the Report, maps it to a ReportType, builds
        // that type's fragment with default fields and rechecks the stats selection limits.
        typeReportSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                reportViewModel.getReport().setReportTypeByIntValue(position);
                Report.ReportType reportType = Report.ReportType.MOVEMENT;
                switch (position) {
                    case 0:
                        reportType = Report.ReportType.MOVEMENT;
                        break;
                    case 1:
                        reportType = Report.ReportType.OIL;
                        break;
                    case 2:
                        reportType = Report.ReportType.MOTO_HOURS;
                        break;
                    case 3:
                        reportType = Report.ReportType.GEOZONE;
                        break;
                    case 4:
                        reportType = Report.ReportType.STATS;
                        break;
                    case 5:
                        reportType = Report.ReportType.EVENTS;
                        // Events reports are limited to a 30-day period
                        if (reportViewModel.startDate != null
                                && reportViewModel.endDate != null
                                && reportViewModel.endDate - reportViewModel.startDate > 2592000000L) {
                            // Example: a start on day 1 and an end on day 40 differ by 39 ×
                            // 86,400,000 = 3,369,600,000 ms, above 2,592,000,000, so the end date
                            // is reset to the start date and the end field copies the start text.
                            CustomTools.ShowToast(CreateReportActivity.this, getString(com.app.rtt.viewer.R.string.date_period_more_error) + "\n"
                                    + getString(com.app.rtt.viewer.R.string.date_period_changed));
                            reportViewModel.endDate = reportViewModel.startDate;
                            dateEndEdit.setText(dateStartEdit.getText());
                        }
                        break;
                    case 6:
                        reportType = Report.ReportType.PARAMS;
                        break;
                }
                // The fragment is created before setReportType runs, and setReportFragment seeds
                // the defaults for the matching field-map index, so the fragment finds its fields
                // filled in.
                setReportFragment(reportType);
                reportViewModel.getReport().setReportType(reportType);
                // The limits on tracker and object counts depend on the stats type, so they are
                // rechecked whenever the report type changes.
                checkTrackerCount(reportType);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        oldTrackers = new HashSet<>();
        // Taking the snapshot when the panel opens lets later clicks compare against the
        // assignment the user started with.
        trackerButton.setOnClickListener(view -> {
            if (nameReportText.isFocused()) {
                Commons.hideKeyboard(CreateReportActivity.this);
                nameReportText.clearFocus();
            }
            oldTrackers.clear();
            oldTrackers.addAll(reportViewModel.getReport().getAssignedTrackers());
            Commons.animationSlideUp(freeTrackerLayout);
        });

        formatReportSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                reportViewModel.getReport().setFileFormat(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        saveReportSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                reportViewModel.getReport().setSaveReportType(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Date pickers exist only in form mode; both fields start from the ViewModel dates, which
        // therefore survive a rotation.
        if (formReportMode) {
            dateStartEdit.setText(Commons.dateToString(reportViewModel.startDate));
            dateEndEdit.setText(Commons.dateToString(reportViewModel.endDate));
            if (dateStartEdit != null) {
                // Picking a start date also moves the end date to the same day, so the pair can
                // never be inverted by this picker.
                dateStartEdit.setOnClickListener(view -> {
                    Commons.clearCurrentFocus(CreateReportActivity.this);
                    Commons.setCalendar(CreateReportActivity.this, com.app.rtt.viewer.R.string.start_date,
                            getSupportFragmentManager(), itemDate -> {
                                if (itemDate != null) {
                                    dateStartEdit.setText(Commons.dateToString(itemDate));
                                    dateEndEdit.setText(Commons.dateToString(itemDate));
                                    reportViewModel.startDate = itemDate;
                                    reportViewModel.endDate = itemDate;
                                }
                            });
                });
            }
            if (dateEndEdit != null) {
                dateEndEdit.setOnClickListener(view -> {
                    Commons.clearCurrentFocus(CreateReportActivity.this);
                    Commons.setCalendar(CreateReportActivity.this, com.app.rtt.viewer.R.string.date_end,
                            getSupportFragmentManager(), itemDate -> {
                                if (itemDate != null) {
                                    if (!dateStartEdit.getText().toString().isEmpty()) {
                                        // An end before the parsed start text is rejected with a
                                        // toast, and both the field and the ViewModel value stay
                                        // unchanged.
                                        long start = Commons.dateToLong(dateStartEdit.getText().toString());
                                        if (start > itemDate) {
                                            CustomTools.ShowToast(getApplicationContext(), getString(com.app.rtt.viewer.R.string.date_end_error));
                                            return;
                                        }
                                    }
                                    // Events reports reject an end more than 2,592,000,000 ms
                                    // after the ViewModel's start, and the old end is kept.
                                    if (reportViewModel.getReport().getReportType() == Report.ReportType.EVENTS) {
                                        long end = itemDate;
                                        if (end - reportViewModel.startDate > 2592000000L) {
                                            CustomTools.ShowToast(CreateReportActivity.this, getString(com.app.rtt.viewer.R.string.date_period_more_error));
                                            return;
                                        }
                                    }
                                    dateEndEdit.setText(Commons.dateToString(itemDate));
                                    reportViewModel.endDate = itemDate;
                                }
                            });
                });
            }
        }
        // The counter reads assigned/own. getMyTrackersCount counts only group id 0 entries, so
        // headers are excluded: three devices with two headers and one assignment show "1/3".
        String maxSize = getMyTrackersCount() + "";
        trackerCountText.setText(reportViewModel.getReport().getTrackersCount() + "/" + maxSize);
        // The menu listener is installed again on every click; each choice writes popup_sms,
        // reparses the device list from preferences into the shared list and notifies the adapter.
        sortButton.setOnClickListener(v -> {
            popup.show();
            popup.setOnMenuItemClickListener(item -> {
                // Model sort keeps the enabled devices, drops those whose user name differs from
                // the own-device string (walking backwards so removals do not skip entries), sorts
                // by model and inserts headers.
                if (item.getItemId() == 0) {
                    popup.getMenu().getItem(0).setChecked(true);
                    popup.getMenu().getItem(1).setChecked(false);
                    preferences.edit()
                            .putInt("popup_sms", 0)
                            .commit();
                    try {
                        ArrayList<Commons.DeviceInfo> tmp = Commons.ParseDevices(CreateReportActivity.this,
                                preferences.getString("pref_devices_list", ""), true);
                        if (tmp != null) {
                            deviceInfo.clear();
                            for (Commons.DeviceInfo item1 : tmp) {
                                if (item1.isEnable())
                                    deviceInfo.add(item1);
                            }
                            if (deviceInfo.size() != 0) {
                                for (int i = deviceInfo.size() - 1; i >= 0; i--) {
                                    deviceInfo.get(i).setGroupId(0);
                                    if (!deviceInfo.get(i).GetUsername().equals(getString(com.app.rtt.viewer.R.string.mydevice)))
                                        deviceInfo.remove(i);
                                }
                                Collections.sort(deviceInfo, new SmsCommandActivity.ModelUpComp());
                                addGroups();
                            }
                            trackerAdapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Unsorted mode applies the same filtering but no sort and no headers.
                if (item.getItemId() == 1) {
                    preferences.edit()
                            .putInt("popup_sms", 1)
                            .commit();
                    popup.getMenu().getItem(0).setChecked(false);
                    popup.getMenu().getItem(1).setChecked(true);
                    try {
                        ArrayList<Commons.DeviceInfo> tmp = Commons.ParseDevices(CreateReportActivity.this,
                                preferences.getString("pref_devices_list", ""), true);
                        if (tmp != null) {
                            deviceInfo.clear();
                            for (Commons.DeviceInfo item1 : tmp) {
                                if (item1.isEnable())
                                    deviceInfo.add(item1);
                            }
                            if (deviceInfo.size() != 0) {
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

        // The first non-null list is sorted and gets a new adapter; later lists only replace the
        // adapter's list reference, and showStatObjectsList notifies before the panel opens. The
        // empty-text view follows the list size.
        reportViewModel.getStatObjectsData().observe(this, statObjects -> {
            if (statObjects != null) {
                this.statObjects = statObjects;
                if (statObjectsAdapter != null) {
                    statObjectsAdapter.setList(statObjects.getList());
                } else {
                    Collections.sort(statObjects.getList());
                    statObjectsAdapter = new StatObjectsAdapter(statObjects.getList());
                    statRV.setAdapter(statObjectsAdapter);
                }
                if (statObjects.getList() == null || statObjects.getList().size() == 0)
                    noStatText.setVisibility(View.VISIBLE);
                else
                    noStatText.setVisibility(View.GONE);
            }
            // The loading dialog from getStatObjects is closed here unless the ViewModel is in
            // generateStatMode.
            if (!reportViewModel.generateStatMode && progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        statRV.setLayoutManager(new LinearLayoutManager(this));
        if (statObjects != null) {
            Collections.sort(statObjects.getList());
            statObjectsAdapter = new StatObjectsAdapter(statObjects.getList());
            statRV.setAdapter(statObjectsAdapter);
        }
        // Closing the panel publishes the current selection, so the stats fragment receives the
        // chosen objects only when the user confirms or presses back.
        saveStatButton.setOnClickListener(view -> {
            if (statObjectsLayout.getVisibility() == View.VISIBLE) {
                Commons.animationSlideDown(statObjectsLayout);
                saveStatButton.setVisibility(View.GONE);
                reportViewModel.getAssingedStatObjectsData().setValue(reportViewModel.getSelectedStatObjects());
            }
        });
        // The observer only fires once the activity is started, so the current value is also
        // applied right away below.
        reportViewModel.getHideTrackersButton().observe(this, aBoolean -> {
            if (aBoolean != null) {
                if (aBoolean)
                    trackerButton.setVisibility(View.GONE);
                else
                    trackerButton.setVisibility(View.VISIBLE);
            }
        });
        if (reportViewModel.getHideTrackersButton().getValue() != null) {
            if (reportViewModel.getHideTrackersButton().getValue())
                trackerButton.setVisibility(View.GONE);
            else
                trackerButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dismissal is wrapped because the alert's window may already be gone when the worker result
     * arrives.
     */
    private void dismissStopAlert() {
        if (stopAlert != null && stopAlert.isShowing()) {
            try {
                stopAlert.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resets the stats hint and the calc-spinner hint, then applies the stats limits. Type 0 shows
     * the hint and rejects more than one tracker; type 1 shows the calc hint and rejects more than
     * one assigned object. A missing stat_report_type becomes the string "null", fails to parse
     * and counts as 0.
     */
    public void checkTrackerCount(Report.ReportType reportType) {
        hintText.setVisibility(View.GONE);
        reportViewModel.getShowCalcSpinnerHintData().setValue(false);
        if (reportType == Report.ReportType.STATS) {
            int reportAlgoritm = 0;
            try {
                reportAlgoritm = Integer.parseInt(
                        String.valueOf(reportViewModel.getFields(Report.getReportIntValue(reportType)).get("stat_report_type")));
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
            if (reportAlgoritm == 0) {
                hintText.setVisibility(View.VISIBLE);
                if (reportViewModel.getReport().getTrackersCount() > 1) {
                    manyTrackersSelectedError();
                }
            } else if (reportAlgoritm == 1) {
                reportViewModel.getShowCalcSpinnerHintData().setValue(true);
                Set<String> obj_assigned = null;
                // stat_obj_assinged holds a JSON array of ids; Gson reads it as a Set, so repeated
                // ids collapse before the size check.
                String statObj = (String) reportViewModel.getReport().getFields().get("stat_obj_assinged");
                if (statObj != null && !statObj.isEmpty())
                    obj_assigned = new Gson().fromJson(statObj, Set.class);

                if (obj_assigned != null) {
                    if (obj_assigned.size() > 1)
                        manyObjectsSelectedError();
                }
            }
        }

    }

    /**
     * Requires statObjectsAdapter to exist, which happens once the first stat-object list has
     * arrived; the adapter is refreshed before sliding up because setList does not notify.
     */
    public void showStatObjectsList() {
        if (nameReportText.isFocused()) {
            Commons.hideKeyboard(CreateReportActivity.this);
            nameReportText.clearFocus();
        }
        statObjectsAdapter.notifyDataSetChanged();
        Commons.animationSlideUp(statObjectsLayout);
    }

    /**
     * Loads stat objects only when there is a network connection and nothing is cached in the
     * ViewModel; the dialog cannot be cancelled and is closed by the stat-object observer.
     */
    private void getStatObjects() {
        if (CustomTools.haveNetworkConnection(CreateReportActivity.this, Tag)) {
            if (reportViewModel.getStatObjectsData().getValue() == null) {
                progressDialog = new ProgressDialog(CreateReportActivity.this);
                progressDialog.setMessage(getString(com.app.rtt.viewer.R.string.report_load_statobjects));
                progressDialog.setCancelable(false);
                progressDialog.show();
                reportViewModel.getStatObjects();
            }
        }
    }

    /**
     * Copies the current type's field map into the Report. For param reports of type 1, empty
     * names are dropped while more than one entry remains, and the rest is stored as JSON under
     * param_report_name_list. Example: ["a", "", "b", ""] becomes ["a", "b"], and ["", ""] becomes
     * [""].
     */
    private void setFieldsToReport() {
        Report report = reportViewModel.getReport();
        report.setFields(reportViewModel.getFields(report.getReportTypeIntValue()));
        if (report.getReportType() == Report.ReportType.PARAMS) {
            String type = (String) report.getFields().get("param_report_type");
            int selectValue = 0;
            if (type != null && !type.isEmpty()) {
                try {
                    selectValue = Integer.parseInt(type);
                } catch (NumberFormatException nfe) {

                }
            }
            if (selectValue == 1 && reportViewModel.getParamFields() != null) {
                HashMap<String, Object> result = reportViewModel.getFields(report.getReportTypeIntValue());
                // Drop empty field names, but keep at least one entry
                for (int i = reportViewModel.getParamFields().size() - 1; i >= 0; i--) {
                    // Walking from the end keeps indexes valid after removals; the size check
                    // leaves one entry, so [""] survives and the save handler's single-empty-name
                    // check can see it.
                    if (reportViewModel.getParamFields().get(i).isEmpty() && reportViewModel.getParamFields().size() > 1)
                        reportViewModel.getParamFields().remove(i);
                }
                result.put("param_report_name_list", new Gson().toJson(reportViewModel.getParamFields()));
                // The updated map is written back to the ViewModel and then reread, so the Report
                // and the ViewModel hold the same field map.
                reportViewModel.setFields(report.getReportTypeIntValue(), result);
                report.setFields(reportViewModel.getFields(report.getReportTypeIntValue()));
            }
        }
    }

    /**
     * Shows the progress dialog, turns the ViewModel's start and end millis into Calendars and
     * hands them to the worker with the Report. Both dates must be non-null, which the form-mode
     * date check and the pickers ensure before this is reached.
     */
    private void saveReportFile() {
        showProgressDialog();
        Report report = reportViewModel.getReport();
        Calendar start = Calendar.getInstance();
        start.setTime(new Date(reportViewModel.startDate));
        Calendar end = Calendar.getInstance();
        end.setTime(new Date(reportViewModel.endDate));
        reportViewModel.createReportToWorker(this, report, start, end);
    }

    /**
     * Builds a new dialog each time. Cancelling it with back shows the background message and
     * finishes without calling stopWorker. The Stop button hides the dialog and asks for
     * confirmation: Yes calls stopWorker and shows a toast, No builds a fresh progress dialog.
     */
    private void showProgressDialog() {
        progressDialog = new ProgressDialog(CreateReportActivity.this);
        progressDialog.setMessage(getString(com.app.rtt.viewer.R.string.report_load_tracks));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                CustomTools.ShowToast(CreateReportActivity.this,
                        getString(com.app.rtt.viewer.R.string.report_background_message));
                finish();
            }
        });
        progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(com.app.rtt.viewer.R.string.stop),
                (dialogInterface, i) -> {
                    progressDialog.hide();
                    stopAlert = new MaterialAlertDialogBuilder(CreateReportActivity.this)
                            .setTitle(R.string.warning_title)
                            .setMessage(com.app.rtt.viewer.R.string.stop_report_question)
                            .setPositiveButton(R.string.yes, (dialog, which) -> {
                                reportViewModel.stopWorker();
                                CustomTools.ShowToast(CreateReportActivity.this, getString(com.app.rtt.viewer.R.string.report_background_stopped));
                            })
                            .setNegativeButton(com.app.rtt.viewer.R.string.no, (dialog, which) -> {
                                showProgressDialog();
                            })
                            .create();
                    stopAlert.show();
                });
        progressDialog.show();
    }

    /**
     * Success dialog that cannot be cancelled: Close finishes with the result already set, while
     * the archive button returns RESULT_OK with a set_archive extra for the caller.
     */
    private void reportSaveFinished() {
        new MaterialAlertDialogBuilder(this)
                .setTitle(com.app.rtt.viewer.R.string.import_reports)
                .setIcon(R.drawable.ic_complete)
                .setMessage(com.app.rtt.viewer.R.string.create_report_file_complete)
                .setCancelable(false)
                .setNegativeButton(com.app.rtt.viewer.R.string.close,
                        (dialog, which) -> finish())
                .setPositiveButton(com.app.rtt.viewer.R.string.go_to_archive, (dialog, which) -> {
                    Intent intent = new Intent();
                    intent.putExtra("set_archive", true);
                    intent.setPackage(getPackageName());
                    setResult(RESULT_OK, intent);
                    finish();
                })
                .show();
    }

    /**
     * Seeds a type's default fields only when its map is empty, so values restored from an edited
     * report or set earlier survive switching types. It then replaces the fragment in
     * fragmentLayout with that type's fragment. Stats additionally starts loading stat objects.
     * The numeric indexes match the spinner positions.
     */
    private void setReportFragment(Report.ReportType type) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        if (type == Report.ReportType.MOVEMENT) {
            if (reportViewModel.getFields(0).size() == 0) {
                HashMap<String, Object> fields = new HashMap<>();
                fields.put("move_min_speed", "");
                fields.put("move_ignore_lbs", false);
                reportViewModel.setFields(0, fields);
            }
            MoveReportFragment fragment = new MoveReportFragment();
            transaction.replace(fragmentLayout.getId(), fragment);
        }
        if (type == Report.ReportType.OIL) {
            if (reportViewModel.getFields(1).size() == 0) {
                HashMap<String, Object> oil_fields = new HashMap<>();
                oil_fields.put("oil_report_type", String.valueOf(0));
                oil_fields.put("oil_min_rate", "7");
                oil_fields.put("oil_max_rate", "12");
                oil_fields.put("oil_min_speed", "");
                oil_fields.put("oil_ignore_lbs", false);
                oil_fields.put("oil_input_num", "");
                oil_fields.put("oil_input_change_value", "10");
                reportViewModel.setFields(1, oil_fields);
            }
            OilReportFragment fragment = new OilReportFragment();
            transaction.replace(fragmentLayout.getId(), fragment);
        }
        if (type == Report.ReportType.MOTO_HOURS) {
            if (reportViewModel.getFields(2).size() == 0) {
                HashMap<String, Object> moto_fields = new HashMap<>();
                moto_fields.put("moto_param_name", "");
                moto_fields.put("moto_engine_off", "0");
                moto_fields.put("moto_engine_on", "1");
                moto_fields.put("moto_more_value", "");
                reportViewModel.setFields(2, moto_fields);
            }
            MotoFragment fragment = new MotoFragment();
            transaction.replace(fragmentLayout.getId(), fragment);
        }
        if (type == Report.ReportType.GEOZONE) {
            if (reportViewModel.getFields(3).size() == 0) {
                HashMap<String, Object> geoFields = new HashMap<>();
                geoFields.put("geo_zone_type", String.valueOf(0));
                geoFields.put("geo_form_type", String.valueOf(0));
                geoFields.put("geo_event_type", String.valueOf(2));
                geoFields.put("geo_format_type", String.valueOf(0));
                geoFields.put("geo_sort_type", String.valueOf(0));
                geoFields.put("geo_time_calc", true);
                geoFields.put("geo_zone_1", false);
                geoFields.put("geo_zone_2", false);
                geoFields.put("geo_zone_3", false);
                geoFields.put("geo_zone_4", false);
                reportViewModel.setFields(3, geoFields);
            }
            GeozoneFragment fragment = new GeozoneFragment();
            transaction.replace(fragmentLayout.getId(), fragment);
        }
        if (type == Report.ReportType.STATS) {
            if (reportViewModel.getFields(4).size() == 0) {
                HashMap<String, Object> statFields = new HashMap<>();
                statFields.put("stat_report_type", "0");
                statFields.put("stat_radius", "1");
                statFields.put("stat_report_type", "0");
                statFields.put("stat_obj_assinged", "");
                reportViewModel.setFields(4, statFields);
            }
            StatFragment fragment = new StatFragment();
            transaction.replace(fragmentLayout.getId(), fragment);
            getStatObjects();
        }
        if (type == Report.ReportType.EVENTS) {
            if (reportViewModel.getFields(5).size() == 0) {
                HashMap<String, Object> eventFields = new HashMap<>();
                eventFields.put("event_enable_tracker", false);
                eventFields.put("event_disable_tracker", false);
                reportViewModel.setFields(5, eventFields);
            }
            EventsReportFragment fragment = new EventsReportFragment();
            transaction.replace(fragmentLayout.getId(), fragment);
        }
        if (type == Report.ReportType.PARAMS) {
            if (reportViewModel.getFields(6).size() == 0) {
                HashMap<String, Object> parFields = new HashMap<>();
                parFields.put("param_field_name", "");
                parFields.put("param_min_value", "");
                parFields.put("param_max_value", "");
                parFields.put("param_include_range", false);
                parFields.put("param_deviation", "");
                parFields.put("param_flapping", "");
                reportViewModel.setFields(6, parFields);
            }
            ParamReportFragment fragment = new ParamReportFragment();
            transaction.replace(fragmentLayout.getId(), fragment);
        }
        transaction.commit();
    }

    // Inserts a header item before each run of devices with the same model
    private void addGroups() {
        // Expects deviceInfo sorted by model. Header rows get group ids 1, 2, … and the model as
        // their device name, and each header is enabled when any device under it is assigned.
        // Example: models [A, A, B] become [H(A), A, A, H(B), B]; after a header is inserted at i,
        // the loop moves on to the device that follows it, which matches the new header.
        int groupId = 1;
        // An empty list only shows the no-devices text and gets no header rows.
        if (deviceInfo == null || deviceInfo.size() == 0) {
            nofreeText.setVisibility(View.VISIBLE);
            return;
        }

        Commons.DeviceInfo groupInfo = new Commons.DeviceInfo();
        groupInfo.setGroupId(groupId);
        groupId++;
        groupInfo.SetDeviceName(deviceInfo.get(0).GetModel());
        groupInfo.SetUsername(deviceInfo.get(0).GetUsername());
        groupInfo.setEnable(false);
        deviceInfo.add(0, groupInfo);

        for (int i = 1; i < deviceInfo.size(); i++) {
            if (!deviceInfo.get(i).GetModel().equals(groupInfo.GetDeviceName())) {
                groupInfo = new Commons.DeviceInfo();
                groupInfo.setGroupId(groupId);
                groupId++;
                groupInfo.setEnable(false);
                groupInfo.SetDeviceName(deviceInfo.get(i).GetModel());
                groupInfo.SetUsername(deviceInfo.get(i).GetUsername());
                deviceInfo.add(i, groupInfo);
            } else {
                if (reportViewModel.getReport() != null) {
                    if (reportViewModel.getReport().isTrackerAssigned(deviceInfo.get(i).GetHideCode()))
                        groupInfo.setEnable(true);
                }
            }
        }
    }

    /**
     * Parses the device JSON stored in preferences, keeping only enabled devices whose user name
     * equals the own-device string. A parse error or a null result leaves an empty list, and
     * headers are added only when model sort is checked.
     */
    private void loadDeviceList() {
        try {
            deviceInfo = Commons.ParseDevices(CreateReportActivity.this,
                    preferences.getString("pref_devices_list", ""), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (deviceInfo == null)
            deviceInfo = new ArrayList<>();

        if (deviceInfo.size() != 0) {
            for (int i = deviceInfo.size() - 1; i >= 0; i--) {
                deviceInfo.get(i).setGroupId(0);
                if (!(deviceInfo.get(i).GetUsername().equals(getString(com.app.rtt.viewer.R.string.mydevice))
                        && deviceInfo.get(i).isEnable())) {
                    deviceInfo.remove(i);
                }
            }
            nofreeText.setVisibility(View.GONE);
            if (popup.getMenu().getItem(0).isChecked()) {
                Collections.sort(deviceInfo, new SmsCommandActivity.ModelUpComp());
                addGroups();
            }
        }

    }

    /**
     * Intent for creating a new report; with no report_params extra the activity starts in create
     * mode.
     */
    public static Intent getActivivtyIntent(Context context) {
        return getActivivtyIntent(context, null);
    }

    /**
     * Serialises the report to JSON under report_params, which onCreate reads back to open the
     * report in edit mode.
     */
    public static Intent getActivivtyIntent(Context context, Report report) {
        Intent intent = new Intent(context, CreateReportActivity.class);
        intent.setPackage(context.getPackageName());
        if (report != null)
            intent.putExtra("report_params", new Gson().toJson(report));
        return intent;
    }

    /**
     * The locale is applied to the base context before the activity attaches it; SplitCompat then
     * makes code and resources from installed split modules available to this activity.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    /**
     * Counts own devices and skips header rows by requiring group id 0.
     */
    private int getMyTrackersCount() {
        int count = 0;
        if (deviceInfo != null)
            for (Commons.DeviceInfo info : deviceInfo) {
                if (info.GetUsername().equals(getString(com.app.rtt.viewer.R.string.mydevice))
                        && info.getGroupId() == 0)
                    count++;
            }
        return count;
    }

    // True unless some assigned tracker is not an Android RealTimeTracker
    private boolean isRttTrackers(Set<String> assignedTrackers) {
        // Trackers in the set that match no entry in deviceInfo are ignored, and an empty set
        // yields true; one matched tracker whose model lacks either checked substring yields
        // false.
        if (deviceInfo != null)
            for (Commons.DeviceInfo info : deviceInfo) {
                Iterator assigned = assignedTrackers.iterator();
                boolean isFindTracker = false;
                boolean isRttTracker = false;
                while (assigned.hasNext()) {
                    String item = (String) assigned.next();
                    if (info.GetHideCode().equals(item)) {
                        isFindTracker = true;
                        if (info.GetModel().toLowerCase().contains("realtimetracker")
                                && info.GetModel().toLowerCase().contains("android")) {
                            isRttTracker = true;
                        }
                        break;
                    }
                }
                if (isFindTracker) {
                    if (!isRttTracker)
                        return false;
                }
            }
        return true;
    }

    /**
     * Confirming clears every assigned tracker, refreshes the list and the counter, and clears the
     * enable flag on every entry so no header stays checked.
     */
    public void manyTrackersSelectedError() {
        if (trackerSelectErrorDialog == null) {
            trackerSelectErrorDialog = new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.warning_title)
                    .setIcon(R.drawable.ic_warning_dialog_material)
                    .setMessage(com.app.rtt.viewer.R.string.many_tracker_selected_error)
                    .setPositiveButton(R.string.i_agree_button,
                            (dialog, which) -> {
                                reportViewModel.getReport().getAssignedTrackers().clear();
                                trackerAdapter.notifyDataSetChanged();
                                String maxSize = getMyTrackersCount() + "";
                                trackerCountText.setText(reportViewModel.getReport().getTrackersCount() + "/" + maxSize);
                                trackerSelectErrorDialog = null;
                                for (Commons.DeviceInfo info : deviceInfo)
                                    info.setEnable(false);
                            });
            trackerSelectErrorDialog.show();
        }
    }

    /**
     * Confirming clears the selected stat objects and republishes the now empty selection to the
     * ViewModel.
     */
    public void manyObjectsSelectedError() {
        if (trackerSelectErrorDialog == null) {
            trackerSelectErrorDialog = new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.warning_title)
                    .setIcon(R.drawable.ic_warning_dialog_material)
                    .setMessage(com.app.rtt.viewer.R.string.many_objects_selected_error)
                    .setPositiveButton(R.string.i_agree_button,
                            (dialog, which) -> {
                                reportViewModel.getSelectedStatObjects().clear();
                                statObjectsAdapter.notifyDataSetChanged();
                                trackerSelectErrorDialog = null;
                                reportViewModel.getAssingedStatObjectsData().setValue(reportViewModel.getSelectedStatObjects());
                            });
            trackerSelectErrorDialog.show();
        }
    }

    /**
     * Back closes the open panel first: the stat panel also commits its selection through
     * saveStatButton's click handler, and the tracker panel just slides down. With no panel open
     * the activity finishes.
     */
    private void setOnBackPressed() {
        OnBackPressedCallback backPressed = new OnBackPressedCallback(true) {

            @Override
            public void handleOnBackPressed() {

                if (statObjectsLayout.getVisibility() == View.VISIBLE) {
                    Commons.animationSlideDown(statObjectsLayout);
                    saveStatButton.callOnClick();
                } else if (freeTrackerLayout.getVisibility() == View.VISIBLE) {
                    Commons.animationSlideDown(freeTrackerLayout);
                } else {
                    finish();
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, backPressed);
    }

    /**
     * Tracker list adapter. assigned holds trackers that belong to other reports in reportsList
     * but not to the current one; they are drawn grey. checkedPosition remembers the single
     * checked row for stats type 0.
     */
    private class TrackerAdapter extends RecyclerView.Adapter<TrackerAdapter.ViewHolder> {
        private int checkedPosition = -1;
        private ArrayList<Commons.DeviceInfo> list;
        private ArrayList<Report> reportsList;
        private Set<String> assigned = new HashSet<>();

        /**
         * A tracker is marked taken only if some listed report has it and the current Report does
         * not; the inner break stops at the first such report.
         */
        public TrackerAdapter(ArrayList<Commons.DeviceInfo> list, ArrayList<Report> reports) {
            this.list = list;
            this.reportsList = reports;
            for (Commons.DeviceInfo info : list) {
                for (Report report : reports) {
                    if (report.getAssignedTrackers().contains(info.GetHideCode())) {
                        if (!reportViewModel.getReport().isTrackerAssigned(info.GetHideCode())) {
                            assigned.add(info.GetHideCode());
                            break;
                        }
                    }
                }
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    com.app.rtt.viewer.R.layout.device_tracker_item, parent, false);
            return new ViewHolder(view);

        }

        /**
         * Header rows (group id above 0) show only the name and a checkbox following the header's
         * enable flag. Device rows show model, IMEI and an icon, grey when another report has the
         * tracker and green otherwise, and their checkbox follows the current Report's assignment.
         */
        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {

            holder.nameText.setText(list.get(position).GetDeviceName());

            if (list.get(position).getGroupId() > 0) {
                holder.nameText.setTextColor(getResources().getColor(R.color.colorWhite));
                holder.modelText.setVisibility(View.GONE);
                holder.imeiText.setVisibility(View.GONE);
                holder.statusText.setVisibility(View.GONE);
                holder.icon.setVisibility(View.GONE);
                holder.cardView.setCardBackgroundColor(getResources().getColor(com.app.rtt.viewer.R.color.color_list_headers));
                if (list.get(position).isEnable())
                    holder.showCheck.setChecked(true);
                else
                    holder.showCheck.setChecked(false);
            } else {
                holder.modelText.setVisibility(View.VISIBLE);
                holder.imeiText.setVisibility(View.VISIBLE);
                holder.statusText.setVisibility(View.VISIBLE);
                holder.icon.setVisibility(View.VISIBLE);
                holder.showCheck.setVisibility(View.VISIBLE);
                if (assigned.contains(list.get(position).GetHideCode())) {
                    if (!reportViewModel.getReport().isTrackerAssigned(list.get(position).GetHideCode())) {
                        holder.icon.setImageResource(markerFactory.getIcon(list.get(position).GetHideCode(), MarkerFactory.TYPE_ICON_GREY));
                        holder.nameText.setTextColor(getResources().getColor(com.app.rtt.viewer.R.color.colorSubtitle));
                        holder.modelText.setTextColor(getResources().getColor(com.app.rtt.viewer.R.color.colorSubtitle));
                        holder.imeiText.setTextColor(getResources().getColor(com.app.rtt.viewer.R.color.colorSubtitle));
                        holder.statusText.setTextColor(getResources().getColor(com.app.rtt.viewer.R.color.colorSubtitle));
                    } else {
                        holder.icon.setImageResource(markerFactory.getIcon(list.get(position).GetHideCode(), MarkerFactory.TYPE_ICON_GREEN));
                        holder.nameText.setTextColor(getResources().getColor(com.app.rtt.viewer.R.color.color_text));
                        holder.modelText.setTextColor(getResources().getColor(com.app.rtt.viewer.R.color.color_text));
                        holder.imeiText.setTextColor(getResources().getColor(com.app.rtt.viewer.R.color.color_text));
                        holder.statusText.setTextColor(getResources().getColor(com.app.rtt.viewer.R.color.color_text));
                    }
                } else {
                    holder.icon.setImageResource(markerFactory.getIcon(list.get(position).GetHideCode(), MarkerFactory.TYPE_ICON_GREEN));
                    holder.nameText.setTextColor(getResources().getColor(com.app.rtt.viewer.R.color.color_text));
                    holder.modelText.setTextColor(getResources().getColor(com.app.rtt.viewer.R.color.color_text));
                    holder.imeiText.setTextColor(getResources().getColor(com.app.rtt.viewer.R.color.color_text));
                    holder.statusText.setTextColor(getResources().getColor(com.app.rtt.viewer.R.color.color_text));
                }
                holder.cardView.setCardBackgroundColor(getResources().getColor(com.app.rtt.viewer.R.color.colorNavCards));
                holder.modelText.setText(list.get(position).GetModel());
                holder.imeiText.setText(list.get(position).getImei());
                holder.statusText.setText(list.get(position).GetDeviceName());
                // A checked device is also recorded as the single-choice position when the stats
                // type is 0.
                if (reportViewModel.getReport().getAssignedTrackers().contains(list.get(position).GetHideCode())) {
                    setCheckedPosition(position);
                    holder.showCheck.setChecked(true);
                } else
                    holder.showCheck.setChecked(false);
            }
            // Runs for every row, so the status line ends up hidden on both headers and devices.
            holder.statusText.setVisibility(View.GONE);
        }

        /**
         * Records position as the checked row only when the spinner is on stats and
         * stat_report_type parses to 0.
         */
        private void setCheckedPosition(int position) {
            int reportAlgoritm = 0;
            if (typeReportSpinner.getSelectedItemPosition() == Report.getReportIntValue(Report.ReportType.STATS)) {
                try {
                    reportAlgoritm = Integer.parseInt(
                            String.valueOf(reportViewModel.getFields(Report.getReportIntValue(Report.ReportType.STATS))
                                    .get("stat_report_type")));
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }
                if (reportAlgoritm == 0) {
                    checkedPosition = position;
                }
            }
        }

        /**
         * Includes header rows, since they live in the same list as devices.
         */
        @Override
        public int getItemCount() {
            return list.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            private TextView nameText;
            private TextView modelText;
            private TextView imeiText;
            private TextView statusText;
            private ImageView icon;
            private CheckBox showCheck;
            private CardView cardView;

            /**
             * Binds the row views; a tap on the card toggles the checkbox and then runs its click
             * handler, because setChecked alone does not fire OnClickListener.
             */
            public ViewHolder(View view) {
                super(view);
                nameText = view.findViewById(com.app.rtt.viewer.R.id.name_text);
                modelText = view.findViewById(com.app.rtt.viewer.R.id.model_text);
                imeiText = view.findViewById(com.app.rtt.viewer.R.id.imei_text);
                statusText = view.findViewById(com.app.rtt.viewer.R.id.status_text);
                icon = view.findViewById(com.app.rtt.viewer.R.id.icon_image);
                showCheck = view.findViewById(com.app.rtt.viewer.R.id.show_item_checkbox);
                cardView = view.findViewById(com.app.rtt.viewer.R.id.tracker_recycle);

                cardView.setOnClickListener(view1 -> {
                    showCheck.setChecked(!showCheck.isChecked());
                    showCheck.callOnClick();
                });

                // getAdapterPosition can be NO_POSITION while the row is being changed, and the
                // click is then ignored. After handling, the save button visibility and the
                // ViewModel's isRttTracker flag are updated from the new assignment.
                showCheck.setOnClickListener(view1 -> {
                    int position = getAdapterPosition();
                    boolean isChecked = showCheck.isChecked();
                    if (position != RecyclerView.NO_POSITION) {
                        if (isChecked)
                            setSingleChoice(position);
                        else
                            checkedPosition = -1;
                        // A header click assigns or unassigns every device of that model that is
                        // not held by another report. The index passed to notifyItemChanged is the
                        // device's index in deviceInfo, which is the adapter's list. If no device
                        // matched, the header is unchecked again.
                        if (list.get(position).getGroupId() > 0) {
                            String groupName = list.get(position).GetDeviceName();
                            list.get(position).setEnable(isChecked);
                            int counter = 0;
                            int count = 0;
                            for (Commons.DeviceInfo info : deviceInfo) {
                                if ((!(assigned.contains(info.GetHideCode())) ||
                                        (assigned.contains(info.GetHideCode()) &&
                                                reportViewModel.getReport().isTrackerAssigned(info.GetHideCode())))
                                        && (info.GetModel() != null && info.GetModel().equals(groupName))) {
                                    if (isChecked)
                                        reportViewModel.getReport().addTracker(info.GetHideCode());
                                    else
                                        reportViewModel.getReport().removeTracker(info.GetHideCode());
                                    notifyItemChanged(count);
                                    counter++;
                                }
                                count++;
                            }
                            if (counter == 0)
                                showCheck.setChecked(false);
                            String maxSize = getMyTrackersCount() + "";
                            trackerCountText.setText(reportViewModel.getReport().getTrackersCount() + "/" + maxSize);
                        } else {
                            // Before assigning, every other report (the one at parentPosition is
                            // skipped) is searched for the tracker. On a hit the box is unchecked
                            // and a dialog offers to remove it from that report; accepting drops
                            // it from assigned and rechecks the row, while a Cancel leaves it
                            // unassigned.
                            if (isChecked) {
                                if (reportsList != null && reportsList.size() != 0) {
                                    int counter = 0;
                                    for (Report report : reportsList) {
                                        if (parentPosition != -1 && parentPosition == counter) {
                                            counter++;
                                            continue;
                                        }
                                        if (report.isTrackerAssigned(list.get(position).GetHideCode())) {
                                            showCheck.setChecked(false);
                                            int finalCounter = counter;
                                            new MaterialAlertDialogBuilder(CreateReportActivity.this)
                                                    .setTitle(R.string.warning_title)
                                                    .setIcon(R.drawable.ic_warning_dialog_material)
                                                    .setMessage(getString(com.app.rtt.viewer.R.string.tracker_alredy_added, report.getReportName()))
                                                    .setPositiveButton(com.app.rtt.viewer.R.string.unset_button,
                                                            (dialog, which) -> {
                                                                reportsList.get(finalCounter).getAssignedTrackers().remove(list.get(position).GetHideCode());
                                                                assigned.remove(list.get(position).GetHideCode());
                                                                showCheck.setChecked(true);
                                                                notifyItemChanged(position);
                                                            })
                                                    .setNegativeButton(R.string.cancel, null)
                                                    .show();
                                            return;
                                        }
                                        counter++;
                                    }
                                }
                                reportViewModel.getReport().addTracker(list.get(position).GetHideCode());
                            } else
                                reportViewModel.getReport().removeTracker(list.get(position).GetHideCode());
                            // After a device changes, its model header is checked or unchecked to
                            // match whether any device of that model is still assigned.
                            setGroupChecked(list.get(position));
                            String maxSize = getMyTrackersCount() + "";
                            trackerCountText.setText(reportViewModel.getReport().getTrackersCount() + "/" + maxSize);
                        }
                        // The save button appears only when the assignment differs from the
                        // snapshot taken when the panel opened.
                        if (oldTrackers != null && reportViewModel.getReport().isTrackersChanged(oldTrackers))
                            saveTrackerButton.setVisibility(View.VISIBLE);
                        else
                            saveTrackerButton.setVisibility(View.GONE);
                        boolean isRttTracker = isRttTrackers(reportViewModel.getReport().getAssignedTrackers());
                        if (isRttTracker)
                            reportViewModel.getIsRttTracker().setValue(true);
                        else
                            reportViewModel.getIsRttTracker().setValue(false);
                    }
                });
                showCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    }
                });
            }

        }

        /**
         * Swaps the list reference without notifying; the caller must refresh the adapter.
         */
        public void setList(ArrayList<Commons.DeviceInfo> list) {
            this.list = list;
        }

        // For a stats report of type 0 only one tracker may be selected
        private void setSingleChoice(int position) {
            // With stats type 0 and an earlier checked row, the enable flags of all entries are
            // cleared (unchecking headers), and the earlier tracker is unassigned and its row
            // redrawn before the new position is recorded. Other report types keep multiple
            // selection.
            int reportAlgoritm = 0;
            if (typeReportSpinner.getSelectedItemPosition() == Report.getReportIntValue(Report.ReportType.STATS)) {
                try {
                    reportAlgoritm = Integer.parseInt(
                            String.valueOf(reportViewModel.getFields(Report.getReportIntValue(Report.ReportType.STATS))
                                    .get("stat_report_type")));
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }
                if (reportAlgoritm == 0) {
                    if (checkedPosition != -1) {
                        for (int i = 0; i < list.size(); i++)
                            if (list.get(i).isEnable()) {
                                list.get(i).setEnable(false);
                                notifyItemChanged(i);
                            }
                        reportViewModel.getReport().removeTracker(list.get(checkedPosition).GetHideCode());
                        notifyItemChanged(checkedPosition);
                    }
                    checkedPosition = position;
                }
            }
        }
    }

    /**
     * Stat-object list adapter. Selection is kept as string ids in the ViewModel's selected set;
     * selectedPosition tracks the single selected row used for stats type 1.
     */
    private class StatObjectsAdapter extends RecyclerView.Adapter<StatObjectsAdapter.ViewHolder> {

        private ArrayList<StatObject> list;
        private int selectedPosition = -1;

        /**
         * A null list becomes an empty list, so getItemCount returns 0 instead of failing.
         */
        public StatObjectsAdapter(ArrayList<StatObject> list) {
            if (list != null)
                this.list = list;
            else
                this.list = new ArrayList<>();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    com.app.rtt.viewer.R.layout.stat_object_item_layout, parent, false);
            return new ViewHolder(view);
        }

        /**
         * Shows the name and coordinates, then the icon: with a network connection, a local PNG
         * named after the last path segment of the image path is used, otherwise the image is
         * loaded from the server domain; without network or an image path the default icon is
         * used. The checkbox follows the selected id set.
         */
        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            holder.titleText.setText(list.get(position).getName());
            String coordTxt = " " + list.get(position).getLat() + "; " + list.get(position).getLon();
            if (coordTxt.isEmpty()) {
                holder.descriptionText.setVisibility(View.GONE);
            } else {
                holder.descriptionText.setText(getString(com.app.rtt.viewer.R.string.viewer_coordinates) + ": " + coordTxt);
                holder.descriptionText.setVisibility(View.VISIBLE);
            }
            if (CustomTools.haveNetworkConnection(getApplicationContext(), Tag)) {
                if (!list.get(position).getImage().isEmpty()) {
                    File bitmap = null;
                    String[] splittedImagePath = list.get(position).getImage().split("/");
                    if (splittedImagePath != null && splittedImagePath.length != 0) {
                        String fileName = splittedImagePath[splittedImagePath.length - 1];
                        bitmap = StatObjectsViewModel.getImageFromPng(getApplicationContext(), fileName);
                    }
                    if (bitmap != null) {
                        Logger.v(Tag, "Load image file from sd.", false);
                        Glide.with(CreateReportActivity.this)
                                .load(bitmap)
                                .fitCenter()
                                .error(com.app.rtt.viewer.R.drawable.ic_stat_objects)
                                .into(holder.icon);
                        // The colour checks run in order and each call replaces the previous
                        // filter, so a path containing both "black" and "red" ends up tinted red.
                        if (list.get(position).getImage().contains("black")) {
                            holder.icon.setColorFilter(Color.BLACK);
                        }
                        if (list.get(position).getImage().contains("blue")) {
                            holder.icon.setColorFilter(Color.BLUE);
                        }
                        if (list.get(position).getImage().contains("red")) {
                            holder.icon.setColorFilter(Color.RED);
                        }
                        if (list.get(position).getImage().contains("green")) {
                            holder.icon.setColorFilter(Color.GREEN);
                        }
                    } else {
                        Logger.v(Tag,"Load image file from server.", false);
                        Glide.with(CreateReportActivity.this)
                                .load(WebApi.getHttpsDomainPath(CreateReportActivity.this) + "/" + list.get(position).getImage())
                                .fitCenter()
                                .error(com.app.rtt.viewer.R.drawable.ic_stat_objects)
                                .into(holder.icon);
                    }
                } else {
                    holder.icon.setImageResource(com.app.rtt.viewer.R.drawable.ic_stat_objects);
                }
            } else
                holder.icon.setImageResource(com.app.rtt.viewer.R.drawable.ic_stat_objects);
            if (reportViewModel.getSelectedStatObjects().contains(String.valueOf(list.get(position).getId())))
                holder.showCheck.setChecked(true);
            else
                holder.showCheck.setChecked(false);
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            private TextView titleText;
            private TextView descriptionText;
            private ImageView icon;
            private CheckBox showCheck;
            private CardView cardView;

            /**
             * Binds the row views; a tap on the card toggles the checkbox and reuses its click
             * handler, as in the tracker rows.
             */
            public ViewHolder(View view) {
                super(view);
                titleText = view.findViewById(com.app.rtt.viewer.R.id.title);
                descriptionText = view.findViewById(com.app.rtt.viewer.R.id.description);
                icon = view.findViewById(com.app.rtt.viewer.R.id.icon_image);
                showCheck = view.findViewById(com.app.rtt.viewer.R.id.check);
                cardView = view.findViewById(com.app.rtt.viewer.R.id.stat_card);

                cardView.setOnClickListener(view1 -> {
                    showCheck.setChecked(!showCheck.isChecked());
                    showCheck.callOnClick();
                });

                // Checking adds the object's id to the selected set. For a stats report of type 1
                // the previously selected row is unselected and redrawn first; an unreadable type
                // counts as 0. Unchecking removes the id and forgets the single selection. The
                // save button shows only when the set differs from the Report's stored objects.
                showCheck.setOnClickListener(view1 -> {
                    int position = getAdapterPosition();
                    boolean isChecked = showCheck.isChecked();
                    if (position != RecyclerView.NO_POSITION) {
                        if (isChecked) {
                            int reportAlgoritm = 0;
                            try {
                                String type = (String) reportViewModel.getReport().getFields().get("stat_report_type");
                                if (type != null && !type.isEmpty())
                                    reportAlgoritm = Integer.parseInt(type);
                            } catch (Exception e) {
                                reportAlgoritm = 0;
                            }
                            // Stats report type 1 allows a single object only
                            if (reportViewModel.getReport().getReportType() == Report.ReportType.STATS &&
                                    reportAlgoritm == 1) {
                                if (selectedPosition != -1) {
                                    reportViewModel.getSelectedStatObjects().remove(String.valueOf(list.get(selectedPosition).getId()));
                                    notifyItemChanged(selectedPosition);
                                }
                                selectedPosition = position;
                            }
                            reportViewModel.getSelectedStatObjects().add(String.valueOf(list.get(position).getId()));
                        } else {
                            reportViewModel.getSelectedStatObjects().remove(String.valueOf(list.get(position).getId()));
                            selectedPosition = -1;
                        }
                        boolean isChanged = reportViewModel.getReport().isStatObjectsChanged(reportViewModel.getSelectedStatObjects());
                        if (isChanged)
                            saveStatButton.setVisibility(View.VISIBLE);
                        else
                            saveStatButton.setVisibility(View.GONE);
                    }
                });
            }
        }

        /**
         * Replaces the list reference only; showStatObjectsList notifies before the panel opens.
         */
        public void setList(ArrayList<StatObject> list) {
            this.list = list;
        }

    }

    // Checks the group header of the given tracker's model if any tracker of that model is assigned
    private void setGroupChecked(Commons.DeviceInfo info) {
        // Header rows come before their devices (addGroups inserts them that way), so the matching
        // header is found before the loop stops at the first assigned device of that model. The
        // row is redrawn only when the header's flag actually changes.
        Commons.DeviceInfo group = null;
        int groupPosition = 0;
        boolean anyAssigned = false;
        if (info != null) {
            if (deviceInfo != null) {
                int position = 0;
                for (Commons.DeviceInfo item : deviceInfo) {
                    if (item.getGroupId() > 0 && item.GetDeviceName().equals(info.GetModel())) {
                        group = item;
                        groupPosition = position;
                    }
                    if (item.getGroupId() == 0 && item.GetModel().equals(info.GetModel())
                            && reportViewModel.getReport().isTrackerAssigned(item.GetHideCode())) {
                        anyAssigned = true;
                        break;
                    }
                    position++;
                }
            }
        }
        if (group != null) {
            if (group.isEnable() != anyAssigned) {
                group.setEnable(anyAssigned);
                trackerAdapter.notifyItemChanged(groupPosition);
            }
        }
    }

    /**
     * Stores 0 when model sort is checked and 1 otherwise, the same encoding onCreate reads back
     * to restore the menu.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        int save = 0;
        if (!popup.getMenu().getItem(0).isChecked())
            save = 1;
        outState.putInt("popup", save);
    }

    /**
     * Single-button error dialog with a fixed failure message.
     */
    private void templateError() {
        new MaterialAlertDialogBuilder(this)
                .setTitle(com.app.rtt.viewer.R.string.error)
                .setIcon(R.drawable.ic_warning_dialog_material)
                .setMessage(com.app.rtt.viewer.R.string.oil_report_failure)
                .setPositiveButton(com.app.rtt.viewer.R.string.close,
                        null)
                .show();
    }

    /**
     * Error dialog whose message is formatted with the given parameter name.
     */
    private void parameterFormatError(String parameter) {
        new MaterialAlertDialogBuilder(this)
                .setTitle(com.app.rtt.viewer.R.string.error)
                .setIcon(R.drawable.ic_warning_dialog_material)
                .setMessage(getString(com.app.rtt.viewer.R.string.oil_param_format_error, parameter))
                .setPositiveButton(com.app.rtt.viewer.R.string.close,
                        null)
                .show();
    }

    /**
     * Error dialog that reports the given parameter as absent, formatted into the message.
     */
    private void parameterEmptyError(String parameter) {
        new MaterialAlertDialogBuilder(this)
                .setTitle(com.app.rtt.viewer.R.string.error)
                .setIcon(R.drawable.ic_warning_dialog_material)
                .setMessage(getString(com.app.rtt.viewer.R.string.oil_param_is_epsent, parameter))
                .setPositiveButton(com.app.rtt.viewer.R.string.close,
                        null)
                .show();
    }

    /**
     * Error dialog for an empty field, with a fixed message.
     */
    private void fieldEmptyError() {
        new MaterialAlertDialogBuilder(this)
                .setTitle(com.app.rtt.viewer.R.string.error)
                .setIcon(R.drawable.ic_warning_dialog_material)
                .setMessage(com.app.rtt.viewer.R.string.oil_param_is_empty)
                .setPositiveButton(com.app.rtt.viewer.R.string.close,
                        null)
                .show();
    }

    /**
     * Passes state 1 to the worker handler, then reopens the progress dialog if onPause closed one
     * while it was showing.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setWorkerHandlerState(1);
        if (reportViewModel != null) {
            if (reportViewModel.progressVisibile) {
                showProgressDialog();
            }
        }
    }

    /**
     * Static so it can be called without an activity instance; it does nothing when the
     * application has no worker handler.
     */
    public static void setWorkerHandlerState(int state) {
        WorkerHandler workerHandler = App_Application.getInstance().getWorkerHandler();
        if (workerHandler != null)
            workerHandler.setState(state);
    }

    /**
     * A showing progress dialog is closed with a background-work toast, and progressVisibile
     * records that onResume should reopen it; the worker handler then gets state 2.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (progressDialog != null && progressDialog.isShowing()) {
            CustomTools.ShowToast(this,
                    getString(com.app.rtt.viewer.R.string.report_background_message));
            progressDialog.dismiss();
            reportViewModel.progressVisibile = true;
        }
        setWorkerHandlerState(2);
    }
}
