/*
 * Shows three odometers for one tracker, identified by the "imei" argument: each has an editable
 * current value and a list of events, and the section is offered only to higher tariffs or hosted
 * platforms. onCreateView binds the views and listeners and fills odmList with three zero
 * placeholders. onActivityCreated creates the view model and observes two streams: the loaded
 * odometer list, which refills odmList, the edit fields and the three adapters, and the result of
 * saving a value. The per-field snapshots odmBeforeText1..3 are shared by the focus listeners,
 * text watchers, cancel/save buttons and the save-result observer. Because mViewModel is only
 * assigned in onActivityCreated, every click handler that uses it relies on that call having run
 * first.
 */
package com.app.rtt.deivcefragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.lib.customtools.CustomTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.util.ArrayList;

/**
 * Create instances through newInstance so the "imei" argument that onCreateView reads is present.
 * The host activity must be a TrackerEditActivity, because onActivityCreated casts to it.
 */
public class OdometrFragment extends Fragment {

    private static final int ADD_REQUEST = 1000;

    private View mView;
    private RelativeLayout denyLayout;
    private RelativeLayout dataLayout;
    private Button tariffButton;
    private ImageView addButton;
    private RecyclerView recyclerView;
    /**
     * Read from the fragment arguments in onCreateView. It is passed to the view model factory, to
     * CreateOdmEventActivity and to deleteEvent.
     */
    private String imei;

    private RecyclerView odmRv1;
    private RecyclerView odmRv2;
    private RecyclerView odmRv3;
    private TextView odo1Text;
    private TextView odo2Text;
    private TextView odo3Text;
    private LinearLayout odo1Layout;
    private LinearLayout odo2Layout;
    private LinearLayout odo3Layout;
    private Button refreshButton;
    private ProgressBar progressBar;
    private Button c1Btn;
    private Button c2Btn;
    private Button c3Btn;
    private Button a1Btn;
    private Button a2Btn;
    private Button a3Btn;
    private RelativeLayout odm1BtnLayout;
    private RelativeLayout odm2BtnLayout;
    private RelativeLayout odm3BtnLayout;
    private TextInputEditText odm1Edit;
    private TextInputEditText odm2Edit;
    private TextInputEditText odm3Edit;

    private OdmAdapter adapter1;
    private OdmAdapter adapter2;
    private OdmAdapter adapter3;


    /**
     * Log tag, also passed to CustomTools.haveNetworkConnection.
     */
    private final String Tag = "OdometerFragment";
    /**
     * Odometers in display order. Indices 0, 1 and 2 are read without a size check, so whenever
     * the list is not empty it must hold at least three entries. It starts with three value-0
     * placeholders and is refilled with them after any load that leaves it empty.
     */
    private ArrayList<OdometrViewModel.Odometer> odmList;


    private SharedPreferences preferences;
    /**
     * Tariff id read from preferences key "tarid", defaulting to 4. A value of 5 or below blocks
     * the data unless isHosting is true.
     */
    private int userTariff = 4;
    private OdometrViewModel mViewModel;

    private ImageView updateButton;
    private Tracker tracker;
    /**
     * True when a monitoring platform is configured and it differs from the main domain. In that
     * case the tariff limit is ignored.
     */
    private boolean isHosting = false;

    /**
     * Shows the empty or error message in place of the data layout, together with refreshButton.
     */
    private TextView noparamsText;

    /**
     * Text of each odometer field at the moment it gained focus. It is reset to "" when focus is
     * lost with no edit pending. The text watchers compare against it to hide the save/cancel buttons, cancel restores
     * it, and a failed save puts it back.
     */
    private String odmBeforeText1 = "";
    private String odmBeforeText2 = "";
    private String odmBeforeText3 = "";


    /**
     * Event type that gets the odo_type_1 label in the adapter. Any other type, including
     * ODM_NOTIFY, gets odo_type_2.
     */
    public static final int ODM_EVENT = 1;
    public static final int ODM_NOTIFY = 2;

