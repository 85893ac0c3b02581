/*
 * Lets the user choose the app language and region, keeping both in the default shared
 * preferences. Picking a different language stores pref_language and recreates the activity. Each
 * user-made region pick after the first spinner callback writes pref_domain and pref_region at
 * once. The check button runs a connection test on a background thread and posts the result to the
 * main thread. Leaving through the toolbar arrow or Back goes through onBackFromActivity, which
 * compares the stored domain and region with the baseline values and may ask the user before
 * finishing.
 */
package com.app.rtt.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.customtools.CustomTools;
import com.lib.locales.RegionUtils;
import com.lib.logger.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Activity Activity_RegionalSettings
 * Used to select the language and the region
 *
*/

public class Activity_RegionalSettings extends AppCompatActivity {
    /**
     * Log tag passed to every Logger call in this activity.
     */
    private final String Tag = "MD_Regional_Settings";

    private AppCompatSpinner langSpinner;
    private AppCompatSpinner regionSpinner;
    private LinearLayout customProgress;
    private TextView connection_result;
    private ArrayAdapter<String> langAdapter;
    private ArrayAdapter<String> regionAdapter;

    private int langType;
    private SharedPreferences settings;
    private SharedPreferences.Editor settings_editor;

    /**
     * Becomes true only in getCheckResult after a successful check; it is reset to false before
     * each check and on each new region pick. When true, leaving with changed settings skips the
     * warning dialog.
     */
    private boolean is_new_domain_available;
    /**
     * While true, the region listener only clears this flag, so the callback raised by the initial
     * selection does not rewrite the domain and region preferences.
     */
    private boolean is_first_selection;    // field used to check if selection was triggered for the first time

    /**
     * Captured from connection_result before any result colour is applied, so a new region pick
     * can restore the neutral text colour.
     */
    private int defaultTextColor;

    private MaterialButton checkConnectionButton;

    /**
     * Baseline values for the exit comparison, and what the Cancel button writes back;
     * previous_region is set in setRegionSpinner.
     */
    private String previous_domain;
    private String previous_region;

