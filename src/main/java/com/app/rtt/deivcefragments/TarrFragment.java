/*
 * Shows the tables of one device, chosen by the imei argument, and lets the user add, open or
 * delete them. onCreateView reads the imei, the stored tariff and the monitoring platform, picks
 * the deny layout or the data layout, and wires the buttons. onActivityCreated then builds the
 * view model and, only when the data layout is shown, observes its data. Each emission refills the
 * shared tablesList, which the inner adapter reads by position. Adding and editing both open
 * CreateTableActivity through one result launcher, and an OK result or a successful delete shows a
 * delayed snack bar.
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

public class TarrFragment extends Fragment
{
    /**
     * Passed as the tag argument to every CustomTools.haveNetworkConnection call in this fragment.
     */
    private final String Tag = "TarrFragment";

    private ImageView addButton, updateButton;
    private Button refreshButton, tariffButton;

    private TextView noparamsText;
    private RecyclerView recyclerView;

    private RelativeLayout dataLayout, denyLayout;

    private View mView;
    private ProgressBar progressBar;

    private TarrViewModel mViewModel;
    private TarAdapter adapter;
    private SharedPreferences preferences;

    /**
     * Overwritten from the "tarid" preference in onCreateView, where 4 is also the default. Any
     * value up to 5 without hosting shows the deny layout: a stored 5 is denied, while 6 shows the
     * data layout.
     */
    private int userTariff = 4; //Тариф пользователя

    //Пользователь работает на другой платформе мониторинга
    private boolean isHosting = false;

    private String imei; //imei прибора

    private ArrayList<TarrViewModel.Table> tablesList; //список ТАРР

    private int ADD_REQUEST = 1000;
    /**
     * Registered as a field initializer so that it exists before the fragment starts, as the
     * Activity Result API requires. The add button and every card click share it. Only RESULT_OK
     * reacts, and it shows the snack bar without reloading the list.
     */
    private final ActivityResultLauncher<Intent> AddRequestLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK)
                {
                    showSnackBar();
                }
            });

    /**
     * Copied from the host TrackerEditActivity in onActivityCreated.
     */
    private Tracker tracker;

    /**
     * Stores the imei under "imei", which onCreateView reads back through getArguments(). A
     * fragment built any other way has no arguments, and that read would fail.
     */
    public static TarrFragment newInstance(String imei)
    {
        Bundle args = new Bundle();
        args.putString("imei",imei);

        TarrFragment fragment = new TarrFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        mView = inflater.inflate(R.layout.tarr_fragment, container, false);

        denyLayout = mView.findViewById(R.id.root_layout);
        dataLayout = mView.findViewById(R.id.data_layout);

        tariffButton = mView.findViewById(R.id.tarif_button);

        addButton = mView.findViewById(R.id.add_button);
        // These ids come from com.lorvito.updater's resources, so tarr_fragment must contain views
        // with those ids.
        updateButton = mView.findViewById(com.lorvito.updater.R.id.update_button);

        recyclerView = mView.findViewById(R.id.rv_params);

        noparamsText = mView.findViewById(R.id.no_params_text);
        refreshButton = mView.findViewById(R.id.refresh_button);
        progressBar = mView.findViewById(com.lorvito.updater.R.id.progress);

        // Default shared preferences of the app; "tarid" is read from them just below.
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        tablesList = new ArrayList<>();

        imei = getArguments().getString("imei");

        userTariff = preferences.getInt("tarid",4);

        // The empty string is the default passed in. isHosting becomes true only for a non-empty
        // platform that is not the main domain, so an empty result counts as the main platform.
        String monitoringPlatform = WebApi.getMonitoringPlatform(requireContext(),"");
        if(!monitoringPlatform.equals("") && !WebApi.equalMainDomain(monitoringPlatform))
            isHosting = true;

        // The same condition is checked again in onActivityCreated to skip loading. The two checks
        // must stay identical, or the hidden data layout would start loading, or the shown one
        // would never load.
        if(userTariff <= 5 && !isHosting)
        {
            denyLayout.setVisibility(View.VISIBLE);
            dataLayout.setVisibility(View.GONE);
        }
        else
        {
            denyLayout.setVisibility(View.GONE);
            dataLayout.setVisibility(View.VISIBLE);
        }

        // Reloads without checking the network. The progress bar stays visible until the data
        // observer hides it. This relies on mViewModel, which is only assigned in
        // onActivityCreated, after this method returns.
        refreshButton.setOnClickListener(v ->
        {
            if(progressBar != null)
                progressBar.setVisibility(View.VISIBLE);

            mViewModel.reload();
        });

        // The adapter reads tablesList directly, so tablesList must already be created above.
        adapter = new TarAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        addButton.setOnClickListener(v ->
        {
            // Opens the create screen for this imei with no table, unlike a card click, which also
            // passes the chosen table.
            Intent intent = CreateTableActivity.newInstance(getActivity(), imei);
            AddRequestLauncher.launch(intent);
        });

        // Also serves as the action of the buffer-read snack bar. Hiding the snack bar here
        // removes that prompt once a real reload starts.
        updateButton.setOnClickListener(view ->
        {
            if (CustomTools.haveNetworkConnection(getContext(), Tag))
            {
                progressBar.setVisibility(View.VISIBLE);
                mViewModel.reload();

                Commons.hideSnackBar(mView);
            }
            else
                CustomTools.ShowToast(getContext(), getString(R.string.no_internet));
        });

        return mView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // imei is already set because onCreateView runs before onActivityCreated. The factory lets
        // the view model receive the imei.
        TarrViewModel.TarrViewModelFactory factory = new TarrViewModel.TarrViewModelFactory(getActivity().getApplication(), imei);
        mViewModel = ViewModelProviders.of(this, factory).get(TarrViewModel.class);

        if(getActivity() != null)
        {
            // Casts the host to TrackerEditActivity, so this fragment only works inside that
            // activity.
            tariffButton.setOnClickListener(((TrackerEditActivity) getActivity()).getTarrifButtonClickListener());
            tracker = ((TrackerEditActivity) getActivity()).getTracker();
        }

        if(userTariff <= 5 && !isHosting)
            return;

        // Начальное отображение фрагмента
        progressBar.setVisibility(View.VISIBLE);

        // The observer follows the view's lifecycle. Each emission replaces
        // the whole list, because the list is cleared first.
        mViewModel.getData().observe(getViewLifecycleOwner(), tables ->
        {
            tablesList.clear();

            // RESULT_OK with an empty list is shown as a load error with a retry button, not as "no
            // tables".
            if (mViewModel.getResult() == TarrViewModel.RESULT_OK)
            {
                if (tables.size() != 0)
                {
                    noparamsText.setVisibility(View.GONE);
                    refreshButton.setVisibility(View.GONE);
                    tablesList.addAll(tables);
                }
                else
                {
                    noparamsText.setVisibility(View.VISIBLE);
                    refreshButton.setVisibility(View.VISIBLE);
                    noparamsText.setText(getString(R.string.table_load_error) + " " + getString(R.string.no_internet));
                }
            }
            else if (mViewModel.getResult() == TarrViewModel.RESULT_EMPTY)
            {
                noparamsText.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.GONE);
                noparamsText.setText(getString(R.string.table_epsent_message));
            }
            else if (mViewModel.getResult() == TarrViewModel.RESULT_NO_CONNECTION
                    || (mViewModel.getResult() == TarrViewModel.RESULT_ERROR))
            {
                noparamsText.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.VISIBLE);
                noparamsText.setText(getString(R.string.table_load_error) + " " + getString(R.string.no_internet));
            }
            else if (mViewModel.getResult() == TarrViewModel.RESULT_BUFFER_READ)
            {
                if (tables.size() != 0)
                {
                    noparamsText.setVisibility(View.GONE);
                    refreshButton.setVisibility(View.GONE);
                    tablesList.addAll(tables);
                }
                else
                {
                    noparamsText.setVisibility(View.VISIBLE);
                    refreshButton.setVisibility(View.GONE);
                    noparamsText.setText(getString(R.string.table_epsent_message));
                }
                Commons.showSnackBar(mView,
                        getString(R.string.data_buffer_read),
                        getString(R.string.objs_update_text),
                        view -> updateButton.callOnClick());
            }

            // Only this observer hides the progress bar. Every action that shows it (refresh,
            // update, delete) depends on a later data emission to hide it again.
            if(progressBar!=null)
                progressBar.setVisibility(View.GONE);
            if(adapter!=null)
                adapter.notifyDataSetChanged();
        });
    }

    /**
     * The 300 ms delay is posted through a Handler on the calling thread's looper, which is the
     * main thread for both callers.
     */
    private void showSnackBar()
    {
        new Handler().postDelayed(()->{
            Commons.showSnackBar(mView,
                    getString(R.string.save_data_ok),
                    getString(R.string.close),
                    v -> Commons.hideSnackBar(mView));
        },300);
    }

    /**
     * Binds tablesList by position. It does not copy the list, so the observer must call
     * notifyDataSetChanged after each change to it.
     */
    private class TarAdapter extends RecyclerView.Adapter<TarAdapter.ViewHolder>
    {
        @NonNull
        @Override
        public TarAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i)
        {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.params_item_layout,
                    viewGroup, false);
            return new TarAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull TarAdapter.ViewHolder viewHolder, int i)
        {
            viewHolder.idText.setText(tablesList.get(i).getId());
            // A table with an empty name shows a placeholder string instead of a blank card.
            viewHolder.nameText.setText(tablesList.get(i).getName().length() != 0 ? tablesList.get(i).getName() :
                    getString(R.string.signalling_without_name));
            viewHolder.icon.setImageResource(R.drawable.ic_table);
        }

        @Override
        public int getItemCount()
        {
            return tablesList.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder
        {
            private TextView idText, nameText;
            private ImageView icon;
            private CardView cv;
            private ImageView menuButton;

            public ViewHolder(@NonNull View itemView)
            {
                super(itemView);

                idText = itemView.findViewById(R.id.id);
                nameText = itemView.findViewById(R.id.name);

                menuButton = itemView.findViewById(R.id.menu_button);

                cv = itemView.findViewById(R.id.param_card);

                icon = itemView.findViewById(R.id.icon);

                cv.setOnClickListener(v ->
                {
                    // NO_POSITION is returned while the holder is not bound to a current item, for
                    // example during a refresh. The guard keeps tablesList.get from reading a
                    // stale or missing index.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION)
                    {
                        // Same launcher as the add button, so a saved edit also shows the snack
                        // bar only on RESULT_OK.
                        AddRequestLauncher.launch(CreateTableActivity.newInstance(getActivity(), tablesList.get(position), imei));
                    }
                });

                menuButton.setOnClickListener(v ->
                {
                    PopupMenu popupMenu = new PopupMenu(getActivity(), v);
                    // The popup is created before the position check. When the position is
                    // invalid, it is never filled or shown.
                    int position = getAdapterPosition();
                    if(position != RecyclerView.NO_POSITION)
                    {
                        TarrViewModel.Table table = tablesList.get(position);
                        // Item id 0 is the only one added, and it is matched by the itemId check
                        // in the click listener.
                        MenuItem item = popupMenu.getMenu().add(0,0,0,getString(R.string.delete));

                        Commons.setPopupImage(requireContext(), item, R.drawable.ic_delete_black_24dp,
                                getResources().getColor(R.color.colorPrimaryGreen));

                        Commons.showPopupWithIcons(popupMenu);

                        popupMenu.setOnMenuItemClickListener(item1 ->
                        {
                            int itemId = item1.getItemId();

                            if (itemId == 0)
                            {
                                // вывод предупреждения
                                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                                builder.setTitle(getString(R.string.block_device_title));
                                builder.setMessage(getString(R.string.param_del_message));
                                builder.setPositiveButton(com.lorvito.updater.R.string.yes, (dialog, which) ->
                                {
                                    boolean haveConnection = CustomTools.haveNetworkConnection(getContext(), Tag);

                                    if (haveConnection)
                                    {
                                        // Each confirmed delete replaces the observer on
                                        // getSendData. Empty answers are skipped, and the value is
                                        // reset to empty once handled, so an answer is not acted
                                        // on twice. "-1" and any value other than "1000" give
                                        // different error toasts; "1000" means success.
                                        mViewModel.getSendData().removeObservers(TarrFragment.this);
                                        mViewModel.getSendData().observe(TarrFragment.this, answer ->
                                        {
                                            if(answer.length() != 0)
                                            {
                                                if(answer.equals("-1"))
                                                    CustomTools.ShowToast(getContext(), getString(R.string.del_param_error));
                                                else if(!answer.equals("1000"))
                                                    CustomTools.ShowToast(getContext(), getString(R.string.del_param_error1));
                                                else
                                                {
                                                    showSnackBar();
                                                }

                                                // setValue calls this observer again with "", which
                                                // the length check ignores. This only works on the
                                                // main thread, where the observer runs.
                                                mViewModel.getSendData().setValue("");
                                            }
                                        });

                                        // Shown before deleteTable is called, and hidden only by
                                        // the data observer.
                                        progressBar.setVisibility(View.VISIBLE);

                                        // The table was taken when the menu opened.
                                        mViewModel.deleteTable(imei, table);
                                    }
                                    else
                                        CustomTools.ShowToast(getContext(),getString(R.string.no_internet));
                                });
                                // Declining closes the dialog without deleting anything.
                                builder.setNegativeButton(R.string.no, (dialog, which) -> {});
                                builder.create().show();
                            }
                            // Returns true for every item, so the popup treats each click as
                            // handled.
                            return true;
                        });
                    }
                });
            }
        }
    }

}
