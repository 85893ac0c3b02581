/*
 * Shows finance documents as rows with title, date and sum (plus the paid state for an invoice),
 * each with a popup menu. Opening a row replaces the activity's frame_layout with a
 * DocViewFragment given the document's prefix, number and the adapter's mode. The PDF item writes
 * the file on a worker thread and posts the outcome back to the main thread, reporting through
 * OnPdfCreate. The delete item is offered only for an unpaid invoice; it asks for confirmation and
 * then passes the invoice to the view model.
 */
package com.app.rtt.finances;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import android.widget.PopupMenu;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.viewer.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.lib.customtools.CustomTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Rows of acts, invoices or certificates, by the mode of the document screen (0, 1, 2). A row
 * opens its document page; its menu also makes a PDF of the document in the finance folder, and
 * deletes an unpaid invoice.
 */
public class InvoiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Called on the main thread. onStart is followed by onFinish once writing ends, whether it
     * worked or not; when the folder can't be made, only onPermissionRequired is called.
     */
    public interface OnPdfCreate {
        void onStart();

        void onFinish();

        void onPermissionRequired();
    }

    /**
     * Held as given, not copied, so the caller's later changes show once the adapter is notified.
     */
    private final ArrayList<? extends Act> list;
    private final int mode;
    private final FinanceViewModel viewModel;
    private final FragmentActivity activity;
    private OnPdfCreate onPdfCreate;

    public InvoiceAdapter(ArrayList<Act> acts, int mode, FinanceViewModel viewModel, FragmentActivity activity) {
        this(activity, acts, mode, viewModel);
    }

    public InvoiceAdapter(FragmentActivity activity, ArrayList<? extends Act> list, int mode, FinanceViewModel viewModel) {
        this.activity = activity;
        this.list = list;
        this.mode = mode;
        this.viewModel = viewModel;
    }

    public InvoiceAdapter(ArrayList<Certificate> certificates, int mode, FragmentActivity activity, FinanceViewModel viewModel) {
        this(activity, certificates, mode, viewModel);
    }

    public void setOnPdfCreate(OnPdfCreate onPdfCreate) {
        this.onPdfCreate = onPdfCreate;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.invoice_item_layout, parent, false);
        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is made, and the
        // row's views are looked up again on each bind.
        return new RecyclerView.ViewHolder(v) {};
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Act doc = list.get(position);
        View v = holder.itemView;
        ((TextView) v.findViewById(R.id.name)).setText(title(doc));
        ((TextView) v.findViewById(R.id.date)).setText(doc.getDate());
        // For example, a sum of 150.5 with currency "USD" gives "150.50 USD"; an invoice then adds
        // ", " and its paid or not-paid text.
        String sum = String.format("%.2f %s", doc.getSum(), doc.getCurrency());
        if (doc instanceof Invoice) {
            sum += ", " + activity.getString(((Invoice) doc).isPaid() ? R.string.invoice_paid : R.string.invoice_not_paid);
        }
        ((TextView) v.findViewById(R.id.sum)).setText(sum);
        // Listeners are set again on each bind so that they capture this position's document,
        // because row views are reused for other positions.
        v.setOnClickListener(view -> open(doc));
        ImageView menuButton = v.findViewById(R.id.menu);
        menuButton.setOnClickListener(view -> {
            PopupMenu popup = new PopupMenu(activity, menuButton);
            popup.getMenu().add(Menu.NONE, 0, Menu.NONE, R.string.finance_doc_open);
            popup.getMenu().add(Menu.NONE, 1, Menu.NONE, R.string.finance_doc_pdf);
            if (doc instanceof Invoice && !((Invoice) doc).isPaid()) {
                popup.getMenu().add(Menu.NONE, 2, Menu.NONE, R.string.finance_doc_delete);
            }
            popup.setOnMenuItemClickListener(item -> {
                if (item.getItemId() == 0) {
                    open(doc);
                } else if (item.getItemId() == 1) {
                    createPdf(doc);
                } else {
                    // Only item 2 reaches this branch, and that item is added only for an unpaid
                    // invoice, so the cast below always gets an Invoice.
                    new MaterialAlertDialogBuilder(activity)
                            .setMessage(activity.getString(R.string.finance_doc_delete_message, title(doc)))
                            .setPositiveButton(com.lorvito.updater.R.string.yes, (dialog, which) -> viewModel.deleteInvoice((Invoice) doc))
                            .setNegativeButton(R.string.no, null)
                            .show();
                }
                return true;
            });
            popup.show();
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    private String title(Act doc) {
        // For example, prefix "A" and number "17" give "A-17", and an empty prefix gives just
        // "17"; the same title names the PDF and fills the delete message.
        return doc.getPrefix().isEmpty() ? doc.getNumber() : doc.getPrefix() + "-" + doc.getNumber();
    }

    private void open(Act doc) {
        DocViewFragment fragment = new DocViewFragment();
        Bundle args = new Bundle();
        args.putString("url_prefix", doc.getPrefix());
        args.putString("url_num", doc.getNumber());
        args.putInt("mode", mode);
        fragment.setArguments(args);
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.frame_layout, fragment);
        // The back stack entry lets back return from the document page to this list.
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Writes the document's title, date and sum as a one-page PDF "<kind>_<title>.pdf" in the
     * finance folder and offers it to a viewer. A folder that can't be made asks for the write
     * permission.
     */
    private void createPdf(Act doc) {
        File folder = FinanceViewModel.getFinanceFolder(activity);
        // An existing folder skips mkdirs. A failed create only reports onPermissionRequired, so
        // onStart and onFinish are not called.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            if (onPdfCreate != null) onPdfCreate.onPermissionRequired();
            return;
        }
        if (onPdfCreate != null) onPdfCreate.onStart();
        String[] kinds = {"act", "invoice", "certificate"};
        // Math.min keeps any mode above 2 on "certificate"; for example, mode 1 and title "A-17"
        // give "invoice_A-17.pdf".
        File file = new File(folder, kinds[Math.min(mode, 2)] + "_" + title(doc) + ".pdf");
        String[] lines = {title(doc), doc.getDate(), String.format("%.2f %s", doc.getSum(), doc.getCurrency())};
        // Plain ASCII keeps the small hand-made PDF; other text is drawn by PdfDocument, whose
        // system font has the glyphs that the built-in Helvetica lacks.
        boolean ascii = StandardCharsets.US_ASCII.newEncoder().canEncode(String.join("", lines));
        // The outcome is posted to the main looper because the toasts and the viewer start need
        // the main thread.
        new Thread(() -> {
            boolean saved = true;
            try (FileOutputStream out = new FileOutputStream(file)) {
                if (ascii) {
                    out.write(pdfText(lines).getBytes(StandardCharsets.US_ASCII));
                } else {
                    PdfDocument pdf = new PdfDocument();
                    try {
                        PdfDocument.Page page = pdf.startPage(new PdfDocument.PageInfo.Builder(595, 842, 1).create());
                        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        paint.setTextSize(14);
                        for (int i = 0; i < lines.length; i++) {
                            // Canvas y grows downward, so the baselines fall at 52, 76 and 100.
                            // Since 842 minus the hand-made PDF's start of 790 is 52, both paths
                            // place the text alike.
                            page.getCanvas().drawText(lines[i], 40, 52 + 24 * i, paint);
                        }
                        pdf.finishPage(page);
                        pdf.writeTo(out);
                    } finally {
                        pdf.close();
                    }
                }
            } catch (IOException | RuntimeException e) {
                // Any failure, whether I/O or from PdfDocument, leaves done false, so the error
                // toast shows instead of the viewer.
                saved = false;
            }
            final boolean done = saved;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (onPdfCreate != null) onPdfCreate.onFinish();
                if (!done) {
                    CustomTools.ShowToast(activity, activity.getString(R.string.param_save_error));
                    return;
                }
                CustomTools.ShowToast(activity, activity.getString(R.string.finance_file_saved, file.getPath()));
                // A content URI with a read grant lets another app's viewer open the file without
                // file access of its own.
                Uri uri = FileProvider.getUriForFile(activity, "com.app.rtt.fileprovider", file);
                Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    activity.startActivity(intent);
                } catch (Exception ex) {
                    CustomTools.ShowToast(activity, activity.getString(R.string.no_app_to_handle));
                }
            });
        }).start();
    }

    /**
     * A one-page PDF (A4, Helvetica 14) with one line of text each.
     */
    private static String pdfText(String... lines) {
        // Begins a text object in font F1 at size 14, at x 40 and y 790 from the page bottom;
        // after each line the position moves 24 down.
        StringBuilder stream = new StringBuilder("BT /F1 14 Tf 40 790 Td");
        for (String line : lines) {
            // The backslash is escaped first, so the backslashes added for parentheses are not
            // doubled; for example, "a(b)" becomes "a\(b\)".
            stream.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj 0 -24 Td");
        }
        stream.append(" ET");
        // Objects 1 to 5 are the catalog, page tree, page, content stream and font, and the
        // references inside them use these numbers. The stream's /Length is a character count,
        // which equals its byte count only because this path gets ASCII text alone.
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            // Each entry records the object's offset before the object is appended; for example,
            // the first object follows the 9 characters of "%PDF-1.4\n", giving 0000000009.
            xref.append(String.format(Locale.ROOT, "%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        // startxref is where the xref table begins, which is the length just before it is
        // appended. /Size 6 counts the free entry 0 and the five objects.
        int start = pdf.length();
        return pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n").toString();
    }
}
