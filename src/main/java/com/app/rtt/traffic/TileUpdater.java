package com.app.rtt.traffic;

import com.lib.customtools.HttpTools;

import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;

/**
 * The traffic service's tiles and their refresh: the service names the time of its latest traffic
 * picture (a stamp), and the tiles of that picture are asked for with it.
 */
public class TileUpdater {

    /** The traffic service (the stand-in answers it in local runs). */
    static final String TRAFFIC_HOST = "https://traffic.example";
    /** A traffic picture is asked for again at most this often. */
    static final long UPDATE_PERIOD_MS = 2 * 60 * 1000;

    /** The tile source of the picture named by timestamp, cached as "TrafficMD". */
    public static ITileSource get_new_tile_source(String timestamp, int tileSize) {
        return new OnlineTileSourceBase("TrafficMD", 0, 18, tileSize, ".png",
                new String[]{TRAFFIC_HOST + "/tiles"}) {
            @Override
            public String getTileURLString(long index) {
                return getBaseUrl() + "?z=" + MapTileIndex.getZoom(index) + "&x=" + MapTileIndex.getX(index)
                        + "&y=" + MapTileIndex.getY(index) + "&tm=" + timestamp;
            }
        };
    }

    /** True without a stamp, or once UPDATE_PERIOD_MS has passed since the last refresh. */
    public static boolean is_time_for_update(String timestamp, long lastUpdate) {
        return timestamp == null || timestamp.isEmpty()
                || System.currentTimeMillis() - lastUpdate >= UPDATE_PERIOD_MS;
    }

    /** The stamp of the service's latest picture, "" when it can't be had. Blocks: run it off the main thread. */
    public static String update_time_stamp() {
        String stamp = HttpTools.HttpsGetRequest(TRAFFIC_HOST + "/stamp", null);
        return stamp == null ? "" : stamp.trim();
    }
}
