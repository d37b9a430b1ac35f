/*
 * Drives InputDeviceMonitor through its JSON snapshot. It checks which devices are listed and with
 * what flags, how the version tracks change notifications, and how refresh, removal and dispose
 * change the lists. It also checks when a USB session qualifies and who may own it. TestDevices
 * supplies the devices. The main looper is idled before most reads, because the monitor reports
 * ready only after that.
 */
package com.zentafen.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.view.InputDevice;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InputDeviceMonitorTest {
    private int heard;
    /**
     * Each test gets a new monitor; the listener counts change notifications so the snapshot's
     * version can be compared with them.
     */
    private final InputDeviceMonitor monitor =
            new InputDeviceMonitor(RuntimeEnvironment.getApplication(), () -> heard++);

    private JSONObject snapshot() throws Exception {
        // Runs pending main-thread work first, so the snapshot reflects the latest change.
        shadowOf(Looper.getMainLooper()).idle();
        return new JSONObject(monitor.getSnapshot());
    }

    @Test
    public void snapshotListsTheUsableDevicesAndFollowsChanges() throws Exception {
        TestDevices.addPad(7);
        TestDevices.addInputDevice(8, "Keyboard", InputDevice.SOURCE_KEYBOARD, false);
        TestDevices.addUsbPad("/dev/bus/usb/001/002");
        // Read without idling: until the main looper runs, the snapshot reports ready as false.
        assertFalse(new JSONObject(monitor.getSnapshot()).getBoolean("ready"));

        JSONObject snapshot = snapshot();
        assertTrue(snapshot.getBoolean("ready"));
        assertTrue(heard > 0);
        assertEquals(heard, snapshot.getInt("version"));
        JSONArray devices = snapshot.getJSONArray("devices");
        // The USB pad is a USB device, not an input device, so only ids 7 and 8 are listed.
        assertEquals(2, devices.length());
        JSONObject pad = devices.getJSONObject(0);
        assertEquals(7, pad.getInt("id"));
        assertTrue(pad.getBoolean("gamepad"));
        assertEquals(TestDevices.VENDOR, pad.getInt("vendorId"));
        assertFalse(pad.getBoolean("usbDetached"));
        JSONObject keyboard = devices.getJSONObject(1);
        assertFalse(keyboard.getBoolean("gamepad"));
        assertTrue(keyboard.getBoolean("keyboard"));
        JSONObject session = snapshot.getJSONArray("usbSessions").getJSONObject(0);
        assertEquals("/dev/bus/usb/001/002", session.getString("address"));
        // One pad and one USB device of the same vendor and product: the session qualifies.
        assertTrue(session.getBoolean("qualified"));
        // Both interfaces of the configuration, the bulk one and the HID one, are reported.
        assertEquals(2, session.getJSONArray("interfaces").length());

        TestDevices.addPad(9);
        // Pad 9 was added without a device-added call, so refresh is what brings it into the list.
        monitor.refresh();
        assertEquals(3, snapshot().getJSONArray("devices").length());
        InputManager inputManager = (InputManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_SERVICE);
        shadowOf(inputManager).removeInputDevice(8);
        // The removal is reported to the monitor by hand, as an input-device listener callback.
        monitor.onInputDeviceRemoved(8);
        assertEquals(2, snapshot().getJSONArray("devices").length());

        monitor.dispose();
        snapshot = snapshot();
        // After dispose both lists are empty.
        assertEquals(0, snapshot.getJSONArray("devices").length());
        assertEquals(0, snapshot.getJSONArray("usbSessions").length());
    }

    @Test
    public void onlyOnePadOfAModelQualifiesAndAnOwnedSessionStays() throws Exception {
        TestDevices.addPad(7);
        TestDevices.addUsbPad("/dev/bus/usb/001/002");
        String identity = snapshot().getJSONArray("usbSessions").getJSONObject(0).getString("identity");

        // The first acquire succeeds; a second one while the session is held returns null.
        InputDeviceMonitor.UsbSession session = monitor.acquireUsbSession(identity);
        assertNotNull(session);
        assertNull("one owner at a time", monitor.acquireUsbSession(identity));

        TestDevices.addPad(9);
        // A second pad of the same model does not take away a session that is already owned: it
        // stays owned and qualified.
        monitor.onInputDeviceAdded(9);
        JSONObject owned = snapshot().getJSONArray("usbSessions").getJSONObject(0);
        assertTrue(owned.getBoolean("owned"));
        assertTrue(owned.getBoolean("qualified"));

        monitor.releaseUsbSession(session);
        // Once the session is released, two pads and one USB device no longer qualify, so it can't
        // be acquired again.
        assertFalse(snapshot().getJSONArray("usbSessions").getJSONObject(0).getBoolean("qualified"));
        assertNull(monitor.acquireUsbSession(identity));
    }

    @Test
    public void twoUsbPadsOfTheSameModelDoNotQualify() throws Exception {
        TestDevices.addPad(7);
        TestDevices.addUsbPad("/dev/bus/usb/001/002");
        // Two USB devices of one model with a single pad: neither session qualifies, and acquire
        // returns null.
        TestDevices.addUsbPad("/dev/bus/usb/001/003");
        JSONArray sessions = snapshot().getJSONArray("usbSessions");
        assertEquals(2, sessions.length());
        assertFalse(sessions.getJSONObject(0).getBoolean("qualified"));
        assertFalse(sessions.getJSONObject(1).getBoolean("qualified"));
        assertNull(monitor.acquireUsbSession(sessions.getJSONObject(0).getString("identity")));
    }
}
