/*
 * Bluetooth device shadow that hands each RFCOMM socket's two streams to the shared StarPrinter,
 * which then serves the plugin's commands on its own thread. createBond succeeds only when no bond
 * exists. The static printer must be set before any socket is created.
 */
package com.brilarel.cordovaplugin.printingplugin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

/**
 * A Bluetooth device whose serial port socket is answered by the test's printer, and which, like a
 * real one, starts bonding only when it has no bond.
 */
@Implements(BluetoothDevice.class)
public class ShadowPrinterDevice extends ShadowBluetoothDevice {
	static StarPrinter printer;

	@Implementation
	@Override
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
		// The socket's output sink carries what the plugin writes, so it becomes the printer's
		// input; the feeder carries what the plugin reads.
		printer.connect(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
		return socket;
	}

	@Implementation
	@Override
	protected boolean createBond() {
		return getBondState() == BluetoothDevice.BOND_NONE;
	}
}
