/*
 * Test helpers that add input devices and a USB pad to Robolectric's InputManager and UsbManager.
 * They also poll a running Switch2UsbBridge from the test thread. Every device gets the same
 * vendor and product id, so a pad's input device and its USB device appear as one model. The
 * polling helpers try every 10 ms, up to 500 times (about 5 seconds), and then fail with the
 * bridge's status in the message.
 */
package com.zentafen.input;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.input.InputManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.view.InputDevice;
import android.view.KeyEvent;

import com.zentafen.input.gamepad.switch2.Switch2UsbBridge;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.InputDeviceBuilder;

/** Plugs devices into Robolectric's input and USB managers, as a pad's cable would. */
public final class TestDevices {
    /**
     * The same ids go on every device added here; tests compare a listed device's vendorId with
     * VENDOR.
     */
    public static final int VENDOR = 0x057E;
    public static final int PRODUCT = 0x2069;

    private TestDevices() {
    }

    /** An external input device; a gamepad has the gamepad sources and button A. */
    public static void addInputDevice(int id, String name, int sources, boolean gamepadButtons) {
        InputManager inputManager = (InputManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_SERVICE);
        shadowOf(inputManager).addInputDevice(InputDeviceBuilder.newBuilder().setId(id).setName(name)
                .setVendorId(VENDOR).setProductId(PRODUCT).setExternal(true).setSources(sources).build());
        // Button A is registered only when asked for, so the keyboard added with false has no
        // gamepad key.
        if (gamepadButtons) shadowOf(inputManager).addInputDeviceKeys(id, new int[]{KeyEvent.KEYCODE_BUTTON_A});
    }

    public static void addPad(int id) {
        // Gamepad and joystick sources together, with button A, named "Pad " plus the id.
        addInputDevice(id, "Pad " + id, InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK, true);
    }

    /** The pad's USB side: a bulk interface (id 1, OUT and IN) and a HID interface (interrupt IN). */
    public static UsbDevice addUsbPad(String deviceName) {
        // By the USB standard, bit 7 of an endpoint address gives the direction: 0x01 is OUT and
        // 0x81 is IN. Both are 64-byte bulk endpoints.
        UsbInterface bulk = new UsbInterface(1, 0, "bulk", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        bulk.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbInterface hid = new UsbInterface(0, 0, "hid", UsbConstants.USB_CLASS_HID, 0, 0);
        // Interrupt IN endpoint 0x82 with 64-byte packets and an interval of 4.
        hid.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 4)});
        // Configuration id 1 holds the bulk interface first and the HID interface second.
        UsbConfiguration configuration = new UsbConfiguration(1, "pad", 0, 250);
        configuration.setInterfaces(new UsbInterface[]{bulk, hid});
        UsbDevice device = new UsbDevice.Builder(deviceName, VENDOR, PRODUCT, 0, 0, 0, "maker", "pad", "1.0",
                new UsbConfiguration[]{configuration}, "serial", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "serial";
                    }
                });
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // true grants permission, so the bridge can open the device without asking the user.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** The connection that the bridge opened, once its HID request reads reports. */
    public static UsbDeviceConnection streamingConnection(Switch2UsbBridge bridge) throws Exception {
        // The bridge's private connection field stays null until it has opened the device.
        Field field = Switch2UsbBridge.class.getDeclaredField("connection");
        field.setAccessible(true);
        for (int i = 0; i < 500; i++) {
            UsbDeviceConnection connection = (UsbDeviceConnection) field.get(bridge);
            if (connection != null) {
                try {
                    // An empty write probes whether the HID request is reading. The shadow throws
                    // IllegalStateException until it is, and zero bytes add no report.
                    shadowOf(connection).writeIncomingData(new byte[0]);
                    return connection;
                } catch (IllegalStateException notYetReading) {
                    // the HID request is not initialised yet
                }
            }
            // 500 tries at 10 ms each is about 5 seconds before giving up.
            Thread.sleep(10);
        }
        throw new AssertionError("bridge never streamed: " + bridge.getStatus());
    }

    /** What drain() gives once the bridge's thread has queued something. */
    public static String awaitDrain(Switch2UsbBridge bridge) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            // drain returns null while nothing is queued.
            String drained = bridge.drain();
            if (drained != null) return drained;
            Thread.sleep(10);
        }
        throw new AssertionError("nothing drained: " + bridge.getStatus());
    }
}
