package com.app.rtt.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.app.rtt.deivcefragments.SmsCommandActivity;
import com.app.rtt.deivcefragments.TrackerLinkFragment;
import com.app.rtt.deivcefragments.devicelist.DeviceListViewModel;
import com.app.rtt.deivcefragments.devicelist.MyTrackersFragment;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

/**
 * The tracker list: the account's own trackers, friends' trackers and the external links, on three
 * tabs. The fragments share the selection kept here ("checked_items", codes joined with ";") and
 * the limit of trackers shown at once ("select_limit"). The "createcommand" action opens a new SMS
 * command collection; "assigncommand" hands its "code" extra to the own list, which opens that
 * tracker's editor.
 */
public class DeviceActivity extends AppCompatActivity {

    private SharedPreferences preferences;
    private ArrayList<String> selectedTrackers;
    private final Fragment[] fragments = new Fragment[3];
    private ViewPager viewPager;
    private String code = "";

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(Commons.ContextUtils.setLocale(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.device_activity_layout);
        RelativeLayout rootLayout = findViewById(R.id.device_activity_root);
        Commons.EnableEgdeToEdgeforActivity(this, getWindow(), rootLayout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getString(R.string.tracker_title));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(v -> finish());

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The selection is read before the fragments are made, as they take this list in
        // onCreateView. "nocheck" starts with nothing selected.
        selectedTrackers = new ArrayList<>();
        if (getIntent().getBooleanExtra("nocheck", false))
            preferences.edit().putString("checked_items", "").commit();
        for (String item : preferences.getString("checked_items", "").split(";"))
            if (item.length() != 0 && !selectedTrackers.contains(item))
                selectedTrackers.add(item);

        if ("assigncommand".equals(getIntent().getAction()) && getIntent().getStringExtra("code") != null)
            code = getIntent().getStringExtra("code");

        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new DevicePagerAdapter(getSupportFragmentManager()));
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);

        if ("createcommand".equals(getIntent().getAction()) && savedInstanceState == null)
            startActivity(new Intent(this, SmsCommandActivity.class));

        setResult(RESULT_OK);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The list's SMS sheet closes first.
                Fragment fragment = fragments[viewPager.getCurrentItem()];
                if (fragment instanceof MyTrackersFragment && ((MyTrackersFragment) fragment).onBackPressed())
                    return;
                finish();
            }
        });
    }

    public int getTrackerLimit() {
        return preferences.getInt("select_limit", 4);
    }

    /** The shared selection; the fragments change it and store it themselves. */
    public ArrayList<String> getSelectedTrackers() {
        return selectedTrackers;
    }

    public int getSelectedTracker() {
        return selectedTrackers.size();
    }

    /** The tracker code handed over by "assigncommand", or "". */
    public String getCode() {
        return code;
    }

    /** The links' check boxes follow a selection the tracker list replaced. */
    public void updateLinkFragment() {
        if (fragments[2] != null && fragments[2].getView() != null)
            ((TrackerLinkFragment) fragments[2]).updateLinks();
    }

    /** The tracker lists follow a selection the links replaced: their rows are read again. */
    public void onExternalLinkSelectionChanged() {
        new ViewModelProvider(this).get(DeviceListViewModel.class).reloadFromCache();
    }

    /**
     * Marks the devices whose code is in the saved selection as checked, at most limit of them;
     * with nocheck none is.
     */
    public static void setDeviceEnable(Context context, SharedPreferences settings, ArrayList<String> list,
                                       ArrayList<Commons.DeviceInfo> devices, boolean nocheck, int limit) {
        int count = 0;
        for (Commons.DeviceInfo device : devices) {
            boolean checked = !nocheck && count < limit && list.contains(device.GetHideCode());
            device.SetChecked(checked);
            if (checked)
                count++;
        }
    }

    private class DevicePagerAdapter extends FragmentPagerAdapter {

        DevicePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            fragments[position] = position < 2 ? MyTrackersFragment.newInstance(position)
                    : TrackerLinkFragment.newInstance("", TrackerLinkFragment.MODE_EXTERNAL_LINK);
            return fragments[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments[position] = fragment;
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.device_my_trackers);
                case 1:
                    return getString(R.string.device_default_group1);
                default:
                    return getString(R.string.device_link);
            }
        }

        @Override
        public int getCount() {
            return fragments.length;
        }
    }
}
