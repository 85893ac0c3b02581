/*
 * Static helpers shared across the app for network and domain checks, MD5 hashing of passwords,
 * dates, resources, version info, and a dialog that asks the user to pick a storage folder. Both
 * setAppFoldersDialog overloads differ only in how the system folder picker is opened, from an
 * activity or a fragment. Each wraps that in a Runnable and hands it to showFoldersDialog. That
 * method decides from FileUtils.isNewApiRequired and the stored preference whether to show the
 * dialog at all. The class keeps no state of its own.
 */
package com.lib.customtools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.lib.logger.Logger;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Helpers that the whole app shares. */
public final class CustomTools {

    private static final String Tag = "CustomTools";

    /** Told which button of the folder dialog (setAppFoldersDialog) closed it. */
    public interface OnFolderSelectListener {
        /**
         * Called after the folder picker has already been launched by the positive button.
         */
        void onPositivButtonClick();

        void onNegativeButtonClick();

        void onCancelDialog();
    }

    /**
     * Never instantiated; every member is static.
     */
    private CustomTools() {
    }

    public static void ShowToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    @SuppressWarnings("deprecation")
    public static boolean haveNetworkConnection(Context context, String tag) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        boolean connected = info != null && info.isConnected();
        // Logged under the caller's tag, so the message shows where the check came from.
        if (!connected) Logger.v(tag, "No network connection", false);
        return connected;
    }

    /** Lower-case hex MD5 of the UTF-8 text, 32 digits: the "passmd" form the server compares. */
    public static String getMD5String(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // BigInteger(1, …) reads the digest as a positive number, and %032x pads it back to 32
            // digits. Without the padding, a digest whose first byte is 0x0a would lose its
            // leading zero and no longer match the server's hash.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    public static boolean check_permission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Whether the platform of the chosen domain answers. Blocks: call it off the UI thread. */
    public static boolean checkConnectToDomain(Activity activity) {
        // With no network the request is never attempted.
        if (!haveNetworkConnection(activity, Tag)) return false;
        HttpTools.HttpsGetRequest(WebApi.getHttpsDomainPath(activity), WebApi.getUserAgent(activity));
        // The outcome of the request just made is read back from HttpTools. Only a result of 1
        // counts as unreachable; any other value counts as reached.
        return HttpTools.getRequestResult() != 1;
    }

    /** Today as year-month-day (order 0) or day.month.year (order 1), joined by separator. */
    public static String get_current_date(String separator, int order) {
        // The separator is quoted so its characters are taken literally rather than as pattern
        // letters. For example, order 1 with "." gives the pattern dd'.'MM'.'yyyy. Any order other
        // than 1 gives year first.
        String pattern = order == 1 ? "dd'" + separator + "'MM'" + separator + "'yyyy"
                : "yyyy'" + separator + "'MM'" + separator + "'dd";
        // Locale.US keeps the digits ASCII whatever the app's language is.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    public static Drawable get_drawable_from_path(Activity activity, String path) {
        // decodeFile gives null for a missing or undecodable file, and the method then returns
        // null.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        return bitmap == null ? null : new BitmapDrawable(activity.getResources(), bitmap);
    }

    /** The string resource of that name, or "" when there is none. */
    public static String get_string(Activity activity, String name) {
        // getIdentifier returns 0 when no string of that name exists.
        int id = activity.getResources().getIdentifier(name, "string", activity.getPackageName());
        return id == 0 ? "" : activity.getString(id);
    }

    public static int get_version_code(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // PackageInfoCompat reads the version code on every API level; 0 is returned when the
            // package can't be found.
            return (int) PackageInfoCompat.getLongVersionCode(info);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(Tag, "", e, false);
            return 0;
        }
    }

    public static String get_version_name(Activity activity) {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(Tag, "", e, false);
            return "";
        }
    }

    /**
     * Where the folder picker opens: a stored folder tree URI, or a path on the primary external
     * storage as that storage's document (its root for other paths).
     */
    public static Uri getInitUri(Context context, String path) {
        // A stored tree URI, as kept by FileUtils.writeStorageFolder, is turned into the document
        // URI of the tree's root folder.
        if (path.startsWith("content://")) {
            Uri tree = Uri.parse(path);
            return DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
        }
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        // With root "/storage/emulated/0", the path "/storage/emulated/0/Maps/" becomes "Maps",
        // giving the document "primary:Maps". A path outside the root gives "primary:", which is
        // the storage root.
        String relative = path.startsWith(root) ? path.substring(root.length()).replaceAll("^/+|/+$", "") : "";
        return DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:" + relative);
    }

    public static boolean is_write_access(String path) {
        return new File(path).canWrite();
    }

    public static void recreateActivityCompat(Activity activity) {
        ActivityCompat.recreate(activity);
    }

    public static boolean setAppFoldersDialog(Activity activity, String folderPreference, String message,
                                              int theme, Integer background, Integer icon,
                                              ActivityResultLauncher<Intent> launcher,
                                              OnFolderSelectListener listener) {
        // The picker opens with no initial folder.
        return showFoldersDialog(activity, () -> FileUtils.openStorageFolder(activity, launcher),
                folderPreference, message, theme, background, icon, listener);
    }

    public static boolean setAppFoldersDialog(Fragment fragment, String folderPreference, String message,
                                              int theme, Integer background, Integer icon,
                                              ActivityResultLauncher<Intent> launcher,
                                              OnFolderSelectListener listener) {
        // requireContext throws if the fragment is not attached.
        return showFoldersDialog(fragment.requireContext(), () -> FileUtils.openStorageFolder(fragment, launcher),
                folderPreference, message, theme, background, icon, listener);
    }

    /**
     * Only the newer storage API needs a folder tree, and the dialog asks for one only while
     * folderPreference holds none. Its positive button opens the folder picker, whose result goes
     * to the caller's launcher. Returns whether the dialog is shown.
     */
    private static boolean showFoldersDialog(Context context, Runnable openPicker, String folderPreference,
                                             String message, int theme, Integer background, Integer icon,
                                             OnFolderSelectListener listener) {
        // Below Android 11, or once a folder is stored under folderPreference, nothing is shown
        // and false is returned.
        if (!FileUtils.isNewApiRequired()
                || !PreferenceManager.getDefaultSharedPreferences(context).getString(folderPreference, "").isEmpty())
            return false;
        AlertDialog.Builder builder = new AlertDialog.Builder(context, theme)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // The picker is started first, so the listener runs after it has launched.
                    openPicker.run();
                    if (listener != null) listener.onPositivButtonClick();
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    if (listener != null) listener.onNegativeButtonClick();
                })
                .setOnCancelListener(dialog -> {
                    if (listener != null) listener.onCancelDialog();
                });
        // A null icon or background leaves the theme's default in place.
        if (icon != null) builder.setIcon(icon);
        AlertDialog dialog = builder.show();
        // The background is applied to the shown dialog's window and skipped when there is no
        // window.
        if (background != null && dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawableResource(background);
        return true;
    }

    /** Shows the note's text (HTML, links open) in a bottom sheet. */
    public static BottomSheetDialog showNoteMessageDialog(Activity activity, NoteInfo note) {
        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        TextView text = new TextView(activity);
        // A padding of 24 dp is converted to pixels; for example, density 2.0 gives 48 px.
        int padding = Math.round(24 * activity.getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setText(HtmlCompat.fromHtml(note.getText(), HtmlCompat.FROM_HTML_MODE_LEGACY));
        // Without this movement method, links in the HTML would show but would not respond to
        // taps.
        text.setMovementMethod(LinkMovementMethod.getInstance());
        dialog.setContentView(text);
        dialog.show();
        return dialog;
    }
}
