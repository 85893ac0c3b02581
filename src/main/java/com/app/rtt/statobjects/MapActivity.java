/*
 * Lets the user pick one geographic point on a map and returns it to the caller as "lat" and "lon"
 * result extras. onCreate builds the map through initMap. initMap uses either an online tile
 * source chosen through setTile or offline mapsforge files checked by checkMapsForgeFile. onCreate
 * then seeds lat and lon from the launch intent, the last known device location or a country-based
 * default, and setMapCenter turns them into currentPoint plus a single marker. The search box, the
 * center button and a long press on the map all rewrite the shared fields lat, lon and
 * currentPoint and redraw that marker. initMap must run before setMapCenter, because setMapCenter
 * relies on mMapView and mMapController.
 */
package com.app.rtt.statobjects;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ZoomControls;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.documentfile.provider.DocumentFile;
import androidx.preference.PreferenceManager;

import com.app.rtt.deivcefragments.Tile;
import com.app.rtt.maps.NightMapTileFilter;
import com.app.rtt.maps.usertiles.UserTileStorage;
import com.app.rtt.viewer.Activity_Main;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.databinding.MapActivityLayoutBinding;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lorvito.updater.R;
import com.lib.customtools.CustomTools;
import com.lib.customtools.FileUtils;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Set;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.rendertheme.AssetsRenderTheme;
import org.mapsforge.map.reader.MapFile;
import org.osmdroid.api.IMapController;
import org.osmdroid.mapsforge.MapsForgeTileProvider;
import org.osmdroid.mapsforge.MapsForgeTileSource;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.TileSourcePolicy;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

/**
 * Point picker screen; it is started through start() and reports its choice through setResult when
 * the apply button is pressed.
 */
public class MapActivity extends AppCompatActivity {
    private MapActivityLayoutBinding binding;
    private final String Tag = getClass().getName();
    private Toolbar toolbar;
    private MapView mMapView;
    private IMapController mMapController;
    private ZoomControls zoomControls;
    private SharedPreferences preferences;
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * A value of exactly 0 in either coordinate means "no position": setMapCenter and the search
     * check test each one against 0 separately.
     */
    private double lat = 0;
    private double lon = 0;
    /**
     * True until the first setMapCenter call, which centers without animation and makes the map
     * view visible.
     */
    private boolean isFirstRun = true;
    /**
     * The point under the marker and the value returned on apply; every setMapCenter call and
     * every long press replaces it.
     */
    private GeoPoint currentPoint;
    /**
     * Press start time in milliseconds, recorded on ACTION_DOWN. Zero means no press is pending;
     * it is reset to 0 once a long press has placed the marker.
     */
    private long timer = 0;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped with the app locale before super receives it, so resources
        // load in that language; SplitCompat then makes split-delivered code and resources
        // reachable from this activity.
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binding is inflated before setContentView, because every later view access goes
        // through it.
        binding = MapActivityLayoutBinding.inflate(getLayoutInflater());
        Commons.initLocale(this);
        setContentView(binding.getRoot());
        Commons.EnableEgdeToEdgeforActivity(this, getWindow(), binding.getRoot());
        binding.back.setOnClickListener(v -> finish());

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Must precede every setMapCenter call below, since it assigns mMapView and
        // mMapController.
        initMap();

        // Launch extras override the zero defaults; a missing key also yields 0.
        if (getIntent() != null && getIntent().getExtras() != null) {
            lat = getIntent().getExtras().getDouble("lat", 0);
            lon = getIntent().getExtras().getDouble("lon", 0);
        }

