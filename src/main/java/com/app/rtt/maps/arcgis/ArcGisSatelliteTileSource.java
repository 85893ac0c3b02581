/*
 * Builds zoom/row/column URLs for satellite imagery and checks each downloaded tile's bytes
 * against one SHA-256 digest. A match yields no drawable, which makes ArcGisFallbackTileDownloader
 * approximate the tile from an ancestor. All other bytes are decoded by the base class.
 */
package com.app.rtt.maps.arcgis;

import android.graphics.drawable.Drawable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;

final class ArcGisSatelliteTileSource extends OnlineTileSourceBase {

    /**
     * Tiles whose SHA-256 hex digest equals this lowercase string are treated as absent.
     */
    private static final String MISSING_TILE_SHA_256 =
            "9eafd300d61393184a4abc1d458564cfd1cd9b6f9c4e9c74687045c0a0e5b858";

    ArcGisSatelliteTileSource() {
        super("ESRI Satellite", 0, 23, 256, ".jpg",
                new String[]{"https://services.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/"});
    }

    @Override
    public String getTileURLString(long pMapTileIndex) {
        return getBaseUrl()
                + MapTileIndex.getZoom(pMapTileIndex) + "/"
                + MapTileIndex.getY(pMapTileIndex) + "/"
                + MapTileIndex.getX(pMapTileIndex) + "?blankTile=false";
    }

    /**
     * The whole stream is buffered because the bytes are used twice: once to hash and once to
     * decode from a fresh stream. A read failure gives null, like a matching tile. A
     * LowMemoryException from decoding propagates.
     */
    @Override
    public Drawable getDrawable(InputStream tileInputStream) throws BitmapTileSourceBase.LowMemoryException {
        if (tileInputStream == null) {
            return null;
        }

        try {
            byte[] tileBytes = readAllBytes(tileInputStream);
            if (isMissingTile(tileBytes)) {
                return null;
            }
            return super.getDrawable(new ByteArrayInputStream(tileBytes));
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Reads in 4096-byte chunks until read returns -1. The stream is not closed here.
     */
    private static byte[] readAllBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int read;
        while ((read = in.read(chunk)) != -1) {
            out.write(chunk, 0, read);
        }
        return out.toByteArray();
    }

    /**
     * If SHA-256 is unavailable, no tile is treated as missing and all tiles are decoded.
     */
    private static boolean isMissingTile(byte[] tileBytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            String hash = toHex(digest.digest(tileBytes));
            return MISSING_TILE_SHA_256.equals(hash);
        } catch (NoSuchAlgorithmException ignored) {
            return false;
        }
    }

    /**
     * Masking with 0xFF gives 0–255, so byte -1 becomes "ff". The digits are lowercase to match
     * the constant.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }
}
