/*
 * Covers Country's parsing of the platform's country answer and its use of an answer kept in the
 * default shared preferences. getRequestResult finds the result code in an object, in an object
 * inside an array, or in a bare number. It gives -1 for anything else, including null.
 * getAllCountryFromJson gives null when the answer is only a number.
 */
package com.lib.customtools;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CountryTest {

    private static final String ANSWER = "{\"result\":1000,\"current\":\"ee\",\"countries\":["
            + "{\"code\":\"ru\",\"country\":\"Russia\",\"currency\":\"RUB\"},"
            + "{\"code\":\"ee\",\"country\":\"Estonia\",\"currency\":\"EUR\"}]}";

    @Test
    public void answerGivesResultListAndCurrentCountry() {
        assertEquals(1000, Country.getRequestResult(ANSWER));
        assertEquals(1002, Country.getRequestResult("[{\"result\":1002}]"));
        assertEquals(1001, Country.getRequestResult("1001"));
        assertEquals(-1, Country.getRequestResult("<html>"));
        assertEquals(-1, Country.getRequestResult(null));
        List<Country> countries = Country.getAllCountryFromJson(ANSWER);
        // Index 1 is the second entry of the answer, so the list keeps the answer's order.
        assertEquals("Estonia", countries.get(1).getCountry());
        assertEquals("EUR", countries.get(1).getDefaultCurrency());
        assertEquals("ee", Country.getCurrentCountry(ANSWER));
        assertEquals(null, Country.getAllCountryFromJson("1004"));
    }

    @Test
    public void freshKeptListIsAnsweredWithoutAskingThePlatform() {
        Context context = RuntimeEnvironment.getApplication();
        // The answer saved under country_request_list, stamped with the current time as
        // country_cache_time, counts as fresh. So getCountry must return exactly that string
        // without asking the platform.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("country_request_list", ANSWER)
                .putLong("country_cache_time", System.currentTimeMillis()).commit();
        assertEquals(ANSWER, Country.getCountry(context, "en", false));
    }
}
