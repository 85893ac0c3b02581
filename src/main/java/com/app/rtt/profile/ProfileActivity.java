/*
 * Shows the signed-in user's profile as tabbed pages and lets the user change the login. onCreate
 * reads the login from default SharedPreferences and picks a hosting mode. That mode decides which
 * pages ProfilePagerAdapter builds. The login button records the current login and starts the
 * login form through LoginBackCodeLauncher. The result callback compares the stored login with the
 * recorded one, rebuilds the adapter if the hosting mode flipped, refreshes the header and asks
 * ProfileViewModel to reload. Back presses and touch-downs are first routed to a
 * FriendManageFragment if the fragment manager holds one.
 */
package com.app.rtt.profile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.util.List;

public class ProfileActivity extends AppCompatActivity {

    private final String Tag = "ProfileActivity";
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private ProfileViewModel viewModel;

    private SharedPreferences preferences;
    /**
     * Number of pages when not in hosting mode; hosting mode shows one fewer.
     */
    private final int COUNT_PAGER_FRAGMENT = 4;
    private TextView loginName;
    private Button loginButton;
    private TextView noLoginText;

    /**
     * Login as it was just before the login form opened; the result callback compares it with the
     * stored login to tell whether the account changed.
     */
    private String oldUsername = "";
    /**
     * Always matches the flag the current adapter was built with, so the result callback rebuilds
     * the adapter only when the newly computed value differs.
     */
    private boolean isHosting = false;
    private ProfilePagerAdapter adapter;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The context is wrapped with the app locale before it is attached. SplitCompat is
        // installed afterwards so this activity can reach code and resources from installed split
        // modules.
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Commons.initLocale(this);
        setContentView(R.layout.activity_profile);

        CoordinatorLayout view = findViewById(R.id.activity_profile_root);
        Commons.EnableEgdeToEdgeforActivity(this, this.getWindow(), view);
        // Registered early so the callback is bound to this activity's lifecycle from the start.
        setOnBackPressed();

        Toolbar toolbar = findViewById(com.lorvito.updater.R.id.toolbar);
        setSupportActionBar(toolbar);
        CollapsingToolbarLayout appBarLayout = findViewById(R.id.toolbar_layout);
        appBarLayout.setTitle(getTitle());

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        viewModel = new ViewModelProvider(ProfileActivity.this).get(ProfileViewModel.class);

        viewPager = findViewById(R.id.viewpager);
        tabLayout = findViewById(R.id.tabs);
        loginName = findViewById(R.id.login_text);
        loginButton = findViewById(R.id.login_button);
        noLoginText = findViewById(R.id.no_login);

