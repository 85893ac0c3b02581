package com.app.rtt.reports;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.app.rtt.viewer.R;

import java.util.HashMap;

/**
 * Settings of a movement report: the speed under which the tracker counts as standing, and
 * whether positions from cell towers (LBS) are left out.
 */
public class MoveReportFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.move_report_fragment_layout, container, false);
        HashMap<String, Object> map = new ViewModelProvider(requireActivity()).get(ReportViewModel.class)
                .getFields(Report.getReportIntValue(Report.ReportType.MOVEMENT));
        ReportFields.text(view.findViewById(R.id.speed_edit), view.findViewById(R.id.speed_layout), map, "move_min_speed");
        ReportFields.check(view.findViewById(R.id.lbs_ignore_checkbox), map, "move_ignore_lbs");
        return view;
    }
}
