/*
 * Two manual runs that print what happens instead of asserting. app installs a logging session
 * callback, sets up MainActivity, logs the process and current activity, and sends a connectivity
 * broadcast. It then tears the activity down, so the log shows the full session. inputPlugin plugs
 * in a pad and its USB side, builds the monitor and then a bridge on the first USB session. It
 * feeds one report and prints the snapshot, the drained output and the status.
 */
package com.garvevia.match3.casual;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Log;

import com.zentafen.input.InputDeviceMonitor;
import com.zentafen.input.TestDevices;
import com.zentafen.input.gamepad.switch2.Switch2UsbBridge;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric, Android's stand-in here, and plays the host's part; the game's
 * part is one session callback that logs each call (app), or the input plug-in's example (inputPlugin).
 * Run by the README's commands, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Before
    public void logToStdout() {
        // Robolectric's log goes to stdout, so the Log.i lines show in the run's output.
        ShadowLog.stream = System.out;
    }

    @Test
    public void app() {
        // The callback is configured before buildActivity, so it is in place when the activity
        // first starts.
        Match3Application.getInstance().ConfigApplicationCallback(new IDriverlessCallback() {
            public void OnSessionStart() { Log.i("Game", "OnSessionStart"); }
            public void OnSessionEnd(long millsec) { Log.i("Game", "OnSessionEnd " + millsec + " ms"); }
            public void OnToBackground() { Log.i("Game", "OnToBackground"); }
            public void OnToForeground() { Log.i("Game", "OnToForeground"); }
        });
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Log.i("Host", "process " + Match3Application.getProcess() + ", current activity "
                + Match3Application.getInstance().getCurrentActivity());
        main.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcasts are delivered on the main looper; idling it runs the receiver before
        // teardown.
        shadowOf(Looper.getMainLooper()).idle();
        main.pause().stop().destroy();
    }

    @Test
    public void inputPlugin() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TestDevices.addPad(7);
        TestDevices.addUsbPad("/dev/bus/usb/001/002");

        InputDeviceMonitor monitor = new InputDeviceMonitor(main.get(), () -> Log.i("Game", "devices changed"));
        // The monitor reports itself ready only after the main looper runs, so the snapshot is
        // read after idling.
        shadowOf(Looper.getMainLooper()).idle();
        String snapshot = monitor.getSnapshot();
        System.out.println("snapshot: " + new JSONObject(snapshot).toString(2));

        // Takes the first USB session's identity; this throws if no session is listed.
        String identity = new JSONObject(snapshot).getJSONArray("usbSessions").getJSONObject(0).getString("identity");
        Switch2UsbBridge bridge = new Switch2UsbBridge(main.get(), monitor, identity);
        // A 64-byte report with id 5 in byte 0 and 0x11 in byte 1. Switch2UsbBridgeTest shows that
        // id 5 is passed on by the bridge.
        byte[] report = new byte[64];
        report[0] = 5;
        report[1] = 0x11;
        // Waits until the bridge's HID read is live, so that the report is not written before
        // anyone reads it.
        shadowOf(TestDevices.streamingConnection(bridge)).writeIncomingData(report);
        System.out.println("drain: " + TestDevices.awaitDrain(bridge));
        System.out.println("status: " + bridge.getStatus());
        // The bridge is disposed first, giving its USB session back while the monitor still
        // exists.
        bridge.dispose();
        monitor.dispose();
        main.pause().stop().destroy();
    }
}
