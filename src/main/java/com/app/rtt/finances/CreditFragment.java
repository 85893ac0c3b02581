/*
 * Shows one month's charges or top-ups from the activity-wide FinanceViewModel, chosen by the
 * "mode" argument. load() asks the view model to fetch both lists for the current period. The
 * posted list of this mode comes back through LiveData into setItems, which rebuilds the adapter
 * and hides the progress. Picking a month stores it as the shared period and reloads. Saving
 * writes the rows held in items to a CSV file. On detach the period is put back to the one saved
 * before this screen opened.
 */
package com.app.rtt.finances;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.viewer.R;
import com.app.rtt.viewer.databinding.CreditFragmentLayoutBinding;
import com.lib.customtools.CustomTools;
import com.whiteelephant.monthpicker.MonthPickerDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * The month's charges (mode 0) or top-ups (mode 1), one row each. The list can be saved to a CSV
 * file, and the saved files of the same kind are listed by the history screen.
 */
public class CreditFragment extends Fragment {

    /**
     * Passed to the network check, which uses it as its log tag.
     */
    private final String Tag = this.getClass().getName();
    private CreditFragmentLayoutBinding binding;
    private FinanceViewModel viewModel;
    /**
     * 0 means charges; any other value means top-ups. It stays 0 when no arguments are given.
     */
    private int mode;
    /**
     * Holds the last posted list, which both the adapter and save() read. Before the first post it
     * is empty, so save() only shows the "nothing to save" toast.
     */
    private ArrayList<? extends Payment> items = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = CreditFragmentLayoutBinding.inflate(inflater, container, false);
        // Scoped to the activity, so the period and the loaded lists are shared with the other
        // finance screens.
        viewModel = new ViewModelProvider(requireActivity()).get(FinanceViewModel.class);
        Bundle args = getArguments();
        if (args != null) {
            mode = args.getInt("mode");
            // The argument month is used only when no period is set yet, so a month already chosen
            // in the shared view model wins.
            if (viewModel.getFinancePeriod().isEmpty()) {
                viewModel.setFinancePeriod(args.getString("month", ""));
            }
        }
        ((AppCompatActivity) requireActivity()).getSupportActionBar()
                .setTitle(mode == 0 ? R.string.pay_card_text : R.string.input_card_text);
        binding.paymentsRecyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
        binding.dateButton.setText(viewModel.getFinancePeriod());

        if (mode == 0) {
            // reload() fetches both lists, but each mode observes only its own.
            viewModel.getPaymentsData().observe(getViewLifecycleOwner(), this::setItems);
        } else {
            viewModel.getRefillingsData().observe(getViewLifecycleOwner(), this::setItems);
        }

