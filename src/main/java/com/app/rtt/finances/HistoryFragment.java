/*
 * Shows the saved report files for one mode and holds the share, delete and select-all buttons for
 * several files at once. Every new value of the view model's history list builds a fresh
 * HistoryAdapter over it, while the selection stays in the activity-scoped FinanceViewModel, which
 * this fragment shares with the adapter. getFiles(mode) is called once the observers are
 * registered and again after a group delete. A clear-selection LiveData lets others ask this
 * fragment to drop the selection, and the fragment sets it back to false once it has done so.
 */
package com.app.rtt.finances;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.app.rtt.viewer.R;
import com.app.rtt.viewer.databinding.HistoryFragmentLayoutBinding;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.lib.customtools.CustomTools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HistoryFragment extends Fragment {

    private HistoryAdapter historyAdapter;
    private FinanceViewModel viewModel;

    private HistoryFragmentLayoutBinding binding;
    private View mView;
    private int mode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = HistoryFragmentLayoutBinding.inflate(inflater, container, false);
        mView = binding.getRoot();
        // Scoping the view model to the activity shares the file list and the selection with the
        // activity and keeps them across rotation.
        viewModel = new ViewModelProvider(requireActivity()).get(FinanceViewModel.class);
        // The spinner shows until the first list arrives, and the observer hides it even when the
        // list is null.
        binding.porgress.setVisibility(View.VISIBLE);
        Bundle bundle = getArguments();
        if(bundle != null) {
            mode = bundle.getInt("mode", 0);
        }
        binding.filesRecycleView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // Observed with the fragment as owner rather than the view's lifecycle, which is why
        // onDetach removes it.
        viewModel.getHistoryFiles().observe(this, files -> {
            if(files != null) {
                // The selection in the view model is not cleared here, so its positions carry over
                // to the new list by index.
                historyAdapter = new HistoryAdapter(requireActivity(), files, mode, viewModel, binding.selectButton);
                binding.filesRecycleView.setAdapter(historyAdapter);
                if(historyAdapter.getItemCount() == 0) {
                    binding.noFilesText.setVisibility(View.VISIBLE);
                } else {
                    binding.noFilesText.setVisibility(View.GONE);
                }
            }
            binding.porgress.setVisibility(View.GONE);
        });

        viewModel.getClearSelectedMode().observe(getViewLifecycleOwner(), b -> {
            if(b != null && b) {
                clearSelectMode();
                // postValue(false) keeps a stale true from clearing the selection again, because
                // LiveData hands the latest value to the observer of a recreated view.
                viewModel.getClearSelectedMode().postValue(false);
            }
        });

        binding.shareButton.setOnClickListener(view -> {
            if(viewModel.fileSelectMode && viewModel.fileSelected.size() != 0) {
                List<File> files = new ArrayList<>();
                // Files are collected in list order, not in the order they were selected, and the
                // selection is cleared before the chooser opens.
                for(int i = 0; i < historyAdapter.getItemCount(); i++){
                    if(viewModel.fileSelected.contains(i)) {
                        files.add(historyAdapter.getItem(i));
                    }
                }
                viewModel.fileSelectMode = false;
                binding.selectButton.setVisibility(View.INVISIBLE);
                viewModel.fileSelected.clear();
                historyAdapter.shareReport(files);
                historyAdapter.notifyDataSetChanged();
            } else {
                CustomTools.ShowToast(requireContext(), getString(R.string.report_share_warning));
            }
        });

        binding.deleteButton.setOnClickListener(view -> {
            if(viewModel.fileSelectMode && viewModel.fileSelected.size() != 0) {
                new MaterialAlertDialogBuilder(requireActivity())
                        .setTitle(com.lorvito.updater.R.string.warning_title)
                        .setMessage(R.string.delete_report_message)
                        .setPositiveButton(com.lorvito.updater.R.string.yes, (dialog, which) -> {
                    List<File> files = new ArrayList<>();
                    // Each selected file is deleted by position, with the delete results not
                    // checked, and the list is then asked to reload.
                    for(int i = 0; i < historyAdapter.getItemCount(); i++){
                        if(viewModel.fileSelected.contains(i)) {
                            historyAdapter.getItem(i).delete();
                        }
                    }
                    viewModel.fileSelectMode = false;
                    binding.selectButton.setVisibility(View.INVISIBLE);
                    viewModel.fileSelected.clear();
                    viewModel.getFiles(mode);
                }).setNegativeButton(R.string.no, null).show();
            } else {
                CustomTools.ShowToast(requireContext(), getString(R.string.report_delete_warning));
            }
        });

        binding.selectButton.setOnClickListener(view -> {
            int listsize = viewModel.fileSelected.size();

            // Anything short of a full selection selects every row, so 2 of 5 becomes all 5, while
            // a full selection is cleared but selection mode and the button stay as they are.
            if (listsize != historyAdapter.getItemCount()) {
                viewModel.fileSelected.clear();
                for (int i = 0; i < historyAdapter.getItemCount(); i++) {
                    viewModel.fileSelected.add(i);
                }
                binding.selectButton.setImageResource(R.drawable.ic_unselect_all);
            } else {
                viewModel.fileSelected.clear();
                binding.selectButton.setImageResource(R.drawable.ic_select_all);
            }
            historyAdapter.notifyDataSetChanged();
        });
        // The first load is requested only after the observers are registered.
        viewModel.getFiles(mode);
        return mView;
    }

    @Override
    public void onDestroyView() {
        // No clear-selection observer is left once the view goes, so a selection left by a tab
        // switch would keep Back busy in FinanceActivity. A rotation keeps it.
        if (!requireActivity().isChangingConfigurations()) {
            viewModel.fileSelected.clear();
            viewModel.fileSelectMode = false;
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with observing the history list with the fragment itself as owner.
        viewModel.getHistoryFiles().removeObservers(this);
    }

    /**
     * Returns true when a selection was there and has been dropped, and false when nothing was
     * selected, so the caller knows whether anything was handled.
     */
    public boolean clearSelectMode() {
        if (viewModel.fileSelectMode) {
            binding.selectButton.setVisibility(View.INVISIBLE);
            viewModel.fileSelected.clear();
            viewModel.fileSelectMode = false;
            historyAdapter.notifyDataSetChanged();
            return true;
        }
        return false;
    }
}
