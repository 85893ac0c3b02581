/*
 * Shows and edits one tracker's settings: time and distance values, a speed coefficient, track
 * sorting, time display, retransmission server settings, a memo and two SIM entries. onCreateView
 * finds the device by the imei argument in the device list stored in preferences and fills the
 * fields from it. Listeners then write each edit into the activity's getTracker() object and call
 * setEnable, which compares it with getLoadedTracker() to colour changed fields and switch the
 * save and cancel buttons. Save sends the edits through the activity and, on success, copies them
 * into the loaded tracker so it becomes the new baseline; cancel copies the baseline back into the
 * fields.
 */
package com.app.rtt.deivcefragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.app.rtt.payments.TariffChangeActivity;
import com.app.rtt.settings.TarifParams;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.lib.customtools.CustomTools;
import com.lib.customtools.WebApi;

import java.util.ArrayList;

import org.json.JSONException;

public class TrackerSettingsFragment extends Fragment {
    /**
     * Passed as the tag to the network check in the disconnect dialog.
     */
    private final String Tag=getClass().getName();
    private static final int TARIF_REQUEST = 5000;
    protected SharedPreferences preferences;
    /**
     * Stays null if the stored JSON fails to parse, and then no fields are pre-filled.
     */
    private ArrayList<Commons.DeviceInfo> devices;
    private TextInputEditText rServerEdit,rPortEdit, rImeiEdit,distEdit,timeEdit,memoEdit,sim1NumEdit,sim2NumEdit,sim1DescEdit,sim2DescEdit;
    private AppCompatSpinner speedSpinner, sortSpinner,rProtocolSpinner,viewtimeSpinner;
    private Button saveButton, cancelButton, disconnectButton, changeTarifButton;
    private LinearLayout noretransLayout, retransLayout;
    private TextInputLayout portLayout;
    private View mView;
    private String imei = "";
    /**
     * The hosting activity owns both tracker objects used here: getTracker() receives every edit
     * and getLoadedTracker() holds the values to compare against and to restore. A null here makes
     * every listener skip its work.
     */
    private TrackerEditActivity activity;
    private ArrayList<String> speedList;
    /**
     * The stored entry whose imei matches the argument. It is only read, to fill the fields at
     * creation; edits never go into it.
     */
    private Commons.DeviceInfo tracker;

