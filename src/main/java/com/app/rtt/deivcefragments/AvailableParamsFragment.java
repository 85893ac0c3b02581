/*
 * Shows the parameters reported for one tracker as a list of name/value rows, with a popup menu on
 * each row. onCreateView builds the views and decides access: the list opens only for a tariff
 * above 5 or when the monitoring platform is a non-main domain, otherwise a deny layout with a
 * tariff button appears. onActivityCreated takes the tracker from the host TrackerEditActivity,
 * builds an AvailableParamsViewModel keyed by the tracker code and observes its data, copying each
 * successful result into paramList, which the adapter reads. Row menu actions copy a parameter
 * name or open other screens with that name and the imei.
 */
package com.app.rtt.deivcefragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.lib.customtools.CustomTools;
import com.lib.customtools.WebApi;

import java.util.ArrayList;

public class AvailableParamsFragment extends Fragment {
    /**
     * Read-only pair of a parameter's name and value; the adapter reads the fields directly.
     */
    public static class Parameter {

        private String name;
        private String value;

        public Parameter(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName(){return name;}

        public String getValue(){return value;}

    }

    private String imei;
    private RecyclerView recyclerView;
    private AvailableParamsViewModel mViewModel;
    private Tracker tracker;
    private ArrayList<Parameter> paramList;
    private ParamsAdapter adapter;
    private final String Tag = "AvailableParamsFragment";
    private SharedPreferences preferences;
    /**
     * Overwritten from preferences in onCreateView; 4 is only the fallback.
     */
    private int userTariff = 4;
    private ProgressBar progressBar;
    private View mView;
    private RelativeLayout dataLayout, denyLayout;
    private Button tariffButton, refreshButton;
    private TextView noparamsText;
    /**
     * Set when the monitoring platform is not the main domain; such hosts see the list whatever
     * the tariff.
     */
    private boolean isHosting = false;

    /**
     * Stores the imei in the argument bundle, which the fragment framework keeps when it recreates
     * the fragment.
     */
    public static AvailableParamsFragment newInstance(String imei) {
        AvailableParamsFragment f = new AvailableParamsFragment();
        // Supply imei as an argument.
        Bundle args = new Bundle();
        args.putString("imei", imei);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        mView = inflater.inflate(R.layout.available_params_fragment, container, false);
        denyLayout = mView.findViewById(R.id.root_layout);
        dataLayout = mView.findViewById(R.id.data_layout);
        tariffButton = mView.findViewById(R.id.tarif_button);
        recyclerView = mView.findViewById(R.id.rv_params);
        progressBar = mView.findViewById(com.lorvito.updater.R.id.progress);
        noparamsText = mView.findViewById(R.id.no_params_text);
        refreshButton = mView.findViewById(R.id.refresh_button);
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        paramList = new ArrayList<>();
        imei = getArguments().getString("imei");
        // The "tarid" preference holds the tariff level; a value of 6 or more opens the list, so 5
        // is still denied.
        userTariff = preferences.getInt("tarid", 4);
        String platform = WebApi.getMonitoringPlatform(requireContext(), "");
        // A non-empty platform differing from the main domain counts as hosting.
        if (!platform.equals("") && !WebApi.equalMainDomain(platform))
            isHosting = true;
        if (userTariff > 5 || isHosting) {
            denyLayout.setVisibility(View.GONE);
            dataLayout.setVisibility(View.VISIBLE);
        } else {
            denyLayout.setVisibility(View.VISIBLE);
            dataLayout.setVisibility(View.GONE);
        }
        adapter = new ParamsAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        return mView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null) {
            // The casts require the host activity to be TrackerEditActivity; it supplies both the
            // tariff button action and the tracker.
            tariffButton.setOnClickListener(((TrackerEditActivity) getActivity()).getTarrifButtonClickListener());
            tracker = ((TrackerEditActivity) getActivity()).getTracker();
        }
        // The factory passes the tracker code, so the view model is built for this tracker.
        mViewModel = ViewModelProviders.of(this, new AvailableParamsViewModel.AvailableParamsViewModelFactory(getActivity().getApplication(), tracker.getCode())).get(AvailableParamsViewModel.class);
        // Data is requested only when the list is shown; the deny case never creates a load
        // observer.
        if (userTariff > 5 || isHosting) {
            progressBar.setVisibility(View.VISIBLE);
            // The observer is tied to the view lifecycle, so it stops when the view is destroyed.
            mViewModel.getData().observe(getViewLifecycleOwner(), data -> {
                int res = mViewModel.getResult();
                // A result of 0 is treated as success; any other value is a failed load, and its
                // data is not copied in.
                if (res == 0) {
                    paramList.clear();
                    paramList.addAll(data);
                    if (paramList.size() == 0) {
                        noparamsText.setText(getString(R.string.params_empty));
                        noparamsText.setVisibility(View.VISIBLE);
                        refreshButton.setVisibility(View.GONE);
                    } else {
                        noparamsText.setVisibility(View.GONE);
                        refreshButton.setVisibility(View.GONE);
                    }
                } else {
                    // After a failure, earlier rows stay on screen; the error text and refresh
                    // button appear only when nothing has been loaded yet.
                    if (paramList.size() == 0) {
                        noparamsText.setText(getString(R.string.params_load_error) + " " + getString(R.string.no_internet));
                        noparamsText.setVisibility(View.VISIBLE);
                        refreshButton.setVisibility(View.VISIBLE);
                        // reload is expected to deliver a new value to the same observer, which
                        // hides the progress bar again.
                        refreshButton.setOnClickListener(v -> {
                            if (progressBar != null)
                                progressBar.setVisibility(View.VISIBLE);
                            mViewModel.reload();
                        });
                    } else
                        noparamsText.setVisibility(View.GONE);
                }
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
                // The whole list is redrawn because paramList is replaced wholesale on each
                // success.
                adapter.notifyDataSetChanged();
            });
        }
    }

