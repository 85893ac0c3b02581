package com.app.lgtlogin;

import android.os.Looper;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowPausedLooper;

import java.util.Map;

/**
 * Before each test's application is set up (Robolectric finds this through META-INF/services):
 * waits, up to five seconds, until no thread runs the app's code any more (the server answers that
 * the test before it left in flight), then drops what that work posted to the main looper, which
 * would otherwise run in this test's set-up against the earlier test's screens.
 */
public class EarlierTestsWork implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        long end = System.currentTimeMillis() + 5000;
        while (appCodeRuns() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        if (Looper.getMainLooper() != null) ShadowPausedLooper.resetLoopers();
    }

    private static boolean appCodeRuns() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
            if (thread.getKey() != Thread.currentThread())
                for (StackTraceElement frame : thread.getValue())
                    if (frame.getClassName().matches("com\\.(app|lib|lorvito)\\..*")) return true;
        return false;
    }
}
