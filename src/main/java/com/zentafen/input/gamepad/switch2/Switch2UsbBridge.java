/*
 * Connects to a USB game controller and turns its input reports into JSON batches for a consumer
 * on another thread. A background thread checks the session's device once a second, asks for USB
 * permission when it is missing, and otherwise runs a blocking device session. The session claims
 * a bulk and a HID interface, reads calibration, sends the handshake commands, then queues
 * Base64-encoded 64-byte reports. drain() empties that queue into JSON. The connection is guarded
 * by lock, while the queue, calibration and the disconnect and overflow flags are guarded by the
 * reports monitor.
 */
package com.zentafen.input.gamepad.switch2;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;

import com.zentafen.input.InputDeviceMonitor;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Switch2UsbBridge {
    private final Activity activity;
    private final UsbManager usbManager;
    private final InputDeviceMonitor deviceMonitor;
    private final InputDeviceMonitor.UsbSession usbSession;
    private final String permissionAction;
    private final Thread pollThread;
    /**
     * Guards swapping and closing of connection, so closeConnection and releaseConnection never
     * close the same connection twice.
     */
    private final Object lock = new Object();
    /**
     * Pending Base64 reports, capped at 128; its monitor also guards calibration,
     * disconnectReported and reportsOverflowed.
     */
    private final ArrayDeque<String> reports = new ArrayDeque<>();
    private volatile UsbDeviceConnection connection;
    /**
     * permissionRequested keeps the poll loop from asking again while a request is pending or has
     * been answered.
     */
    private volatile boolean running = true, suspended, permissionRequested;
    private volatile String status = "scanning";
    private String calibration = "";
    private boolean receiverRegistered;
    private boolean disconnectReported, reportsOverflowed;

    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only updates status; the poll loop sees a grant through hasPermission on its next
            // pass.
            if (running && isAttached() && permissionAction.equals(intent.getAction())) {
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                status = granted ? "permission granted" : "permission denied; reconnect USB to retry";
            }
        }
    };

    public Switch2UsbBridge(Activity activity, InputDeviceMonitor deviceMonitor, String identity) {
        this.activity = activity;
        this.deviceMonitor = deviceMonitor;
        usbSession = deviceMonitor.acquireUsbSession(identity);
        if (usbSession == null) throw new IllegalStateException("Qualified USB session unavailable: " + identity);
        usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        // The random suffix makes the action unique per bridge, so permission broadcasts meant for
        // another instance do not match this receiver.
        permissionAction = activity.getPackageName() + ".SWITCH2_USB_PERMISSION." + UUID.randomUUID();

        // The thread is created before registration but started last, so a failure before that
        // point leaves no thread running.
        pollThread = new Thread(this::pollDevices, "Switch2Usb");

        try {
            IntentFilter filter = new IntentFilter(permissionAction);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                activity.registerReceiver(permissionReceiver, filter);
            }
            receiverRegistered = true;
            this.usbSession.setDisconnectListener(this::onUsbDetached);
            pollThread.start();
        } catch (RuntimeException error) {
            running = false;
            // Undoes partial setup in reverse order so a failed constructor holds neither the
            // receiver nor the USB session.
            if (receiverRegistered) activity.unregisterReceiver(permissionReceiver);
            deviceMonitor.releaseUsbSession(this.usbSession);
            throw error;
        }
    }

    private boolean isAttached() {
        return usbSession.getDevice() != null;
    }

    /**
     * Comparing against connection makes a session stop as soon as its connection is closed or
     * replaced from another thread.
     */
    private boolean isConnectionActive(UsbDeviceConnection active) {
        return running && !suspended && isAttached() && connection == active;
    }

    private void closeConnection() {
        UsbDeviceConnection active;
        synchronized (lock) {
            active = connection;
            connection = null;
            // Closing inside the lock means a concurrent releaseConnection sees null and skips its
            // own close.
            if (active != null) active.close();
        }
    }

    /**
     * Closes only if active is still the current connection; if closeConnection already took it,
     * this does nothing.
     */
    private void releaseConnection(UsbDeviceConnection active) {
        synchronized (lock) {
            if (connection != active) return;
            connection = null;
            active.close();
        }
    }

    /**
     * Returns the first endpoint matching both type and direction, or null if the interface has
     * none.
     */
    private static UsbEndpoint findEndpoint(UsbInterface iface, int type, int direction) {
        for (int i = 0; i < iface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = iface.getEndpoint(i);
            if (endpoint.getType() == type && endpoint.getDirection() == direction) return endpoint;
        }
        return null;
    }

    /**
     * Runs from the session's disconnect listener; closing the connection makes the streaming
     * loop's checks fail so runDeviceSession exits.
     */
    private void onUsbDetached() {
        status = "USB detached: " + usbSession.getIdentity();
        closeConnection();
        synchronized (reports) {
            reports.clear();
            disconnectReported = true;
        }
    }

    // Reads two 9-byte calibration blocks over the bulk endpoints.
    private String readCalibration(UsbDeviceConnection active, UsbEndpoint output, UsbEndpoint input) {
        byte[] calibration = new byte[18];
        // Block 0 fills calibration bytes 0 to 8 and block 1 fills bytes 9 to 17.
        for (int block = 0; block < 2; ++block) {
            if (!isConnectionActive(active)) return "";
            byte[] request = Switch2Commands.toBytes(new int[]{2, 145, 0, 1, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
            request[12] = (byte) ((block == 0) ? 0x80 : 0xC0);
            request[13] = 0x30;
            request[14] = 0x01;
            // A short or failed write gives up on calibration with an empty string, and the
            // session continues without it.
            if (active.bulkTransfer(output, request, request.length, 500) != request.length) return "";

            byte[] reply = new byte[80];
            int got = 0;
            while (got < reply.length) {
                if (!isConnectionActive(active)) return "";
                byte[] part = new byte[64];
                // The length is capped by what is left in reply: after a first 64-byte read, the
                // second asks for min(64, 16) = 16 bytes.
                int count = active.bulkTransfer(input, part, Math.min(part.length, reply.length - got), 250);
                if (count <= 0) break;
                System.arraycopy(part, 0, reply, got, count);
                got += count;
            }
            // Needs at least 65 bytes and a first byte of 0x2; each block then copies 9 bytes from
            // reply offset 56.
            if (got < 64 + 1 || reply[0] != 0x2) return "";
            System.arraycopy(reply, 16 + 40, calibration, block * 9, 9);
        }
        return Base64.encodeToString(calibration, Base64.NO_WRAP);
    }

    private void runDeviceSession(UsbDevice device) {
        UsbInterface bulk = null, hid = null;
        // The bulk interface must have id 1 and both a bulk OUT and a bulk IN endpoint; the HID
        // interface needs an interrupt IN endpoint.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface iface = device.getInterface(i);
            // A later matching interface replaces an earlier one.
            if (iface.getId() == 1 && findEndpoint(iface, UsbConstants.USB_ENDPOINT_XFER_BULK, UsbConstants.USB_DIR_OUT) != null
                    && findEndpoint(iface, UsbConstants.USB_ENDPOINT_XFER_BULK, UsbConstants.USB_DIR_IN) != null) bulk = iface;
            if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_HID
                    && findEndpoint(iface, UsbConstants.USB_ENDPOINT_XFER_INT, UsbConstants.USB_DIR_IN) != null) hid = iface;
        }
        if (bulk == null || hid == null) {
            status = "missing bulk/HID interfaces";
            return;
        }

        UsbDeviceConnection active = usbManager.openDevice(device);
        if (active == null) {
            status = "openDevice failed";
            return;
        }
        // The connection is published under the lock so that detach, suspend or dispose on another
        // thread can close it. The check that follows catches a suspend or detach that happened
        // before publication.
        synchronized (lock) { connection = active; }
        try {
            if (!isConnectionActive(active)) return;
            if (!active.claimInterface(bulk, true) || !active.claimInterface(hid, true)) {
                status = "claimInterface failed";
                return;
            }
            UsbEndpoint bulkWrite = findEndpoint(bulk, UsbConstants.USB_ENDPOINT_XFER_BULK, UsbConstants.USB_DIR_OUT);
            UsbEndpoint bulkRead = findEndpoint(bulk, UsbConstants.USB_ENDPOINT_XFER_BULK, UsbConstants.USB_DIR_IN);
            // captured may be empty if reading failed; it is published only once the first report
            // is queued.
            String captured = readCalibration(active, bulkWrite, bulkRead);
            status = "initializing";
            for (int[] command : Switch2Commands.commands) {
                if (!isConnectionActive(active)) return;
                byte[] bytes = Switch2Commands.toBytes(command);
                if (active.bulkTransfer(bulkWrite, bytes, bytes.length, 500) != bytes.length) {
                    status = "handshake write failed command=" + command[0];
                    return;
                }
                // Each command's reply is read into a scratch buffer and discarded, so replies do
                // not pile up before the next write.
                active.bulkTransfer(bulkRead, new byte[64], 64, 500);
            }

            UsbEndpoint reportEndpoint = findEndpoint(hid, UsbConstants.USB_ENDPOINT_XFER_INT, UsbConstants.USB_DIR_IN);
            // At least 64 bytes, because a valid report is exactly 64 bytes even when the endpoint
            // reports a smaller packet size.
            byte[] report = new byte[Math.max(64, reportEndpoint.getMaxPacketSize())];
            ByteBuffer buffer = ByteBuffer.allocate(report.length);
            UsbRequest request = new UsbRequest();
            // Throwing here reaches pollDevices' generic catch, which records the error in status
            // and closes the connection.
            if (!request.initialize(active, reportEndpoint)) throw new IllegalStateException("UsbRequest initialize failed");
            long lastExpectedReportAt = SystemClock.elapsedRealtime();
            try {
                while (isConnectionActive(active)) {
                    buffer.clear();
                    if (!request.queue(buffer, buffer.capacity())) return;
                    UsbRequest completed;
                    try {
                        // On API 26 and later the wait gives up after 2000 ms with
                        // TimeoutException; older versions block with no timeout.
                        completed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                ? active.requestWait(2000)
                                : active.requestWait();
                    } catch (TimeoutException error) {
                        request.cancel();
                        status = "HID read timed out; reconnecting";
                        return;
                    }
                    // Any other completion, including null from a failed wait, ends the session,
                    // and the poll loop retries a second later.
                    if (completed != request) return;
                    // After completion the buffer position equals the number of bytes received, so
                    // flip and get copy exactly that many.
                    int count = buffer.position();
                    buffer.flip();
                    buffer.get(report, 0, count);
                    // Only 64-byte reports whose first byte is 5 or 9 are queued; others are
                    // dropped.
                    boolean expectedReport = count == 64 && (report[0] == 5 || report[0] == 9);
                    if (!expectedReport) {
                        long now = SystemClock.elapsedRealtime();
                        // If 2000 ms pass since the last valid report, the session ends so the
                        // device is reopened and re-initialized.
                        if (now - lastExpectedReportAt > 2000) {
                            status = "no valid HID reports; reconnecting";
                            return;
                        }
                        continue;
                    }
                    lastExpectedReportAt = SystemClock.elapsedRealtime();
                    String encoded = Base64.encodeToString(report, 0, count, Base64.NO_WRAP);
                    synchronized (reports) {
                        // Rechecked under the monitor so that no report is queued after a detach
                        // or suspend has cleared the queue.
                        if (!isConnectionActive(active)) return;
                        // When the queue is full it is emptied rather than trimmed, and the
                        // consumer then sees "overflow" followed by the newer reports.
                        if (reports.size() >= 128) {
                            reports.clear();
                            reportsOverflowed = true;
                        }
                        calibration = captured;
                        reports.addLast(encoded);
                    }
                    status = "streaming report=" + report[0] + " bytes=" + count;
                }
            } finally {
                request.close();
            }
        } finally {
            // Runs on every exit, including errors. It marks a disconnect so the consumer learns
            // that the stream broke, even when the session never streamed.
            releaseConnection(active);
            synchronized (reports) {
                reports.clear();
                disconnectReported = true;
            }
        }
    }

    private void requestPermission(UsbDevice device) {
        activity.runOnUiThread(() -> {
            // Rechecked on the UI thread because state may change after posting. Clearing the flag
            // lets the poll loop ask again later.
            if (!running || suspended || !isAttached()) {
                permissionRequested = false;
                return;
            }
            try {
                Intent permissionIntent = new Intent(permissionAction)
                        .setPackage(activity.getPackageName());
                // FLAG_MUTABLE is needed on API 31 and later so the system can add
                // EXTRA_PERMISSION_GRANTED to the broadcast.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
                PendingIntent permission = PendingIntent.getBroadcast(
                        activity, 28782, permissionIntent, flags);
                status = "requesting USB permission";
                usbManager.requestPermission(device, permission);
            } catch (Exception ignored) {
            }
        });
    }

    private void pollDevices() {
        while (running) {
            try {
                UsbDevice device = usbSession.getDevice();
                // runDeviceSession blocks for the whole stream; when it returns, the loop sleeps a
                // second and then tries again.
                if (!suspended && device != null && usbManager != null) {
                    if (usbManager.hasPermission(device)) runDeviceSession(device);
                    else if (!permissionRequested) {
                        permissionRequested = true;
                        requestPermission(device);
                    }
                }
                Thread.sleep(1000);
            } catch (InterruptedException error) {
                // dispose interrupts to end the loop; any other interrupt only cuts the sleep
                // short.
                if (!running) return;
            } catch (Exception error) {
                status = "USB error: " + error.getClass().getSimpleName() + ": " + error.getMessage();
                closeConnection();
                // SystemClock.sleep ignores interrupts, so an error backs off a full second before
                // running is checked again.
                SystemClock.sleep(1000);
            }
        }
    }

    /**
     * Synchronized, and returns early once stopped, so a second call does nothing. Suspending
     * first closes the connection, which unblocks a session waiting on a transfer.
     */
    public synchronized void dispose() {
        if (!running) return;
        running = false;
        setSuspended(true);
        pollThread.interrupt();
        try {
            if (receiverRegistered) activity.unregisterReceiver(permissionReceiver);
        } finally {
            receiverRegistered = false;
            deviceMonitor.releaseUsbSession(usbSession);
        }
    }

    public String drain() {
        synchronized (reports) {
            try {
                // Returns null only when there are no reports and no pending marker, so callers
                // can tell an empty poll from a batch.
                if (reports.isEmpty() && !disconnectReported && !reportsOverflowed) return null;
                JSONArray items = new JSONArray();
                // Markers come first, then reports oldest first; after an overflow with reports A
                // and B queued, items is ["overflow","A","B"].
                if (disconnectReported) {
                    items.put("disconnected");
                    disconnectReported = false;
                }
                if (reportsOverflowed) {
                    items.put("overflow");
                    reportsOverflowed = false;
                }
                while (!reports.isEmpty()) {
                    items.put(reports.removeFirst());
                }
                JSONObject result = new JSONObject();
                result.put("items", items);
                // calibration holds the value from the latest session that queued a report, or ""
                // if none has.
                result.put("calibration", calibration);
                String json = result.toString();
                if (json == null) throw new IllegalStateException("Unable to serialize report batch");
                return json;
            } catch (Exception error) {
                reports.clear();
                disconnectReported = false;
                reportsOverflowed = false;
                status = "report serialization failed";
                return "{\"items\":[\"overflow\"]}";
            }
        }
    }

    public String getStatus() {
        return status;
    }

    /**
     * Suspending closes the connection and drops queued reports. Resuming only clears the flag,
     * and the poll loop reopens the device on its next pass.
     */
    public void setSuspended(boolean value) {
        suspended = value;
        if (value) {
            closeConnection();
            synchronized (reports) {
                reports.clear();
                reportsOverflowed = false;
            }
        }
    }
}
