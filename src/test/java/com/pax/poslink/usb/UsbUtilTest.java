/*
 * Robolectric tests of UsbUtil's PAX device lookup, permission handling, detach notice, and
 * interface and endpoint choice, using devices added to the shadow UsbManager. The system's
 * answers to permission requests are played by broadcasting on PERMISSION_ACTION. Every broadcast
 * is followed by idling the main looper, so receivers have run before the assertions. The callback
 * field records each answer in order in answers, which starts empty because JUnit makes a new
 * instance per test. Only devices with PaxGLComm.PAX_USB_VENDOR_ID count as PAX; 0x1234 marks the
 * others.
 */
package com.pax.poslink.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.pax.gl.commhelper.impl.PaxGLComm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UsbUtilTest {
	/**
	 * Must equal the action UsbUtil's permission receiver is registered for, or the answers
	 * broadcast here reach no callback.
	 */
	private static final String PERMISSION_ACTION = "com.pax.poslink.USB_PERMISSION";

	private Application context;
	private UsbManager usbManager;
	private final List<String> answers = new ArrayList<>();
	private final UsbUtil.UsbPermissionCallback callback = new UsbUtil.UsbPermissionCallback() {
		@Override
		public void onGranted(UsbDevice device) {
			answers.add("granted " + device.getDeviceName());
		}

		@Override
		public void onFail() {
			answers.add("failed");
		}
	};

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
	}

	/**
	 * Builds a device with one configuration holding the given interfaces. Product id, strings and
	 * serial are fixed because the tests vary only the name, vendor id and interfaces.
	 */
	private static UsbDevice device(String name, int vendorId, UsbInterface... interfaces) {
		UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
		configuration.setInterfaces(interfaces);
		return new UsbDevice.Builder(name, vendorId, 0x0101, 0, 0, 0, "maker", "product", "1.0",
				new UsbConfiguration[] {configuration}, "serial", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "serial";
					}
				});
	}

	private UsbDevice attach(String name, int vendorId) {
		UsbDevice device = device(name, vendorId, new UsbInterface(0, 0, "if0", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0));
		// false means the app holds no permission for the device, so hasPermission starts out
		// false.
		shadowOf(usbManager).addOrUpdateUsbDevice(device, false);
		return device;
	}

	private void broadcast(Intent intent) {
		context.sendBroadcast(intent);
		// Idling the main looper delivers the broadcast to its receivers before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent permissionAnswer(UsbDevice device, boolean granted) {
		return new Intent(PERMISSION_ACTION).putExtra(UsbManager.EXTRA_DEVICE, device)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
	}

	@Test
	public void findsPaxDevicesAmongOthers() {
		attach("/dev/bus/usb/001/002", 0x1234);
		// The non-PAX device is attached first and is still skipped by the plain lookup and by
		// getDevices.
		UsbDevice pax = attach("/dev/bus/usb/001/003", PaxGLComm.PAX_USB_VENDOR_ID);

		assertSame(pax, UsbUtil.getDevice(context));
		assertSame(pax, UsbUtil.getDevice(context, "/dev/bus/usb/001/003"));
		// Looking up an attached non-PAX device by its own name gives null, so the name lookup
		// filters by vendor as well.
		assertNull(UsbUtil.getDevice(context, "/dev/bus/usb/001/002"));
		assertEquals(Arrays.asList(pax), UsbUtil.getDevices(context));
	}

	@Test
	public void noPaxDeviceFound() {
		attach("/dev/bus/usb/001/002", 0x1234);
		assertNull(UsbUtil.getDevice(context));
		assertTrue(UsbUtil.getDevices(context).isEmpty());

		// With no PAX device attached, the request only shows this toast.
		UsbUtil.requestUSBPermissionIfNeed(context);
		assertEquals("Please plug in the POS machine with USB.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void permissionGrantedOnceThenReceiverGone() {
		UsbDevice pax = attach("/dev/bus/usb/001/003", PaxGLComm.PAX_USB_VENDOR_ID);
		assertTrue(!UsbUtil.hasPermission(context));
		UsbUtil.registerPermissionGrantBroadcast(context, callback);
		UsbUtil.requestPermission(context, usbManager, pax);

		// The second grant arrives after the receiver has unregistered, so one answer is recorded
		// and no receiver remains.
		broadcast(permissionAnswer(pax, true));
		broadcast(permissionAnswer(pax, true));
		assertEquals(Arrays.asList("granted /dev/bus/usb/001/003"), answers);
		assertTrue(shadowOf(context).getRegisteredReceivers().isEmpty());
	}

	@Test
	public void permissionDenied() {
		UsbDevice pax = attach("/dev/bus/usb/001/003", PaxGLComm.PAX_USB_VENDOR_ID);
		UsbUtil.registerPermissionGrantBroadcast(context, callback);
		// A denial reaches onFail even without a prior requestPermission call.
		broadcast(permissionAnswer(pax, false));
		assertEquals(Arrays.asList("failed"), answers);
	}

	@Test
	public void requestIfNeededToastsTheAnswer() {
		UsbDevice pax = attach("/dev/bus/usb/001/003", PaxGLComm.PAX_USB_VENDOR_ID);
		// requestUSBPermissionIfNeed registers its own receiver, which reports the grant with a
		// toast.
		UsbUtil.requestUSBPermissionIfNeed(context);
		broadcast(permissionAnswer(pax, true));
		assertEquals("Get permission to access the USB device", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void detachRunsOnlyForThePaxDevice() {
		UsbDevice pax = attach("/dev/bus/usb/001/003", PaxGLComm.PAX_USB_VENDOR_ID);
		UsbDevice other = attach("/dev/bus/usb/001/002", 0x1234);
		// A one-element array serves as a counter the lambda can change, since lambdas capture
		// only effectively final locals.
		int[] detached = new int[1];
		UsbUtil.registerAttachDeviceBroadcast(context, () -> detached[0]++);

		// A detach for another device, and one with no device extra, must not reach the callback.
		broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, other));
		assertEquals(0, detached[0]);
		broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
		assertEquals(0, detached[0]);
		// With pax removed from the manager and named in the extra, the callback runs exactly
		// once.
		shadowOf(usbManager).removeUsbDevice(pax);
		broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, pax));
		assertEquals(1, detached[0]);
	}

	@Test
	public void picksCdcInterfaceAndBulkEndpoints() {
		UsbInterface first = new UsbInterface(0, 0, "hid", UsbConstants.USB_CLASS_HID, 0, 0);
		UsbInterface cdc = new UsbInterface(1, 0, "cdc", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
		UsbEndpoint interrupt = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 1);
		UsbEndpoint bulkIn = new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbEndpoint bulkOut = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		first.setEndpoints(new UsbEndpoint[] {interrupt});
		cdc.setEndpoints(new UsbEndpoint[] {interrupt, bulkIn, bulkOut});
		UsbDevice device = device("/dev/bus/usb/001/004", PaxGLComm.PAX_USB_VENDOR_ID, first, cdc);

		// getInterface prefers the CDC data interface even when it is not first; on a device
		// without one it falls back to the first interface.
		assertSame(cdc, UsbUtil.getInterface(device));
		assertSame(first, UsbUtil.getInterface(device("/dev/bus/usb/001/005", 1, first)));
		// 0x82 is bulk with the IN bit 0x80 set, and 0x02 is bulk without it. The interrupt
		// endpoint 0x81 is skipped despite its IN bit, so first, which has only that endpoint,
		// gives null for IN.
		assertSame(bulkIn, UsbUtil.getEndPoint(cdc, UsbConstants.USB_DIR_IN));
		assertSame(bulkOut, UsbUtil.getEndPoint(cdc, UsbConstants.USB_DIR_OUT));
		assertNull(UsbUtil.getEndPoint(first, UsbConstants.USB_DIR_IN));
	}
}
