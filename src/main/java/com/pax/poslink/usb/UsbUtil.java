/*
 * Finds attached USB devices that the comm helper's host reports as isPaxDevice, picks an
 * interface and bulk endpoint on them, and runs the USB permission flow through UsbManager.
 * requestUSBPermissionIfNeed links these steps. When the first matching device lacks permission,
 * it registers a one-shot receiver for a custom USB_PERMISSION action, then asks UsbManager for
 * permission with a PendingIntent carrying that same action, so the receiver gets the user's
 * answer. registerAttachDeviceBroadcast watches for the matching device being unplugged. Each
 * lookup runs a new host query, so results reflect the devices attached at call time.
 */
package com.pax.poslink.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.widget.Toast;

import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.impl.PaxGLComm;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.ArrayList;
import java.util.List;

public class UsbUtil {
    /**
     * False both when no matching device is attached and when that device has not been granted
     * access.
     */
    public static boolean hasPermission(Context context) {
        UsbDevice usbDevice = getDevice(context);
        if (usbDevice == null) {
            return false;
        }
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        return usbManager != null && usbManager.hasPermission(usbDevice);
    }


    /**
     * Returns the first bulk-transfer endpoint with the given direction (UsbConstants.USB_DIR_IN
     * or USB_DIR_OUT), or null when none exists.
     */
    public static UsbEndpoint getEndPoint(UsbInterface usbInterface, int direction) {
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint usbEndpoint = usbInterface.getEndpoint(i);
            if (usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                    usbEndpoint.getDirection() == direction) {
                return usbEndpoint;

            }
        }
        return null;
    }

    /**
     * Prefers the first interface of CDC data or communications class; otherwise falls back to
     * interface 0.
     */
    public static UsbInterface getInterface(UsbDevice usbDevice) {
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            UsbInterface usbInterface = usbDevice.getInterface(i);
            if (UsbConstants.USB_CLASS_CDC_DATA == usbInterface.getInterfaceClass() ||
                    UsbConstants.USB_CLASS_COMM == usbInterface.getInterfaceClass()) return usbInterface;
        }
        return usbDevice.getInterface(0);
    }

    /**
     * Returns the first listed entry whose isPaxDevice() is true, or null when the host gives no
     * list or no match.
     */
    public static UsbDevice getDevice(Context context) {
        List<ICommUsbHost.IUsbDeviceInfo> usbDevices = PaxGLComm.getInstance(context).createUsbHost().getPeerDevice();
        if (usbDevices == null) return null;

        // Find a Pax device
        for (ICommUsbHost.IUsbDeviceInfo device : usbDevices) {
            if (device.isPaxDevice()) {
                return device.getDevice();
            }
        }
        return null;
    }

    /**
     * Same search, also requiring the device name to equal deviceName; equals is called on
     * deviceName, so it must not be null.
     */
    public static UsbDevice getDevice(Context context, String deviceName) {
        List<ICommUsbHost.IUsbDeviceInfo> usbDevices = PaxGLComm.getInstance(context).createUsbHost().getPeerDevice();
        if (usbDevices == null) return null;

        // Find a Pax device
        for (ICommUsbHost.IUsbDeviceInfo device : usbDevices) {
            if (device.isPaxDevice() && deviceName.equals(device.getDevice().getDeviceName())) {
                return device.getDevice();
            }
        }

        return null;
    }

    public static List<UsbDevice> getDevices(Context context) {
        List<ICommUsbHost.IUsbDeviceInfo> usbDevices = PaxGLComm.getInstance(context).createUsbHost().getPeerDevice();
        List<UsbDevice> devices = new ArrayList<>();
        // A missing host list gives null, while a list with no matches gives an empty list, so
        // callers must handle both.
        if (usbDevices == null) return null;

        // Find a Pax device
        for (ICommUsbHost.IUsbDeviceInfo device : usbDevices) {
            if (device.isPaxDevice()) {
                devices.add(device.getDevice());
            }
        }
        return devices;
    }

    public static void requestPermission(Context context, UsbManager manager, UsbDevice device) {
        // The action must match the filter in registerPermissionGrantBroadcast for the answer to
        // reach that receiver; with the same action and request code 0, repeated calls get the
        // same PendingIntent.
        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.pax.poslink.USB_PERMISSION"), 0);
        manager.requestPermission(device, mPermissionIntent);
    }

    public static void registerPermissionGrantBroadcast(final Context context, final UsbPermissionCallback callback) {
        BroadcastReceiver usbReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.pax.poslink.USB_PERMISSION".equals(action)) {
                    synchronized (this) {
                        UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            // A grant whose intent lacks the device extra calls neither callback.
                            if (usbDevice != null) {
                                callback.onGranted(usbDevice);
                            }
                        } else {
                            callback.onFail();
                        }
                    }
                }
                // Unregisters after the first broadcast it gets, so each permission request needs
                // a new registration.
                context.unregisterReceiver(this);
            }
        };
        context.registerReceiver(usbReceiver, new IntentFilter("com.pax.poslink.USB_PERMISSION"));
    }

    public static void registerAttachDeviceBroadcast(final Context context, final Runnable onDetached) {
        // Captured once; if no matching device is attached at registration, paxDevice is null and
        // no detach event will match.
        final UsbDevice paxDevice = getDevice(context);
        final BroadcastReceiver usbAttachReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // Matches on vendor and product id, not object identity. onDetached runs only
                    // for the Pax device that was listed when the receiver was registered, and
                    // once: that device is gone, so the receiver then unregisters.
                    if (usbDevice != null && paxDevice != null && usbDevice.getProductId() == paxDevice.getProductId() && usbDevice.getVendorId() == paxDevice.getVendorId()) {
                        onDetached.run();
                        context.unregisterReceiver(this);
                    }
                }
            }
        };
        context.registerReceiver(usbAttachReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
    }

    public static void requestUSBPermissionIfNeed(final Context context) {
        // Does nothing when permission is already held; otherwise the receiver is registered
        // before the request, so the answer is not missed.
        if (!hasPermission(context)) {
            final UsbDevice device = getDevice(context);
            UsbUtil.registerPermissionGrantBroadcast(context, new UsbUtil.UsbPermissionCallback() {
                @Override
                public void onGranted(UsbDevice usbDevice) {
                    Toast.makeText(context, "Get permission to access the USB device", Toast.LENGTH_SHORT).show();
                    LogStaticWrapper.getLog().v("USB Permission Granted");
                }

                @Override
                public void onFail() {
                    Toast.makeText(context, "No permission to access the USB device", Toast.LENGTH_SHORT).show();
                    LogStaticWrapper.getLog().v("USB Permission Granted Fail");
                }
            });
            // With no device the receiver stays registered but no request is sent, so it waits for
            // some later USB_PERMISSION broadcast.
            if (device == null) {
                Toast.makeText(context, "Please plug in the POS machine with USB.", Toast.LENGTH_SHORT).show();
                LogStaticWrapper.getLog().v("Please plug in the POS machine with USB.");
            } else {
                UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                requestPermission(context, usbManager, device);
            }
        }
    }

    /**
     * Callbacks for one permission answer: onGranted gets the device from the broadcast, and
     * onFail runs when permission was refused or the granted extra is missing.
     */
    public interface UsbPermissionCallback {
        void onGranted(UsbDevice device);

        void onFail();
    }
}
