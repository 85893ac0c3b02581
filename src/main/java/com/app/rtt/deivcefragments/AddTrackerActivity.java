/*
 * Sets up the add-tracker form and then runs two background requests, each handing its answer back
 * to the main thread through a Handler. onCreate fills the server spinner from the application's
 * server list and starts loading the model list, which then fills the model spinner. The add
 * button is enabled only while the terms box is checked. addTracker reads the chosen spinner
 * positions as indexes into the models and servers lists, so it depends on the model list having
 * loaded first. The server's answer is turned into a status number that decides between finishing,
 * a toast and an error dialog.
 */
package com.app.rtt.deivcefragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.app.lgtlogin.DeviceViewModel;
import com.app.lgtlogin.Server;
import com.app.rtt.viewer.App_Application;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Adds a tracker to the account: its IMEI, name, model and server, as a 7-day test tracker or a
 * paid one (after the paid terms are accepted, unless the account is on a hosting platform).
 * Returns RESULT_OK with the "imei" extra once the server added it.
 */
public class AddTrackerActivity extends AppCompatActivity {

    private final String Tag = "AddTracker";
    private TextInputEditText imeiEdit, nameEdit;
    private TextInputLayout imeiLayout, nameLayout;
    private AppCompatSpinner modelSpinner, serverSpinner;
    private CheckBox testCheck, lawCheck;
    private Button addButton;
    private ProgressBar progressBar;
    /**
     * Holds {id, name} pairs whose order matches the model spinner, so a spinner position indexes
     * this list; it stays empty until a load succeeds, and addTracker refuses to send while it is
     * empty.
     */
    private ArrayList<String[]> models = new ArrayList<>();
    /**
     * Kept in the same order as the server spinner's names, so a selected position maps straight
     * to a Server.
     */
    private ArrayList<Server> servers = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(Commons.ContextUtils.setLocale(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.add_tracker_layout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getString(R.string.add_new_tracker_hint));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(v -> finish());

        imeiEdit = findViewById(R.id.imei_edit);
        imeiLayout = findViewById(R.id.imei_layout);
        nameEdit = findViewById(R.id.name_edit);
        nameLayout = findViewById(R.id.name_layout);
        modelSpinner = findViewById(R.id.model_spinner);
        serverSpinner = findViewById(R.id.server_spinner);
        testCheck = findViewById(R.id.test_check);
        lawCheck = findViewById(R.id.law_check);
        TextView lawText = findViewById(R.id.law_text);
        addButton = findViewById(R.id.add_button);
        progressBar = findViewById(R.id.progress);
        progressBar.setVisibility(View.GONE);

        servers.addAll(App_Application.getInstance().getServers());
        ArrayList<String> serverNames = new ArrayList<>();
        // The spinner position of the default server, taken as the name count before each add; for
        // example, if the third server matches the default id, the value is 2, and with no match
        // it stays 0.
        int defaultServer = 0;
        for (Server server : servers) {
            if (server.getServerId() == App_Application.getInstance().getDefaultServer())
                defaultServer = serverNames.size();
            serverNames.add(server.getName());
        }
        serverSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, serverNames));
        serverSpinner.setSelection(defaultServer);

        // The paid terms are the main platform's; a hosting platform sets its own.
        if (!WebApi.getMonitoringPlatform(this, "").equals("") &&
                !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(this, ""))) {
            // Checking the hidden box lets the button enablement below start as true, since the
            // user cannot reach the box.
            lawCheck.setVisibility(View.GONE);
            lawText.setVisibility(View.GONE);
            lawCheck.setChecked(true);
        }
        lawText.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(WebApi.getTermsPath(this, "paid")))));
        // Must come after the platform check, which may already have checked the box.
        addButton.setEnabled(lawCheck.isChecked());
        lawCheck.setOnCheckedChangeListener((buttonView, isChecked) -> addButton.setEnabled(isChecked));

        addButton.setOnClickListener(v -> addTracker());

        progressBar.setVisibility(View.VISIBLE);
        new Thread(() -> {
            ArrayList<String[]> list = loadModels(getApplicationContext());
            new Handler(Looper.getMainLooper()).post(() -> {
                progressBar.setVisibility(View.GONE);
                // On failure the model spinner is left empty and models keeps its previous (empty)
                // list.
                if (list == null) {
                    CustomTools.ShowToast(this, getString(R.string.model_list_load_error));
                    return;
                }
                // Replaced on the main thread, the same thread on which addTracker reads it.
                models = list;
                ArrayList<String> names = new ArrayList<>();
                for (String[] model : models)
                    names.add(model[1]);
                modelSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
            });
        }).start();
    }

    private void addTracker() {
        String imei = imeiEdit.getText().toString().trim();
        String name = nameEdit.getText().toString().trim();
        // Both errors are set before returning, so both empty fields are flagged at once, and null
        // clears an earlier error.
        imeiLayout.setError(imei.isEmpty() ? getString(R.string.field_required) : null);
        nameLayout.setError(name.isEmpty() ? getString(R.string.field_required) : null);
        if (imei.isEmpty() || name.isEmpty())
            return;
        if (models.isEmpty()) {
            CustomTools.ShowToast(this, getString(R.string.model_list_load_error));
            return;
        }
        if (!CustomTools.haveNetworkConnection(this, Tag)) {
            CustomTools.ShowToast(this, getString(R.string.no_internet) + " " + getString(R.string.add_tracker_notadded));
            return;
        }
        int model = Integer.parseInt(models.get(modelSpinner.getSelectedItemPosition())[0]);
        // With no servers listed, the spinner has no positions, so the application's default
        // server id is sent instead.
        int serverId = servers.isEmpty() ? App_Application.getInstance().getDefaultServer()
                : servers.get(serverSpinner.getSelectedItemPosition()).getServerId();
        int test = testCheck.isChecked() ? 1 : 0;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Disabled while the request runs so a second tap cannot send it twice; it is enabled
        // again whatever the answer.
        addButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        new Thread(() -> {
            String result = DeviceViewModel.addTracker(getApplicationContext(), preferences.getString("pref_lgt_login", ""),
                    preferences.getString("pref_lgt_passwd", ""), imei, model, name, test, serverId);
            new Handler(Looper.getMainLooper()).post(() -> {
                progressBar.setVisibility(View.GONE);
                addButton.setEnabled(true);
                // -1 remains when the answer cannot be read: no answer (startsWith on null throws
                // and is caught) or text that is neither form below.
                int status = -1;
                try {
                    // Two answer forms are accepted: a JSON array whose first object holds
                    // "result", for example [{"result":1000}] gives 1000, or a bare number such as
                    // " 1000" gives 1000 after trimming.
                    status = result.startsWith("[") ? new JSONArray(result).getJSONObject(0).getInt("result")
                            : Integer.parseInt(result.trim());
                } catch (JSONException | RuntimeException e) {
                    e.printStackTrace();
                }
                // 1000 is the only status treated as added; the caller receives the IMEI in the
                // "imei" extra.
                if (status == 1000) {
                    CustomTools.ShowToast(this, getString(R.string.adddevice_answ_1000));
                    setResult(RESULT_OK, new Intent().putExtra("imei", imei));
                    finish();
                } else if (status == -1) {
                    CustomTools.ShowToast(this, getString(R.string.adddevice_network_error));
                } else {
                    // Any other code from the server is turned into a message by
                    // Commons.getTparamError.
                    Commons.showAlertDialog(this, Commons.getTparamError(this, status));
                }
            });
        }).start();
    }

    /**
     * The tracker models the platform knows, as {id, name} pairs; null when they could not be
     * loaded.
     */
    public static ArrayList<String[]> loadModels(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Map<String, String> params = new HashMap<>();
        params.put("username", preferences.getString("pref_lgt_login", ""));
        // The stored password is sent as its MD5 string under "passmd", beside the stored login.
        params.put("passmd", CustomTools.getMD5String(preferences.getString("pref_lgt_passwd", "")));
        params.put("act", "model_list");
        String answer = HttpTools.get_https_post_response(context, WebApi.getParamPhpPath(context), params);
        try {
            // The model list is expected as the second item (index 1) of the answer array, each
            // entry an object with "id" and "name"; any JSONException or RuntimeException while
            // reading returns null instead of a partial list.
            JSONArray array = new JSONArray(answer).getJSONArray(1);
            ArrayList<String[]> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++)
                list.add(new String[]{array.getJSONObject(i).getString("id"), array.getJSONObject(i).getString("name")});
            return list;
        } catch (JSONException | RuntimeException e) {
            return null;
        }
    }
}
