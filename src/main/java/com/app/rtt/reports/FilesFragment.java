/*
 * Shows the report files held in an activity-scoped ReportViewModel as a filtered, sorted list,
 * and lets the user open, share or delete them one at a time or as a multi-selection. Observers on
 * the ViewModel's LiveData feed each new list into ReportFileAdapter.setItems. That method
 * flattens the files of every report, sorts them, filters them with ReportFilter and drives the
 * empty-list text. Selection state lives in the ViewModel as fileSelectMode plus a list of adapter
 * positions, and the item clicks, toolbar buttons and clearSelectMode all change it together.
 * Observers are registered before loadFiles is called, so the first result is delivered to them.
 */
package com.app.rtt.reports;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.reports.dao.ReportWithFile;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.app.rtt.viewer.databinding.FilesFragmentLayoutBinding;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FilesFragment extends Fragment {
    /**
     * Class name used as the logging tag passed to Logger.
     */
    private final String Tag = this.getClass().getName();
    private ReportViewModel reportViewModel;
    private FilesFragmentLayoutBinding binding;
    private RecyclerView filesRV;
    private ReportFileAdapter fileAdapter;
    private ProgressBar progressBar;
    private ImageButton selectButton, shareButton, deleteButton, filterButton;
    private TextView noFilesText;

    private final int SORT_REPORT_BY_NAME = 0;
    private final int SORT_REPORT_BY_DATE = 1;
    private final int SORT_REPORT_BY_TRACKER = 2;
    private int sortMode = SORT_REPORT_BY_NAME;

    /**
     * Rebuilt from the context each time the filter activity returns RESULT_OK, and read by the
     * adapter whenever it rebuilds its items.
     */
    private ReportFilter reportFilter;
    /**
     * Keeps the last list from the ViewModel that had at least one file, so a changed filter can
     * be re-applied without reloading.
     */
    private ArrayList<ReportWithFile> reportsList;

    public FilesFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Commons.initLocale(requireContext());
        binding = FilesFragmentLayoutBinding.inflate(inflater, container, false);
        View view = binding.getRoot();
        filesRV = binding.filesRecycleView;
        progressBar = binding.porgress;
        noFilesText = binding.noFilesText;
        shareButton = binding.shareButton;
        deleteButton = binding.deleteButton;
        filterButton = binding.sortButton;
        selectButton = binding.selectButton;


        // Scoped to the activity, so fileSelectMode and fileSelected outlive this fragment's view
        // and are shared with anything else in the same activity that uses this ViewModel.
        reportViewModel = new ViewModelProvider(requireActivity()).get(ReportViewModel.class);

        reportFilter = new ReportFilter(requireContext());

        reportsList = new ArrayList<>();
        // The constructor runs setItems on the still empty list, so the no-files text is visible
        // until the first data arrives.
        fileAdapter = new ReportFileAdapter(reportsList, reportFilter);
        filesRV.setLayoutManager(new LinearLayoutManager(requireContext()));
        filesRV.setAdapter(fileAdapter);

        filterButton.setOnClickListener(view1 -> {
          Intent filterIntent = new Intent(requireContext(), ReportFilterActivity.class);
          // Limits the explicit intent to this app's own package.
          filterIntent.setPackage(requireActivity().getPackageName());
          filterLauncher.launch(filterIntent);
        });

        // Counts the files across all reports, not the reports. For example, two reports with 0
        // and 3 files give 3, so the adapter is refilled; if every report is empty, clear() shows
        // the no-files text instead.
        reportViewModel.getReportFiles().observe(getViewLifecycleOwner(), (ArrayList<ReportWithFile> reportWithFile) -> {
            if (reportWithFile != null) {
                int count = 0;
                for (ReportWithFile r : reportWithFile) {
                    count += r.getReportFiles().size();
                }
                // Selection is stored as positions into the old list, so it must be reset before
                // the items change or it would point at different files.
                clearSelectMode();
                if (count != 0) {
                    reportsList = reportWithFile;
                    fileAdapter.setItems(reportWithFile, reportFilter);
                    fileAdapter.notifyDataSetChanged();
                }
                else {
                    fileAdapter.clear();
                }
            }
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
        });
        // Result of adding a report file: a positive id triggers a reload, while null, zero or a
        // negative id only shows the insert error toast.
        reportViewModel.getReportFileResult().observe(getViewLifecycleOwner(), (Long id) -> {
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
            if (id != null && id > 0)
                reportViewModel.loadFiles();
            else
                CustomTools.ShowToast(requireContext(), getString(R.string.report_file_insert_error));
        });

        // The spinner stays visible until one of the observers above hides it.
        progressBar.setVisibility(View.VISIBLE);
        reportViewModel.loadFiles();

        // Toggles select-all. With 5 items and 2 selected, fileSelected becomes 0..4 and the icon
        // switches to unselect; with all 5 selected it is emptied.
        selectButton.setOnClickListener(view1 -> {
            if (reportViewModel.fileSelected.size() != fileAdapter.getItemCount()) {
                reportViewModel.fileSelected.clear();
                for (int i = 0; i < fileAdapter.getItemCount(); i++) {
                    reportViewModel.fileSelected.add(i);
                }
                selectButton.setImageResource(R.drawable.ic_unselect_all);
            }
            else {
                reportViewModel.fileSelected.clear();
                selectButton.setImageResource(R.drawable.ic_select_all);
            }
            fileAdapter.notifyDataSetChanged();
        });

        deleteButton.setOnClickListener(view1 -> {
            // Delete needs both selection mode and at least one selected position, otherwise only
            // a warning toast is shown.
            if (!reportViewModel.fileSelectMode || reportViewModel.fileSelected.size() == 0) {
                CustomTools.ShowToast(requireContext(), getString(R.string.report_delete_warning));
                return;
            }
            new MaterialAlertDialogBuilder(requireActivity())
                    .setTitle(com.lorvito.updater.R.string.warning_title)
                    .setMessage(R.string.delete_report_message)
                    .setPositiveButton(com.lorvito.updater.R.string.yes, (dialogInterface, i) -> {
                        // Turns the stored positions into ReportFile objects while the adapter
                        // still holds the same list, before the selection is cleared.
                        List<ReportFile> deleteList = new ArrayList<>();
                        for (int z = 0; z < fileAdapter.getItemCount(); z++) {
                            if (reportViewModel.fileSelected.contains(z)) {
                                deleteList.add(fileAdapter.getItem(z));
                            }
                        }
                        // Selection mode is left before the ViewModel deletes, so the next list
                        // update starts unselected.
                        reportViewModel.fileSelectMode = false;
                        selectButton.setVisibility(View.INVISIBLE);
                        reportViewModel.fileSelected.clear();
                        reportViewModel.deleteFileItems(deleteList);
                    })
                    .setNegativeButton(R.string.no, null).show();
        });

        shareButton.setOnClickListener(view1 -> {
            if(!reportViewModel.fileSelectMode || reportViewModel.fileSelected.size() == 0) {
                CustomTools.ShowToast(requireContext(), getString(R.string.report_share_warning));
                return;
            }

            // Same position-to-file mapping as for delete; positions with no matching index are
            // never read.
            List<ReportFile> shareList = new ArrayList<>();
            for (int z = 0; z < fileAdapter.getItemCount(); z++) {
                if (reportViewModel.fileSelected.contains(z)) {
                    shareList.add(fileAdapter.getItem(z));
                }
            }
            // Selection is reset before the share sheet opens, and the later notifyDataSetChanged
            // redraws the rows so the check icons disappear.
            reportViewModel.fileSelectMode = false;
            selectButton.setVisibility(View.INVISIBLE);
            reportViewModel.fileSelected.clear();
            shareReport(shareList);
            fileAdapter.notifyDataSetChanged();
        });

        return view;
    }

    /**
     * Registered as a field initializer, so it exists before the fragment is created, which
     * registerForActivityResult requires.
     */
    private ActivityResultLauncher<Intent> filterLauncher = registerForActivityResult(
       new ActivityResultContracts.StartActivityForResult(),
      result -> {
          if (result.getResultCode() == Activity.RESULT_OK) {
              // Rereads the filter settings the filter activity saved and re-applies them to the
              // cached reportsList.
              reportFilter = new ReportFilter(requireContext());
              fileAdapter.setItems(reportsList, reportFilter);
              fileAdapter.notifyDataSetChanged();
          }
      });

    /**
     * Keeps three lists: reports is the source, fullList holds all their files flattened and
     * sorted, and list holds the filtered files that are shown. Every position used by the
     * fragment indexes list.
     */
    private class ReportFileAdapter extends RecyclerView.Adapter<ReportFileAdapter.ViewHolder> {

        private String[] reportType = null;
        private ArrayList<ReportFile> list = new ArrayList<>();
        private ArrayList<ReportWithFile> reports;
        /**
         * Rebuilt from scratch on every setItems call.
         */
        private ArrayList<ReportFile> fullList = new ArrayList<>();

        public ReportFileAdapter(ArrayList<ReportWithFile> files, ReportFilter filter) {
            setItems(files, filter);
            reportType = getResources().getStringArray(R.array.report_types);
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private TextView nameText, typeText, dateText, pathText, imeiText, createdText;
            private CardView cv;
            private ImageView menuButton, icon;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                typeText = itemView.findViewById(R.id.type);
                imeiText = itemView.findViewById(R.id.imei);
                nameText = itemView.findViewById(R.id.title);
                dateText = itemView.findViewById(R.id.date);
                pathText = itemView.findViewById(com.lorvito.updater.R.id.path);
                createdText = itemView.findViewById(R.id.created);
                menuButton = itemView.findViewById(R.id.menu);
                cv = itemView.findViewById(R.id.params_card);
                icon = itemView.findViewById(R.id.icon);

                // A tap in selection mode toggles the row, and removing the last selected row
                // leaves selection mode. Outside selection mode the tap opens the file.
                cv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // NO_POSITION means the holder is no longer bound to an adapter row, so
                        // the click is ignored.
                        int position = getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION)
                            return;
                        if (reportViewModel.fileSelectMode) {
                            if (!reportViewModel.fileSelected.contains(position)) {
                                reportViewModel.fileSelected.add(position);
                                setSelectIcon();
                            }
                            else {
                                // The cast selects remove(Object). With fileSelected = [1, 3],
                                // remove(3) on an int would try to remove index 3 and fail.
                                reportViewModel.fileSelected.remove((Integer) position);
                                if (reportViewModel.fileSelected.size() == 0) {
                                    reportViewModel.fileSelectMode = false;
                                    selectButton.setVisibility(View.INVISIBLE);
                                }
                                else
                                    setSelectIcon();
                            }
                            notifyItemChanged(position);
                            return;
                        }
                        ReportFileAdapter.this.openFileForView(position);
                    }
                });
                // A long press enters selection mode if needed and then toggles the row the same
                // way a tap does. It always returns true, so no normal click follows.
                cv.setOnLongClickListener(view -> {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION)
                        return true;
                    if (!reportViewModel.fileSelectMode) {
                        reportViewModel.fileSelectMode = true;
                        selectButton.setVisibility(View.VISIBLE);
                    }
                    if (!reportViewModel.fileSelected.contains(position)) {
                        reportViewModel.fileSelected.add(position);
                        setSelectIcon();
                    }
                    else {
                        reportViewModel.fileSelected.remove((Integer) position);
                        if (reportViewModel.fileSelected.size() == 0) {
                            reportViewModel.fileSelectMode = false;
                            selectButton.setVisibility(View.INVISIBLE);
                        }
                        else
                            setSelectIcon();
                    }
                    notifyItemChanged(position);
                    return true;
                });
                menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int position = getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION)
                            return;
                        // Menu item ids are the array indexes: 0 opens the file, 1 shares it and 2
                        // deletes it. The icon is chosen by the same index.
                        String[] menu = getResources().getStringArray(R.array.report_file_popup_menu);
                        PopupMenu popup = new PopupMenu(requireContext(), menuButton);
                        for (int i = 0; i < menu.length; i++) {
                            int imageId = R.drawable.ic_insert_drive_file_black_24dp;
                            if (i == 1)
                                imageId = R.drawable.ic_send;
                            if (i == 2)
                                imageId = R.drawable.ic_delete_black_24dp;
                            MenuItem item = popup.getMenu().add(0, i, 0, menu[i]);
                            // Every menu icon is tinted with the primary green colour.
                            Commons.setPopupImage(requireContext(), item, imageId, getResources().getColor(R.color.colorPrimaryGreen));
                        }
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                if (menuItem.getItemId() == 0) {
                                    openFileForView(position);
                                }

                                if (menuItem.getItemId() == 1) {
                                    List<ReportFile> shareList = new ArrayList<>();
                                    // Shares only this row's file through the same path as
                                    // multi-select sharing.
                                    shareList.add(getItem(position));
                                    shareReport(shareList);
                                }
                                if (menuItem.getItemId() == 2) {
                                    new MaterialAlertDialogBuilder(requireActivity())
                                            .setTitle(com.lorvito.updater.R.string.warning_title)
                                            .setMessage(R.string.report_delete_message)
                                            .setPositiveButton(com.lorvito.updater.R.string.yes, (dialogInterface, i) -> {
                                                // The position is captured when the menu opens and
                                                // is resolved against list only when the delete is
                                                // confirmed.
                                                reportViewModel.deleteFileItem(list.get(position));
                                            })
                                            .setNegativeButton(R.string.no, null).show();
                                }
                                return true;
                            }
                        });
                        Commons.showPopupWithIcons(popup);
                    }
                });
            }
        }

        /**
         * Empties the shown list and the source reports list it references, then shows the
         * no-files text.
         */
        private void clear() {
            list.clear();
            reports.clear();
            notifyDataSetChanged();
            noFilesText.setVisibility(View.VISIBLE);
        }

        /**
         * Flattens the files of every report, sorts them by the filter's sort type, then keeps
         * only the files that pass all active criteria. Sort types are 0 for name ascending, 1 for
         * name descending, 2 for creation date ascending and 3 for creation date descending; any
         * other value leaves the flattened order.
         */
        private void setItems(ArrayList<ReportWithFile> reportsList, ReportFilter filter) {
            reports = reportsList;
            fullList.clear();
            for (ReportWithFile r : reportsList) {
                // Reports with no files, or with a null file list, add nothing.
                if (r.getReportFiles() == null || r.getReportFiles().size() == 0)
                    continue;
                fullList.addAll(r.getReportFiles());
            }
            if (filter != null) {
                int sortMode = reportFilter.getSortType();
                if (sortMode == 0)
                    Collections.sort(fullList, new ReportNameUpComp());
                if (sortMode == 1)
                    Collections.sort(fullList, new ReportNameDownComp());
                if (sortMode == 2)
                    Collections.sort(fullList, new ReportDateUpComp());
                if (sortMode == 3)
                    Collections.sort(fullList, new ReportDateDownComp());
            }
            list.clear();

            // With no name, no dates and no trackers set, every file is shown without testing.
            if (filter.getName().isEmpty() && filter.getStartDate().isEmpty() && filter.getEndDate().isEmpty() && filter.getTrackers().size() == 0) {
                list.addAll(fullList);
            }
            else {
                for (ReportFile obj : fullList) {
                    ReportFile filterfile;
                    filterfile = obj;
                    if (filterfile != null) {
                        // The name test is a case-sensitive substring match. For example, filter
                        // "Trip" keeps "Trip May" and drops "trip May".
                        if (!filter.getName().isEmpty() && !filterfile.getReportName().contains(filter.getName())) {
                            filterfile = null;
                        }
                    }
                    if (filterfile != null) {
                        // The tracker test passes if any one of the filter's trackers is assigned
                        // to the file.
                        if (filter.getTrackersCount() != 0) {
                            // keep the file if at least one of the filter trackers is assigned to it
                            boolean trackerFound = false;
                            for (String trackerName : filter.getTrackers()) {
                                if (filterfile.getAssignedTrackers().contains(trackerName)) {
                                    trackerFound = true;
                                    break;
                                }
                            }
                            if (!trackerFound)
                                filterfile = null;
                        }
                    }
                    if (filterfile != null) {
                        // With both bounds set, the range is inclusive. For start 100 and end 200,
                        // a file created at 150 or 200 stays and one created at 250 is dropped. If
                        // either date parses to -1, the file passes.
                        if (!filter.getStartDate().isEmpty()  && !filter.getEndDate().isEmpty()) {
                            long startDate = Commons.dateToLong(filter.getStartDate());
                            long endDate = Commons.dateToLong(filter.getEndDate());
                            if (startDate == -1 || endDate == -1 || (filterfile.getDateCreated() >= startDate && filterfile.getDateCreated() <= endDate)){
                                //ok
                            }
                            else
                                filterfile = null;
                        }
                        else if (!filter.getStartDate().isEmpty()  && filter.getEndDate().isEmpty()) {
                            // With only a start date, files created at or after it stay; an
                            // unparsable start (-1) lets every file pass.
                            long startDate = Commons.dateToLong(filter.getStartDate());
                            if (startDate == -1) {
                            }
                            else if (filterfile.getDateCreated() >= startDate) {
                                //ok
                            }
                            else
                                filterfile = null;
                        }
                        else if (filter.getStartDate().isEmpty()  && !filter.getEndDate().isEmpty()) {
                            // With only an end date, files created at or before it stay; an
                            // unparsable end (-1) lets every file pass.
                            long endDate = Commons.dateToLong(filter.getEndDate());
                            if (endDate == -1) {
                            }
                            else if (filterfile.getDateCreated() <= endDate) {
                                //ok
                            }
                            else
                                filterfile = null;
                        }
                    }

                    if (filterfile != null)
                        list.add(filterfile);
                }
            }
            // The empty-list text follows the filtered list, so a filter that matches nothing
            // shows it even when files exist.
            if (list.size() == 0) {
                noFilesText.setVisibility(View.VISIBLE);
            }
            else
                noFilesText.setVisibility(View.GONE);

        }

        public ReportFile getItem(int position) {
            return list.get(position);
        }

        @NonNull
        @Override
        public ReportFileAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.report_file_item_layout, parent, false);
            return new ReportFileAdapter.ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull ReportFileAdapter.ViewHolder holder, int position) {
            holder.nameText.setText(list.get(position).getReportName());
            // The type shows the matching report template's name, or the no-template string when
            // the id is 0 or no report matches.
            Report rep = search(list.get(position).getReportId());
            String typeName = (getString(R.string.report_wthout_temlate));
            if (rep != null)
                typeName = rep.getReportTypeToString(requireContext());
            holder.typeText.setText(typeName);

            holder.dateText.setText(list.get(position).getBeginDate() + " - " + list.get(position).getEndDate());
            holder.pathText.setText(list.get(position).getFilePath());
            holder.createdText.setText(getString(R.string.created_text, Commons.dateTimeToString(list.get(position).getDateCreated())));
            // Assigned trackers are joined with "; ", so ["A", "B"] shows as "IMEI: A; B" and an
            // empty list as "IMEI: ".
            String s = "";
            for (String t :
                    list.get(position).getAssignedTrackers()) {
                if (!s.isEmpty())
                    s += "; ";
                s += t;
            }
            holder.imeiText.setText("IMEI: " + s);

            // Selected rows show the check icon and return early, so the file-type icon is not
            // set.
            if (reportViewModel.fileSelected.contains(position)) {
                holder.icon.setImageResource(R.drawable.ic_checked);
                return;
            }

            // Checks run in the order pdf, xls, csv by substring of the path, so a later match
            // overrides an earlier one.
            if (list.get(position).getFilePath().contains(".pdf"))
                holder.icon.setImageResource(R.drawable.ic_pdf);
            if (list.get(position).getFilePath().contains(".xls"))
                holder.icon.setImageResource(R.drawable.ic_xls);
            if (list.get(position).getFilePath().contains(".csv"))
                holder.icon.setImageResource(R.drawable.ic_csv);
        }

        /**
         * Id 0 marks a file with no template. Otherwise this scans reports in a linear pass and
         * skips entries with no report.
         */
        private Report search(long reportId) {
            Report rep = null;
            if (reportId == 0) {
                //no template
                return null;
            }

            for (ReportWithFile r : reports) {
                if (r.getReport() == null)
                    continue;
                if (r.getReport().getId() == reportId) {
                    return r.getReport();
                }
            }
            return rep;
        }



        @Override
        public int getItemCount() {
            return list.size();
        }

        /**
         * The button shows unselect-all only when the selection count equals the number of rows
         * shown.
         */
        private void setSelectIcon() {
            if (reportViewModel.fileSelected.size() == fileAdapter.getItemCount()) {
                selectButton.setImageResource(R.drawable.ic_unselect_all);
            }
            else {
                selectButton.setImageResource(R.drawable.ic_select_all);
            }
        }

        /**
         * Opens the file in any app that handles ACTION_VIEW. Missing or unreadable files only
         * show a toast.
         */
        private void openFileForView(int position) {
            File file = new File(list.get(position).getFilePath());
            if (file.exists() && file.canRead()) {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // From Android N on, a content URI from the app's FileProvider authority is used,
                // because file URIs passed to other apps are rejected there; older versions get a
                // plain file URI.
                Uri uri = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? FileProvider.getUriForFile(requireContext(), "com.app.rtt.fileprovider", file) : Uri.fromFile(file);
                viewIntent.setDataAndType(uri, "*/*");
                viewIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Starting the intent fails when no app can view the file, and that case is
                // reported with a toast instead of a crash.
                try {
                    startActivity(viewIntent);
                } catch (Exception ex) {
                    CustomTools.ShowToast(requireContext(), getString(R.string.no_app_to_handle));
                }
                return;
            }
            else {
                CustomTools.ShowToast(requireContext(), getString(R.string.file_not_found));
                return;
            }
        }
    }

    /**
     * Builds one ACTION_SEND_MULTIPLE intent with every readable file attached and the tracker
     * names in the message text.
     */
    private void shareReport(List<ReportFile> shareList) {
        Logger.i(Tag, "Share link", false);
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
        share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        share.setType("*/*");
        share.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
        share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_report_subject));


        String s = "";
        ArrayList<Uri> fileList = new ArrayList<>();
        for (ReportFile file : shareList) {
            // Tracker names are gathered before the readability check, so a skipped file still
            // adds its trackers. Two files with trackers A and B give "A, B".
            for (String t :
                    file.getAssignedTrackers()) {
                if (!s.isEmpty())
                    s += ", ";
                s += t;
            }
            File nFile = new File(file.getFilePath());
            // Missing or unreadable files are left out of the attachments but do not stop the
            // share.
            if (!nFile.exists() || !nFile.canRead())
                continue;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                fileList.add(FileProvider.getUriForFile(requireContext(),
                        "com.app.rtt.fileprovider", nFile));
            }
            else {
                fileList.add(Uri.fromFile(nFile));
            }
        }

        share.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_report_message, s));
        share.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, fileList);

        startActivity(Intent.createChooser(share, getString(R.string.share_report_title)));
    }

    /**
     * Returns true only if selection mode was active and has now been cleared, together with the
     * select button, the positions and the row icons.
     */
    public boolean clearSelectMode() {
        if (reportViewModel.fileSelectMode) {
            selectButton.setVisibility(View.INVISIBLE);
            reportViewModel.fileSelected.clear();
            reportViewModel.fileSelectMode = false;
            fileAdapter.notifyDataSetChanged();
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Selection is dropped whenever the fragment pauses, so stored positions never carry over
        // to a later list.
        clearSelectMode();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cancels all of the app's notifications only when the fragment is visible on resume.
        if (this.isVisible()) {
            NotificationManagerCompat notificationCompat = NotificationManagerCompat.from(requireContext());
            if (notificationCompat != null) {
                notificationCompat.cancelAll();
            }
        }
    }

    /**
     * Sorts by report name A to Z, ignoring case.
     */
    public static class ReportNameUpComp implements Comparator<ReportFile>
    {
        public int compare(ReportFile left, ReportFile right) {
            return left.getReportName().compareToIgnoreCase(right.getReportName());
        }
    }

    /**
     * Sorts by report name Z to A, ignoring case, by swapping the operands.
     */
    public static class ReportNameDownComp implements Comparator<ReportFile>
    {
        public int compare(ReportFile left, ReportFile right) {
            return right.getReportName().compareToIgnoreCase(left.getReportName());
        }
    }

    /**
     * Sorts by creation time, oldest first. It compares the longs directly instead of subtracting
     * them, so large differences cannot overflow the int result.
     */
    public static class ReportDateUpComp implements Comparator<ReportFile>
    {
        public int compare(ReportFile left, ReportFile right) {
            if (left.getDateCreated() > right.getDateCreated())
                return 1;
            if (left.getDateCreated() < right.getDateCreated())
                return -1;

                    return 0;
        }
    }

    /**
     * Sorts by creation time, newest first, using the reversed comparisons of the ascending
     * version.
     */
    public static class ReportDateDownComp implements Comparator<ReportFile>
    {
        public int compare(ReportFile left, ReportFile right) {
            if (left.getDateCreated() > right.getDateCreated())
                return -1;
            if (left.getDateCreated() < right.getDateCreated())
                return 1;

            return 0;
        }
    }
}
