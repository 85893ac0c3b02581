/*
 * Hosts two tabs: the report templates held by ReportViewModel and a FilesFragment with the built
 * files. The model's reports LiveData fills the templates list that TemplateAdapter reads. Every
 * return from CreateReportActivity, whether launched for a new template, a new file or an edit,
 * reloads that list. Selecting the files tab loads the files, while leaving it or pressing back
 * first ends the files selection mode. A set_archive extra, on a result or on the starting intent,
 * switches straight to the files tab.
 */
package com.app.rtt.reports;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

/**
 * The reports screen: the stored report templates, from which report files are built, edited or
 * deleted, and the archive of built files (FilesFragment).
 */
public class MainReportActivity extends AppCompatActivity {

    private ReportViewModel reportViewModel;
    private TabLayout tabs;
    private View templatesLayout;
    private View filesContainer;
    private FilesFragment filesFragment;
    /**
     * Snapshot of the latest reports value. The adapter reads positions from it, so it must only
     * change together with notifyDataSetChanged.
     */
    private final ArrayList<Report> templates = new ArrayList<>();

    /**
     * A result carrying "set_archive" opens the files.
     */
    private final ActivityResultLauncher<Intent> reportLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // Reloads on every return, cancelled ones included, so changes made in
                // CreateReportActivity appear. The tab switch also needs RESULT_OK and non-null
                // data.
                reportViewModel.loadReports();
                if (result.getResultCode() == RESULT_OK && result.getData() != null
                        && result.getData().getBooleanExtra("set_archive", false))
                    tabs.selectTab(tabs.getTabAt(1));
            });

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, MainReportActivity.class);
        // Limits the intent to this app's own package.
        intent.setPackage(activity.getPackageName());
        activity.startActivity(intent);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the app's locale before any resources are read.
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.main_report_activity_layout);
        Commons.EnableEgdeToEdgeforActivity(this, getWindow(), findViewById(R.id.main_report_root));
        reportViewModel = new ViewModelProvider(this).get(ReportViewModel.class);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.import_reports);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(v -> finish());
        templatesLayout = findViewById(R.id.templates_layout);
        filesContainer = findViewById(R.id.files_container);
        // The FilesFragment is added only on a fresh start. After recreation the fragment manager
        // restores it, and adding it again would stack a second one. commitNow makes it findable
        // by findFragmentById right away.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.files_container, new FilesFragment()).commitNow();
        // Read back in both cases, so filesFragment is set whether the fragment was just added or
        // restored.
        filesFragment = (FilesFragment) getSupportFragmentManager().findFragmentById(R.id.files_container);

        RecyclerView templatesRV = findViewById(R.id.templates_recycler);
        TemplateAdapter adapter = new TemplateAdapter();
        templatesRV.setLayoutManager(new LinearLayoutManager(this));
        templatesRV.setAdapter(adapter);
        TextView noTemplatesText = findViewById(R.id.no_templates_text);
        // Registered before loadReports so that the first result reaches the list. An empty list
        // shows the no-templates text.
        reportViewModel.getReports().observe(this, reports -> {
            templates.clear();
            templates.addAll(reports);
            adapter.notifyDataSetChanged();
            noTemplatesText.setVisibility(templates.isEmpty() ? View.VISIBLE : View.GONE);
        });
        reportViewModel.loadReports();
        findViewById(R.id.create_button).setOnClickListener(v ->
                reportLauncher.launch(CreateReportActivity.getActivivtyIntent(this)));
        // Opens the same screen as create_button but with form_report_mode set, the same mode the
        // template menu's first item uses.
        findViewById(R.id.form_button).setOnClickListener(v ->
                reportLauncher.launch(CreateReportActivity.getActivivtyIntent(this).putExtra("form_report_mode", true)));

        tabs = findViewById(R.id.tabs);
        // The first tab added is selected at once, before the listener below exists, so the
        // starting visibilities come from the layout.
        tabs.addTab(tabs.newTab().setText(R.string.report_templates));
        tabs.addTab(tabs.newTab().setText(R.string.report_files));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 1 is the files tab. The files are refreshed on each selection, and
                // going back to templates drops any selection left in the files.
                boolean files = tab.getPosition() == 1;
                templatesLayout.setVisibility(files ? View.GONE : View.VISIBLE);
                filesContainer.setVisibility(files ? View.VISIBLE : View.GONE);
                if (files)
                    reportViewModel.loadFiles();
                else
                    filesFragment.clearSelectMode();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // The notification of a finished report opens the files.
        if (getIntent().getBooleanExtra("set_archive", false))
            tabs.selectTab(tabs.getTabAt(1));

        // Back first ends the files selection mode. The activity closes only when clearSelectMode
        // returns false.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (!filesFragment.clearSelectMode())
                    finish();
            }
        });
    }

    /**
     * Adapter over the templates field. Each row shows the report name and its type text, and a
     * tap opens a popup with three actions.
     */
    private class TemplateAdapter extends RecyclerView.Adapter<TemplateAdapter.ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.report_template_item_layout, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            Report report = templates.get(position);
            holder.nameText.setText(report.getReportName());
            holder.typeText.setText(report.getReportTypeToString(MainReportActivity.this));
        }

        @Override
        public int getItemCount() {
            return templates.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            private final TextView nameText;
            private final TextView typeText;

            ViewHolder(View view) {
                super(view);
                nameText = view.findViewById(R.id.template_name);
                typeText = view.findViewById(R.id.template_type);
                // A template builds a file, opens for editing or is deleted; its files stay.
                view.setOnClickListener(v -> {
                    // The holder has no adapter position while its item is being removed or the
                    // data was just reset, and the tap is then ignored.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION)
                        return;
                    Report report = templates.get(position);
                    PopupMenu popup = new PopupMenu(MainReportActivity.this, v);
                    popup.getMenu().add(0, 0, 0, R.string.report_form);
                    popup.getMenu().add(0, 1, 0, R.string.nav_report_edit);
                    popup.getMenu().add(0, 2, 0, R.string.delete);
                    popup.setOnMenuItemClickListener(item -> {
                        // Every action gets an intent carrying the report and its list position.
                        // Item 0 adds form_report_mode, item 1 opens for editing, and any other id
                        // asks for confirmation before deleteReport is called.
                        Intent intent = CreateReportActivity.getActivivtyIntent(MainReportActivity.this, report)
                                .putExtra("position", position);
                        if (item.getItemId() == 0)
                            reportLauncher.launch(intent.putExtra("form_report_mode", true));
                        else if (item.getItemId() == 1)
                            reportLauncher.launch(intent);
                        else
                            new MaterialAlertDialogBuilder(MainReportActivity.this)
                                    .setMessage(R.string.report_template_delete_message)
                                    .setPositiveButton(R.string.delete, (dialog, which) -> reportViewModel.deleteReport(report))
                                    .setNegativeButton(R.string.no, null)
                                    .show();
                        // Returning true marks the click as handled.
                        return true;
                    });
                    popup.show();
                });
            }
        }
    }
}
