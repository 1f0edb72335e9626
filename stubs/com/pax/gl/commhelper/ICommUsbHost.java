// Stand-in for PAX GL comm helper's ICommUsbHost (served by no registry): a USB host whose peer
// devices are the devices that Android's UsbManager lists.
package com.pax.gl.commhelper;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface ICommUsbHost {
	interface IUsbDeviceInfo {
		boolean isPaxDevice();

		UsbDevice getDevice();
	}

	List<IUsbDeviceInfo> getPeerDevice();
}
