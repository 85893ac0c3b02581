/*
 * Lets the user pick the text colour and text size used for tracker labels, with a live preview,
 * and stores them in the default shared preferences. onCreate builds the size list, restores the
 * colour and size from the saved state or from preferences, and wires the picker, spinner and
 * buttons to the preview TextView. Colour is kept under separate keys for night and day mode,
 * while the size key is shared by both. Save writes the current values and closes the screen, and
 * Reset only changes the on-screen choice.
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
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.app.rtt.viewer.Commons;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.logger.R;

import java.util.Locale;

import top.defaults.colorpicker.ColorObserver;
import top.defaults.colorpicker.ColorPickerView;

public class Activity_Font extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the app locale before the activity uses it, and installs
        // split-module resources for this activity.
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    private SharedPreferences settings;
    private SharedPreferences.Editor settings_editor;

    /**
     * Default text colours when nothing is stored: opaque black for day mode and opaque white for
     * night mode.
     */
    private static final int INITIAL_COLOR = 0xff000000;
    private static final int INITIAL_COLOR_NIGHT = 0xffffffff;

    private ColorPickerView mColorPickView;
    private TextView mPickSelected;
    private Button mResetButton;
    private Button mSaveButton;

    private Spinner mSpinner;
    private String[] font_size;
    /**
     * Default size as a spinner value; 28 sits at index (28 - 12) / 2 = 8 of font_size.
     */
    final private int MIN_TRACK_WIDTH = 28;
    final private int MAX_TRACK_WIDTH = 48;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setTitle(getString(R.string.app_name));
        setContentView(com.app.rtt.viewer.R.layout.font_params_layout);
        RelativeLayout relativeLayout_root = findViewById(com.app.rtt.viewer.R.id.font_params_layout_root);
        Commons.EnableEgdeToEdgeforActivity(this, getWindow(), relativeLayout_root);
        Toolbar app_toolbar = findViewById(com.lorvito.updater.R.id.toolbar);
        setSupportActionBar(app_toolbar);
        String tmp;
        // Font sizes 12, 14, 16, ...
        font_size = new String[145];
        int tmp_int = 12;
        for (int i = 0; i < font_size.length; i++) {
            tmp = String.valueOf(tmp_int);
            font_size[i] = tmp;
            tmp_int = tmp_int + 2;
        }

        app_toolbar.setTitle(getString(R.string.app_name));
        app_toolbar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
        app_toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mColorPickView = findViewById(com.app.rtt.viewer.R.id.colorPicker);
        mPickSelected = findViewById(com.app.rtt.viewer.R.id.pickedColor);
        mResetButton = findViewById(com.app.rtt.viewer.R.id.resetButton);
        mSaveButton = findViewById(com.app.rtt.viewer.R.id.saveButton);
        mSpinner = findViewById(com.app.rtt.viewer.R.id.fontSpinner);

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, font_size);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(spinnerAdapter);

        settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        settings_editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

        if (savedInstanceState != null) {
            // Restores the picker and spinner from the bundle written in onSaveInstanceState, so a
            // rotation keeps unsaved choices rather than reverting to stored preferences.
            tmp_int = savedInstanceState.getInt("start_color");
            mColorPickView.setInitialColor(tmp_int);

            tmp_int = savedInstanceState.getInt("start_progress");
            mSpinner.setSelection(tmp_int);
        } else {
            if (Commons.isNightMode(this)) {
                mColorPickView.setInitialColor(settings.getInt("tracker_text_color_n", INITIAL_COLOR_NIGHT));
            } else {
                mColorPickView.setInitialColor(settings.getInt("tracker_text_color", INITIAL_COLOR));
            }
            // A stored size that is not in the list, such as an odd 29, makes getSpinnerPosition
            // return 0, so the spinner falls back to 12.
            tmp_int = settings.getInt("tracker_text_size", MIN_TRACK_WIDTH);
            int i = getSpinnerPosition(tmp_int);
            mSpinner.setSelection(i);
        }

        // Sets the preview once here because the colour observer and spinner listener are attached
        // only below.
        mPickSelected.setTextColor(mColorPickView.getColor());
        tmp_int = Integer.valueOf(font_size[mSpinner.getSelectedItemPosition()]);
        mPickSelected.setTextSize(convertToSp(tmp_int));

        mColorPickView.subscribe(new ColorObserver() {
            @Override
            public void onColor(int color, boolean fromUser, boolean shouldPropagate) {
                mPickSelected.setTextColor(color);
            }
        });

        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String item = spinnerAdapter.getItem(position);
                int value = Integer.valueOf(item);
                mPickSelected.setTextSize(convertToSp(value));
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        mResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset changes only the widgets; nothing is written until Save. The preview is
                // updated directly as well as through the listeners.
                mColorPickView.setInitialColor(Commons.isNightMode(Activity_Font.this) ? INITIAL_COLOR_NIGHT : INITIAL_COLOR);
                mSpinner.setSelection(getSpinnerPosition(MIN_TRACK_WIDTH));
                mPickSelected.setTextSize(convertToSp(Integer.valueOf(font_size[mSpinner.getSelectedItemPosition()])));
                mPickSelected.setTextColor(mColorPickView.getColor());
            }
        });

        mSaveButton.setOnClickListener(v -> {
            if (Commons.isNightMode(this)) {
                settings_editor.putInt("tracker_text_color_n", mColorPickView.getColor());
            } else {
                settings_editor.putInt("tracker_text_color", mColorPickView.getColor());
            }

            // The size is stored as the raw list value, and commit writes synchronously before
            // finish closes the screen.
            settings_editor.putInt("tracker_text_size", Integer.valueOf(font_size[mSpinner.getSelectedItemPosition()]));
            settings_editor.commit();
            finish();
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("start_color", mColorPickView.getColor());
        outState.putInt("start_progress", mSpinner.getSelectedItemPosition());
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Formats a colour as "0x" plus eight hex digits in ARGB order; for example, 0xff000000 gives
     * "0xFF000000".
     */
    private String colorHex(int color) {
        int alpha = Color.alpha(color);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return String.format(Locale.getDefault(), "0x%02X%02X%02X%02X", alpha, red, green, blue);
    }

    /**
     * Linear search that returns the index of the matching size, or 0 when none matches.
     */
    private int getSpinnerPosition(int value) {
        for (int i = 0; i < font_size.length; i++) {
            if (Integer.valueOf(font_size[i]) == value) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Divides by scaledDensity so the stored value is drawn at about that many pixels. For
     * example, 28 with a scaledDensity of 2.0 gives 14 sp, which renders as 28 px.
     */
    private float convertToSp(int px) {
        return px / getResources().getDisplayMetrics().scaledDensity;
    }

}
