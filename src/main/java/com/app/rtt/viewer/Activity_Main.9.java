/*
 * Runs the main map screen: it picks the base tile source from saved preferences, stacks geozone,
 * traffic, path, own-location and device-point overlays onto one MapView, and checks offline
 * mapsforge files. When those files are missing or rejected, it falls back to the first online
 * map. The SharedPreferences object and its editor are shared state that nearly every method reads
 * or writes, so both must be assigned before any map setup runs. onResume rebuilds the account
 * menu text, registers the download receiver, starts or stops polling and reloads the map. Dialog
 * buttons route back into settingsMapLauncher or setOnlineMapOnMapsforgeError.
 */
package com.app.rtt.viewer;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.deivcefragments.Tile;
import com.app.rtt.deivcefragments.TileRecycleAdapter;
import com.app.rtt.location.TrackerPathViewModel;
import com.app.rtt.maps.controls.MapQuickActions;
import com.app.rtt.maps.usertiles.UserTileStorage;
import com.app.rtt.settings.Activity_Settings_Map;
import com.app.rtt.settings.TarifParams;
import com.app.rtt.traffic.TileUpdater;
import com.app.rtt.traffic.YandexTilesOverlay;
import com.app.rtt.viewer.adapters.TopParamsAdapter;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.navigation.NavigationView;
import com.lib.logger.Logger;

import eightbitlab.com.blurview.BlurView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.mapsforge.map.reader.MapFile;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.TileSourcePolicy;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;

/**
 * Serves as the callback target for thread completion, login checks and top-parameter item taps,
 * and registers receivers for the osmdroid tile provider.
 */
public class Activity_Main extends AppCompatActivity implements ThreadComplete, IRegisterReceiver, CheckLoginTaskComplete, TopParamsAdapter.OnItemClickListener {
    private MapView mMapView;
    private MapController mMapController;
    private Polyline mPathOverlay;
    private MapTileProviderBasic tile_provider_traffic;
    private YandexTilesOverlay tiles_overlay_traffic;
    private NavigationView navigationView;
    private TarifParams tarifParams;
    Handler onDevTap;
    private Overlay_DevicePoint my_overlay;
    private Overlay_MyLocation myLocationoverlay;
    private BroadcastReceiver downloadReceiver;
    private SharedPreferences settings;
    private SharedPreferences.Editor settings_editor;
    /**
     * onResume compares this number, as a string, with the stored "pref_language" value and
     * recreates the activity when they differ.
     */
    private int lang_pref = 0; //Значение языка при переходе в настройки
    private String KEY_LOCATION_ACTIVE;
    /**
     * Kept so that downloadMapDialog can refuse to open a second copy while one is already
     * showing.
     */
    private Dialog mapFolderDialog; // Диалог отсутствующих файлов offline карт
    private CardView errorCard; // Карточка ошибки отсутствующего файла offline
    private RecyclerView tileRV; // RecycleView кастомных Tile layer
    private String titleMessage; //Строка заголовка для "Аккаунт"
    private MapQuickActions mapQuickActions;
    private Polygon geoZone1, geoZone2, geoZone3, geoZone4;
    private TrackerPathViewModel trackerPathViewModel;
    /**
     * While true, onResume skips showMapControls(true) even after resetting the quick actions.
     */
    private boolean isResizeZone; // Скрывает кнопки карты при изменении размера зоны
    private boolean path_activated;
    private BlurView blurView;

    // Для определения настроек авторизации
    private String oldUsername; // логин при авторизации
    private boolean isStart;
    /**
     * Saved under "clear_cache" in onSaveInstanceState; setTile resets it to false after a tile
     * source is applied.
     */
    private boolean needClearCache; // очистка кэша загрузки тайлов osmdroid
    private boolean hostingOnboardingOpen;
    private boolean accountAccessScreenOpen;
    private boolean accountAccessForeground;

    /**
     * Launched from downloadMapDialog to open the offline map settings screen.
     */
    private final ActivityResultLauncher<Intent> settingsMapLauncher;

