package com.app.lgtlogin;

import static com.app.lgtlogin.AccountScreens.loginForm;
import static com.app.lgtlogin.AccountScreens.prefs;
import static com.app.lgtlogin.AccountScreens.server;
import static com.app.lgtlogin.AccountScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.app.lgtregistration.R;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.server.State;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {
    @Before
    public void setUp() {
        AccountScreens.forgetEarlierApplication();
    }

    /**
     * Phone identifier the tests store under pref_imei; the server's tracker is looked up by the
     * same value, so both must match.
     */
    private static final String PHONE = "358240051119999";

    /** The add-phone screen as the sign-in form opens it when the registration ends with an unknown phone (1104). */
    private Intent addPhoneAfterRegistration(Activity_LoginForm form) {
        // The sign-up click only records the registration activity's intent in the shadow; nothing
        // runs that activity, so its result is faked below.
        form.findViewById(R.id.signup_button).performClick();
        Intent registration = shadowOf(form).getNextStartedActivity();
        ((EditText) form.findViewById(R.id.name_edit)).setText("alice");
        ((EditText) form.findViewById(R.id.password_edit)).setText("alice-pass");
        // Request code 10003 with finish_state 0 and checkimei 1104 is the answer the form reacts
        // to by starting the add-phone screen; name and password are typed first because the first
        // test later expects the tracker under "alice".
        shadowOf(form).receiveResult(registration, 10003,
                new Intent().putExtra("finish_state", 0).putExtra("checkimei", 1104));
        // getNextStartedActivity removes the intent from the shadow's queue of started activities
        // as it returns it.
        return shadowOf(form).getNextStartedActivity();
    }

    @Test
    public void addsThisPhoneAsATrackerOfTheAccount() {
        State state = server();
        // Only the phone is stored, with no login, so the account for the tracker comes from the
        // registration fields.
        prefs("pref_imei", PHONE, "add_device_running", false);
        Activity_LoginForm form = Robolectric.buildActivity(Activity_LoginForm.class, loginForm()).setup().get();
        Intent intent = addPhoneAfterRegistration(form);
        AddDeviceActivity screen = Robolectric.buildActivity(AddDeviceActivity.class, intent).setup().get();
        TextView message = screen.findViewById(R.id.message);
        // A message containing "Standard" is the sign that the server's answer has been shown; the
        // test waits for it before touching the form.
        waitFor(() -> message.getText().toString().contains("Standard"));
        ((EditText) screen.findViewById(R.id.name_edit)).setText("My phone");
        // With a name but the law box unchecked the add button stays disabled; ticking the box is
        // what lets the click below act.
        assertFalse(screen.findViewById(R.id.add_button).isEnabled());
        ((CheckBox) screen.findViewById(R.id.law_check)).setChecked(true);
        screen.findViewById(R.id.add_button).performClick();
        // Adding goes through the server asynchronously, so the test polls until the screen
        // finishes instead of checking right after the click.
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The default of false means this passes only if the screen wrote imei_valid as true.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("imei_valid", false));
        synchronized (state) {
            JsonObject tracker = state.tracker(PHONE);
            assertEquals("alice", State.str(tracker, "username"));
            assertEquals("My phone", State.str(tracker, "devname"));
        }
        // Handing the screen's result back to the form makes the form finish at once with result
        // code 10004, so no wait is needed here.
        shadowOf(form).receiveResult(intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        assertTrue(form.isFinishing());
        assertEquals(10004, shadowOf(form).getResultCode());
    }

    @Test
    public void testTrackerIsOfferedOnlyAboveTheStartTariffOrOnAHostingPlatform() {
        State state = server();
        synchronized (state) {
            // tarid is set to 4 before the screen loads so the first screen sees it; on the
            // default platform the test box then stays hidden.
            state.account("alice").getAsJsonObject("info").addProperty("tarid", 4);
        }
        prefs("pref_lgt_login", "alice", "pref_lgt_passwd", "alice-pass", "pref_imei", PHONE);
        AddDeviceActivity screen = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        TextView message = screen.findViewById(R.id.message);
        waitFor(() -> message.getText().toString().contains("Standard"));
        assertEquals(View.GONE, screen.findViewById(R.id.test_check).getVisibility());

        // A new screen is built after m_platform changes because the first one has already laid
        // out its boxes; only the platform differs between the two.
        prefs("m_platform", "monitoring.fleetco.example");
        screen = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        TextView hostingMessage = screen.findViewById(R.id.message);
        // Waits on the new screen's own message view; the earlier lambda's view belongs to the
        // first screen.
        waitFor(() -> hostingMessage.getText().toString().contains("Standard"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.test_check).getVisibility());
        // On a hosting platform the paid terms need no acceptance.
        assertEquals(View.GONE, screen.findViewById(R.id.law_check).getVisibility());
    }

    @Test
    public void paidConnectionNeedsTheTermsAndEnoughMoney() {
        // The first amount must reach the second: equal passes, one unit below fails, NaN fails
        // even against 0, and a negative second amount fails.
        assertTrue(PaidDeviceTerms.canConnect(15000, 15000, true));
        assertFalse(PaidDeviceTerms.canConnect(14999, 15000, true));
        assertFalse(PaidDeviceTerms.canConnect(Double.NaN, 0, true));
        assertFalse(PaidDeviceTerms.canConnect(100, -1, true));

        State state = server();
        synchronized (state) {
            // A balance of 100 is below the 15000 the connection costs (50000 drops to 35000
            // later), so the insufficiency note shows and connect stays disabled even with the
            // terms ticked.
            state.account("alice").getAsJsonObject("info").addProperty("balance", 100);
        }
        prefs("pref_lgt_login", "alice", "pref_lgt_passwd", "alice-pass", "pref_imei", PHONE);
        Intent paid = new Intent().putExtra(AddDeviceActivity.EXTRA_PAID_ONLY, true);
        AddDeviceActivity screen = Robolectric.buildActivity(AddDeviceActivity.class, paid).setup().get();
        View card = screen.findViewById(R.id.paid_card);
        waitFor(() -> card.getVisibility() == View.VISIBLE);
        ((CheckBox) screen.findViewById(R.id.paid_terms_check)).setChecked(true);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.paid_insufficient).getVisibility());
        assertFalse(screen.findViewById(R.id.paid_connect).isEnabled());

        synchronized (state) {
            state.account("alice").getAsJsonObject("info").addProperty("balance", 50000);
        }
        // Raising the balance on the server alone changes nothing on screen; the refresh button
        // makes the screen fetch it again, and connect becomes enabled once the new balance
        // arrives.
        screen.findViewById(R.id.paid_refresh_balance).performClick();
        View connect = screen.findViewById(R.id.paid_connect);
        waitFor(connect::isEnabled);
        // The price reads 150 ₽ while the balance drops by 15000 (50000 to 35000), so the shown
        // price is the stored amount divided by 100.
        assertEquals("150 \u20BD", ((TextView) screen.findViewById(R.id.paid_price)).getText().toString());
        connect.performClick();
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        synchronized (state) {
            assertNotNull(state.tracker(PHONE));
            assertEquals(35000, state.account("alice").getAsJsonObject("info").get("balance").getAsInt());
        }
    }
}
