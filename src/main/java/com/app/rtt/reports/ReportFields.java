package com.app.rtt.reports;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.view.View;

import androidx.appcompat.widget.AppCompatSpinner;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;

/**
 * Ties the views of a report type's settings to its fields map: each view shows the stored value
 * and writes every change back, as OilReportFragment does by hand.
 */
final class ReportFields {

    private ReportFields() {
    }

    /**
     * Text is stored as typed; typing clears the field's required error.
     */
    static void text(TextInputEditText edit, TextInputLayout layout, HashMap<String, Object> map, String key) {
        if (map.get(key) != null)
            edit.setText(String.valueOf(map.get(key)));
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                layout.setError("");
                layout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {
                map.put(key, s.toString());
            }
        });
    }

    static void check(CompoundButton box, HashMap<String, Object> map, String key) {
        box.setChecked(Boolean.TRUE.equals(map.get(key)));
        box.setOnCheckedChangeListener((buttonView, isChecked) -> map.put(key, isChecked));
    }

    /**
     * The chosen position is stored as a string; the listener runs also for the first layout.
     */
    static void spinner(AppCompatSpinner spinner, int items, HashMap<String, Object> map, String key, Runnable onSelected) {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(spinner.getContext(), items,
                com.lib.logger.R.layout.support_simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        if (map.get(key) != null)
            spinner.setSelection(Integer.parseInt((String) map.get(key)));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                map.put(key, String.valueOf(position));
                if (onSelected != null)
                    onSelected.run();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    static void error(TextInputEditText edit, TextInputLayout layout) {
        edit.requestFocus();
        layout.setError(edit.getContext().getString(com.app.rtt.viewer.R.string.field_required));
        layout.setErrorEnabled(true);
    }
}
