/*
 * Shows the parameter form for the oil report and keeps it in step with a map of fields shared
 * through the activity's ReportViewModel. The spinner picks one of two modes, and each mode has
 * its own pair of required text fields. On creation the view restores saved values from the map,
 * and afterwards every listener writes the user's edits back into it. Validation is driven from
 * outside: while the fragment is resumed it watches the view model's checkParams flag. When the
 * flag turns true, it marks the first empty required field and then resets the flag.
 */
package com.app.rtt.reports;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.app.rtt.viewer.databinding.OilReportFragmentLayoutBinding;
import com.google.android.material.textfield.TextInputEditText;

import java.util.HashMap;

public class OilReportFragment extends Fragment
{

    private View mView;
    private AppCompatSpinner oilTypeSpinner;
    private LinearLayoutCompat distanceLayout;
    private LinearLayoutCompat oilLayout;
    private TextInputEditText minOilEdit;
    private TextInputEditText maxOilEdit;
    private TextInputEditText minSpeedEdit;
    private AppCompatCheckBox lbsIgnoreCheck;
    private TextInputEditText inputEdit;
    private TextInputEditText inputChangeEdit;
    private ReportViewModel reportViewModel;
    private HashMap<String,Object> map;
    private OilReportFragmentLayoutBinding binding;

