/*
 * Each level method prints to logcat first, then passes level, tag, message and an optional
 * throwable to write, which does the file part under a class-wide lock. Apart from debugLogging,
 * the static fields set through the setters steer only that file part. write uses the document
 * tree when both logFolder and context are set, and filePath otherwise, reopening and closing the
 * file for every line.
 */
package com.lib.logger;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's log. Every line goes to logcat (verbose and debug lines only in a debug build). A
 * line whose last argument is true is also appended to the log file while file logging is on
 * ("pref_log_mode"): "<name>.log" in the chosen log folder tree when one is set, otherwise in the
 * app folder path.
 */
public final class Logger {

    /**
     * Gates only the logcat output of v and d; their file lines depend on toFile and fileLogging
     * alone.
     */
    private static boolean debugLogging;
    private static boolean fileLogging;
    private static String fileName = "log";
    /**
     * Empty by default, so without a log folder tree no file is written until a path is set.
     */
    private static String filePath = "";
    /**
     * A tree URI that is used only when context is also set; it then takes the place of filePath.
     */
    private static Uri logFolder;
    private static String appVersion = "";
    private static Context context;

    private Logger() {
    }

    public static void setDebugLogging(boolean enabled) { debugLogging = enabled; }

    public static void setFileLogging(boolean enabled) { fileLogging = enabled; }

    public static void setFileName(String name) { fileName = name; }

    public static void setFilePath(String path) { filePath = path; }

    public static void setLogFolder(Uri folder) { logFolder = folder; }

    public static void setAppVersion(String version) { appVersion = version; }

    public static void setContext(Context appContext) { context = appContext; }

    public static void v(String tag, String message, boolean toFile) {
        if (debugLogging) Log.v(tag, String.valueOf(message));
        write("V", tag, message, null, toFile);
    }

    public static void d(String tag, String message, boolean toFile) {
        if (debugLogging) Log.d(tag, String.valueOf(message));
        write("D", tag, message, null, toFile);
    }

    public static void i(String tag, String message, boolean toFile) {
        Log.i(tag, String.valueOf(message));
        write("I", tag, message, null, toFile);
    }

    public static void w(String tag, String message, boolean toFile) {
        Log.w(tag, String.valueOf(message));
        write("W", tag, message, null, toFile);
    }

    public static void w(String tag, Throwable error, boolean toFile) {
        Log.w(tag, error);
        write("W", tag, "", error, toFile);
    }

    public static void e(String tag, String message, boolean toFile) {
        Log.e(tag, String.valueOf(message));
        write("E", tag, message, null, toFile);
    }

    public static void e(String tag, String message, Throwable error, boolean toFile) {
        Log.e(tag, String.valueOf(message), error);
        write("E", tag, message, error, toFile);
    }

    /**
     * A new file starts with the app version. Writing errors are only reported to logcat, so
     * logging never breaks the caller.
     */
    private static synchronized void write(String level, String tag, String message,
                                           Throwable error, boolean toFile) {
        // Returns before any formatting, so lines not meant for the file, and all lines while file
        // logging is off, cost only this check.
        if (!toFile || !fileLogging) return;
        // One line per call: the timestamp, a space, the one-letter level, a slash, the tag, a
        // colon and the message, as in "E/HttpTools: Time-out: " followed by the address.
        StringBuilder line = new StringBuilder()
                .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()))
                .append(' ').append(level).append('/').append(tag).append(": ").append(message).append('\n');
        if (error != null) {
            StringWriter trace = new StringWriter();
            error.printStackTrace(new PrintWriter(trace));
            line.append(trace);
        }
        String name = fileName + ".log";
        try {
            OutputStream out;
            boolean created;
            if (logFolder != null && context != null) {
                DocumentFile folder = DocumentFile.fromTreeUri(context, logFolder);
                // fromTreeUri can give null; then no file is looked up or created, and the method
                // returns at the null check below.
                DocumentFile file = folder == null ? null : folder.findFile(name);
                created = file == null;
                if (created && folder != null) file = folder.createFile("text/plain", name);
                if (file == null) return;
                // Mode "wa" appends, so earlier lines stay; a null stream is caught at the check
                // below.
                out = context.getContentResolver().openOutputStream(file.getUri(), "wa");
            } else {
                if (filePath == null || filePath.isEmpty()) return;
                File file = new File(filePath, name);
                // Checked before opening, because the appending FileOutputStream creates a missing
                // file.
                created = !file.exists();
                out = new FileOutputStream(file, true);
            }
            if (out == null) return;
            try {
                // The version header goes only at the start of a file that this call created.
                if (created) out.write(("App version: " + appVersion + "\n").getBytes(StandardCharsets.UTF_8));
                out.write(line.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
        } catch (Exception writeError) {
            // Catches runtime exceptions as well as IOException, so a failing resolver or path
            // never reaches the caller that logged.
            Log.e("Logger", "Log file is not written", writeError);
        }
    }
}
