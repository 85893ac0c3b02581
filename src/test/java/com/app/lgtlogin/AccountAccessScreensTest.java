package com.app.lgtlogin;

import static com.app.lgtlogin.AccountScreens.loginForm;
import static com.app.lgtlogin.AccountScreens.pref;
import static com.app.lgtlogin.AccountScreens.prefs;
import static com.app.lgtlogin.AccountScreens.server;
import static com.app.lgtlogin.AccountScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.app.lgtregistration.R;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.server.AccountHandlers;
import standin.server.State;

@RunWith(RobolectricTestRunner.class)
public class AccountAccessScreensTest {
    @Before
    public void setUp() {
        AccountScreens.forgetEarlierApplication();
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /** The password was changed elsewhere: the account answer's recheck marks the stored one rejected. */
    private void rejectStoredPassword() {
        State state = server();
        synchronized (state) {
            state.account("alice").addProperty("password", "new-pass");
        }
        prefs("pref_lgt_login", "alice", "pref_lgt_passwd", "alice-pass");
        String[] answer = new String[1];
        AccountInfoAccessTask task = new AccountInfoAccessTask(app).setParams("alice", "alice-pass", "en", "");
        task.delegate = response -> answer[0] = response;
        task.start();
        waitFor(() -> answer[0] != null);
        assertTrue(answer[0].contains("1002"));
        assertTrue(AccountAccess.isRejected(app));
    }

    private ActivityController<AccountAccessFailureActivity> failureScreen() {
        Intent source = loginForm().putExtra("reg_hosting", false);
        return Robolectric.buildActivity(AccountAccessFailureActivity.class,
                AccountAccessUi.createFailureIntent(app, source, true)).setup();
    }

    @Test
    public void rejectedCredentialsScreenNamesTheLoginAndSignsOut() {
        rejectStoredPassword();
        AccountAccessFailureActivity screen = failureScreen().get();
        assertTrue(((TextView) screen.findViewById(R.id.account_access_login)).getText().toString().contains("alice"));
        assertEquals(screen.getString(R.string.account_access_rejected),
                ((TextView) screen.findViewById(R.id.account_action_description)).getText().toString());
        screen.findViewById(R.id.account_access_logout).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra(AccountAccessUi.EXTRA_LOGGED_OUT, false));
        assertEquals("", pref("pref_lgt_login"));
    }

    @Test
    public void newPasswordIsSavedOnlyOnceTheServerAcceptsIt() {
        rejectStoredPassword();
        ActivityController<AccountAccessFailureActivity> failure = failureScreen();
        failure.get().findViewById(R.id.account_access_update_password).performClick();
        Intent update = shadowOf(failure.get()).getNextStartedActivity();
        PasswordUpdateActivity screen = Robolectric.buildActivity(PasswordUpdateActivity.class, update).setup().get();
        EditText password = screen.findViewById(R.id.password_edit);
        TextInputLayout passwordLayout = screen.findViewById(R.id.password_layout);
        View signIn = screen.findViewById(R.id.signin_button);

        password.setText("still-wrong");
        signIn.performClick();
        waitFor(() -> passwordLayout.getError() != null);
        assertEquals(screen.getString(R.string.login_confirm_answ_1002), passwordLayout.getError().toString());
        assertEquals("alice-pass", pref("pref_lgt_passwd"));

        State state = server();
        synchronized (state) {
            state.account("alice").addProperty("password", "new-pass");
            state.account("alice").addProperty("auth2", "JBSWY3DPEHPK3PXP");
        }
        password.setText("new-pass");
        signIn.performClick();
        View secondFactor = screen.findViewById(R.id.operator_prefix_layout);
        waitFor(() -> secondFactor.getVisibility() == View.VISIBLE);
        ((EditText) screen.findViewById(R.id.operator_prefix_edit))
                .setText(AccountHandlers.timeCode("JBSWY3DPEHPK3PXP", System.currentTimeMillis()));
        signIn.performClick();
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("new-pass", pref("pref_lgt_passwd"));
        assertFalse(AccountAccess.isRejected(app));
        // Back on the failure screen, the rejection is gone and it closes itself.
        failure.pause().resume();
        assertTrue(failure.get().isFinishing());
    }

    @Test
    public void identifierConflictOffersTheSupportRequestAndReturnsToTheLogin() {
        Intent intent = new Intent(app, IdentifierConflictActivity.class)
                .putExtra(IdentifierConflictActivity.EXTRA_LOGIN, "alice")
                .putExtra(IdentifierConflictActivity.EXTRA_IDENTIFIER, "860000000000001");
        IdentifierConflictActivity screen = Robolectric.buildActivity(IdentifierConflictActivity.class, intent).setup().get();
        // No e-mail app here: the request can be copied instead.
        screen.findViewById(R.id.identifier_conflict_support).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String copied = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied.startsWith(screen.getString(R.string.identifier_conflict_email_subject)));
        assertTrue(copied.contains("alice") && copied.contains("860000000000001"));

        screen.findViewById(R.id.identifier_conflict_try_another).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }
}