    /**
     * Acts only on a true value. In mode 0 it checks the min and then the max rate field, and in
     * any other mode it checks the input and then the change field. Only the first empty field of
     * the pair gets focus, the keyboard and a required error, so one check flags one field at a
     * time.
     */
    Observer<Boolean> observer = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean checkFields) {
            if(checkFields != null && checkFields) {
                if(oilTypeSpinner.getSelectedItemPosition() == 0){
                    if (minOilEdit.getText().toString().isEmpty()){
                        minOilEdit.requestFocus();
                        Commons.showKeyboard(requireActivity());
                        binding.minRateLayout.setError(getString(R.string.field_required));
                        binding.minRateLayout.setErrorEnabled(true);
                    }else if (maxOilEdit.getText().toString().isEmpty()){
                        maxOilEdit.requestFocus();
                        Commons.showKeyboard(requireActivity());
                        binding.maxRateLayout.setError(getString(R.string.field_required));
                        binding.maxRateLayout.setErrorEnabled(true);
                    }
                }else{
                    if (inputEdit.getText().toString().isEmpty()){
                        inputEdit.requestFocus();
                        Commons.showKeyboard(requireActivity());
                        binding.inputLayout.setError(getString(R.string.field_required));
                        binding.inputLayout.setErrorEnabled(true);
                    }else if(inputChangeEdit.getText().toString().isEmpty()){
                        inputChangeEdit.requestFocus();
                        Commons.showKeyboard(requireActivity());
                        binding.inputChangeLayout.setError(getString(R.string.field_required));
                        binding.inputChangeLayout.setErrorEnabled(true);
                    }
                }
                // Sets the flag back to false so that this observer does not fire again for the
                // same request, whether or not a field was found empty.
                reportViewModel.getCheckParams().setValue(false);
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Commons.initLocale(requireContext());
        binding = OilReportFragmentLayoutBinding.inflate(inflater,container,false);
        mView = binding.getRoot();

        // The view model is scoped to the activity, so the field map and the check flag are shared
        // with anything else that uses the same activity.
        reportViewModel = new ViewModelProvider(requireActivity()).get(ReportViewModel.class);

        oilTypeSpinner =binding.typeOilSpinner;
        distanceLayout = binding.distanceLayout;
        oilLayout = binding.oilLayout;
        minOilEdit = binding.minOilEdit;
        maxOilEdit = binding.maxOilEdit;
        minSpeedEdit = binding.speedEdit;
        lbsIgnoreCheck = binding.lbsIgnoreCheckbox;
        inputEdit = binding.inputEdit;
        inputChangeEdit = binding.changeEdit;

        // The text watchers and listeners below write their edits into this map. getFields creates
        // and keeps the map when there is none, so it is never null.
        map = reportViewModel.getFields(1);

        // The spinner entries come from the oil_report_types array, and their positions are the
        // mode numbers that the observer and the selection listener test.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(requireContext(),R.array.oil_report_types, com.lib.logger.R.layout.support_simple_spinner_dropdown_item);
        adapter.setDropDownViewResource(com.lib.logger.R.layout.support_simple_spinner_dropdown_item);
        oilTypeSpinner.setAdapter(adapter);

        if(map != null){
            if (map.containsKey("oil_report_type")){
                // The type is stored as a String (see the selection listener), so it is cast and
                // parsed back to an int. For example, "1" restores position 1, and the selection
                // listener then shows the oil layout for it.
                oilTypeSpinner.setSelection(Integer.parseInt((String) map.get("oil_report_type")));
            }
            if (map.containsKey("oil_ignore_lbs")){
                // The checkbox listener stores a Boolean under this key, so the cast matches what
                // was written.
                lbsIgnoreCheck.setChecked((Boolean) map.get("oil_ignore_lbs"));
            }
            if(map.containsKey("oil_min_rate")){
                // These setText calls run before any TextWatcher is attached, so restoring a value
                // neither writes back to the map nor clears an error.
                minOilEdit.setText(String.valueOf(map.get("oil_min_rate")));
            }
            if (map.containsKey("oil_max_rate")){
                maxOilEdit.setText(String.valueOf(map.get("oil_max_rate")));
            }
            if (map.containsKey("oil_min_speed")){
                minSpeedEdit.setText(String.valueOf(map.get("oil_min_speed")));
            }
            if(map.containsKey("oil_input_num")){
                inputEdit.setText(String.valueOf(map.get("oil_input_num")));
            }
            if (map.containsKey("oil_input_change_value")){
                inputChangeEdit.setText(String.valueOf(map.get("oil_input_change_value")));
            }
        }

        // Each required field's watcher clears that field's error as soon as the text changes. It
        // then stores the current text in the map, so the map always holds what is on screen.
        inputChangeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                binding.inputChangeLayout.setError("");
                binding.inputChangeLayout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {
                String val = inputChangeEdit.getText().toString();
                // A value that starts with a dot is stored with a leading zero: for example, ".5"
                // is saved as "0.5". The text in the field itself stays unchanged. Any other text,
                // including the empty string, is stored as typed.
                if(!val.isEmpty()) {
                    char isDot = val.toCharArray()[0];
                    if (isDot == '.') {
                        map.put("oil_input_change_value", "0" + val);
                    }else{
                        map.put("oil_input_change_value",val);
                    }
                }else{
                    map.put("oil_input_change_value",val);
                }
            }
        });

        oilTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 1 shows the oil layout and hides the distance layout. Every other
                // position does the reverse.
                if(position == 1){
                    distanceLayout.setVisibility(View.GONE);
                    oilLayout.setVisibility(View.VISIBLE);
                }else{
                    distanceLayout.setVisibility(View.VISIBLE);
                    oilLayout.setVisibility(View.GONE);
                }
                // The position is saved as a String, which matches the parseInt used when the
                // value is restored.
                map.put("oil_report_type",String.valueOf(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The checkbox state is stored as a Boolean, which is what the restore step casts back to.
        lbsIgnoreCheck.setOnCheckedChangeListener((buttonView, isChecked) -> map.put("oil_ignore_lbs",isChecked));

        minOilEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                binding.minRateLayout.setError("");
                binding.minRateLayout.setErrorEnabled(false);
            }
            @Override
            public void afterTextChanged(Editable s) {
                // The raw text is stored, even when empty. Unlike the change field, it gets no
                // leading-dot handling.
                map.put("oil_min_rate",minOilEdit.getText().toString());
            }
        });

        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                binding.inputLayout.setError("");
                binding.inputLayout.setErrorEnabled(false);
            }
            @Override
            public void afterTextChanged(Editable s) {
                map.put("oil_input_num",inputEdit.getText().toString());
            }
        });

        maxOilEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                binding.maxRateLayout.setError("");
                binding.maxRateLayout.setErrorEnabled(false);
            }
            @Override
            public void afterTextChanged(Editable s) {
                map.put("oil_max_rate",maxOilEdit.getText().toString());
            }
        });

        // The min speed field has no required check and no error state, so its watcher only
        // records the text.
        minSpeedEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                map.put("oil_min_speed",minSpeedEdit.getText().toString());
            }
        });



        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Observing is tied to onResume and onPause, and the activity is the lifecycle owner. This
        // keeps validation requests handled only while this fragment is in the foreground, with
        // the observer removed each time the fragment pauses.
        reportViewModel.getCheckParams().observe(requireActivity(), observer);
    }

    @Override
    public void onPause() {
        super.onPause();
        reportViewModel.getCheckParams().removeObserver(observer);
    }
}
