/*
 * Lists every entry of Constants.versions in a plain list. A tap opens the shared changes dialog
 * for that version, with its text looked up as a string resource by name. The list is built
 * straight from that array, so a row position maps one-to-one onto an array index.
 */
package com.app.rtt.settings;

import android.content.Context;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.Constants;
import com.app.rtt.viewer.R;
import com.lib.customtools.CustomTools;
import com.lorvito.updater.ChangesDlg;

/**
 * The app's versions, newest first; a tap shows that version's changes.
 */
public class Activity_VersionsList extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context applies the app's chosen locale before any resources load.
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.versions_list);
        LinearLayout root = findViewById(R.id.versions_list_root);
        Commons.EnableEgdeToEdgeforActivity(this, getWindow(), root);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getString(R.string.pref_changes_list_title));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(view -> finish());

        ListView list = findViewById(R.id.versions_list);
        // The adapter shows the array as it stands, so the click handler's position indexes the
        // same array.
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, Constants.versions));
        list.setOnItemClickListener((parent, view, position, id) -> {
            // The changes text is the string "ver_" + the version with dots as underscores, as in
            // the About dialog.
            String version = Constants.versions[position];
            // String.replace is literal, not a regex, so every dot is changed. For version "2.1.5"
            // the string name looked up is "ver_2_1_5".
            ChangesDlg.create_changes_dlg(this, this, R.layout.changes_dlg_white, 1, version,
                    CustomTools.get_string(this, "ver_" + version.replace(".", "_")));
        });
    }
}
