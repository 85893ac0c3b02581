package com.app.rtt.finances;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.tabs.TabLayout;

/**
 * The account's finances: a tab with the month's charges, top-ups, balance and documents, and a
 * tab with the organisation's details. Further screens replace the frame and go back by Back.
 */
public class FinanceActivity extends AppCompatActivity {

    private FinanceViewModel viewModel;

    /**
     * Opens the screen for an app-password account that has just entered its account password.
     * The password and the time are kept, so the finance calls can use it and the drawer can open
     * the screen again without asking for ten minutes.
     */
    public static void startActivity(Activity activity, String tempPass, ActivityResultLauncher<Intent> launcher) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("temp_pass_finance", tempPass)
                .putLong("temp_pass_time", System.currentTimeMillis())
                .commit();
        launcher.launch(new Intent(activity, FinanceActivity.class));
    }

    public static void startActivity(Activity activity) {
        activity.startActivity(new Intent(activity, FinanceActivity.class));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.finance_activity_layout);

        Toolbar toolbar = findViewById(com.lorvito.updater.R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.profile_org);
        toolbar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(view -> getOnBackPressedDispatcher().onBackPressed());

        viewModel = new ViewModelProvider(this).get(FinanceViewModel.class);

        TabLayout tabs = findViewById(R.id.tabs);
        tabs.addTab(tabs.newTab().setText(R.string.finance_total_tab));
        tabs.addTab(tabs.newTab().setText(R.string.finance_org_tab));
        if (savedInstanceState != null) {
            TabLayout.Tab restoredTab = tabs.getTabAt(savedInstanceState.getInt("finance_tab", 0));
            if (restoredTab != null) {
                restoredTab.select();
            }
        }
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showPage(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                showPage(tab.getPosition());
            }
        });
        if (savedInstanceState == null) {
            showPage(0);
        }

        // A selection in the saved files is cleared first; then Back leaves the opened screen,
        // and on a tab it closes the activity.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (viewModel.fileSelectMode) {
                    viewModel.getClearSelectedMode().setValue(true);
                } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStack();
                } else {
                    finish();
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        TabLayout tabs = findViewById(R.id.tabs);
        outState.putInt("finance_tab", tabs.getSelectedTabPosition());
    }

    private void showPage(int position) {
        FragmentManager manager = getSupportFragmentManager();
        manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Fragment fragment = position == 0 ? new TotalFinanceFragment() : new OrgFragment();
        manager.beginTransaction().replace(R.id.frame_layout, fragment).commit();
    }
}
