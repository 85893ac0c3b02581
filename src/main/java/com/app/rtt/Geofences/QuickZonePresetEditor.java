/*
 * Lets the user edit the size of one quick geofence preset while previewing it as a rectangle on a
 * map. Preferences hold half-width and half-height; bindEditors doubles them into the two text
 * fields, and a debounced TextWatcher validates the fields and redraws the rectangle.
 * updatePreview replaces the single polygon overlay, fits the map to it and updates the size
 * label. savePreset stores halved field values and resetPreset writes defaults. Callers should run
 * bindEditors before typing starts and release before the views go away, so no delayed redraw
 * reaches a dead map.
 */
package com.app.rtt.Geofences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.app.rtt.viewer.App_Application;
import com.app.rtt.viewer.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polygon;

public class QuickZonePresetEditor {

    private static final String PREFS_ZONE = "zone_type_position";
    /**
     * Debounce window for typing: each edit restarts this delay, so only the last change within
     * 450 ms redraws the map.
     */
    private static final long PREVIEW_UPDATE_DELAY_MS = 450L;

    /**
     * Each key pair holds the half-width and half-height of one preset, as written by savePreset
     * from getPresetsValues, not the full side length shown in the fields.
     */
    public static final String KEY_W_SMALL = "w_50";
    public static final String KEY_H_SMALL = "h_50";

    public static final String KEY_W_MEDIUM = "w_100";
    public static final String KEY_H_MEDIUM = "h_100";

    public static final String KEY_W_LARGE = "w_500";
    public static final String KEY_H_LARGE = "h_500";

    public enum PresetType {
        SMALL,
        MEDIUM,
        LARGE
    }

    private final android.content.Context context;
    private final MapView mapView;
    private final GeoPoint centerPoint;

    private final TextView presetSize;

    private TextInputEditText widthEdit;
    private TextInputEditText heightEdit;
    private TextInputLayout layoutWidth;
    private TextInputLayout layoutHeight;

    private final TextView validationError;
    
    /**
     * The one rectangle overlay this editor owns on the map; updatePreview removes it before
     * adding its replacement.
     */
    private Polygon zonePolygon;
    private TextWatcher sizeWatcher;
    /**
     * Bound to the main looper so the delayed preview runs on the UI thread, where the map and
     * overlays may be changed.
     */
    private final Handler previewHandler = new Handler(Looper.getMainLooper());
    private Runnable pendingPreviewUpdate;

    private final ColorStateList normalWidthStrokeColors;
    private final ColorStateList normalHeightStrokeColors;
    private final ColorStateList invalidStrokeColors;
    /**
     * Last invalid state applied to each field, so setFieldInvalid only touches the stroke colours
     * when the state actually changes.
     */
    private boolean widthInvalid;
    private boolean heightInvalid;



    public QuickZonePresetEditor(
            android.content.Context context,
            MapView mapView,
            GeoPoint centerPoint,
            TextView presetSize,
            TextInputEditText widthEdit,
            TextInputEditText heightEdit,
            TextInputLayout layoutWidth,
            TextInputLayout layoutHeight,
            TextView validationError
    ) {
        // Keeps the application context so the editor does not hold the activity; the theme
        // colours below are resolved from the passed context instead.
        this.context = context.getApplicationContext();
        this.mapView = mapView;
        this.centerPoint = centerPoint;
        this.presetSize = presetSize;
        this.widthEdit = widthEdit;
        this.heightEdit = heightEdit;
        this.layoutWidth = layoutWidth;
        this.layoutHeight = layoutHeight;
        this.validationError = validationError;
        // Captured before any error state is applied, so the normal colours can be restored when a
        // field becomes valid again.
        this.normalWidthStrokeColors = captureStrokeColors(context, layoutWidth);
        this.normalHeightStrokeColors = captureStrokeColors(context, layoutHeight);
        int errorColor = ContextCompat.getColor(context, R.color.md_theme_error);
        this.invalidStrokeColors = strokeColors(errorColor, errorColor, errorColor, errorColor);

    }

    public void bindEditors(PresetType type) {
        // Detach the old watcher first so the setText calls below neither trigger a validation and
        // delayed redraw nor leave two watchers attached after a second bind.
        if (sizeWatcher != null) {
            widthEdit.removeTextChangedListener(sizeWatcher);
            heightEdit.removeTextChangedListener(sizeWatcher);
        }


        // Stored halves become full sizes for display: a SMALL preset stored as 25 shows 50 in
        // each field and "50 x 50" in the label.
        float[] values = loadPreset(type);
        values = convertSizeInReal(values);
        widthEdit.setText(String.valueOf(Math.round(values[0])));
        heightEdit.setText(String.valueOf(Math.round(values[1])));
        presetSize.setText(String.valueOf(Math.round(values[0]))
                + " x "
                + String.valueOf(Math.round(values[1]))
                + " "
                + context.getString(R.string.zone_measure)
        );

        sizeWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Not needed for dynamic update
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Not needed for dynamic update
            }

