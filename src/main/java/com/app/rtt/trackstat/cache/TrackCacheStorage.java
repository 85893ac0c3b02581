/*
 * Stores cached response text on disk under the app's private files directory, with one
 * subdirectory per device (named by the MD5 of the device id) and one file per request key. Writes
 * go through AtomicFile, so a failed write leaves the prior entry in place. write, read and clear
 * share the class lock and so never interleave with each other. exists checks presence and age
 * without reading the file. getSize and clear walk one device directory, or the whole cache,
 * recursively and skip or fail on anything whose canonical path leaves the cache root.
 */
package com.app.rtt.trackstat.cache;

import android.content.Context;
import android.util.AtomicFile;

import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class TrackCacheStorage {
    private static final String TAG = "TrackCacheStorage";

    /**
     * Static-only holder; no instances are made.
     */
    private TrackCacheStorage() {
    }

    public static File getDirectory(final Context context) {
        // Root of all cached entries; clear and getSize use it as the bound that no path may
        // leave.
        return new File(context.getFilesDir(), "track_cache");
    }

    public static File getDeviceDirectory(final Context context, final String deviceId) {
        // The device id is hashed rather than used as a path component, so ids containing
        // separators or dots still map to one flat subdirectory.
        return new File(getDirectory(context), CustomTools.getMD5String(deviceId));
    }

    private static File getFile(final Context context, final String deviceId, final String request) {
        File cacheFile = null;
        // Returns null unless the device id is non-empty and the request is exactly 32 hex digits,
        // as an MD5 digest is. A key such as "../x" fails the pattern, so no entry path can carry
        // separators, and callers treat null as no entry.
        if ((deviceId != null) && (!deviceId.isEmpty()) && (request != null) && (request.matches("[a-fA-F0-9]{32}"))) {
            cacheFile = new File(getDeviceDirectory(context, deviceId), request);
        }
        return cacheFile;
    }

    /**
     * Returns the written file, or null when the key is invalid, the directory can't be created or
     * the write fails.
     */
    public static synchronized File write(
            final Context context, final String deviceId, final String request, final String text
    ) {
        File cacheFile = getFile(context, deviceId, request);
        if ((cacheFile != null) && (text != null)) {
            final File directory = cacheFile.getParentFile();
            // isDirectory is checked first because mkdirs returns false when the directory already
            // exists.
            if (directory.isDirectory() || directory.mkdirs()) {
                final AtomicFile atomicFile = new AtomicFile(cacheFile);
                FileOutputStream outputStream = null;
                try {
                    // The output is committed only by finishWrite, so an exception before it
                    // leaves the previous content as the entry.
                    outputStream = atomicFile.startWrite();
                    outputStream.write(text.getBytes(StandardCharsets.UTF_8));
                    atomicFile.finishWrite(outputStream);
                }
                catch (IOException ex) {
                    cacheFile = null;
                    if (outputStream != null) {
                        // failWrite discards the partial output so the previous entry survives; it
                        // is skipped when startWrite itself threw and no stream exists.
                        atomicFile.failWrite(outputStream);
                    }
                    Logger.e(TAG, ex.toString(), false);
                }
            }
            else {
                cacheFile = null;
            }
        }
        return(cacheFile);
    }

    /**
     * Returns the whole entry, or null for an invalid key or a missing or unreadable file.
     */
    public static synchronized String read(final Context context, final String deviceId, final String request) {
        String text = null;
        final File cacheFile = getFile(context, deviceId, request);
        if (cacheFile != null) {
            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new AtomicFile(cacheFile).openRead(), StandardCharsets.UTF_8)
            )) {
                StringBuilder builder = new StringBuilder();
                String line = null;
                // readLine strips line endings and one '\n' is re-added per line, so stored
                // "a\r\nb" comes back as "a\nb\n" and an empty file as "".
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                    builder.append('\n');
                }
                text = builder.toString();
            }
            catch (IOException ex) {
                // Missing or unreadable cache entry: report as absent
            }
        }
        return(text);
    }

    public static boolean exists(
        final Context context, final String deviceId, final String request, final long livePeriod
    ) {
        final File cacheFile = getFile(context, deviceId, request);
        // A negative livePeriod means entries never expire; otherwise the file must have been
        // modified within the last livePeriod milliseconds, e.g. with 60000 a file written 30 s
        // ago counts and one written 90 s ago does not.
        return((cacheFile != null) && cacheFile.isFile() && ((livePeriod < 0) || (cacheFile.lastModified() >= (System.currentTimeMillis() - livePeriod))));
    }

    public static long getSize(final Context context, final String deviceId) {
        final File cacheDir = getDirectory(context);
        // A null or empty device id measures the whole cache root instead of one device directory.
        final File deviceCacheDir = ((deviceId != null) && (!deviceId.isEmpty())) ? getDeviceDirectory(context, deviceId) : cacheDir;
        return(size(deviceCacheDir, cacheDir));
    }

    public static synchronized boolean clear(final Context context, final String deviceId) {
        final File cacheDir = getDirectory(context);
        // Only a null device id clears the whole cache; the root is passed as the bound so
        // deletion can't leave it.
        final File deviceCacheDir = (deviceId == null) ? cacheDir : getDeviceDirectory(context, deviceId);
        return(delete(deviceCacheDir, cacheDir));
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing, and the separator suffix
     * keeps a sibling such as track_cache2 from matching track_cache. Any resolution failure
     * counts as outside.
     */
    private static boolean isInside(final File file, final File parent) {
        try {
            final String parentPath = parent.getCanonicalPath();
            final String filePath = file.getCanonicalPath();
            return(filePath.equals(parentPath) || filePath.startsWith(parentPath + File.separator));
        }
        catch (IOException ex) {
            return(false);
        }
    }

    private static long size(final File file, final File parent) {
        long size = 0;
        // Sums file lengths recursively; anything resolving outside the bound, including through a
        // link, adds 0, and so does a directory that can't be listed.
        if (isInside(file, parent)) {
            if (file.isFile()) {
                size = file.length();
            }
            else {
                final File[] files = file.listFiles();
                if (files != null) {
                    for (final File child : files) {
                        size += size(child, parent);
                    }
                }
            }
        }
        return(size);
    }

    /**
     * Deletes children before the directory itself, since a non-empty directory can't be removed.
     * Returns true for a path that is already absent and false for one outside the bound.
     */
    private static boolean delete(final File file, final File parent) {
        boolean isDeleted = false;
        if (isInside(file, parent)) {
            isDeleted = true;
            if (file.exists()) {
                if (file.isDirectory()) {
                    final File[] files = file.listFiles();
                    if (files != null) {
                        for (final File child : files) {
                            isDeleted = isDeleted && delete(child, parent);
                            // Stops at the first child that can't be deleted, leaving the
                            // remaining ones in place.
                            if (!isDeleted) {
                                break;
                            }
                        }
                    }
                    else {
                        // A directory that can't be listed counts as a failure, so the
                        // short-circuit below never attempts to remove it.
                        isDeleted = false;
                    }
                }
                isDeleted = isDeleted && file.delete();
            }
        }
        return(isDeleted);
    }
}
