/*
 * Lists report files in a RecyclerView and lets the user open, share or delete them, either one at
 * a time from a popup menu on each row or in groups through a selection. The selection lives in
 * FinanceViewModel as the fileSelectMode flag and the fileSelected list of adapter positions, and
 * HistoryFragment's share, delete and select-all buttons use it too. A long press starts selection
 * mode, and while it is on a tap toggles a row instead of opening it; the select button passed in
 * is shown during selection and its icon switches between select-all and unselect-all. Files go to
 * other apps as FileProvider content URIs on Android 7 and later and as file URIs before that.
 */
package com.app.rtt.finances;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.lib.customtools.CustomTools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {

    /**
     * Used to inflate strings, build popups and dialogs, and start activities, and
     * FLAG_ACTIVITY_NEW_TASK is added before starting activities through it.
     */
    private final Context context;

    /**
     * May be null, and every use checks for that; when it is set, setSelectIcon casts it to
     * ImageButton, so it has to be one.
     */
    private View selectButton;
    /**
     * The constructor keeps the list it is given, not a copy, so removals here change the caller's
     * list as well.
     */
    private ArrayList<File> filesList;
    private FinanceViewModel reportViewModel;
    /**
     * Passed back to getFiles to reload the same kind of report when the list runs empty.
     */
    private int mode;


    public HistoryAdapter(Context context, ArrayList<File> list, int mode, FinanceViewModel viewModel, View selectButton) {
        this.filesList = list;
        this.reportViewModel = viewModel;
        this.context = context;
        this.selectButton = selectButton;
        this.mode = mode;

    }

    public File getItem(int position) {
        return filesList.get(position);
    }

    /**
     * Only removes the file from the list and sends no notification, so the caller has to notify
     * the RecyclerView itself.
     */
    public void remove(int position) {
        if (filesList != null) {
            filesList.remove(position);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView typeText;
        private TextView imeiText;
        private TextView dateText;
        private TextView nameText;
        private TextView pathText;
        private TextView createdText;
        private ImageView menuButton;
        private CardView cv;
        private ImageView icon;

        public ViewHolder(View v) {
            super(v);
            typeText = v.findViewById(R.id.type);
            imeiText = v.findViewById(R.id.imei);
            nameText = v.findViewById(R.id.title);
            dateText = v.findViewById(R.id.date);
            pathText = v.findViewById(com.lorvito.updater.R.id.path);
            createdText = v.findViewById(R.id.created);
            menuButton = v.findViewById(R.id.menu);
            cv = v.findViewById(R.id.params_card);
            icon = v.findViewById(R.id.icon);

            cv.setOnClickListener(v1 -> {
                // The position is read at click time, and it is NO_POSITION while the row is being
                // removed or laid out again, in which case the click is ignored.
                int adapterPosition = getAdapterPosition();
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    if(reportViewModel.fileSelectMode) {
                        if(!reportViewModel.fileSelected.contains(adapterPosition)) {
                            reportViewModel.fileSelected.add(adapterPosition);
                            setSelectIcon();
                        } else {
                            // The Integer cast makes the list remove by value rather than by
                            // index; with selection [5], remove(5) without the cast would try to
                            // remove index 5.
                            reportViewModel.fileSelected.remove((Integer) adapterPosition);
                            // Unselecting the last selected row ends selection mode and hides the
                            // select button.
                            if(reportViewModel.fileSelected.size() == 0) {
                                reportViewModel.fileSelectMode = false;
                                if (selectButton != null) {
                                    selectButton.setVisibility(View.INVISIBLE);
                                }
                            } else {
                                setSelectIcon();
                            }
                        }
                        // Binds the row again so its icon switches between the check mark and the
                        // file type icon.
                        notifyItemChanged(adapterPosition);
                    } else {
                        openFileForView(adapterPosition);
                    }
                }
            });

            // A long press turns selection mode on when it is off and then toggles the row in the
            // same way as a tap, and returning true consumes the event so no tap follows.
            cv.setOnLongClickListener(v12 -> {
                int adapterPosition = getAdapterPosition();
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    if(!reportViewModel.fileSelectMode) {
                        reportViewModel.fileSelectMode = true;
                        if (selectButton != null) {
                            selectButton.setVisibility(View.VISIBLE);
                        }
                    }
                    if(!reportViewModel.fileSelected.contains(adapterPosition)) {
                        reportViewModel.fileSelected.add(adapterPosition);
                        setSelectIcon();
                    } else {
                        reportViewModel.fileSelected.remove((Integer) adapterPosition);
                        if(reportViewModel.fileSelected.size() == 0) {
                            reportViewModel.fileSelectMode = false;
                            if (selectButton != null) {
                                selectButton.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            setSelectIcon();
                        }
                    }
                    notifyItemChanged(adapterPosition);
                }
                return true;
            });

            menuButton.setOnClickListener(v12 -> {
                int adapterPosition = getAdapterPosition();
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    String[] menu_items = context.getResources().getStringArray(R.array.report_file_popup_menu);
                    MenuItem menuItem;
                    PopupMenu popup = new PopupMenu(context, menuButton);

                    // Each item id is its index in the string array, and the listener below maps 0
                    // to open, 1 to share and 2 to delete, so the array order must match; index 1
                    // gets the send icon, 2 the delete icon, and every other index the file icon.
                    for (int i = 0; i < menu_items.length; i++) {
                        int icon = R.drawable.ic_insert_drive_file_black_24dp;
                        switch (i) {
                            case 1: {
                                icon = R.drawable.ic_send;
                                break;
                            }
                            case 2: {
                                icon = R.drawable.ic_delete_black_24dp;
                                break;
                            }
                        }
                        menuItem = popup.getMenu().add(Menu.NONE, i, Menu.NONE, menu_items[i]);
                        Commons.setPopupImage(context, menuItem, icon, context.getResources().getColor(R.color.colorPrimaryGreen));
                    }
                    popup.setOnMenuItemClickListener(item -> {
                        if (item.getItemId() == 0) {
                            openFileForView(adapterPosition);
                        }
                        if (item.getItemId() == 1) {
                            List<File> files = new ArrayList<>();
                            files.add(getItem(adapterPosition));
                            shareReport(files);
                        }
                        if (item.getItemId() == 2) {
                            new MaterialAlertDialogBuilder(context)
                                    .setTitle(com.lorvito.updater.R.string.warning_title)
                                    .setMessage(R.string.report_delete_message)
                                    .setPositiveButton(com.lorvito.updater.R.string.yes, (dialog, which) -> {
                                // Uses the position taken when the menu was opened, not the one at
                                // the moment the dialog is confirmed.
                                if (filesList.get(adapterPosition).delete()) {
                                    CustomTools.ShowToast(context, context.getString(R.string.file_deleted));
                                    notifyItemRemoved(adapterPosition);
                                    filesList.remove(adapterPosition);
                                    // Selected positions after the deleted row move down by one
                                    // and the deleted one is dropped, so deleting row 4 from the
                                    // selection [1, 4, 6] leaves [1, 5].
                                    List<Integer> shifted = new ArrayList<>();
                                    for (Integer selected : reportViewModel.fileSelected) {
                                        if (selected < adapterPosition) {
                                            shifted.add(selected);
                                        } else if (selected > adapterPosition) {
                                            shifted.add(selected - 1);
                                        }
                                    }
                                    reportViewModel.fileSelected.clear();
                                    reportViewModel.fileSelected.addAll(shifted);
                                } else {
                                    CustomTools.ShowToast(context, context.getString(R.string.file_not_deleted));
                                }
                                // Runs whether or not the delete worked, and an empty list asks
                                // the view model to reload the files for this mode.
                                if(filesList.size() == 0) {
                                    reportViewModel.getFiles(mode);
                                }
                            }).setNegativeButton(R.string.no, null).show();
                        }
                        return true;
                    });
                    Commons.showPopupWithIcons(popup);
                }
            });
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.report_file_item_layout, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.nameText.setText(filesList.get(position).getName());
        // Names that contain "payments" get the payment label, and all other names get the input
        // label.
        boolean is_pay = filesList.get(position).getName().contains("payments");
        String type = is_pay ? context.getString(R.string.pay_card_text) : context.getString(R.string.input_card_text);
        holder.typeText.setText(type);
        // The date is the second part of the name split on "_", so "a_b_c.pdf" shows "b", and a
        // name without "_" gives one part and sets no date.
        String[] parts = filesList.get(position).getName().split("_");
        if(parts != null && parts.length >= 2) {
            holder.dateText.setText(parts[1]);
        }
        holder.pathText.setText(filesList.get(position).getPath());
        holder.createdText.setText(context.getString(R.string.created_text, Commons.dateTimeToString(filesList.get(position).lastModified())));
        holder.imeiText.setVisibility(View.GONE);

        // Selected rows show a check mark, and the others get an icon from the extension; the
        // checks run in order, so a name containing several extensions ends with the last one that
        // matches.
        if(reportViewModel.fileSelected.contains(position)) {
            holder.icon.setImageResource(R.drawable.ic_checked);
        } else {

            if (filesList.get(position).getName().contains(".pdf")) {
                holder.icon.setImageResource(R.drawable.ic_pdf);
            }
            if (filesList.get(position).getName().contains(".xls")) {
                holder.icon.setImageResource(R.drawable.ic_xls);
            }
            if (filesList.get(position).getName().contains(".csv")) {
                holder.icon.setImageResource(R.drawable.ic_csv);
            }
        }
    }

    @Override
    public int getItemCount() {
        return filesList.size();
    }

    /**
     * Files that are missing or unreadable are skipped without a message, and the chooser opens
     * even when no file is left to attach.
     */
    public void shareReport(List<File> files) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        emailIntent.setType("*/*");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_payment_subject));

        ArrayList<Uri> uris = new ArrayList<>();
        for(File file : files) {
            if (file.exists() && file.canRead()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // FileProvider.getUriForFile throws IllegalArgumentException when the file is
                    // outside the paths set up for that authority.
                    uris.add(FileProvider.getUriForFile(context, "com.app.rtt.fileprovider", file));
                } else {
                    uris.add(Uri.fromFile(file));
                }
            }
        }
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.share_report_title)));
    }

    /**
     * The unselect-all icon shows only when every row is selected, so 3 of 3 shows unselect-all
     * and 2 of 3 shows select-all.
     */
    private void setSelectIcon() {
        int listsize = reportViewModel.fileSelected.size();
        if (listsize != getItemCount()) {
            if (selectButton != null) {
                ((ImageButton) selectButton).setImageResource(R.drawable.ic_select_all);
            }
        } else {
            if (selectButton != null) {
                ((ImageButton) selectButton).setImageResource(R.drawable.ic_unselect_all);
            }
        }
    }

    private void openFileForView(int position) {

        File f = filesList.get(position);
        if (f != null && f.exists() && f.canRead()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri data;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                data = FileProvider.getUriForFile(context, "com.app.rtt.fileprovider", f);
            } else {
                data = Uri.fromFile(f);
            }

            // The MIME type comes from the content resolver for the URI, so the viewing app can be
            // picked by file type.
            String mime = context.getContentResolver().getType(data);
            intent.setDataAndType(data, mime);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(intent);
            } catch (Exception ex) {
                CustomTools.ShowToast(context, context.getString(R.string.no_app_to_handle));
            }
        } else {
            CustomTools.ShowToast(context, context.getString(R.string.file_not_found));
        }
    }
}
