/*
 * Runs one report generation as a WorkManager job. doWork decodes the template and period from its
 * input and posts them to the report endpoint. It turns the answer's columns and per-tracker rows
 * into a list of string rows and hands that list to csv, xls or pdf, chosen by the file format
 * index. Every exit goes through finish, which builds the output Data and may post a notification.
 * In pdf the objects must be written through pdfObject in the order of their numbers, because the
 * cross-reference table is built from the offsets it records.
 */
package com.app.rtt.reports;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.app.rtt.viewer.App_Application;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.gson.Gson;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds report files: asks the server for the data of a template's type, trackers and period,
 * writes it as PDF, XLS or CSV (one file, or one per tracker) and stores a ReportFile row for each.
 * Its output: "result" 0 on success, else 1 with "message"; "notify" is the id of the
 * notification it showed because the report screen was not in the foreground, or 0.
 */
public class ReportWorker extends Worker {

    /**
     * Indexed by Report.getFileFormat(): 0 PDF, 1 XLS, 2 CSV; the same index picks the writer in
     * doWork.
     */
    private static final String[] EXTENSIONS = {".pdf", ".xls", ".csv"};
    /**
     * One id for every report notification, so a new outcome replaces the previous one instead of
     * adding another.
     */
    private static final int NOTIFY_ID = 1601;

    public ReportWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        // The template is the JSON written by ReportViewModel.createReportToWorker; its id stays
        // null when the template was never stored.
        Report report = new Gson().fromJson(getInputData().getString("report"), Report.class);
        Calendar start = Calendar.getInstance();
        // A missing start or end falls back to 0, the epoch.
        start.setTimeInMillis(getInputData().getLong("start", 0));
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(getInputData().getLong("end", 0));
        // The period runs to the last second of its end day.
        end.set(Calendar.HOUR_OF_DAY, 23);
        end.set(Calendar.MINUTE, 59);
        end.set(Calendar.SECOND, 59);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        Map<String, String> params = new HashMap<>();
        params.put("username", settings.getString("pref_lgt_login", ""));
        params.put("passmd", CustomTools.getMD5String(settings.getString("pref_lgt_passwd", "")));
        params.put("type", String.valueOf(report.getReportTypeIntValue()));
        params.put("trackers", TextUtils.join(",", report.getAssignedTrackers()));
        // The server takes seconds, so the milliseconds are divided by 1000 and any remainder
        // dropped: 1700000000500 ms gives 1700000000.
        params.put("from", String.valueOf(start.getTimeInMillis() / 1000));
        params.put("to", String.valueOf(end.getTimeInMillis() / 1000));
        params.put("fields", new Gson().toJson(report.getFields()));
        JSONArray columns;
        JSONArray trackers;
        try {
            JSONObject answer = new JSONObject(HttpTools.get_https_post_response(context,
                    WebApi.getReportPhpPath(context), params));
            // Any result other than 1000 ends the run with the server's message, or a generic load
            // error when it sends none.
            if (answer.getInt("result") != 1000)
                return finish(context, 1, answer.optString("message", context.getString(R.string.model_param_load_error)));
            columns = answer.getJSONArray("columns");
            trackers = answer.getJSONArray("trackers");
        } catch (JSONException | NullPointerException e) {
            return finish(context, 1, context.getString(R.string.model_param_load_error));
        }

