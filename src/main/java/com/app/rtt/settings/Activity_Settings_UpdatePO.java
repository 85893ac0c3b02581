package com.app.rtt.settings;

import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;

/**
 * Hosts {@link UpdatePoFragment}: the manual update check, the auto-check switch and the list of
 * changes. Opened from the drawer's update item.
 */
public class Activity_Settings_UpdatePO extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.update_po_activity);
        LinearLayout root = findViewById(R.id.update_po_root);
        Commons.EnableEgdeToEdgeforActivity(this, getWindow(), root);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getString(R.string.check_update_title));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(view -> finish());

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.update_po_frame, new UpdatePoFragment())
                    .commit();
        }
    }
}
