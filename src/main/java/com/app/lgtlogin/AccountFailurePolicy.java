/*
 * Failure-screen decisions: stay open only while the same identity is still rejected; blocking
 * screens close the app on back.
 */
package com.app.lgtlogin;

final class AccountFailurePolicy {

    private AccountFailurePolicy() {
    }

    static boolean keepOpen(boolean rejected, String failureIdentity, String activeIdentity) {
        return rejected && failureIdentity != null && failureIdentity.equals(activeIdentity);
    }

    static boolean closeApplicationOnBack(boolean blocking) {
        return blocking;
    }
}
