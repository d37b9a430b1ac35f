/*
 * Lifecycle listener that reports each activity start and stop to a session content provider and
 * tracks the resumed activity on the application singleton. Start and stop go through
 * ContentProviderUtils.call with a method name and null arguments. Resume sets the current
 * activity and pause clears it, so between one activity's pause and the next one's resume it is
 * null.
 */
package com.garvevia.match3.casual.session;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.garvevia.match3.casual.Match3Application;

public class SessionLifecycle implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    /**
     * Runs once per started activity, so two started activities produce two start messages.
     */
    @Override
    public void onActivityStarted(Activity activity) {
        // send message to content provider
        ContentProviderUtils.call(activity.getApplicationContext(), SessionProvider.createSessionContentUri(),
                "METHOD_ON_ACTIVITY_START", null, null);
    }

    @Override
    public void onActivityResumed(Activity activity) {

        Match3Application.getInstance().setCurrentActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {

        // Cleared on pause so the singleton does not keep pointing at an activity that has left
        // the foreground.
        Match3Application.getInstance().setCurrentActivity(null);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Each stop pairs with an earlier start message for the same activity.
        ContentProviderUtils.call(activity.getApplicationContext(), SessionProvider.createSessionContentUri(),
                "METHOD_ON_ACTIVITY_STOP", null, null);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
