/*
 * Builds and fills the failure screen shared by AccountAccessFailureActivity and the deprecated
 * dialog in showFailure. identity() produces the string that ties a failure screen to the
 * credentials it was raised for, and createFailureIntent stamps it into the launch intent together
 * with the blocking flag. Texts are read from preferences on every refresh, so a changed login or
 * a new preparation shows up when the screen is updated. The dialog captures the credentials when
 * shown and checks them again before each action.
 */
package com.app.lgtlogin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;

import com.app.lgtregistration.AccountBranding;
import com.app.lgtregistration.R;
import com.lib.constants.InsetsHelper;
import com.lib.customtools.CustomTools;

public final class AccountAccessUi {

    public static final String EXTRA_BLOCKING = "account_access_blocking";
    public static final String EXTRA_UPDATE_PASSWORD = "account_open_password_update";
    public static final String EXTRA_RECOVER_ACCESS = "account_open_recovery";
    public static final String EXTRA_LOGGED_OUT = "account_access_logged_out";
    static final String EXTRA_IDENTITY = "account_access_failure_identity";

    private AccountAccessUi() {
    }

    /**
     * Source extras are copied first, so the blocking flag and identity set afterwards override
     * same-named source extras; a null source, or one without extras, yields an intent carrying
     * only these two.
     */
    public static Intent createFailureIntent(Context context, Intent source, boolean blocking) {
        Intent intent = new Intent(context, AccountAccessFailureActivity.class);
        if (source != null && source.getExtras() != null)
            intent = intent.putExtras(source.getExtras());
        return intent.putExtra(EXTRA_BLOCKING, blocking)
                .putExtra(EXTRA_IDENTITY, identity(context));
    }

    /**
     * Platform, login and password hash joined by newlines; the password enters only as its hash,
     * yet any change to it still changes the identity.
     */
    static String identity(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return AccountAccess.platform(context) + "\n"
                + preferences.getString("pref_lgt_login", "") + "\n"
                + CustomTools.getMD5String(preferences.getString("pref_lgt_passwd", ""));
    }

    static void bindFailure(AppCompatActivity activity, View view, Intent intent) {
        AccountBranding.apply(activity, view, null, intent.getBooleanExtra("reg_hosting", false), intent);
        updateFailureText(activity, view);
    }

    /**
     * The description depends only on whether the stored login has a preparation inside the notice
     * window; the hidden flag is not consulted.
     */
    static void updateFailureText(AppCompatActivity activity, View view) {
        String login = PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("pref_lgt_login", "");
        ((TextView) view.findViewById(R.id.account_access_login))
                .setText(activity.getString(R.string.account_access_login, login));
        ((TextView) view.findViewById(R.id.account_action_description))
                .setText(AccountAccess.hasRecentPreparation(activity, login)
                        ? R.string.account_access_rejected_after_deletion
                        : R.string.account_access_rejected);
    }

    @Deprecated
    public static AlertDialog showFailure(AppCompatActivity activity, Intent source, Runnable logout) {
        String login = PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("pref_lgt_login", "");
        String password = PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("pref_lgt_passwd", "");
        String platform = AccountAccess.platform(activity);
        Intent intent = source.putExtra("start_from_settings", true);
        AlertDialog dialog = new AlertDialog.Builder(activity, R.style.LgtAccountFullScreenDialog).create();
        View view = activity.getLayoutInflater()
                .inflate(R.layout.account_access_failure_content, null);
        dialog.setView(view, 0, 0, 0, 0);
        dialog.setCanceledOnTouchOutside(false);
        bindFailure(activity, view, intent);
        view.findViewById(R.id.account_back_button).setOnClickListener(ignored -> dialog.dismiss());
        view.findViewById(R.id.account_access_update_password).setOnClickListener(ignored -> {
            if (!AccountAccess.matches(activity, platform, login, password))
                return;
            activity.startActivity(new Intent(intent).putExtra(EXTRA_UPDATE_PASSWORD, true));
            dialog.dismiss();
        });
        view.findViewById(R.id.account_access_recover).setOnClickListener(ignored -> {
            if (!AccountAccess.matches(activity, platform, login, password))
                return;
            activity.startActivity(new Intent(intent).putExtra(EXTRA_RECOVER_ACCESS, true));
            dialog.dismiss();
        });
        view.findViewById(R.id.account_access_logout).setOnClickListener(ignored -> {
            if (!AccountAccess.matches(activity, platform, login, password))
                return;
            AccountAccess.logout(activity);
            dialog.dismiss();
            logout.run();
        });
        // On show, the window is made to fill the screen edge to edge with the theme's status bar
        // colour, and insets are applied to the content.
        dialog.setOnShowListener(created -> {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                WindowCompat.enableEdgeToEdge(window);
                InsetsHelper.setStatusBarsColor(window, intent.getIntExtra("app_theme", 1));
            }
            InsetsHelper.setInsets(view);
        });
        dialog.show();
        return dialog;
    }
}
