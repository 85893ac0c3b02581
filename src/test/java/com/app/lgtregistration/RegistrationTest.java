/*
 * Drives the registration screen under Robolectric against the server state that
 * AccountScreens.server() returns. Each test opens the sign-in form, follows the intent its
 * sign-up button starts into Activity_Registration, and then checks the dialogs, the default
 * shared preferences and the server records that result. setUp runs before every test and before
 * any screen is built, and each test calls server() before the forms are set up. Every read or
 * change of State happens inside synchronized (state), and waitFor polls until a request's outcome
 * shows in preferences or dialogs.
 */
package com.app.lgtregistration;

import static com.app.lgtlogin.AccountScreens.loginForm;
import static com.app.lgtlogin.AccountScreens.pref;
import static com.app.lgtlogin.AccountScreens.prefs;
import static com.app.lgtlogin.AccountScreens.server;
import static com.app.lgtlogin.AccountScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.app.lgtlogin.AccountScreens;
import com.app.lgtlogin.Activity_LoginForm;
import com.google.gson.JsonObject;
import com.lib.constants.Connection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.server.State;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    @Before
    public void setUp() {
        AccountScreens.forgetEarlierApplication();
    }

    /**
     * Set by register so that a test can deliver the registration's result back to the sign-in
     * form with receiveResult against the same intent the form started.
     */
    private Intent registrationIntent;

    /** The registration form as the sign-in form's sign-up button opens it, filled in and sent. */
    private Activity_Registration register(Activity_LoginForm form, String login, String email) {
        form.findViewById(R.id.signup_button).performClick();
        // Under Robolectric the click only records the activity start, so the registration screen
        // is built by hand from the recorded intent, keeping whatever extras the form put in.
        registrationIntent = shadowOf(form).getNextStartedActivity();
        Activity_Registration registration = Robolectric.buildActivity(Activity_Registration.class, registrationIntent).setup().get();
        ((EditText) registration.findViewById(R.id.name_edit)).setText(login);
        ((EditText) registration.findViewById(R.id.password_edit)).setText("secret-1");
        ((EditText) registration.findViewById(R.id.email_edit)).setText(email);
        // The click starts the request and register returns without waiting, so callers poll with
        // waitFor for reg_state or for a dialog before going on.
        registration.findViewById(R.id.btn_registr).performClick();
        return registration;
    }

    /**
     * Returns the code field of the mail record addressed to email, taken under the state's lock
     * like every other read of state here.
     */
    private static String mailedCode(State state, String email) {
        synchronized (state) {
            JsonObject mail = state.find("mail", "to", email);
            return State.str(mail, "code");
        }
    }

    /**
     * Text of the view with this id in the most recent dialog; it throws if there is no dialog or
     * that dialog has no TextView under the id.
     */
    private static String shownMessage(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void registersAndConfirmsTheAccountWithTheMailedCode() {
        State state = server();
        prefs("privacy_policy", true);
        Activity_LoginForm form = Robolectric.buildActivity(Activity_LoginForm.class, loginForm()).setup().get();
        Activity_Registration registration = register(form, "Dave", "dave@mail.example");
        // reg_state reaching 2 is the signal the test waits for before using the code dialog; the
        // login typed as "Dave" is stored lower-cased as "dave".
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(form).getInt("reg_state", -1) == 2);
        assertEquals("dave", pref("pref_lgt_login"));

        // At this point the latest dialog is the code entry dialog, and edit_reg_code takes the
        // code mailed to the address typed in register.
        Dialog codeDialog = ShadowDialog.getLatestDialog();
        ((EditText) codeDialog.findViewById(R.id.edit_reg_code)).setText(mailedCode(state, "dave@mail.example"));
        codeDialog.findViewById(R.id.btn_confirm).performClick();
        // Confirming brings up an AlertDialog; clicking its positive button is what lets the
        // registration screen finish.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(registration::isFinishing);
        // After the confirmation, the server account carries the confirmed flag and the client has
        // put reg_state back to 0.
        synchronized (state) {
            assertTrue(State.flag(state.account("dave"), "confirmed"));
        }
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(form).getInt("reg_state", -1));
        // The sign-in form closes once the registration is finished.
        shadowOf(form).receiveResult(registrationIntent, shadowOf(registration).getResultCode(),
                shadowOf(registration).getResultIntent());
        assertTrue(form.isFinishing());
    }

    @Test
    public void aPendingRegistrationConfirmedElsewhereEndsWhenTheFormOpensAgain() {
        State state = server();
        synchronized (state) {
            // dave exists on the server before any screen opens, with alice's fields apart from
            // login and password.
            JsonObject dave = state.account("alice").deepCopy();
            dave.addProperty("login", "dave");
            dave.addProperty("password", "secret-1");
            state.list("accounts").add(dave);
        }
        // reg_state 2 together with saved credentials puts the app in the state of a registration
        // still waiting for its code.
        prefs("privacy_policy", true, "reg_state", 2, "pref_lgt_login", "dave", "pref_lgt_passwd", "secret-1");
        // As Activity_Main opens the sign-in form while a registration waits for its code.
        Activity_LoginForm form = Robolectric.buildActivity(Activity_LoginForm.class,
                loginForm().putExtra("reg_not_confirm", true)).setup().get();
        // With reg_not_confirm set, the form itself starts the registration screen, and that
        // intent must carry event 2.
        Intent pending = shadowOf(form).getNextStartedActivity();
        assertEquals(2, pending.getIntExtra("event", -1));
        Activity_Registration registration = Robolectric.buildActivity(Activity_Registration.class, pending).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(registration::isFinishing);
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(form).getInt("reg_state", -1));
        // The pending registration ends with result code 10003 and reg_state cleared to 0.
        assertEquals(10003, shadowOf(registration).getResultCode());
    }

    @Test
    public void refusalsOfTheServerAreShownAndNewCodesStopAtFive() {
        State state = server();
        // code_limit starts at 4, so a single new-code request brings it to the limit of 5 checked
        // below.
        prefs("privacy_policy", true, "code_limit", 4);
        Activity_LoginForm form = Robolectric.buildActivity(Activity_LoginForm.class, loginForm()).setup().get();
        // A login that is taken: the server's code is explained and nothing is pending.
        Activity_Registration registration = register(form, "alice", "other@mail.example");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.text_alert) != null);
        // The shown text is compared with the app's own translation of server code 1002, so the
        // check holds whatever the wording is.
        assertEquals(Connection.TranslateRegistrationCode(registration, "1002"), shownMessage(R.id.text_alert));
        // After a refusal, reg_state must not be 2, so no registration is left waiting for a code.
        assertNotEquals(2, PreferenceManager.getDefaultSharedPreferences(form).getInt("reg_state", -1));

        // The same form is reused, and registrationIntent and registration are overwritten by this
        // second run.
        registration = register(form, "erin", "erin@mail.example");
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(form).getInt("reg_state", -1) == 2);
        Dialog codeDialog = ShadowDialog.getLatestDialog();
        // A wrong code.
        ((EditText) codeDialog.findViewById(R.id.edit_reg_code)).setText("0000");
        codeDialog.findViewById(R.id.btn_confirm).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.text_alert) != null);
        // The wrong code leaves codeDialog usable below, and the alert shows the translation of
        // confirm code 1003.
        assertEquals(Connection.TranslateConfirmCode(registration, "1003"), shownMessage(R.id.text_alert));

        // The fifth new code is the last one.
        codeDialog.findViewById(R.id.reg_code_again).performClick();
        // resend is kept so that its btn_new_code can be pressed again after the limit dialog is
        // dismissed.
        Dialog resend = ShadowDialog.getLatestDialog();
        resend.findViewById(R.id.btn_new_code).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != resend);
        Dialog limit = ShadowDialog.getLatestDialog();
        assertEquals(registration.getString(R.string.registration_resend_limit_message), shownMessage(android.R.id.message));
        // code_limit went from 4 to 5 with this request, and the following dialog shows the resend
        // limit message.
        assertEquals(5, PreferenceManager.getDefaultSharedPreferences(form).getInt("code_limit", 0));
        // Asked again, the limit is shown without a request.
        limit.dismiss();
        resend.findViewById(R.id.btn_new_code).performClick();
        assertNotSame(limit, ShadowDialog.getLatestDialog());
        assertEquals(registration.getString(R.string.registration_resend_limit_message), shownMessage(android.R.id.message));
        synchronized (state) {
            // Two mail records in all (erin's first code and the one new code) is how the test
            // checks that the second press sent no request.
            assertEquals(2, state.objects("mail").size());
        }
    }
}
