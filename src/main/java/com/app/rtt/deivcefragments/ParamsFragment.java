/*
 * Shows a tracker's own parameters in a list and lets the user add, edit and delete them. The list
 * is hidden behind a deny layout unless the stored tariff is above 5 or a non-main monitoring
 * platform is set. onCreateView wires the views and buttons. onActivityCreated then gets
 * ParamsViewModel for the imei argument and observes its list, choosing the empty text, refresh
 * button and snackbar from getResult(). Adding and editing go through CreateParamActivity via the
 * result launcher, and deleting sends the shortened list through the view model and reports its
 * sendData code. The adapter reads paramList directly, so the observer refills that list before
 * notifying it.
 */
package com.app.rtt.deivcefragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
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
import androidx.lifecycle.ViewModelProviders;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.lib.customtools.CustomTools;
import com.lib.customtools.WebApi;

import java.util.ArrayList;

public class ParamsFragment extends Fragment {
    private final String Tag = "ParamsFragment";
    private View mView;
    private ParamsViewModel mViewModel;
    private ParamsAdapter adapter;
    /**
     * Backing list shared by the adapter and the observer; it is cleared and refilled on every
     * data change, so the adapter has to be notified after each change.
     */
    private ArrayList<ParamsViewModel.SelfParameter> paramList;
    private RecyclerView recyclerView;
    private RelativeLayout denyLayout, dataLayout;
    private Button tariffButton, refreshButton;
    private ImageView addButton, updateButton;
    private TextView noparamsText;
    private Tracker tracker;
    private String imei;
    private ProgressBar progressBar;
    /**
     * Tariff id read from the preferences key "tarid", with 4 as the default; only values above 5
     * unlock the parameter list.
     */
    private int userTariff = 4;
    /**
     * Set when a monitoring platform is stored and it is not the main domain; this unlocks the
     * list whatever the tariff.
     */
    private boolean isHosting = false;
    private SharedPreferences preferences;

