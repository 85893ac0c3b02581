/*
 * For the satellite source only, replaces a tile that produced no drawable with an approximation
 * cut from an ancestor tile. It drops the tile's cache entry, then climbs up to eight zoom levels.
 * At each level it reads the ancestor from the file cache or downloads it, scales up the matching
 * part, and stores the result as a JPEG under the original tile's index. Tiles from any other
 * source, and successful downloads, pass through unchanged.
 */
package com.app.rtt.maps.arcgis;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.osmdroid.tileprovider.modules.CantContinueException;
import org.osmdroid.tileprovider.modules.IFilesystemCache;
import org.osmdroid.tileprovider.modules.MapTileApproximater;
import org.osmdroid.tileprovider.modules.TileDownloader;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;

final class ArcGisFallbackTileDownloader extends TileDownloader {

    /**
     * The climb is also capped by the tile's own zoom, so it never goes below zoom 0. At zoom 3,
     * for example, it tries only levels 2, 1 and 0.
     */
    private static final int MAX_FALLBACK_ZOOM_DIFF = 8;

    @Override
    public Drawable downloadTile(long pMapTileIndex, int pTileSource, String pFilePath, IFilesystemCache pFileSystem,
                                 OnlineTileSourceBase pOnlineTileSourceBase) throws CantContinueException {
        Drawable result = super.downloadTile(pMapTileIndex, pTileSource, pFilePath, pFileSystem, pOnlineTileSourceBase);
        if (result != null || !(pOnlineTileSourceBase instanceof ArcGisSatelliteTileSource)) {
            return result;
        }

        // Clears the failed tile's cache entry before falling back. A successful approximation is
        // then saved in its place.
        if (pFileSystem != null) {
            pFileSystem.remove(pOnlineTileSourceBase, pMapTileIndex);
        }
        return loadParentTile(pMapTileIndex, pFileSystem, pOnlineTileSourceBase);
    }

    /**
     * Each step i shifts x and y right by i. For example, tile z15 x100 y37 has parent z14 x50 y18
     * at i=1 and z13 x25 y9 at i=2. The method is synchronized, so fallback loads through this
     * downloader run one at a time.
     */
    private synchronized Drawable loadParentTile(long pMapTileIndex, IFilesystemCache pFileSystem,
                                                 OnlineTileSourceBase pOnlineTileSourceBase) throws CantContinueException {
        int zoom = MapTileIndex.getZoom(pMapTileIndex);
        int maxDiff = Math.min(MAX_FALLBACK_ZOOM_DIFF, zoom);

        for (int i = 1; i <= maxDiff; i++) {
            long parentTile = MapTileIndex.getTileIndex(zoom - i,
                    MapTileIndex.getX(pMapTileIndex) >> i,
                    MapTileIndex.getY(pMapTileIndex) >> i);
            Drawable parentDrawable = loadCachedTile(pFileSystem, pOnlineTileSourceBase, parentTile);
            if (parentDrawable == null) {
                parentDrawable = super.downloadTile(parentTile, 0,
                        pOnlineTileSourceBase.getTileURLString(parentTile), pFileSystem, pOnlineTileSourceBase);
            }
            // A null result also fails this check, so a failed download is removed from the cache
            // and the next level up is tried.
            if (!(parentDrawable instanceof android.graphics.drawable.BitmapDrawable)) {
                if (pFileSystem != null) {
                    pFileSystem.remove(pOnlineTileSourceBase, parentTile);
                }
                continue;
            }

            // The zoom difference i tells the approximater how deep the original tile sits inside
            // the parent. A null result moves on to the next level.
            Bitmap approximation = MapTileApproximater.approximateTileFromLowerZoom(
                    (android.graphics.drawable.BitmapDrawable) parentDrawable, pMapTileIndex, i);
            if (approximation != null) {
                saveApproximatedTile(pFileSystem, pOnlineTileSourceBase, pMapTileIndex, parentTile, approximation);
                return new android.graphics.drawable.BitmapDrawable(Resources.getSystem(), approximation);
            }
        }

        // Reached when no ancestor within the allowed range gave a usable bitmap.
        return null;
    }

    /**
     * Checks exists first so that a cache miss returns null without a load attempt. Any exception
     * from loadTile is treated as a miss.
     */
    private static Drawable loadCachedTile(IFilesystemCache pFileSystem, OnlineTileSourceBase pOnlineTileSourceBase,
                                           long pMapTileIndex) {
        if (pFileSystem == null || !pFileSystem.exists(pOnlineTileSourceBase, pMapTileIndex)) {
            return null;
        }
        try {
            return pFileSystem.loadTile(pOnlineTileSourceBase, pMapTileIndex);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Nothing is stored if there is no cache or if JPEG compression at quality 90 fails. The
     * approximation takes the parent's expiry while that is still in the future, so both tiles
     * expire together.
     */
    private static void saveApproximatedTile(IFilesystemCache pFileSystem, OnlineTileSourceBase pOnlineTileSourceBase,
                                             long pMapTileIndex, long pParentTileIndex, Bitmap pBitmap) {
        if (pFileSystem == null) {
            return;
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        if (pBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)) {
            Long expirationTimestamp = pFileSystem.getExpirationTimestamp(pOnlineTileSourceBase, pParentTileIndex);
            if (expirationTimestamp == null || expirationTimestamp <= System.currentTimeMillis()) {
                // keep the approximated tile for one week
                expirationTimestamp = System.currentTimeMillis() + 604800000L;
            }
            pFileSystem.saveFile(pOnlineTileSourceBase, pMapTileIndex,
                    new ByteArrayInputStream(outputStream.toByteArray()), expirationTimestamp);
        }
    }
}
