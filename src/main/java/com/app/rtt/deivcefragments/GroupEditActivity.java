/*
 * The stored device list is read from the preferences. Only own trackers that are free or already
 * in this group are kept, and the group's current trackers start checked. They are shown as a
 * checklist whose clicks edit the members list. save() checks the name, the selection and the
 * network, sends the name and member imeis from a worker thread, and on result 1000 hands the ids
 * back to the caller. Any other reply shows a toast and keeps the screen open. The lists devices
 * and members are shared by the adapter and save().
 */
package com.app.rtt.deivcefragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.lib.customtools.CustomTools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a group ("mode" 0) or edits one ("mode" 1, with its "id" and "name"): its name and which
 * of the own trackers belong to it. Offered are the group's trackers and those in no group. Returns
 * RESULT_OK with "oldid", "newid" (the server's id of a new group), "imei" (the members, comma
 * separated) and "name".
 */
public class GroupEditActivity extends AppCompatActivity {

    private final String Tag = "GroupEdit";
    /**
     * Taken from the "id" extra and 0 when that is missing; in the device list 0 marks a tracker
     * in no group.
     */
    private int groupId;
    /**
     * The offered trackers in the order of the stored list; adapter positions index straight into
     * it.
     */
    private final ArrayList<Commons.DeviceInfo> devices = new ArrayList<>();
    /**
     * The checked imeis; the checkbox listener removes before it adds, so an imei never appears
     * twice.
     */
    private final ArrayList<String> members = new ArrayList<>();
    private TextInputEditText nameEdit;
    private TextInputLayout nameLayout;
    private ProgressBar progressBar;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(Commons.ContextUtils.setLocale(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.group_edit_layout);

        int mode = getIntent().getIntExtra("mode", 0);
        groupId = getIntent().getIntExtra("id", 0);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getString(mode == 0 ? R.string.device_popup_create : R.string.device_popup_edit));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(v -> finish());

        nameEdit = findViewById(R.id.name_edit);
        nameLayout = findViewById(R.id.name_layout);
        progressBar = findViewById(R.id.progress);
        progressBar.setVisibility(View.GONE);
        if (mode == 1)
            nameEdit.setText(getIntent().getStringExtra("name"));

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // An empty or broken preference throws JSONException, which ends the loop and keeps
            // whatever was added so far; an empty result shows the no-item text.
            for (Commons.DeviceInfo info : Commons.ParseDevices(this, preferences.getString("pref_devices_list", ""), false))
                if (info.GetUsername().equals(getString(R.string.mydevice)) && (info.getGroupId() == groupId || info.getGroupId() == 0)) {
                    devices.add(info);
                    // For a new group nothing is pre-checked, even though the free trackers also
                    // have group 0.
                    if (groupId != 0 && info.getGroupId() == groupId)
                        members.add(info.getImei());
                }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TextView noItemText = findViewById(R.id.noitem_text);
        noItemText.setVisibility(devices.isEmpty() ? View.VISIBLE : View.GONE);
        RecyclerView recyclerView = findViewById(R.id.device_recycleview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new MemberAdapter());

        Button saveButton = findViewById(R.id.save_button);
        saveButton.setOnClickListener(v -> save());
    }

    private void save() {
        String name = nameEdit.getText().toString().trim();
        // The name is trimmed first, so a name of only spaces counts as empty.
        if (name.isEmpty()) {
            nameLayout.setError(getString(R.string.field_required));
            return;
        }
        if (members.isEmpty()) {
            CustomTools.ShowToast(this, getString(R.string.no_tracker_selected1));
            return;
        }
        if (!CustomTools.haveNetworkConnection(this, Tag)) {
            CustomTools.ShowToast(this, getString(R.string.device_group_no_internet));
            return;
        }
        // For example, members [A, B] are sent as "A,B".
        String imeiList = String.join(",", members);
        progressBar.setVisibility(View.VISIBLE);
        new Thread(() -> {
            // groupId is sent as it is, so a new group goes out with 0 and the reply may carry its
            // new "group_id".
            String answer = Commons.updateGroupDevices(getApplicationContext(), groupId, name, imeiList);
            new Handler(Looper.getMainLooper()).post(() -> {
                progressBar.setVisibility(View.GONE);
                try {
                    JSONObject object = new JSONArray(answer).getJSONObject(0);
                    if (object.getInt("result") == 1000) {
                        Intent intent = new Intent();
                        intent.putExtra("oldid", groupId);
                        // optInt falls back to groupId when the reply has no "group_id", so after
                        // an edit oldid and newid are equal.
                        intent.putExtra("newid", object.optInt("group_id", groupId));
                        intent.putExtra("imei", imeiList);
                        intent.putExtra("name", name);
                        setResult(RESULT_OK, intent);
                        finish();
                        return;
                    }
                } catch (JSONException | RuntimeException e) {
                    e.printStackTrace();
                }
                // This is reached both for a result other than 1000 and for a reply that could not
                // be parsed.
                CustomTools.ShowToast(this, getString(R.string.device_group_server_error));
            });
        }).start();
    }

    private class MemberAdapter extends RecyclerView.Adapter<MemberAdapter.ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.friend_item_layout, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            holder.nameText.setText(devices.get(position).GetDeviceName());
            // The check state is rebuilt from members on every bind, so a recycled row never keeps
            // another tracker's check.
            holder.checkBox.setChecked(members.contains(devices.get(position).getImei()));
        }

        @Override
        public int getItemCount() {
            return devices.size();
        }

        private class ViewHolder extends RecyclerView.ViewHolder {
            private final TextView nameText;
            private final CheckBox checkBox;

            ViewHolder(@NonNull View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.name_text);
                checkBox = itemView.findViewById(R.id.check_item);
                // A tap anywhere on the row is passed to the checkbox, whose own listener then
                // updates members.
                itemView.findViewById(R.id.tracker_recycle).setOnClickListener(v -> checkBox.performClick());
                checkBox.setOnClickListener(v -> {
                    // The position is read at click time because a holder is reused for other
                    // rows.
                    String imei = devices.get(getAdapterPosition()).getImei();
                    members.remove(imei);
                    if (checkBox.isChecked())
                        members.add(imei);
                });
            }
        }
    }
}
