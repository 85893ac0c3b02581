/*
 * Holds the state for checking a new password against the stored login. It reads the login and
 * current password from default shared preferences once, at construction. verify first confirms
 * through AccountAccess.matches that those values still apply, then sets LOADING and runs
 * TaskLoginConfirmThread with the login and the new password. It maps the reply through
 * AccountAccessRules onto State and saves the password on ACCEPTED. A generation counter drops
 * replies from requests that were cancelled or superseded.
 */
package com.app.lgtlogin;

import android.app.Application;
import android.preference.PreferenceManager;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.lib.constants.Connection;

public final class PasswordUpdateViewModel extends AndroidViewModel {
    public enum State {
        IDLE, LOADING, SUCCESS, REJECTED, TEMPORARY_ERROR, SECOND_FACTOR, OTHER, STALE
    }

    final String login;
    final MutableLiveData<State> state = new MutableLiveData<>(State.IDLE);
    private final String platform;
    private final String oldPassword;
    /**
     * Each request captures the value it gets here; cancelPendingRequest and onCleared raise it,
     * so older callbacks no longer match.
     */
    private int requestGeneration;

    public PasswordUpdateViewModel(Application application) {
        super(application);
        login = PreferenceManager.getDefaultSharedPreferences(application)
                .getString("pref_lgt_login", "");
        oldPassword = PreferenceManager.getDefaultSharedPreferences(application)
                .getString("pref_lgt_passwd", "");
        platform = AccountAccess.platform(application);
    }

    void verify(String newPassword, String answer) {
        // Calls while a request runs, after success, or with an empty password are ignored and
        // leave the state unchanged.
        if (state.getValue() == State.LOADING || state.getValue() == State.SUCCESS
                || newPassword.isEmpty()) return;
        // When AccountAccess.matches rejects the login and password read at construction, no
        // request is sent and STALE is reported.
        if (!AccountAccess.matches(getApplication(), platform, login, oldPassword)) {
            state.setValue(State.STALE);
            return;
        }
        state.setValue(State.LOADING);
        int generation = ++requestGeneration;
        Connection.TaskLoginConfirmThread task = new Connection.TaskLoginConfirmThread(
                getApplication(), false, answer);
        task.delegate = result -> {
            // For example, a request takes generation 3 and a cancel raises the counter to 4, so
            // the late reply carrying 3 is dropped.
            if (generation != requestGeneration) return;
            switch (AccountAccessRules.credentialsResult(result)) {
                case ACCEPTED:
                    // Acceptance alone is not success: SUCCESS needs saveVerifiedPassword to
                    // return true, otherwise STALE is reported.
                    state.setValue(AccountAccess.saveVerifiedPassword(getApplication(), platform, login,
                            oldPassword, newPassword)
                            ? State.SUCCESS : State.STALE);
                    break;
                case SECOND_FACTOR:
                    state.setValue(State.SECOND_FACTOR);
                    break;
                case REJECTED:
                    state.setValue(State.REJECTED);
                    break;
                case OTHER:
                    state.setValue(State.OTHER);
                    break;
                // Any credentials result not matched above is reported as TEMPORARY_ERROR.
                default:
                    state.setValue(State.TEMPORARY_ERROR);
                    break;
            }
        };
        task.setParams(login, newPassword).start();
    }

    void cancelPendingRequest() {
        requestGeneration++;
    }

    @Override
    protected void onCleared() {
        cancelPendingRequest();
    }
}
