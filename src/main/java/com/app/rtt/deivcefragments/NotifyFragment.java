/*
 * Lists one tracker's notification rules from NotifyViewModel and lets the user add, edit and
 * delete them. onCreateView reads the imei argument, the stored tariff and the monitoring
 * platform, picks the deny or the data layout and wires the buttons. onActivityCreated then builds
 * the model and, only when access is allowed, observes its list, copying each delivery into
 * notifyList, which the adapter reads by position. Adding and editing both start
 * CreateNotifyActivity through one launcher. Deleting goes through a popup menu, a confirm dialog
 * and the model's sendData answer. The progress bar is shown before each reload and hidden by the
 * list observer.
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

/**
 * The tracker editor's page of notification rules on parameter values (NotifyViewModel). Like the
 * other parameter pages it shows the list only for a tariff above 5 or a hosting platform, else
 * the deny layout with the tariff button.
 */
public class NotifyFragment extends Fragment {
    /**
     * Passed as the log tag to the network checks.
     */
    private final String Tag = "NotifyFragment";
    private View mView;
    private NotifyViewModel mViewModel;
    private NotifyAdapter adapter;
    /**
     * The adapter's only data. It is cleared and refilled on every delivery, so adapter positions
     * always index the rules that were last shown, and the edit and delete handlers read rules
     * from it by position.
     */
    private ArrayList<NotifyViewModel.Notify> notifyList = new ArrayList<>();
    private RelativeLayout denyLayout, dataLayout;
    private Button tariffButton, refreshButton;
    private ImageView addButton, updateButton;
    private TextView noparamsText;
    private ProgressBar progressBar;
    private String imei;
    /**
     * The default of 4 is not above 5, so without a stored "tarid" the page shows the deny layout
     * unless the platform is a hosting one.
     */
    private int userTariff = 4;
    /**
     * True when a monitoring platform is set and it is not the main domain; this or a tariff above
     * 5 opens the page.
     */
    private boolean isHosting = false;

