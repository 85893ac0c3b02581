/*
 * Edits or creates a device parameter definition and sends it to the server through
 * ParamsViewModel. onCreate reads optional extras: a Gson-encoded SelfParameter to edit, the imei,
 * or just a preset id. It then fills the fields and keeps the loaded id in oldId. Save requires a
 * non-empty id and a network connection, builds a new SelfParameter from the fields and passes it
 * to the view model together with imei and oldId. The activity then observes the view model's send
 * status, which sets the result code and closes the screen.
 */
package com.app.rtt.deivcefragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.app.rtt.deivcefragments.ParamsViewModel.SelfParameter;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.gson.Gson;
import com.lib.customtools.CustomTools;

import java.util.ArrayList;

public class CreateParamActivity extends AppCompatActivity {
    /**
     * Log tag passed to CustomTools.haveNetworkConnection when saving.
     */
    private final String Tag = "CreateParamActivity";
    private TextInputEditText idText;
    private TextInputEditText nameText;
    private TextInputEditText unitText;
    private TextInputEditText avgText;
    private TextInputEditText delimText;
    private Toolbar toolbar;
    private SelfParameter parameter;
    private AppCompatSpinner avgSpinner;
    private AppCompatSpinner tarSpinner;
    private Button saveButton;
    private Button cancelButton;
    /**
     * Id of the parameter loaded for editing, or "" when none was loaded. It is sent next to the
     * new values on save, even if the user changed the id field.
     */
    private String oldId;
    private ProgressBar progressBar;
    private ParamsViewModel mViewModel;
    private TextInputLayout idLayout;
    private String imei;
    /**
     * Yes/no items shared by both spinners; the two spinners get separate adapters over this same
     * list.
     */
    private ArrayList<String> adapterList = new ArrayList<>();

