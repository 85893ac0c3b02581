/*
 * Binds the parameter report controls to the PARAMS field map of the activity-scoped
 * ReportViewModel through ReportFields. The type spinner switches between the single parameter
 * block and the block of name fields. There is one name field per entry of the model's
 * getParamFields list, and each field writes back to that list on every edit. While resumed, the
 * fragment answers a true getCheckParams by marking one field with an error.
 */
package com.app.rtt.reports;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.app.rtt.viewer.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Settings of a parameter report. Type 0 watches one parameter: values outside (or inside) the
 * range from min to max that last at least the flapping time, and jumps larger than the
 * deviation. Type 1 lists the values of several parameters, whose names the model keeps.
 */
public class ParamReportFragment extends Fragment {

    private ReportViewModel reportViewModel;
    private HashMap<String, Object> map;
    private LinearLayout namesLayout;
    private View view;

    /**
     * Picks the field to mark by the current type: the first name field for type "1", else the
     * field name when its map value is empty, else the minimum value.
     */
    private final Observer<Boolean> observer = checkFields -> {
        if (checkFields != null && checkFields) {
            if ("1".equals(map.get("param_report_type")))
                ReportFields.error((TextInputEditText) namesLayout.getChildAt(0).findViewById(R.id.param_name_edit),
                        (TextInputLayout) namesLayout.getChildAt(0));
            else if (String.valueOf(map.get("param_field_name")).isEmpty())
                ReportFields.error(view.findViewById(R.id.field_name_edit), view.findViewById(R.id.field_name_layout));
            else
                ReportFields.error(view.findViewById(R.id.min_value_edit), view.findViewById(R.id.min_value_layout));
            // Cleared after marking, so the next onResume, which gets the current value on
            // re-observing, does not mark a field again.
            reportViewModel.getCheckParams().setValue(false);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.param_report_fragment_layout, container, false);
        reportViewModel = new ViewModelProvider(requireActivity()).get(ReportViewModel.class);
        map = reportViewModel.getFields(Report.getReportIntValue(Report.ReportType.PARAMS));
        View oneLayout = view.findViewById(R.id.one_param_layout);
        namesLayout = view.findViewById(R.id.param_names_layout);
        View severalLayout = view.findViewById(R.id.several_params_layout);
        ReportFields.spinner(view.findViewById(R.id.param_type_spinner), R.array.param_report_types, map, "param_report_type", () -> {
            boolean several = "1".equals(map.get("param_report_type"));
            oneLayout.setVisibility(several ? View.GONE : View.VISIBLE);
            severalLayout.setVisibility(several ? View.VISIBLE : View.GONE);
        });
        // edits, layouts and keys are matched by index. The loop runs over keys, so both id arrays
        // need as many entries.
        int[] edits = {R.id.field_name_edit, R.id.min_value_edit, R.id.max_value_edit, R.id.deviation_edit, R.id.flapping_edit};
        int[] layouts = {R.id.field_name_layout, R.id.min_value_layout, R.id.max_value_layout, R.id.deviation_layout, R.id.flapping_layout};
        String[] keys = {"param_field_name", "param_min_value", "param_max_value", "param_deviation", "param_flapping"};
        for (int i = 0; i < keys.length; i++)
            ReportFields.text(view.findViewById(edits[i]), view.findViewById(layouts[i]), map, keys[i]);
        ReportFields.check(view.findViewById(R.id.include_range_checkbox), map, "param_include_range");

        // The list lives in the model and so outlives the view. When the view is rebuilt, the list
        // is already filled and the stored JSON is not read again.
        ArrayList<String> names = reportViewModel.getParamFields();
        if (names.isEmpty()) {
            // The stored names are a JSON array of strings parsed with Gson, so ["temp","volt"]
            // gives two fields. A missing entry is skipped.
            if (map.get("param_report_name_list") != null)
                names.addAll(new Gson().<ArrayList<String>>fromJson((String) map.get("param_report_name_list"),
                        new TypeToken<ArrayList<String>>() {}.getType()));
            // At least one entry, and so one field, is kept, which the observer's getChildAt(0)
            // relies on.
            if (names.isEmpty())
                names.add("");
        }
        for (int i = 0; i < names.size(); i++)
            addNameField(inflater, i);
        view.findViewById(R.id.add_param_button).setOnClickListener(v -> {
            // The new field takes the last index: with two names the list grows to three and the
            // new field writes to index 2.
            names.add("");
            addNameField(inflater, names.size() - 1);
        });
        return view;
    }

    private void addNameField(LayoutInflater inflater, int index) {
        TextInputLayout layout = (TextInputLayout) inflater.inflate(R.layout.param_name_item_layout, namesLayout, false);
        TextInputEditText edit = layout.findViewById(R.id.param_name_edit);
        // The text is set before the watcher is attached, so filling the field does not run its
        // callbacks.
        edit.setText(reportViewModel.getParamFields().get(index));
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any error shown on this field goes away once the user types.
                layout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Writes to the fixed index captured when the field was made, keeping the model
                // list in step with the field.
                reportViewModel.getParamFields().set(index, s.toString());
            }
        });
        namesLayout.addView(layout);
    }

    @Override
    public void onResume() {
        super.onResume();
        reportViewModel.getCheckParams().observe(requireActivity(), observer);
    }

    @Override
    public void onPause() {
        super.onPause();
        reportViewModel.getCheckParams().removeObserver(observer);
    }
}
