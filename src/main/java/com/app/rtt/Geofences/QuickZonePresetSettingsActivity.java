/*
 * Shows a settings screen where the user resizes the currently selected quick geofence preset on a
 * map centred on the device position. The preset type comes from an integer preference and the
 * centre from intent extras. The map and fields are handed to QuickZonePresetEditor, which
 * validates input and draws the preview. Save stores the halved sizes and returns RESULT_OK,
 * Cancel returns RESULT_CANCELED without storing, and Reset writes defaults and refills the
 * fields.
 */
package com.app.rtt.Geofences;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.app.rtt.viewer.App_Application;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.OverlayItem_Marker;
import com.app.rtt.viewer.Overlay_DevicePoint;
import com.app.rtt.viewer.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.play.core.splitcompat.SplitCompat;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;

public class QuickZonePresetSettingsActivity extends AppCompatActivity {

    protected static final String Tag = "RTTViewer_QuickZonePresetSettingsActivity";

    private TextInputEditText etWidth;
    private TextInputEditText etHeight;
    private TextInputLayout layoutWidth;
    private TextInputLayout layoutHeight;

    ConstraintLayout quick_zone_presets_root;
    private SharedPreferences settings;
    private QuickZonePresetEditor editor;


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context through Commons.ContextUtils.setLocale;
        // SplitCompat.installActivity lets this activity use resources from on-demand feature
        // modules.
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quick_zone_presets);
        Commons.initLocale(this);

        etWidth = findViewById(R.id.inputWidth);
        etHeight = findViewById(R.id.inputHeight);
        layoutWidth = findViewById(R.id.layoutWidth);
        layoutHeight = findViewById(R.id.layoutHeight);
        quick_zone_presets_root = (androidx.constraintlayout.widget.ConstraintLayout) findViewById(R.id.quick_zone_presets_root);
        TextView validationError = findViewById(R.id.validationError);
        View validationErrorContainer = findViewById(R.id.validationErrorContainer);
        Commons.EnableEgdeToEdgeforActivityWithKeyboard(this, getWindow(),
                quick_zone_presets_root,
                findViewById(R.id.presetSmall),
                validationErrorContainer,
                null);

        settings = App_Application.getInstance().getSettings();


        MapView mapView = findViewById(R.id.map);

        TextView presetTitle = findViewById(R.id.presetTitle);
        TextView presetSize = findViewById(R.id.presetSize);

        String type = null;
        // Positions 0, 1 and 2 select SMALL, MEDIUM and LARGE; any other value leaves type null
        // and the title unset.
        switch (settings.getInt("zone_type_position", 0)) {
            case 0:
                presetTitle.setText(R.string.zone_preset_small);
                type = "SMALL";
                break;
            case 1:
                presetTitle.setText(R.string.zone_preset_medium);
                type = "MEDIUM";
                break;
            case 2:
                presetTitle.setText(R.string.zone_preset_large);
                type = "LARGE";
                break;

        }
        // The device position passed by the caller becomes the centre of both the marker and the
        // preset rectangle.
        double currentDeviceLat = getIntent().getDoubleExtra("current_device_lat", 1.1f);
        double currentDeviceLon = getIntent().getDoubleExtra("current_device_lon", 1.1f);

        GeoPoint center_point = new GeoPoint(currentDeviceLat, currentDeviceLon);

        mapView.setExpectedCenter(center_point);
        mapView.setMultiTouchControls(true);
        mapView.setMapOrientation(0f);

        ((MapController) mapView.getController()).setCenter(center_point);

        Drawable devicePointDrawable = ContextCompat.getDrawable(this, R.drawable.sh_green);
        int w = devicePointDrawable.getIntrinsicWidth();
        int h = devicePointDrawable.getIntrinsicHeight();
        devicePointDrawable.setBounds(0, h, w, 0);

        Overlay_DevicePoint devicePointsOverlay = new Overlay_DevicePoint(devicePointDrawable,this,null);
        mapView.getOverlays().add(devicePointsOverlay);

        // Marks the device at the centre with the same drawable, anchored at its middle so it sits
        // on the rectangle's centre.
        OverlayItem_Marker oim = new OverlayItem_Marker("", "", center_point, 1,"");
        oim.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
        oim.setMarker(devicePointDrawable);
        devicePointsOverlay.addOverlayItem(oim);

        // An unknown position falls back to SMALL, so valueOf only ever receives one of the three
        // enum names.
        QuickZonePresetEditor.PresetType currentType = type != null
                ? QuickZonePresetEditor.PresetType.valueOf(type)
                : QuickZonePresetEditor.PresetType.SMALL;

        editor = new QuickZonePresetEditor(
                this,
                mapView,
                center_point,
                presetSize,
                etWidth,
                etHeight,
                layoutWidth,
                layoutHeight,
                validationError
        );

        // Fields are filled first, with the watcher detached, then showPreset draws the stored
        // preset at once without waiting for the typing delay.
        editor.bindEditors(currentType);

        editor.showPreset(currentType);

        MaterialButton btnCancel = findViewById(R.id.btnCancel);
        MaterialButton btnReset = findViewById(R.id.btnReset);
        MaterialButton btnSave = findViewById(R.id.btnSave);

        // Effectively final copy so the button lambdas below can capture it.
        QuickZonePresetEditor.PresetType finalCurrentType = currentType;
        // Leaves without storing; any edits in the fields are discarded.
        btnCancel.setOnClickListener(v -> {
            Intent resultIntent = new Intent();
            setResult(RESULT_CANCELED, resultIntent);
            finish();
        });

        // resetPreset only redraws the map, so bindEditors refills the fields from the freshly
        // written defaults.
        btnReset.setOnClickListener(v -> {
            editor.resetPreset(finalCurrentType);
            editor.bindEditors(finalCurrentType);

        });

        // Invalid input keeps the screen open with errors marked; only valid sizes are halved,
        // stored and confirmed with RESULT_OK.
        btnSave.setOnClickListener(v -> {
            if (editor.validateCurrentValues()) {

                float[] values = editor.getPresetsValues();

                editor.savePreset(
                        finalCurrentType,
                        values[0],
                        values[1]
                );

                Intent resultIntent = new Intent();
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();



    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releasing the editor before the views are destroyed stops a queued preview from drawing
        // on a dead map.
        if (editor != null) {
            editor.release();
        }
        super.onDestroy();
    }
}
