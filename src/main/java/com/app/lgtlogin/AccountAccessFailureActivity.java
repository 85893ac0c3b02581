/*
 * Full-screen screen shown while the stored password is marked rejected, offering password update,
 * access recovery and logout. It keeps the identity (platform, login, password hash) it was
 * launched for, and finishIfResolved closes it with RESULT_OK once the rejection is cleared or the
 * live identity differs; that check runs on create, on resume, on each button and after each child
 * result. childOpen, kept across recreation, blocks a second child screen while one is open. A
 * recovery result carrying the stored login forwards its password to the update screen as a
 * candidate.
 */
package com.app.lgtlogin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;

import com.app.lgtregistration.AccountBranding;
import com.app.lgtregistration.R;
import com.app.restorepass.RestorePasswordActivity;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.constants.Connection;
import com.lib.constants.ContextUtils;
import com.lib.constants.InsetsHelper;
import com.lib.customtools.CustomTools;

public final class AccountAccessFailureActivity extends AppCompatActivity {

    /**
     * Identity captured at launch, compared with the live identity to notice credentials changed
     * elsewhere.
     */
    private String identity;
    /**
     * Set just before a child launches and cleared in both result callbacks; saved with the
     * instance state so a recreated activity still ignores taps until the result arrives.
     */
    private boolean childOpen;
    /**
     * Registered as field initializers, before the activity is created, as the Activity Result API
     * requires. The update result is ignored because closing depends only on the stored state.
     */
    private final ActivityResultLauncher<Intent> updatePassword =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), ignored -> {
                childOpen = false;
                finishIfResolved();
            });
    /**
     * After recovery the screen first closes if already resolved; otherwise an OK result with
     * extras opens the update screen with its "pass" only when "user" equals the stored login, and
     * shows a toast if they differ.
     */
    private final ActivityResultLauncher<Intent> recoverAccess =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                childOpen = false;
                if (finishIfResolved())
                    return;
                Intent data = result.getData();
                if (result.getResultCode() != RESULT_OK || data == null)
                    return;
                String savedLogin = PreferenceManager.getDefaultSharedPreferences(this)
                        .getString("pref_lgt_login", "");
                if (savedLogin.equals(data.getStringExtra("user")))
                    openPasswordUpdate(data.getStringExtra("pass"));
                else
                    CustomTools.ShowToast(this, getString(R.string.account_password_not_saved));
            });

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(ContextUtils.setLocale(base));
        // Lets this activity use code and resources from feature modules installed on demand.
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        Connection.initLocale(this);
        // First launch reads the identity from the intent; recreation reads the saved copy,
        // defaulting to an empty string. If the intent lacks the extra, the current identity is
        // used, so the screen then stays exactly as long as the rejection mark does.
        identity = savedInstanceState == null
                ? getIntent().getStringExtra(AccountAccessUi.EXTRA_IDENTITY)
                : savedInstanceState.getString("access_identity", "");
        if (identity == null)
            identity = AccountAccessUi.identity(this);
        childOpen = savedInstanceState != null && savedInstanceState.getBoolean("access_child_open");
        // Default result; back navigation reports RESULT_CANCELED unless a resolution path sets
        // RESULT_OK first.
        setResult(RESULT_CANCELED);
        // Checked before inflating, so a launch that is already stale finishes without showing
        // anything.
        if (finishIfResolved())
            return;

        setContentView(R.layout.account_access_failure_content);
        WindowCompat.enableEdgeToEdge(getWindow());
        InsetsHelper.setStatusBarsColor(getWindow(), getIntent().getIntExtra("app_theme", 1));
        View root = findViewById(R.id.account_access_failure_root);
        InsetsHelper.setInsets(root);
        AccountAccessUi.bindFailure(this, root, getIntent());
        findViewById(R.id.account_access_update_password)
                .setOnClickListener(ignored -> openPasswordUpdate(null));
        findViewById(R.id.account_access_recover).setOnClickListener(ignored -> openRecovery());
        // Logout answers RESULT_OK with EXTRA_LOGGED_OUT, distinguishing it from a plain
        // resolution, which returns RESULT_OK without data.
        findViewById(R.id.account_access_logout).setOnClickListener(ignored -> {
            if (finishIfResolved())
                return;
            AccountAccess.logout(this);
            setResult(RESULT_OK, new Intent().putExtra(AccountAccessUi.EXTRA_LOGGED_OUT, true));
            finish();
        });
        findViewById(R.id.account_back_button).setOnClickListener(ignored -> leave());
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                leave();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Another screen may have changed the credentials while this one was paused, so the check
        // precedes refreshing the texts.
        if (!finishIfResolved())
            AccountAccessUi.updateFailureText(this, findViewById(R.id.account_access_failure_root));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("access_identity", identity);
        outState.putBoolean("access_child_open", childOpen);
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns true when the activity is finishing or has just been finished. It stays open only
     * while AccountFailurePolicy.keepOpen holds; for example, after a successful password change
     * the hash part of the identity differs, so this sets RESULT_OK and finishes.
     */
    private boolean finishIfResolved() {
        if (isFinishing())
            return true;
        if (AccountFailurePolicy.keepOpen(AccountAccess.isRejected(this), identity,
                AccountAccessUi.identity(this)))
            return false;
        setResult(RESULT_OK);
        finish();
        return true;
    }

    /**
     * Children get the branding extras, theme (default 1) and hosting flag from this screen's own
     * launch intent.
     */
    private Intent childIntent(Class<?> target) {
        Intent intent = new Intent(this, target);
        AccountBranding.copyTo(getIntent(), intent);
        intent.putExtra("app_theme", getIntent().getIntExtra("app_theme", 1));
        intent.putExtra("reg_hosting", getIntent().getBooleanExtra("reg_hosting", false));
        return intent;
    }

    /**
     * A null candidate comes from the button; a non-null one is the password returned by recovery.
     */
    private void openPasswordUpdate(String candidatePassword) {
        if (childOpen || finishIfResolved())
            return;
        childOpen = true;
        Intent intent = childIntent(PasswordUpdateActivity.class);
        if (candidatePassword != null)
            intent.putExtra("candidate_password", candidatePassword);
        updatePassword.launch(intent);
    }

    private void openRecovery() {
        if (childOpen || finishIfResolved())
            return;
        childOpen = true;
        Intent intent = childIntent(RestorePasswordActivity.class);
        intent.putExtra("caption", getIntent().getBooleanExtra("reg_hosting", false));
        recoverAccess.launch(intent);
    }

    /**
     * When launched as blocking, back closes every activity of the task and removes the task;
     * otherwise only this screen finishes with RESULT_CANCELED.
     */
    private void leave() {
        if (finishIfResolved())
            return;
        if (AccountFailurePolicy.closeApplicationOnBack(
                getIntent().getBooleanExtra(AccountAccessUi.EXTRA_BLOCKING, false))) {
            finishAffinity();
            finishAndRemoveTask();
        } else {
            finish();
        }
    }
}
