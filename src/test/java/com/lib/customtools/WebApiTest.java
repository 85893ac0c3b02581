/*
 * Checks how WebApi builds the addresses of its PHP scripts from the preferences pref_domain and
 * m_platform. With neither set, scripts go to the default host. With the domain .ru and platform
 * api.example, the host becomes ru-api.example. An m_platform holding a full address moves
 * viewdevpos.php to that host, lower-cased and without its trailing slash, while version.php stays
 * on the domain host.
 */
package com.lib.customtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebApiTest {
    @Test
    public void scriptsGoToTheDomainOfThePreferenceOrToTheHostingPlatform() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        assertEquals("https://api.example/rttinfo.php", WebApi.getRttInfoPhpPath(context));
        prefs.edit().putString("pref_domain", ".ru").putString("m_platform", "api.example").commit();
        // The upper-case address with a trailing slash still counts as the main domain built from
        // the two preferences.
        assertTrue(WebApi.equalMainDomain("https://RU-API.example/"));
        assertEquals("https://ru-api.example/param.php", WebApi.getParamPhpPath(context));
        prefs.edit().putString("m_platform", "https://Gps.Hosting.example/").commit();
        assertEquals("https://gps.hosting.example/viewdevpos.php", WebApi.getViewDevicePositionPhpPath(context));
        // version.php ignores the hosting address and takes the app name and the test flag as
        // query parameters, with true written as 1.
        assertEquals("https://ru-api.example/version.php?app=md&test=1",
                WebApi.getVersionAppPhpPath(context, "md", true));
    }
}
