package com.app.lgtlogin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;
import standin.server.State;

/** What the account screens' tests share: the stand-in server, stored settings and waiting for answers. */
public final class AccountScreens {
    private AccountScreens() {
    }

    /**
     * AndroidViewModelFactory keeps the Application it first saw in a static field; each test has
     * an Application of its own, so the view models of a later test would read an earlier test's
     * settings. Call before each test.
     */
    public static void forgetEarlierApplication() {
        try {
            Field instance = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The running stand-in server's state, back at its seed. */
    public static State server() {
        State state = StandInServer.start(new File(".")).state();
        state.reload();
        return state;
    }

    public static void prefs(Object... keysAndValues) {
        android.content.SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            if (value instanceof Boolean) editor.putBoolean((String) keysAndValues[i], (Boolean) value);
            else if (value instanceof Integer) editor.putInt((String) keysAndValues[i], (Integer) value);
            else editor.putString((String) keysAndValues[i], (String) value);
        }
        editor.commit();
    }

    public static String pref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, "");
    }

    /** Runs the main looper (and its clock) until the condition holds: the server's answers come from other threads. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** The sign-in form as Commons.get_login_form_params opens it. */
    public static Intent loginForm() {
        return new Intent(RuntimeEnvironment.getApplication(), Activity_LoginForm.class)
                .putExtra("app_theme", 1).putExtra("app_version", "3.5.0").putExtra("app_prefix", "mda");
    }
}