    private Toolbar toolbar;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale-adjusted context is passed to super so this activity's resources resolve in
        // the chosen language; SplitCompat then makes split-installed module resources available
        // to it.
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.regional_settings);
        Logger.i(Tag, "onCreate", false);

        RelativeLayout mainlayout = findViewById(R.id.regional_settings_root);
        Commons.EnableEgdeToEdgeforActivity(this, getWindow(), mainlayout);

        toolbar = findViewById(com.lorvito.updater.R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
        // Tries to pop the fragment back stack first and stops if entries still remain; otherwise
        // it runs the same exit check as the Back button.
        toolbar.setNavigationOnClickListener(v -> {
            if (getSupportFragmentManager().popBackStackImmediate())
            {
                if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
                    return;
                }
            }
            Logger.i(Tag, "back arrow pressed", false);
            onBackFromActivity();
        });

        // langType is treated as 1-based: the spinner shows index langType - 1.
        langType = Commons.initLocale(this);
        langSpinner = findViewById(R.id.lang_spinner);
        regionSpinner = findViewById(R.id.region_spinner);
        connection_result = findViewById(R.id.connection_result_text);

        customProgress = findViewById(R.id.customProgress);
        // Hidden until a connection check starts.
        customProgress.setVisibility(View.GONE);

        settings = PreferenceManager.getDefaultSharedPreferences(this);
        settings_editor = settings.edit();
        // Baseline domain; empty string when the preference is unset.
        previous_domain = settings.getString("pref_domain", "");

        is_new_domain_available = false;
        is_first_selection = true;

        // setRegionSpinner must run after connection_result is looked up, because it reads that
        // view's text colours.
        setLangSpinner(savedInstanceState);
        setRegionSpinner(savedInstanceState);

        checkConnectionButton = findViewById(R.id.button_check_connection);
        // The button stays disabled until getCheckResult re-enables it, so a second check cannot
        // start while one is running.
        checkConnectionButton.setOnClickListener(v -> {
            checkConnectionButton.setEnabled(false);
            connection_result.setVisibility(View.GONE);
            customProgress.setVisibility(View.VISIBLE);

            is_new_domain_available = false;
            checkConnect();
        });
        setOnBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        toolbar.setTitle(R.string.nav_account_region);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
    * Here we need to set OnBackPressedCallback to catch the event of pressing the "Back" button
    */
    private void setOnBackPressed() {
        // Routes the system Back press to onBackFromActivity instead of finishing at once; tying
        // it to this lifecycle owner removes it when the activity is destroyed.
        OnBackPressedCallback callback = new OnBackPressedCallback(
                true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                onBackFromActivity();
                Logger.v(Tag, "new OnBackPressedCallback", false);
            }
        };
        this.getOnBackPressedDispatcher().addCallback(this,callback);
    }

    /**
     * Here we need to match new domain and region preference with previous values
     * to detect possible regional changes. Since they are saved as a settings preference and
     * may be recreated via UI.
     */
    private void onBackFromActivity() {
        // Both stored values must match their baselines, ignoring case, to finish silently. For
        // example, with a baseline of .ru and RUSSIA, picking any other region stores .com, so the
        // dialog appears unless a check has succeeded.
        String new_domain = settings.getString("pref_domain", "");
        String new_region = settings.getString("pref_region", "");
        Logger.i(Tag, "new domain - " + new_domain + " previous domain - " + previous_domain, false);
        Logger.i(Tag, "new region - " + new_region + " previous region - " + previous_region, false);
        if (new_domain.equalsIgnoreCase(previous_domain) & new_region.equalsIgnoreCase(previous_region))
            finish();
        else {
            // A successful check for the new settings means the change is accepted without asking.
            if (!is_new_domain_available) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(com.lorvito.updater.R.string.warning_title));
                builder.setMessage(getString(R.string.lang_region_alert_dialog_message));
                // OK only closes the dialog and leaves the user on this screen.
                builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                });
                builder.setNegativeButton(com.lorvito.updater.R.string.cancel, (dialog, which) -> {
                    // Cancel writes the baseline values back synchronously, undoing the region
                    // change, and then finishes.
                    settings_editor.putString("pref_domain", previous_domain).commit();
                    settings_editor.putString("pref_region", previous_region).commit();
                    finish();
                });
                builder.show();
            } else
                finish();
            }
    }

    /**
     * Here we need to initialise Language Spinner with action on select on it
     *
     * @param savedInstanceState - The data from activity in case of it was destroyed
     */
    private void setLangSpinner(Bundle savedInstanceState) {
        if (langSpinner != null) {
            langAdapter
                    = new ArrayAdapter(this, R.layout.spinner_row,
                    getResources().getStringArray(R.array.language_values));
            langSpinner.setAdapter(langAdapter);
            // On recreation, the position comes from the "lang" bundle key; Bundle.getInt returns
            // 0 when the key is absent.
            if (savedInstanceState != null) {
                langSpinner.setSelection(savedInstanceState.getInt("lang"));
            }
            else
                langSpinner.setSelection(langType - 1);

            langSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    // Converts 1-based langType to a 0-based index, clamped at 0. With langType 2
                    // the index is 1: the initial callback at position 1 does nothing, while
                    // picking position 2 stores "3" and recreates. This comparison prevents an
                    // endless recreate on each start.
                    int selectedLang = langType;
                    if (selectedLang > 0)
                        selectedLang = selectedLang - 1;
                    else
                        selectedLang = 0;
                    if (selectedLang != position) {
                        // commit is synchronous, so the recreated activity reads the new language
                        // in attachBaseContext and initLocale.
                        settings.edit().putString("pref_language", String.valueOf(position + 1)).commit();
                        CustomTools.recreateActivityCompat(Activity_RegionalSettings.this);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {

                }
            });
        }
    }

    /**
     * Here we need to initialise Region Spinner with action on select on it
     *
     * @param savedInstanceState - The data from activity in case of it was destroyed
     */
    private void setRegionSpinner(Bundle savedInstanceState) {
        if (regionSpinner != null) {
            regionAdapter
                    = new ArrayAdapter(this, R.layout.spinner_row,
                    getResources().getStringArray(R.array.regions_values));
            regionSpinner.setAdapter(regionAdapter);
            if (savedInstanceState != null) {
                regionSpinner.setSelection(savedInstanceState.getInt("region"));
                // After recreation the baseline is whatever region is already stored, or empty if
                // none.
                previous_region = settings.getString("pref_region", "");
            }
            else {
                // Fallback chain: a stored pref_country, otherwise the system locale's country;
                // its region from RegionUtils; a stored pref_region overrides all of these.
                String default_country = Resources.getSystem().getConfiguration().locale.getCountry();
                String current_country = settings.getString("pref_country", default_country);

                String default_region = RegionUtils.getRegionByCountryCode(current_country);
                previous_region = settings.getString("pref_region", default_region);
                // ArrayAdapter.getPosition returns -1 when the region name is not in
                // regions_values.
                regionSpinner.setSelection(regionAdapter.getPosition(previous_region));
            }
            defaultTextColor = connection_result.getTextColors().getDefaultColor();

            regionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    // The first callback is skipped, as described for is_first_selection.
                    if (!is_first_selection) {
                        if (regionSpinner.getAdapter() != null) {
                            String region_name = regionSpinner.getAdapter().getItem(regionSpinner.getSelectedItemPosition()).toString();
                            // RUSSIA maps to the ".ru" domain and every other region to ".com";
                            // the values are committed immediately, so the exit comparison sees
                            // them.
                            if (region_name.equalsIgnoreCase(RegionUtils.RUSSIA))
                                settings_editor.putString("pref_domain", ".ru").commit();
                            else
                                settings_editor.putString("pref_domain", ".com").commit();
                            settings_editor.putString("pref_region", region_name).commit();
                        }

                        // A new region invalidates any earlier result: the text goes back to the
                        // prompt in the default colour, and a fresh successful check is needed to
                        // skip the exit dialog.
                        connection_result.setText(getResources().getString(R.string.lang_region_check_connection));
                        connection_result.setTextColor(defaultTextColor);
                        connection_result.setGravity(Gravity.LEFT);
                        is_new_domain_available = false;
                    }
                    else
                        is_first_selection = false;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {

                }
            });
        }
    }

    /**
    * Here we need to check Internet connection to selected region server
    * in async mode and get result in handler
    */
    private void checkConnect() {
        Logger.i(Tag, "check connect to domain", false);
        // Each click creates its own single-thread executor. The blocking check runs on it, the
        // handler delivers the result on the main thread where views may be touched, and the
        // executor is shut down once the result is handled.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.submit(() -> {
            boolean result = CustomTools.checkConnectToDomain(this);
            handler.post(() -> {
                Logger.i(Tag, "result = " + result, false);
                getCheckResult(result);
                executor.shutdown();
            });
        });
    }

    /**
     * Calback function from handler to inform user about connection result to domain
     *
     * @param result - connection result, as boolean
     */
    private void getCheckResult(Boolean result) {
        // Restores the controls whatever the outcome, so another check can be started.
        connection_result.setVisibility(View.VISIBLE);
        customProgress.setVisibility(View.GONE);
        checkConnectionButton.setEnabled(true);

        if (result) {
            Logger.i(Tag, "Domain is available", false);
            connection_result.setText(getResources().getString(R.string.lang_region_check_connection_ok));
            connection_result.setTextColor(getResources().getColor(R.color.color_25));
            connection_result.setGravity(Gravity.CENTER_HORIZONTAL);
            // Success marks the settings as confirmed and stores the selected region again.
            is_new_domain_available = true;
            if (regionSpinner != null) {
                String region_name = String.valueOf(regionSpinner.getSelectedItem());
                settings.edit().putString("pref_region", region_name).commit();
            }
        }
        else {
            Logger.i(Tag, "Domain is not available", false);
            connection_result.setText(getResources().getString(R.string.lang_region_check_connection_fail));
            connection_result.setTextColor(getResources().getColor(R.color.color_120));
            connection_result.setGravity(Gravity.CENTER_HORIZONTAL);
            // On failure the flag stays false, so leaving with changed settings still shows the
            // warning.
            is_new_domain_available = false;
        }
    }
}