    /**
     * Registered as a field initialiser because a fragment must register result launchers before
     * it is created. The result itself is ignored: returning from the tariff screen only re-checks
     * which retransmission layout to show.
     */
    private final ActivityResultLauncher<Intent> TarifRequestLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                setTariffVisibility();
            });

    /**
     * The imei travels in the arguments bundle so it survives re-creation of the fragment;
     * onCreateView reads it back under the same "imei" key.
     */
    public static TrackerSettingsFragment newInstance(String imei){
        Bundle bundle = new Bundle();
        bundle.putString("imei", imei);
        TrackerSettingsFragment fragment = new TrackerSettingsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }
    /**
     * Builds the view and fills it before any listener is attached, so filling the fields does not
     * write back into the edited tracker or mark anything as changed. The order below is: parse
     * the device list, find the matching tracker, build the speed list, look up views, fill
     * fields, then attach listeners. It returns the inflated layout.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.tracker_settings_fragment_layout, container, false);
         preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        activity= (TrackerEditActivity) getActivity();
        Bundle arg = this.getArguments();
        if (arg != null) {
            imei = arg.getString("imei");
        }
        try {
            // The trailing true is passed straight to the parser. On JSONException the error is
            // only printed, devices stays null, and the fragment opens with empty fields.
            devices = Commons.ParseDevices(getContext(), preferences.getString("pref_devices_list",""), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The loop has no break, so if two entries share the imei, the last one wins. An imei with
        // no match leaves tracker null.
        if (devices != null && devices.size() != 0) {
         for (Commons.DeviceInfo device : devices) {
              if (device.getImei().equals(imei)) {
                   tracker = device;
               }
           }
        }
        // First entry means "no correction" (coefficient 1)
        speedList=new ArrayList<>();
        speedList.add(getString(R.string.not_corr_text));
        // These strings are matched against String.valueOf(float) when a stored coefficient is
        // shown, so each must be written exactly as Java prints that float. For example 3.6f
        // prints as "3.6", which matches the last entry.
        speedList.add("0.278");
        speedList.add("0.539");
        speedList.add("0.622");
        speedList.add("0.869");
        speedList.add("1.151");
        speedList.add("1.609");
        speedList.add("1.852");
        speedList.add("3.6");
        sim1NumEdit=mView.findViewById(R.id.sim1_num_edit);
        sim1DescEdit=mView.findViewById(R.id.sim1_desc_edit);
        sim2NumEdit=mView.findViewById(R.id.sim2_num_edit);
        sim2DescEdit=mView.findViewById(R.id.sim2_desc_edit);
        memoEdit=mView.findViewById(R.id.memo_edit);
        speedSpinner = mView.findViewById(R.id.speed_spinner);
        sortSpinner =mView.findViewById(R.id.sort_spinner);
        viewtimeSpinner =mView.findViewById(R.id.timedata_spinner);
        timeEdit=mView.findViewById(R.id.time_edit);
        distEdit=mView.findViewById(R.id.odometr_edit);
        saveButton=mView.findViewById(R.id.save_button);
        cancelButton=mView.findViewById(com.lorvito.updater.R.id.cancel_button);
        disconnectButton=mView.findViewById(R.id.disconnect_button);
        portLayout = mView.findViewById(R.id.rport_layout);
        rProtocolSpinner =mView.findViewById(R.id.rprotocol_spinner);
        rServerEdit=mView.findViewById(R.id.rserver_edit);
        rPortEdit=mView.findViewById(R.id.rport_edit);
        rImeiEdit=mView.findViewById(R.id.rimei_edit);
        retransLayout=mView.findViewById(R.id.retrans_layout);
        noretransLayout=mView.findViewById(R.id.no_retrans_layout);
        changeTarifButton=mView.findViewById(R.id.change_tarif_button);
        // Must come after both retransmission layouts are found, because it sets their visibility.
        setTariffVisibility();

            // Four checks must pass, in order, before the tariff screen opens. Login and password
            // both empty shows a toast. A login containing "*" shows one dialog. A non-zero
            // "apppass" value shows another. A monitoring platform that is set but is not the main
            // domain returns without any message.
            changeTarifButton.setOnClickListener(v -> {
                if(preferences.getString("pref_lgt_login","").equals("") && preferences.getString("pref_lgt_passwd","").equals("")){
                    CustomTools.ShowToast(requireContext(),getString(R.string.adddevice_answ_1003));
                    return;
                }
                if(!preferences.getString("pref_lgt_login","").equals("") && preferences.getString("pref_lgt_login","").contains("*")){
                    Commons.showAlertDialog(requireActivity(),getString(R.string.option_not_available));
                    return;
                }
                if(preferences.getInt("apppass",0)!=0){
                    Commons.showAlertDialog(requireActivity(),getString(R.string.option_not_available1));
                    return;
                }
                if(!WebApi.getMonitoringPlatform(requireContext(),"").equals("") && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(requireContext(),""))){
                    return;
                }
                Intent intent=new Intent(requireContext(), TariffChangeActivity.class);
                // Launched through the registered launcher so the layout visibility is refreshed
                // when the user comes back.
                TarifRequestLauncher.launch(intent);
            });
        String[] sortarr=getResources().getStringArray(R.array.sorttrack_type);
        String[] viewtimearr=getResources().getStringArray(R.array.viewtime_type);
        String[] protarr = getResources().getStringArray(R.array.retrans_protocols);
        // Spinner positions match list indexes. The listeners below turn positions back into
        // stored values, so reordering speedList or the string arrays changes what is saved.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, speedList);
        speedSpinner.setAdapter(adapter);
        ArrayAdapter<String> adapter1= new ArrayAdapter<String>(getContext(),android.R.layout.simple_spinner_dropdown_item,sortarr);
        sortSpinner.setAdapter(adapter1);
        ArrayAdapter<String> adapter2= new ArrayAdapter<String>(getContext(),android.R.layout.simple_spinner_dropdown_item,viewtimearr);
        viewtimeSpinner.setAdapter(adapter2);
        ArrayAdapter<String> adapter3= new ArrayAdapter<String>(getContext(),android.R.layout.simple_spinner_dropdown_item,protarr);
        rProtocolSpinner.setAdapter(adapter3);
        if(tracker!=null && tracker.isRetransEnable()){
            rServerEdit.setText(tracker.getrHost());
            rPortEdit.setText(tracker.getrPort());
            rImeiEdit.setText(tracker.getrImei());
        }

        // Fills every field from the stored entry. The retransmission host, port and imei are set
        // here whether or not retransmission is enabled, so they overwrite the block above.
        if (tracker!=null) {
            timeEdit.setText(String.valueOf(tracker.getkTime()));
            distEdit.setText(String.valueOf(tracker.getkDist()));
            rServerEdit.setText(tracker.getrHost());
            rPortEdit.setText(tracker.getrPort());
            rImeiEdit.setText(tracker.getrImei());
            // The disconnect button appears only when both host and port are non-empty. The same
            // rule is applied again after a successful save.
            if(tracker.getrHost().equals("") || tracker.getrPort().equals("")){
                disconnectButton.setVisibility(View.GONE);
            }
            else disconnectButton.setVisibility(View.VISIBLE);
            // A coefficient of exactly 1 selects the "no correction" entry. Any other value is
            // found by its string form: 1.609f becomes "1.609", which is index 6. A value with no
            // matching entry leaves the spinner where it was.
            float ks = tracker.getkSpeed();
            if (ks == 1) {
                speedSpinner.setSelection(0);
            } else {
                int k = 0;
                for (String s : speedList) {
                    if (s.equals(String.valueOf(ks))) {
                        speedSpinner.setSelection(k);
                        break;
                    }
                    k++;
                }
            }

            // Protocol code "3" is spinner position 1; "2" and any other code fall back to
            // position 0. The protocol listener maps the positions back the other way.
            switch(tracker.getrProtocol()){
                case "3":
                    rProtocolSpinner.setSelection(1);
                    break;
                case "2":
                default:
                    rProtocolSpinner.setSelection(0);
            }
            // Stored view-time values 1, 2 and 4 are positions 0, 1 and 2. Any other value leaves
            // the spinner unchanged.
            switch(tracker.getViewTime()){
                case 1:
                    viewtimeSpinner.setSelection(0);
                    break;
                case 2:
                    viewtimeSpinner.setSelection(1);
                    break;
                case 4:
                    viewtimeSpinner.setSelection(2);
                    break;
            }



            // The sort value is stored counting from 1 and the spinner counts from 0, so 1 becomes
            // position 0. The sort listener adds the 1 back.
            sortSpinner.setSelection(tracker.getSortTrack() - 1);
            memoEdit.setText(tracker.getMemo());
            sim1NumEdit.setText(tracker.getSim1Num());
            sim1DescEdit.setText(tracker.getSim1Desc());
            sim2NumEdit.setText(tracker.getSim2Num());
            sim2DescEdit.setText(tracker.getSim2Desc());

        }
        // After the user confirms, and only if a network connection exists, this clears the
        // retransmission settings and saves at once through the save button's handler.
        disconnectButton.setOnClickListener(v -> {
            new MaterialAlertDialogBuilder(requireActivity())
                    .setTitle(com.lorvito.updater.R.string.warning_title)
                    .setMessage(R.string.disconnect_warning)
                    .setPositiveButton(com.lorvito.updater.R.string.yes, (dialog, which) -> {
                        if(CustomTools.haveNetworkConnection(requireContext(),Tag)) {
                            rProtocolSpinner.setSelection(0);
                            // The protocol is written straight into the edited tracker instead of
                            // waiting for the spinner's selection listener. Spinner callbacks are
                            // not guaranteed to run before callOnClick below.
                            if (activity!=null) activity.getTracker().setrProtocol("2");
                            // Each setText runs its field's TextWatcher at once, so host, port and
                            // imei in the edited tracker are already empty when the save runs.
                            rServerEdit.setText("");
                            rPortEdit.setText("");
                            rImeiEdit.setText("");
                            // Runs the save handler on this thread. Because the port is now empty,
                            // the port range check is skipped.
                            saveButton.callOnClick();
                        }else{
                            CustomTools.ShowToast(requireContext(),getString(R.string.no_internet));
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();

        });
        // Each TextWatcher below follows the same pattern: in afterTextChanged it copies the
        // field's current text into the edited tracker, then calls setEnable to recolour the
        // fields and update the buttons.
        timeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty or non-numeric entry throws NumberFormatException. The tracker then
                // keeps its previous kTime, so clearing this field does not by itself count as a
                // change in setEnable.
                try {
                    if (activity!=null) {
                        activity.getTracker().setkTime(Float.parseFloat(timeEdit.getText().toString()));
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                setEnable();
            }
        });
        distEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // kDist is parsed as an int, so a decimal such as "12.5" is rejected and the
                // previous distance is kept.
                try {
                    if (activity!=null) {
                        activity.getTracker().setkDist(Integer.parseInt(distEdit.getText().toString()));
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                setEnable();
            }
        });
        rServerEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // String setters cannot throw NumberFormatException, so any text, including an
                // empty one, is stored as typed.
                try {
                    if (activity!=null) {
                        activity.getTracker().setrHost(rServerEdit.getText().toString());

                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                setEnable();
            }
        });
        rPortEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Any edit to the port removes the range error that the save handler shows.
                portLayout.setErrorEnabled(false);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    if (activity!=null) {
                        // The port is stored as text. It is range-checked only when save is
                        // pressed.
                        activity.getTracker().setrPort(rPortEdit.getText().toString());
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                setEnable();
            }
        });
        rImeiEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    if (activity!=null) {
                        activity.getTracker().setrImei(rImeiEdit.getText().toString());
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                setEnable();
            }
        });
        // Position 0 stores a coefficient of 1; any other position stores its list entry parsed as
        // a float. For example, position 8 stores 3.6f.
        speedSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (activity!=null) {
                    activity.getTracker().setkSpeed(position==0?1:Float.parseFloat(speedList.get(position)));
                }
                setEnable();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        viewtimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 stores 1, position 1 stores 2 and position 2 stores 4. Any other
                // position keeps the default of 1.
                int param=1;
                switch(position){
                    case 2:
                        param=4;
                        break;
                    case 1:
                        param=2;
                        break;
                    case 0:
                        param=1;
                }
                if (activity!=null) {
                    activity.getTracker().setViewTime(param);
                }
                setEnable();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (activity!=null) {
                    // Adds 1 to turn the 0-based spinner position back into the stored sort value.
                    activity.getTracker().setSortTrack(position + 1);
                }
                setEnable();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        rProtocolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner position to protocol code
                String tmp="";
                // Any position other than 0 or 1 stores an empty protocol code.
                switch(position){
                    case 1:
                        tmp="3";
                        break;
                    case 0:
                        tmp="2";
                }
                if (activity!=null) {
                    activity.getTracker().setrProtocol(tmp);
                }
                setEnable();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Copies the loaded tracker's values back into the edited tracker and the fields. Nothing
        // happens if either the activity or its loaded tracker is missing.
        cancelButton.setOnClickListener(v -> {
            if (activity!=null && activity.getLoadedTracker()!=null) {
                // As in the disconnect dialog, the protocol is set directly rather than left to
                // the spinner listener.
                activity.getTracker().setrProtocol(activity.getLoadedTracker().getrProtocol());
                switch(activity.getLoadedTracker().getrProtocol()){
                    case "3":
                        rProtocolSpinner.setSelection(1);
                        break;
                    case "2":
                    default:
                        rProtocolSpinner.setSelection(0);
                }
                // Each setText here runs that field's TextWatcher, which writes the restored value
                // into the edited tracker and calls setEnable. Once all fields are restored, no
                // field differs, and save and cancel become disabled.
                timeEdit.setText(String.valueOf(activity.getLoadedTracker().getkTime()));
                distEdit.setText(String.valueOf(activity.getLoadedTracker().getkDist()));
                rServerEdit.setText(activity.getLoadedTracker().getrHost());
                rPortEdit.setText(activity.getLoadedTracker().getrPort());
                rImeiEdit.setText(activity.getLoadedTracker().getrImei());
                memoEdit.setText(activity.getLoadedTracker().getMemo());
                sim1NumEdit.setText(activity.getLoadedTracker().getSim1Num());
                sim1DescEdit.setText(activity.getLoadedTracker().getSim1Desc());
                sim2NumEdit.setText(activity.getLoadedTracker().getSim2Num());
                sim2DescEdit.setText(activity.getLoadedTracker().getSim2Desc());
                // This uses the same lookup from coefficient to spinner position as the first fill
                // in onCreateView.
                float ks = activity.getLoadedTracker().getkSpeed();
                if (ks == 1) {
                    speedSpinner.setSelection(0);
                } else {
                    int k = 0;
                    for (String s : speedList) {
                        if (s.equals(String.valueOf(ks))) {
                            speedSpinner.setSelection(k);
                            break;
                        }
                        k++;
                    }
                }
                switch(activity.getLoadedTracker().getViewTime()){
                    case 1:
                        viewtimeSpinner.setSelection(0);
                        break;
                    case 2:
                        viewtimeSpinner.setSelection(1);
                        break;
                    case 4:
                        viewtimeSpinner.setSelection(2);
                        break;
                }
                sortSpinner.setSelection(activity.getLoadedTracker().getSortTrack() - 1);
                // Clears focus so no field keeps a cursor after the restore.
                if (activity.getWindow().getCurrentFocus()!=null) activity.getWindow().getCurrentFocus().clearFocus();
                CustomTools.ShowToast(getContext(), getString(R.string.clear_hint));
            }
        });
        memoEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    if (activity!=null) {
                        activity.getTracker().setMemo(memoEdit.getText().toString());
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                setEnable();
            }
        });
        sim1NumEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    if (activity!=null) {
                        activity.getTracker().setSim1Num(sim1NumEdit.getText().toString());
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                setEnable();

            }
        });
        sim1DescEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    if (activity!=null) {
                        activity.getTracker().setSim1Desc(sim1DescEdit.getText().toString());
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                setEnable();

            }
        });
        sim2NumEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    if (activity!=null) {
                        activity.getTracker().setSim2Num(sim2NumEdit.getText().toString());
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                setEnable();

            }
        });
        sim2DescEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    if (activity!=null) {
                        activity.getTracker().setSim2Desc(sim2DescEdit.getText().toString());
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                setEnable();

            }
        });
        // A non-empty port must parse to a whole number from 1000 to 49151 inclusive. For example,
        // 8080 passes, while 80 or 50000 shows the error and stops the save. If the text is not an
        // integer, the exception is only printed and the save goes ahead. An empty port skips the
        // check.
        saveButton.setOnClickListener(v -> {
            if(activity!=null) {
                if(rPortEdit.getText().toString().trim().length()!=0){
                        try{
                          int p= Integer.parseInt(rPortEdit.getText().toString());
                          if(p<1000 || p>49151) {
                              portLayout.setError(getString(R.string.port_value_error));
                              portLayout.setErrorEnabled(true);
                              return;
                          }

                        }catch(NumberFormatException e){
                            e.printStackTrace();
                        }
                }

                // The callback's code 0 is handled as success. Any other code changes nothing
                // here, so the edits stay marked as changed and can still be saved or cancelled.
                activity.saveData(2, code -> {
                    if(code ==0) {
                        // Copies every edited field into the loaded tracker so it becomes the new
                        // baseline. The setEnable call that follows then finds no differences and
                        // disables save and cancel.
                        activity.getLoadedTracker().setkTime(activity.getTracker().getkTime());
                        activity.getLoadedTracker().setkDist(activity.getTracker().getkDist());
                        activity.getLoadedTracker().setkSpeed(activity.getTracker().getkSpeed());
                        activity.getLoadedTracker().setSortTrack(activity.getTracker().getSortTrack());
                        activity.getLoadedTracker().setViewTime(activity.getTracker().getViewTime());
                        activity.getLoadedTracker().setrProtocol(activity.getTracker().getrProtocol());
                        activity.getLoadedTracker().setrHost(activity.getTracker().getrHost());
                        activity.getLoadedTracker().setrPort(activity.getTracker().getrPort());
                        activity.getLoadedTracker().setrImei(activity.getTracker().getrImei());
                        activity.getLoadedTracker().setMemo(activity.getTracker().getMemo());
                        activity.getLoadedTracker().setSim1Num(activity.getTracker().getSim1Num());
                        activity.getLoadedTracker().setSim1Desc(activity.getTracker().getSim1Desc());
                        activity.getLoadedTracker().setSim2Num(activity.getTracker().getSim2Num());
                        activity.getLoadedTracker().setSim2Desc(activity.getTracker().getSim2Desc());
                        setEnable();
                        // This uses the same rule as the first fill: the disconnect button shows
                        // only when both host and port are set.
                        if(activity.getTracker().getrHost().equals("") || activity.getTracker().getrPort().equals("")){
                            disconnectButton.setVisibility(View.GONE);
                        }
                        else {
                            disconnectButton.setVisibility(View.VISIBLE);
                            // When retransmission is set up with no imei, this device's own imei
                            // is filled in. Both trackers are updated before setText, so the
                            // watcher it triggers sees equal values and nothing is marked as
                            // changed.
                            if(activity.getTracker().getrImei().equals("")){
                                activity.getTracker().setrImei(imei);
                                activity.getLoadedTracker().setrImei(imei);
                                rImeiEdit.setText(imei);
                            }
                        }
                        CustomTools.ShowToast(getContext(), getString(R.string.save_data_ok));
                        // requireActivity throws if the fragment is no longer attached rather than
                        // returning null, so the null check below never takes effect.
                        Activity activity1 = requireActivity();
                        if (activity1 != null) {
                            if (activity1.getWindow() != null) {
                                if (activity1.getWindow().getCurrentFocus() != null) {
                                    activity1.getWindow().getCurrentFocus().clearFocus();
                                }
                            }
                        }
                    }
                });
            }
        });
        return mView;
    }

    /**
     * Shows the retransmission layout in two cases: a monitoring platform is set that is not the
     * main domain, or the stored tariff id is above 5. For example, tariff 6 shows it and tariff 5
     * shows the other layout. It runs at creation and again after the tariff screen returns.
     */
    private void setTariffVisibility() {
        TarifParams tParams = new TarifParams(requireContext());
        if((!WebApi.getMonitoringPlatform(requireContext(), "").equals("") && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(requireContext(), "")))
        ||tParams.getTarifId()>5){
            retransLayout.setVisibility(View.VISIBLE);
            noretransLayout.setVisibility(View.GONE);
        }
        else{
            retransLayout.setVisibility(View.GONE);
            noretransLayout.setVisibility(View.VISIBLE);
        }
    }

    // Highlights changed fields and enables save/cancel when anything differs from the loaded tracker
    private void setEnable(){
        // Compares each field of the edited tracker with the loaded one. Equal fields get the
        // normal text colour, and each difference gets the changed colour and sets flag. Strings
        // are compared with equals, the protocol ignoring case, and numbers with ==.
        if(activity!=null) {
            boolean flag=false;
            if(activity.getTracker().getrProtocol().equalsIgnoreCase(activity.getLoadedTracker().getrProtocol())){
                // A spinner's selected view is null until the spinner has been laid out, so its
                // colour is skipped then. The cast assumes the dropdown item layout's root view is
                // a TextView.
                if(rProtocolSpinner.getSelectedView()!=null){
                    ((TextView)rProtocolSpinner.getSelectedView()).setTextColor(getResources().getColor(R.color.color_text));
                }
            }
            else{
                if(rProtocolSpinner.getSelectedView()!=null){
                    ((TextView)rProtocolSpinner.getSelectedView()).setTextColor(getResources().getColor(R.color.colorChanged));
                }
                flag=true;
            }

            if(activity.getTracker().getrHost().equals(activity.getLoadedTracker().getrHost())){
                    rServerEdit.setTextColor(getResources().getColor(R.color.color_text));
            }
            else{
                    rServerEdit.setTextColor(getResources().getColor(R.color.colorChanged));
                    flag=true;

            }

            if(activity.getTracker().getrPort().equals(activity.getLoadedTracker().getrPort())){
                rPortEdit.setTextColor(getResources().getColor(R.color.color_text));
            }
            else{
                rPortEdit.setTextColor(getResources().getColor(R.color.colorChanged));
                flag=true;
            }

            if(activity.getTracker().getrImei().equals(activity.getLoadedTracker().getrImei())){
                rImeiEdit.setTextColor(getResources().getColor(R.color.color_text));
            }
            else{
                rImeiEdit.setTextColor(getResources().getColor(R.color.colorChanged));
                flag=true;
            }
            // Exact float comparison works here because both values come from the same parsing
            // path. A restored "5.0" parses back to the same float as the loaded value.
            if(activity.getTracker().getkTime()==activity.getLoadedTracker().getkTime()){
                timeEdit.setTextColor(getResources().getColor(R.color.color_text));
            }
            else{
                timeEdit.setTextColor(getResources().getColor(R.color.colorChanged));
                flag=true;
            }
            if(activity.getTracker().getkDist()==activity.getLoadedTracker().getkDist()){
                distEdit.setTextColor(getResources().getColor(R.color.color_text));
            }
            else{
                distEdit.setTextColor(getResources().getColor(R.color.colorChanged));
                flag=true;
            }
            if(activity.getTracker().getkSpeed()==activity.getLoadedTracker().getkSpeed()){
                if(speedSpinner.getSelectedView()!=null){
                    ((TextView)speedSpinner.getSelectedView()).setTextColor(getResources().getColor(R.color.color_text));
                }
            }
            else{
                if(speedSpinner.getSelectedView()!=null){
                    ((TextView)speedSpinner.getSelectedView()).setTextColor(getResources().getColor(R.color.colorChanged));
                }
                flag=true;
            }
            if(activity.getTracker().getSortTrack()==activity.getLoadedTracker().getSortTrack()){
                if(sortSpinner.getSelectedView()!=null){
                    ((TextView)sortSpinner.getSelectedView()).setTextColor(getResources().getColor(R.color.color_text));
                }
            }
            else{
                if(sortSpinner.getSelectedView()!=null){
                    ((TextView)sortSpinner.getSelectedView()).setTextColor(getResources().getColor(R.color.colorChanged));
                }
                flag=true;
            }
            if(activity.getTracker().getViewTime()==activity.getLoadedTracker().getViewTime()){
                if(viewtimeSpinner.getSelectedView()!=null){
                    ((TextView)viewtimeSpinner.getSelectedView()).setTextColor(getResources().getColor(R.color.color_text));
                }
            }
            else{
                if(viewtimeSpinner.getSelectedView()!=null){
                    ((TextView)viewtimeSpinner.getSelectedView()).setTextColor(getResources().getColor(R.color.colorChanged));
                }
                flag=true;
            }
            if(activity.getTracker().getMemo().equals(activity.getLoadedTracker().getMemo())){
                memoEdit.setTextColor(getResources().getColor(R.color.color_text));
            }
            else{
                memoEdit.setTextColor(getResources().getColor(R.color.colorChanged));
                flag=true;
            }
            if(activity.getTracker().getSim1Num().equals(activity.getLoadedTracker().getSim1Num())){
                sim1NumEdit.setTextColor(getResources().getColor(R.color.color_text));
            }
            else{
                sim1NumEdit.setTextColor(getResources().getColor(R.color.colorChanged));
                flag=true;
            }
            if(activity.getTracker().getSim1Desc().equals(activity.getLoadedTracker().getSim1Desc())){
                sim1DescEdit.setTextColor(getResources().getColor(R.color.color_text));
            }
            else{
                sim1DescEdit.setTextColor(getResources().getColor(R.color.colorChanged));
                flag=true;
            }
            if(activity.getTracker().getSim2Num().equals(activity.getLoadedTracker().getSim2Num())){
                sim2NumEdit.setTextColor(getResources().getColor(R.color.color_text));
            }
            else{
                sim2NumEdit.setTextColor(getResources().getColor(R.color.colorChanged));
                flag=true;
            }
            if(activity.getTracker().getSim2Desc().equals(activity.getLoadedTracker().getSim2Desc())){
                sim2DescEdit.setTextColor(getResources().getColor(R.color.color_text));
            }
            else{
                sim2DescEdit.setTextColor(getResources().getColor(R.color.colorChanged));
                flag=true;
            }
            // Save and cancel are enabled together whenever at least one field differs from the
            // loaded tracker.
            if(flag){
                saveButton.setEnabled(true);
                cancelButton.setEnabled(true);
            }
            else{
                saveButton.setEnabled(false);
                cancelButton.setEnabled(false);
            }
            // Reports the changed state to the activity; the 1 is passed through as given.
            activity.setUpdated(1,flag);
        }
    }

}
