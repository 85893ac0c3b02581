/*
 * Screen for creating or editing one notification rule for a tracker parameter: an id, min/max
 * thresholds with their checkboxes, an interval flag, a percent and a flapping value, and a
 * delivery channel chosen in a spinner. Callers build the launch Intent with one of the
 * newInstance overloads; a JSON-encoded Notify fills the form for editing, while a bare id only
 * prefills the id. Saving builds a new Notify and hands it to NotifyViewModel, whose send LiveData
 * brings back the server's reply code. The activity then finishes, returning RESULT_OK only when
 * that code is "1000".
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
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProviders;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.gson.Gson;
import com.lib.customtools.CustomTools;

import java.util.ArrayList;

public class CreateNotifyActivity extends AppCompatActivity {

    private final String Tag = "CreateNotifyActivity";

    private Button saveButton,cancelButton;
    private AppCompatSpinner typeSpinner;
    private String imei;
    private ArrayList<String> adapterList = new ArrayList<>();
    private TextInputLayout idLayout;
    private TextInputEditText idText,minText,maxText,percentText,flappingText;
    private CheckBox minCheck,maxCheck,intervalCheck;
    private ProgressBar progressBar;
    private Toolbar toolbar;
    private NotifyViewModel.Notify parameter;
    private NotifyViewModel mViewModel;

    /**
     * Id of the rule being edited, passed to sendNotifyToServer beside the new rule; stays empty
     * when no Notify was given.
     */
    private String oldId = "";

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the app's locale before the activity uses it, and installs
        // split-install support for this activity.
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Commons.initLocale(this);

        setContentView(R.layout.create_notify_layout);
        RelativeLayout root = findViewById(R.id.create_notify_layout_root);
        Commons.EnableEgdeToEdgeforActivity(this, getWindow(), root);

        // Default result: back, the toolbar arrow, Cancel and any failed save all return
        // RESULT_CANCELED; only a "1000" reply changes it.
        setResult(RESULT_CANCELED);

        saveButton = findViewById(R.id.save_button);
        cancelButton = findViewById(com.lorvito.updater.R.id.cancel_button);
        typeSpinner = findViewById(R.id.type_spinner);
        idLayout = findViewById(R.id.id_layout);
        idText = findViewById(R.id.id_edit);
        minText = findViewById(R.id.min_edit);
        maxText = findViewById(R.id.max_edit);
        percentText = findViewById(R.id.percent_edit);
        flappingText = findViewById(R.id.flapping_edit);
        progressBar = findViewById(com.lorvito.updater.R.id.progress);
        minCheck = findViewById(R.id.min_check);
        maxCheck = findViewById(R.id.max_check);
        intervalCheck = findViewById(R.id.interval_check);

        toolbar = findViewById(com.lorvito.updater.R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(v -> finish());

        Intent intent = getIntent();

        // The param extra holds a Notify as JSON and the imei extra names the tracker. An id from
        // param_id is overwritten below when param is also present.
        if (intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null && bundle.containsKey("param")) {
                Gson gson = new Gson();
                parameter = gson.fromJson(bundle.getString("param"), NotifyViewModel.Notify.class);
            }
            if (bundle != null && bundle.containsKey("imei")) {
                imei = bundle.getString("imei");
            }
            if (bundle != null && bundle.containsKey("param_id")) {
                idText.setText(bundle.getString("param_id"));
            }
        }

        // Spinner positions map to notify types offset by two: position 0 is type 2, so the seven
        // entries cover types 2 to 8, and their order must match that numbering.
        adapterList.add(getString(R.string.zone_email));
        adapterList.add(getString(R.string.zone_sms));
        adapterList.add(getString(R.string.zone_log));
        adapterList.add(getString(R.string.zone_telegram));
        adapterList.add(getString(R.string.zone_viber));
        adapterList.add(getString(R.string.zone_vk));
        adapterList.add(getString(R.string.zone_max));

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_row, adapterList);
        typeSpinner.setAdapter(arrayAdapter);

        if (parameter != null) {
            // Edit mode: a rule of type 4 selects position 2, the third entry.
            typeSpinner.setSelection(parameter.getNotifyType() - 2);
            idText.setText(parameter.getId());
            minText.setText(String.valueOf(parameter.getMin()));
            maxText.setText(String.valueOf(parameter.getMax()));
            intervalCheck.setChecked(parameter.isInterval());
            // With interval set, the min and max checks are cleared and locked, the same rule the
            // intervalCheck listener applies later.
            if (parameter.isInterval()) {
                minCheck.setChecked(false);
                maxCheck.setChecked(false);
                minCheck.setEnabled(false);
                maxCheck.setEnabled(false);
            } else {
                minCheck.setChecked(parameter.isUseMin());
                maxCheck.setChecked(parameter.isUseMax());
                minCheck.setEnabled(true);
                maxCheck.setEnabled(true);
            }
            percentText.setText(String.valueOf(parameter.getPercent()));
            flappingText.setText(String.valueOf(parameter.getFlapping()));
            oldId = parameter.getId();
        } else {
            typeSpinner.setSelection(0);
            minText.setText("0");
            maxText.setText("0");
            percentText.setText("0");
            flappingText.setText("0");
        }

        cancelButton.setOnClickListener(v -> finish());

        // Saving needs a non-empty id and a network connection. Empty number fields count as 0;
        // text that doesn't parse as a number shows an error toast and nothing is sent.
        saveButton.setOnClickListener(v -> {
            if (idText.getText().toString().length() == 0) {
                idLayout.setError(getString(R.string.add_param_id_error));
                idLayout.setErrorEnabled(true);
            } else {
                if (CustomTools.haveNetworkConnection(getApplicationContext(), Tag)) {
                    try {
                        parameter = new NotifyViewModel.Notify(
                                idText.getText().toString(),
                                minText.getText().toString().length() != 0 ? Float.parseFloat(minText.getText().toString()) : 0,
                                maxText.getText().toString().length() != 0 ? Float.parseFloat(maxText.getText().toString()) : 0,
                                minCheck.isChecked(),
                                maxCheck.isChecked(),
                                intervalCheck.isChecked(),
                                percentText.getText().toString().length() != 0 ? Integer.parseInt(percentText.getText().toString()) : 0,
                                flappingText.getText().toString().length() != 0 ? Integer.parseInt(flappingText.getText().toString()) : 0,
                                typeSpinner.getSelectedItemPosition() + 2
                        );
                        progressBar.setVisibility(View.VISIBLE);
                        // mViewModel is assigned further down in onCreate, which completes before
                        // any click can run. The progress bar stays visible until the reply
                        // arrives through getSendData.
                        mViewModel.sendNotifyToServer(imei, parameter, oldId);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.add_notify_error2));
                    }
                } else {
                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.no_internet));
                }
            }
        });
        // Reuses the instance returned by NotifyViewModel.getInstance when it isn't null; only
        // otherwise is a model scoped to this activity made through the factory with the imei.
        if (NotifyViewModel.getInstance() != null) {
            mViewModel = NotifyViewModel.getInstance();
        } else {
            mViewModel = ViewModelProviders
                    .of(this, new NotifyViewModel.NotifyViewModelFactory(getApplication(), imei)).get(NotifyViewModel.class);
        }

        mViewModel.getSendData().observe(this, s -> {
            // An empty string means no pending reply and is ignored. "-1" and any code other than
            // "1000" show an error toast, while "1000" sets RESULT_OK; every non-empty reply
            // closes the screen.
            if (s.length() != 0) {
                if (progressBar != null) progressBar.setVisibility(View.GONE);
                if (s.equals("-1")) {
                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.add_notify_error1));
                } else if (!s.equals("1000")) {
                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.add_notify_error, s));
                } else {
                    setResult(RESULT_OK);
                }
                // LiveData hands its last value to each new observer, so without this reset the
                // next opening of this screen on a shared model would see the old reply and finish
                // at once.
                mViewModel.getSendData().setValue("");
                finish();
            }
        });

        idText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Typing in the id field clears the empty-id error set by the save button.
                idLayout.setErrorEnabled(false);
                idLayout.setError("");
            }
        });

        // Unchecking interval only re-enables min and max; their earlier checked state is not
        // restored.
        intervalCheck.setOnCheckedChangeListener((compoundButton, b) -> {

            if (b) {
                minCheck.setChecked(false);
                maxCheck.setChecked(false);
                minCheck.setEnabled(false);
                maxCheck.setEnabled(false);
            } else {
                minCheck.setEnabled(true);
                maxCheck.setEnabled(true);
            }

        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        toolbar.setTitle(getString(R.string.add_notify_label_title));
    }

    @NonNull
    public static Intent newInstance(Activity activity, NotifyViewModel.Notify parameter, String imei) {
        Intent intent = new Intent(activity, CreateNotifyActivity.class);
        Gson gson = new Gson();
        intent.putExtra("param", gson.toJson(parameter));
        intent.putExtra("imei", imei);
        return intent;
    }

    @NonNull
    public static Intent newInstance(Activity activity, String id, String imei) {
        Intent intent = new Intent(activity, CreateNotifyActivity.class);
        intent.putExtra("param_id", id);
        intent.putExtra("imei", imei);
        return intent;
    }

    @NonNull
    public static Intent newInstance(Activity activity, String imei) {
        Intent intent = new Intent(activity, CreateNotifyActivity.class);
        intent.putExtra("imei", imei);
        return intent;
    }

}
