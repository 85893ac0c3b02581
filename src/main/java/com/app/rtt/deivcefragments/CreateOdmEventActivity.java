/*
 * Collects and submits an event tied to one of the vehicle's odometers. onCreate fills three
 * spinners from string resources and reads optional extras: a Gson-encoded EventOdm to edit, the
 * imei, and a starting odometer reading. It then either prepares a fresh EventOdm or copies the
 * received one into the fields. Spinner positions map to stored codes by fixed offsets (odometer
 * and event type +1, notification type +2), so the order of the adds in onCreate must match those
 * codes. Saving validates the fields, writes them into the shared parameter object and hands it to
 * the view model. The activity then waits on the view model's event LiveData, whose status string
 * decides the result code and closes the screen.
 */
package com.app.rtt.deivcefragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.gson.Gson;
import com.lib.customtools.CustomTools;

import java.util.ArrayList;

public class CreateOdmEventActivity extends AppCompatActivity {
    /**
     * Log tag passed to CustomTools.haveNetworkConnection when saving.
     */
    private final String Tag = "CreateOdmEventActivity";

    private OdometrViewModel mViewModel;

    private Toolbar toolbar;
    private  Button  saveButton;
    private Button cancelButton;

    private AppCompatSpinner odmSpinner;
    private AppCompatSpinner eventSpinner;
    private AppCompatSpinner notifySpinner;

    private ArrayList<String> odmList;
    private ArrayList<String> eventList;
    private ArrayList<String> notifyList;

    private TextInputEditText kmEdit;
    private TextInputEditText descEdit;
    private TextInputEditText dateEdit;
    private TextInputEditText repeatEdit;

    private CheckBox repeatCheck;

    private TextInputLayout kmLayout;
    private TextInputLayout repeatLayout;
    private TextInputLayout descLayout;

    private ProgressBar progressBar;

    private String imei;