    /**
     * Registered as a field initializer so the registration happens before the fragment is
     * created, which the Activity Result API requires. Both adding and editing an event launch
     * through it. Only RESULT_OK is acted on, and only by showing the saved snackbar: the returned
     * data is ignored and no reload is started here.
     */
    private final ActivityResultLauncher<Intent> AddRequestLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {

                if (result.getResultCode() == Activity.RESULT_OK) {
                    showSnackBar();
                }
            });


    public OdometrFragment() {
        // Required empty public constructor
    }

    /**
     * The imei is stored in the arguments Bundle rather than a field, so it is still available
     * when the system recreates the fragment.
     */
    public static OdometrFragment newInstance(String imei) {
        Bundle bundle = new Bundle();
        bundle.putString("imei", imei);

        OdometrFragment fragment = new OdometrFragment();
        fragment.setArguments(bundle);
        return fragment;
    }


    /**
     * Binds views and installs listeners only. No data is requested here, because the view model
     * does not exist until onActivityCreated.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.odometr_fragment, container, false);
        denyLayout = mView.findViewById(R.id.root_layout);
        dataLayout = mView.findViewById(R.id.data_layout);
        tariffButton = mView.findViewById(R.id.tarif_button);
        addButton = mView.findViewById(R.id.add_button);
        updateButton = mView.findViewById(R.id.update_button);
        recyclerView = mView.findViewById(R.id.rv_params);

        noparamsText = mView.findViewById(R.id.no_params_text);
        refreshButton = mView.findViewById(R.id.refresh_button);
        progressBar = mView.findViewById(R.id.progress);


        odo1Text = mView.findViewById(R.id.odo1_text);
        odo2Text = mView.findViewById(R.id.odo2_text);
        odo3Text = mView.findViewById(R.id.odo3_text);
        odo1Layout = mView.findViewById(R.id.odo1_data_layout);
        odo2Layout = mView.findViewById(R.id.odo2_data_layout);
        odo3Layout = mView.findViewById(R.id.odo3_data_layout);
        odmRv1 = mView.findViewById(R.id.rv_odometr1);
        odmRv2 = mView.findViewById(R.id.rv_odometr2);
        odmRv3 = mView.findViewById(R.id.rv_odometr3);


        odm1Edit = mView.findViewById(R.id.current1_edit);
        odm2Edit = mView.findViewById(R.id.current2_edit);
        odm3Edit = mView.findViewById(R.id.current3_edit);

        odm1BtnLayout = mView.findViewById(R.id.odo1_curernt_buttons_layout);
        odm2BtnLayout = mView.findViewById(R.id.odo2_curernt_buttons_layout);
        odm3BtnLayout = mView.findViewById(R.id.odo3_curernt_buttons_layout);

        a1Btn = mView.findViewById(R.id.save1_current_button);
        c1Btn = mView.findViewById(R.id.cancel1_current_button);
        a2Btn = mView.findViewById(R.id.save2_current_button);
        c2Btn = mView.findViewById(R.id.cancel2_current_button);
        a3Btn = mView.findViewById(R.id.save3_current_button);
        c3Btn = mView.findViewById(R.id.cancel3_current_button);

        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Throws if the fragment was created without arguments, so newInstance is the required
        // entry point.
        imei = getArguments().getString("imei");
        userTariff = preferences.getInt("tarid", 4);

        // Placeholders give the adapters and the add button real entries before the first load
        // finishes.
        odmList = new ArrayList<>();
        odmList.add(new OdometrViewModel.Odometer(1, 0));
        odmList.add(new OdometrViewModel.Odometer(2, 0));
        odmList.add(new OdometrViewModel.Odometer(3, 0));

        // An empty platform string leaves isHosting false. A non-empty platform that is not the
        // main domain sets it to true.
        if (!WebApi.getMonitoringPlatform(requireContext(), "").equals("") && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(requireContext(), ""))) {

            isHosting = true;

        }
        // Example: tariff 4 on the main domain shows the deny layout, while tariff 6, or any
        // tariff on a hosted platform, shows the data. onActivityCreated uses the opposite
        // condition to decide whether to observe data at all.
        if (userTariff <= 5 && !isHosting) {
            denyLayout.setVisibility(View.VISIBLE);
            dataLayout.setVisibility(View.GONE);
        } else {
            denyLayout.setVisibility(View.GONE);
            dataLayout.setVisibility(View.VISIBLE);
        }

        // Calls reload without a network check, unlike updateButton. The observer hides the
        // progress bar again when the reload's result arrives.
        refreshButton.setOnClickListener(view -> {
            if (progressBar != null)
                progressBar.setVisibility(View.VISIBLE);
            mViewModel.reload();
        });

        addButton.setOnClickListener(view -> {
            // Passes the first odometer's current value, which is the placeholder 0 until data has
            // loaded.
            Intent intent = CreateOdmEventActivity.newInstance(getActivity(), imei, odmList.get(0).getValue());
            AddRequestLauncher.launch(intent);
        });


        // Reloads only when a connection exists, and hides any snackbar, such as the buffer-read
        // one that offers this same action.
        updateButton.setOnClickListener(view -> {

            if (CustomTools.haveNetworkConnection(getContext(), Tag)) {

                progressBar.setVisibility(View.VISIBLE);
                mViewModel.reload();
                Commons.hideSnackBar(mView);
            } else
                CustomTools.ShowToast(getContext(), getString(R.string.no_internet));

        });

        // One shared listener expands or collapses whichever of the three sections was tapped.
        odo1Text.setOnClickListener(listener);
        odo2Text.setOnClickListener(listener);
        odo3Text.setOnClickListener(listener);


        // Each adapter starts on the placeholder odometer's event list. The data observer swaps in
        // the loaded lists through setList.
        adapter1 = new OdmAdapter(odmList.get(0).getEvents());
        adapter2 = new OdmAdapter(odmList.get(1).getEvents());
        adapter3 = new OdmAdapter(odmList.get(2).getEvents());

        odmRv1.setLayoutManager(new LinearLayoutManager(getContext()));
        odmRv1.setAdapter(adapter1);

        odmRv2.setLayoutManager(new LinearLayoutManager(getContext()));
        odmRv2.setAdapter(adapter2);

        odmRv3.setLayoutManager(new LinearLayoutManager(getContext()));
        odmRv3.setAdapter(adapter3);


        // The snapshot is taken only while the buttons are hidden, so a pending edit keeps its
        // original baseline across focus changes. Example: the field shows "100", gains focus, and
        // the snapshot becomes "100". Typing "120" shows the buttons. Losing and regaining focus
        // leaves the snapshot at "100", because the buttons are visible.
        odm1Edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    if (odm1BtnLayout.getVisibility() != View.VISIBLE)
                        odmBeforeText1 = odm1Edit.getText().toString();
                } else if (odm1BtnLayout.getVisibility() != View.VISIBLE)
                    odmBeforeText1 = "";
            }
        });
        odm2Edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (odm2BtnLayout.getVisibility() != View.VISIBLE)
                        odmBeforeText2 = odm2Edit.getText().toString();
                } else if (odm2BtnLayout.getVisibility() != View.VISIBLE)
                    odmBeforeText2 = "";
            }
        });
        odm3Edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (odm3BtnLayout.getVisibility() != View.VISIBLE)
                        odmBeforeText3 = odm3Edit.getText().toString();
                } else if (odm3BtnLayout.getVisibility() != View.VISIBLE)
                    odmBeforeText3 = "";
            }
        });


        // Any change, including a programmatic setText, first shows the buttons. The buttons are
        // hidden again once the text equals the snapshot. Example: with snapshot "100", typing
        // "1000" and then deleting the last "0" hides them. With an empty snapshot, a programmatic
        // "12.0" leaves them shown, which is why the data observer hides them explicitly after
        // filling the fields.
        odm1Edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                odm1BtnLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().equals(odmBeforeText1))
                    odm1BtnLayout.setVisibility(View.GONE);
            }
        });
        odm1Edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves default IME handling in place. clearFocus also fires the
                // focus listener, which resets the snapshot to "" unless an edit is pending.
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    if (odm1Edit.getText().toString().equals(odmBeforeText1))
                        odm1BtnLayout.setVisibility(View.GONE);
                    odm1Edit.clearFocus();
                    return false;
                }
                return false;
            }
        });
        // Same snapshot comparison as the first field, using odmBeforeText2 and odm2BtnLayout.
        odm2Edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                odm2BtnLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().equals(odmBeforeText2))
                    odm2BtnLayout.setVisibility(View.GONE);

            }
        });
        // Same Done handling as the first field.
        odm2Edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    if (odm2Edit.getText().toString().equals(odmBeforeText2))
                        odm2BtnLayout.setVisibility(View.GONE);

                    odm2Edit.clearFocus();
                    return false;
                }
                return false;
            }
        });
        // Same snapshot comparison as the first field, using odmBeforeText3 and odm3BtnLayout.
        odm3Edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                odm3BtnLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().equals(odmBeforeText3))
                    odm3BtnLayout.setVisibility(View.GONE);

            }
        });
        // Same Done handling as the first field.
        odm3Edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    if (odm3Edit.getText().toString().equals(odmBeforeText3))
                        odm3BtnLayout.setVisibility(View.GONE);
                    odm3Edit.clearFocus();
                    return false;
                }
                return false;
            }
        });


        // All six save/cancel buttons share valueListener, which dispatches on the view id.
        c1Btn.setOnClickListener(valueListener);
        c2Btn.setOnClickListener(valueListener);
        c3Btn.setOnClickListener(valueListener);
        a1Btn.setOnClickListener(valueListener);
        a2Btn.setOnClickListener(valueListener);
        a3Btn.setOnClickListener(valueListener);

        return mView;
    }

    /**
     * Cancel restores the snapshot; save sends the parsed value and waits for the getSetOdmData
     * observer. In the cancel cases, setText must run before the snapshot is cleared. The watcher
     * compares the restored text with the still-set snapshot and hides the buttons. If the
     * snapshot were cleared first, "100" would not equal "" and the buttons would stay visible.
     */
    View.OnClickListener valueListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            Commons.hideKeyboard(getActivity());

            switch (view.getId()) {
                case R.id.cancel1_current_button:
                    odm1BtnLayout.setVisibility(View.GONE);
                    odm1Edit.setText(odmBeforeText1);
                    odmBeforeText1 = "";
                    odm1Edit.clearFocus();
                    break;
                case R.id.cancel2_current_button:
                    odm2BtnLayout.setVisibility(View.GONE);
                    odm2Edit.setText(odmBeforeText2);

                    odmBeforeText2 = "";
                    odm2Edit.clearFocus();
                    break;
                case R.id.cancel3_current_button:
                    odm3BtnLayout.setVisibility(View.GONE);
                    odm3Edit.setText(odmBeforeText3);
                    odmBeforeText3 = "";
                    odm3Edit.clearFocus();
                    break;
                // The buttons are hidden before parsing and shown again on a parse failure. After
                // a successful send, the reply arrives in the getSetOdmData observer tagged "1".
                case R.id.save1_current_button:
                    if (CustomTools.haveNetworkConnection(getContext(), Tag)) {
                        odm1BtnLayout.setVisibility(View.GONE);
                        {
                            try {
                                // The local value is updated once the server confirms. Empty or
                                // non-numeric input throws here, so nothing is sent, the
                                // progress bar stays hidden and the buttons are shown again.
                                float value1 = Float.parseFloat(odm1Edit.getText().toString());
                                progressBar.setVisibility(View.VISIBLE);
                                mViewModel.setOdometerValue(1, value1);
                            } catch (NumberFormatException e) {
                                Logger.e(Tag, "Error of odometer1 value", false);
                                odm1BtnLayout.setVisibility(View.VISIBLE);
                                CustomTools.ShowToast(getContext(), getString(R.string.odo_value_set_error));

                            }
                        }
                    } else
                        CustomTools.ShowToast(getContext(), getString(R.string.no_internet));


                    break;
                // Same flow as the first save, with the reply tagged "2".
                case R.id.save2_current_button:
                    if (CustomTools.haveNetworkConnection(getContext(), Tag)) {
                        odm2BtnLayout.setVisibility(View.GONE);

                        try {
                            float value2 = Float.parseFloat(odm2Edit.getText().toString());
                            progressBar.setVisibility(View.VISIBLE);
                            mViewModel.setOdometerValue(2, value2);
                        } catch (NumberFormatException e) {
                            Logger.e(Tag, "Error of odometer2 value", false);
                            odm2BtnLayout.setVisibility(View.VISIBLE);
                            CustomTools.ShowToast(getContext(), getString(R.string.odo_value_set_error));

                        }

                    } else
                        CustomTools.ShowToast(getContext(), getString(R.string.no_internet));


                    break;


                // Same flow as the first save, with the reply tagged "3".
                case R.id.save3_current_button:
                    if (CustomTools.haveNetworkConnection(getContext(), Tag)) {
                        odm3BtnLayout.setVisibility(View.GONE);

                        try {
                            float value3 = Float.parseFloat(odm3Edit.getText().toString());
                            progressBar.setVisibility(View.VISIBLE);
                            mViewModel.setOdometerValue(3, value3);
                        } catch (NumberFormatException e) {
                            Logger.e(Tag, "Error of odometer3 value", false);
                            odm3BtnLayout.setVisibility(View.VISIBLE);
                            CustomTools.ShowToast(getContext(), getString(R.string.odo_value_set_error));

                        }

                    } else
                        CustomTools.ShowToast(getContext(), getString(R.string.no_internet));

                    break;
            }
        }


    };


    /**
     * Shows the save_data_ok snackbar 300 ms later on the current thread's looper. Its Close
     * action dismisses it. Used after an event activity returns RESULT_OK and after a successful
     * delete.
     */
    private void showSnackBar() {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Commons.showSnackBar(mView, getString(R.string.save_data_ok), getString(R.string.close), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Commons.hideSnackBar(mView);
                    }
                });
            }
        }, 300);

    }

    /**
     * The view model is scoped to this fragment and built by a factory that receives the
     * application and the imei. Observers are attached here, after onCreateView has bound every
     * view they touch.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mViewModel = ViewModelProviders.of(this,
                new OdometrViewModel.OdometrViewModelFactory(getActivity().getApplication(),
                        imei)).get(OdometrViewModel.class);


        // The casts require the host to be a TrackerEditActivity. The tariff button's action comes
        // from that activity.
        if (getActivity() != null) {
            tariffButton.setOnClickListener(((TrackerEditActivity) getActivity()).getTarrifButtonClickListener());
            tracker = ((TrackerEditActivity) getActivity()).getTracker();
        }

        // Complements the check in onCreateView: when the deny layout is shown, no observers are
        // attached and no data is displayed.
        if (userTariff > 5 || isHosting) {
            progressBar.setVisibility(View.VISIBLE);
            // The lifecycle owner is this fragment's view, so this observer is removed when the
            // view is destroyed.
            mViewModel.getData().observe(getViewLifecycleOwner(), new Observer<ArrayList<OdometrViewModel.Odometer>>() {
                @Override
                public void onChanged(ArrayList<OdometrViewModel.Odometer> odometers) {

                    // Cleared first, so branches that add nothing leave it empty until the
                    // placeholders are restored below.
                    odmList.clear();

                    // RESULT_OK with an empty list is shown as a load error with a no-internet
                    // hint.
                    if (mViewModel.getResult() == OdometrViewModel.RESULT_OK) {

                        if (odometers.size() == 0) {

                            noparamsText.setVisibility(View.VISIBLE);
                            refreshButton.setVisibility(View.VISIBLE);
                            dataLayout.setVisibility(View.GONE);
                            noparamsText.setText(getString(R.string.odo_load_error) + " " + getString(R.string.no_internet));


                        } else {

                            noparamsText.setVisibility(View.GONE);
                            refreshButton.setVisibility(View.GONE);
                            odmList.addAll(odometers);

                            dataLayout.setVisibility(View.VISIBLE);

                            // String.valueOf on the float value gives text such as "100.0" for 100
                            // or "1234.5" for 1234.5. Each setText fires the text watcher and
                            // shows the buttons, so the next three lines hide them.
                            odm1Edit.setText(String.valueOf(odmList.get(0).getValue()));
                            odm2Edit.setText(String.valueOf(odmList.get(1).getValue()));
                            odm3Edit.setText(String.valueOf(odmList.get(2).getValue()));
                            odm1BtnLayout.setVisibility(View.GONE);
                            odm2BtnLayout.setVisibility(View.GONE);
                            odm3BtnLayout.setVisibility(View.GONE);
                        }


                    } else if (mViewModel.getResult() == OdometrViewModel.RESULT_EMPTY) {
                        noparamsText.setVisibility(View.VISIBLE);
                        dataLayout.setVisibility(View.GONE);
                        refreshButton.setVisibility(View.VISIBLE);

                        noparamsText.setText(getString(R.string.odm_epsent_message));

                    } else if (mViewModel.getResult() == OdometrViewModel.RESULT_NO_CONNECTION) {

                        noparamsText.setVisibility(View.VISIBLE);
                        refreshButton.setVisibility(View.VISIBLE);
                        dataLayout.setVisibility(View.GONE);
                        noparamsText.setText(getString(R.string.odo_load_error) + " " + getString(R.string.no_internet));


                    } else if (mViewModel.getResult() == OdometrViewModel.RESULT_ERROR) {
                        noparamsText.setVisibility(View.VISIBLE);
                        refreshButton.setVisibility(View.VISIBLE);
                        dataLayout.setVisibility(View.GONE);
                        noparamsText.setText(getString(R.string.odo_load_error1));


                    } else if (mViewModel.getResult() == OdometrViewModel.RESULT_BUFFER_READ) {

                        if (odometers.size() == 0) {

                            noparamsText.setVisibility(View.VISIBLE);
                            dataLayout.setVisibility(View.GONE);
                            refreshButton.setVisibility(View.VISIBLE);
                            noparamsText.setText(getString(R.string.odm_epsent_message));

                        } else {

                            noparamsText.setVisibility(View.GONE);
                            refreshButton.setVisibility(View.GONE);
                            odmList.addAll(odometers);

                            dataLayout.setVisibility(View.VISIBLE);
                            odm1Edit.setText(String.valueOf(odmList.get(0).getValue()));
                            odm2Edit.setText(String.valueOf(odmList.get(1).getValue()));
                            odm3Edit.setText(String.valueOf(odmList.get(2).getValue()));
                            odm1BtnLayout.setVisibility(View.GONE);
                            odm2BtnLayout.setVisibility(View.GONE);
                            odm3BtnLayout.setVisibility(View.GONE);

                        }
                        Commons.showSnackBar(mView, getString(R.string.data_buffer_read),
                                getString(R.string.objs_update_text), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        updateButton.callOnClick();
                                    }
                                });
                    }
                    // Runs for every result, including values that match none of the branches
                    // above.
                    if (progressBar != null)
                        progressBar.setVisibility(View.GONE);

                    // Example: after RESULT_ERROR the list is empty here, so three zero-valued
                    // odometers are added and the adapters receive their event lists instead of
                    // reading indices that do not exist.
                    if (odmList.size() == 0) {
                        odmList.add(new OdometrViewModel.Odometer(1, 0));
                        odmList.add(new OdometrViewModel.Odometer(2, 0));
                        odmList.add(new OdometrViewModel.Odometer(3, 0));
                    }


                    // The adapters hold list references, so each needs setList followed by a full
                    // notifyDataSetChanged to show the new events.
                    adapter1.setList(odmList.get(0).getEvents());
                    adapter1.notifyDataSetChanged();

                    adapter2.setList(odmList.get(1).getEvents());
                    adapter2.notifyDataSetChanged();

                    adapter3.setList(odmList.get(2).getEvents());
                    adapter3.notifyDataSetChanged();

                }
            });

            // The emitted string names the odometer that was saved, "1" to "3". On failure, the
            // field is reset to its snapshot, and the watcher then hides the buttons because the
            // text matches.
            mViewModel.getSetOdmData().observe(getViewLifecycleOwner(), new Observer<String>() {
                @Override
                public void onChanged(String s) {
                    if (mViewModel.getSetOdmResult() != OdometrViewModel.RESULT_OK) {
                        CustomTools.ShowToast(getContext(), getString(R.string.odo_value_set_error));
                        if (s.equals("1")) {
                            odm1Edit.setText(odmBeforeText1);
                            odm1Edit.clearFocus();
                        }
                        if (s.equals("2")) {
                            odm2Edit.setText(odmBeforeText2);
                            odm2Edit.clearFocus();
                        }
                        if (s.equals("3")) {
                            odm3Edit.setText(odmBeforeText3);
                            odm3Edit.clearFocus();
                        }
                    } else {
                        // On success, the locally stored value is parsed from the field's current
                        // text. The snapshot is cleared so the next focus takes a fresh baseline.
                        if (s.equals("1")) {
                            {
                                try {

                                    odmList.get(0).setValue(Float.parseFloat(odm1Edit.getText().toString()));
                                    odmBeforeText1 = "";
                                    odm1Edit.clearFocus();
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                        if (s.equals("2")) {
                            try {

                                odmList.get(1).setValue(Float.parseFloat(odm2Edit.getText().toString()));
                                odmBeforeText2 = "";
                                odm2Edit.clearFocus();
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }


                        }

                        if (s.equals("3")) {
                            try {

                                odmList.get(2).setValue(Float.parseFloat(odm3Edit.getText().toString()));
                                odmBeforeText3 = "";
                                odm3Edit.clearFocus();
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }

                        }

                    }
                    if (progressBar != null)
                        progressBar.setVisibility(View.GONE);

                }

            });

        }


    }

    /**
     * Shows one odometer's events. It keeps a reference to the given list rather than a copy, and
     * row count and content follow that list.
     */
    private class OdmAdapter extends RecyclerView.Adapter<OdmAdapter.ViewHolder> {


        private ArrayList<OdometrViewModel.EventOdm> list;

        public OdmAdapter(ArrayList<OdometrViewModel.EventOdm> list) {
            this.list = list;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View listItem = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.params_item_layout, viewGroup, false);
            return new ViewHolder(listItem);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {

            // The type decides the top label. The body combines date and event value on separate
            // lines, adding the description as a third line only when it is not blank after
            // trimming.
            viewHolder.idText.setText(list.get(i).getEventType() == ODM_EVENT ? getString(R.string.odo_type_1) : getString(R.string.odo_type_2));
            String s = list.get(i).getDate() + "\n" + list.get(i).getEventValue();
            String s1 = list.get(i).getDescrition().trim().length() != 0 ? s + "\n" + list.get(i).getDescrition() : s;
            viewHolder.nameText.setText(s1);
            viewHolder.icon.setImageResource(R.drawable.ic_event);


        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        public void setList(ArrayList<OdometrViewModel.EventOdm> list) {
            this.list = list;
        }

        /**
         * Tapping the card opens the event for editing. The menu button offers deletion after a
         * confirmation dialog.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            private TextView idText;
            private TextView nameText;
            private ImageView menuButton;
            private CardView cv;
            private ImageView icon;

            public ViewHolder(View itemView) {
                super(itemView);

                idText = itemView.findViewById(R.id.id);
                nameText = itemView.findViewById(R.id.name);
                menuButton = itemView.findViewById(R.id.menu_button);
                cv = itemView.findViewById(R.id.param_card);
                icon = itemView.findViewById(R.id.icon);


                // The NO_POSITION check skips taps on a row that is being removed or whose
                // position is not yet known after a data change.
                cv.setOnClickListener(view -> {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {

                        Intent intent = CreateOdmEventActivity.newInstance(getActivity(), list.get(position), imei);
                        AddRequestLauncher.launch(intent);

                    }
                });
                // The popup has a single item with id 0, which opens the delete confirmation.
                menuButton.setOnClickListener(view -> {

                    PopupMenu popup = new PopupMenu(getActivity(), view);

                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {

                        MenuItem item = popup.getMenu().add(Menu.NONE, 0, Menu.NONE, getString(R.string.delete));
                        Commons.setPopupImage(requireContext(), item, R.drawable.ic_delete_black_24dp,
                                getResources().getColor(R.color.colorPrimaryGreen));


                        Commons.showPopupWithIcons(popup);
                        popup.setOnMenuItemClickListener(item1 -> {

                            switch (item1.getItemId()) {
                                case 0:
                                    MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(getActivity());
                                    alertDialogBuilder.setTitle(getString(R.string.block_device_title));
                                    alertDialogBuilder.setMessage(getString(R.string.param_del_message));
                                    alertDialogBuilder.setPositiveButton(R.string.yes, (dialode, which) -> {

                                        if (CustomTools.haveNetworkConnection(getContext(), Tag)) {
                                            // Registered anew with the fragment as owner each time
                                            // a deletion is confirmed. "" is ignored, "-1" is a
                                            // delete error, "1000" is success, and any other value
                                            // gives the second error message.
                                            mViewModel.getEvent().removeObservers(OdometrFragment.this);
                                            // The owner is the fragment, not its view, so
                                            // removeObservers is needed to avoid stacking a
                                            // duplicate observer on each confirmation.
                                            mViewModel.getEvent().observe(OdometrFragment.this, s -> {
                                                if (s.length() != 0) {
                                                    if (s.equals("-1"))
                                                        CustomTools.ShowToast(getContext(), getString(R.string.del_param_error));
                                                    else {
                                                        if (s.equals("1000"))
                                                            showSnackBar();
                                                        else
                                                            CustomTools.ShowToast(getContext(), getString(R.string.del_param_error1));

                                                    }
                                                    // LiveData hands its latest value to each newly
                                                    // added observer. Resetting it to "" means the next
                                                    // confirmation's observer does not act on the
                                                    // previous result.
                                                    mViewModel.getEvent().setValue("");
                                                } // if s.length

                                            });

                                            progressBar.setVisibility(View.VISIBLE);
                                            // The event is taken at the position captured when the
                                            // menu button was tapped.
                                            mViewModel.deleteEvent(imei, list.get(position));


                                        } else
                                            CustomTools.ShowToast(getContext(), getString(R.string.no_internet));


                                    });

                                    alertDialogBuilder.setNegativeButton(R.string.no, (dialog, which) -> {

                                    });

                                    alertDialogBuilder.create().show();
                                    break;
                            }

                            return true;
                        });


                    }

                });
            }
        }

    }

    /**
     * Each header toggles its own section independently and swaps its arrow. Example: a collapsed
     * section one becomes visible with the up arrow, and a second tap hides it and shows the down
     * arrow.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (view.getId() == R.id.odo1_text) {

                if (odo1Layout.getVisibility() != View.VISIBLE) {
                    odo1Text.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_up, 0);
                    odo1Layout.setVisibility(View.VISIBLE);
                } else {
                    odo1Text.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down, 0);
                    odo1Layout.setVisibility(View.GONE);
                }

            }

            if (view.getId() == R.id.odo2_text) {

                if (odo2Layout.getVisibility() != View.VISIBLE) {
                    odo2Text.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_up, 0);
                    odo2Layout.setVisibility(View.VISIBLE);
                } else {
                    odo2Text.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down, 0);
                    odo2Layout.setVisibility(View.GONE);
                }
            }
            if (view.getId() == R.id.odo3_text) {

                if (odo3Layout.getVisibility() != View.VISIBLE) {
                    odo3Text.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_up, 0);
                    odo3Layout.setVisibility(View.VISIBLE);
                } else {
                    odo3Text.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down, 0);
                    odo3Layout.setVisibility(View.GONE);
                }
            }

        }
    };

}
