/*
 * Checks the application through MainActivity and OtherActivity. Session callbacks fire only on
 * the first start and the last stop, and the current activity follows resume and pause.
 * Connectivity broadcasts and the other activity's back button become Unity messages. The default
 * crash handler passes exceptions on, and the process has the app's name. Unity messages are read
 * back from the log tag Unity in the form Object.method(argument).
 */
package com.garvevia.match3.casual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class Match3ApplicationTest {
    /**
     * JUnit makes a new test instance for each test, so every test starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();

    private void configureCallback() {
        Match3Application.getInstance().ConfigApplicationCallback(new IDriverlessCallback() {
            public void OnSessionStart() { calls.add("start"); }
            // Records "negative end" instead of failing inside the callback, so a negative
            // duration shows up in the list comparison.
            public void OnSessionEnd(long millsec) { calls.add(millsec >= 0 ? "end" : "negative end"); }
            public void OnToBackground() { calls.add("background"); }
            public void OnToForeground() { calls.add("foreground"); }
        });
    }

    private static String lastUnityMessage() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        // Null when nothing was logged under Unity, otherwise the newest entry, such as
        // "Launch.OnConnectChanged(connected)".
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    @Test
    public void sessionCallbacksAndCurrentActivityFollowTheLauncher() {
        configureCallback();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // setup runs create, start and resume, so by now the first start has given "start" and
        // then "foreground".
        assertEquals(List.of("start", "foreground"), calls);
        assertSame(main.get(), Match3Application.getInstance().getCurrentActivity());

        main.pause();
        // The current activity is cleared on pause, before stop.
        assertNull(Match3Application.getInstance().getCurrentActivity());
        main.stop().destroy();
        // Stopping the only activity gives "background" before "end", the reverse of the start
        // order.
        assertEquals(List.of("start", "foreground", "background", "end"), calls);
    }

    @Test
    public void secondActivityWhileOneRunsCallsNothing() {
        configureCallback();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Cleared so that only calls caused after this point are compared.
        calls.clear();
        ActivityController<OtherActivity> other = Robolectric.buildActivity(OtherActivity.class).setup();
        other.pause().stop().destroy();
        // The count went 1→2→1 and never crossed zero, so nothing fired.
        assertEquals(List.of(), calls);
        main.pause().stop().destroy();
        assertEquals(List.of("background", "end"), calls);
    }

    @Test
    public void connectivityBroadcastReachesTheGame() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A connected Wi-Fi network is expected to map to "connected"; a null active network maps
        // to "none" below.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idles the main looper so that the broadcast is delivered before the check.
        shadowOf(app.getMainLooper()).idle();
        assertEquals("Launch.OnConnectChanged(connected)", lastUnityMessage());

        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(app.getMainLooper()).idle();
        assertEquals("Launch.OnConnectChanged(none)", lastUnityMessage());
        main.pause().stop().destroy();
    }

    @Test
    public void otherActivityBackButtonNotifiesTheGameAndCloses() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        OtherActivity.start(main.get());
        // Robolectric records started intents without launching them; the recorded intent builds
        // OtherActivity so it gets the same extras.
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        ActivityController<OtherActivity> other = Robolectric.buildActivity(OtherActivity.class, started).setup();

        other.get().findViewById(R.id.back_btn).performClick();
        // "aaaaa" is the argument that the back button sends.
        assertEquals("Launch.OnOtherActivityCallback(aaaaa)", lastUnityMessage());
        assertTrue(other.get().isFinishing());
        other.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    @Test
    public void uncaughtExceptionIsHandedOnToTheKeptHandler() throws InterruptedException {
        // Match3Application already installed the handler at startup.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof Match3UncaughtExceptionHandler);
        List<Throwable> handed = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The collecting lambda becomes the default first, so register() keeps it as the handler
        // to pass exceptions to.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handed.add(error));
        try {
            new Match3UncaughtExceptionHandler().register();
            RuntimeException crash = new RuntimeException("crash");
            Thread thread = new Thread(() -> { throw crash; });
            thread.start();
            // The uncaught handler runs on the dying thread before it ends, so join also waits for
            // the handler.
            thread.join();
            assertEquals(List.of(crash), handed);
        } finally {
            // Restores the earlier default so that later tests in the process keep the original
            // chain.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void processIsTheAppsProcess() {
        assertEquals("com.garvevia.match3.casual", Match3Application.getProcess());
    }
}
