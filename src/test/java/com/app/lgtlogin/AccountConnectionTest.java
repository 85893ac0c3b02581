package com.app.lgtlogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.app.lgtregistration.R;
import com.lib.constants.Connection;
import com.lib.customtools.HttpTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

// The JDK's TLS can't start with Robolectric's Conscrypt provider installed.
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class AccountConnectionTest {
    @Test
    public void passwordCheckWithoutAnswerEndsAsTemporaryErrorOnTheMainThread() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Nothing listens on this hosting platform, so the login request fails.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_lgt_login", "demo")
                .putString("pref_lgt_passwd", "old").putString("m_platform", "localhost:1").commit();
        PasswordUpdateViewModel model = new PasswordUpdateViewModel(app);
        model.verify("new", "");
        for (int i = 0; i < 500 && model.state.getValue() == PasswordUpdateViewModel.State.LOADING; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(PasswordUpdateViewModel.State.TEMPORARY_ERROR, model.state.getValue());
        assertEquals(1, HttpTools.getRequestResult());
    }

    @Test
    public void accountAnswerIsReadAndResultCodesGetTheirTexts() {
        Connection.Account account = AccountInfoCache.parse("{\"result\":\"1000\",\"apppass\":42,"
                + "\"balance\":\"12.5\",\"tarid\":3,\"vlt\":\"EUR\",\"country\":\"ee\",\"pincode\":1}");
        assertEquals(1000, account.getResult());
        assertEquals("42", account.getApppass());
        assertEquals(12.5, account.getBalance(), 0);
        assertEquals(3, account.getTarid());
        assertEquals("EUR", account.getVlt());
        assertTrue(account.isPinEnabled());
        assertEquals(1002, AccountInfoCache.parse("{\"result\":1002}").getResult());

        Application app = RuntimeEnvironment.getApplication();
        assertEquals(app.getString(R.string.login_confirm_answ_1002), Connection.TranslateConfirmLoginCode(app, "1002"));
        assertEquals(app.getString(R.string.server_answ_empty), Connection.TranslateRegistrationCode(app, null));
        assertTrue(Connection.getTparamError(app, 4321).contains("4321"));
    }
}
