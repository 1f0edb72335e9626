/*
 * Wraps the device's default Bluetooth adapter to manage pairing. It can look up bonded devices by
 * address or name, remove bonds, scan for one device by address, and cancel a pending pairing
 * prompt. The constructor gets the adapter and asks for it to be turned on, and every
 * adapter-based method uses that one instance. The asynchronous operations register broadcast
 * receivers on the caller's Context, report through a Callback's success or fail, and unregister
 * themselves when finished. The hidden BluetoothDevice methods removeBond and
 * cancelPairingUserInput are called through reflection; their failures are logged and either
 * returned as false or ignored.
 */
package com.brilarel.cordovaplugin.socketplugin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Random;
import java.util.Set;

public class SmrtBluetooth {

	/**
	 * Both methods do nothing by default, so a plain instance works as a no-op callback, as unpair
	 * does when it is given null.
	 */
	public static class Callback {
		public void success() {
			/* sub-classes to override */
		}

		public void fail() {
			/* sub-classes to override */
		}
	}

    private static final String CLSNAME = SmrtBluetooth.class.getName();
    private static final String TAG = SmrtBluetooth.CLSNAME;
    /**
     * android.bluetooth.device.action.BOND_STATE_CHANGED will be sent on a new bonding in progress
     * and end in either BOND_NONE or BOND_BONDED in case of success
     */
    final BroadcastReceiver bondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A null device maps to 0, which matches none of the bond-state constants, so it
                // falls to the default branch and the receiver keeps listening.
                final int state = device == null ? 0 : device.getBondState();
                switch (state) {
                    case BluetoothDevice.BOND_BONDED:
                        LibUtil.logVerbose(SmrtBluetooth.TAG, "bondReceiver bonded");
                        // The receiver stays registered only until a terminal state, BOND_BONDED
                        // or BOND_NONE, and then removes itself from the delivering context.
                        context.unregisterReceiver(this);
                        break;
                    case BluetoothDevice.BOND_BONDING:
                        LibUtil.logVerbose(SmrtBluetooth.TAG, "bondReceiver bonding");
                        break;
                    case BluetoothDevice.BOND_NONE:
                        LibUtil.logVerbose(SmrtBluetooth.TAG, "bondReceiver none");
                        context.unregisterReceiver(this);
                        break;
                    default:
                        LibUtil.logVerbose(SmrtBluetooth.TAG, "bondReceiver ???");
                        // unknown state, wait for the next intent
                }
            }
        }
    };
    /**
     * Never null once the constructor returns.
     */
    private BluetoothAdapter adapter;

    /**
     * The constructor throws when there is no adapter. enable() only requests power-on and returns
     * at once, so the adapter may still be off when construction finishes.
     */
    public SmrtBluetooth() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            throw new RuntimeException("no bluetooth hw available");
        }
        if (!adapter.isEnabled()) {
            adapter.enable();
        }
    }

    /**
     * Returns null for a null pin, a failed encoding, or a byte length outside 1..16. Length
     * counts UTF-8 bytes, not characters: "1234" gives 4 bytes and is returned, while a
     * 17-character ASCII pin gives null.
     */
    private static byte[] convertPinToBytes(final String pin) {
        if (pin == null) {
            return null;
        }
        byte[] pinBytes;
        try {
            pinBytes = pin.getBytes("UTF-8");
        } catch (final UnsupportedEncodingException e) {
            LibUtil.logError(SmrtBluetooth.TAG, "UTF-8 not supported?!?");
            return null;
        }
        if (pinBytes.length <= 0 || pinBytes.length > 16) {
            return null;
        }
        return pinBytes;
    }

    /**
     * Linear, case-sensitive scan of the bonded set that returns the first match or null. addr
     * must not be null because equals is called on it.
     */
    public BluetoothDevice getPairedBluetoothDevice(final String addr) {
        BluetoothDevice device = null;
        for (final BluetoothDevice bd : getBondedDevices()) {
            if (addr.equals(bd.getAddress())) {
                device = bd;
                break;
            }
        }
        return device;
    }

    /**
     * Builds a device object for the address without checking whether it is bonded or in range.
     */
    public BluetoothDevice getDeviceFromAddr(String deviceAddr) {
        return adapter.getRemoteDevice(deviceAddr);
    }


    /**
     * Non-UI blocking version; execute callback on removal
     * @param callback to run (may be null if pass or fail is not interesting)
     * @note UNPAIR_TIMEOUT results in the failed callback getting executed
     */
    public boolean unpair(final Context context, final BluetoothDevice device, Callback callback) {
        // Replacing null with a no-op callback lets the receiver call success or fail without
        // checks.
        if (null == callback) {
            callback = new Callback();
        }
        final Callback finalCallback = callback;
        // A random suffix makes the timeout action distinct per call, so one unpair's timeout
        // broadcast is unlikely to end another's wait.
        final String TIMEOUT_ACT = CLSNAME + ".UNPAIR_TIMEOUT." + new Random().nextInt();

        final IntentFilter filter = new IntentFilter();
        filter.addAction(TIMEOUT_ACT);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

        // Waits 10 seconds, then broadcasts the timeout. It is not stopped on success, but by then
        // the receiver is already unregistered and ignores it.
        final Thread thread = new Thread() {
            @Override
            public void run() {
                LibUtil.sleepUninterrupted(10000);
                context.sendBroadcast(new Intent(TIMEOUT_ACT));
            }
        };

        final BroadcastReceiver unpairReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                final String action = intent.getAction();
                final BluetoothDevice changedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The timeout wins only if no matching BOND_NONE arrived first, and it reports
                // failure.
                if (TIMEOUT_ACT.equals(action)) {
                    unregister();
                    finalCallback.fail();
                } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                    // Only BOND_NONE of the device being unpaired counts as removal; any other
                    // state or device keeps waiting until the timeout.
                    if (device.equals(changedDevice) && BluetoothDevice.BOND_NONE == changedDevice.getBondState()) {
                        unregister();
                        finalCallback.success();
                    } else if (null == changedDevice) {
                        LibUtil.logError(SmrtBluetooth.TAG, "null device for ACTION_BOND_STATE_CHANGED");
                        unregister();
                    }
                }
                // unknown state, wait for the next intent
            }

            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered. That exception is logged instead of propagated.
            private void unregister() {
                try {
                    context.unregisterReceiver(this);
                } catch (final IllegalArgumentException e) {
                    // already unregistered
                	LibUtil.logError(SmrtBluetooth.TAG, e);
                }
            }
        };

        boolean success;
        // The receiver and timer are started before removeBond so that no state change is missed.
        // The returned flag says only whether the removal request was accepted, while the callback
        // reports the outcome. A device already unbonded succeeds at once, with no receiver or
        // timer.
        if (BluetoothDevice.BOND_NONE != device.getBondState()) {
            context.registerReceiver(unpairReceiver, filter);
            thread.start();
            success = unpair(device);
        } else {
            callback.success();
            success = true;
        }

        return success;
    }

    /**
     * Calls the hidden removeBond through reflection. A null device gives false, and so does any
     * exception from lookup, access or invocation, after it is logged.
     */
    public boolean unpair(final BluetoothDevice device) {
        boolean success;
        if (null == device) {
            success = false;
        } else {
            try {
                final Method m = device.getClass().getMethod("removeBond", (Class[]) null);
                success = (Boolean) m.invoke(device, (Object[]) null);
            } catch (final Exception e) {
                LibUtil.logError(SmrtBluetooth.TAG, e);
                success = false;
            }
        }
        return success;
    }

    /**
     * Only the first bonded device whose name matches, in set iteration order, is unpaired. The
     * result is false when none matches or the removal fails.
     */
    public boolean unpair(final String name) {
        boolean deviceWasRemoved = false;
        for (final BluetoothDevice bd : getBondedDevices()) {
            if (name.equals(bd.getName())) {
                deviceWasRemoved = unpair(bd);
                break;
            }
        }
        return deviceWasRemoved;
    }

    /**
     * The receiver is registered before discovery starts so no ACTION_FOUND is lost. It is removed
     * through the outer context that registered it, not receiverContext.
     */
    public void discover(final Context context, final String deviceAddr, final Callback cb) {
        final BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
            private boolean found = false;

            @Override
            public void onReceive(final Context receiverContext, final Intent intent) {
                final String action = intent.getAction();
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    LibUtil.logVerbose(SmrtBluetooth.TAG, "found device " + device.getName() + " " + device.getAddress());
                    if (deviceAddr.equals(device.getAddress())) {
                        LibUtil.logVerbose(SmrtBluetooth.TAG, "pairing with " + device.getName());
                        // Setting found stops the later ACTION_DISCOVERY_FINISHED, which
                        // cancelDiscovery triggers, from also reporting failure. That event still
                        // unregisters the receiver.
                        found = true;
                        adapter.cancelDiscovery();
                        cb.success();
                    }
                }

                if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    LibUtil.logVerbose(SmrtBluetooth.TAG, "unregistering BR");
                    context.unregisterReceiver(this);
                    if (!found) {
                        cb.fail();
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        context.registerReceiver(deviceReceiver, filter);

        LibUtil.logVerbose(SmrtBluetooth.TAG, "starting discovery");
        // A discovery that does not start, e.g. while the adapter is still turning on, sends no
        // ACTION_DISCOVERY_FINISHED, so the receiver is removed and fail runs here.
        if (!adapter.startDiscovery()) {
            context.unregisterReceiver(deviceReceiver);
            cb.fail();
        }
    }

    /**
     * Compares by address rather than by object identity. device must not be null.
     */
    public boolean isPaired(final BluetoothDevice device) {
        boolean paired = false;
        for (final BluetoothDevice d : getBondedDevices()) {
            if (device.getAddress().equals(d.getAddress())) {
                paired = true;
                break;
            }
        }
        return paired;
    }

    public boolean isPaired(final String addr) {
        return null != getPairedBluetoothDevice(addr);
    }

    /**
     * adapter.getBondedDevices() can return null, so null becomes an empty set and callers can
     * loop without null checks.
     */
    private Set<BluetoothDevice> getBondedDevices() {
        Set<BluetoothDevice> dev = adapter.getBondedDevices();
        if (null == dev) {
            dev = Collections.emptySet();
        }
        return dev;
    }

    /**
     * Reads the secure setting and returns an empty string instead of null when it is unset.
     */
    public static String getBluetoothMacAddress(Context context) {
        String bluetoothMacAddress = Settings.Secure.getString(context.getContentResolver(), "bluetooth_address");
        if (null == bluetoothMacAddress) bluetoothMacAddress = "";

        return bluetoothMacAddress;
    }

    /**
     * Calls the hidden cancelPairingUserInput through reflection. Any failure is only logged, so
     * callers get no signal of whether it worked.
     */
    public static void cancelPairingUserInput(BluetoothDevice device) {
		try {
			final Method m = device.getClass().getMethod("cancelPairingUserInput");
			m.invoke(device);
		} catch (final Exception e) {
			LibUtil.logError(SmrtBluetooth.TAG, e);
		}
    }
}