    /**
     * Both the add and the edit screen report here; RESULT_OK shows the saved snackbar.
     */
    private final ActivityResultLauncher<Intent> AddRequestLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK)
                    showSnackBar();
            });

    /**
     * The imei goes into the arguments so that it survives the fragment being recreated;
     * onCreateView reads it back from there, so the fragment is meant to be made through this
     * method.
     */
    public static NotifyFragment newInstance(String imei) {
        Bundle args = new Bundle();
        args.putString("imei", imei);
        NotifyFragment fragment = new NotifyFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.params_fragment, container, false);
        denyLayout = mView.findViewById(R.id.root_layout);
        dataLayout = mView.findViewById(R.id.data_layout);
        tariffButton = mView.findViewById(R.id.tarif_button);
        addButton = mView.findViewById(R.id.add_button);
        updateButton = mView.findViewById(R.id.update_button);
        noparamsText = mView.findViewById(R.id.no_params_text);
        refreshButton = mView.findViewById(R.id.refresh_button);
        progressBar = mView.findViewById(R.id.progress);
        RecyclerView recyclerView = mView.findViewById(R.id.rv_params);

        // Example: tariff 6 opens the page whatever the platform; tariff 5 with an empty platform
        // gets the deny layout; tariff 4 with a platform other than the main domain opens it.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        imei = getArguments().getString("imei");
        userTariff = preferences.getInt("tarid", 4);
        String platform = WebApi.getMonitoringPlatform(requireContext(), "");
        if (!platform.equals("") && !WebApi.equalMainDomain(platform))
            isHosting = true;
        // The deny and data layouts always take opposite visibilities from the same test.
        denyLayout.setVisibility(userTariff > 5 || isHosting ? View.GONE : View.VISIBLE);
        dataLayout.setVisibility(userTariff > 5 || isHosting ? View.VISIBLE : View.GONE);

        // The refresh button is only visible after a failed load; it reloads without checking the
        // network and lets the model's result decide what is shown.
        refreshButton.setOnClickListener(view -> {
            progressBar.setVisibility(View.VISIBLE);
            mViewModel.reload();
        });
        // Unlike refresh, this checks the network first, and it hides the buffer snackbar because
        // the fresh load replaces the buffered list.
        updateButton.setOnClickListener(view -> {
            if (CustomTools.haveNetworkConnection(getContext(), Tag)) {
                progressBar.setVisibility(View.VISIBLE);
                mViewModel.reload();
                Commons.hideSnackBar(mView);
            } else
                CustomTools.ShowToast(getContext(), getString(R.string.no_internet));
        });
        // Adding passes only the imei; the card click below passes the chosen rule as well, and
        // both answers come back to AddRequestLauncher.
        addButton.setOnClickListener(view -> AddRequestLauncher.launch(CreateNotifyActivity.newInstance(getActivity(), imei)));

        adapter = new NotifyAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        return mView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The factory gets the imei that onCreateView has already read, since onCreateView runs
        // before this callback.
        mViewModel = ViewModelProviders.of(this, new NotifyViewModel.NotifyViewModelFactory(getActivity().getApplication(), imei)).get(NotifyViewModel.class);
        // The host activity must be a TrackerEditActivity, or this cast fails.
        tariffButton.setOnClickListener(((TrackerEditActivity) getActivity()).getTarrifButtonClickListener());
        // Without access the method stops here, so no progress bar is shown and no list is
        // observed.
        if (userTariff <= 5 && !isHosting) return;
        progressBar.setVisibility(View.VISIBLE);

        // Tied to the view's lifecycle, so the observer goes away with the view and is added again
        // when the view is rebuilt.
        mViewModel.getData().observe(getViewLifecycleOwner(), list -> {
            notifyList.clear();
            // The result is read from the model when the list arrives. Example: RESULT_OK with an
            // empty list falls to the last branch and shows the empty message; RESULT_BUFFER_READ
            // with an empty list does the same but still gets the buffer snackbar below.
            int result = mViewModel.getResult();
            // RESULT_OK and a list read from the buffer show the rules; an empty answer shows the
            // empty message; a failed load offers the refresh button.
            if ((result == NotifyViewModel.RESULT_OK || result == NotifyViewModel.RESULT_BUFFER_READ) && list.size() != 0) {
                notifyList.addAll(list);
                noparamsText.setVisibility(View.GONE);
                refreshButton.setVisibility(View.GONE);
            } else if (result == NotifyViewModel.RESULT_ERROR || result == NotifyViewModel.RESULT_NO_CONNECTION) {
                noparamsText.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.VISIBLE);
                noparamsText.setText(getString(R.string.notify_load_error) + " " + getString(R.string.no_internet));
            } else {
                noparamsText.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.GONE);
                noparamsText.setText(getString(R.string.notify_epsent_message));
            }
            // The snackbar's action clicks the update button, so it goes through the same network
            // check.
            if (result == NotifyViewModel.RESULT_BUFFER_READ)
                Commons.showSnackBar(mView, getString(R.string.data_buffer_read), getString(R.string.objs_update_text), view -> updateButton.callOnClick());
            progressBar.setVisibility(View.GONE);
            // A full refresh is used because the whole list was replaced.
            adapter.notifyDataSetChanged();
        });
    }

    /**
     * new Handler() uses the looper of the calling thread, the main one here, and posts the
     * snackbar 300 ms later; its close action only hides it.
     */
    private void showSnackBar() {
        new Handler().postDelayed(() -> Commons.showSnackBar(mView, getString(R.string.save_data_ok), getString(R.string.close), view -> Commons.hideSnackBar(mView)), 300);
    }

    /**
     * A rule's text: its limits, or the interval when that is on.
     */
    private String getRuleText(NotifyViewModel.Notify notify) {
        // The interval form wins over the separate limits. Example: min on with 10 and max on with
        // 20 gives two lines, min then max; with neither flag the no-name text is returned.
        if (notify.isInterval())
            return getString(R.string.notify_interval, String.valueOf(notify.getMin()), String.valueOf(notify.getMax()));
        String text = "";
        if (notify.isUseMin())
            text = getString(R.string.notify_min, String.valueOf(notify.getMin()));
        if (notify.isUseMax())
            text += (text.length() != 0 ? "\n" : "") + getString(R.string.notify_max, String.valueOf(notify.getMax()));
        return text.length() != 0 ? text : getString(R.string.signalling_without_name);
    }

    /**
     * An inner class, so it reads notifyList and starts the outer fragment's launcher directly.
     */
    private class NotifyAdapter extends RecyclerView.Adapter<NotifyAdapter.ViewHolder> {

        public class ViewHolder extends RecyclerView.ViewHolder {
            private TextView idText, nameText;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                idText = itemView.findViewById(R.id.id);
                nameText = itemView.findViewById(R.id.name);
                CardView cv = itemView.findViewById(R.id.param_card);
                cv.setOnClickListener(view -> {
                    // NO_POSITION while the adapter is still laying out a change; the click is
                    // then ignored rather than reading a stale index.
                    int pos = getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION)
                        AddRequestLauncher.launch(CreateNotifyActivity.newInstance(getActivity(), notifyList.get(pos), imei));
                });
                itemView.findViewById(R.id.menu_button).setOnClickListener(view -> {
                    final int pos = getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) return;
                    // The menu has a single item, so the click listener below does not check which
                    // item was picked.
                    PopupMenu popup = new PopupMenu(getActivity(), view);
                    MenuItem menuDelete = popup.getMenu().add(0, 0, 0, getString(R.string.delete));
                    Commons.setPopupImage(requireContext(), menuDelete, R.drawable.ic_delete_black_24dp, getResources().getColor(R.color.colorPrimaryGreen));
                    Commons.showPopupWithIcons(popup);
                    popup.setOnMenuItemClickListener(item -> {
                        MaterialAlertDialogBuilder deleteDialog = new MaterialAlertDialogBuilder(getActivity());
                        deleteDialog.setTitle(getString(R.string.block_device_title));
                        deleteDialog.setMessage(getString(R.string.param_del_message));
                        deleteDialog.setPositiveButton(R.string.yes, (dialogInterface, i) -> {
                            if (!CustomTools.haveNetworkConnection(getContext(), Tag)) {
                                CustomTools.ShowToast(getContext(), getString(R.string.no_internet));
                                return;
                            }
                            // "-1" no answer, "1000" deleted, any other code refused; reset to ""
                            // so a later observer does not act on it again.
                            mViewModel.getSendData().removeObservers(NotifyFragment.this);
                            mViewModel.getSendData().observe(NotifyFragment.this, data -> {
                                // The empty string is the value set after each answer, so it is
                                // skipped rather than shown as an error.
                                if (data.length() == 0) return;
                                if (data.equals("-1"))
                                    CustomTools.ShowToast(getContext(), getString(R.string.del_param_error));
                                else if (!data.equals("1000"))
                                    CustomTools.ShowToast(getContext(), getString(R.string.del_param_error1));
                                else
                                    showSnackBar();
                                mViewModel.getSendData().setValue("");
                            });
                            progressBar.setVisibility(View.VISIBLE);
                            // pos was taken when the menu opened and indexes notifyList as it is
                            // when the user confirms.
                            mViewModel.deleteNotify(imei, notifyList.get(pos));
                        });
                        deleteDialog.setNegativeButton(R.string.no, (dialogInterface, i) -> {});
                        deleteDialog.create().show();
                        return true;
                    });
                });
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.params_item_layout, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            holder.idText.setText(notifyList.get(position).getId());
            holder.nameText.setText(getRuleText(notifyList.get(position)));
        }

        @Override
        public int getItemCount() {
            return notifyList.size();
        }
    }
}
