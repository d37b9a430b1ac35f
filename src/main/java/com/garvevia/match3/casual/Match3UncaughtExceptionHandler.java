package com.garvevia.match3.casual;

import android.util.Log;

/**
 * Logs an uncaught exception, then hands it on to the handler that was the default before.
 */
public class Match3UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "Match3Crash";
    private Thread.UncaughtExceptionHandler m_defaultHandler = null;

    public void register() {
        m_defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e(TAG, "uncaught exception in thread " + thread.getName(), ex);
        if (m_defaultHandler != null) {
            m_defaultHandler.uncaughtException(thread, ex);
        }
    }
}
