package com.app.rtt.deivcefragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.app.rtt.payments.TariffChangeActivity;
import com.app.rtt.viewer.Activity_Main;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.textfield.TextInputLayout;
import com.lib.customtools.CustomTools;
import com.lib.customtools.WebApi;

import java.util.ArrayList;

/**
 * Remote configuration of a phone tracker app: the settings that the app last sent (command "Send
 * settings"), each in its own field, saved to the server for the app to take (command "Reload
 * settings"). A tab of the tracker editor (newInstance) and of the map's info card (no arguments:
 * the tracker is the "rtt_imei" preference). Needs a tariff above 5 or a hosting platform, else
 * the deny layout with the tariff button.
 */
public class RttConfFragment extends Fragment {
    private final String Tag = "RttConfFragment";
    private View mView;
    private LinearLayout confLayout;
    private TextView label;
    private ProgressBar progressBar;
    private Button saveButton;
    private String imei;
    private boolean allowed;
    private RttConfViewModel mViewModel;

    public static RttConfFragment newInstance(String imei) {
        Bundle arguments = new Bundle();
        arguments.putString("imei", imei);
        RttConfFragment fragment = new RttConfFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.rtt_conf_fragment, container, false);
        confLayout = mView.findViewById(R.id.conf_layout);
        label = mView.findViewById(R.id.label);
        progressBar = mView.findViewById(R.id.progress);
        saveButton = mView.findViewById(R.id.save_button);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
        imei = getArguments() != null ? getArguments().getString("imei") : preferences.getString("rtt_imei", "");
        String platform = WebApi.getMonitoringPlatform(requireContext(), "");
        allowed = preferences.getInt("tarid", 4) > 5 || (!platform.equals("") && !WebApi.equalMainDomain(platform));
        mView.findViewById(R.id.root_layout).setVisibility(allowed ? View.GONE : View.VISIBLE);
        mView.findViewById(R.id.data_layout).setVisibility(allowed ? View.VISIBLE : View.GONE);
        // The editor's button keeps its login checks; the info card shows this tab only to
        // accounts that pass them.
        mView.findViewById(R.id.tarif_button).setOnClickListener(getActivity() instanceof TrackerEditActivity
                ? ((TrackerEditActivity) getActivity()).getTarrifButtonClickListener()
                : view -> startActivity(new Intent(getContext(), TariffChangeActivity.class)));
        saveButton.setOnClickListener(view -> save());
        return mView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (requireActivity() instanceof Activity_Main)
            ((Activity_Main) requireActivity()).hideProgress();
        if (!allowed) return;
        // The shared model is kept while it is this tracker's, so the card's tab does not load
        // again each time it is attached.
        mViewModel = RttConfViewModel.getInstance();
        if (mViewModel == null || !mViewModel.getImei().equals(imei)) {
            mViewModel = new ViewModelProvider(this, new RttConfViewModel.RttConfViewModelFactory(requireActivity().getApplication(), imei)).get(RttConfViewModel.class);
            RttConfViewModel.setInstance(mViewModel);
        }
        progressBar.setVisibility(View.VISIBLE);
        mViewModel.getData().observe(getViewLifecycleOwner(), settings -> {
            progressBar.setVisibility(View.GONE);
            confLayout.removeAllViews();
            for (AvailableParamsFragment.Parameter setting : settings) {
                View item = getLayoutInflater().inflate(R.layout.paramslist_item_layout, confLayout, false);
                ((TextInputLayout) item.findViewById(R.id.text_layout)).setHint(setting.getName());
                EditText edit = item.findViewById(R.id.param_edit);
                edit.setText(setting.getValue());
                // The item shows parameters read-only elsewhere; here the value is edited.
                edit.setFocusableInTouchMode(true);
                item.findViewById(R.id.menu_button).setVisibility(View.GONE);
                confLayout.addView(item);
            }
            saveButton.setVisibility(settings.size() != 0 ? View.VISIBLE : View.GONE);
            label.setVisibility(settings.size() != 0 ? View.GONE : View.VISIBLE);
            label.setText(mViewModel.getResult() == RttConfViewModel.RESULT_EMPTY ? getString(R.string.rtt_conf_empty)
                    : getString(R.string.rtt_conf_load_error) + " " + getString(R.string.no_internet));
        });
        // "1000" saved, anything else refused; reset so that a later observer does not repeat it.
        mViewModel.getSendData().observe(getViewLifecycleOwner(), code -> {
            if (code.length() == 0) return;
            progressBar.setVisibility(View.GONE);
            if (code.equals("1000"))
                Commons.showSnackBar(mView, getString(R.string.save_data_ok), getString(R.string.close), v -> Commons.hideSnackBar(mView));
            else
                CustomTools.ShowToast(getContext(), getString(R.string.param_save_error));
            mViewModel.getSendData().setValue("");
        });
    }

    private void save() {
        if (!CustomTools.haveNetworkConnection(getContext(), Tag)) {
            CustomTools.ShowToast(getContext(), getString(R.string.no_internet));
            return;
        }
        ArrayList<AvailableParamsFragment.Parameter> settings = new ArrayList<>();
        for (int i = 0; i < confLayout.getChildCount(); i++) {
            View item = confLayout.getChildAt(i);
            settings.add(new AvailableParamsFragment.Parameter(
                    String.valueOf(((TextInputLayout) item.findViewById(R.id.text_layout)).getHint()),
                    ((EditText) item.findViewById(R.id.param_edit)).getText().toString()));
        }
        progressBar.setVisibility(View.VISIBLE);
        mViewModel.save(settings);
    }
}
