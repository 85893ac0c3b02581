package com.app.rtt.reports;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.app.rtt.viewer.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Settings of an engine hours report: the tracker parameter that tells the engine state, its
 * values with the engine on and off, or the value above which the engine counts as running.
 */
public class MotoFragment extends Fragment {

    private ReportViewModel reportViewModel;
    private TextInputEditText[] edits;
    private TextInputLayout[] layouts;

    /**
     * Marks the first field that the activity's check found missing: the parameter name, else the
     * empty engine value when no threshold is given.
     */
    private final Observer<Boolean> observer = checkFields -> {
        if (checkFields != null && checkFields) {
            for (int i = 0; i < 3; i++)
                if (edits[i].getText().toString().isEmpty() && (i == 0 || edits[3].getText().toString().isEmpty())) {
                    ReportFields.error(edits[i], layouts[i]);
                    break;
                }
            reportViewModel.getCheckParams().setValue(false);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.moto_fragment_layout, container, false);
        reportViewModel = new ViewModelProvider(requireActivity()).get(ReportViewModel.class);
        edits = new TextInputEditText[]{view.findViewById(R.id.moto_param_edit), view.findViewById(R.id.engine_on_edit),
                view.findViewById(R.id.engine_off_edit), view.findViewById(R.id.more_value_edit)};
        layouts = new TextInputLayout[]{view.findViewById(R.id.moto_param_layout), view.findViewById(R.id.engine_on_layout),
                view.findViewById(R.id.engine_off_layout), view.findViewById(R.id.more_value_layout)};
        String[] keys = {"moto_param_name", "moto_engine_on", "moto_engine_off", "moto_more_value"};
        for (int i = 0; i < keys.length; i++)
            ReportFields.text(edits[i], layouts[i], reportViewModel.getFields(Report.getReportIntValue(Report.ReportType.MOTO_HOURS)), keys[i]);
        return view;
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
