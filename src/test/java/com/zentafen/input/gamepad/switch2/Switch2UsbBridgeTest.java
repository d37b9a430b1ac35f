/*
 * Runs a real Switch2UsbBridge against the USB pad plugged in before each test, on Robolectric's
 * USB connection. Tests check the bytes written during the handshake, which reports are passed on,
 * and the status text. They also check detach handling and that dispose gives the session back.
 * ReplyingConnection supplies bulk IN replies so that the calibration bytes can be checked. The
 * bridge is disposed after every test.
 */
package com.zentafen.input.gamepad.switch2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.util.Base64;

import com.zentafen.input.InputDeviceMonitor;
import com.zentafen.input.TestDevices;

import java.nio.ByteBuffer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@RunWith(RobolectricTestRunner.class)
public class Switch2UsbBridgeTest {
    /**
     * A plain Activity is enough as the context for both the monitor and the bridge.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final InputDeviceMonitor monitor = new InputDeviceMonitor(activity, () -> { });
    private UsbDevice usbPad;
    private Switch2UsbBridge bridge;

    private String sessionIdentity() throws Exception {
        return new JSONObject(monitor.getSnapshot()).getJSONArray("usbSessions").getJSONObject(0).getString("identity");
    }

    @Before
    public void plugInPadAndRunBridge() throws Exception {
        TestDevices.addPad(7);
        usbPad = TestDevices.addUsbPad("/dev/bus/usb/001/002");
        // The monitor lists the USB session only after the main looper runs, so it is idled before
        // the identity is read.
        shadowOf(Looper.getMainLooper()).idle();
        bridge = new Switch2UsbBridge(activity, monitor, sessionIdentity());
    }

    @After
    public void disposeBridge() {
        bridge.dispose();
    }

    /**
     * 64 bytes with the report id in byte 0, a marker in byte 1, and zeros elsewhere.
     */
    private static byte[] report(int id, int fill) {
        byte[] report = new byte[64];
        report[0] = (byte) id;
        report[1] = (byte) fill;
        return report;
    }

    private JSONObject drained() throws Exception {
        return new JSONObject(TestDevices.awaitDrain(bridge));
    }

    @Test
    public void streamsValidReportsAfterTheHandshake() throws Exception {
        UsbDeviceConnection connection = TestDevices.streamingConnection(bridge);

        // The shadow's outgoing stream holds every bulk buffer: the calibration request and its two
        // reads (the reply is empty, so only block 0 is asked), then each command and its reply read.
        byte[] calibration = new byte[16 + 64 + 16];
        // Reading exactly 96 bytes, 16 + 64 + 16, keeps the stream aligned for the command bytes
        // that follow.
        shadowOf(connection).readOutgoingData(calibration);
        assertEquals(2, calibration[0]);
        // Each command must appear exactly as toBytes encodes it, followed by its 64-byte reply
        // read, which is skipped here.
        for (int[] command : Switch2Commands.commands) {
            byte[] written = new byte[command.length];
            shadowOf(connection).readOutgoingData(written);
            assertArrayEquals(Switch2Commands.toBytes(command), written);
            shadowOf(connection).readOutgoingData(new byte[64]);
        }

        // Report 7 goes in before report 5, yet only report 5 shows up in items, so id 7 is not
        // passed on.
        shadowOf(connection).writeIncomingData(report(7, 1));
        shadowOf(connection).writeIncomingData(report(5, 2));
        JSONObject drained = drained();
        // Items are Base64 strings without line breaks, one per passed report.
        assertEquals(new JSONArray().put(Base64.encodeToString(report(5, 2), Base64.NO_WRAP)).toString(),
                drained.getJSONArray("items").toString());
        // The default shadow's bulk IN returns no reply, so calibration is the empty string.
        assertEquals("", drained.getString("calibration"));
        assertEquals("streaming report=5 bytes=64", bridge.getStatus());
        // drain empties the queue, so the next call returns null.
        assertNull(bridge.drain());
    }

    @Test
    public void detachReportsDisconnectedAndReleasesThePad() throws Exception {
        UsbDeviceConnection connection = TestDevices.streamingConnection(bridge);
        shadowOf(connection).writeIncomingData(report(9, 1));
        assertEquals(1, drained().getJSONArray("items").length());

        // Detach comes as a broadcast with the USB device as its extra; idling the looper delivers
        // it.
        activity.getApplicationContext().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, usbPad));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("disconnected", drained().getJSONArray("items").getString(0));
        JSONObject snapshot = new JSONObject(monitor.getSnapshot());
        // The pad is still listed as an input device but marked usbDetached, and its USB session
        // is gone.
        assertTrue(snapshot.getJSONArray("devices").getJSONObject(0).getBoolean("usbDetached"));
        assertEquals(0, snapshot.getJSONArray("usbSessions").length());
    }

    @Test
    public void disposeGivesTheSessionBack() throws Exception {
        TestDevices.streamingConnection(bridge);
        bridge.dispose();
        // After dispose, the monitor hands out the same session again.
        assertNotNull(monitor.acquireUsbSession(sessionIdentity()));
    }

    /** The pad's answers on bulk IN, which Robolectric's shadow leaves empty: two calibration replies. */
    @Implements(UsbDeviceConnection.class)
    public static class ReplyingConnection extends ShadowUsbDeviceConnection {
        /**
         * 160 bytes hold two 80-byte reply blocks, read in order by the IN transfers.
         */
        private static final ByteBuffer bulkIn = ByteBuffer.allocate(160);

        static {
            // Each block starts with 2 and holds block * 16 + i at offsets 56 to 64. Block 0 holds
            // 56 to 64; block 1 holds 72 to 80 at offsets 136 to 144.
            for (int block = 0; block < 2; block++) {
                bulkIn.put(block * 80, (byte) 2);
                for (int i = 56; i <= 64; i++) bulkIn.put(block * 80 + i, (byte) (block * 16 + i));
            }
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // OUT transfers still go to the shadow, so the outgoing stream stays readable.
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) return super.bulkTransfer(endpoint, buffer, length, timeout);
            // An IN read takes up to length bytes of what is left; once all 160 bytes are used it
            // returns -1, a failed transfer.
            int count = Math.min(length, bulkIn.remaining());
            bulkIn.get(buffer, 0, count);
            return count > 0 ? count : -1;
        }
    }

    @Test
    @Config(shadows = ReplyingConnection.class)
    public void calibrationIsBytes56To64OfBothReplies() throws Exception {
        // drained() waits until drain returns something, so one valid report is fed in to get the
        // calibration back.
        shadowOf(TestDevices.streamingConnection(bridge)).writeIncomingData(report(5, 1));
        // Nine bytes from block 0 followed by nine from block 1, as the static block filled them.
        byte[] expected = {56, 57, 58, 59, 60, 61, 62, 63, 64, 72, 73, 74, 75, 76, 77, 78, 79, 80};
        assertEquals(Base64.encodeToString(expected, Base64.NO_WRAP), drained().getString("calibration"));
    }
}
