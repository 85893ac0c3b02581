package com.lib.logger;

import android.content.Context;
import android.os.Build;

/**
 * Writes an uncaught exception to the log file, then hands it on to the handler that was
 * installed before, so the app still stops as usual.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final String packageName;
    private final Thread.UncaughtExceptionHandler previous;

    private ExceptionHandler(Context context, Thread.UncaughtExceptionHandler previous) {
        this.packageName = context.getPackageName();
        this.previous = previous;
    }

    public static ExceptionHandler inContext(Context context) {
        return new ExceptionHandler(context, Thread.getDefaultUncaughtExceptionHandler());
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        Logger.e("ExceptionHandler", "Crash of " + packageName + " in thread " + thread.getName()
                + " on Android " + Build.VERSION.RELEASE + ", " + Build.MODEL, error, true);
        if (previous != null) previous.uncaughtException(thread, error);
    }
}
