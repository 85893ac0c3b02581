package com.app.lgtlogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import java.io.File;

import standin.server.StandInServer;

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

    private static Connection.Account load(DeviceViewModel model, String password) throws InterruptedException {
        model.getAccountData().setValue(null);
        model.loadAccount("alice", password);
        for (int i = 0; i < 500 && model.getAccountData().getValue() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return model.getAccountData().getValue();
    }

    @Test
    public void accountAnswerOfTheServerIsReadAndResultCodesGetTheirTexts() throws InterruptedException {
        StandInServer.start(new File("."));
        Application app = RuntimeEnvironment.getApplication();
        DeviceViewModel model = new DeviceViewModel(app);
        Connection.Account account = load(model, "alice-pass");
        assertEquals(1000, account.getResult());
        assertEquals("Standard", account.getTarname());
        assertEquals(50000, account.getBalance(), 0);
        assertFalse(account.isPinEnabled());
        assertEquals(1002, load(model, "wrong").getResult());

        assertEquals(app.getString(R.string.login_confirm_answ_1002), Connection.TranslateConfirmLoginCode(app, "1002"));
        assertEquals(app.getString(R.string.server_answ_empty), Connection.TranslateRegistrationCode(app, null));
        assertTrue(Connection.getTparamError(app, 4321).contains("4321"));
    }
}
