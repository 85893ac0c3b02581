/*
 * Exercises FirstRunActivity in each mode selected by the flag passed to createIntent: country
 * choice, first-run message, privacy policy and platform check. Results are read back from stored
 * preferences through AccountScreens.pref and from the activity's result code. The policy and
 * platform cases store credentials or start the server first, and asynchronous outcomes are
 * awaited with waitFor.
 */
package com.app.rtt.permissions;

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
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.app.platformconnection.PlatformRepository;
import com.app.rtt.viewer.R;
import com.lib.locales.RegionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private FirstRunActivity open(int flag) {
        // Each call builds a fresh activity for the given mode and runs it up to resumed.
        return Robolectric.buildActivity(FirstRunActivity.class, FirstRunActivity.createIntent(app, flag)).setup().get();
    }

    @Test
    public void countryChoiceSetsLanguageCountryDomainAndRegion() {
        FirstRunActivity screen = open(FirstRunActivity.FLAG_COUNTRY_SCREEN);
        Spinner countries = screen.findViewById(R.id.country_spinner);
        // Selects the spinner entry whose index holds "RU" in Locale.getISOCountries(), so it
        // relies on the spinner listing countries in that same order.
        for (int i = 0; i < countries.getCount(); i++) {
            if (Locale.getISOCountries()[i].equals("RU")) countries.setSelection(i);
        }
        // Agreeing with Russia chosen finishes the screen and stores language "1", country "ru",
        // domain ".ru" and the RUSSIA region.
        screen.findViewById(R.id.agree_button).performClick();
        assertTrue(screen.isFinishing());
        assertEquals("1", pref("pref_language"));
        assertEquals("ru", pref("pref_country"));
        assertEquals(".ru", pref("pref_domain"));
        assertEquals(RegionUtils.RUSSIA, pref("pref_region"));
    }

    @Test
    public void firstRunMessageLinksTheMainPlatform() {
        FirstRunActivity screen = open(FirstRunActivity.FLAG_FIRST_SCREEN);
        TextView description = screen.findViewById(R.id.description);
        // The first-run text names the main platform, and the language block is visible.
        assertTrue(description.getText().toString().contains("api.example"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lang1_layout).getVisibility());
        screen.findViewById(R.id.agree_button).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void policyPageIsShownAndRefusingItSignsOut() throws Exception {
        // prefs takes key and value pairs; privacy_policy is passed as a boolean.
        prefs("pref_lgt_login", "alice", "pref_lgt_passwd", "alice-pass", "m_platform", "api.example",
                "pref_country", "ee", "privacy_policy", true);
        FirstRunActivity screen = open(FirstRunActivity.FLAG_POLICY);
        String url = shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl();
        // With country "ee" the page loaded is the en_est_policy.html asset.
        assertEquals("file:///android_asset/en_est_policy.html", url);
        try (InputStream page = app.getAssets().open("en_est_policy.html")) {
            // The asset has to exist and be non-empty, since read() returns -1 on an empty stream.
            assertTrue(page.read() > 0);
        }
        // The policy box is clicked and agree pressed, which brings up a confirmation dialog; its
        // positive button signs the account out.
        screen.findViewById(R.id.check_policy).performClick();
        screen.findViewById(R.id.agree_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(screen::isFinishing);
        // The screen ends with result code 10004 and both the login and the platform preferences
        // emptied.
        assertEquals(10004, shadowOf(screen).getResultCode());
        assertEquals("", pref("pref_lgt_login"));
        assertEquals("", pref("m_platform"));
    }

    private FirstRunActivity checkPlatform(String typed) {
        // The manual toggle reveals the code field, which is then filled and checked.
        FirstRunActivity screen = open(FirstRunActivity.FLAG_PLATFORM);
        screen.findViewById(com.app.lgtregistration.R.id.platform_manual_toggle).performClick();
        ((EditText) screen.findViewById(com.app.lgtregistration.R.id.platform_code_edit)).setText(typed);
        screen.findViewById(com.app.lgtregistration.R.id.platform_check_button).performClick();
        return screen;
    }

    @Test
    public void connectsToTheHostingPlatformByItsAddress() {
        server();
        // The address carries a scheme, mixed case and a path; what is stored is only the
        // lower-cased host.
        FirstRunActivity screen = checkPlatform("https://Monitoring.FleetCo.example/login");
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("monitoring.fleetco.example", pref("m_platform"));
        // PlatformRepository reports the same platform id that was stored in m_platform.
        assertEquals("monitoring.fleetco.example", new PlatformRepository(app).get().getPlatformId());
    }

    @Test
    public void platformCheckErrorsAreShownAndAWrongQrIsRefused() {
        server();
        // Each pair is a typed code and the error title expected after checking it.
        String[][] cases = {
                {"nowhere.example", app.getString(R.string.platform_not_found_title)},
                {"legacy.fleetco.example", app.getString(R.string.platform_inactive_title)}};
        for (String[] platform : cases) {
            FirstRunActivity screen = checkPlatform(platform[0]);
            TextView title = screen.findViewById(com.app.lgtregistration.R.id.platform_error_title);
            // The title appears only once the server answers, and the screen stays open.
            waitFor(() -> title.isShown());
            assertEquals(platform[1], title.getText().toString());
            assertFalse(screen.isFinishing());
        }
        // Neither failed check stores a platform.
        assertEquals("", pref("m_platform"));

        FirstRunActivity screen = checkPlatform("not a platform");
        // Text with spaces leaves the check button disabled, so no request is sent.
        assertFalse(screen.findViewById(com.app.lgtregistration.R.id.platform_check_button).isEnabled());
        screen.findViewById(com.app.lgtregistration.R.id.platform_scan_button).performClick();
        Intent scan = shadowOf(screen).getNextStartedActivity();
        // The scanner's answer arrives through receiveResult with a "result" extra; a payload that
        // isn't a platform address shows the invalid QR title.
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "WIFI:S:home;;"));
        assertEquals(app.getString(R.string.platform_invalid_qr_title),
                ((TextView) screen.findViewById(com.app.lgtregistration.R.id.platform_error_title)).getText().toString());
    }
}