    /**
     * Set in onCreate, either from the "param" extra or as a new object when that extra is absent
     * or decodes to null, so it is non-null once onCreate has run. Save overwrites it field by
     * field before sending it.
     */
    private OdometrViewModel.EventOdm parameter;

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the app's locale before the activity uses it. SplitCompat
        // then gives this activity access to resources from installed dynamic feature modules.
        super.attachBaseContext(Commons.ContextUtils.setLocale(base));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.create_odm_event_layout);
        // Cancelled is the default, so back navigation, cancel and every error path return
        // RESULT_CANCELED. Only a "1000" status switches it to RESULT_OK.
        setResult(RESULT_CANCELED);
        RelativeLayout root_layout = findViewById(R.id.create_odm_event_layout_root);
        Commons.EnableEgdeToEdgeforActivity(this,getWindow(),root_layout);
        toolbar = findViewById(com.lorvito.updater.R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(view -> finish());
        odmList = new ArrayList<>();
        eventList = new ArrayList<>();
        notifyList = new ArrayList<>();
        // Notification choices; position p is saved as log type p+2, e.g. the third entry
        // (position 2) becomes log type 4.
        notifyList.add(getString(R.string.zone_email));
        notifyList.add(getString(R.string.zone_sms));
        notifyList.add(getString(R.string.zone_log));
        notifyList.add(getString(R.string.zone_telegram));
        notifyList.add(getString(R.string.zone_viber));
        notifyList.add(getString(R.string.zone_vk));
        notifyList.add(getString(R.string.zone_max));
        // Event types; position p is saved as event type p+1.
        eventList.add(getString(R.string.odo_type_1));
        eventList.add(getString(R.string.odo_type_2));
        // Odometers; position p is saved as odometer id p+1 and also indexes the view model's
        // odometer list in the spinner listener.
        odmList.add(getString(R.string.odo_1));
        odmList.add(getString(R.string.odo_2));
        odmList.add(getString(R.string.odo_3));
        odmSpinner = findViewById(R.id.odm_spinner);
        eventSpinner = findViewById(R.id.type_spinner);
        notifySpinner = findViewById(R.id.log_spinner);
        saveButton = findViewById(R.id.save_button);
        cancelButton = findViewById(com.lorvito.updater.R.id.cancel_button);
        kmEdit = findViewById(R.id.km_edit);
        dateEdit = findViewById(R.id.date_edit);
        descEdit = findViewById(R.id.desc_edit);
        repeatEdit = findViewById(R.id.repeat_edit);
        repeatCheck = findViewById(R.id.repeat_check);
        kmLayout = findViewById(R.id.km_layout);
        repeatLayout = findViewById(R.id.repeat_layout);
        descLayout = findViewById(R.id.desc_layout);
        progressBar = findViewById(com.lorvito.updater.R.id.progress);
        // One local variable is reused to create a separate adapter for each spinner.
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(
                getApplicationContext(),R.layout.spinner_row,odmList);
        odmSpinner.setAdapter(spinnerArrayAdapter);
        spinnerArrayAdapter = new ArrayAdapter<>(
                getApplicationContext(),R.layout.spinner_row,eventList);
        eventSpinner.setAdapter(spinnerArrayAdapter);
        spinnerArrayAdapter = new ArrayAdapter<>(
                getApplicationContext(),R.layout.spinner_row,notifyList);
        notifySpinner.setAdapter(spinnerArrayAdapter);
        Bundle extra = getIntent().getExtras();
        // Each extra is optional; a null bundle or a missing key leaves the matching field at its
        // default.
        if(extra!=null&&extra.containsKey("param")){
            String mEntry = extra.getString("param");
            parameter = new Gson().fromJson(mEntry,OdometrViewModel.EventOdm.class);
        }
        if(extra!=null&&extra.containsKey("imei")){
            imei = extra.getString("imei");
        }
        if(extra!=null&&extra.containsKey("odm")){
            float odm = extra.getFloat("odm");
            // Rounds the passed reading to whole km, e.g. 12345.6 becomes "12346", because save
            // parses this field with Integer.parseInt.
            kmEdit.setText(String.valueOf(Math.round(odm)));
        }
        // Uses an already created view model instance if there is one. Otherwise it builds one
        // scoped to this activity with the imei, so the imei must be read from the extras before
        // this point.
        if(OdometrViewModel.getInstance()!=null){
            mViewModel = OdometrViewModel.getInstance();
        }else {
            OdometrViewModel.OdometrViewModelFactory factory = new OdometrViewModel.OdometrViewModelFactory(
                    this.getApplication(),imei
            );
            mViewModel = ViewModelProviders.of(this,factory).get(OdometrViewModel.class);
        }
        if(parameter==null){
            // new event: id -1, dated today
            parameter = new OdometrViewModel.EventOdm();
            parameter.setId(-1);
            parameter.setDate(CustomTools.get_current_date("-",0));
            dateEdit.setText(parameter.getDate());
        }else{
            // Editing path: disabling the odometer spinner makes its listener skip. Stored codes
            // are turned back into positions, e.g. odometer id 2 selects position 1 and event type
            // 1 selects position 0.
            odmSpinner.setEnabled(false);
            odmSpinner.setSelection(parameter.getOdometerId()-1);
            kmEdit.setText(String.valueOf(parameter.getEventValue()));
            dateEdit.setText(parameter.getDate());
            descEdit.setText(parameter.getDescrition());
            eventSpinner.setSelection(parameter.getEventType()-1);
            // log types start at 2, spinner positions at 0
            notifySpinner.setSelection(parameter.getLogType()-2);
            repeatCheck.setChecked(parameter.isRepeat());
            // The repeat count is editable only while the checkbox is ticked, the same rule the
            // checkbox listener below keeps.
            if(repeatCheck.isChecked())
                repeatEdit.setEnabled(true);
            else
                repeatEdit.setEnabled(false);
            repeatEdit.setText(String.valueOf(parameter.getRepeatValue()));
        }
        odmSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // An existing event keeps its stored km value; its odometer cannot be changed.
                if(!odmSpinner.isEnabled()) return;
                // The spinner position is used directly as an index into the view model's odometer
                // list, so that list is read in the same order as odmList. The reading is rounded
                // to whole km.
                ArrayList<OdometrViewModel.Odometer> mList = mViewModel.getData().getValue();
                OdometrViewModel.Odometer value = mList.get(i);
                String kmValue = String.valueOf(Math.round(value.getValue()));
                kmEdit.setText(kmValue);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        eventSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // first event type is fixed to the third notify option
                if(i==0){
                    // Because of the +2 offset applied on save, forcing position 2 here stores log
                    // type 4 for every type-1 event.
                    notifySpinner.setEnabled(false);
                    notifySpinner.setSelection(2);
                }else  notifySpinner.setEnabled(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        descEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Clears a shown "required" error as soon as the description starts to change.
                descLayout.setError("");
                descLayout.setErrorEnabled(false);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

    dateEdit.setOnClickListener(view -> {
        // Opens the picker on the date already in the field. A -1 result from
        // Commons.dateYMHToLong falls back to the current time.
        long selec = Commons.dateYMHToLong(dateEdit.getText().toString());
        if(selec==-1){
            selec = System.currentTimeMillis();
        }
        MaterialDatePicker<Long> datePicker = MaterialDatePicker.Builder.datePicker()
                .setSelection(selec)
                .setTitleText(R.string.param_last_update_date)
                .build();
        datePicker.addOnPositiveButtonClickListener((MaterialPickerOnPositiveButtonClickListener<Long>) aLong -> {
            // The confirmed selection arrives as milliseconds and is written back as text by
            // Commons.dateToYMD; save reads that text.
            dateEdit.setText(Commons.dateToYMD(aLong));
        });

        datePicker.show(getSupportFragmentManager(),"DatePicker");
    });

    // Only the enabled state follows the checkbox. Any text already in the repeat field stays and
    // is still read on save.
    repeatCheck.setOnCheckedChangeListener((compoundButton, b) -> repeatEdit.setEnabled(b));

    cancelButton.setOnClickListener(view -> finish());

       kmEdit.addTextChangedListener(new TextWatcher() {
           @Override
           public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
               
           }

           @Override
           public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Typing in the km field removes its validation error.
            kmLayout.setError("");
            kmLayout.setErrorEnabled(false);
           }

           @Override
           public void afterTextChanged(Editable editable) {

           }
       });

        repeatEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Typing in the repeat field removes its validation error.
                repeatLayout.setError("");
                repeatLayout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        saveButton.setOnClickListener(view -> {

        // Validation stops at the first empty required field, shows the error on its layout and
        // keeps the form open. The repeat count is required only while repeat is ticked.
        if(kmEdit.getText().toString().length()==0){
            kmLayout.setError(getString(R.string.add_param_id_error));
            kmLayout.setErrorEnabled(true);
            return;
        }
        if(descEdit.getText().toString().length()==0){
            descLayout.setError(getString(R.string.add_param_id_error));
            descLayout.setErrorEnabled(true);
            return;
        }
        if(repeatCheck.isChecked()&&repeatEdit.getText().toString().length()==0){
            repeatLayout.setError(getString(R.string.add_param_id_error));
            repeatLayout.setErrorEnabled(true);
            return;
        }

        // Without a network connection nothing is sent; a toast is shown and the form stays open.
        if(CustomTools.haveNetworkConnection(getApplicationContext(),Tag)){
            try{
        parameter.setOdometerId(odmSpinner.getSelectedItemPosition()+1);
        // Integer.parseInt throws for text such as "12.5" or a value beyond int range. The catch
        // then shows a toast and nothing is sent, while fields assigned above remain set on
        // parameter.
        parameter.setEventValue(Integer.parseInt(kmEdit.getText().toString()));
        parameter.setEventType(eventSpinner.getSelectedItemPosition()+1);
        parameter.setDate(dateEdit.getText().toString());
        parameter.setDescrition(descEdit.getText().toString());
        parameter.setLogType(notifySpinner.getSelectedItemPosition()+2);
        parameter.setRepeat(repeatCheck.isChecked());
        // The repeat count is parsed whenever the field has text, ticked or not; a blank field is
        // stored as 0.
        if(repeatEdit.getText().toString().trim().length()!=0){
            parameter.setRepeatValue(Integer.parseInt(repeatEdit.getText().toString()));
        }else {
            parameter.setRepeatValue(0);
        }
        // The progress bar stays visible until the view model posts a non-empty status.
        progressBar.setVisibility(View.VISIBLE);
        mViewModel.setEvent(parameter);
            }catch (NumberFormatException e){
            e.printStackTrace();
            CustomTools.ShowToast(getApplicationContext(),getString(R.string.add_notify_error2));
        }

        }else {
            CustomTools.ShowToast(getApplicationContext(),getString(R.string.no_internet));
        }
        });
        // Status handling: an empty string means no result yet and is ignored. "-1" and any code
        // other than "1000" show an error toast, and "1000" means success. Every non-empty status
        // closes the activity.
        mViewModel.getEvent().observe(this, new Observer<String>() {
            @Override
            public void onChanged(String error_code) {
            if(error_code.length()!=0){
                if(progressBar!=null) progressBar.setVisibility(View.GONE);
                if(error_code.equals("-1")){
                    CustomTools.ShowToast(getApplicationContext(),getString(R.string.add_notify_error1));
                }else {
                    if(!error_code.equals("1000")){
                        CustomTools.ShowToast(getApplicationContext(),getString(R.string.add_notify_error,error_code));
                    }else {
                        setResult(RESULT_OK);
                    }
                }
                // Resets the LiveData to empty before finishing, so a later observer of the same
                // view model does not receive this status and close straight away.
                mViewModel.getEvent().setValue("");
                finish();
            }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The title is reapplied every time the activity resumes.
        toolbar.setTitle(getString(R.string.add_notify_label_title));
    }

    /**
     * Intent for editing: the event travels as Gson JSON under "param" and is decoded in onCreate.
     */
    public static Intent newInstance(Activity activity, OdometrViewModel.EventOdm event,String imei){
        Intent intent = new Intent(activity,CreateOdmEventActivity.class);
        intent.putExtra("param",new Gson().toJson(event));
        intent.putExtra("imei",imei);
    return intent;
    }
    /**
     * Intent for creating: the current reading is passed as a float, and onCreate rounds it into
     * the km field.
     */
    public static Intent newInstance(Activity activity, String imei, float odm){
        Intent intent = new Intent(activity,CreateOdmEventActivity.class);
        intent.putExtra("imei",imei);
        intent.putExtra("odm",odm);
        return intent;
    }
}
