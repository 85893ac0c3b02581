/*
 * Holds the settings screen for a statistics report: a report type spinner, a calculation type
 * spinner, a radius field and a row that opens the stat object picker. Each choice is stored as a
 * string in a field map taken from the activity-scoped ReportViewModel for the STATS report type,
 * and that map is pushed to the report through setFields. When the view is created, earlier values
 * from the map are put back into the widgets. LiveData from the view model feeds the object list,
 * the assigned objects and the hint visibility. While the fragment is resumed, a checkParams
 * observer validates the radius and the object selection.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.app.rtt.viewer.databinding.StatFragmentLayoutBinding;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class StatFragment extends Fragment {

    private StatFragmentLayoutBinding binding;
    private AppCompatSpinner typeSpinner;
    private AppCompatSpinner calcSpinner;
    /**
     * Stays null until an adapter is built, so the type listener can tell whether a previous calc
     * position exists to carry over.
     */
    private ArrayAdapter<?> calcAdapter;
    private RelativeLayout statObjectLayout;
    private TextInputEditText radiusEdit;
    private TextView statCountText;
    private TextView hintText;

    private ReportViewModel reportViewModel;
    /**
     * Maps field keys to string values and is shared with the report through setFields, so every
     * put here becomes a report field.
     */
    private HashMap<String, Object> map;
    /**
     * Selected stat objects, read either from the JSON stored under stat_obj_assinged or from the
     * view model's assigned-objects LiveData.
     */
    private Set<String> assigned;
    /**
     * Collects the items of each accepted stat objects response; its size is the total shown after
     * the slash in the count text.
     */
    private List<StatObject> statObjectList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = StatFragmentLayoutBinding.inflate(inflater, container, false);
        typeSpinner = binding.typeSpinner;
        calcSpinner = binding.calcSpinner;
        statObjectLayout = binding.statObjectLayout;
        radiusEdit = binding.radiusEdit;
        statCountText = binding.statCount;
        hintText = binding.hintText;
        reportViewModel = new ViewModelProvider(requireActivity()).get(ReportViewModel.class);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(requireContext(), R.array.stat_report_types, com.lib.logger.R.layout.support_simple_spinner_dropdown_item);
        adapter.setDropDownViewResource(com.lib.logger.R.layout.support_simple_spinner_dropdown_item);
        typeSpinner.setAdapter(adapter);
        calcSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // With report type 0, the trackers button is shown and the object row is visible
                // only for calc position 0. For any other type, the object row is always visible
                // and the trackers button is hidden only for calc position 1. For example, type 1
                // with calc 1 gives a visible row and a hidden trackers button.
                if (typeSpinner.getSelectedItemPosition() == 0) {
                    reportViewModel.getHideTrackersButton().setValue(false);
                    if (position == 0) {
                        statObjectLayout.setVisibility(View.VISIBLE);
                    } else
                        statObjectLayout.setVisibility( View.GONE);
                } else {
                    if (position == 1) {
                        statObjectLayout.setVisibility(View.VISIBLE);
                        reportViewModel.getHideTrackersButton().setValue(true);
                    } else {
                        statObjectLayout.setVisibility( View.VISIBLE);
                        reportViewModel.getHideTrackersButton().setValue(false);
                    }
                }
                // Stored as a decimal string because the restore code reads it back with
                // Integer.parseInt.
                map.put("stat_calc_type", String.valueOf(position));
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The map is pushed to the report before the activity checks the tracker count, so
                // that check sees the newly selected report type.
                map.put("stat_report_type", String.valueOf(position));
                reportViewModel.getReport().setFields(map);

                CreateReportActivity activity = (CreateReportActivity) requireActivity();
                if (activity != null)
                    activity.checkTrackerCount(reportViewModel.getReport().getReportType());
                // Keeps the current calc position across the adapter swap below, since setting a
                // new adapter would otherwise lose the choice. On the first selection, calcAdapter
                // is null and the index starts at 0.
                int index = 0;
                if (calcAdapter != null)
                    index = calcSpinner.getSelectedItemPosition();
                // Report type 0 uses the plain calc list, and every other type uses the tracker
                // variant.
                if (position == 0) {
                    calcAdapter = ArrayAdapter.createFromResource(requireContext(), R.array.stat_report_calc_types, com.lib.logger.R.layout.support_simple_spinner_dropdown_item);
                    calcAdapter.setDropDownViewResource(com.lib.logger.R.layout.support_simple_spinner_dropdown_item);
                } else {
                    calcAdapter = ArrayAdapter.createFromResource(requireContext(), R.array.stat_report_calc_tracker_types, com.lib.logger.R.layout.support_simple_spinner_dropdown_item);
                    calcAdapter.setDropDownViewResource(com.lib.logger.R.layout.support_simple_spinner_dropdown_item);
                }
                calcSpinner.setAdapter(calcAdapter);
                calcSpinner.setSelection(index);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        radiusEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears the error set by the checkParams observer.
                binding.radiusLayout.setError("");
                binding.radiusLayout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = radiusEdit.getText().toString();
                if (!text.isEmpty()) {
                    // A leading dot gets a zero in front in the stored value only, so ".5" is
                    // saved as "0.5" while the field still shows ".5". Empty text is stored as an
                    // empty string.
                    if (text.toCharArray()[0] == '.') {
                        text = "0" + text;
                    }
                }
                map.put("stat_radius", text);
            }
        });

        map = reportViewModel.getFields(Report.getReportIntValue(Report.ReportType.STATS));
        if (map != null) {
            if (map.containsKey("stat_report_type"))
                typeSpinner.setSelection(Integer.parseInt((String) map.get("stat_report_type")));
            if (map.containsKey("stat_calc_type")) {
                if (typeSpinner.getSelectedItemPosition() == 0) {
                    // The adapter is built here from the restored type position so that the saved
                    // calc position can be applied right away.
                    calcAdapter = ArrayAdapter.createFromResource(requireContext(), R.array.stat_report_calc_types,  com.lib.logger.R.layout.support_simple_spinner_dropdown_item);
                    calcAdapter.setDropDownViewResource(com.lib.logger.R.layout.support_simple_spinner_dropdown_item);
                } else {
                    calcAdapter = ArrayAdapter.createFromResource(requireContext(), R.array.stat_report_calc_tracker_types,  com.lib.logger.R.layout.support_simple_spinner_dropdown_item);
                    calcAdapter.setDropDownViewResource(com.lib.logger.R.layout.support_simple_spinner_dropdown_item);
                }
                calcSpinner.setAdapter(calcAdapter);
                calcSpinner.setSelection(Integer.parseInt((String) map.get("stat_calc_type")));
            }

            if (map.containsKey("stat_radius"))
                radiusEdit.setText((String) map.get("stat_radius"));

            if (map.containsKey("stat_obj_assinged")) {
                String data = (String) map.get("stat_obj_assinged");
                if (data != null && !data.isEmpty()) {
                    // Gson is given the raw Set type, so it builds the set from the JSON array
                    // using its default element types.
                    assigned = new Gson().fromJson(data, Set.class);
                    if (assigned != null) {
                        reportViewModel.setSelectedStatObjects(assigned);
                    }
                }
            }
            radiusEdit.setText((String) map.get("stat_radius"));
        }

        // The list is kept across view recreation because it lives in a field of the fragment, not
        // of the view.
        if (statObjectList == null)
            statObjectList = new ArrayList<>();

        reportViewModel.getStatObjectsData().observe(getViewLifecycleOwner(), response -> {
            // Only a response with result 1000 and a non-null list is used. Its items are appended
            // to statObjectList, and the count text uses the size of this response's list.
            if (response != null && response.getResult() == 1000 && response.getList() != null) {
                // The text has the form assigned/total, so 3 assigned out of 10 objects reads
                // "3/10". A null set counts as "0".
                statCountText.setText(new StringBuilder().append(assigned != null ? assigned.size() : "0").append("/").append(response.getList() != null ? response.getList().size() : "0").toString());
                statObjectList.addAll(response.getList());
            }
        });

        reportViewModel.getAssingedStatObjectsData().observe(getViewLifecycleOwner(), objects -> {
            if (objects != null) {
                // A null emission keeps the previous set but still refreshes the count and pushes
                // the map. A non-null set is stored back as JSON under the same key used for
                // restoring.
                assigned = objects;
                map.put("stat_obj_assinged", new Gson().toJson(assigned));
            }
            statCountText.setText(new StringBuilder().append(assigned != null ? assigned.size() : "0").append("/").append(statObjectList != null ? statObjectList.size() : "0").toString());
            reportViewModel.getReport().setFields(map);
        });

        statObjectLayout.setOnClickListener(v -> {
            // The host activity opens the object list and is expected to report the picks through
            // the assigned-objects LiveData.
            CreateReportActivity activity = (CreateReportActivity) requireActivity();
            if (activity != null)
                activity.showStatObjectsList();
        });

        // The value is read from the report's fields rather than from the local map, so assigned
        // matches what the report holds when the view is created.
        String data = (String) reportViewModel.getReport().getFields().get("stat_obj_assinged");
        if (data != null && !data.isEmpty())
            assigned = new Gson().fromJson(data, Set.class);

        // This sets the count before any LiveData emission. At that point statObjectList may still
        // be empty, which gives something like "2/0".
        statCountText.setText(new StringBuilder().append(assigned != null ? assigned.size() : "0").append("/")
                .append(statObjectList != null ? statObjectList.size() : "0").toString());

        reportViewModel.getShowCalcSpinnerHintData().observe(getViewLifecycleOwner(), aBoolean -> {
            if (aBoolean != null) {
                if (aBoolean)
                    hintText.setVisibility(View.VISIBLE);
                else
                    hintText.setVisibility(View.GONE);
            }
        });

        // The observer only covers later changes, so the current value is applied here directly.
        // The hint stays hidden when no value has been set.
        if (reportViewModel.getShowCalcSpinnerHintData().getValue() != null) {
            boolean val = reportViewModel.getShowCalcSpinnerHintData().getValue();
            if (val)
                hintText.setVisibility(View.VISIBLE);
            else
                hintText.setVisibility(View.GONE);
        } else
            hintText.setVisibility(View.GONE);

        return binding.getRoot();
    }


    /**
     * Runs when checkParams becomes true. An empty radius gets focus, the keyboard and a
     * required-field error. Otherwise, calc position 0 needs at least one assigned object, and a
     * dialog is shown if there is none.
     */
    Observer<Boolean> observer = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean checkFields) {
            if ((checkFields != null) && (checkFields)) {
                if (radiusEdit.getText().toString().isEmpty()) {
                    radiusEdit.requestFocus();
                    Commons.showKeyboard(requireActivity());
                    binding.radiusLayout.setError(getString(R.string.field_required));
                    binding.radiusLayout.setErrorEnabled(true);
                } else if (calcSpinner.getSelectedItemPosition() == 0) {
                    if (assigned == null || assigned.size() == 0) {
                        new MaterialAlertDialogBuilder(requireActivity())
                                .setTitle(R.string.error)
                                .setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
                                .setMessage(R.string.select_one_object)
                                .setPositiveButton(R.string.close, null)
                                .show();
                    }
                }
                // Reset to false in every checked case so that the same request is not handled
                // twice.
                reportViewModel.getCheckParams().setValue(false);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // The observer uses the activity as its lifecycle owner, so it stays registered until
        // onPause removes it. This limits validation to the time the fragment is resumed.
        reportViewModel.getCheckParams().observe(requireActivity(), observer);
    }

    @Override
    public void onPause() {
        super.onPause();
        reportViewModel.getCheckParams().removeObserver(observer);
    }
}
