/*
 * Tracks the physical input devices and attached USB devices on an Android system, publishes them
 * as a JSON snapshot, and lets a caller claim a USB device that pairs unambiguously with one
 * gamepad input device. Construction posts startup to the main looper. Startup registers an
 * InputManager listener and a USB attach/detach receiver, then runs a full rescan that clears the
 * loading flag. Each input callback or USB broadcast updates the shared maps under the monitor
 * lock, recomputes which sessions qualify, then bumps the version and notifies the listener.
 * Callers read getSnapshot, acquire a session by identity and later release it. dispose, or the
 * first runtime failure caught by reportError, tears everything down.
 */
package com.zentafen.input;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.input.InputManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class InputDeviceMonitor implements InputManager.InputDeviceListener {
    /**
     * Called after every state change, on the thread that made it. Every caller of
     * notifyDevicesChanged holds this monitor's lock, so an implementation that blocks on another
     * thread also calling into the monitor can deadlock.
     */
    public interface Listener {
        void onDevicesChanged();
    }

    /**
     * hasGamepadButtons treats a device as having gamepad buttons if it reports at least one of
     * these key codes.
     */
    private static final int[] gamepadButtonKeyCodes = {
            KeyEvent.KEYCODE_BUTTON_A,
            KeyEvent.KEYCODE_BUTTON_B,
            KeyEvent.KEYCODE_BUTTON_C,
            KeyEvent.KEYCODE_BUTTON_X,
            KeyEvent.KEYCODE_BUTTON_Y,
            KeyEvent.KEYCODE_BUTTON_Z,
            KeyEvent.KEYCODE_BUTTON_L1,
            KeyEvent.KEYCODE_BUTTON_R1,
            KeyEvent.KEYCODE_BUTTON_L2,
            KeyEvent.KEYCODE_BUTTON_R2,
            KeyEvent.KEYCODE_BUTTON_THUMBL,
            KeyEvent.KEYCODE_BUTTON_THUMBR,
            KeyEvent.KEYCODE_BUTTON_START,
            KeyEvent.KEYCODE_BUTTON_SELECT,
            KeyEvent.KEYCODE_BUTTON_MODE,
            KeyEvent.KEYCODE_BUTTON_1,
            KeyEvent.KEYCODE_BUTTON_2,
            KeyEvent.KEYCODE_BUTTON_3,
            KeyEvent.KEYCODE_BUTTON_4,
            KeyEvent.KEYCODE_BUTTON_5,
            KeyEvent.KEYCODE_BUTTON_6,
            KeyEvent.KEYCODE_BUTTON_7,
            KeyEvent.KEYCODE_BUTTON_8,
            KeyEvent.KEYCODE_BUTTON_9,
            KeyEvent.KEYCODE_BUTTON_10,
            KeyEvent.KEYCODE_BUTTON_11,
            KeyEvent.KEYCODE_BUTTON_12,
            KeyEvent.KEYCODE_BUTTON_13,
            KeyEvent.KEYCODE_BUTTON_14,
            KeyEvent.KEYCODE_BUTTON_15,
            KeyEvent.KEYCODE_BUTTON_16
    };

    /**
     * One session exists per USB device name while that device is attached. qualified, owned and
     * inputDeviceKey are read and written only under the outer monitor's lock. connected and
     * disconnectListener are volatile because getDevice and setDisconnectListener may be called
     * from other threads.
     */
    public final class UsbSession {
        private final UsbDevice device;
        private final String identity;
        private volatile boolean connected = true;
        private boolean qualified;
        private boolean owned;
        /**
         * The "id:session" key of the gamepad input device this session was matched to. disconnect
         * adds it to detachedDeviceKeys, so that input device is flagged usbDetached and no longer
         * counts as a match.
         */
        private String inputDeviceKey;
        private volatile Runnable disconnectListener;

        private UsbSession(UsbDevice device) {
            this.device = device;
            // The serial is shared across the monitor and only grows. A device that is re-attached
            // under the same name therefore gets a new identity, so an identity held from an
            // earlier attach can never acquire the new session; for example, name N with serial 3
            // gives "usb:N:3".
            this.identity = "usb:" + device.getDeviceName() + ":" + (++usbSessionSerial);
        }

        public UsbDevice getDevice() {
            // Returns null once the session is disconnected, after dispose, and while a rescan is
            // pending (initial load or refresh), even for a session the caller owns.
            return !connected || disposed || loading ? null : device;
        }

        public String getIdentity() {
            return identity;
        }

        /**
         * If the session is already disconnected, the listener runs at once on the calling thread,
         * so a caller that registers late still gets the callback.
         */
        public void setDisconnectListener(Runnable disconnectListener) {
            this.disconnectListener = disconnectListener;
            if (!connected && disconnectListener != null) {
                disconnectListener.run();
            }
        }

        /**
         * Runs under the monitor lock from dispose, onUsbDetached and syncUsbSessions. The
         * listener therefore runs synchronously while that lock is held.
         */
        private void disconnect() {
            connected = false;
            if (inputDeviceKey != null) {
                detachedDeviceKeys.add(inputDeviceKey);
            }
            Runnable disconnectListener = this.disconnectListener;
            if (disconnectListener != null) {
                disconnectListener.run();
            }
        }

        private JSONObject toJson() throws JSONException {
            JSONArray interfaces = new JSONArray();
            for (int index = 0; index < device.getInterfaceCount(); index++) {
                UsbInterface iface = device.getInterface(index);
                interfaces.put(new JSONObject()
                        .put("id", iface.getId())
                        .put("class", iface.getInterfaceClass())
                        .put("subclass", iface.getInterfaceSubclass())
                        .put("protocol", iface.getInterfaceProtocol()));
            }
            return new JSONObject()
                    .put("identity", identity)
                    .put("address", device.getDeviceName())
                    .put("vendorId", device.getVendorId())
                    .put("productId", device.getProductId())
                    .put("qualified", qualified)
                    .put("owned", owned)
                    .put("interfaces", interfaces);
        }
    }

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final InputManager inputManager;
    private final UsbManager usbManager;
    private final Listener listener;
    /**
     * Keyed by input device id. TreeMap keeps snapshot order stable by ascending id.
     */
    private final TreeMap<Integer, JSONObject> inputDevices = new TreeMap<>();
    /**
     * Keyed by USB device name, the same key UsbManager.getDeviceList and detach broadcasts use.
     */
    private final TreeMap<String, UsbSession> usbSessionMap = new TreeMap<>();
    /**
     * "id:session" keys of input devices whose paired USB device went away. pruneDetachedKeys
     * keeps only keys still present in inputDevices.
     */
    private final Set<String> detachedDeviceKeys = new HashSet<>();
    /**
     * True until the first rescan finishes, again from refresh until its rescan runs, and after
     * dispose. While it is true, snapshots list nothing and acquireUsbSession refuses.
     */
    private volatile boolean loading = true;
    private boolean inputListenerRegistered;
    private boolean usbReceiverRegistered;
    private volatile boolean disposed;
    private int version;
    /**
     * Source of session numbers, so an input device that is re-described gets a new "id:session"
     * key. Stale detached flags then stop applying to it.
     */
    private int sessionCounter;
    private int usbSessionSerial;
    private String lastError;

    /**
     * An attach event triggers a full resync of UsbManager's device list rather than adding just
     * the one device, so the attach and detach handlers need nothing from the intent but the
     * detached device's name.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device == null) {
                    return;
                }
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                    onUsbDetached(device.getDeviceName());
                } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                    onUsbAttached();
                }
            } catch (RuntimeException exception) {
                reportError(exception);
            }
        }
    };

    /**
     * usbManager may be null; USB tracking is then skipped. Startup runs later on the main thread,
     * so snapshots report ready=false until it completes.
     */
    public InputDeviceMonitor(Context context, Listener listener) {
        this.appContext = context.getApplicationContext();
        this.inputManager = (InputManager) appContext.getSystemService(Context.INPUT_SERVICE);
        this.usbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
        this.listener = listener;
        if (inputManager == null) {
            throw new IllegalStateException("InputManager unavailable");
        }
        mainHandler.post(this::startMonitoring);
    }

    private void startMonitoring() {
        if (disposed) {
            return;
        }
        try {
            registerListeners();
            rescanDevices();
        } catch (RuntimeException exception) {
            reportError(exception);
        }
    }

    /**
     * Disconnecting every session runs its listener before the maps are cleared. Unregistering is
     * posted to the main thread, where registration happened. If startup has not run yet,
     * startMonitoring sees disposed and registers nothing.
     */
    public synchronized void dispose() {
        if (disposed) {
            return;
        }
        disposed = true;
        for (UsbSession session : usbSessionMap.values()) {
            session.disconnect();
        }
        usbSessionMap.clear();
        inputDevices.clear();
        detachedDeviceKeys.clear();
        loading = true;
        mainHandler.post(() -> {
            if (inputListenerRegistered) {
                inputManager.unregisterInputDeviceListener(InputDeviceMonitor.this);
                inputListenerRegistered = false;
            }
            if (usbReceiverRegistered) {
                appContext.unregisterReceiver(usbReceiver);
                usbReceiverRegistered = false;
            }
        });
    }

    /**
     * Each stored device is copied through a string round trip, so adding usbDetached never
     * mutates the stored description. version and error are included even while loading.
     */
    public synchronized String getSnapshot() {
        try {
            JSONArray devices = new JSONArray();
            JSONArray sessions = new JSONArray();
            if (!loading) {
                for (JSONObject device : inputDevices.values()) {
                    JSONObject copy = new JSONObject(device.toString());
                    String deviceKey = device.optInt("id") + ":" + device.optInt("session");
                    copy.put("usbDetached", detachedDeviceKeys.contains(deviceKey));
                    devices.put(copy);
                }
                for (UsbSession session : usbSessionMap.values()) {
                    sessions.put(session.toJson());
                }
            }
            return new JSONObject()
                    .put("version", version)
                    .put("ready", !loading)
                    .put("devices", devices)
                    .put("usbSessions", sessions)
                    .put("error", lastError)
                    .toString();
        } catch (JSONException exception) {
            throw new IllegalStateException("Cannot serialize input devices", exception);
        }
    }

    @Override
    public synchronized void onInputDeviceAdded(int deviceId) {
        handleInputDevice(deviceId);
    }

    @Override
    public synchronized void onInputDeviceChanged(int deviceId) {
        handleInputDevice(deviceId);
    }

    /**
     * Notifies only if the id was actually tracked, so removals of ignored devices such as virtual
     * ones cause no update.
     */
    @Override
    public synchronized void onInputDeviceRemoved(int deviceId) {
        if (disposed) {
            return;
        }
        if (inputDevices.remove(deviceId) != null) {
            refreshSessionQualification();
            notifyDevicesChanged();
        }
    }

    /**
     * Notifying before the rescan lets readers see ready=false at once; the rescan itself runs
     * later on the main thread.
     */
    public synchronized void refresh() {
        if (disposed) {
            return;
        }
        loading = true;
        notifyDevicesChanged();
        mainHandler.post(this::safeRescanDevices);
    }

    /**
     * Clearing owned matters because owned sessions stay qualified whatever the matching says.
     * Recomputing afterwards may drop qualification and clear inputDeviceKey. The disconnect
     * listener is dropped so the former owner no longer hears of a detach.
     */
    public synchronized void releaseUsbSession(UsbSession candidate) {
        if (candidate == null || !candidate.owned) {
            return;
        }
        candidate.owned = false;
        candidate.disconnectListener = null;
        refreshSessionQualification();
        if (!disposed) {
            notifyDevicesChanged();
        }
    }

    /**
     * Requires an exact identity match, qualified and not owned. A second acquire of the same
     * identity returns null until the first holder releases it.
     */
    public synchronized UsbSession acquireUsbSession(String controllerIdentity) {
        if (disposed || loading) {
            return null;
        }
        for (UsbSession candidate : usbSessionMap.values()) {
            if (candidate.identity.equals(controllerIdentity) && candidate.qualified && !candidate.owned) {
                candidate.owned = true;
                notifyDevicesChanged();
                return candidate;
            }
        }
        return null;
    }

    private void handleInputDevice(int deviceId) {
        try {
            updateDevice(deviceId);
        } catch (RuntimeException exception) {
            reportError(exception);
        }
    }

    /**
     * Every add or change event assigns a fresh session number, even if nothing in the description
     * changed; rescanDevices instead keeps the number when the description is identical.
     */
    private void updateDevice(int deviceId) {
        if (disposed) {
            return;
        }
        InputDevice device = inputManager.getInputDevice(deviceId);
        if (isUsableDevice(device)) {
            inputDevices.put(deviceId, describeDevice(device, ++sessionCounter));
        } else {
            inputDevices.remove(deviceId);
        }
        pruneDetachedKeys();
        refreshSessionQualification();
        notifyDevicesChanged();
    }

    /**
     * Rebuilds the device map from scratch, dropping ids no longer reported. A device keeps its
     * previous session number only if its description is unchanged. Example: id 5 with session 2
     * whose name changed gets session sessionCounter+1, and pruneDetachedKeys then discards the
     * stale "5:2".
     */
    private synchronized void rescanDevices() {
        if (disposed) {
            return;
        }
        TreeMap<Integer, JSONObject> nextDevices = new TreeMap<>();
        for (int deviceId : inputManager.getInputDeviceIds()) {
            InputDevice device = inputManager.getInputDevice(deviceId);
            if (!isUsableDevice(device)) {
                continue;
            }
            JSONObject previous = inputDevices.get(deviceId);
            int sessionId = previous == null ? (++sessionCounter) : previous.optInt("session");
            JSONObject description = describeDevice(device, sessionId);
            // The first description was built with the previous session number, so string equality
            // here means nothing else differs.
            if (previous != null && !description.toString().equals(previous.toString())) {
                description = describeDevice(device, ++sessionCounter);
            }
            nextDevices.put(deviceId, description);
        }
        inputDevices.clear();
        inputDevices.putAll(nextDevices);
        // USB sessions are synced before pruning and qualification so the matching counts current
        // USB devices.
        syncUsbSessions();
        pruneDetachedKeys();
        refreshSessionQualification();
        loading = false;
        notifyDevicesChanged();
    }

    private void safeRescanDevices() {
        try {
            rescanDevices();
        } catch (RuntimeException exception) {
            reportError(exception);
        }
    }

    /**
     * Input callbacks are delivered on mainHandler. From API 33 the receiver is registered as not
     * exported; system USB broadcasts still reach it.
     */
    private void registerListeners() {
        inputManager.registerInputDeviceListener(this, mainHandler);
        inputListenerRegistered = true;
        if (usbManager != null) {
            IntentFilter usbFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.registerReceiver(usbReceiver, usbFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                appContext.registerReceiver(usbReceiver, usbFilter);
            }
            usbReceiverRegistered = true;
        }
    }

    private synchronized void onUsbAttached() {
        if (disposed) {
            return;
        }
        syncUsbSessions();
        refreshSessionQualification();
        notifyDevicesChanged();
    }

    private synchronized void onUsbDetached(String deviceName) {
        if (disposed) {
            return;
        }
        UsbSession removed = usbSessionMap.remove(deviceName);
        if (removed == null) {
            return;
        }
        removed.disconnect();
        refreshSessionQualification();
        notifyDevicesChanged();
    }

    /**
     * A session is dropped and disconnected when its name has vanished or now reports a different
     * vendor or product id. New names get new sessions. Surviving sessions keep their identity,
     * ownership and listener.
     */
    private void syncUsbSessions() {
        if (usbManager == null) {
            return;
        }
        Map<String, UsbDevice> actual = usbManager.getDeviceList();
        for (String deviceName : new ArrayList<>(usbSessionMap.keySet())) {
            UsbSession existing = usbSessionMap.get(deviceName);
            UsbDevice actualDevice = actual.get(deviceName);
            if (actualDevice == null || actualDevice.getVendorId() != existing.device.getVendorId()
                    || actualDevice.getProductId() != existing.device.getProductId()) {
                usbSessionMap.remove(deviceName).disconnect();
            }
        }
        for (UsbDevice device : actual.values()) {
            if (!usbSessionMap.containsKey(device.getDeviceName())) {
                usbSessionMap.put(device.getDeviceName(), new UsbSession(device));
            }
        }
    }

    // A USB session qualifies when exactly one gamepad input device and exactly one USB device share its vendor/product id.
    private void refreshSessionQualification() {
        // Owned sessions stay qualified, and keep their inputDeviceKey even when matching fails.
        // Example: two identical controllers attached give sameModelControllers 2, so neither
        // unowned session qualifies and acquire refuses both.
        for (UsbSession session : usbSessionMap.values()) {
            int matchCount = 0;
            String matchedKey = null;
            for (JSONObject device : inputDevices.values()) {
                String key = device.optInt("id") + ":" + device.optInt("session");
                // Non-gamepad devices, and gamepads already flagged as having lost their USB
                // device, are never counted as matches.
                if (!device.optBoolean("gamepad") || detachedDeviceKeys.contains(key)) {
                    continue;
                }
                if (device.optInt("vendorId") == session.device.getVendorId()
                        && device.optInt("productId") == session.device.getProductId()) {
                    matchCount++;
                    matchedKey = key;
                }
            }
            int sameModelControllers = 0;
            for (UsbSession candidate : usbSessionMap.values()) {
                if (candidate.device.getVendorId() == session.device.getVendorId()
                        && candidate.device.getProductId() == session.device.getProductId()) {
                    sameModelControllers++;
                }
            }
            boolean uniqueInputMatch = matchCount == 1 && sameModelControllers == 1;
            session.qualified = session.owned || uniqueInputMatch;
            if (uniqueInputMatch) {
                session.inputDeviceKey = matchedKey;
            } else if (!session.owned) {
                session.inputDeviceKey = null;
            }
        }
    }

    /**
     * Detached keys for devices that were removed or re-described are dropped, so the set cannot
     * grow without bound.
     */
    private void pruneDetachedKeys() {
        Set<String> activeDeviceKeys = new HashSet<>();
        for (JSONObject device : inputDevices.values()) {
            activeDeviceKeys.add(device.optInt("id") + ":" + device.optInt("session"));
        }
        detachedDeviceKeys.retainAll(activeDeviceKeys);
    }

    /**
     * Virtual devices are always excluded. The enabled check applies only from API 27 (O_MR1),
     * where isEnabled exists; older devices count as enabled.
     */
    private static boolean isUsableDevice(InputDevice device) {
        return device != null && !device.isVirtual() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1 || device.isEnabled());
    }

    /**
     * gamepad needs a gamepad or joystick source, at least one gamepad button, and either external
     * or, below API 29 where isExternal is unavailable, unknown. mouse applies the same external
     * rule. Pointer axes are checked on the joystick source only.
     */
    private static JSONObject describeDevice(InputDevice device, int sessionId) {
        try {
            boolean externalKnown = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
            boolean external = externalKnown && device.isExternal();
            boolean controllerSource = hasSource(device, InputDevice.SOURCE_GAMEPAD)
                    || hasSource(device, InputDevice.SOURCE_JOYSTICK);
            boolean gamepadButtons = hasGamepadButtons(device);
            boolean pointerAxes = hasPointerAxis(device, MotionEvent.AXIS_X) && hasPointerAxis(device, MotionEvent.AXIS_Y);
            boolean physicalOrUnknown = !externalKnown || external;
            return new JSONObject()
                    .put("id", device.getId())
                    .put("session", sessionId)
                    .put("name", device.getName())
                    .put("descriptor", device.getDescriptor())
                    .put("vendorId", device.getVendorId())
                    .put("productId", device.getProductId())
                    .put("sources", device.getSources())
                    .put("gamepad", controllerSource && gamepadButtons && physicalOrUnknown)
                    .put("hasGamepadButtons", gamepadButtons)
                    .put("hasPointerAxes", pointerAxes)
                    .put("pointerAxisX", describeAxisRange(device, MotionEvent.AXIS_X))
                    .put("pointerAxisY", describeAxisRange(device, MotionEvent.AXIS_Y))
                    .put("mouse", hasSource(device, InputDevice.SOURCE_MOUSE) && physicalOrUnknown)
                    .put("keyboard", hasSource(device, InputDevice.SOURCE_KEYBOARD))
                    .put("externalKnown", externalKnown)
                    .put("external", external);
        } catch (JSONException exception) {
            throw new IllegalStateException("Cannot describe input device", exception);
        }
    }

    /**
     * Every bit of the source constant must be present. Source constants include class bits shared
     * with other sources, so testing against the whole mask avoids false matches.
     */
    private static boolean hasSource(InputDevice device, int source) {
        return (device.getSources() & source) == source;
    }

    private static boolean hasGamepadButtons(InputDevice device) {
        boolean[] keys = device.hasKeys(gamepadButtonKeyCodes);
        for (boolean value : keys) {
            if (value) {
                return true;
            }
        }
        return false;
    }

    /**
     * A range whose max does not exceed its min counts as no usable axis.
     */
    private static boolean hasPointerAxis(InputDevice device, int axis) {
        InputDevice.MotionRange range = device.getMotionRange(axis, InputDevice.SOURCE_JOYSTICK);
        return range != null && range.getMax() > range.getMin();
    }

    /**
     * Gives "min..max" from the joystick-source range, or "missing" when the device has none.
     */
    private static String describeAxisRange(InputDevice device, int axis) {
        InputDevice.MotionRange range = device.getMotionRange(axis, InputDevice.SOURCE_JOYSTICK);
        return range == null ? "missing" : range.getMin() + ".." + range.getMax();
    }

    private void notifyDevicesChanged() {
        version++;
        listener.onDevicesChanged();
    }

    /**
     * Only the first error is kept; later ones return early because dispose has run. dispose sets
     * loading back to true, so loading is cleared afterwards. The snapshot then reports ready with
     * empty lists plus the error text, rather than appearing stuck loading.
     */
    private synchronized void reportError(RuntimeException exception) {
        if (disposed) {
            return;
        }
        lastError = exception.getClass().getSimpleName() + ": " + exception.getMessage();
        dispose();
        loading = false;
        notifyDevicesChanged();
    }
}
