package com.app.rtt.deivcefragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.documentfile.provider.DocumentFile;
import androidx.lifecycle.ViewModelProviders;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.gson.Gson;
import com.lib.customtools.CustomTools;

import java.util.ArrayList;

/**
 * Screen for creating or editing one calibration table of a tracker: its id (the parameter it
 * converts), its name and the rows of value and shown value. Rows can be read from a file of
 * "value;shown value" lines. The table is sent through TarrViewModel, and RESULT_OK is returned
 * only when the server answers "1000".
 */
public class CreateTableActivity extends AppCompatActivity {
    private final String Tag = "CreateTableActivity";
    private TextInputLayout idLayout;
    private TextInputEditText idText, nameText;
    private LinearLayout rowsLayout;
    private ProgressBar progressBar;
    private Toolbar toolbar;
    private TarrViewModel mViewModel;
    private String imei;
    /**
     * The id as loaded in edit mode, "" for a new table; sent with the table so that a renamed id
     * replaces the old entry.
     */
    private String oldId = "";
    /**
     * Set while a chosen file is read, so that rows an earlier screen imported through the shared
     * model are not taken again.
     */
    private boolean importing = false;

    private final ActivityResultLauncher<String[]> importLauncher = registerForActivityResult(
            new ActivityResultContracts.OpenDocument(), uri -> {
                importing = uri != null;
                // A file path is read directly, a document of a provider through its resolver.
                if (importing && "file".equals(uri.getScheme()))
                    mViewModel.importRowsFromFile(uri.toString());
                else if (importing)
                    mViewModel.importRowsFromFile(DocumentFile.fromSingleUri(this, uri));
            });

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(Commons.ContextUtils.setLocale(base));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.create_table_layout);
        setResult(RESULT_CANCELED);
        RelativeLayout root = findViewById(R.id.create_table_layout_root);
        Commons.EnableEgdeToEdgeforActivity(this, getWindow(), root);
        idLayout = findViewById(R.id.id_layout);
        idText = findViewById(R.id.id_edit);
        nameText = findViewById(R.id.name_edit);
        rowsLayout = findViewById(R.id.rows_layout);
        progressBar = findViewById(R.id.progress);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(view -> finish());

        // "param" is a table as JSON for editing, "param_id" only fills the id of a new table.
        Bundle extr = getIntent().getExtras();
        TarrViewModel.Table table = null;
        if (extr != null && extr.containsKey("param"))
            table = new Gson().fromJson(extr.getString("param"), TarrViewModel.Table.class);
        if (extr != null && extr.containsKey("imei"))
            imei = extr.getString("imei");
        if (extr != null && extr.containsKey("param_id"))
            idText.setText(extr.getString("param_id"));
        if (table != null) {
            idText.setText(table.getId());
            nameText.setText(table.getName());
            for (TarrViewModel.Row row : table.getRows())
                addRow(row.getRealValue(), row.getViewValue());
            oldId = table.getId();
        } else
            addRow("", "");

        if (TarrViewModel.getInstance() != null)
            mViewModel = TarrViewModel.getInstance();
        else
            mViewModel = ViewModelProviders.of(this, new TarrViewModel.TarrViewModelFactory(getApplication(), imei)).get(TarrViewModel.class);

        ((Button) findViewById(R.id.add_button)).setOnClickListener(view -> addRow("", ""));
        ((Button) findViewById(R.id.import_button)).setOnClickListener(view -> importLauncher.launch(new String[]{"text/*"}));
        ((Button) findViewById(R.id.cancel_button)).setOnClickListener(view -> finish());
        ((Button) findViewById(R.id.save_button)).setOnClickListener(view -> {
            if (idText.getText().toString().length() == 0) {
                idLayout.setError(getString(R.string.add_param_id_error));
                idLayout.setErrorEnabled(true);
                return;
            }
            if (!CustomTools.haveNetworkConnection(getApplicationContext(), Tag)) {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.no_internet));
                return;
            }
            progressBar.setVisibility(View.VISIBLE);
            mViewModel.sendTableToServer(imei, new TarrViewModel.Table(idText.getText().toString(),
                    nameText.getText().toString(), getRows()), oldId);
        });

        // Imported rows replace the table's rows; a missing file or a bad line shows an error.
        mViewModel.getImportData().observe(this, rows -> {
            if (!importing) return;
            importing = false;
            if (mViewModel.getImportResult() != TarrViewModel.RESULT_OK || rows.size() == 0) {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.table_import_error));
                return;
            }
            rowsLayout.removeAllViews();
            for (TarrViewModel.Row row : rows)
                addRow(row.getRealValue(), row.getViewValue());
        });
        // The same reply rules as the parameter screen: "" idle, "-1" no answer, "1000" saved;
        // reset before finishing so that a shared model does not replay it.
        mViewModel.getSendData().observe(this, s -> {
            if (s.length() == 0) return;
            progressBar.setVisibility(View.GONE);
            if (s.equals("-1"))
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.add_table_error1));
            else if (!s.equals("1000"))
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.add_table_error, s));
            else
                setResult(RESULT_OK);
            mViewModel.getSendData().setValue("");
            finish();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        toolbar.setTitle(getString(R.string.add_table_label_title));
    }

    private void addRow(String realValue, String viewValue) {
        View row = getLayoutInflater().inflate(R.layout.table_row_item, rowsLayout, false);
        ((EditText) row.findViewById(R.id.value_edit)).setText(realValue);
        ((EditText) row.findViewById(R.id.view_edit)).setText(viewValue);
        row.findViewById(R.id.delete_button).setOnClickListener(view -> rowsLayout.removeView(row));
        rowsLayout.addView(row);
    }

    /**
     * The filled rows in ascending order of their value (numbers by size), as a calibration table
     * is read; rows without a value are left out.
     */
    private ArrayList<TarrViewModel.Row> getRows() {
        ArrayList<TarrViewModel.Row> rows = new ArrayList<>();
        for (int i = 0; i < rowsLayout.getChildCount(); i++) {
            View row = rowsLayout.getChildAt(i);
            String realValue = ((EditText) row.findViewById(R.id.value_edit)).getText().toString().trim();
            if (realValue.length() != 0)
                rows.add(new TarrViewModel.Row(realValue, ((EditText) row.findViewById(R.id.view_edit)).getText().toString().trim()));
        }
        rows.sort((a, b) -> {
            Double x = parseValue(a.getRealValue()), y = parseValue(b.getRealValue());
            if (x != null && y != null)
                return Double.compare(x, y);
            if (x != null || y != null)
                return x != null ? -1 : 1;
            return a.getRealValue().compareTo(b.getRealValue());
        });
        return rows;
    }

    private static Double parseValue(String value) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Intent for editing a table (sent as JSON) or, given a parameter name, for a new table of
     * that parameter.
     */
    public static Intent newInstance(Activity activity, TarrViewModel.Table table, String imei) {
        Intent intent = new Intent(activity, CreateTableActivity.class);
        intent.putExtra("param", new Gson().toJson(table));
        intent.putExtra("imei", imei);
        return intent;
    }

    public static Intent newInstance(Activity activity, String paramId, String imei) {
        Intent intent = new Intent(activity, CreateTableActivity.class);
        intent.putExtra("param_id", paramId);
        intent.putExtra("imei", imei);
        return intent;
    }

    public static Intent newInstance(Activity activity, String imei) {
        Intent intent = new Intent(activity, CreateTableActivity.class);
        intent.putExtra("imei", imei);
        return intent;
    }
}
