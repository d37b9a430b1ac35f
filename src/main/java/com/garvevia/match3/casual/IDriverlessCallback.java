/*
 * Callback contract for session start, session end (given millsec), background and foreground
 * transitions.
 */
package com.garvevia.match3.casual;

public interface IDriverlessCallback {
    void OnSessionStart();
    void OnSessionEnd(long millsec);
    void OnToBackground();
    void OnToForeground();
}
