/*
 * Picks a folder for osmdroid's tile cache and registers it, with its "tiles" subfolder, in the
 * global osmdroid Configuration. chooseBase tries candidates in a fixed order: app-internal
 * storage on API 30 and up; otherwise a user-chosen folder that already holds tiles/cache.db; then
 * this app's files folder on the removable volume that contains the chosen folder; then the
 * primary external app folder; and finally internal storage. configure then makes sure the tiles
 * folder exists and returns the same directory it hands to Configuration.
 */
package com.app.rtt.maps;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import java.io.File;

import org.osmdroid.config.Configuration;

public final class MapCacheStorage {

    private MapCacheStorage() {}

    /**
     * If the tiles folder under the chosen base neither exists nor can be created, the base falls
     * back to filesDir/osmdroid, so the base path and the tile cache set below always belong to
     * the same folder.
     */
    public static File configure(Context context, SharedPreferences prefs) {
        File base = chooseBase(context, prefs);
        File tiles = new File(base, "tiles");
        if (!tiles.isDirectory() && !tiles.mkdirs()) {
            base = new File(context.getFilesDir(), "osmdroid");
            tiles = new File(base, "tiles");
            tiles.mkdirs();
        }
        Configuration.getInstance().setOsmdroidBasePath(base);
        Configuration.getInstance().setOsmdroidTileCache(tiles);
        Configuration.getInstance().setUserAgentValue("lgtmd");
        return tiles;
    }

    /**
     * Returns a base folder only, and never creates it. A null preference string skips both
     * preference-based steps and goes straight to the external app folder.
     */
    private static File chooseBase(Context context, SharedPreferences prefs) {
        File internal = new File(context.getFilesDir(), "osmdroid");
        if (Build.VERSION.SDK_INT >= 30) {
            return internal;
        }
        File[] externals = context.getExternalFilesDirs(null);
        String pref = prefs.getString("pref_map_folder", "");
        if (pref != null && !pref.isEmpty() &&
                context.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
            File dir = new File(pref);
            // A preferred folder is accepted only if it already contains tiles/cache.db and is
            // writable, so an empty or read-only folder is passed over.
            if (new File(dir, "tiles/cache.db").isFile() && dir.canWrite()) {
                return dir;
            }
        }
        if (pref != null && externals != null) {
            // The loop starts at 1 because index 0 of getExternalFilesDirs is the primary volume,
            // which the getExternalFilesDir step below covers.
            for (int i = 1; i < externals.length; i++) {
                File ext = externals[i];
                if (ext == null || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(ext))) {
                    continue;
                }
                String abs = ext.getAbsolutePath();
                int idx = abs.indexOf(File.separator + "Android" + File.separator + "data" + File.separator);
                // This skips paths without the "/Android/data/" marker, and paths where it sits at
                // position 0, which have no volume root before it.
                if (idx <= 0) {
                    continue;
                }
                String root = abs.substring(0, idx);
                // For example, ext "/storage/AB12-3F45/Android/data/pkg/files" gives root
                // "/storage/AB12-3F45". That matches a preference of "/storage/AB12-3F45/Maps".
                // Adding the separator keeps "/storage/AB12-3F456" from matching.
                if (pref.equals(root) || pref.startsWith(root + File.separator)) {
                    return new File(ext, "osmdroid");
                }
            }
        }
        File extPrivate = context.getExternalFilesDir(null);
        if (extPrivate != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(extPrivate))) {
            return new File(extPrivate, "osmdroid");
        }
        return internal;
    }
}
