/*
 * Edits one stationary object's name and point, then sends it to the server through
 * StatObjectsViewModel. The object comes from the "stat_object" extra, parsed by Gson, or is a
 * fresh one with id 0; the id picks the title and whether the fields are filled in. The map button
 * opens MapActivity with the current field values, and its result writes back into the coordinate
 * fields. save checks the fields before it calls saveStatObject. The observer of getSaveResultData
 * then either finishes with RESULT_OK or shows the server's error.
 */
package com.app.rtt.statobjects;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import org.json.JSONArray;

/**
 * The editor of one stationary object: its name and its point, typed or picked on the map
 * (MapActivity). Extras: "edit_mode" (false adds an object) and, to edit, "stat_object" (its
 * JSON). Save sends it to the server and returns RESULT_OK once the server has taken it.
 */
public class EditStatObjectActivity extends AppCompatActivity {
    private final String Tag = "EditStatObject";
    private TextInputEditText nameEdit;
    private TextInputEditText latEdit;
    private TextInputEditText lonEdit;
    private ProgressBar progressBar;
    private StatObjectsViewModel viewModel;
    private StatObjectsViewModel.StatObject statObject;

    /**
     * This is registered as a field, so it exists before the activity starts, as
     * registerForActivityResult requires. A result without lat or lon fills in 0, which save later
     * refuses.
     */
    private final ActivityResultLauncher<Intent> mapLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    latEdit.setText(String.valueOf(result.getData().getDoubleExtra("lat", 0)));
                    lonEdit.setText(String.valueOf(result.getData().getDoubleExtra("lon", 0)));
                }
            });

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.edit_stat_object_layout);
        Commons.EnableEgdeToEdgeforActivity(this, getWindow(), findViewById(R.id.edit_stat_object_root));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(v -> finish());

        nameEdit = findViewById(R.id.name_edit);
        latEdit = findViewById(R.id.lat_edit);
        lonEdit = findViewById(R.id.lon_edit);
        progressBar = findViewById(R.id.progress_bar);
        viewModel = new ViewModelProvider(this).get(StatObjectsViewModel.class);

        // Gson fills the fields by their Java names, so the extra's JSON must use id, name,
        // latitude, longitude and so on; without edit_mode, the new object keeps the StatObject
        // defaults (type 1, icon 1).
        statObject = getIntent().getBooleanExtra("edit_mode", false)
                ? new Gson().fromJson(getIntent().getStringExtra("stat_object"), StatObjectsViewModel.StatObject.class)
                : new StatObjectsViewModel.StatObject();
        // The title follows the id, not edit_mode, so an edited object whose JSON lacks an id is
        // titled as a new one.
        setTitle(statObject.getId() == 0 ? R.string.statobj_add_title : R.string.statobj_edit_title);
        if (statObject.getId() != 0) {
            nameEdit.setText(statObject.getName());
            latEdit.setText(String.valueOf(statObject.getLatitude()));
            lonEdit.setText(String.valueOf(statObject.getLongitude()));
        }

        // parse gives null for an empty or non-numeric field, and MapActivity.start receives such
        // values as they are.
        findViewById(R.id.map_button).setOnClickListener(v ->
                MapActivity.start(this, mapLauncher, parse(latEdit), parse(lonEdit)));
        findViewById(R.id.save_button).setOnClickListener(v -> save());

        viewModel.getSaveResultData().observe(this, result -> {
            // The bar is hidden on every answer, success or not, because each save shows it.
            progressBar.setVisibility(View.GONE);
            Logger.i(Tag, "Save stat object result: " + result, false);
            // code stays 0 when the answer is missing, or isn't a JSON array whose first object
            // has a result; such answers end in the error dialog.
            int code = 0;
            try {
                code = new JSONArray(result).getJSONObject(0).getInt("result");
            } catch (Exception e) {
                Logger.e(Tag, "", e, false);
            }
            if (code == 1000) {
                setResult(RESULT_OK);
                finish();
            } else {
                new MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.error)
                        .setIcon(R.drawable.ic_warning_dialog_material)
                        .setMessage(getString(R.string.stat_object_error, Commons.parseStatObjectScriptError(this, code)))
                        .setPositiveButton(R.string.i_agree_button, null)
                        .show();
            }
        });
    }

    /** The field's number, or null when it holds none. */
    private static Double parse(TextInputEditText edit) {
        try {
            // The text is trimmed, so " 12.5 " parses; an empty or non-numeric field throws and
            // gives null. Double.valueOf also accepts forms such as 1e1.
            return Double.valueOf(edit.getText().toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void save() {
        Double lat = parse(latEdit);
        Double lon = parse(lonEdit);
        // The checks run in order: name, then coordinates, then network. The object changes only
        // after all of them pass, so a refused save leaves statObject untouched.
        if (nameEdit.getText().toString().trim().isEmpty()) {
            CustomTools.ShowToast(this, getString(R.string.statobj_no_name));
            return;
        }
        // Exactly 0 is refused on either axis, along with anything beyond ±90 or ±180; for
        // example, lat 91 is refused and lon -180 passes.
        if (lat == null || lon == null || lat == 0 || lon == 0 || Math.abs(lat) > 90 || Math.abs(lon) > 180) {
            CustomTools.ShowToast(this, getString(R.string.wrong_coords));
            return;
        }
        if (!CustomTools.haveNetworkConnection(this, Tag)) {
            CustomTools.ShowToast(this, getString(R.string.no_internet));
            return;
        }
        statObject.setName(nameEdit.getText().toString().trim());
        statObject.setLatitude(lat);
        statObject.setLongitude(lon);
        // The bar stays up until the observer receives the server's answer.
        progressBar.setVisibility(View.VISIBLE);
        viewModel.saveStatObject(statObject);
    }
}
