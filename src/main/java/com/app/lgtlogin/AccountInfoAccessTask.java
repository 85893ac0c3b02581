/*
 * Wraps the account-info request so that a stored password already marked rejected is answered
 * without a request, and non-success results are checked again. setParams captures login,
 * password, platform and a cache snapshot; run either posts an immediate answer to the main looper
 * or installs a delegate that inspects the response. Success with stored credentials clears the
 * rejection mark; any other account result starts a login confirmation, and only a REJECTED
 * confirmation records the rejection. Every answer passes through deliver, which drops it once the
 * owner's request is no longer current and turns it into result 0 when the snapshot has gone
 * stale.
 */
package com.app.lgtlogin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.lib.constants.Connection;

public final class AccountInfoAccessTask extends Connection.TaskAccountInfoThread {

    /**
     * Lets the owner cancel; checked before starting, on each response and in deliver. The public
     * constructor uses one that is always current.
     */
    interface RequestCurrent {

        boolean isCurrent();
    }

    private final Context context;
    private final RequestCurrent requestCurrent;
    /**
     * Null until setParams runs, and isCurrent treats null as stale, so run without setParams only
     * ever answers with result 0.
     */
    private AccountRequestSnapshot snapshot;
    private boolean storedCredentials;
    private String login = "";
    private String password = "";
    private String platform = "";

    AccountInfoAccessTask(Context context, RequestCurrent requestCurrent) {
        super(context.getApplicationContext());
        this.context = context.getApplicationContext();
        this.requestCurrent = requestCurrent;
    }

    public AccountInfoAccessTask(Context context) {
        this(context, () -> true);
    }

    @Override
    public AccountInfoAccessTask setParams(String... params) {
        super.setParams(params);
        login = params.length > 0 ? params[0] : "";
        password = params.length > 1 ? params[1] : "";
        platform = AccountAccess.platform(context);
        snapshot = AccountInfoCache.snapshot(context);
        // Rejection marks are read, cleared or written only when this holds.
        storedCredentials = snapshot.usesStoredCredentials(login, password);
        return this;
    }

    @Override
    public void run() {
        // Saved before being replaced below, so the wrapping delegate still reaches the caller.
        CheckLoginTaskComplete originalDelegate = delegate;
        if (!isCurrent()) {
            new Handler(Looper.getMainLooper()).post(() -> deliver(originalDelegate, null));
            return;
        }

        // A stored password already marked rejected is answered locally with {"result":1002},
        // without a network request.
        if (storedCredentials && AccountAccess.isRejected(context, login, password)) {
            JsonObject failure = new JsonObject();
            failure.addProperty("result", 1002);
            new Handler(Looper.getMainLooper())
                    .post(() -> deliver(originalDelegate, failure.toString()));
            return;
        }

        delegate = response -> {
            if (!isCurrent()) {
                deliver(originalDelegate, null);
                return;
            }
            Integer result = accountResult(response);
            // Empty or unrecognised bodies pass through unchanged, without confirmation.
            if (result == null) {
                deliver(originalDelegate, response);
                return;
            }
            if (result == 1000) {
                // The mark is cleared only when the body parses as an account, not for a bare
                // code.
                if (storedCredentials && AccountInfoCache.parse(response) != null)
                    AccountAccess.confirm(context, platform, login, password);
                deliver(originalDelegate, response);
                return;
            }

            // For every other result a confirmation request with the same credentials runs; the
            // caller then receives the original response whatever the confirmation returned.
            Connection.TaskLoginConfirmThread confirmation = new Connection.TaskLoginConfirmThread(context);
            confirmation.delegate = confirmResponse -> {
                if (storedCredentials && isCurrent()
                        && AccountAccessRules.credentialsResult(confirmResponse)
                        == AccountAccessRules.CredentialsResult.REJECTED)
                    AccountAccess.reject(context, platform, login, password);
                deliver(originalDelegate, response);
            };
            confirmation.setParams(login, password).start();
        };
        super.run();
    }

    private void deliver(CheckLoginTaskComplete delegate, String response) {
        if (!requestCurrent.isCurrent())
            return;
        if (!isCurrent()) {
            JsonObject outdatedResponse = new JsonObject();
            outdatedResponse.addProperty("result", 0);
            response = outdatedResponse.toString();
        }
        if (delegate != null)
            delegate.checkLoginProcessFinish(response);
    }

    /**
     * Stale when the owner cancelled, setParams never ran, or the cache no longer matches the
     * snapshot.
     */
    private boolean isCurrent() {
        return requestCurrent.isCurrent()
                && snapshot != null
                && AccountInfoCache.isCurrent(context, snapshot);
    }

    /**
     * A parsed account supplies its result; otherwise a bare numeric body other than "1000" is
     * used, so a bare "1000" yields null and passes through unconfirmed. Digit strings too large
     * for int raise NumberFormatException and also yield null.
     */
    private Integer accountResult(String response) {
        if (response == null || response.trim().isEmpty())
            return null;
        Connection.Account account = AccountInfoCache.parse(response);
        if (account != null)
            return account.getResult();
        try {
            String result = response.trim();
            if (result.matches("[0-9]+") && !"1000".equals(result))
                return Integer.parseInt(result);
        } catch (NumberFormatException ignored) {
        }
        return null;
    }
}