        // An unnamed template takes the localized name of its type, both for the title row and for
        // the file name.
        String name = report.getReportName().isEmpty() ? report.getReportTypeToString(context) : report.getReportName();
        String begin = Commons.dateToString(start.getTimeInMillis()).toString();
        String until = Commons.dateToString(end.getTimeInMillis()).toString();
        String folder = settings.getString("pref_export_folder", "");
        // When the export folder setting is empty, files go to a reports subfolder of the app's
        // external files directory. If the folder cannot be made, the failure surfaces as an
        // IOException when the file is opened.
        File dir = new File(folder.isEmpty() ? context.getExternalFilesDir(null).getPath() : folder, "reports");
        dir.mkdirs();
        // One stamp is shared by all files of the run; Locale.US keeps its digits ASCII.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // Files built without a stored template get 0, which ReportViewModel.loadFiles groups
        // under a null report.
        long reportId = report.getId() == null ? 0 : report.getId();
        try {
            // Save type 1 makes a file for each tracker, 0 one file for all of them.
            int files = report.getSaveReportType() == 1 ? trackers.length() : 1;
            for (int f = 0; f < files; f++) {
                List<String[]> rows = new ArrayList<>();
                rows.add(new String[]{name});
                rows.add(new String[]{begin + " - " + until});
                ArrayList<String> codes = new ArrayList<>();
                // With one file, t covers every tracker; with a file per tracker, it covers only
                // tracker f. Three trackers under save type 1 give three files with t = 0, 1, 2. A
                // single tracker under save type 1 behaves like one file, with no code suffix. No
                // trackers under save type 1 writes nothing and still reports success.
                for (int t = files == 1 ? 0 : f; t < (files == 1 ? trackers.length() : f + 1); t++) {
                    JSONObject tracker = trackers.getJSONObject(t);
                    codes.add(tracker.getString("code"));
                    // An empty row separates trackers; csv writes it as a blank line, pdf as an
                    // empty line.
                    rows.add(new String[0]);
                    rows.add(new String[]{tracker.getString("name") + " (" + tracker.getString("code") + ")"});
                    // The column header is repeated for each tracker's block.
                    rows.add(toStrings(columns));
                    JSONArray data = tracker.getJSONArray("rows");
                    for (int r = 0; r < data.length(); r++)
                        rows.add(toStrings(data.getJSONArray(r)));
                }
                // The tracker code is added only when files are split. Every character other than
                // ASCII letters, digits, underscore, dot and hyphen becomes an underscore, so "My
                // report/1" gives "My_report_1".
                String fileName = (name + "_" + stamp + (files == 1 ? "" : "_" + codes.get(0)))
                        .replaceAll("[^\\w.-]", "_") + EXTENSIONS[report.getFileFormat()];
                File file = new File(dir, fileName);
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(report.getFileFormat() == 0 ? pdf(rows) : report.getFileFormat() == 1 ? xls(rows) : csv(rows));
                }
                // One row per file, stored after the stream is closed.
                App_Application.getInstance().getReportDatabase().reportDao().insertFile(new ReportFile(reportId, name,
                        begin, until, System.currentTimeMillis(), file.getPath(), codes));
            }
        } catch (JSONException | IOException e) {
            // A bad tracker entry or a write failure stops the run. Files and rows already made
            // for earlier trackers stay.
            return finish(context, 1, context.getString(R.string.report_file_insert_error));
        }
        return finish(context, 0, context.getString(R.string.create_report_file_complete));
    }

    /**
     * When the report screen is not in the foreground the outcome is also shown as a notification,
     * which opens the report files.
     */
    private Result finish(Context context, int result, String message) {
        int notify = 0;
        WorkerHandler handler = App_Application.getInstance().getWorkerHandler();
        // With no handler, or one in a state other than 1, the outcome is also shown as a
        // notification.
        if (handler == null || handler.getState() != 1) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist only from Android O; creating an existing channel again does not add
            // a second one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                manager.createNotificationChannel(new NotificationChannel("reports",
                        context.getString(R.string.import_reports), NotificationManager.IMPORTANCE_DEFAULT));
            // set_archive carries whether the run succeeded.
            Intent intent = new Intent(context, MainReportActivity.class).putExtra("set_archive", result == 0);
            // With request code 0 the pending intent is reused, so FLAG_UPDATE_CURRENT is what
            // replaces the old set_archive extra.
            manager.notify(NOTIFY_ID, new NotificationCompat.Builder(context, "reports")
                    .setSmallIcon(R.drawable.ic_complete)
                    .setContentTitle(context.getString(R.string.import_reports))
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(context, 0, intent,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                    .build());
            notify = NOTIFY_ID;
        }
        Data output = new Data.Builder().putInt("result", result).putString("message", message)
                .putInt("notify", notify).build();
        // A failure still carries the output Data, which observeWorker reads for any finished
        // state except CANCELLED.
        return result == 0 ? Result.success(output) : Result.failure(output);
    }

    private static String[] toStrings(JSONArray array) throws JSONException {
        String[] values = new String[array.length()];
        for (int i = 0; i < values.length; i++)
            values[i] = array.getString(i);
        return values;
    }

    static byte[] csv(List<String[]> rows) {
        StringBuilder text = new StringBuilder();
        for (String[] row : rows) {
            for (int i = 0; i < row.length; i++) {
                String value = row[i];
                // Only values containing a semicolon or quote are quoted, with inner quotes
                // doubled: a"b becomes "a""b".
                if (value.contains(";") || value.contains("\""))
                    value = "\"" + value.replace("\"", "\"\"") + "\"";
                // Semicolon separates values, and CRLF ends every row.
                text.append(i == 0 ? "" : ";").append(value);
            }
            text.append("\r\n");
        }
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * An Excel 2003 XML workbook with one sheet.
     */
    static byte[] xls(List<String[]> rows) {
        StringBuilder text = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Workbook"
                + " xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\""
                + " xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\">\n<Worksheet ss:Name=\"Report\"><Table>\n");
        for (String[] row : rows) {
            text.append("<Row>");
            for (String value : row)
                text.append("<Cell><Data ss:Type=\"String\">").append(TextUtils.htmlEncode(value)).append("</Data></Cell>");
            text.append("</Row>\n");
        }
        return text.append("</Table></Worksheet>\n</Workbook>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A PDF of A4 pages with the rows as lines of a fixed-width font, columns padded to line up.
     */
    static byte[] pdf(List<String[]> rows) throws IOException {
        // Widths of the first 16 columns are measured only on rows with more than one value. The
        // title, period and tracker lines therefore neither widen the columns nor get padded.
        int[] widths = new int[16];
        for (String[] row : rows)
            if (row.length > 1)
                for (int i = 0; i < row.length && i < widths.length; i++)
                    widths[i] = Math.max(widths[i], row[i].length());
        List<String> lines = new ArrayList<>();
        for (String[] row : rows) {
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < row.length; i++)
                line.append(row.length > 1 && i < widths.length ? String.format("%-" + (widths[i] + 2) + "s", row[i]) : row[i]);
            // The backslash must be escaped first, or the backslashes added before parentheses,
            // which delimit PDF string literals, would be doubled.
            lines.add(line.toString().replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)"));
        }
        // 70 lines per page, rounded up: 140 lines give 2 pages, 141 give 3, and there is never
        // less than one.
        int pages = Math.max(1, (lines.size() + 69) / 70);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        out.write("%PDF-1.4\n".getBytes(StandardCharsets.US_ASCII));
        StringBuilder kids = new StringBuilder();
        // Objects 1 to 3 are the catalog, page tree and font; page p then takes 4+2p and its
        // content 5+2p, so p = 1 gives 6 and 7.
        for (int p = 0; p < pages; p++)
            kids.append(4 + 2 * p).append(" 0 R ");
        pdfObject(out, offsets, "<< /Type /Catalog /Pages 2 0 R >>".getBytes(StandardCharsets.US_ASCII));
        pdfObject(out, offsets, ("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>").getBytes(StandardCharsets.US_ASCII));
        pdfObject(out, offsets, "<< /Type /Font /Subtype /Type1 /BaseFont /Courier /Encoding /WinAnsiEncoding >>".getBytes(StandardCharsets.US_ASCII));
        for (int p = 0; p < pages; p++) {
            // Courier 8 pt with 11 pt leading starts at x 30, y 815 on an 842-high page. Since '
            // moves down before each line, the first line sits at 804 and the 70th at 45.
            StringBuilder content = new StringBuilder("BT /F1 8 Tf 11 TL 30 815 Td\n");
            for (String line : lines.subList(p * 70, Math.min(lines.size(), p * 70 + 70)))
                content.append('(').append(line).append(") '\n");
            // windows-1252 matches WinAnsiEncoding; characters it lacks are written as "?".
            byte[] stream = content.append("ET").toString().getBytes(Charset.forName("windows-1252"));
            pdfObject(out, offsets, ("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * p) + " 0 R >>").getBytes(StandardCharsets.US_ASCII));
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Length counts the encoded bytes, not characters.
            body.write(("<< /Length " + stream.length + " >>\nstream\n").getBytes(StandardCharsets.US_ASCII));
            body.write(stream);
            body.write("\nendstream".getBytes(StandardCharsets.US_ASCII));
            pdfObject(out, offsets, body.toByteArray());
        }
        // The byte position of the xref table, which startxref must point to.
        int xref = out.size();
        StringBuilder tail = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets)
            tail.append(String.format(Locale.US, "%010d 00000 n \n", offset));
        tail.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        out.write(tail.toString().getBytes(StandardCharsets.US_ASCII));
        return out.toByteArray();
    }

    private static void pdfObject(ByteArrayOutputStream out, List<Integer> offsets, byte[] body) throws IOException {
        // The offset is taken before the header, so it points at "N 0 obj". N is the list size
        // after the add, which ties object numbers to call order.
        offsets.add(out.size());
        out.write(((offsets.size()) + " 0 obj\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.write("\nendobj\n".getBytes(StandardCharsets.US_ASCII));
    }
}
