/*
 * Edits the activity's working tracker through text fields and spinners, and keeps save and cancel
 * enabled only while it differs from the activity's loaded tracker in name, model, icon, phone,
 * friends, group or server. Each text change rewrites all three text values into the working
 * tracker, and each spinner selection writes its value through a small listener that then calls
 * setEnable. Models load on a background thread and fill the model spinner later. Saving sends
 * request 1 through the activity and on success copies the compared fields into the loaded
 * tracker; deleting runs DeleteTask and, on a 1000 answer, closes the activity with RESULT_OK.
 */
package com.app.rtt.deivcefragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.app.lgtlogin.Server;
import com.app.rtt.viewer.App_Application;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * The tracker editor's main page: name, model, icon, phone with the friends' numbers that get its
 * SMS, group and server. Edits go into the activity's tracker; saving goes through the activity
 * (saveData 1) and makes them the loaded values. The tracker can be deleted from here.
 */
public class TrackerMainFragment extends Fragment {

    /**
     * The icon spinner's items are the texts 0 to 9, so a spinner position equals the icon id.
     */
    private static final int ICON_COUNT = 10;
    private TrackerEditActivity activity;
    private TextInputEditText nameEdit, phoneEdit, friendsEdit;
    private AppCompatSpinner modelSpinner, iconSpinner, groupSpinner, serverSpinner;
    private Button saveButton, cancelButton;
    private ProgressBar progressBar;
    /**
     * Each entry holds a model id as text at index 0 and the model name at index 1; empty until
     * the background load delivers a list.
     */
    private ArrayList<String[]> models = new ArrayList<>();
    /**
     * Group ids in spinner order, so groupIds.get(position) is the id of the chosen item.
     */
    private final ArrayList<Integer> groupIds = new ArrayList<>();
    /**
     * Servers in the same order as the server spinner's names, so a position indexes both.
     */
    private final ArrayList<Server> servers = new ArrayList<>();
    /**
     * Non-null only while a delete request runs; onBack reads it.
     */
    private DeleteTask deleteTask;

    public static TrackerMainFragment newInstance(String imei) {
        Bundle bundle = new Bundle();
        bundle.putString("imei", imei);
        TrackerMainFragment fragment = new TrackerMainFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tracker_main_fragment_layout, container, false);
        activity = (TrackerEditActivity) requireActivity();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        Tracker tracker = activity.getTracker();
        nameEdit = view.findViewById(R.id.name_edit);
        phoneEdit = view.findViewById(R.id.phone_edit);
        friendsEdit = view.findViewById(R.id.friends_edit);
        modelSpinner = view.findViewById(R.id.model_spinner);
        iconSpinner = view.findViewById(R.id.icon_spinner);
        groupSpinner = view.findViewById(R.id.group_spinner);
        serverSpinner = view.findViewById(R.id.server_spinner);
        saveButton = view.findViewById(R.id.save_button);
        cancelButton = view.findViewById(com.lorvito.updater.R.id.cancel_button);
        progressBar = view.findViewById(com.lorvito.updater.R.id.progress);
        progressBar.setVisibility(View.GONE);

