/*
 * Shows the user's stat objects in a list and lets them open one, add or edit one through
 * EditStatObjectActivity, or delete one or several. onCreate keeps only devices whose username
 * equals the mydevice string, builds the adapter with an empty data set and subscribes to the view
 * model LiveData for the list, the operators, the single-delete result and the multi-delete
 * result. A server result code of 1000 counts as success, and a successful edit or delete reloads
 * the list with loadStatObjects(1) when a network connection exists. The id field and
 * changeObserver work together to scroll once to an item preselected through the launching intent.
 */
package com.app.rtt.statobjects;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.deivcefragments.OperatorViewModel;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.databinding.StatObjectManageActvivityBinding;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.gson.Gson;
import com.lorvito.updater.R;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatObjectManageActivity extends AppCompatActivity {
    private final String Tag = this.getClass().getName();
    private StatObjectManageActvivityBinding binding;
    private Toolbar toolbar;
    private StatObjectsViewModel viewModel;
    private OperatorViewModel operatorViewModel;
    private SharedPreferences preferences;
    private ArrayList<Commons.DeviceInfo> devices;
    private StatObjectAdapter statObjectAdapter;

    /**
     * Registered as a field initializer, so it is in place before the activity is started, as
     * registerForActivityResult requires. Only a RESULT_OK return from the editor reloads the
     * list, and only when a network connection exists; a cancelled edit leaves the list as it is.
     */
    private ActivityResultLauncher<Intent> editLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result == null) return;
                if (result.getResultCode() == RESULT_OK) {
                    if (CustomTools.haveNetworkConnection(this, Tag)) {
                        binding.progressBar.setVisibility(View.VISIBLE);
                        viewModel.loadStatObjects(1);
                    }
                }
            }
    );

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale-adjusted context has to be wrapped in before super attaches it.
        // SplitCompat.installActivity then makes split-module code and resources reachable from
        // this activity.
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = StatObjectManageActvivityBinding.inflate(getLayoutInflater());
        Commons.initLocale(this);
        setContentView(binding.getRoot());
        Commons.EnableEgdeToEdgeforActivity(this, getWindow(), binding.getRoot());
        // The back callback reads statObjectAdapter only when back is pressed, so registering it
        // before the adapter exists is fine.
        setOnBackPressed();

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(v -> finish());

        viewModel = new ViewModelProvider(this).get(StatObjectsViewModel.class);
        operatorViewModel = new ViewModelProvider(this).get(OperatorViewModel.class);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The preselected id arrives as a string extra. For example, "42" becomes 42, while a
        // non-numeric value such as "abc" becomes 0. An id of 0 means no preselection.
        if (getIntent() != null && getIntent().getExtras()!= null) {
            String id = getIntent().getExtras().getString("selected_id", "");
            if (!id.isEmpty()) {
                try {
                    this.id = Integer.parseInt(id);
                } catch (NumberFormatException e) {
                    this.id = 0;
                }
            }
        }

        // If the stored device JSON fails to parse, devices stays null and the check below
        // replaces it with an empty list. The adapter therefore never receives null.
        try {
            devices = Commons.ParseDevices(this, preferences.getString("pref_devices_list", ""), false);
        } catch (JSONException e) {
            Logger.e(Tag, "", e, false);
        }

        if (devices == null) {
            devices = new ArrayList<>();
        }

        // Leave only my trackers
        for (int i = devices.size()-1; i >=0; i--) {
            // The loop runs backwards so that removing an element never shifts indices it still
            // has to visit. With three devices, removing index 2 and then index 1 leaves index 0
            // untouched.
            if (!devices.get(i).GetUsername().equals(getString(com.app.rtt.viewer.R.string.mydevice))) {
                Logger.v(Tag, "Remove not my tracker " + devices.get(i).GetDeviceName() , false);
                devices.remove(i);
            }
        }

        // The adapter starts with an empty StatObjectsData (0, 0, empty list). This lets onResume,
        // the delete handlers and changeObserver read its list before the first load finishes.
        statObjectAdapter =
                new StatObjectAdapter(this,
                        new StatObjectsViewModel.StatObjectsData(0, 0, new ArrayList<>()),
                        devices);

        binding.statObjectRv.setLayoutManager(new LinearLayoutManager(this));
        binding.statObjectRv.setAdapter(statObjectAdapter);

        // The observer is attached before any data arrives, so the first onChanged after a load
        // can find the preselected id.
        statObjectAdapter.registerAdapterDataObserver(changeObserver);

        if (id != 0) {
            statObjectAdapter.setSelected(id);
        }
        // On result 1000 with items, the list is sorted in place by StatObject's natural ordering
        // before the adapter gets it. Popup positions and changeObserver indices therefore refer
        // to the sorted order. An empty successful list shows the no-item layout with retry
        // hidden, and any other code opens the load error dialog. The progress bar is hidden in
        // every case, null data included.
        viewModel.getStatObjectsLiveData().observe(this, data -> {
            if (data != null) {
                if (data.getResult() == 1000) {
                    if (data.getStatObjects().size() != 0) {
                        toolbar.setTitle(getString(com.app.rtt.viewer.R.string.stat_object_title) + " (" + data.getStatObjects().size() + ")");
                        Collections.sort(data.getStatObjects());
                        statObjectAdapter.setStatObjectsData(data);
                        binding.noItemLayout.setVisibility(View.GONE);
                    } else {
                        statObjectAdapter.setStatObjectsData(data);
                        toolbar.setTitle(getString(com.app.rtt.viewer.R.string.stat_object_title));
                        binding.noItemLayout.setVisibility(View.VISIBLE);
                        binding.retryButton.setVisibility(View.GONE);
                        binding.noItemText.setText(com.app.rtt.viewer.R.string.statobj_no_item);
                    }
                } else {
                    showErrorDialog(data.getResult());
                }
            }
            binding.progressBar.setVisibility(View.GONE);
        });

        // Operators come from a separate server call and are handed to the adapter whenever they
        // arrive, independent of the stat object load.
        operatorViewModel.getOperatorsListData().observe(this, operators -> {
            if (operators != null) {
                statObjectAdapter.setOperators(operators);
            }
        });

        // The first load and the operator request both need a connection; the operator request
        // uses the stored login and password. Offline, the no-item layout appears with a visible
        // retry button and the no-internet text.
        if (CustomTools.haveNetworkConnection(this, Tag)) {
            binding.progressBar.setVisibility(View.VISIBLE);
            viewModel.loadStatObjects(1);
            operatorViewModel.getOperatorsFromServer(preferences.getString("pref_lgt_login", ""),
                    preferences.getString("pref_lgt_passwd", ""));
        } else {
            binding.progressBar.setVisibility(View.GONE);
            binding.noItemLayout.setVisibility(View.VISIBLE);
            binding.retryButton.setVisibility(View.VISIBLE);
            binding.noItemText.setText(com.app.rtt.viewer.R.string.load_data_no_internet);
        }

        // Retry does nothing at all while offline: no progress bar and no toast.
        binding.retryButton.setOnClickListener(v -> {
            if (CustomTools.haveNetworkConnection(this, Tag)) {
                binding.progressBar.setVisibility(View.VISIBLE);
                viewModel.loadStatObjects(1);
            }
        });

        // Handles the multi-delete result list. Each non-empty string is parsed as a JSON array
        // whose first object carries "result". successCount counts codes of 1000, and errorResult
        // keeps the last other code. Null or empty entries are skipped but still count in
        // results.size(). For example, ["[{\"result\":1000}]", ""] gives successCount 1 against
        // size 2, so the error dialog opens with errorResult 0. Selection mode is cleared first,
        // whatever the outcome.
        viewModel.getDeleteResultsData().observe(this, results -> {
            binding.progressBar.setVisibility(View.GONE);
            statObjectAdapter.resetSelectedMode();
            if (results != null) {
                int successCount = 0, errorResult = 0;
                for (String result : results) {
                    if ((result == null) || result.isEmpty()) continue;
                    Logger.v(Tag, "Delete stat object result: " + result, false);
                    try {
                        JSONArray arr = new JSONArray(result);
                        JSONObject obj = arr.getJSONObject(0);
                        int code = 0;
                        if (obj != null) {
                            code = obj.getInt("result");
                        }
                        if (code == 1000) {
                            successCount++;
                        } else {
                            errorResult = code;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The list is reloaded whether or not every delete succeeded, so rows that were
                // actually removed disappear.
                if (CustomTools.haveNetworkConnection(this, Tag)) {
                    binding.progressBar.setVisibility(View.VISIBLE);
                    viewModel.loadStatObjects(1);
                }
                if (successCount != (results.size())) {
                    showDeleteErrorDialog(errorResult);
                } else {
                    CustomTools.ShowToast(this, getString(com.app.rtt.viewer.R.string.ready_button));
                }
            }
        });

        // Deletion needs selection mode. Without it, only a warning that nothing is selected is
        // shown.
        binding.deleteButton.setOnClickListener(v -> {
            if (statObjectAdapter.isSelectedMode()) {
                new MaterialAlertDialogBuilder(this)
                        .setTitle(com.app.rtt.viewer.R.string.delete_stat_object_title)
                        .setMessage(getString(com.app.rtt.viewer.R.string.delete_stat_objects_message))
                        .setPositiveButton(R.string.yes, (dialog, which) -> {
                            if (CustomTools.haveNetworkConnection(this, Tag)) {
                                binding.progressBar.setVisibility(View.VISIBLE);
                                // Selected objects are collected by walking the adapter's list, so
                                // they keep the list's order. Objects whose id is not in the
                                // selected set are skipped.
                                Set<Long> ids = statObjectAdapter.getSelectedItems();
                                ArrayList<StatObjectsViewModel.StatObject> selectedStatObjects =
                                        new ArrayList<>();
                                for (StatObjectsViewModel.StatObject statObject : statObjectAdapter.getStatObjectsData().getStatObjects()) {
                                    // The selected ids are Long values, so the int id is widened
                                    // to long first. A boxed Integer would never equal a Long in
                                    // the set.
                                    if (ids.contains((long) statObject.getId())) {
                                        selectedStatObjects.add(statObject);
                                    }
                                }
                                viewModel.deleteStatObjects(selectedStatObjects);
                            } else {
                                CustomTools.ShowToast(this, getString(com.app.rtt.viewer.R.string.no_internet));
                            }
                        })
                        .setNegativeButton(com.app.rtt.viewer.R.string.no, null)
                        .show();
            } else {
                new MaterialAlertDialogBuilder(this)
                        .setTitle(com.app.rtt.viewer.R.string.delete_stat_object_title)
                        .setIcon(R.drawable.ic_warning_dialog_material)
                        .setMessage(getString(com.app.rtt.viewer.R.string.delete_falure_stat_object) + " "
                                + getString(com.app.rtt.viewer.R.string.no_items_selected))
                        .setPositiveButton(R.string.i_agree_button, null)
                        .show();
            }
        });

        // The update button reloads on demand, and while offline it shows a toast instead.
        binding.updateButton.setOnClickListener(v -> {
            if (CustomTools.haveNetworkConnection(this, Tag)) {
                binding.progressBar.setVisibility(View.VISIBLE);
                viewModel.loadStatObjects(1);
            } else {
                CustomTools.ShowToast(this, getString(com.app.rtt.viewer.R.string.no_internet));
            }
        });

        // position indexes the adapter's current sorted list. Menu item 0 returns the chosen
        // object as JSON under "show_stat_object" with RESULT_OK and closes the activity. Menu
        // item 1 asks for confirmation and deletes just that object, and its result arrives
        // through getDeleteResultData.
        statObjectAdapter.setOnPopupMenuItemClickListener((item, position) -> {
            Logger.v(Tag, "Popup menu item clicked. Position " + position, false);
            if (item.getItemId() == 0) {
                Intent result = new Intent();
                result.setPackage(getPackageName());
                result.putExtra("show_stat_object",
                        new Gson().toJson(statObjectAdapter.getStatObjectsData().getStatObjects().get(position)));
                setResult(RESULT_OK, result);
                finish();
            }
            if (item.getItemId() == 1) {
                new MaterialAlertDialogBuilder(this)
                        .setTitle(com.app.rtt.viewer.R.string.delete_stat_object_title)
                        .setMessage(getString(com.app.rtt.viewer.R.string.delete_stat_object_message,
                                statObjectAdapter.getStatObjectsData().getStatObjects().get(position).getName()))
                        .setPositiveButton(R.string.yes, (dialog, which) -> {
                            if (CustomTools.haveNetworkConnection(this, Tag)) {
                                binding.progressBar.setVisibility(View.VISIBLE);
                                viewModel.deleteStatObject(statObjectAdapter.getStatObjectsData().getStatObjects().get(position));
                            } else {
                                CustomTools.ShowToast(this, getString(com.app.rtt.viewer.R.string.no_internet));
                            }
                        })
                        .setNegativeButton(com.app.rtt.viewer.R.string.no, null)
                        .show();
            }
        });

        // Tapping a row opens the editor in edit mode with the object serialised by Gson. The
        // outcome comes back through editLauncher.
        statObjectAdapter.setListener((statObject, position) -> {
            Intent intent = new Intent(this, EditStatObjectActivity.class);
            intent.putExtra("edit_mode", true);
            intent.putExtra("stat_object", new Gson().toJson(statObject));
            editLauncher.launch(intent);
        });

        // Handles a single delete result. Code 1000 reloads the list (when online) and shows the
        // ready toast. Any other code opens the delete error dialog. A missing first element or a
        // missing "result" key throws JSONException, which is reported as code 0.
        viewModel.getDeleteResultData().observe(this, result -> {
            binding.progressBar.setVisibility(View.GONE);
            if ((result != null) && !result.isEmpty()) {
                Logger.v(Tag, "Delete stat object result: " + result, false);
                try {
                    JSONArray arr = new JSONArray(result);
                    JSONObject obj = arr.getJSONObject(0);
                    int code = 0;
                    if (obj != null) {
                        code = obj.getInt("result");
                    }
                    if (code == 1000) {
                         if (CustomTools.haveNetworkConnection(this, Tag)) {
                            binding.progressBar.setVisibility(View.VISIBLE);
                            viewModel.loadStatObjects(1);
                        }
                        CustomTools.ShowToast(this, getString(com.app.rtt.viewer.R.string.ready_button));
                    } else {
                        showDeleteErrorDialog(code);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showDeleteErrorDialog(0);
                }
            }
        });

        // Adding opens the same editor with edit_mode false and no stat_object extra.
        binding.addButton.setOnClickListener(v -> {
            Intent intent = new Intent(this, EditStatObjectActivity.class);
            intent.putExtra("edit_mode", false);
            editLauncher.launch(intent);
        });

        // The default result is RESULT_CANCELED. Only popup item 0 replaces it, so back, the
        // toolbar arrow or a dialog's close button return cancelled.
        setResult(RESULT_CANCELED);
    }

    /**
     * The title is rebuilt from whatever the adapter currently holds. For example, 5 objects give
     * "title (5)", while 0 objects give the bare title.
     */
    @Override
    protected void onResume() {
        super.onResume();
        int count = statObjectAdapter.getStatObjectsData().getStatObjects().size();
        if (count != 0) {
            toolbar.setTitle(getString(com.app.rtt.viewer.R.string.stat_object_title) + " (" + count + ")");
        } else {
            toolbar.setTitle(com.app.rtt.viewer.R.string.stat_object_title);
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must pick one of its two buttons. Retry reloads
     * the list rather than repeating the delete, and close ends the activity. The code is turned
     * into text by Commons.parseStatObjectScriptError.
     */
    private void showDeleteErrorDialog(int error) {
        new MaterialAlertDialogBuilder(this)
                .setTitle(com.app.rtt.viewer.R.string.error)
                .setIcon(R.drawable.ic_warning_dialog_material)
                .setMessage(getString(com.app.rtt.viewer.R.string.stat_object_delete_error,
                        Commons.parseStatObjectScriptError(this, error)))
                .setCancelable(false)
                .setPositiveButton(com.app.rtt.viewer.R.string.retry, (dialog, which) -> {
                    if (CustomTools.haveNetworkConnection(this, Tag)) {
                        binding.progressBar.setVisibility(View.VISIBLE);
                        viewModel.loadStatObjects(1);
                    } else {
                        CustomTools.ShowToast(this, getString(com.app.rtt.viewer.R.string.no_internet));
                    }
                })
                .setNegativeButton(com.app.rtt.viewer.R.string.close, (dialog, which) -> {
                    finish();
                })
                .show();
    }

    /**
     * Load failures use the same two choices: retry reloads if online, otherwise a toast appears;
     * close finishes the activity.
     */
    private void showErrorDialog(int error) {
        new MaterialAlertDialogBuilder(this)
                .setTitle(com.app.rtt.viewer.R.string.error)
                .setIcon(R.drawable.ic_warning_dialog_material)
                .setMessage(getString(com.app.rtt.viewer.R.string.stat_object_error,
                        Commons.parseStatObjectScriptError(this, error)))
                .setCancelable(false)
                .setPositiveButton(com.app.rtt.viewer.R.string.retry, (dialog, which) -> {
                    if (CustomTools.haveNetworkConnection(this, Tag)) {
                        binding.progressBar.setVisibility(View.VISIBLE);
                        viewModel.loadStatObjects(1);
                    } else {
                        CustomTools.ShowToast(this, getString(com.app.rtt.viewer.R.string.no_internet));
                    }
                })
                .setNegativeButton(com.app.rtt.viewer.R.string.close, (dialog, which) -> {
                    finish();
                })
                .show();
    }


    /**
     * Holds the preselected stat object id from the intent; 0 means nothing to select or scroll
     * to.
     */
    private int id = 0;
    /**
     * Only onChanged is overridden, so range notifications do not trigger it. After scrolling to
     * the first item whose id matches, the observer unregisters itself, so later reloads do not
     * jump back. If the id is not found, it stays registered and tries again on the next full
     * change.
     */
    private RecyclerView.AdapterDataObserver changeObserver = new  RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            if (id != 0) {
                for (int i=0; i < statObjectAdapter.getStatObjectsData().getStatObjects().size(); i++) {
                    if (statObjectAdapter.getStatObjectsData().getStatObjects().get(i).getId() == id) {
                        binding.statObjectRv.scrollToPosition(i);
                        statObjectAdapter.unregisterAdapterDataObserver(this);
                        return;
                    }
                }
            }
        }
    };

    /**
     * The first back press inside selection mode only leaves that mode; a later press finishes the
     * activity.
     */
    private void setOnBackPressed() {
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (statObjectAdapter.isSelectedMode()) {
                    statObjectAdapter.resetSelectedMode();
                    return;
                }
                finish();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }
}
