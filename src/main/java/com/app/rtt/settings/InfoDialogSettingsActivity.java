package com.app.rtt.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Chooses the tabs of the tracker info card. info_dlg_tabs holds six booleans: entry i shows tab
 * i + 1 (tracks, geofences, alerts, configuration, commands, SMS); the main tab always shows.
 * Each change is stored at once and applies the next time the card is filled.
 */
public class InfoDialogSettingsActivity extends AppCompatActivity {

    private static final int[] TABS = {R.string.info_tab_tracks, R.string.info_tab_zone,
            R.string.info_tab_notify, R.string.device_rtt_conf, R.string.device_rtt_com,
            R.string.sms_label};

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.info_dialog_settings_layout);
        LinearLayout root = findViewById(R.id.info_settings_root);
        Commons.EnableEgdeToEdgeforActivity(this, getWindow(), root);
        Toolbar toolbar = findViewById(com.lorvito.updater.R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.info_settings_title);
        toolbar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(v -> finish());

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        ArrayList<Boolean> tabs = null;
        try {
            tabs = new Gson().fromJson(pref.getString("info_dlg_tabs", ""), new TypeToken<ArrayList<Boolean>>() {
            }.getType());
        } catch (Exception e) {
            tabs = null;
        }
        if (tabs == null)
            tabs = new ArrayList<>();
        // Missing entries (a new or an older five-entry list) mean shown, as on the main screen.
        while (tabs.size() < TABS.length)
            tabs.add(true);

        LinearLayout list = findViewById(R.id.tabs_list);
        final ArrayList<Boolean> selection = tabs;
        for (int i = 0; i < TABS.length; i++) {
            CheckBox box = new CheckBox(this);
            box.setText(TABS[i]);
            box.setChecked(selection.get(i));
            final int index = i;
            box.setOnCheckedChangeListener((button, checked) -> {
                selection.set(index, checked);
                pref.edit().putString("info_dlg_tabs", new Gson().toJson(selection)).commit();
            });
            list.addView(box);
        }
    }
}
