/*
 * Shows the event checkboxes of an events report and ties them to the EVENTS field map of the
 * activity-scoped ReportViewModel. Each checkbox is paired with the key at the same index in KEYS
 * and handed, with the map, to ReportFields.check. The block of phone tracker events follows
 * getIsRttTracker. While the fragment is resumed it answers a true getCheckParams with an alert.
 */
package com.app.rtt.reports;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;

import java.util.HashMap;

/**
 * Settings of an events report: which events of the trackers are listed. The events of the
 * phone tracker app are offered only while every chosen tracker is such an app.
 */
public class EventsReportFragment extends Fragment {

    /**
     * Paired by index with KEYS. The loop runs to CHECKS.length, so KEYS must hold at least as
     * many entries; both hold 14.
     */
    private static final int[] CHECKS = {R.id.enable_check, R.id.disable_check, R.id.start_check, R.id.stop_check,
            R.id.change_check, R.id.charge_check, R.id.accel_check, R.id.sos_check, R.id.settings_check,
            R.id.screen_check, R.id.inet_check, R.id.gps_check, R.id.gpslost_check, R.id.custom_check};
    private static final String[] KEYS = {"event_enable_tracker", "event_disable_tracker", "event_rtt_start",
            "event_rtt_stop", "event_rtt_work_change", "event_rtt_charge", "event_rtt_accel", "event_rtt_sos",
            "event_rtt_settings", "event_rtt_screen", "event_rtt_inet", "event_rtt_gps_turn", "event_rtt_gps_lost",
            "event_rtt_custom"};
    private ReportViewModel reportViewModel;

    /**
     * Setting the flag back to false stops the alert from showing again. LiveData hands its latest
     * value to each newly registered observer, and that happens on every onResume.
     */
    private final Observer<Boolean> observer = checkFields -> {
        if (checkFields != null && checkFields) {
            Commons.showAlertDialog(requireActivity(), getString(R.string.report_event_required));
            reportViewModel.getCheckParams().setValue(false);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.events_report_fragment_layout, container, false);
        reportViewModel = new ViewModelProvider(requireActivity()).get(ReportViewModel.class);
        HashMap<String, Object> map = reportViewModel.getFields(Report.getReportIntValue(Report.ReportType.EVENTS));
        for (int i = 0; i < CHECKS.length; i++)
            ReportFields.check(view.findViewById(CHECKS[i]), map, KEYS[i]);
        View rttLayout = view.findViewById(R.id.rtt_events_layout);
        // Only an explicit false hides the block. A null, before any value has been posted, leaves
        // it visible.
        reportViewModel.getIsRttTracker().observe(getViewLifecycleOwner(),
                isRtt -> rttLayout.setVisibility(Boolean.FALSE.equals(isRtt) ? View.GONE : View.VISIBLE));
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
