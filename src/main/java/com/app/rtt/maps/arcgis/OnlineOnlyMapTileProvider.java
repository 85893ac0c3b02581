/*
 * A MapTileProviderBasic whose archive module is given no archive files, so offline archives are
 * never consulted. Its downloader uses ArcGisFallbackTileDownloader. The satellite base layer and
 * each label overlay each get their own instance.
 */
package com.app.rtt.maps.arcgis;

import android.content.Context;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.modules.INetworkAvailablityCheck;
import org.osmdroid.tileprovider.modules.MapTileDownloader;
import org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider;
import org.osmdroid.tileprovider.modules.MapTileFileStorageProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;

final class OnlineOnlyMapTileProvider extends MapTileProviderBasic {

    /**
     * A shared empty array. An archive provider built with it has no files to search.
     */
    private static final IArchiveFile[] NO_ARCHIVES = {};

    OnlineOnlyMapTileProvider(Context context, ITileSource tileSource) {
        super(context, tileSource);
    }

    @Override
    protected MapTileFileStorageProviderBase createArchiveProvider(IRegisterReceiver pRegisterReceiver,
                                                                   ITileSource pTileSource) {
        return new MapTileFileArchiveProvider(pRegisterReceiver, pTileSource, NO_ARCHIVES);
    }

    @Override
    protected MapTileDownloader createDownloaderProvider(INetworkAvailablityCheck pNetworkAvailablityCheck,
                                                         ITileSource pTileSource) {
        MapTileDownloader mapTileDownloader = super.createDownloaderProvider(pNetworkAvailablityCheck, pTileSource);
        // Label sources also get this downloader, but the fallback acts only for
        // ArcGisSatelliteTileSource, so label downloads behave as the plain downloader would.
        mapTileDownloader.setTileDownloader(new ArcGisFallbackTileDownloader());
        return mapTileDownloader;
    }

}
