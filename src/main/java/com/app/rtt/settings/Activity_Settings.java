/*
 * Shows a settings screen with a back-arrow toolbar and a single fragment in its frame. Subclasses
 * change only the title and the fragment, through the two protected hooks that onCreate calls. The
 * locale is applied both to the base context and again in onCreate.
 */
package com.app.rtt.settings;

import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.play.core.splitcompat.SplitCompat;

/**
 * The app settings screen: hosts MainSettingsFragment. The main screen rereads the settings when
 * this closes, whatever the result.
 */
public class Activity_Settings extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        // SplitCompat lets this activity use resources from on-demand feature modules.
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.settings_layout);
        LinearLayout root = findViewById(R.id.settings_root);
        Commons.EnableEgdeToEdgeforActivity(this, getWindow(), root);
        Toolbar toolbar = findViewById(com.lorvito.updater.R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getTitleText());
        toolbar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(v -> finish());
        // After a recreate (language or theme change) the fragment manager restores the screen.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_frame, createFragment())
                    .commit();
    }

    /**
     * Subclasses override this to retitle the screen. It is called once per onCreate.
     */
    protected String getTitleText() {
        return getString(R.string.device_settings);
    }

    /**
     * Called only on a fresh start. After a recreate the restored fragment is kept, so a subclass
     * cannot rely on this running on every launch.
     */
    protected Fragment createFragment() {
        return new MainSettingsFragment();
    }
}