        // The location lookup runs only when both values are 0. With lat 0 and lon 10 it is
        // skipped, and setMapCenter then uses the default point, because it needs both coordinates
        // nonzero.
        if (lat == 0 && lon == 0) {
            // A null last location leaves lat and lon at 0, so setMapCenter falls back to the
            // country-based default point.
            fusedLocationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    if (location != null) {
                        lat = location.getLatitude();
                        lon = location.getLongitude();
                    }
                    setMapCenter();
                }
            }).addOnFailureListener(this, new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // On failure the map still gets centered, on the default point here.
                    setMapCenter();
                }
            });
        } else {
            setMapCenter();
        }
        binding.applyButton.setOnClickListener(v -> {
            // The selection is refused when there is no point or when either coordinate is exactly
            // 0, the same test that marks an empty position elsewhere.
            if (currentPoint == null || currentPoint.getLatitude() == 0 || currentPoint.getLongitude() == 0) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(MapActivity.this);
                builder.setTitle(com.app.rtt.viewer.R.string.error)
                        .setIcon(R.drawable.ic_warning_dialog_material)
                        .setMessage(com.app.rtt.viewer.R.string.no_coords_selected)
                        .setPositiveButton(R.string.i_agree_button, null);
                builder.show();
                return;
            }
            Intent intent = new Intent();
            // The result intent is limited to this app's package; the caller reads the two doubles
            // from the extras.
            intent.setPackage(getPackageName());
            intent.putExtra("lat", currentPoint.getLatitude());
            intent.putExtra("lon", currentPoint.getLongitude());
            setResult(RESULT_OK, intent);
            finish();
        });
        binding.centerButton.setOnClickListener(view -> {
            // Unlike the startup lookup, a null location does nothing here, so the map stays where
            // it is.
            fusedLocationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    if (location != null) {
                        lat = location.getLatitude();
                        lon = location.getLongitude();
                        setMapCenter();
                    }
                }
            });
        });

        // Hint shown for 3000 ms that a long press selects the point.
        Snackbar snackbar = Snackbar.make(binding.mapView, getString(com.app.rtt.viewer.R.string.select_on_long_click), 3000);
        snackbar.setTextColor(getResources().getColor(com.app.rtt.viewer.R.color.md_theme_error));
        snackbar.setBackgroundTint(getResources().getColor(com.app.rtt.viewer.R.color.md_theme_errorContainer));
        snackbar.show();
        // The search field takes text of the form "lat;lon". For example, "55.5; 37.25" splits
        // into two parts, each part is trimmed and parsed, and the map is recentered. Text with
        // one part or three parts, such as "1;2;3", is silently ignored, but the action still
        // counts as handled.
        binding.searchEdit.setOnEditorActionListener((v, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (!binding.searchEdit.getText().toString().isEmpty()) {
                    String[] coordinates = binding.searchEdit.getText().toString().split(";");
                    if (coordinates != null && coordinates.length == 2) {
                        // These locals shadow the fields; the fields are written only through
                        // this.lat and this.lon once the range check passes.
                        double lat = 0;
                        double lon = 0;
                        try {
                            if (coordinates[0].trim().isEmpty()) lat = 0;
                            else
                                lat = Double.parseDouble(coordinates[0].trim());
                            if (coordinates[1].trim().isEmpty()) lon = 0;
                            else
                                lon = Double.parseDouble(coordinates[1].trim());
                        } catch (NumberFormatException e) {
                            // A parse failure leaves the failing value, and any later one, at 0,
                            // so the check below reports wrong coordinates.
                            e.printStackTrace();
                        }
                        // Zero is rejected together with out-of-range values: latitude must lie in
                        // -90..90 and longitude in -180..180.
                        if (lat == 0 || lon == 0 || !(lat >= -90 && lat <= 90 && lon >= -180 && lon <= 180)) {
                            CustomTools.ShowToast(this, getString(com.app.rtt.viewer.R.string.wrong_coords));
                        } else {
                            // CEILING rounds toward positive infinity at 6 decimals. For example,
                            // 12.3456781 becomes 12.345679, and -12.3456789 becomes -12.345678.
                            this.lat = BigDecimal.valueOf(lat).setScale(6, RoundingMode.CEILING).doubleValue();
                            this.lon = BigDecimal.valueOf(lon).setScale(6, RoundingMode.CEILING).doubleValue();
                            setMapCenter();
                        }
                        // The keyboard is hidden and focus cleared after any two-part entry, valid
                        // or not.
                        Commons.hideKeyboard(this);
                        binding.searchEdit.clearFocus();
                    }
                } else
                    CustomTools.ShowToast(this, getString(com.app.rtt.viewer.R.string.no_position_error));
                return true;
            }
            return false;
        });
        // A tap on the coordinate label copies the current point into the search field as
        // "lat;lon", with the cursor at the end.
        binding.helperText.setOnClickListener(view -> {
            if (!binding.helperText.getText().toString().isEmpty()) {
                binding.searchEdit.setText(currentPoint.getLatitude() + ";" + currentPoint.getLongitude());
                binding.searchEdit.requestFocus();
                binding.searchEdit.setSelection(binding.searchEdit.getText().length());
            }
        });
        // A finger lifting inside the right-hand compound drawable clears the field. That drawable
        // is index 2, and the hit area is the last drawable-width pixels of the view's width. It
        // only acts while the field is focused and not empty.
        binding.searchEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean consumed = false;
                if (!binding.searchEdit.getText().toString().isEmpty() && binding.searchEdit.isFocused()) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        if (motionEvent.getX() >= (binding.searchEdit.getWidth() - binding.searchEdit.getCompoundDrawables()[2].getBounds().width())) {
                            binding.searchEdit.setText("");
                            consumed = true;
                        }
                    }
                }
                // Returning false for every other touch lets the field keep its normal cursor and
                // focus handling.
                return consumed;
            }
        });
        // On gaining focus, the field shows the current point, so the user edits from the shown
        // position.
        binding.searchEdit.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                if (currentPoint != null) {
                    binding.searchEdit.setText(currentPoint.getLatitude() + ";" + currentPoint.getLongitude());
                }
            }
        });
        binding.searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence c, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence c, int start, int count, int after) {

                // The right-hand icon tracks the content: an edit icon when the field is empty, a
                // close icon otherwise. The close icon is the hit area the touch listener uses to
                // clear the field.
                if (binding.searchEdit.getText().toString().isEmpty()) {
                    Drawable drawable = getResources().getDrawable(com.app.rtt.viewer.R.drawable.ic_edit);
                    binding.searchEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                } else {
                    Drawable drawable = getResources().getDrawable(com.app.rtt.viewer.R.drawable.ic_close);
                    binding.searchEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Resolves currentPoint from lat and lon, or from a fixed default when either is 0. It then
     * queues a marker redraw on the map view's message queue and updates the coordinate label at
     * once.
     */
    private void setMapCenter() {
        if (lat != 0 && lon != 0) {
            currentPoint = new GeoPoint(lat, lon);
        } else {
            // The country preference, compared without case, picks between two fixed default
            // points: "ru" and "by" share one, and every other value gets the other.
            if (WebApi.getCountryPreference(this).equalsIgnoreCase("ru") || WebApi.getCountryPreference(this).equalsIgnoreCase("by")) {
                currentPoint = new GeoPoint(55.75222, 37.61714);
            } else {
                currentPoint = new GeoPoint(59.43739, 24.74539);
            }
        }

        // The runnable runs later, after isFirstRun has been set to false below, so it captures
        // the flag's value at the time of the call.
        final boolean firstRun = isFirstRun;
        mMapView.post(() -> {
            if (currentPoint != null) {
                // All overlays are cleared, so at most one marker is ever shown.
                mMapView.getOverlays().clear();
                Marker m = new Marker(mMapView);
                m.setPosition(currentPoint);
                m.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                m.setId("point");
                m.setTitle(getString(com.app.rtt.viewer.R.string.viewer_coordinates) + ": " + currentPoint.getLatitude() + "; " + currentPoint.getLongitude());
                Drawable drawable = getResources().getDrawable(com.app.rtt.viewer.R.drawable.ic_map_marker);
                drawable.setColorFilter(getResources().getColor(com.app.rtt.viewer.R.color.colorPrimaryGreen), PorterDuff.Mode.SRC_ATOP);
                m.setIcon(drawable);
                mMapView.getOverlays().add(m);
                // Every recenter resets the zoom to 16; only calls after the first one animate
                // toward the point.
                mMapController.zoomTo(16.0d);
                if (!firstRun)
                    mMapController.animateTo(currentPoint);
                mMapController.setCenter(currentPoint);
                mMapView.invalidate();
            }
        });
        if (isFirstRun) {
            isFirstRun = false;
            // The map is made visible only on the first center.
            mMapView.setVisibility(View.VISIBLE);
        }
        if (currentPoint != null) {
            binding.helperText.setText(getString(com.app.rtt.viewer.R.string.viewer_coordinates) + ": " + currentPoint.getLatitude() + "; " + currentPoint.getLongitude());
        }
    }

    /**
     * Launches the picker. Extras are added only when both values are non-null; otherwise the
     * screen starts from the last device location. With a null launcher the activity is started
     * plainly, and no result reaches the caller.
     */
    public static void start(Context context, ActivityResultLauncher launcher, Double lat, Double lon) {
        Intent starter = new Intent(context, MapActivity.class);
        if (lat != null && lon != null) {
            starter.putExtra("lat", lat.doubleValue());
            starter.putExtra("lon", lon.doubleValue());
        }

        if (launcher != null)
            launcher.launch(starter);
        else
            context.startActivity(starter);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Configures the tile provider from preferences, using separate keys for day and night mode,
     * each defaulting to 1. Map type 1 uses online tiles and type 2 uses offline mapsforge files;
     * afterwards, zoom limits, zoom buttons, the long-press handler and the night filter are set
     * up.
     */
    private void initMap() {

        int type = preferences.getInt(!Commons.isNightMode(this) ? "map_type" : "map_type_night", 1);
        boolean needZoom = false;
        int currentMap;
        boolean isHdpi = preferences.getBoolean("pref_hdpi_map", false);

        if (type == 1) {
            mMapView = binding.mapView;
            mMapView.setTileProvider(new MapTileProviderBasic(getApplicationContext()));
            currentMap = preferences.getInt(!Commons.isNightMode(this) ? "map_param" : "map_param_night", 1);
            needZoom = false;
            // Map value 11 uses Commons.SetArcGISSatTile, allows zoom up to 23 and ignores the
            // hdpi preference for tile scaling. Every other value goes through setTile.
            if (currentMap == 11)
                needZoom = true;
            if (currentMap != 11) {
                mMapView.setMaxZoomLevel(19.9d);
                setTile(currentMap);
            } else if (currentMap == 11) {
                Commons.SetArcGISSatTile(this, mMapView);
            }
            if (currentMap == 11)
                mMapView.setTilesScaledToDpi(false);
            else
                mMapView.setTilesScaledToDpi(isHdpi);
            mMapView.setUseDataConnection(true);
        }
        if (type == 2) {
            MapsForgeTileSource forgeSource = null;
            // The mapsforge folder setting defaults to the app path; it is used only in the scan
            // without a tree URI.
            String folder = preferences.getString("pref_mapsforge_folder", Commons.getAppPath(getApplicationContext()));

            // The mapsforge graphic factory has to exist before any mapsforge file or tile source
            // is created.
            AndroidGraphicFactory.createInstance(this.getApplication());
            AssetsRenderTheme assetTheme = null;
            // When the render theme fails to load, the error is logged and a null theme is passed
            // on.
            try {
                assetTheme = new AssetsRenderTheme(getAssets(), "mapsforge/", "osmarender.xml");
            } catch (Exception e) {
                Logger.e(Tag, e.getMessage(), false);
            }
            mMapView = binding.mapView;
            // With the document API, the folder is a stored tree URI. Each readable ".map" entry
            // is opened through the content resolver and test-parsed. Only entries that parse are
            // added, as File objects built from the tree's full path plus the entry name.
            if (FileUtils.isNewApiRequired()) {
                String s = FileUtils.getMapsForgeStorage(this);
                // An empty stored URI string skips mapsforge setup entirely, without any dialog.
                if (s.length() != 0) {
                    Uri rootUri = Uri.parse(s);
                    DocumentFile mapsForgeRoot = DocumentFile.fromTreeUri(this, rootUri);
                    Logger.v(Tag, "Found file " + rootUri.getPath() + " path: " + FileUtils.getFullPathFromTreeUri(this, rootUri), true);
                    if (mapsForgeRoot != null && mapsForgeRoot.exists() && mapsForgeRoot.canRead()) {
                        Logger.v(Tag, "Mapsforge folder access granted", true);
                        DocumentFile[] list = mapsForgeRoot.listFiles();
                        Logger.v(Tag, "Mapsforge folder access granted.", true);
                        int counter = 0;
                        if (list != null) {
                            ArrayList<File> mapFiles = new ArrayList<File>();
                            for (DocumentFile d : list) {
                                if (d.canRead() && d.getName().toLowerCase().endsWith(".map")) {
                                    InputStream inputStream = null;
                                    try {
                                        inputStream = getContentResolver().openInputStream(d.getUri());

                                        // Constructing MapFile reads and checks the file, and it
                                        // is closed at once. Any exception sends the entry to the
                                        // corrupted branch and leaves it out of the list.
                                        new MapFile((FileInputStream) inputStream).close();
                                        mapFiles.add(new File(FileUtils.getFullPathFromTreeUri(this, rootUri), d.getName()));
                                        counter++;
                                        Logger.v(Tag, "Found file " + d.getName() + " with size " + d.length() + " URI " + d.getUri().getLastPathSegment() + ". File loaded", true);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        if (inputStream != null) {
                                            try {
                                                inputStream.close();
                                            } catch (IOException ignored) {
                                            }
                                        }
                                        Logger.v(Tag, "Found file " + d.getName() + " with size " + d.length() + " URI " + d.getUri().getLastPathSegment() + ". File corrupted", true);
                                    }
                                }
                            }
                            Logger.v(Tag, "Loaded " + counter + " map files.", true);
                            // The tile source is built only from files that parsed; zero usable
                            // files shows the no-files dialog instead.
                            if (counter != 0) {
                                forgeSource = MapsForgeTileSource.createFromFiles(mapFiles.toArray(new File[mapFiles.size()]), assetTheme, "osmarender.xml");

                                MapsForgeTileProvider forgeTileProvider2 = new MapsForgeTileProvider(new SimpleRegisterReceiver(this), forgeSource, null);
                                // The tile cache is cleared before the provider is attached, so
                                // tiles rendered earlier are not reused.
                                forgeTileProvider2.clearTileCache();
                                mMapView.setTileProvider(forgeTileProvider2);
                            } else
                                downloadMapDialog(com.app.rtt.viewer.R.string.map_nofiles_message);
                        } else
                            counter = 0;

                        // A null listing, meaning the folder could not be enumerated, also shows
                        // the no-files dialog.
                        if (list == null) {
                            downloadMapDialog(com.app.rtt.viewer.R.string.map_nofiles_message);
                        }
                    } else {
                        downloadMapDialog(com.app.rtt.viewer.R.string.mapsforge_scoped_empty_message);
                    }
                }
            } else {
                // Without a tree URI, the folder is scanned directly. An empty result shows the
                // dialog, but the code carries on with an empty array, which checkMapsForgeFile
                // returns from at once.
                Set<File> mapFiles = Activity_Main.findMapFiles(folder);
                if (mapFiles.size() == 0) {
                    downloadMapDialog(com.app.rtt.viewer.R.string.map_nofiles_message);
                }
                File files[] = mapFiles.toArray(new File[mapFiles.size()]);
                try {
                    if (!FileUtils.isNewApiRequired()) {
                        forgeSource = MapsForgeTileSource.createFromFiles(files, assetTheme, "osmarender.xml");

                        MapsForgeTileProvider forgeTileProvider = new MapsForgeTileProvider(new SimpleRegisterReceiver(this), forgeSource, null);
                        forgeTileProvider.clearTileCache();
                        mMapView.setTileProvider(forgeTileProvider);
                    }
                    // checkMapsForgeFile also runs when building the source throws, so the user is
                    // told which file failed and can delete it.
                    checkMapsForgeFile(files);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    checkMapsForgeFile(files);
                }
            }
        }
        // From here on the setup is shared by both map types.
        mMapView.setMultiTouchControls(true);
        mMapView.setMapOrientation(0);
        mMapController = mMapView.getController();

        mMapView.setBuiltInZoomControls(false);
        mMapController.setZoom(16.0d);
        // The upper zoom limit is 23 only for map value 11 under type 1, and 19 in every other
        // case.
        if (needZoom)
            mMapView.setMaxZoomLevel(23.0);
        else
            mMapView.setMaxZoomLevel(19.0);

        zoomControls = binding.zoomControl;

        // The custom zoom buttons replace the built-in ones, which are turned off above.
        zoomControls.setOnZoomInClickListener(v -> mMapController.zoomIn());
        zoomControls.setOnZoomOutClickListener(v -> mMapController.zoomOut());

        // A long press on the map moves the marker to the pressed point
        mMapView.setOnTouchListener((v, event) -> {

            // ACTION_DOWN stores the press time. ACTION_UP more than 2000 ms later, or any other
            // event such as ACTION_MOVE more than 1000 ms later, places the marker at that event's
            // pixel. For example: down at 0 ms, a move at 1200 ms places the marker and resets
            // timer, so the later up does nothing.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    Logger.d(Tag, "ACTION_DOWN", false);
                    timer = System.currentTimeMillis();
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    Logger.d(Tag, "ACTION_UP", false);
                    if (timer > 0 && (System.currentTimeMillis() - timer) > 2000) {
                        Logger.d(Tag, "Set new position", false);
                        // The screen pixel is converted to a geo point, which is rounded up to 6
                        // decimals. new BigDecimal takes the double's exact binary value, so a
                        // coordinate stored as 0.1 (binary 0.1000000000000000055…) becomes
                        // 0.100001.
                        currentPoint = (GeoPoint) mMapView.getProjection().fromPixels((int) event.getX(), (int) event.getY());
                        lat = new BigDecimal(currentPoint.getLatitude()).setScale(6, RoundingMode.CEILING).doubleValue();
                        lon = new BigDecimal(currentPoint.getLongitude()).setScale(6, RoundingMode.CEILING).doubleValue();
                        currentPoint.setLatitude(lat);
                        currentPoint.setLongitude(lon);
                        // The redraw is queued on the map view. It replaces the marker, syncs lat
                        // and lon again, animates to the point and closes any open info window.
                        mMapView.post(() -> {
                            if (currentPoint != null) {
                                mMapView.getOverlays().clear();
                                Marker m = new Marker(mMapView);
                                m.setPosition(currentPoint);
                                lat = currentPoint.getLatitude();
                                lon = currentPoint.getLongitude();
                                m.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                                m.setId("point");
                                m.setTitle(getString(com.app.rtt.viewer.R.string.viewer_coordinates) + ": " + currentPoint.getLatitude() + "; " + currentPoint.getLongitude());
                                Drawable drawable = getResources().getDrawable(com.app.rtt.viewer.R.drawable.ic_map_marker);
                                drawable.setColorFilter(getResources().getColor(com.app.rtt.viewer.R.color.colorPrimaryGreen), PorterDuff.Mode.SRC_ATOP);
                                m.setIcon(drawable);
                                mMapView.getOverlays().add(m);
                                mMapView.invalidate();
                                mMapController.animateTo(currentPoint);
                                InfoWindow.closeAllInfoWindowsOn(mMapView);
                            }
                        });
                        // Resetting timer means one press places at most one marker.
                        timer = 0;
                        if (currentPoint != null) {
                            binding.helperText.setText(getString(com.app.rtt.viewer.R.string.viewer_coordinates) + ": " + currentPoint.getLatitude() + "; " + currentPoint.getLongitude());
                        }
                    }
                    break;
                }
                default: {
                    // Non-down, non-up events, mainly moves during a held finger, use the shorter
                    // 1000 ms threshold with the same placement steps.
                    if (timer > 0 && (System.currentTimeMillis() - timer) > 1000) {
                        Logger.d(Tag, "Set new position", false);
                        currentPoint = (GeoPoint) mMapView.getProjection().fromPixels((int) event.getX(), (int) event.getY());
                        lat = new BigDecimal(currentPoint.getLatitude()).setScale(6, RoundingMode.CEILING).doubleValue();
                        lon = new BigDecimal(currentPoint.getLongitude()).setScale(6, RoundingMode.CEILING).doubleValue();
                        currentPoint.setLatitude(lat);
                        currentPoint.setLongitude(lon);
                        mMapView.post(() -> {
                            if (currentPoint != null) {
                                mMapView.getOverlays().clear();
                                Marker m = new Marker(mMapView);
                                m.setPosition(currentPoint);
                                lat = currentPoint.getLatitude();
                                lon = currentPoint.getLongitude();
                                m.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                                m.setId("point");
                                m.setTitle(getString(com.app.rtt.viewer.R.string.viewer_coordinates) + ": " + currentPoint.getLatitude() + "; " + currentPoint.getLongitude());
                                Drawable drawable = getResources().getDrawable(com.app.rtt.viewer.R.drawable.ic_map_marker);
                                drawable.setColorFilter(getResources().getColor(com.app.rtt.viewer.R.color.colorPrimaryGreen), PorterDuff.Mode.SRC_ATOP);
                                m.setIcon(drawable);
                                mMapView.getOverlays().add(m);
                                mMapView.invalidate();
                                mMapController.animateTo(currentPoint);
                                InfoWindow.closeAllInfoWindowsOn(mMapView);
                            }
                        });
                        timer = 0;

                        if (currentPoint != null) {
                            binding.helperText.setText(getString(com.app.rtt.viewer.R.string.viewer_coordinates) + ": " + currentPoint.getLatitude() + "; " + currentPoint.getLongitude());
                        }
                    }
                    break;
                }

            }
            // The event is never consumed, so the map still pans and zooms under the same touch.
            return false;
        });
        // The filter decision reads the night-mode map value regardless of the current mode.
        currentMap = preferences.getInt("map_param_night", 1);

        // Inverted night tiles apply only in night mode, with "invert_switch" enabled (default
        // true), and when that map value is neither 10 nor 11.
        NightMapTileFilter.apply(mMapView, Commons.isNightMode(this) && preferences.getBoolean("invert_switch", true) && currentMap != 11 && currentMap != 10);

    }

    /**
     * Opens every file as a MapFile and stops at the first RuntimeException; i then indexes the
     * failing file. The dialog offers to delete that file and close the screen, or only close it,
     * so either choice finishes the activity.
     */
    private void checkMapsForgeFile(File[] mapFiles) {
        if (mapFiles.length == 0)
            return;

        int i = 0;
        try {
            for (i = 0; i < mapFiles.length; i++) {
                new MapFile(mapFiles[i]).close();
            }
        } catch (RuntimeException e) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(MapActivity.this);
            builder.setTitle(getString(com.app.rtt.viewer.R.string.error));
            builder.setIcon(R.drawable.ic_warning_dialog_material);

            // The text after the first ':' in the exception message is read as a byte count. When
            // it cannot be parsed, size stays 0 and the generic load-error message is used.
            String[] ss = e.getMessage().split(":");
            long size = 0;
            try {
                // Integer division by 1024 twice gives whole megabytes. For example, 3145728 bytes
                // gives 3, while anything under 1048576 bytes gives 0 and so falls back to the
                // generic message.
                size = Long.valueOf(ss[1].trim()) / 1024 / 1024;
            } catch (RuntimeException e1) {
            }

            if (size != 0)
                builder.setMessage(mapFiles[i].getName() + "\n" + getString(com.app.rtt.viewer.R.string.map_load_error) + " " + String.valueOf(size) + " Mb\n"
                        + getString(com.app.rtt.viewer.R.string.map_question_error));
            else
                builder.setMessage(mapFiles[i].getName() + "\n" + getString(com.app.rtt.viewer.R.string.map_load1_error) + " " + getString(com.app.rtt.viewer.R.string.map_question_error));
            File finalMapFile2 = mapFiles[i];
            builder.setPositiveButton(getString(android.R.string.yes), (dialog, which) -> {
                finalMapFile2.delete();
                finish();
            });
            builder.setNegativeButton(getString(android.R.string.no), (dialog, which) -> {

                finish();
            });
            builder.show();
        }
    }

    /**
     * Shows a warning with a single close button that does nothing else; unlike the load-error
     * dialog, the activity stays open.
     */
    private void downloadMapDialog(int message) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(MapActivity.this);
        builder.setTitle(R.string.warning_title)
                .setIcon(R.drawable.ic_warning_dialog_material)
                .setMessage(message)
                .setPositiveButton(com.app.rtt.viewer.R.string.close, null)
        ;

        builder.show();
    }

    /**
     * Maps a stored map value to an online tile source. Value 1 uses the library's standard
     * source. Values 2 to 9 build sources with three mirror hosts, zoom 1 to 20, 256-pixel ".png"
     * tiles and the same policy arguments. Value 11 uses Commons.SetArcGISSatTile. Any other value
     * below 14 leaves the provider's current source unchanged.
     */
    private void setTile(int type) {
        switch (type) {
            case 1: {
                mMapView.setTileSource(TileSourceFactory.MAPNIK);
                break;
            }
            case 2: {
                final OnlineTileSourceBase OSM_DE = new XYTileSource("OpenStreetMap.DE",
                        1, 20, 256, ".png",
                        new String[]{"https://a.tile.openstreetmap.de/tiles/osmde/",
                                "https://b.tile.openstreetmap.de/tiles/osmde/",
                                "https://c.tile.openstreetmap.de/tiles/osmde/"},
                        "© OpenStreetMap contributors",
                        new TileSourcePolicy(2, 15));
                mMapView.setTileSource(OSM_DE);
                break;
            }
            case 3: {
                final OnlineTileSourceBase HOT = new XYTileSource("OpenStreetMap.HOT",
                        1, 20, 256, ".png",
                        new String[]{"https://a.tile.openstreetmap.fr/hot/",
                                "https://b.tile.openstreetmap.fr/hot/",
                                "https://c.tile.openstreetmap.fr/hot/"},
                        "© OpenStreetMap contributors",
                        new TileSourcePolicy(2, 15));
                mMapView.setTileSource(HOT);
                break;
            }
            case 4: {
                final OnlineTileSourceBase OSM_FR = new XYTileSource("OpenStreetMap.France",
                        1, 20, 256, ".png",
                        new String[]{"https://a.tile.openstreetmap.fr/osmfr/",
                                "https://b.tile.openstreetmap.fr/osmfr/",
                                "https://c.tile.openstreetmap.fr/osmfr/"},
                        "© OpenStreetMap contributors",
                        new TileSourcePolicy(2, 15));
                mMapView.setTileSource(OSM_FR);
                break;
            }
            case 5: {
                final OnlineTileSourceBase OPEN_TOPO_MAP = new XYTileSource("OpenTopoMap",
                        1, 20, 256, ".png",
                        new String[]{"https://a.tile.opentopomap.org/",
                                "https://b.tile.opentopomap.org/",
                                "https://c.tile.opentopomap.org/"},
                        "© OpenStreetMap contributors",
                        new TileSourcePolicy(2, 15));
                mMapView.setTileSource(OPEN_TOPO_MAP);
                break;
            }
            case 6: {
                final OnlineTileSourceBase CYCLOSM = new XYTileSource("CyclOSM",
                        1, 20, 256, ".png",
                        new String[]{"https://dev.a.tile.openstreetmap.fr/cyclosm/",
                                "https://dev.b.tile.openstreetmap.fr/cyclosm/",
                                "https://dev.c.tile.openstreetmap.fr/cyclosm/"},
                        "© OpenStreetMap contributors",
                        new TileSourcePolicy(2, 15));
                mMapView.setTileSource(CYCLOSM);
                break;
            }
            case 7: {
                final OnlineTileSourceBase CYCLOSM = new XYTileSource("Hydda.Full",
                        1, 20, 256, ".png",
                        new String[]{"https://a.tile.openstreetmap.se/hydda/full/",
                                "https://b.tile.openstreetmap.se/hydda/full/",
                                "https://c.tile.openstreetmap.se/hydda/full/"},
                        "© OpenStreetMap contributors",
                        new TileSourcePolicy(2, 15));
                mMapView.setTileSource(CYCLOSM);
                break;
            }
            case 8: {
                final OnlineTileSourceBase CYCLOSM = new XYTileSource("Stamen.Terrain",
                        1, 20, 256, ".png",
                        new String[]{"https://stamen-tiles-a.a.ssl.fastly.net/terrain/",
                                "https://stamen-tiles-b.a.ssl.fastly.net/terrain/",
                                "https://stamen-tiles-c.a.ssl.fastly.net/terrain/"},
                        "© OpenStreetMap contributors",
                        new TileSourcePolicy(2, 15));
                mMapView.setTileSource(CYCLOSM);
                break;
            }
            case 9: {
                final OnlineTileSourceBase CYCLOSM = new XYTileSource("CartoDB.Voyager",
                        1, 20, 256, ".png",
                        new String[]{"https://a.basemaps.cartocdn.com/rastertiles/voyager/",
                                "https://b.basemaps.cartocdn.com/rastertiles/voyager/",
                                "https://c.basemaps.cartocdn.com/rastertiles/voyager/"},
                        "© OpenStreetMap contributors",
                        new TileSourcePolicy(2, 15));
                mMapView.setTileSource(CYCLOSM);
                break;
            }
            case 11: {
                Commons.SetArcGISSatTile(this, mMapView);
                break;
            }
            default: {
                break;
            }
        }
        // Values of 14 and above refer to user-defined tiles loaded from preferences and matched
        // by id; the loop does not stop, so the last matching entry wins.
        if (type >= 14) {
            ArrayList<Tile> userTiles = UserTileStorage.load(preferences);
            Tile currentTile = null;
            if (!userTiles.isEmpty()) {
                for (Tile t : userTiles) {
                    if (t.getId() == type)
                        currentTile = t;
                }
            }
            if (currentTile != null) {
                final OnlineTileSourceBase OSM = new XYTileSource(currentTile.getName(),
                        1, 20, 256, ".png",
                        currentTile.getServers().toArray(new String[currentTile.getServers().size()]),
                        "© OpenStreetMap contributors",
                        new TileSourcePolicy(2, 15));
                mMapView.setTileSource(OSM);
            } else {
                // When no user tile matches, the standard source is used, and both the map value
                // and the map type for the current day or night mode are reset to 1, so the next
                // start uses standard tiles directly.
                mMapView.setTileSource(TileSourceFactory.MAPNIK);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt(!Commons.isNightMode(this) ? "map_param" : "map_param_night", 1);
                editor.putInt(!Commons.isNightMode(this) ? "map_type" : "map_type_night", 1);
                editor.apply();
            }
        }
    }
}