    /**
     * Binds paramList rows; the hint shows the parameter name and the text field shows its value.
     */
    private class ParamsAdapter extends RecyclerView.Adapter<ParamsAdapter.ViewHolder> {
        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View convertView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.paramslist_item_layout, viewGroup, false);
            return new ViewHolder(convertView);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
            viewHolder.layout.setHint(paramList.get(i).name);
            viewHolder.paramText.setText(paramList.get(i).value);
        }

        @Override
        public int getItemCount() {
            return paramList.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private TextInputEditText paramText;
            private ImageView menuButton;
            private TextInputLayout layout;

            public ViewHolder(View itemView) {
                super(itemView);
                paramText = itemView.findViewById(R.id.param_edit);
                menuButton = itemView.findViewById(R.id.menu_button);
                layout = itemView.findViewById(R.id.text_layout);

                menuButton.setOnClickListener(v -> {
                    PopupMenu popup = new PopupMenu(getActivity(), v);
                    // The adapter position is read once, at tap time, and the menu actions below
                    // index paramList with it.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {//проверка на случай если успеют удалить элемент
                        MenuItem item;
                        // Menu item ids 0 to 3 are matched by the click listener: copy, set
                        // parameter, add notification and table.
                        item = popup.getMenu().add(0, 0, 0, getString(R.string.popup_copy));
                        Commons.setPopupImage(requireContext(), item, R.drawable.ic_content_copy_black_24dp,getResources().getColor(R.color.colorPrimaryGreen));
                        item = popup.getMenu().add(0, 1, 0, getString(R.string.popup_set_param));
                        Commons.setPopupImage(requireContext(), item, R.drawable.ic_exchange, getResources().getColor(R.color.colorPrimaryGreen));
                        item = popup.getMenu().add(0, 2, 0, getString(R.string.popup_add_notify));
                        Commons.setPopupImage(requireContext(), item, R.drawable.ic_notify,getResources().getColor(R.color.colorPrimaryGreen));
                        item = popup.getMenu().add(0, 3, 0, getString(R.string.popup_tar_table));
                        Commons.setPopupImage(requireContext(), item, R.drawable.ic_table,getResources().getColor(R.color.colorPrimaryGreen));
                        Commons.showPopupWithIcons(popup);
                        popup.setOnMenuItemClickListener(item1 -> {
                            if (item1.getItemId() == 0) {
                                ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                                // Copies the parameter name, not its value, to the clipboard.
                                ClipData clipData = ClipData.newPlainText("name", paramList.get(position).getName());
                                clipboardManager.setPrimaryClip(clipData);
                                CustomTools.ShowToast(getContext(), getString(R.string.param_copy_text));
                            }
                            if (item1.getItemId() == 1) {
                                // Each of the three screens receives the parameter name and this
                                // tracker's imei.
                                startActivity(CreateParamActivity.newInstance(getActivity(), paramList.get(position).name,imei));
                            }
                            if (item1.getItemId() == 2) {
                                startActivity(CreateNotifyActivity.newInstance(getActivity(), paramList.get(position).name,imei));
                            }
                            if (item1.getItemId() == 3) {
                                startActivity(CreateTableActivity.newInstance(getActivity(), paramList.get(position).name,imei));
                            }
                            return true;
                        });
                    }
                });
            }
        }
    }
}
