/*
 * Keeps one process-wide count of started activities and turns its 0→1 and 1→0 edges into callback
 * calls, timing each session in between. The callback may be null, and then counting still goes on
 * without any calls.
 */
package com.garvevia.match3.casual.session;

import android.os.SystemClock;

import com.garvevia.match3.casual.IDriverlessCallback;

/**
 * Counts started activities: a session runs while at least one is started.
 */
public class SessionManager {
    private static final SessionManager instance = new SessionManager();

    private IDriverlessCallback callback = null;
    private int startedActivities = 0;
    private long sessionStartedAt = 0;

    public static SessionManager getInstance() {
        return instance;
    }

    public synchronized void InitSessionCallback(IDriverlessCallback cb) {
        callback = cb;
    }

    synchronized void onActivityStart() {
        // Only the first start opens a session: with two activities the count goes 1, then 2, and
        // the second call returns here.
        if (++startedActivities != 1) return;
        sessionStartedAt = SystemClock.elapsedRealtime();
        if (callback != null) {
            callback.OnSessionStart();
            callback.OnToForeground();
        }
    }

    synchronized void onActivityStop() {
        if (--startedActivities != 0) return;
        if (callback != null) {
            callback.OnToBackground();
            // elapsedRealtime counts deep sleep and ignores wall-clock changes, so the duration
            // stays non-negative across clock changes.
            callback.OnSessionEnd(SystemClock.elapsedRealtime() - sessionStartedAt);
        }
    }
}