        binding.updateButton.setOnClickListener(v -> load());
        binding.reloadButton.setOnClickListener(v -> load());
        binding.saveButton.setOnClickListener(v -> save());
        // Opens the saved-file list of the same kind, since the history screen is given this mode.
        // It replaces the frame and goes on the back stack, so Back returns here.
        binding.filterButton.setOnClickListener(v -> {
            HistoryFragment fragment = new HistoryFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("mode", mode);
            fragment.setArguments(bundle);
            FragmentTransaction ft = requireActivity().getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.frame_layout, fragment);
            ft.addToBackStack(null);
            ft.commit();
        });
        binding.dateButton.setOnClickListener(v -> {
            // These give the picker the current UTC month when the period cannot be parsed. The
            // parse throws, and the defaults stay.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            try {
                year = Integer.parseInt(viewModel.getFinancePeriod().split("-")[0]);
                // Calendar months count from 0, so a month part of "07" gives 6.
                month = Integer.parseInt(viewModel.getFinancePeriod().split("-")[1]) - 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
            new MonthPickerDialog.Builder(requireActivity(), (selectedMonth, selectedYear) -> {
                // Turns the 0-based month back into a two-digit part: 2 gives "03" and 11 gives
                // "12". This matches the year-month form parsed above.
                viewModel.setFinancePeriod(selectedYear + "-" + ((selectedMonth + 1) < 10 ? "0" + (selectedMonth + 1) : (selectedMonth + 1)));
                binding.dateButton.setText(viewModel.getFinancePeriod());
                load();
            }, year, month)
                    .setActivatedMonth(month)
                    .setActivatedYear(year)
                    .setMinYear(calendar.get(Calendar.YEAR) - 20)
                    .setMaxYear(calendar.get(Calendar.YEAR))
                    .setTitle(getString(R.string.select_month))
                    .setMonthRange(Calendar.JANUARY, Calendar.DECEMBER)
                    .build().show();
        });
        load();
        return binding.getRoot();
    }

    /**
     * With a network, the request runs on a background thread, and the progress stays until
     * setItems runs. Without one, the list is swapped for the retry panel.
     */
    private void load() {
        if (CustomTools.haveNetworkConnection(requireContext(), Tag)) {
            binding.progress.setVisibility(View.VISIBLE);
            binding.loadLastLayout.setVisibility(View.GONE);
            binding.paymentsRecyclerView.setVisibility(View.VISIBLE);
            viewModel.reload(viewModel.getFinancePeriod());
        } else {
            binding.progress.setVisibility(View.GONE);
            binding.noDataText.setVisibility(View.GONE);
            binding.noInternetText.setText(R.string.no_internet);
            binding.reloadButton.setText(R.string.repeat_now);
            binding.paymentsRecyclerView.setVisibility(View.GONE);
            binding.loadLastLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null list is ignored, and the progress stays visible.
     */
    private void setItems(ArrayList<? extends Payment> list) {
        if (list == null) return;
        items = list;
        binding.noDataText.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
        // A new adapter is made on each post. It reads the items field, which was just set to this
        // list.
        binding.paymentsRecyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.invoice_item_layout, parent, false);
                // The rows are read-only, so the menu of the shared row layout is hidden.
                v.findViewById(R.id.menu).setVisibility(View.GONE);
                return new RecyclerView.ViewHolder(v) {};
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                Payment item = items.get(position);
                ((TextView) holder.itemView.findViewById(R.id.name)).setText(item.getName());
                ((TextView) holder.itemView.findViewById(R.id.date)).setText(item.getDate());
                ((TextView) holder.itemView.findViewById(R.id.sum)).setText(String.format("%.2f %s", item.getSum(), item.getCurrency()));
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        });
        binding.progress.setVisibility(View.GONE);
    }

    /**
     * Writes the shown rows to "payments_<month>_<time>.csv" or "refillings_<month>_<time>.csv"
     * in the finance folder.
     */
    private void save() {
        // An empty list writes no file.
        if (items.isEmpty()) {
            CustomTools.ShowToast(requireContext(), getString(mode == 0 ? R.string.no_credit : R.string.no_debit));
            return;
        }
        File folder = FinanceViewModel.getFinanceFolder(requireContext());
        // The time in milliseconds makes every save a new file. The prefix must match the one
        // FinanceViewModel.getFiles filters on, or the history screen will not list the file.
        File file = new File(folder, (mode == 0 ? "payments_" : "refillings_") + viewModel.getFinancePeriod() + "_" + System.currentTimeMillis() + ".csv");
        // Its result is ignored. If the folder cannot be made, FileWriter throws, and the error
        // toast is shown.
        folder.mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            for (Payment item : items) {
                // Each line is date;name;sum;currency. A semicolon separates the columns, so a
                // comma decimal does not split the sum, for example "…;12,50;RUB".
                writer.write(item.getDate() + ";" + item.getName() + ";" + String.format("%.2f", item.getSum()) + ";" + item.getCurrency() + "\n");
            }
            CustomTools.ShowToast(requireContext(), getString(R.string.finance_file_saved, file.getPath()));
        } catch (IOException e) {
            CustomTools.ShowToast(requireContext(), getString(R.string.param_save_error));
        }
    }

    @Override
    public void onDetach() {
        // The month picked here does not stay for the screen that opened this one.
        viewModel.restorePeriod();
        super.onDetach();
    }
}
