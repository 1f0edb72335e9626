/*
 * A Robolectric Bluetooth adapter shadow that makes discovery fail while the adapter is disabled,
 * so tests can check code that must give up when a scan cannot start.
 */
package com.brilarel.cordovaplugin;

import android.bluetooth.BluetoothAdapter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** A Bluetooth adapter that, like the real one, starts no discovery while it is not on. */
@Implements(BluetoothAdapter.class)
public class ShadowBluetoothRadio extends ShadowBluetoothAdapter {
	@Implementation
	@Override
	protected boolean startDiscovery() {
		return isEnabled() && super.startDiscovery();
	}
}
