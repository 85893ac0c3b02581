/*
 * Tests the profile screen and its pages (account summary, channels, two-factor sign-in, password
 * change, country and currency) against the server state returned by AccountScreens.server().
 * signIn runs before every test, resets the application, keeps that state in a static field and
 * stores alice's credentials. The static helpers read text, answer the latest dialog, read server
 * accounts under a lock and open one profile page; FriendsTest reuses them. Asynchronous results
 * are awaited by polling with waitFor.
 */
package com.app.rtt.profile;

import static com.app.lgtlogin.AccountScreens.prefs;
import static com.app.lgtlogin.AccountScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.app.lgtlogin.AccountScreens;
import com.app.rtt.viewer.R;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.State;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * Static so FriendsTest and the lambdas can reach it; each signIn replaces it with the state
     * of a fresh server.
     */
    static State state;

    @Before
    public void signIn() {
        // Runs before the server is started and the credentials stored.
        AccountScreens.forgetEarlierApplication();
        state = AccountScreens.server();
        prefs("pref_lgt_login", "alice", "pref_lgt_passwd", "alice-pass");
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String dialogText() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Returns "" when no dialog exists or the latest one is closed, so polling before a dialog
        // appears compares with an empty string instead of failing.
        return dialog == null || !dialog.isShowing() ? "" : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static void answerDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Work posted by the button's handler runs before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static JsonObject account(String login) {
        // Holds the lock on state, as the SMS read below does, so it can't run while other code
        // holds that lock.
        synchronized (state) {
            return state.account(login);
        }
    }

    /**
     * Builds a new ProfileActivity and returns the root view of the first attached fragment of the
     * given type; AssertionError if none is attached.
     */
    static <T extends Fragment> View page(Class<T> type) {
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment)) return fragment.requireView();
        throw new AssertionError(type + " not shown");
    }

    static String str(int id, Object... args) {
        // Formats the string resource with the given arguments, as Context.getString does.
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    @Test
    public void profileShowsTheAccountSummaryAndItsPages() {
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        View root = activity.findViewById(R.id.activity_profile_root);
        assertEquals("alice", text(root, R.id.login_text));
        androidx.viewpager.widget.PagerAdapter pages = ((androidx.viewpager.widget.ViewPager) activity.findViewById(R.id.viewpager)).getAdapter();
        // Four pages, with friends at index 3.
        assertEquals(4, pages.getCount());
        assertEquals(str(R.string.profile_friends), pages.getPageTitle(3));
        // Waits for the account info to load, then checks tariff, balance, cost and country lines.
        waitFor(() -> text(root, R.id.balance_text).endsWith("RUB"));
        assertEquals(str(R.string.nav_account_tarif) + " Standard", text(root, R.id.tarif_text));
        assertEquals(str(R.string.nav_account_balance) + " 500 RUB", text(root, R.id.balance_text));
        assertEquals(str(R.string.profile_tarif_cost) + " 150 RUB", text(root, R.id.cost_text));
        assertEquals(str(R.string.lang_country_select) + ": RU", text(root, R.id.country_text));
    }

    @Test
    public void loginWithStarClosesTheProfileAndNoLoginHidesThePages() {
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // The login button starts an activity for result; a login containing "*" is stored before
        // RESULT_OK is fed back.
        activity.findViewById(R.id.login_button).performClick();
        prefs("pref_lgt_login", "alice*op");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // Such a login gets option_not_available2, and closing that dialog finishes the profile.
        assertEquals(str(R.string.option_not_available2), dialogText());
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());

        // With an empty login the pages are hidden (INVISIBLE) and the no-login view is shown.
        prefs("pref_lgt_login", "");
        activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.viewpager).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_login).getVisibility());
    }

    @Test
    public void phoneIsSetWithTheSmsCodeAndPaidSmsAreWarned() {
        View root = page(ChannelFragment.class);
        // Waits for the channel values to load.
        waitFor(() -> text(root, R.id.telegram_text).contains("alice_tg"));
        assertEquals(str(R.string.email_channel_label) + " alice@mail.example", text(root, R.id.email_text));
        assertEquals(str(R.string.telegram_bot_hint_active), text(root, R.id.telegram_hint));

        ((TextView) root.findViewById(R.id.phone_edit)).setText("+7 900 123-45-67");
        root.findViewById(R.id.phone_button).performClick();
        waitFor(() -> root.findViewById(R.id.confirm_layout).getVisibility() == View.VISIBLE);
        String code;
        synchronized (state) {
            // The confirmation code is taken from the first SMS the server recorded, under the
            // state lock.
            code = state.list("sms").get(0).getAsJsonObject().get("code").getAsString();
        }
        ((TextView) root.findViewById(R.id.code_edit)).setText(code);
        root.findViewById(R.id.phone_code_button).performClick();
        waitFor(() -> text(root, R.id.phone_text).contains("+79001234567"));
        // A correct code shows the success dialog and hides the code block.
        assertEquals(str(R.string.telegram_change_success), dialogText());
        assertEquals(View.GONE, root.findViewById(R.id.confirm_layout).getVisibility());

        // Two code SMS are free: the second warns that the next one is paid, the third that it
        // was paid.
        ((TextView) root.findViewById(R.id.phone_edit)).setText("+79007654321");
        root.findViewById(R.id.phone_button).performClick();
        // The second code request warns that the next SMS is paid; the third reports that it was
        // paid.
        waitFor(() -> dialogText().equals(str(R.string.next_sms_pay_text)));
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        root.findViewById(R.id.phone_button).performClick();
        waitFor(() -> dialogText().equals(str(R.string.sms_pay_text)));
    }

    @Test
    public void channelValuesAreChecked() {
        View root = page(ChannelFragment.class);
        waitFor(() -> text(root, R.id.telegram_text).contains("alice_tg"));
        TextView email = root.findViewById(R.id.email_edit);
        com.google.android.material.textfield.TextInputLayout emailLayout = root.findViewById(R.id.email_layout);
        // An empty email gets add_param_id_error on the field itself.
        root.findViewById(R.id.email_button).performClick();
        assertEquals(str(R.string.add_param_id_error), emailLayout.getError().toString());
        // "alice" (no "@") and "alice@home" (no dot after it) both get incorrect_format_error on
        // the field.
        email.setText("alice");
        root.findViewById(R.id.email_button).performClick();
        assertEquals(str(R.string.incorrect_format_error), emailLayout.getError().toString());
        email.setText("alice@home");
        root.findViewById(R.id.email_button).performClick();
        assertEquals(str(R.string.incorrect_format_error), emailLayout.getError().toString());
        // "alice@home." passes the on-screen check, and the refusal comes later as a dialog.
        email.setText("alice@home.");
        root.findViewById(R.id.email_button).performClick();
        waitFor(() -> dialogText().equals(str(R.string.incorrect_format_error)));
        answerDialog(AlertDialog.BUTTON_POSITIVE);

        ((TextView) root.findViewById(R.id.code_edit)).setText("0000");
        root.findViewById(R.id.phone_code_button).performClick();
        waitFor(() -> dialogText().equals(str(R.string.channel_code_error)));
        answerDialog(AlertDialog.BUTTON_POSITIVE);

        ((TextView) root.findViewById(R.id.telegram_edit)).setText("alice_tg");
        root.findViewById(R.id.telegram_button).performClick();
        assertEquals(str(R.string.channel_alredy_enable), dialogText());
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        ((TextView) root.findViewById(R.id.telegram_edit)).setText(" ");
        root.findViewById(R.id.telegram_button).performClick();
        assertEquals(str(R.string.clear_channel_message), dialogText());
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> text(root, R.id.telegram_hint).equals(str(R.string.telegram_bot_hint)));
    }

    @Test
    public void twoFactorSignInIsTurnedOnGivenAModeAndTurnedOff() {
        View root = page(SecurityFragment.class);
        Button button = root.findViewById(R.id.auth2_button);
        // The enable label appears only after the status has loaded.
        waitFor(() -> button.getText().toString().equals(str(R.string.enable_auth2_button)));
        button.performClick();
        waitFor(() -> root.findViewById(R.id.auth2_layout).getVisibility() == View.VISIBLE);
        String key = account("alice").get("auth2").getAsString();
        // Turning it on stores a 16-character key on the account, shown after "ID: ".
        assertEquals(16, key.length());
        assertEquals("ID: " + key, text(root, R.id.auth2_key_text));
        assertEquals(str(R.string.disable_auth2_button), button.getText().toString());
        assertEquals(View.VISIBLE, root.findViewById(R.id.b0).getVisibility());

        // Choosing mode b1 stores gatype 1 and hides the b0 option.
        root.findViewById(R.id.b1).performClick();
        waitFor(() -> account("alice").get("gatype").getAsInt() == 1);
        waitFor(() -> root.findViewById(R.id.b0).getVisibility() == View.GONE);

        // Turning it off needs confirmation and empties the stored key.
        button.performClick();
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> root.findViewById(R.id.auth2_layout).getVisibility() == View.GONE);
        assertEquals("", account("alice").get("auth2").getAsString());
        assertEquals(str(R.string.enable_auth2_button), button.getText().toString());
    }

    @Test
    public void twoFactorAnswerCodes() {
        View root = page(SecurityFragment.class);
        root.findViewById(R.id.auth2_button).performClick();
        waitFor(() -> root.findViewById(R.id.auth2_layout).getVisibility() == View.VISIBLE);
        // Turned off elsewhere: the mode can't be set, and closing the error reloads the status.
        account("alice").addProperty("auth2", "");
        // The mode change is refused, and closing the error dialog reloads the status, which hides
        // the layout.
        root.findViewById(R.id.b2).performClick();
        waitFor(() -> dialogText().equals(str(R.string.change_auth2mode_error)));
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> root.findViewById(R.id.auth2_layout).getVisibility() == View.GONE);

        // No answer: the button offers to ask again.
        prefs("m_platform", "localhost:1");
        View offline = page(SecurityFragment.class);
        waitFor(() -> text(offline, R.id.auth2_button).equals(str(R.string.reload_auth2_button)));
    }

    /**
     * Fills the three fields and presses the button only when it is enabled, so for some input a
     * disabled button is itself the result.
     */
    static void changePassword(View root, String old, String password, String repeat) {
        ((TextView) root.findViewById(R.id.old_password_edit)).setText(old);
        ((TextView) root.findViewById(R.id.new_password_edit)).setText(password);
        ((TextView) root.findViewById(R.id.repeat_password_edit)).setText(repeat);
        if (root.findViewById(R.id.change_password_button).isEnabled())
            root.findViewById(R.id.change_password_button).performClick();
    }

    @Test
    public void passwordIsChanged() {
        View root = page(SecurityFragment.class);
        changePassword(root, "alice-pass", "alice-new", "alice-new");
        waitFor(() -> str(R.string.password_change_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("alice-new", account("alice").get("password").getAsString());
        assertEquals("alice-new", AccountScreens.pref("pref_lgt_passwd"));
        // After success the old password field is cleared, and the new password is stored on the
        // server and in pref_lgt_passwd.
        assertEquals("", text(root, R.id.old_password_edit));
    }

    @Test
    public void passwordRules() {
        View root = page(SecurityFragment.class);
        Button change = root.findViewById(R.id.change_password_button);
        // An empty new password keeps the button disabled.
        changePassword(root, "alice-pass", "", "");
        assertFalse(change.isEnabled());
        changePassword(root, "wrong", "alice-new", "alice-new");
        // A wrong old password sets login_confirm_answ_1002 as the error of the old password
        // field.
        assertEquals(str(R.string.login_confirm_answ_1002), ((com.google.android.material.textfield.TextInputLayout) root.findViewById(R.id.old_password_layout)).getError());
        com.google.android.material.textfield.TextInputLayout repeat = root.findViewById(R.id.repeat_password_layout);
        changePassword(root, "alice-pass", "alice-new", "alice-other");
        // A mismatched repeat, and then a new password equal to the old one, each set an error on
        // the repeat field.
        assertEquals(str(R.string.passwords_not_equal_error), repeat.getError());
        changePassword(root, "alice-pass", "alice-pass", "alice-pass");
        assertEquals(str(R.string.passwords_equal_error), repeat.getError());
        changePassword(root, "alice-pass", "abc", "abc");
        // "abc" passes the on-screen checks; the server's refusal shows password_change_error with
        // 1040, and the password stays unchanged.
        waitFor(() -> dialogText().equals(str(R.string.password_change_error, "1040")));
        assertEquals("alice-pass", account("alice").get("password").getAsString());
    }

    /** The country and currency rules (the change itself: MainScreenTest#theAccountTakesTheAppsCountryAndCurrency). */
    @Test
    public void aCurrencyTheCountryLacksIsRefusedAndCountriesComeInTheAppLanguage() {
        // The view model is built straight from the application, with no activity.
        ProfileViewModel model = new ProfileViewModel(RuntimeEnvironment.getApplication());
        // Asking for EUR with country "kz" gives result 1003, and the account keeps RUB.
        model.checkBalance("kz", "EUR", false);
        waitFor(() -> model.getCheckBalanceResult().getValue() != null);
        assertEquals(1003, model.getCheckBalanceResult().getValue().getResult());
        assertEquals("RUB", account("alice").getAsJsonObject("info").get("vlt").getAsString());

        // With pref_language "2" the country list comes back in Russian; entry 2 is Kazakhstan's
        // KZT.
        prefs("pref_language", "2");
        model.getCountry();
        waitFor(() -> model.getCountryList().getValue() != null);
        assertEquals("Эстония", model.getCountryList().getValue().get(1).getCountry());
        assertEquals("KZT", model.getCountryList().getValue().get(2).getDefaultCurrency());
    }
}
