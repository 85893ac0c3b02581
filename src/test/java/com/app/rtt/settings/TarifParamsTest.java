/*
 * Checks that TarifParams stores the tariff fields of an account answer, that a later answer with
 * result 1002 leaves them as they were, and that remove() clears them.
 */
package com.app.rtt.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TarifParamsTest {
    @Test
    public void accountAnswerSetsTheTariffUntilRemoved() {
        TarifParams params = new TarifParams(RuntimeEnvironment.getApplication());
        // The balance arrives as 1250 and reads as 12.5, that is divided by 100. vis.en 0 reads as
        // English denied, and vis.balance 0 hides the balance.
        params.setParamsFromJson("{\"result\":1000,\"tarid\":6,\"tartype\":3,\"tarcost\":15000,\"balance\":1250,"
                + "\"vlt\":\"EUR\",\"vis\":{\"en\":0,\"balance\":0}}");
        params.setParamsFromJson("{\"result\":1002}");
        TarifParams read = new TarifParams(RuntimeEnvironment.getApplication());
        assertEquals(6, read.getTarifId());
        assertEquals(3, read.getTarifType());
        assertEquals(15000, read.getTarifCost());
        assertEquals(12.5, read.getBalance(), 0);
        assertEquals("EUR", read.getCurrency());
        assertTrue(read.isDenyEnglishLanguage());
        assertFalse(read.isDenyRussianLanguage());
        assertFalse(read.isBalanceVisible());
        read.remove();
        // remove() on the second instance also changes the first, so both read the same store; the
        // tariff id falls back to 4.
        assertEquals(4, params.getTarifId());
        assertFalse(params.isDenyEnglishLanguage());
    }
}