    /**
     * Returns early while the dialog is visible. Both the negative button and cancelling (back or
     * outside tap) switch to the online map, so dismissing the dialog never leaves the map without
     * a source.
     */
    private void downloadMapDialog(int message) {
        if (mapFolderDialog != null && mapFolderDialog.isShowing())
            return;
        MaterialAlertDialogBuilder ab = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.warning_title)
                .setMessage(message)
                .setPositiveButton(R.string.map_settings_go_text, ((dialogInterface, i) -> {
                    Intent smi = new Intent(Activity_Main.this, Activity_Settings_Map.class);
                    settingsMapLauncher.launch(smi);
                }))
                .setNegativeButton(R.string.set_online_map_button, (dialog, which) -> {
                    setOnlineMapOnMapsforgeError();
                });
        ab.setOnCancelListener(dialog -> {
            setOnlineMapOnMapsforgeError();
        });
        mapFolderDialog = ab.create();
        mapFolderDialog.show();

    }

    /**
     * Uses the day or night key pair according to "user_night_modes", defaulting to the system
     * night state, and sets both keys to 1.
     */
    private void setOnlineMapOnMapsforgeError() {
        if (!settings.getBoolean("user_night_modes", Commons.isNightMode(this))) {
            settings_editor.putInt("map_param", 1);
            settings_editor.putInt("map_type", 1);
        } else {
            settings_editor.putInt("map_param_night", 1);
            settings_editor.putInt("map_type_night", 1);
        }
        // commit writes synchronously, so the new values are stored before reloadMapData runs.
        settings_editor.commit();
        reloadMapData();
        // The custom tile dialog is rebuilt only if its RecyclerView exists and already has an
        // adapter.
        if (tileRV != null && (TileRecycleAdapter) tileRV.getAdapter() != null)
            initTileDialog(); // Загрузить кастомные тайлы повторно
    }

    /**
     * An empty array shows the no-data error card and stops. Otherwise each file is opened with
     * MapFile, and the first RuntimeException halts the loop and raises a delete-or-quit dialog
     * for that file.
     */
    private void checkMapsForgeFile(File[] map) {
        if (map.length == 0) { // нет offline карт
            if (errorCard != null)
                showErrorMessage(getString(R.string.mapsforge_no_data), "Check map file");
            return;
        }
        // Если текущий текст ошибки от mapsforge - скрыть ошибку
        if (((TextView) findViewById(R.id.error_message)).getText().toString().equals(getString(R.string.mapsforge_no_data)))
            errorCard.setVisibility(View.GONE);
        // Declared outside the loop so the catch block still knows which index failed.
        int i = 0;
        try {
            for (i = 0; i < map.length; i++) {
                new MapFile(map[i]); //Проверить все файлы
            }
        } catch (RuntimeException e) {
            // Формируем и выводим диалоговое окно с предложением удалить выявленный испорченный или недоработанный файл
            MaterialAlertDialogBuilder ab = new MaterialAlertDialogBuilder(this);
            ab.setTitle(getString(R.string.error));
            ab.setIcon(R.drawable.ic_warning_dialog_material);
            // The text after the first ':' is read as a byte count and divided by 1048576 to get
            // whole megabytes, so a message ending in ": 5242880" gives 5. A message without ':'
            // throws on both[1], which the inner catch absorbs, leaving 0.
            String both[] = e.getMessage().split(":");
            long file_size = 0;
            try {
                file_size = Long.valueOf(both[1].trim()) / 1048576; //Мb
            } catch (RuntimeException ignore) {
            }
            // Integer division turns anything under 1 MB into 0, which selects the message without
            // a size.
            if (file_size != 0)
                ab.setMessage(map[i].getName() + "\n" + getString(R.string.map_load_error) + " " + String.valueOf(file_size) + " Mb\n" + getString(R.string.map_question_error));
            else
                ab.setMessage(map[i].getName() + "\n" + getString(R.string.map_load1_error) + " " + getString(R.string.map_question_error));
            // Copied into a local because the lambda cannot capture the mutable loop index.
            File fi = map[i];
            // Both answers close the activity; only "yes" deletes the broken file first.
            ab.setPositiveButton(getString(android.R.string.yes), (dialogInterface, i1) -> {
                fi.delete();
                finish();
            });
            ab.setNegativeButton(getString(android.R.string.no), (dialogInterface, i12) -> finish()).show();
        }
    }

    /**
     * Ids 1 and 11 set a source directly, and ids 2 to 10 only choose a name and server list used
     * after the switch. Ids from 14 up come from user tile storage. Any other id leaves the
     * current source unchanged.
     */
    private void setTile(int id) {
        String UrlTile = "";
        String[] servers = null;
        switch (id) {
            case 1:
                mMapView.setTileSource(TileSourceFactory.MAPNIK);
                break;
            case 2:
                UrlTile = "OpenStreetMap.DE";
                servers = new String[]{
                        "https://a.tile.openstreetmap.de/tiles/osmde/",
                        "https://b.tile.openstreetmap.de/tiles/osmde/",
                        "https://c.tile.openstreetmap.de/tiles/osmde/"};
                break;
            case 3:
                UrlTile = "OpenStreetMap.HOT";
                servers = new String[]{
                        "https://a.tile.openstreetmap.fr/hot/",
                        "https://b.tile.openstreetmap.fr/hot/",
                        "https://c.tile.openstreetmap.fr/hot/"};
                break;
            case 4:
                UrlTile = "OpenStreetMap.France";
                servers = new String[]{
                        "https://a.tile.openstreetmap.fr/osmfr/",
                        "https://b.tile.openstreetmap.fr/osmfr/",
                        "https://c.tile.openstreetmap.fr/osmfr/"};
                break;
            case 5:
                UrlTile = "OpenTopoMap";
                servers = new String[]{
                        "https://a.tile.opentopomap.org/",
                        "https://b.tile.opentopomap.org/",
                        "https://c.tile.opentopomap.org/"};
                break;
            case 6:
                UrlTile = "CyclOSM";
                servers = new String[]{
                        "https://dev.a.tile.openstreetmap.fr/cyclosm/",
                        "https://dev.b.tile.openstreetmap.fr/cyclosm/",
                        "https://dev.c.tile.openstreetmap.fr/cyclosm/"};
                break;
            case 7:
                UrlTile = "Hydda.Full";
                servers = new String[]{
                        "https://a.tile.openstreetmap.se/hydda/full/",
                        "https://b.tile.openstreetmap.se/hydda/full/",
                        "https://c.tile.openstreetmap.se/hydda/full/"};
                break;
            case 8:
                UrlTile = "Stamen.Terrain";
                servers = new String[]{
                        "https://stamen-tiles-a.a.ssl.fastly.net/terrain/",
                        "https://stamen-tiles-b.a.ssl.fastly.net/terrain/",
                        "https://stamen-tiles-c.a.ssl.fastly.net/terrain/"};
                break;
            case 9:
                UrlTile = "CartoDB.Voyager";
                servers = new String[]{
                        "https://a.basemaps.cartocdn.com/rastertiles/voyager/",
                        "https://b.basemaps.cartocdn.com/rastertiles/voyager/",
                        "https://c.basemaps.cartocdn.com/rastertiles/voyager/"};
                break;
            case 10:
                UrlTile = "CartoDB.DarkMatter";
                servers = new String[]{
                        "https://a.basemaps.cartocdn.com/dark_all/",
                        "https://b.basemaps.cartocdn.com/dark_all/",
                        "https://c.basemaps.cartocdn.com/dark_all/",
                        "https://d.basemaps.cartocdn.com/dark_all/"};
                break;
            case 11:
                Commons.SetArcGISSatTile(this, mMapView);
                break;
        }

        //CustomOnline
        if (servers != null) {
            // Builds one XYTileSource shared by ids 2 to 10: zoom 1 to 19, 256-pixel tiles, ".png"
            // suffix, the chosen server list and an OpenStreetMap attribution.
            XYTileSource tile = new XYTileSource(
                    UrlTile,
                    1,
                    19,
                    256,
                    ".png",
                    servers,
                    "\u00a9 OpenStreetMap contributors",
                    new TileSourcePolicy(2, 15)
            );
            mMapView.setTileSource(tile);
        }
        // The loop does not break, so if several stored tiles share the id, the last one wins.
        if (id >= 14) {
            Tile thisTile = null;
            // Кастомные Tile
            ArrayList<Tile> tConfig = UserTileStorage.load(settings);
            if (!tConfig.isEmpty()) {
                for (Tile t : tConfig) {
                    if (t.getId() == id) {
                        thisTile = t;
                    }
                }
            }
            if (thisTile != null) {
                Tile finalTile = thisTile;
                String rawFileType = finalTile.getFileType();
                // A null or blank file type falls back to "png", so the suffix is never just ".".
                String safeFileType = (rawFileType == null || rawFileType.trim().isEmpty())
                        ? "png"
                        : rawFileType;

                // Allows zoom 0 to 20 with 256-pixel tiles and passes the tile's stored servers as
                // base URLs.
                OnlineTileSourceBase tile = new OnlineTileSourceBase(thisTile.getName(), 0,
                        20, 256, "." + safeFileType, thisTile.getServers().toArray(new String[thisTile.getServers().size()])) {
                    @Override
                    public String getTileURLString(long pMapTileIndex) {
                        // Reads brace tokens from the tile's xyz order string, and only the exact
                        // spaced forms "{ x }", "{ y }" and "{ z }" count. For example, "{ y }/{ x
                        // }/{ z }" at zoom 5, x 10, y 12 gives base + "12/10/5" + extension +
                        // extra params. Repeated tokens are kept as they come, so "{ x }{ x }{ x
                        // }" yields x/x/x.
                        List<Integer> arr = new ArrayList<>();
                        Pattern ptr = Pattern.compile("\\{[^}]*\\}");
                        Matcher matcher = ptr.matcher(finalTile.getXyzOrder());
                        while (matcher.find()) {
                            switch (matcher.group()) {
                                case "{ x }":
                                    arr.add(MapTileIndex.getX(pMapTileIndex));
                                    break;
                                case "{ y }":
                                    arr.add(MapTileIndex.getY(pMapTileIndex));
                                    break;
                                case "{ z }":
                                    arr.add(MapTileIndex.getZoom(pMapTileIndex));
                                    break;
                            }
                        }
                        // With fewer than three recognised tokens, the order resets to z/x/y.
                        // Tokens beyond the third are ignored because only indexes 0 to 2 are
                        // read.
                        if (arr.size() < 3) {
                            arr.clear();
                            arr.add(MapTileIndex.getZoom(pMapTileIndex));
                            arr.add(MapTileIndex.getX(pMapTileIndex));
                            arr.add(MapTileIndex.getY(pMapTileIndex));
                        }
                        // getBaseUrl supplies one of the configured servers, and the stored
                        // additional parameters are appended verbatim after the extension.
                        return getBaseUrl() + arr.get(0) + "/" + arr.get(1) + "/" + arr.get(2) + mImageFilenameEnding + finalTile.getAdditionalParams();
                    }
                };

                mMapView.setTileSource(tile);
            } else {
                // No stored tile matches the id, so the map falls back to Mapnik and the current
                // day or night keys are reset to 1.
                mMapView.setTileSource(TileSourceFactory.MAPNIK);
                settings_editor.putInt(!Commons.isNightMode(this) ? "map_param" : "map_param_night", 1).commit();
                settings_editor.putInt(!Commons.isNightMode(this) ? "map_type" : "map_type_night", 1).commit();
            }

        }

        if (needClearCache) {
            // Сбросить флаг очистки кэша
            needClearCache = false;
        }
    }

    private static String[] getTileServers() {
        return new String[]{
                "https://a.basemaps.cartocdn.com/dark_all/",
                "https://b.basemaps.cartocdn.com/dark_all/",
                "https://c.basemaps.cartocdn.com/dark_all/",
                "https://d.basemaps.cartocdn.com/dark_all/"
        };
    }

    /**
     * Creates four empty polygons, each with a translucent fill and a matching two-pixel stroke.
     * They are added in order, so zone 4 draws above zone 1.
     */
    private void initGeozone() {
        geoZone1 = new Polygon(mMapView);
        geoZone2 = new Polygon(mMapView);
        geoZone3 = new Polygon(mMapView);
        geoZone4 = new Polygon(mMapView);
        geoZone1.setFillColor(Color.argb(70, 0, 255, 0)); // green
        geoZone1.setStrokeColor(Color.GREEN);
        geoZone1.setStrokeWidth(2);
        geoZone2.setFillColor(Color.argb(70, 255, 0, 0)); //red
        geoZone2.setStrokeColor(Color.RED);
        geoZone2.setStrokeWidth(2);
        geoZone3.setFillColor(Color.argb(70, 0, 0, 255)); //blue
        geoZone3.setStrokeColor(Color.BLUE);
        geoZone3.setStrokeWidth(2);
        geoZone4.setFillColor(Color.argb(70, 255, 255, 0)); //yellow
        geoZone4.setStrokeColor(Color.YELLOW);
        geoZone4.setStrokeWidth(2);
        mMapView.getOverlays().add(geoZone1);
        mMapView.getOverlays().add(geoZone2);
        mMapView.getOverlays().add(geoZone3);
        mMapView.getOverlays().add(geoZone4);
    }

    /**
     * With "pref_hdpi_map" on, the tile size scales by screen density, so density 2.0 gives 512
     * pixels. The overlay starts disabled and without network use. A tile source is set only when
     * a saved traffic timestamp exists.
     */
    private void init_traffic() {
        int tilesize = 256;
        if (settings.getBoolean("pref_hdpi_map", false)) {
            tilesize = (int) (256 * getResources().getDisplayMetrics().density);
        }
        tile_provider_traffic = new MapTileProviderBasic(getApplicationContext());
        // Sharing the map's completion handler makes the map redraw when traffic tiles finish
        // loading.
        tile_provider_traffic.setTileRequestCompleteHandler(mMapView.getTileRequestCompleteHandler());
        tiles_overlay_traffic = new YandexTilesOverlay(tile_provider_traffic, getBaseContext(), tilesize);
        tiles_overlay_traffic.setEnabled(false);
        tiles_overlay_traffic.setUseDataConnection(false);
        String timestamp = null;
        timestamp = settings.getString("traffic_timestamp", "");
        if ((timestamp != null) && !(timestamp.equals(""))) {
            tile_provider_traffic.setTileSource(TileUpdater.get_new_tile_source(timestamp, tilesize));
        }
        mMapView.getOverlayManager().add(tiles_overlay_traffic);
    }


    /**
     * Builds the blue antialiased path line with a width from GetStrokeWidth. Tapping the line
     * closes every open info window and returns true, so the tap goes no further.
     */
    private void init_path() {
        mPathOverlay = new Polyline(mMapView);
        Paint pPaint = new Paint();
        pPaint.setAntiAlias(true);
        pPaint.setColor(Color.rgb(10, 153, 255));
        pPaint.setStyle(Paint.Style.STROKE);
        pPaint.setStrokeWidth(GetStrokeWidth());
        // Copies the prepared paint's settings into the polyline's own paint rather than replacing
        // it.
        mPathOverlay.getPaint().set(pPaint);
        mPathOverlay.setOnClickListener(new Polyline.OnClickListener() {
            @Override
            public boolean onClick(Polyline polyline, MapView mapView, GeoPoint eventPos) {
                if (mMapView != null) {
                    InfoWindow.closeAllInfoWindowsOn(mMapView);
                }
                return true;
            }
        });
        mMapView.getOverlays().add(mPathOverlay);
    }

    /**
     * Location display starts from the KEY_LOCATION_ACTIVE preference, default off. In path mode,
     * the view model's point type is passed to the overlay.
     */
    private void init_mylocation() {
        GpsMyLocationProvider locProvider = new GpsMyLocationProvider(getBaseContext());
        myLocationoverlay = new Overlay_MyLocation(this, mMapView, locProvider);
        myLocationoverlay.setDrawAccuracyEnabled(true);
        myLocationoverlay.setLocationEnabled(settings.getBoolean(KEY_LOCATION_ACTIVE, false));
        myLocationoverlay.SetPath(path_activated);
        if (path_activated) {
            myLocationoverlay.SetType(trackerPathViewModel.getPointType());
        }
        final Overlay_MyLocation locationOverlay = myLocationoverlay;
        // The first-fix callback hops to the UI thread before touching the map controller.
        locationOverlay.runOnFirstFix(new Runnable() {
            @Override
            public void run() {
                Activity_Main.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The identity check ignores fixes from an overlay that a later call has
                        // replaced. The map is centred only outside path mode and when a location
                        // exists.
                        if (myLocationoverlay == locationOverlay && locationOverlay.isMyLocationEnabled()) {
                            if (!path_activated) {
                                if (locationOverlay.getMyLocation() != null) {
                                    mMapController.animateTo(locationOverlay.getMyLocation());
                                    mMapController.setCenter(locationOverlay.getMyLocation());
                                }
                            }
                        }
                    }
                });
            }
        });
        //Добавление оверлея с моим местоположением
        if (!mMapView.getOverlays().contains(myLocationoverlay)) {
            mMapView.getOverlays().add(myLocationoverlay);
        }
    }

    private void init_point() {
        Drawable sh_red_drawable = ContextCompat.getDrawable(this, R.drawable.sh_red);
        int w = sh_red_drawable.getIntrinsicWidth();
        int h = sh_red_drawable.getIntrinsicHeight();
        sh_red_drawable.setBounds(0, h, w, 0);
        my_overlay = new Overlay_DevicePoint(sh_red_drawable, this, onDevTap);
        my_overlay.SetTag(1);
        // Posting to the map's queue runs after pending layout work. Removing and then re-adding
        // puts the device overlay last, so it draws above the others and appears only once.
        mMapView.post(() -> {
            if (my_overlay != null) {
                mMapView.getOverlays().remove(my_overlay);
                mMapView.getOverlays().add(my_overlay);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys hold the cache flag, the login seen at authorisation and whether the
        // onboarding and account screens were open.
        outState.putBoolean("clear_cache", needClearCache);
        outState.putString("user", oldUsername);
        outState.putBoolean("hosting_onboarding_open", hostingOnboardingOpen);
        outState.putBoolean("account_access_screen_open", accountAccessScreenOpen);
    }

    @Override
    public void onResume() {
        // Marked true before any other work, so it is already true while the rest of onResume
        // runs.
        accountAccessForeground = true;
        Commons.initLocale(this); //Установить язык локали
        Logger.i("RTTViewer_Activity_Main", "onResume", false);
        isStart = true;
        if (settings == null)
            settings = PreferenceManager.getDefaultSharedPreferences(this); //Update preferences if null
        if (settings != null) {
            try {
                String login = settings.getString("pref_lgt_login", "");
                //Для заголовка навигации
                titleMessage = getString(R.string.nav_account_name) + " " + (login.isEmpty() ? " " + getString(R.string.demo_mode_message) : (tarifParams.isHideAccount() ? " -" : login)) + " "
                        + getString(R.string.nav_account_balance) + " -";
                // A stored login triggers a balance request. Without one, the menu is reset to the
                // log-in entry, and the tariff, balance and finance items are hidden.
                if (!login.isEmpty()) {
                    getBalance(true);
                } else {
                    // Если нет данных - сбросить меню
                    Menu menu = navigationView.getMenu();
                    menu.findItem(R.id.nav_name).setTitle(getString(R.string.nav_account_log));
                    MenuItem tarif, balance;
                    tarif = menu.findItem(R.id.nav_tarif);
                    tarif.setTitle(getString(R.string.nav_account_tarif) + " -");
                    tarif.setVisible(false);
                    balance = menu.findItem(R.id.nav_balance);
                    balance.setTitle(getString(R.string.nav_account_balance) + " -");
                    TextView account_info_text = findViewById(R.id.account_balance_info_text);
                    account_info_text.setText(getString(R.string.nav_account_balance) + " -");
                    balance.setVisible(false);
                    menu.findItem(R.id.nav_finance).setVisible(false);
                }
                //Регистрируем обработчик завершения загрузки файла
                downloadReceiver = Commons.registerDownloadReceivr(this);
                if (!settings.getString("pref_language", "1").equals(String.valueOf(lang_pref)))
                    recreate();
                // Polling runs only while some items are checked and stops once "checked_items" is
                // empty.
                if (!settings.getString("checked_items", "").isEmpty()) {
                    startPolling();
                } else {
                    stopPolling();
                }

                reloadOnResume();
                File[] extDirs = this.getExternalFilesDirs(null);
                for (File extDir : extDirs) {
                    if (extDir != null) {
                        Logger.v("RTTViewer_Activity_Main", "External: " + extDir.getAbsolutePath() + " can write " + extDir.canWrite(), false);
                    }
                }
            } catch (NullPointerException e) {
                Logger.w("RTTViewer_Activity_Main", "Error on resume with error: " + e.getMessage(), true);
            }
        }
        // Called after the preference-driven setup, so the steps below see its results.
        super.onResume();
        if (mapQuickActions != null) {
            mapQuickActions.reset();

            // Map controls come back only when no zone is being resized and the blur view is not
            // showing.
            if (!isResizeZone && !(blurView != null && blurView.getVisibility() == View.VISIBLE)) {
                showMapControls(true);
            }
        }
    }
}
