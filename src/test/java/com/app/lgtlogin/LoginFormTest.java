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

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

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
public class LoginFormTest {
    @Before
    public void setUp() {
        AccountScreens.forgetEarlierApplication();
    }


    /**
     * Stores privacy_policy as true before the form is built, types the credentials and clicks
     * sign-in, returning without waiting; each caller waits for the outcome it expects.
     */
    private Activity_LoginForm signIn(Intent intent, String login, String password) {
        prefs("privacy_policy", true);
        Activity_LoginForm form = Robolectric.buildActivity(Activity_LoginForm.class, intent).setup().get();
        ((EditText) form.findViewById(R.id.name_edit)).setText(login);
        ((EditText) form.findViewById(R.id.password_edit)).setText(password);
        form.findViewById(R.id.signin_button).performClick();
        return form;
    }

    @Test
    public void signsInWithPasswordAndStoresTheAccount() {
        // The returned State goes unused here; the call is kept for its effect on the server the
        // form talks to.
        server();
        Activity_LoginForm form = signIn(loginForm(), "alice", "alice-pass");
        waitFor(form::isFinishing);
        assertEquals(10004, shadowOf(form).getResultCode());
        // exit is read with default true, so this fails unless the form put exit=false in its
        // result.
        assertFalse(shadowOf(form).getResultIntent().getBooleanExtra("exit", true));
        assertEquals("alice", pref("pref_lgt_login"));
        assertEquals("alice-pass", pref("pref_lgt_passwd"));
        // With no platform set on the account here, m_platform comes out as api.example; in the
        // next test the account's own platform is stored instead.
        assertEquals("api.example", pref("m_platform"));
    }

    @Test
    public void loginAnswersLeadToThePlatformTheFieldErrorTheSecondFactorOrTheConflictScreen() {
        State state = server();
        synchronized (state) {
            // The account gets its own platform and a second-factor secret; both stay in force for
            // each sign-in below until auth2 is cleared.
            state.account("alice").addProperty("platform", "monitoring.fleetco.example");
            state.account("alice").addProperty("auth2", "JBSWY3DPEHPK3PXP");
        }
        // 1002: wrong password, shown on the password field.
        Activity_LoginForm form = signIn(loginForm(), "alice", "wrong");
        TextInputLayout passwordLayout = form.findViewById(R.id.password_layout);
        // Waits for a non-empty error, since a null or empty one means the answer has not been
        // shown yet.
        waitFor(() -> passwordLayout.getError() != null && passwordLayout.getError().length() > 0);
        assertEquals(form.getString(R.string.login_confirm_answ_1002), passwordLayout.getError().toString());

        // 1005: the second factor is asked; with its code the hosting account signs in (1000|platform).
        form = signIn(loginForm(), "alice", "alice-pass");
        // The code dialog, not the sign-in progress that may still be the latest one shown.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.apply_button) != null);
        // Held before typing, because any later dialog would replace what getLatestDialog returns.
        Dialog codeDialog = ShadowDialog.getLatestDialog();
        ((EditText) codeDialog.findViewById(R.id.password))
                .setText(AccountHandlers.timeCode("JBSWY3DPEHPK3PXP", System.currentTimeMillis()));
        codeDialog.findViewById(R.id.apply_button).performClick();
        waitFor(form::isFinishing);
        // After the code, the stored platform is the account's monitoring.fleetco.example rather
        // than api.example.
        assertEquals("monitoring.fleetco.example", pref("m_platform"));

        // 1103: this phone is another account's tracker.
        synchronized (state) {
            // An empty auth2 turns the second factor off, so this sign-in reaches the phone check
            // without a code dialog.
            state.account("alice").addProperty("auth2", "");
        }
        prefs("pref_imei", "860000000000001");
        form = signIn(loginForm(), "alice", "alice-pass");
        // An unchanging copy for the lambda below, which can't capture form because form is
        // reassigned.
        Activity_LoginForm conflictForm = form;
        // peek leaves the intent queued so that getNextStartedActivity can still take it on the
        // next line.
        waitFor(() -> shadowOf(conflictForm).peekNextStartedActivity() != null);
        Intent conflict = shadowOf(form).getNextStartedActivity();
        assertEquals(IdentifierConflictActivity.class.getName(), conflict.getComponent().getClassName());
        assertEquals("alice", conflict.getStringExtra(IdentifierConflictActivity.EXTRA_LOGIN));
        assertEquals("860000000000001", conflict.getStringExtra(IdentifierConflictActivity.EXTRA_IDENTIFIER));
        // The form stays open under the conflict screen rather than finishing.
        assertFalse(form.isFinishing());
    }

