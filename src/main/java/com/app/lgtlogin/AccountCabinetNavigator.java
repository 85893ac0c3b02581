/*
 * Both attempts catch runtime exceptions from startActivity and report them as false, so callers
 * learn only whether some activity was started.
 */
package com.app.lgtlogin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/** Opens the account cabinet through a dispatcher application or, failing that, its web address. */
public final class AccountCabinetNavigator {

    public static final String EXTRA_ACCOUNT_URL = "account_website_url";
    public static final String EXTRA_DISPATCHER_PACKAGE = "account_dispatcher_package";

    private AccountCabinetNavigator() {
    }

    /**
     * An unset or uninstalled dispatcher falls through to the address; a null or empty address, or
     * one no activity can open, returns false.
     */
    public static boolean open(Activity activity, String dispatcherPackage, String accountUrl) {
        if (launchDispatcher(activity, dispatcherPackage))
            return true;
        if (accountUrl != null && !accountUrl.isEmpty()) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(accountUrl)));
                return true;
            } catch (RuntimeException ignored) {
                // No browser can handle the supplied address.
            }
        }
        return false;
    }

    public static boolean launchDispatcher(Activity activity, String dispatcherPackage) {
        if (dispatcherPackage == null || dispatcherPackage.isEmpty())
            return false;
        // Null when the package is not installed or has no launchable activity.
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(dispatcherPackage);
        if (intent == null)
            return false;
        try {
            activity.startActivity(intent);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

}