        ArrayList<String> icons = new ArrayList<>();
        for (int i = 0; i < ICON_COUNT; i++)
            icons.add(String.valueOf(i));
        iconSpinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, icons));

        // Groups are those of the own trackers; tariffs 4 and 5 of the main platform have none.
        LinkedHashMap<Integer, String> groups = new LinkedHashMap<>();
        groups.put(0, getString(R.string.device_default_group));
        try {
            // Only entries whose username equals the own-device label and whose group id is
            // nonzero add groups; an empty group name falls back to the id, e.g. group 7 shows as
            // 7.
            for (Commons.DeviceInfo info : Commons.ParseDevices(activity, preferences.getString("pref_devices_list", ""), false))
                if (info.GetUsername().equals(getString(R.string.mydevice)) && info.getGroupId() != 0)
                    groups.put(info.getGroupId(), info.getGroupName().length() != 0 ? info.getGroupName() : String.valueOf(info.getGroupId()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        groupIds.addAll(groups.keySet());
        groupSpinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, new ArrayList<>(groups.values())));
        // A missing tariff reads as 4, so without a stored tariff the group spinner is disabled
        // when no platform is set or the platform is the main domain.
        int tariff = preferences.getInt("tarid", 4);
        if ((tariff == 4 || tariff == 5) && (WebApi.getMonitoringPlatform(activity, "").equals("") ||
                WebApi.equalMainDomain(WebApi.getMonitoringPlatform(activity, ""))))
            groupSpinner.setEnabled(false);

        servers.addAll(App_Application.getInstance().getServers());
        ArrayList<String> serverNames = new ArrayList<>();
        for (Server server : servers)
            serverNames.add(server.getName());
        serverSpinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, serverNames));

        // Runs before the listeners below are attached, so filling the text fields here does not
        // trigger the watcher.
        showValues(tracker);

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any of the three fields rewrites all three values: name and phone trimmed,
                // friends split into separate numbers.
                tracker.setTrackName(nameEdit.getText().toString().trim());
                tracker.setPhone(phoneEdit.getText().toString().trim());
                tracker.setFriends(numbers(friendsEdit.getText().toString()));
                setEnable();
            }
        };
        nameEdit.addTextChangedListener(watcher);
        phoneEdit.addTextChangedListener(watcher);
        friendsEdit.addTextChangedListener(watcher);
        // Index 0 of the chosen entry is parsed as an int, so it must be integer text.
        modelSpinner.setOnItemSelectedListener(new Selection(position -> {
            tracker.setModel(models.get(position)[1]);
            tracker.setModelId(Integer.parseInt(models.get(position)[0]));
        }));
        // Position equals icon id, since the items are 0 to 9 in order.
        iconSpinner.setOnItemSelectedListener(new Selection(position -> tracker.setIconId(position)));
        groupSpinner.setOnItemSelectedListener(new Selection(position -> tracker.setParentId(groupIds.get(position))));
        serverSpinner.setOnItemSelectedListener(new Selection(position -> tracker.setServerId(servers.get(position).getServerId())));

        // Model loading runs off the main thread; the result is applied on the main thread only if
        // a list came back and the fragment is still added.
        new Thread(() -> {
            ArrayList<String[]> list = AddTrackerActivity.loadModels(activity.getApplicationContext());
            new Handler(Looper.getMainLooper()).post(() -> {
                if (list == null || !isAdded())
                    return;
                models = list;
                ArrayList<String> names = new ArrayList<>();
                int selected = -1;
                // selected becomes the index of the model whose name matches the loaded tracker's
                // model; with repeated names the last match wins, and with none the spinner keeps
                // its first item.
                for (String[] model : models) {
                    if (model[1].equals(activity.getLoadedTracker().getModel()))
                        selected = names.size();
                    names.add(model[1]);
                }
                modelSpinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, names));
                if (selected >= 0)
                    modelSpinner.setSelection(selected, false);
            });
        }).start();

        saveButton.setOnClickListener(v -> {
            // An empty name, already trimmed by the watcher, blocks the request and marks the
            // field.
            if (tracker.getTrackName().isEmpty()) {
                nameEdit.setError(getString(R.string.field_required));
                return;
            }
            // On code 0 the seven fields setEnable compares are copied into the loaded tracker, so
            // setEnable then finds no change and switches the buttons off; setFriends copies the
            // list, so later edits do not reach the loaded tracker, and modelId is not copied.
            activity.saveData(1, code -> {
                if (code == 0) {
                    Tracker loaded = activity.getLoadedTracker();
                    loaded.setTrackName(tracker.getTrackName());
                    loaded.setModel(tracker.getModel());
                    loaded.setIconId(tracker.getIconId());
                    loaded.setPhone(tracker.getPhone());
                    loaded.setFriends(tracker.getFriends());
                    loaded.setParentId(tracker.getParentId());
                    loaded.setServerId(tracker.getServerId());
                    setEnable();
                    CustomTools.ShowToast(getContext(), getString(R.string.save_data_ok));
                }
            });
        });
        // Resetting goes through the widgets: showValues sets the text fields, whose watcher
        // copies the loaded values into the working tracker and calls setEnable, and spinner
        // selections write their values through their listeners when the position changes.
        cancelButton.setOnClickListener(v -> {
            Tracker loaded = activity.getLoadedTracker();
            tracker.setModel(loaded.getModel());
            tracker.setModelId(0);
            showValues(loaded);
            for (int i = 0; i < models.size(); i++)
                if (models.get(i)[1].equals(loaded.getModel()))
                    modelSpinner.setSelection(i);
            CustomTools.ShowToast(getContext(), getString(R.string.clear_hint));
        });
        view.findViewById(R.id.delete_button).setOnClickListener(v -> new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.delete_tracker_title)
                .setMessage(R.string.delete_tracker_message)
                .setPositiveButton(com.lorvito.updater.R.string.yes, (dialog, which) -> {
                    // Without a network connection only a toast shows and no task starts.
                    if (!CustomTools.haveNetworkConnection(activity, "TrackerMain")) {
                        CustomTools.ShowToast(activity, getString(R.string.no_internet));
                        return;
                    }
                    deleteTask = new DeleteTask(activity, progressBar, tracker.getImei(), response -> {
                        progressBar.setVisibility(View.GONE);
                        // Clearing the task lets onBack leave the page again.
                        deleteTask = null;
                        // Success is judged by the answer containing 1000 anywhere; the empty text
                        // DeleteTask passes when no answer came counts as failure.
                        if (response.contains("1000")) {
                            CustomTools.ShowToast(activity, activity.getString(R.string.del_tacker_success));
                            // No data: the list reloads from the server, where the tracker is gone.
                            activity.setResult(android.app.Activity.RESULT_OK);
                            activity.finish();
                        } else {
                            CustomTools.ShowToast(activity, activity.getString(R.string.del_tacker_error));
                        }
                    });
                    deleteTask.start();
                })
                .setNegativeButton(R.string.no, null)
                .show());
        return view;
    }

    /**
     * Fills the widgets from the given tracker; the model spinner is not set here.
     */
    private void showValues(Tracker values) {
        nameEdit.setText(values.getTrackName());
        phoneEdit.setText(values.getPhone());
        friendsEdit.setText(String.join(",", values.getFriends()));
        // Clamps the icon into 0 to 9, e.g. 12 selects 9 and -1 selects 0.
        iconSpinner.setSelection(Math.max(0, Math.min(ICON_COUNT - 1, values.getIconId())));
        // An unknown group id gives indexOf -1, which becomes 0, the default group.
        groupSpinner.setSelection(Math.max(0, groupIds.indexOf(values.getParentId())));
        // A server id that matches none leaves the spinner where it was.
        for (int i = 0; i < servers.size(); i++)
            if (servers.get(i).getServerId() == values.getServerId())
                serverSpinner.setSelection(i);
    }

    /** Back leaves the page unless the tracker is being deleted. */
    public boolean onBack() {
        // false tells the caller to stay on the page while the delete request is running.
        return deleteTask == null;
    }

    /** Save and cancel are on, and the tab is marked, while a value differs from the loaded one. */
    private void setEnable() {
        Tracker tracker = activity.getTracker();
        Tracker loaded = activity.getLoadedTracker();
        // Only the model name is compared, not modelId.
        boolean changed = !tracker.getTrackName().equals(loaded.getTrackName()) || !tracker.getModel().equals(loaded.getModel())
                || tracker.getIconId() != loaded.getIconId() || !tracker.getPhone().equals(loaded.getPhone())
                || !tracker.getFriends().equals(loaded.getFriends()) || tracker.getParentId() != loaded.getParentId()
                || tracker.getServerId() != loaded.getServerId();
        saveButton.setEnabled(changed);
        cancelButton.setEnabled(changed);
        // Marks or clears tab 0 in the activity.
        activity.setUpdated(0, changed);
    }

    /**
     * Splits on commas, trims each part and drops empty ones, e.g. "123, ,456," gives 123 and 456.
     */
    private static List<String> numbers(String text) {
        ArrayList<String> list = new ArrayList<>();
        for (String number : Arrays.asList(text.split(",")))
            if (number.trim().length() != 0)
                list.add(number.trim());
        return list;
    }

    private interface OnSelect {
        void select(int position);
    }

    /**
     * Wraps one spinner's action so every selection also recomputes the buttons.
     */
    private class Selection implements AdapterView.OnItemSelectedListener {
        private final OnSelect onSelect;

        Selection(OnSelect onSelect) {
            this.onSelect = onSelect;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            onSelect.select(position);
            setEnable();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Deletes the tracker from the account on the server, then hands the answer ("" without one)
     * to the listener on the main thread. The progress bar shows meanwhile.
     */
    public static class DeleteTask extends Thread {
        private final Context context;
        private final ProgressBar progressBar;
        private final String imei;
        private final TrackerEditActivity.OnRequestComplete listener;

        public DeleteTask(Context context, ProgressBar progressBar, String imei, TrackerEditActivity.OnRequestComplete listener) {
            // Keeps the application context rather than the one passed in.
            this.context = context.getApplicationContext();
            this.progressBar = progressBar;
            this.imei = imei;
            this.listener = listener;
        }

        @Override
        public void run() {
            Handler handler = new Handler(Looper.getMainLooper());
            // The progress bar is changed through the main thread, since the rest of run executes
            // on this background thread.
            handler.post(() -> {
                if (progressBar != null)
                    progressBar.setVisibility(View.VISIBLE);
            });
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            Map<String, String> params = new HashMap<>();
            params.put("username", preferences.getString("pref_lgt_login", ""));
            params.put("passmd", CustomTools.getMD5String(preferences.getString("pref_lgt_passwd", "")));
            params.put("act", "tracker_delete");
            params.put("imei", imei);
            String answer = HttpTools.get_https_post_response(context, WebApi.getParamPhpPath(context), params);
            // A null answer becomes an empty string, so the listener never receives null.
            handler.post(() -> listener.onComplete(answer == null ? "" : answer));
        }
    }
}