    private int ADD_REQUEST = 1000;
    /**
     * Registered as a field initializer because result launchers must be registered before the
     * fragment is created. The add button and the card clicks both use it, and only a RESULT_OK
     * return shows the saved-data snackbar.
     */
    private final ActivityResultLauncher<Intent> AddRequestLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
        result -> {
        if(result.getResultCode() == Activity.RESULT_OK){
            showSnackBar();
        }
    });

    /**
     * Stores the imei in the arguments so it survives fragment re-creation. onCreateView reads it
     * back with getArguments(), so the fragment must be built through this method or be given
     * arguments some other way.
     */
    public static ParamsFragment newInstance(String imei) {
        Bundle args = new Bundle();
        args.putString("imei", imei);
        ParamsFragment fragment = new ParamsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.params_fragment, container, false);

        denyLayout = mView.findViewById(R.id.root_layout);
        dataLayout = mView.findViewById(R.id.data_layout);
        tariffButton = mView.findViewById(R.id.tarif_button);
        addButton = mView.findViewById(R.id.add_button);
        updateButton = mView.findViewById(com.lorvito.updater.R.id.update_button);
        recyclerView = mView.findViewById(R.id.rv_params);

        noparamsText = mView.findViewById(R.id.no_params_text);
        refreshButton = mView.findViewById(R.id.refresh_button);
        progressBar = mView.findViewById(com.lorvito.updater.R.id.progress);

        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        paramList = new ArrayList<>();
        imei = getArguments().getString("imei");
        userTariff = preferences.getInt("tarid", 4);
        String mp = WebApi.getMonitoringPlatform(requireContext(), "");
        // An empty platform string counts as the default, so only a non-empty platform outside the
        // main domain sets hosting.
        if(!mp.equals("") && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(requireContext(), ""))) isHosting = true;
        // Example: tariff 6 shows the data layout. The default tariff 4 without hosting shows the
        // deny layout, and onActivityCreated then returns before observing.
        if(userTariff > 5 || isHosting ){
            denyLayout.setVisibility(View.GONE);
            dataLayout.setVisibility(View.VISIBLE);
        } else {
            denyLayout.setVisibility(View.VISIBLE);
            dataLayout.setVisibility(View.GONE);
        }

        // mViewModel is only assigned in onActivityCreated, so these click handlers rely on that
        // having run before any click.
        refreshButton.setOnClickListener(view -> {
            if(progressBar != null)
                progressBar.setVisibility(View.VISIBLE);
            mViewModel.reload();
        });

        adapter = new ParamsAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        addButton.setOnClickListener(view -> {
            Intent intent = CreateParamActivity.newInstance(getActivity(), imei);
            AddRequestLauncher.launch(intent);
        });
        // Unlike the refresh button, this checks the network first and hides the snackbar. The
        // buffer-read snackbar's action triggers this button through callOnClick.
        updateButton.setOnClickListener(view -> {
            if(CustomTools.haveNetworkConnection(getContext(), Tag)){
                progressBar.setVisibility(View.VISIBLE);
                mViewModel.reload();
                Commons.hideSnackBar(mView);
            }else
                CustomTools.ShowToast(getContext(), getString(R.string.no_internet));
        });
        return mView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The factory passes the imei, so the model starts loading in its constructor when it is
        // first created. Later calls with the same fragment as owner return the existing model
        // without reloading.
        mViewModel = ViewModelProviders.of(this, new ParamsViewModel.ParamsViewModelFactory(getActivity().getApplication(), imei)).get(ParamsViewModel.class);
        if(getActivity() != null){
            // Both casts assume the host is TrackerEditActivity; the tariff button's listener and
            // the tracker both come from it.
            tariffButton.setOnClickListener(((TrackerEditActivity) getActivity()).getTarrifButtonClickListener());
            tracker = ((TrackerEditActivity) getActivity()).getTracker();
        }
        // Locked users get no observer and no progress bar, which matches the deny layout chosen
        // in onCreateView.
        if(userTariff <= 5 && !isHosting) return;
        progressBar.setVisibility(View.VISIBLE);

        // Observes with the fragment view's lifecycle owner, so the observer is removed when the
        // view is destroyed.
        mViewModel.getData().observe(getViewLifecycleOwner(), params -> {
            // Clearing first means an error or empty result leaves no stale rows on screen.
            paramList.clear();

            // An empty RESULT_OK is a 1000 answer without parameters; the refresh button is offered.
            if(mViewModel.getResult() == ParamsViewModel.RESULT_OK){
                if(params.size() != 0){
                    noparamsText.setVisibility(View.GONE);
                    refreshButton.setVisibility(View.GONE);
                    paramList.addAll(params);
                }else{
                    noparamsText.setVisibility(View.VISIBLE);
                    refreshButton.setVisibility(View.VISIBLE);
                    noparamsText.setText(getString(R.string.param_epsent_message));
                }
            }else if(mViewModel.getResult() == ParamsViewModel.RESULT_EMPTY){
                noparamsText.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.GONE);
                noparamsText.setText(getString(R.string.param_epsent_message));
            }else if(mViewModel.getResult() == ParamsViewModel.RESULT_ERROR || mViewModel.getResult() == ParamsViewModel.RESULT_NO_CONNECTION){
                noparamsText.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.VISIBLE);
                noparamsText.setText(getString(R.string.params_load_error) + " " + getString(R.string.no_internet));
            }else if(mViewModel.getResult() == ParamsViewModel.RESULT_BUFFER_READ){
                if(params.size() != 0){
                    noparamsText.setVisibility(View.GONE);
                    refreshButton.setVisibility(View.GONE);
                    paramList.addAll(params);
                }else{
                    noparamsText.setVisibility(View.VISIBLE);
                    refreshButton.setVisibility(View.GONE);
                    noparamsText.setText(getString(R.string.param_epsent_message));
                }
                Commons.showSnackBar(mView, getString(R.string.data_buffer_read), getString(R.string.objs_update_text), view -> updateButton.callOnClick());
            }

            // Runs for every result code, so the spinner started by refresh, update or
            // onActivityCreated stops whenever a list arrives.
            if(progressBar != null)
                progressBar.setVisibility(View.GONE);
            if(adapter != null)
                adapter.notifyDataSetChanged();
        });
    }

    /**
     * Rows are read by position from the fragment's paramList, so the count and contents follow
     * whatever the observer last put there.
     */
    private class ParamsAdapter extends RecyclerView.Adapter<ParamsAdapter.ViewHolder>{

        public class ViewHolder extends RecyclerView.ViewHolder{
            private TextView idText, nameText;
            private ImageView menuButton;
            private CardView cv;
            public ViewHolder(@NonNull View itemView) {
                super(itemView);

                idText = itemView.findViewById(R.id.id);
                nameText = itemView.findViewById(R.id.name);
                menuButton = itemView.findViewById(R.id.menu_button);
                cv = itemView.findViewById(R.id.param_card);

                // getAdapterPosition can return NO_POSITION while the layout changes, and the
                // check keeps that value from indexing paramList. A tap opens CreateParamActivity
                // in edit mode for that parameter.
                cv.setOnClickListener(view -> {
                    int pos = getAdapterPosition();
                    if(pos != RecyclerView.NO_POSITION){
                        Intent intent = CreateParamActivity.newInstance(getActivity(), paramList.get(pos), imei);
                        AddRequestLauncher.launch(intent);
                    }
                });

                // A one-item popup is built on each click; item id 0 is Delete, which the switch
                // below matches.
                menuButton.setOnClickListener(view -> {
                    PopupMenu popup = new PopupMenu(getActivity(), view);
                    final int pos = getAdapterPosition();

                    if(pos != RecyclerView.NO_POSITION){
                        MenuItem menuDelete = popup.getMenu().add(0, 0, 0, getString(R.string.delete));
                        Commons.setPopupImage(requireContext(), menuDelete, R.drawable.ic_delete_black_24dp, getResources().getColor(R.color.colorPrimaryGreen));

                        Commons.showPopupWithIcons(popup);

                        popup.setOnMenuItemClickListener(item -> {
                            switch (item.getItemId()){
                                case 0:
                                    MaterialAlertDialogBuilder deleteDialog = new MaterialAlertDialogBuilder(getActivity());
                                    deleteDialog.setTitle(getString(R.string.block_device_title));
                                    deleteDialog.setMessage(getString(R.string.param_del_message));
                                    deleteDialog.setPositiveButton(com.lorvito.updater.R.string.yes, (dialogInterface, i) -> {
                                        boolean isConnected = CustomTools.haveNetworkConnection(getContext(), Tag);
                                        if(isConnected) {
                                            // Removing earlier observers first stops repeated
                                            // deletes from stacking handlers that would each show
                                            // a toast. The owner is the fragment itself, not its
                                            // view lifecycle.
                                            mViewModel.getSendData().removeObservers(ParamsFragment.this);
                                            mViewModel.getSendData().observe(ParamsFragment.this, data -> {
                                                // Empty values are skipped, because the reset to ""
                                                // below triggers this observer again and a newly
                                                // attached observer receives the current value. "-1"
                                                // means no answer, and any code other than "1000"
                                                // counts as a rejection.
                                                if (data.length() != 0) {
                                                    if (data.equals("-1")) {
                                                        CustomTools.ShowToast(getContext(), getString(R.string.del_param_error));
                                                    } else {
                                                        boolean isSuccess = data.equals("1000");
                                                        if (!isSuccess)
                                                            CustomTools.ShowToast(getContext(), getString(R.string.del_param_error1));
                                                        else
                                                            showSnackBar();
                                                    }
                                                    mViewModel.getSendData().setValue("");
                                                }
                                            });
                                            progressBar.setVisibility(View.VISIBLE);
                                            // pos was captured when the menu opened; the view
                                            // model then removes by id from its own copy of the
                                            // list.
                                            mViewModel.deleteParameter(imei, paramList.get(pos));
                                        }else
                                            CustomTools.ShowToast(getContext(), getString(R.string.no_internet));
                                    });
                                    deleteDialog.setNegativeButton(R.string.no, (dialogInterface, i) -> {});
                                    deleteDialog.create().show();
                            }
                            return true;
                        });

                    }
                });
            }
        }

        @NonNull
        @Override
        public ParamsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.params_item_layout, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ParamsAdapter.ViewHolder holder, int position) {
            // The id is the JSON key assigned in parseParams, not a field of the parameter body.
            holder.idText.setText(paramList.get(position).getId());
            // An empty name falls back to a placeholder string.
            holder.nameText.setText(paramList.get(position).getName().length() != 0 ? paramList.get(position).getName() : getString(R.string.signalling_without_name));
        }

        @Override
        public int getItemCount() {
            return paramList.size();
        }
    }

    /**
     * The Handler binds to the calling thread's looper. Both callers, the launcher result callback
     * and the sendData observer, run on the main thread, and the snackbar appears 300 ms later.
     */
    private void showSnackBar(){
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Commons.showSnackBar(mView, getString(R.string.save_data_ok), getString(R.string.close), view -> Commons.hideSnackBar(mView));
            }
        }, 300);
    }
}