            // Either field changing revalidates both, since a preview needs a valid width and a
            // valid height together.
            @Override
            public void afterTextChanged(Editable s) {
                Float w = parse(widthEdit);
                Float h = parse(heightEdit);
                // The minimum full side is 50, which equals twice the smallest default half-size
                // of 25, so every default preset passes.
                boolean widthValid = w != null && w >= 50;
                boolean heightValid = h != null && h >= 50;
                boolean valid = widthValid && heightValid;
                setFieldInvalid(layoutWidth, !widthValid);
                setFieldInvalid(layoutHeight, !heightValid);
                validationError.setVisibility(valid ? View.INVISIBLE : View.VISIBLE);
                // Cancelled before the validity check, so invalid text also drops a redraw queued
                // from earlier valid text.
                cancelPendingPreviewUpdate();

                if (!valid) {
                    return;
                }

                // updatePreview works with half sizes, so the typed full sizes are halved here;
                // 120 x 80 gives halves of 60 and 40.
                float halfWidth = w / 2.0f;
                float halfHeight = h / 2.0f;
                // Typing "120" quickly posts and cancels three runnables, and only the last one
                // redraws, 450 ms after the final keystroke.
                pendingPreviewUpdate = () ->
                        QuickZonePresetEditor.this.updatePreview(halfWidth, halfHeight, true);
                previewHandler.postDelayed(pendingPreviewUpdate, PREVIEW_UPDATE_DELAY_MS);

            }
        };
        // The fields now hold stored values, so any error marks from earlier input are cleared.
        clearValidationState();

        widthEdit.addTextChangedListener(sizeWatcher);
        heightEdit.addTextChangedListener(sizeWatcher);
    }

    // =========================================================
    // ================= PRESET STORAGE =========================
    // =========================================================

    public void showPreset(PresetType type) {
        // Stored values are already halves, so they go straight to updatePreview, without the zoom
        // animation used while typing.
        float[] wh = loadPreset(type);
        updatePreview(wh[0], wh[1], false);
    }

    /**
     * Returns {halfWidth, halfHeight} from preferences; a missing key falls back to 25, 50 or 250
     * for SMALL, MEDIUM or LARGE.
     */
    private float[] loadPreset(PresetType type) {
        SharedPreferences settings = App_Application.getInstance().getSettings();

        float w, h;

        switch (type) {
            case SMALL:
                w = settings.getFloat(KEY_W_SMALL, 25f);
                h = settings.getFloat(KEY_H_SMALL, 25f);
                break;

            case MEDIUM:
                w = settings.getFloat(KEY_W_MEDIUM, 50f);
                h = settings.getFloat(KEY_H_MEDIUM, 50f);
                break;

            case LARGE:
                w = settings.getFloat(KEY_W_LARGE, 250f);
                h = settings.getFloat(KEY_H_LARGE, 250f);
                break;

            default:
                w = 25f;
                h = 25f;
        }

        return new float[]{w, h};
    }

    /**
     * Expects half sizes, as returned by getPresetsValues; apply writes asynchronously but updates
     * the in-memory preferences at once.
     */
    public void savePreset(PresetType type, float w, float h) {
        SharedPreferences.Editor editor = App_Application.getInstance()
                .getSettings()
                .edit();

        switch (type) {
            case SMALL:
                editor.putFloat(KEY_W_SMALL, w);
                editor.putFloat(KEY_H_SMALL, h);
                break;

            case MEDIUM:
                editor.putFloat(KEY_W_MEDIUM, w);
                editor.putFloat(KEY_H_MEDIUM, h);
                break;

            case LARGE:
                editor.putFloat(KEY_W_LARGE, w);
                editor.putFloat(KEY_H_LARGE, h);
                break;
        }


        editor.apply();
    }

    /**
     * Writes the type's default half size to both keys and redraws from it, but leaves the text
     * fields alone; the caller refills them with bindEditors.
     */
    public void resetPreset(PresetType type) {
        SharedPreferences.Editor editor = App_Application.getInstance()
                .getSettings()
                .edit();

        float defaultValue;

        switch (type) {
            case SMALL:
                defaultValue = 25f;
                editor.putFloat(KEY_W_SMALL, defaultValue);
                editor.putFloat(KEY_H_SMALL, defaultValue);
                break;

            case MEDIUM:
                defaultValue = 50f;
                editor.putFloat(KEY_W_MEDIUM, defaultValue);
                editor.putFloat(KEY_H_MEDIUM, defaultValue);
                break;

            case LARGE:
                defaultValue = 250f;
                editor.putFloat(KEY_W_LARGE, defaultValue);
                editor.putFloat(KEY_H_LARGE, defaultValue);
                break;

            default:
                defaultValue = 25f;
        }

        // apply changes the in-memory preferences immediately, so a following loadPreset already
        // reads the defaults.
        editor.apply();
        // A redraw still queued from earlier text would otherwise replace the default rectangle
        // 450 ms later.
        cancelPendingPreviewUpdate();
        clearValidationState();
        updatePreview(defaultValue, defaultValue, false);
    }

    // =========================================================
    // ================= MAP RENDER =============================
    // =========================================================

    private void updatePreview(float halfWidth, float halfHeight, boolean animatePreview) {
        // Without a map or centre there is nothing to draw on; the size label is then left as it
        // was.
        if (mapView == null || centerPoint == null) {
            return;
        }

        // Removing the old rectangle first keeps only one zone on the map across repeated redraws.
        if (zonePolygon != null) {
            mapView.getOverlays().remove(zonePolygon);
        }

        zonePolygon = createRectangle(
                centerPoint,
                halfWidth,
                halfHeight
        );

        mapView.getOverlays().add(zonePolygon);
        mapView.invalidate();
        fitZoneToMap(halfWidth, halfHeight, animatePreview);
        // Label shows full sizes: halves of 25.4 and 60 show as "51 x 120".
        presetSize.setText(String.valueOf(Math.round(halfWidth * 2))
                + " x "
                + String.valueOf(Math.round(halfHeight * 2))
                + " "
                + context.getString(R.string.zone_measure)
        );
    }

    /**
     * Zooms the map so the rectangle fills it with a margin, using the same degree extents as
     * createRectangle so the box matches the drawn corners.
     */
    private void fitZoneToMap(float halfWidth, float halfHeight, boolean animateZoom) {
        double centerLatitude = centerPoint.getLatitude();
        double centerLongitude = centerPoint.getLongitude();

        // 111320 is the approximate metres per degree of latitude; a half-height of 25 gives about
        // 0.000225 degrees.
        double latitudeDelta = halfHeight / 111320.0;
        double longitudeCosine = Math.cos(Math.toRadians(centerLatitude));

        // Near the poles the cosine approaches zero, so it is clamped to keep the longitude span
        // finite.
        if (Math.abs(longitudeCosine) < 0.000001) {
            longitudeCosine = 0.000001;
        }

        double longitudeDelta = halfWidth / (111320f * longitudeCosine);

        BoundingBox boundingBox = new BoundingBox(
                centerLatitude + latitudeDelta,
                centerLongitude + longitudeDelta,
                centerLatitude - latitudeDelta,
                centerLongitude - longitudeDelta
        );

        // Posted so it runs after layout; before the map is measured its width or height is 0, and
        // the zoom is skipped.
        mapView.post(() -> {
            int mapSize = Math.min(mapView.getWidth(), mapView.getHeight());

            if (mapSize <= 0) {
                return;
            }

            // Padding is 22% of the smaller side, at least 48 dp: a 1000 px map at density 3 gets
            // max(220, 144) = 220 px, while a 200 px map gets 144 capped to 99 below.
            int padding = Math.round(mapSize * 0.22f);
            int minimumPadding = Math.round(
                    48f * context.getResources().getDisplayMetrics().density
            );

            padding = Math.max(padding, minimumPadding);
            // Capped below half the map size so some area remains for the box after padding on
            // both sides.
            padding = Math.min(padding, Math.max(0, (mapSize / 2) - 1));

            mapView.zoomToBoundingBox(boundingBox, animateZoom, padding);
            // Re-centres after the zoom so the device point stays in the middle of the view.
            mapView.getController().setCenter(centerPoint);
        });
    }
    private void cancelPendingPreviewUpdate() {
        if (pendingPreviewUpdate != null) {
            previewHandler.removeCallbacks(pendingPreviewUpdate);
            pendingPreviewUpdate = null;
        }
    }

    /**
     * Stops any queued redraw and detaches the watcher; after this, bindEditors must run again
     * before typing updates the preview.
     */
    public void release() {
        cancelPendingPreviewUpdate();

        if (sizeWatcher != null) {
            widthEdit.removeTextChangedListener(sizeWatcher);
            heightEdit.removeTextChangedListener(sizeWatcher);
            sizeWatcher = null;
        }
    }
    /**
     * Applies the same rule as the watcher immediately, without any redraw, and returns whether
     * both fields hold numbers of at least 50.
     */
    public boolean validateCurrentValues() {

        Float w = parse(widthEdit);
        Float h = parse(heightEdit);

        boolean widthValid = w != null && w >= 50;
        boolean heightValid = h != null && h >= 50;
        boolean valid = widthValid && heightValid;

        setFieldInvalid(layoutWidth, !widthValid);
        setFieldInvalid(layoutHeight, !heightValid);

        validationError.setVisibility(valid ? View.INVISIBLE : View.VISIBLE);
        return valid;
    }

    private void clearValidationState() {
        setFieldInvalid(layoutWidth, false);
        setFieldInvalid(layoutHeight, false);
        validationError.setVisibility(View.INVISIBLE);
    }

    /**
     * Only the two known layouts are handled; the cached flag skips repeated colour changes on
     * every keystroke.
     */
    private void setFieldInvalid(TextInputLayout layout, boolean invalid) {
        if (layout == layoutWidth) {
            if (widthInvalid == invalid) {
                return;
            }

            widthInvalid = invalid;
            layout.setBoxStrokeColorStateList(invalid ? invalidStrokeColors : normalWidthStrokeColors);
            return;
        }

        if (layout == layoutHeight) {
            if (heightInvalid == invalid) {
                return;
            }

            heightInvalid = invalid;
            layout.setBoxStrokeColorStateList(invalid ? invalidStrokeColors : normalHeightStrokeColors);
        }
    }

    /**
     * Takes the layout's current focused stroke colour and the library's hovered, disabled and
     * default colours, to restore on a valid field.
     */
    private static ColorStateList captureStrokeColors(android.content.Context context, TextInputLayout layout) {
        return strokeColors(
                layout.getBoxStrokeColor(),
                ContextCompat.getColor(context, com.lorvito.updater.R.color.mtrl_textinput_hovered_box_stroke_color),
                ContextCompat.getColor(context, com.lorvito.updater.R.color.mtrl_textinput_disabled_color),
                ContextCompat.getColor(context, com.lorvito.updater.R.color.mtrl_textinput_default_box_stroke_color)
        );
    }

    private static ColorStateList strokeColors(
            int focusedColor,
            int hoveredColor,
            int disabledColor,
            int defaultColor
    ) {
        // A ColorStateList uses the first matching state set, so disabled is checked first and the
        // empty set last catches every other state.
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_focused, android.R.attr.state_enabled},
                new int[]{android.R.attr.state_hovered, android.R.attr.state_enabled},
                new int[]{}
        };
        int[] colors = new int[]{
                disabledColor,
                focusedColor,
                hoveredColor,
                defaultColor
        };

        return new ColorStateList(states, colors);
    }

    private Polygon createRectangle(
            GeoPoint center,
            float width,
            float height
    ) {
        double lat = center.getLatitude();
        double lon = center.getLongitude();

        // width and height here are half sizes, so the corners sit at ±dLat and ±dLon around the
        // centre and the sides are twice the arguments.
        double dLat = height / 111320f;
        double dLon = width /
                (111320f * Math.cos(Math.toRadians(lat)));

        ArrayList<GeoPoint> points = new ArrayList<>();

        points.add(new GeoPoint(lat + dLat, lon - dLon));
        points.add(new GeoPoint(lat + dLat, lon + dLon));
        points.add(new GeoPoint(lat - dLat, lon + dLon));
        points.add(new GeoPoint(lat - dLat, lon - dLon));

        Polygon polygon = new Polygon();

        polygon.setPoints(points);

        // ARGB: a translucent black fill and an opaque yellow outline.
        polygon.setFillColor(0x41000000);
        polygon.setStrokeColor(0xFFFFFF00);
        polygon.setStrokeWidth(2f);

        return polygon;
    }

    // =========================================================
    // ================= HELPERS ===============================
    // =========================================================

    private Float parse(TextInputEditText edit) {
        try {
            String s = edit.getText().toString().trim();

            if (s.isEmpty()) {
                return null;
            }

            return Float.parseFloat(s);

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns halves of the typed sizes for savePreset; call only after validateCurrentValues
     * returned true, since unboxing a null from parse throws.
     */
    public float[] getPresetsValues() {
        return new float[]{
                parse(widthEdit) / 2,
                parse(heightEdit) / 2
        };
    }

    /**
     * Full typed sizes; the same non-null precondition applies as for getPresetsValues.
     */
    public float[] getPresetsRawValues() {
        return new float[]{
                parse(widthEdit),
                parse(heightEdit)
        };
    }

    /**
     * Doubles stored half sizes into displayed full sizes: {25, 60} becomes {50, 120}.
     */
    public float[] convertSizeInReal(float[] values) {
        return new float[] { values[0] * 2, values[1]* 2 };
    }
}