    @Test
    public void signedInAccountPreparesTheDeletionEmailOnceInThreeDays() {
        // A stored login together with start_from_settings turns the form into a signed-in account
        // screen: the sign-in button reads quit_account and account deletion is offered.
        prefs("pref_lgt_login", "alice", "pref_lgt_passwd", "alice-pass");
        ActivityController<Activity_LoginForm> controller = Robolectric.buildActivity(Activity_LoginForm.class,
                loginForm().putExtra("start_from_settings", true)).setup();
        Activity_LoginForm form = controller.get();
        assertEquals(form.getString(R.string.quit_account), ((TextView) form.findViewById(R.id.signin_button)).getText().toString());
        form.findViewById(R.id.delete_account_button).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((RadioButton) sheet.findViewById(0)).setChecked(true);
        sheet.findViewById(R.id.send_request_button).performClick();

        // The email is wrapped in a chooser, so it is read from the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(form).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // The address in the mailto URI has its @ percent-encoded as %40, and the subject follows
        // as a query parameter.
        assertTrue(email.getData().toString().startsWith("mailto:support%40api.example?subject="));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("alice"));
        assertEquals(View.VISIBLE, form.findViewById(R.id.account_deletion_notice).getVisibility());

        // A second request within three days warns first.
        form.findViewById(R.id.delete_account_button).performClick();
        sheet = ShadowDialog.getLatestDialog();
        ((RadioButton) sheet.findViewById(1)).setChecked(true);
        sheet.findViewById(R.id.send_request_button).performClick();
        // The second send within three days shows an alert instead of the chooser, and its message
        // view holds delete_message_send_error.
        assertEquals(form.getString(R.string.delete_message_send_error),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(null, shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void signOutClearsTheAccountAndTellsTheMainScreen() {
        prefs("pref_lgt_login", "alice", "pref_lgt_passwd", "alice-pass", "m_platform", "api.example");
        Activity_LoginForm form = Robolectric.buildActivity(Activity_LoginForm.class,
                loginForm().putExtra("start_from_settings", true)).setup().get();
        // With a stored account this button signs out; the form finishes synchronously, so the
        // checks run without waitFor.
        form.findViewById(R.id.signin_button).performClick();
        assertTrue(form.isFinishing());
        assertEquals(10004, shadowOf(form).getResultCode());
        assertTrue(shadowOf(form).getResultIntent().getBooleanExtra("account_access_logged_out", false));
        assertEquals("", pref("pref_lgt_login"));
        assertEquals("", pref("pref_lgt_passwd"));
    }

    @Test
    public void signOutWithoutNetworkStillClearsTheAccount() {
        prefs("pref_lgt_login", "alice", "pref_lgt_passwd", "alice-pass", "m_platform", "api.example");
        // Clearing the active network makes the device look offline before the form is built.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity_LoginForm form = Robolectric.buildActivity(Activity_LoginForm.class,
                loginForm().putExtra("start_from_settings", true)).setup().get();
        form.findViewById(R.id.signin_button).performClick();
        // The account is cleared locally even though no request can reach the server, and the form
        // still finishes.
        assertEquals("", pref("pref_lgt_login"));
        assertEquals("", pref("pref_lgt_passwd"));
        assertTrue(form.isFinishing());
    }
}
