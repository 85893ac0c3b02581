/*
 * Lets the user pick the colour and width of either the track line or the route line, and for
 * tracks also the info point's colour, then stores them in the default shared preferences.
 * onCreate reads the intent extra to choose the mode. It wires the picker, a width spinner and a
 * hue seek bar to live previews, then loads the stored or default values through show. Reset goes
 * through show again, and Save reads the widgets back. Until Save writes and closes, the widgets
 * are the only working state.
 */
package com.app.rtt.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.play.core.splitcompat.SplitCompat;

import top.defaults.colorpicker.ColorPickerView;

/**
 * Colour and width of the track line (extra "code" = "view", with the colour of the track's info
 * point) or of the route line to a tracker ("path"). Nothing is stored until Save is pressed; the
 * main screen reads track_color/track_width/point_color and path_color/path_width.
 */
public class Activity_Color extends AppCompatActivity {

    /**
     * point_color is a position on a hue bar of 6 x 256 steps: red, yellow, green, cyan, blue,
     * magenta and back towards red. The main screen's default, 1028, is a blue.
     */
    private static final int POINT_STEPS = 6 * 256;
    /**
     * Traced through getPointColor, 1028 falls in segment 1028 / 256 = 4 with step 1028 % 256 = 4,
     * giving rgb(4, 0, 255).
     */
    private static final int DEFAULT_POINT = 1028;

    private SharedPreferences settings;
    private ColorPickerView colorPicker;
    private Spinner widthSpinner;
    private SeekBar pointSeekBar;
    private View preview;
    private View pointPreview;
    private boolean isPath;
    private int defaultColor;
    private int defaultWidth;

    /**
     * Colour of a hue bar position; positions outside the bar are held at its ends.
     */
    public static int getPointColor(int value) {
        // Clamping keeps value / 256 within 0 to 5. For example, -7 becomes 0 (pure red) and 2000
        // becomes 1535.
        value = Math.max(0, Math.min(POINT_STEPS - 1, value));
        int step = value % 256;
        // Each 256-step segment ramps one channel. Value 300 is segment 1 with step 44, so red
        // falls to 211 while green stays 255.
        switch (value / 256) {
            case 0:
                return Color.rgb(255, step, 0);
            case 1:
                return Color.rgb(255 - step, 255, 0);
            case 2:
                return Color.rgb(0, 255, step);
            case 3:
                return Color.rgb(0, 255 - step, 255);
            case 4:
                return Color.rgb(step, 0, 255);
            default:
                // Only segment 5 reaches here after clamping. Its top, 1535, gives rgb(255, 0, 0),
                // back to red.
                return Color.rgb(255, 0, 255 - step);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        // SplitCompat makes resources from on-demand feature modules available to this activity,
        // after the locale wrapper is applied.
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.color_params_layout);
        LinearLayout root = findViewById(R.id.color_params_root);
        Commons.EnableEgdeToEdgeforActivity(this, getWindow(), root);
        // Any code other than "path", including a missing extra, selects track mode.
        isPath = "path".equals(getIntent().getStringExtra("code"));
        Toolbar toolbar = findViewById(com.lorvito.updater.R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(isPath ? R.string.color_path_title : R.string.color_track_title);
        toolbar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(v -> finish());

        // The defaults are those the main screen draws with while nothing is stored.
        defaultColor = isPath ? Color.rgb(10, 153, 255) : Color.BLUE;
        defaultWidth = isPath ? 4 : 10;
        settings = PreferenceManager.getDefaultSharedPreferences(this);

        colorPicker = findViewById(R.id.colorPicker);
        preview = findViewById(R.id.pickedColor);
        widthSpinner = findViewById(R.id.width_spinner);
        pointSeekBar = findViewById(R.id.point_seekbar);
        pointPreview = findViewById(R.id.point_preview);
        Button resetButton = findViewById(R.id.resetButton);
        Button saveButton = findViewById(R.id.saveButton);

        // Widths 1 to 30; position = width - 1.
        String[] widths = new String[30];
        for (int i = 0; i < widths.length; i++)
            widths[i] = String.valueOf(i + 1);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, widths);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        widthSpinner.setAdapter(adapter);

        // Only the preview swatch follows the picker; Save reads the chosen colour from the picker
        // itself.
        colorPicker.subscribe((color, fromUser, shouldPropagate) -> preview.setBackgroundColor(color));
        widthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The preview height follows the width in dp. Position 9 (width 10) on a density
                // 2.0 screen gives 20 pixels.
                preview.getLayoutParams().height = Math.round((position + 1) * getResources().getDisplayMetrics().density);
                preview.requestLayout();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        findViewById(R.id.point_layout).setVisibility(isPath ? View.GONE : View.VISIBLE);
        // A maximum of 1535 lets the bar cover every position getPointColor accepts without
        // clamping.
        pointSeekBar.setMax(POINT_STEPS - 1);
        pointSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                pointPreview.setBackgroundColor(getPointColor(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Stored values take priority over defaults. The colour and width keys depend on the mode,
        // while point_color is shared and is read even when its row is hidden.
        show(settings.getInt(isPath ? "path_color" : "track_color", defaultColor),
                settings.getInt(isPath ? "path_width" : "track_width", defaultWidth),
                settings.getInt("point_color", DEFAULT_POINT));

        // Reset only shows the defaults; the stored values stay until Save.
        resetButton.setOnClickListener(v -> show(defaultColor, defaultWidth, DEFAULT_POINT));
        saveButton.setOnClickListener(v -> {
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(isPath ? "path_color" : "track_color", colorPicker.getColor());
            editor.putInt(isPath ? "path_width" : "track_width", widthSpinner.getSelectedItemPosition() + 1);
            // In path mode the point colour is left as stored, because its control is hidden.
            if (!isPath)
                editor.putInt("point_color", pointSeekBar.getProgress());
            // commit stores the values synchronously before the screen closes.
            editor.commit();
            finish();
        });
    }

    private void show(int color, int width, int point) {
        colorPicker.setInitialColor(color);
        // Stored widths are held to 1 to 30 so the spinner position is valid. A stored 0 shows
        // width 1, and 45 shows 30.
        widthSpinner.setSelection(Math.max(1, Math.min(30, width)) - 1);
        // SeekBar clamps progress to its 0 to 1535 range, and getPointColor clamps the preview
        // colour the same way.
        pointSeekBar.setProgress(point);
        pointPreview.setBackgroundColor(getPointColor(point));
    }
}
