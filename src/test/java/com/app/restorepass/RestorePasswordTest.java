/*
 * Drives RestorePasswordActivity under Robolectric against the shared server state: a code is
 * requested for an email, read back from the mail record the server stored, and sent with a new
 * password. The first test enters through the sign-in form's lost-password button and hands the
 * screen's result back to the form. The second test builds the screen alone and walks through
 * server refusals, checking whether each lands as a TextInputLayout error on a field or in
 * restore_error_text. tap is the only wait, and it treats a request as answered once the progress
 * view is GONE.
 */
package com.app.restorepass;

import static com.app.lgtlogin.AccountScreens.loginForm;
import static com.app.lgtlogin.AccountScreens.server;
import static com.app.lgtlogin.AccountScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.app.lgtlogin.AccountScreens;
import com.app.lgtlogin.Activity_LoginForm;
import com.app.lgtregistration.R;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.server.State;

@RunWith(RobolectricTestRunner.class)
public class RestorePasswordTest {
    @Before
    public void setUp() {
        AccountScreens.forgetEarlierApplication();
    }

    /**
     * Set by each test before type, tap, error or shownError run, since all of them read views
     * from it.
     */
    private RestorePasswordActivity screen;

    private void type(int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Taps the button and waits for the answer (the progress hides). */
    private void tap(int id) {
        screen.findViewById(id).performClick();
        waitFor(() -> screen.findViewById(R.id.progress).getVisibility() == View.GONE);
    }

    /**
     * Error text of the TextInputLayout wrapping a field; null while no error is set.
     */
    private CharSequence error(int layoutId) {
        return ((TextInputLayout) screen.findViewById(layoutId)).getError();
    }

    private String shownError() {
        return ((TextView) screen.findViewById(R.id.restore_error_text)).getText().toString();
    }

    /**
     * Code from the mail record whose subject is "restore", read under the state's lock.
     */
    private static String mailedCode(State state) {
        synchronized (state) {
            return State.str(state.find("mail", "subject", "restore"), "code");
        }
    }

    @Test
    public void restoresThePasswordWithTheMailedCodeAndFillsTheSignInForm() {
        State state = server();
        Activity_LoginForm form = Robolectric.buildActivity(Activity_LoginForm.class, loginForm()).setup().get();
        form.findViewById(R.id.lost_paswword_button).performClick();
        Intent intent = shadowOf(form).getNextStartedActivity();
        screen = Robolectric.buildActivity(RestorePasswordActivity.class, intent).setup().get();
        type(R.id.name_edit, "alice@mail.example");
        tap(R.id.send_button);
        // A successful send reveals confirm_layout, which holds the code and new password fields.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.confirm_layout).getVisibility());
        type(R.id.answer_edit, mailedCode(state));
        type(R.id.newpass_edit, "fresh-pass");
        tap(R.id.confirm_button);
        screen.findViewById(R.id.restore_success_button).performClick();
        // restore_success_button closes the screen with RESULT_OK, and the server account now
        // holds the new password.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        synchronized (state) {
            assertEquals("fresh-pass", State.str(state.account("alice"), "password"));
        }
        // Given the result, the form fills its name field with the login alice, not the email that
        // was typed, and its password field with the new password.
        shadowOf(form).receiveResult(intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        assertEquals("alice", ((EditText) form.findViewById(R.id.name_edit)).getText().toString());
        assertEquals("fresh-pass", ((EditText) form.findViewById(R.id.password_edit)).getText().toString());
    }

    @Test
    public void restoreErrorsAreShownWhereTheyBelong() {
        State state = server();
        // Built without an intent, unlike the first test, because only the screen's own messages
        // are checked here.
        screen = Robolectric.buildActivity(RestorePasswordActivity.class).setup().get();
        type(R.id.name_edit, "alice@mail.example");
        tap(R.id.send_button);
        type(R.id.answer_edit, "000000");
        type(R.id.newpass_edit, "fresh-pass");
        tap(R.id.confirm_button);
        assertEquals(screen.getString(R.string.restore_error_invalid_code), error(R.id.answer_layout));        // 1039
        type(R.id.answer_edit, mailedCode(state));
        type(R.id.newpass_edit, "abc");
        tap(R.id.confirm_button);
        // With the mailed code, the three-letter password is refused on newpass_layout instead.
        assertEquals(screen.getString(R.string.restore_error_password_short), error(R.id.newpass_layout));     // 1040
        type(R.id.answer_edit, "000000");
        tap(R.id.confirm_button);
        tap(R.id.confirm_button);
        // Repeated wrong confirms end in the attempts limit, which is shown in restore_error_text
        // rather than on a field.
        assertEquals(screen.getString(R.string.restore_error_attempts_limit), shownError());                   // 1042
        tap(R.id.confirm_button);
        assertEquals(screen.getString(R.string.restore_error_invalid_code), error(R.id.answer_layout));        // 1037

        // clear_confirm_button resets the confirm step so that send_button can request a fresh
        // code.
        screen.findViewById(R.id.clear_confirm_button).performClick();
        tap(R.id.send_button);
        synchronized (state) {
            // The first restore record's time is moved back 7,200,000 ms (2 × 3,600,000, two
            // hours), so the right code is then refused as expired.
            state.list("restores").get(0).getAsJsonObject().addProperty("time", System.currentTimeMillis() - 7_200_000L);
        }
        type(R.id.answer_edit, mailedCode(state));
        type(R.id.newpass_edit, "fresh-pass");
        tap(R.id.confirm_button);
        assertEquals(screen.getString(R.string.restore_error_code_expired), shownError());                     // 1038

        synchronized (state) {
            // A copy of alice under login alice2 shares her email, so the next send is refused on
            // name_layout.
            JsonObject twin = state.account("alice").deepCopy();
            twin.addProperty("login", "alice2");
            state.list("accounts").add(twin);
        }
        screen.findViewById(R.id.clear_confirm_button).performClick();
        tap(R.id.send_button);
        assertEquals(screen.getString(R.string.restore_error_email_not_unique), error(R.id.name_layout));      // 1041
    }
}
