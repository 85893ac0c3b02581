/*
 * Works out a device's connection price from an account and whether a prepaid balance covers it.
 */
package com.app.lgtlogin;

import com.lib.constants.Connection;

import java.math.BigDecimal;

final class PaidDeviceTerms {
    private PaidDeviceTerms() {
    }

    static double connectionPrice(Connection.Account account, boolean connected) {
        return connected ? account.getTarpay() : account.getTarcost();
    }

    /**
     * The NaN and infinity checks must run before BigDecimal.valueOf, which throws on those
     * values; equal amounts pass, e.g. balance 10.0 against price 10.0 returns true.
     */
    static boolean canConnect(double prepayBalance, double connectionPrice, boolean hasTerminal) {
        return hasTerminal
                && !Double.isNaN(prepayBalance)
                && !Double.isNaN(connectionPrice)
                && !Double.isInfinite(prepayBalance)
                && !Double.isInfinite(connectionPrice)
                && connectionPrice >= 0
                && BigDecimal.valueOf(prepayBalance)
                .compareTo(BigDecimal.valueOf(connectionPrice)) >= 0;
    }
}
