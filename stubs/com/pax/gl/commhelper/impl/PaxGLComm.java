// Stand-in for PAX GL comm helper's PaxGLComm (served by no registry): makes USB hosts over
// Android's UsbManager. A PAX device is one with PAX's USB vendor id.
package com.pax.gl.commhelper.impl;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.pax.gl.commhelper.ICommUsbHost;

import java.util.ArrayList;
import java.util.List;

public class PaxGLComm {
	public static final int PAX_USB_VENDOR_ID = 0x2FB8;

	private final Context context;

	private PaxGLComm(Context context) {
		this.context = context;
	}

	public static PaxGLComm getInstance(Context context) {
		return new PaxGLComm(context.getApplicationContext());
	}

	public ICommUsbHost createUsbHost() {
		return () -> {
			UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
			if (manager == null) {
				return null;
			}
			List<ICommUsbHost.IUsbDeviceInfo> peers = new ArrayList<>();
			for (final UsbDevice device : manager.getDeviceList().values()) {
				peers.add(new ICommUsbHost.IUsbDeviceInfo() {
					@Override
					public boolean isPaxDevice() {
						return device.getVendorId() == PAX_USB_VENDOR_ID;
					}

					@Override
					public UsbDevice getDevice() {
						return device;
					}
				});
			}
			return peers;
		};
	}
}
