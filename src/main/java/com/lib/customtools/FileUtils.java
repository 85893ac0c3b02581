package com.lib.customtools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.app.rtt.viewer.R;
import com.lib.logger.Logger;

/**
 * Folders chosen through the system folder picker (Storage Access Framework). Their tree URIs are
 * kept in preferences ("app_folder_tree", "map_folder_tree", "mapsforge_folder_tree").
 */
public final class FileUtils {

    private static final String Tag = "FileUtils";

    private FileUtils() {
    }

    /** From Android 11 the app reaches shared folders only through picked folder trees. */
    public static boolean isNewApiRequired() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /**
     * The file path of an external storage tree: "primary:Maps" gives
     * "/storage/emulated/0/Maps", "1A2B-3C4D:Maps" gives "/storage/1A2B-3C4D/Maps". Any other URI
     * gives "".
     */
    public static String getFullPathFromTreeUri(Context context, Uri treeUri) {
        if (treeUri == null || !"com.android.externalstorage.documents".equals(treeUri.getAuthority()))
            return "";
        String documentId;
        try {
            documentId = DocumentsContract.getTreeDocumentId(treeUri);
        } catch (IllegalArgumentException e) {
            return "";
        }
        String[] parts = documentId.split(":", 2);
        String volume = "primary".equalsIgnoreCase(parts[0])
                ? Environment.getExternalStorageDirectory().getPath() : "/storage/" + parts[0];
        String relative = parts.length > 1 ? parts[1].replaceAll("/+$", "") : "";
        return relative.isEmpty() ? volume : volume + "/" + relative;
    }

    /**
     * Keeps the access to the picked tree across restarts and stores it under key. False when the
     * access can't be kept or the preference not written.
     */
    public static boolean writeStorageFolder(Context context, Uri treeUri, String key) {
        try {
            context.getContentResolver().takePersistableUriPermission(treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (SecurityException e) {
            Logger.e(Tag, "No lasting access to " + treeUri, e, true);
            return false;
        }
        return PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(key, treeUri.toString()).commit();
    }

    /** The picked mapsforge folder tree, or "" while none is picked. */
    public static String getMapsForgeStorage(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("mapsforge_folder_tree", "");
    }

    public static void openStorageFolder(Activity activity, ActivityResultLauncher<Intent> launcher) {
        openStorageFolder(activity, null, launcher);
    }

    public static void openStorageFolder(Fragment fragment, ActivityResultLauncher<Intent> launcher) {
        openStorageFolder(fragment.requireActivity(), null, launcher);
    }

    public static void openStorageFolder(Fragment fragment, Uri initialUri, ActivityResultLauncher<Intent> launcher) {
        openStorageFolder(fragment.requireActivity(), initialUri, launcher);
    }

    /** Opens the system folder picker, at initialUri when given; the tree comes back to launcher. */
    public static void openStorageFolder(Activity activity, Uri initialUri, ActivityResultLauncher<Intent> launcher) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        if (initialUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri);
        try {
            launcher.launch(intent);
        } catch (ActivityNotFoundException e) {
            Logger.e(Tag, "No folder picker", e, true);
            CustomTools.ShowToast(activity, activity.getString(R.string.no_folder_picker));
        }
    }
}
