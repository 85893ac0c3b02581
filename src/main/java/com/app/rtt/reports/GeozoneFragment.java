/*
 * Binds the geofence report controls to the GEOZONE field map of the activity-scoped
 * ReportViewModel through ReportFields: five spinners, the time checkbox and four zone slot
 * checkboxes, each with its own map key. The form type spinner also gets a callback that shows the
 * zone slot block only while the map's geo_form_type equals "1". While resumed, the fragment
 * answers a true getCheckParams with an alert that a zone is required.
 */
package com.app.rtt.reports;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;

import java.util.HashMap;

/**
 * Settings of a geofence report: all zones of the trackers or the chosen zone slots 1 to 4,
 * entries, exits or both, a row per event or a total per zone, the time format, the sort order
 * and whether the time inside a zone is counted.
 */
public class GeozoneFragment extends Fragment {

    private ReportViewModel reportViewModel;

    /**
     * The flag goes back to false after the alert. Otherwise re-observing in the next onResume,
     * which delivers the current value, would show the alert again.
     */
    private final Observer<Boolean> observer = checkFields -> {
        if (checkFields != null && checkFields) {
            Commons.showAlertDialog(requireActivity(), getString(R.string.report_zone_required));
            reportViewModel.getCheckParams().setValue(false);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.geozone_fragment_layout, container, false);
        reportViewModel = new ViewModelProvider(requireActivity()).get(ReportViewModel.class);
        HashMap<String, Object> map = reportViewModel.getFields(Report.getReportIntValue(Report.ReportType.GEOZONE));
        View zones = view.findViewById(R.id.zones_layout);
        // Form type 1 reports on the chosen zone slots only.
        ReportFields.spinner(view.findViewById(R.id.form_type_spinner), R.array.geo_form_types, map, "geo_form_type",
                () -> zones.setVisibility("1".equals(map.get("geo_form_type")) ? View.VISIBLE : View.GONE));
        ReportFields.spinner(view.findViewById(R.id.event_type_spinner), R.array.geo_event_types, map, "geo_event_type", null);
        ReportFields.spinner(view.findViewById(R.id.zone_type_spinner), R.array.geo_zone_types, map, "geo_zone_type", null);
        ReportFields.spinner(view.findViewById(R.id.format_type_spinner), R.array.geo_format_types, map, "geo_format_type", null);
        ReportFields.spinner(view.findViewById(R.id.sort_type_spinner), R.array.geo_sort_types, map, "geo_sort_type", null);
        ReportFields.check(view.findViewById(R.id.time_calc_checkbox), map, "geo_time_calc");
        int[] checks = {R.id.zone_1_checkbox, R.id.zone_2_checkbox, R.id.zone_3_checkbox, R.id.zone_4_checkbox};
        // Slot keys are numbered from 1: index 0 gives geo_zone_1 and index 3 gives geo_zone_4.
        for (int i = 0; i < checks.length; i++)
            ReportFields.check(view.findViewById(checks[i]), map, "geo_zone_" + (i + 1));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The observer is registered with the activity as owner, so the registration outlives the
        // fragment's view. onPause removes it, leaving only a resumed fragment to answer.
        reportViewModel.getCheckParams().observe(requireActivity(), observer);
    }

    @Override
    public void onPause() {
        super.onPause();
        reportViewModel.getCheckParams().removeObserver(observer);
    }
}