        // Because && binds tighter than ||, this reads (platform set and not the main domain) or
        // (login contains "*"). Either case alone turns hosting mode on.
        if (!WebApi.getMonitoringPlatform(this, "").equals("") && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(this, ""))
                || preferences.getString("pref_lgt_login", "").contains("*"))
            isHosting = true;
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page is resumed. An
        // offscreen limit of 6 is above any page count here, so every page's fragment stays alive
        // while swiping.
        adapter = new ProfilePagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, isHosting);
        viewPager.setOffscreenPageLimit(6);
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);

        loginName.setText(preferences.getString("pref_lgt_login", "-"));

        loginButton.setOnClickListener(v -> {
            // A stored reg_state of 2 makes the login form open with reg_not_confirm set; -1, when
            // nothing is stored, or any other value sends false.
            int regState = preferences.getInt("reg_state", -1);
            Intent intent = Commons.get_login_form_params(getApplicationContext());
            if (regState == 2)
                intent.putExtra("reg_not_confirm", true);
            else intent.putExtra("reg_not_confirm", false);
            intent.putExtra("start_from_settings", true);

            String caption = getString(R.string.login_form_caption_lgt);

            boolean platform = false;
            // reg_hosting and the hosting caption depend only on the platform check, not on the
            // "*" login rule used for isHosting.
            if (!WebApi.getMonitoringPlatform(this, "").equals("") && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(this, ""))) {
                platform = true;
                caption = getString(R.string.login_form_caption_host);
            } else platform = false;

            intent.putExtra("reg_hosting", platform);
            intent.putExtra("login_caption", caption);

            // Must be saved before launch; the result callback has no other record of the previous
            // login.
            oldUsername = preferences.getString("pref_lgt_login", "");
            LoginBackCodeLauncher.launch(intent);
        });

        // Default result code handed back to the caller unless something later replaces it.
        setResult(10004);

        // An empty login hides the pager as INVISIBLE, so it keeps its layout space, and shows the
        // no-login message instead.
        if (preferences.getString("pref_lgt_login", "").equals("")) {
            viewPager.setVisibility(View.INVISIBLE);
            noLoginText.setVisibility(View.VISIBLE);
        } else {
            viewPager.setVisibility(View.VISIBLE);
            noLoginText.setVisibility(View.GONE);
        }

    }

    /**
     * Registered in a field initializer, so the registration happens during construction, before
     * the activity is started, as registerForActivityResult requires. The callback runs whatever
     * result code the login form returns.
     */
    private final ActivityResultLauncher<Intent> LoginBackCodeLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(), result -> {

            boolean platform = false;
            String newUserName = preferences.getString("pref_lgt_login", "");
            // The comparison ignores case, so a change from "User" to "user" counts as no change
            // and leaves the UI untouched.
            if (!oldUsername.equalsIgnoreCase(newUserName)) {
                if (!WebApi.getMonitoringPlatform(this, "").equals("") && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(this, ""))
                        || preferences.getString("pref_lgt_login", "").contains("*"))
                    platform = true;
                // The page set depends on the hosting flag, so a flip needs a new adapter. For
                // example, going from a normal login to one containing "*" changes the count from
                // 4 to 3.
                if (!(platform == isHosting)){
                    Logger.v(Tag, "Recreate ViewPager adapter. Change hosting settings.", false);
                    isHosting = platform;
                    adapter  = new ProfilePagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, isHosting);
                    viewPager.setAdapter(adapter);
                }

                // Signing out leaves an empty login: the header shows "-", the button offers
                // sign-in and the pages are hidden.
                if (newUserName.length() == 0) {
                    loginName.setText("-");
                    loginButton.setText(R.string.sign_button);
                    viewPager.setVisibility(View.INVISIBLE);
                    noLoginText.setVisibility(View.VISIBLE);
                }else {
                    loginName.setText(preferences.getString("pref_lgt_login", "-"));
                    loginButton.setText(R.string.account_button);
                    viewPager.setVisibility(View.VISIBLE);
                    noLoginText.setVisibility(View.GONE);
                }
            }

            // Runs after every return from the login form, changed login or not. It zeroes the
            // cache time and empties the stored list; commit() writes synchronously before the
            // reload below.
            preferences.edit().putLong("country_cache_time", 0).commit();
            preferences.edit().putString("country_request_list", "").commit();

            // Logins without "*" reload all data with the progress flag set first. Logins with "*"
            // get a warning instead of a reload.
            if (!newUserName.contains("*")) {
                if (viewModel != null) {
                    viewModel.getProgress().setValue(true);
                    viewModel.reloadAllData();
                }
            } else {
                // The dialog cannot be cancelled, so its only exit is the close button, which
                // finishes the activity.
                new MaterialAlertDialogBuilder(this)
                        .setTitle(com.lorvito.updater.R.string.warning_title)
                        .setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
                        .setMessage(R.string.option_not_available2)
                        .setCancelable(false)
                        .setPositiveButton(R.string.close, (dialog, which) -> {
                            finish();
                        }).show();
            }
        });

    /**
     * Builds the pages from the hosting flag fixed at construction; getCount limits which
     * positions are ever requested.
     */
    private class ProfilePagerAdapter extends FragmentPagerAdapter {

        private final boolean isHosting;

        public ProfilePagerAdapter(FragmentManager fm, int behavior, boolean isHosting) {
            super(fm, behavior);
            this.isHosting = isHosting;
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is the main profile, 1 security and 2 channel. Position 3 is friend
            // management when not hosting; in hosting mode getCount stops at 3 pages.
            if (position == 0)
                return new MainProfileFragment();
            else if (position == 1)
                return new SecurityFragment();
            else if (position == 2)
                return new ChannelFragment();
            else if (position == 3)
                if (!isHosting)
                    return new FriendManageFragment();
                else return new FinanceFragment();

            else if (position == 4)
                if (!isHosting)
                    return new FinanceFragment();
                else return new Fragment();
            else return new Fragment();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same position order as getItem, including the hosting-dependent
            // title at position 3.
            switch (position) {
                case 0:
                    return getResources().getString(R.string.profile_total);
                case 1:
                    return getResources().getString(R.string.profile_security);
                case 2:
                    return getResources().getString(R.string.profile_channel);
                case 3:
                    if (!isHosting)
                        return getResources().getString(R.string.profile_friends);
                    else return getResources().getString(R.string.profile_org);
                case 4:
                    if (!isHosting)
                        return getResources().getString(R.string.profile_org);
                    else return getResources().getString(R.string.profile_referal);
                case 5:
                    return getResources().getString(R.string.profile_referal);

                default:
                    return "";
            }
        }

        @Override
        public int getCount() {
            // Example: not hosting gives 4 pages (positions 0–3); hosting gives 4 - 1 = 3 pages
            // (positions 0–2).
            if (!isHosting)
                return COUNT_PAGER_FRAGMENT;
            else return COUNT_PAGER_FRAGMENT - 1;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The event is always passed on to the views first. The method then reports it as consumed
        // whatever super returned.
        super.dispatchTouchEvent(ev);
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            FriendManageFragment friendManageFragment = null;
            List<Fragment> list = getSupportFragmentManager().getFragments();
            // Uses the first FriendManageFragment found; its onBackPressed result is ignored on a
            // touch-down.
            for (Fragment fragment : list) {
                if (fragment instanceof FriendManageFragment) {
                    friendManageFragment = (FriendManageFragment) fragment;
                    break;
                }
            }
            if (friendManageFragment != null) friendManageFragment.onBackPressed();
            return true;
        }
        return true;
    }

    private void setOnBackPressed() {
        OnBackPressedCallback backCallback =
                new OnBackPressedCallback(true /* enabled by default */) {
                    @Override
                    public void handleOnBackPressed() {
                        FriendManageFragment friendManageFragment = null;
                        List<Fragment> list = getSupportFragmentManager().getFragments();
                        for (Fragment fragment : list) {
                            if (fragment instanceof FriendManageFragment) {
                                friendManageFragment = (FriendManageFragment) fragment;
                                break;
                            }
                        }
                        // The fragment's onBackPressed returns whether it consumed the back press.
                        // When it returns false, or no such fragment exists, the activity
                        // finishes.
                        if (friendManageFragment != null) {
                            if (!friendManageFragment.onBackPressed()) finish();
                        } else finish();
                    }
                };
        getOnBackPressedDispatcher().addCallback(this, backCallback);
    }
}