    public CreateParamActivity() {
        oldId = "";
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(Commons.ContextUtils.setLocale(base));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.create_param_layout);
        // Cancelled is the default; only a "1000" status from the server switches it to RESULT_OK.
        setResult(RESULT_CANCELED);
        RelativeLayout root_layout = findViewById(R.id.create_param_layout_root);
        Commons.EnableEgdeToEdgeforActivity(this,getWindow(),root_layout);
        idLayout = findViewById(R.id.id_layout);
        idText = findViewById(R.id.id_edit);
        nameText = findViewById(R.id.name_edit);
        unitText = findViewById(R.id.unit_edit);
        avgText = findViewById(R.id.avgwin_edit);
        delimText = findViewById(R.id.delim_edit);
        avgSpinner = findViewById(R.id.avg_spinner);
        tarSpinner = findViewById(R.id.tar_spinner);
        saveButton = findViewById(R.id.save_button);
        cancelButton = findViewById(com.lorvito.updater.R.id.cancel_button);
        progressBar = findViewById(com.lorvito.updater.R.id.progress);
        toolbar = findViewById(com.lorvito.updater.R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(view -> finish());
        Bundle extr = getIntent().getExtras();
        // Each extra is optional; a null bundle or a missing key leaves the field at its default.
        if(extr!=null&&extr.containsKey("param")){
            String mEntry = extr.getString("param");
            parameter = new Gson().fromJson(mEntry,SelfParameter.class);
        }
        if(extr!=null&&extr.containsKey("imei")){
            imei = extr.getString("imei");
        }
        // A preset id only pre-fills the id field. If a "param" extra is also present, its id
        // overwrites this text further down.
        if(extr!=null&&extr.containsKey("param_id")){
            idText.setText(extr.getString("param_id"));
        }
        // position 0 = yes, position 1 = no
        adapterList.add(getString(com.lorvito.updater.R.string.yes));
        adapterList.add(getString(R.string.no));
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(
                getApplicationContext(),R.layout.spinner_row,adapterList
        );
        avgSpinner.setAdapter(spinnerAdapter);
        spinnerAdapter = new ArrayAdapter<>(getApplicationContext(),R.layout.spinner_row,adapterList);
        tarSpinner.setAdapter(spinnerAdapter);

        if(parameter!=null){
            // Booleans become positions: true selects 0, false selects 1. A new parameter starts
            // with both spinners on "no".
            avgSpinner.setSelection(parameter.isAvg()?0:1);
            tarSpinner.setSelection(parameter.isCalibration()?0:1);
            idText.setText(parameter.getId());
            nameText.setText(parameter.getName());
            unitText.setText(parameter.getUnit());
            // Numeric fields are shown through String.valueOf.
            avgText.setText(String.valueOf(parameter.getAvgwin()));
            delimText.setText(String.valueOf(parameter.getDenominator()));
            // Recorded before any edits, so it still holds the original id if the user changes the
            // id field.
            oldId = parameter.getId();
        }else {
            avgSpinner.setSelection(1);
            tarSpinner.setSelection(1);
        }
        // Uses an already created view model instance if there is one; otherwise it builds one
        // scoped to this activity with the imei read above.
        if(ParamsViewModel.getInstance()!=null){
            mViewModel = ParamsViewModel.getInstance();
        }else {
            ParamsViewModel.ParamsViewModelFactory factory = new ParamsViewModel.ParamsViewModelFactory(
                    this.getApplication(),imei
            );
            mViewModel = ViewModelProviders.of(this,factory).get(ParamsViewModel.class);
        }
        cancelButton.setOnClickListener(view -> finish());
        saveButton.setOnClickListener(view -> {
            // Only the id is required. Name, unit, averaging window and denominator are passed on
            // as raw strings and may be empty.
            if(idText.getText().toString().length()==0){
                idLayout.setError(getString(R.string.add_param_id_error));
                idLayout.setErrorEnabled(true);
                return;
            }
            if(CustomTools.haveNetworkConnection(getApplicationContext(),Tag)){
                // A new SelfParameter replaces any loaded one; position 0 in either spinner
                // becomes true.
                parameter = new SelfParameter(idText.getText().toString(),nameText.getText().toString(),
                        unitText.getText().toString(),avgSpinner.getSelectedItemPosition()==0,
                        avgText.getText().toString(),tarSpinner.getSelectedItemPosition()==0,
                        delimText.getText().toString());
                // The progress bar stays visible until the view model posts a non-empty status.
                progressBar.setVisibility(View.VISIBLE);
                mViewModel.sendParameterToServer(imei,parameter,oldId);
            }else {
                CustomTools.ShowToast(getApplicationContext(),getString(R.string.no_internet));
            }
        });
        // Status handling: an empty string is ignored. "-1" and any code other than "1000" show an
        // error toast, and "1000" means success. Every non-empty status closes the activity.
        mViewModel.getSendData().observe(this, new Observer<String>() {
            @Override
            public void onChanged(String s) {
                if(s.length()!=0){
                    if(progressBar!=null) progressBar.setVisibility(View.GONE);
                    if(s.equals("-1")){
                        CustomTools.ShowToast(getApplicationContext(),getString(R.string.add_param_error1));
                    }else {
                        if(!s.equals("1000")){
                            CustomTools.ShowToast(getApplicationContext(),getString(R.string.add_param_error,s));
                        }else {
                            setResult(RESULT_OK);
                        }
                    }
                    // Resets the LiveData to empty before finishing, so a later observer of the
                    // same view model does not receive this status and close straight away.
                    mViewModel.getSendData().setValue("");
                    finish();
                }
            }
        });
        idText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
            // Any change to the id removes its "required" error.
            idLayout.setErrorEnabled(false);
            idLayout.setError("");
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The title is reapplied every time the activity resumes.
        toolbar.setTitle(getString(R.string.add_param_label_title));
    }

    /**
     * Intent for editing: the parameter travels as Gson JSON under "param".
     */
    public static Intent newInstance(Activity activity, SelfParameter parameter, String imei){
        Intent intent = new Intent(activity,CreateParamActivity.class);
        intent.putExtra("param",new Gson().toJson(parameter));
        intent.putExtra("imei",imei);
        return intent;
    }
    /**
     * Intent for creating with a preset id that only fills the id field.
     */
    public static Intent newInstance(Activity activity,String param_id, String imei){
        Intent intent = new Intent(activity,CreateParamActivity.class);
        intent.putExtra("param_id",param_id);
        intent.putExtra("imei",imei);
        return intent;
    }
    /**
     * Intent for creating from scratch with only the imei.
     */
    public static Intent newInstance(Activity activity,String imei){
        Intent intent = new Intent(activity,CreateParamActivity.class);
        intent.putExtra("imei",imei);
        return intent;
    }
}
