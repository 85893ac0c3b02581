package com.app.rtt.settings;

import androidx.fragment.app.Fragment;

import com.app.rtt.viewer.R;

/**
 * The map settings screen: hosts MapSettingsFragment, opened from the app settings and from the
 * main screen's layer sheet and offline-map warnings.
 */
public class Activity_Settings_Map extends Activity_Settings {

    @Override
    protected String getTitleText() {
        return getString(R.string.settings_map_title);
    }

    @Override
    protected Fragment createFragment() {
        return new MapSettingsFragment();
    }
}
