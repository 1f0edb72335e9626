/*
 * Wraps the default Bluetooth adapter to discover, pair and unpair remote devices, and reports
 * asynchronous outcomes through Callback. Each asynchronous operation registers a
 * BroadcastReceiver on the caller's Context for the Bluetooth intents it needs, then starts the
 * adapter or device action. The receiver unregisters itself and calls success or fail once a final
 * bond or discovery state arrives. If the action reports that it could not start, the receiver is
 * removed at once and fail runs synchronously. The BluetoothDevice methods removeBond and
 * cancelPairingUserInput are reached through reflection, and any failure there is logged and
 * turned into false or nothing.
 */
package com.brilarel.cordovaplugin.printingplugin;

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

// Utility class to hold different Bluetooth operations
public class SmrtBluetooth {

    private static final String TAG = SmrtBluetooth.class.getName();
    private static final String CLSNAME = TAG;
    private BluetoothAdapter adapter;

    /**
     * Logs bond state changes for any device and unregisters itself from the receiving context
     * once a bond settles as BONDED or NONE. pair registers it next to its per-call receiver. A
     * missing device extra is treated as BOND_NONE, so the receiver still goes away.
     */
    final BroadcastReceiver bondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                final BluetoothDevice device = intent.getParcelableExtra(
                        BluetoothDevice.EXTRA_DEVICE);
                switch (device == null ? BluetoothDevice.BOND_NONE : device.getBondState()) {
                    case BluetoothDevice.BOND_BONDING:
                        LibUtil.logVerbose(TAG, "bondReceiver bonding");
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        LibUtil.logVerbose(TAG, "bondReceiver bonded");
                        context.unregisterReceiver(this);
                        break;
                    case BluetoothDevice.BOND_NONE:
                        LibUtil.logVerbose(TAG, "bondReceiver none");
                        context.unregisterReceiver(this);
                        break;
                    default:
                        LibUtil.logVerbose(TAG, "bondReceiver ???");
                }
            }
        }
    };

    /**
     * No-op base class: callers override only the outcome they care about. The async unpair
     * substitutes a plain instance when it is given a null callback.
     */
    public static class Callback {
        /**
         * Called if the operation was successful
         */
        public void success() {
        }

        /**
         * Called if the operation failed
         */
        public void fail() {
        }
    }

    /**
     * Fails fast with a RuntimeException when the platform has no adapter. A disabled adapter is
     * only asked to turn on, and enable returns before the adapter is actually on, so it may still
     * be off when the constructor returns.
     */
    public SmrtBluetooth() {
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        if (this.adapter == null) {
            throw new RuntimeException("no bluetooth hw available");
        }
        if (!this.adapter.isEnabled()) {
            this.adapter.enable();
        }
    }

    /**
     * Encodes the PIN as UTF-8. Null is returned for a null PIN, for an empty encoding, or for one
     * longer than 16 bytes. For example, a 4-digit PIN gives 4 bytes, while a 17-character ASCII
     * PIN gives null.
     */
    private static byte[] convertPinToBytes(String pin)
    {
        if (pin == null)
            return null;

        byte[] pinBytes;
        try
        {
            pinBytes = pin.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            LibUtil.logError(TAG, "UTF-8 not supported?!?");
            return null;
        }
        if (pinBytes.length <= 0 || pinBytes.length > 16)
            return null;
        return pinBytes;
    }

    /**
     * Calls the device's cancelPairingUserInput through reflection. Lookup or invocation failures
     * are only logged, so the caller gets no signal about whether it ran.
     */
    public static void cancelPairingUserInput(BluetoothDevice device)
    {
        Method method = null;
        try {

            method = device.getClass().getMethod("cancelPairingUserInput");
            method.invoke(device);
        }
        catch (Exception e) {
            LibUtil.logError(TAG, e);
        }
    }

    /**
     * Scans the bonded set and compares the argument against each device's address, not its name.
     * Returns null when nothing matches.
     */
    public BluetoothDevice getPairedBluetoothDevice(String deviceName)
    {
        for (BluetoothDevice device : getBondedDevices())
            if (deviceName.equals(device.getAddress()))
                return device;
        return null;
    }

    /**
     * Builds a device object from the address without checking that it is bonded or reachable. The
     * platform throws IllegalArgumentException for a malformed address.
     */
    public BluetoothDevice getDeviceFromAddr(String address)
    {
        return this.adapter.getRemoteDevice(address);
    }

    /**
     * Asynchronous. cb.success fires on a BOND_NONE broadcast for this device and cb.fail after a
     * 10 s timeout. An already unbonded device succeeds at once. The return value is only
     * removeBond's immediate result.
     */
    public boolean unpair(final Context context, final BluetoothDevice device, Callback cb)
    {
        if (cb == null)
            cb = new Callback();

        // The random suffix keeps this call's timeout action distinct from other pending unpair
        // calls, so each receiver reacts only to its own timer.
        final String TIMEOUT_ACT = CLSNAME + ".UNPAIR_TIMEOUT." + (new Random().nextInt()); // some random thing, so it does not interfere with the real broadcasts...
        IntentFilter filterBonded = new IntentFilter();
        filterBonded.addAction(TIMEOUT_ACT);
        filterBonded.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

        // Sleeps 10 s and then broadcasts the timeout action. The thread is never cancelled, so
        // after a success the broadcast still goes out, but by then the receiver is unregistered
        // and nothing reacts.
        final Thread
                timeoutThread =
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        LibUtil.sleepUninterrupted(10 * 1000); // 10s
                        context.sendBroadcast(new Intent(TIMEOUT_ACT));
                    }
                };

        final Callback resultCallback = cb;
        final BroadcastReceiver
                unpairReceiver =
                new BroadcastReceiver()
                {
                    @Override
                    public void onReceive(Context context, Intent intent)
                    {
                        final String action = intent.getAction();
                        BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                        if (TIMEOUT_ACT.equals(action))
                        {
                            unregister();
                            resultCallback.fail();
                        } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                            // Only the target device reaching BOND_NONE completes the call. Other
                            // devices, and intermediate states of this device, leave the receiver
                            // waiting for the timeout. A null dev makes equals false and falls to
                            // the next branch.
                            if (device.equals(dev) && dev.getBondState() == BluetoothDevice.BOND_NONE)
                            {
                                unregister();
                                resultCallback.success();
                            }
                            else if (dev == null)
                            {
                                // A broadcast without a device removes the receiver without
                                // calling either callback, and the later timeout then finds no
                                // receiver.
                                LibUtil.logError(TAG, "null device for ACTION_BOND_STATE_CHANGED");
                                unregister();
                            }
                        }
                    }

                    // unregisterReceiver throws IllegalArgumentException if this receiver is no
                    // longer registered. That case is only logged.
                    private void unregister()
                    {
                        try {
                            context.unregisterReceiver(this);
                        }
                        catch (IllegalArgumentException e) {
                            LibUtil.logError(TAG, e);
                        }
                    }
                };

        // The receiver and the timer are set up before removeBond, so the BOND_NONE broadcast
        // cannot arrive unobserved. An already unbonded device skips all of this and succeeds
        // synchronously.
        if (device.getBondState() != BluetoothDevice.BOND_NONE)
        {
            context.registerReceiver(unpairReceiver, filterBonded);
            timeoutThread.start();
            return unpair(device);
        }
        cb.success();
        return true;
    }

    /**
     * Invokes removeBond through reflection and returns its boolean, which only says whether
     * removal started. A null device or any reflection failure gives false.
     */
    public boolean unpair(BluetoothDevice device)
    {
        if (device == null)
            return false;
        try {
            Method m = device.getClass().getMethod("removeBond", (Class[]) null);
            return (boolean) m.invoke(device, (Object[]) null);
        }
        catch (Exception e) {
            LibUtil.logError(TAG, e);
            return false;
        }
    }

    /**
     * Unlike getPairedBluetoothDevice, this matches on the device name. Only the first bonded
     * device with that name, in set iteration order, is unpaired. Returns false when none matches.
     */
    public boolean unpair(String deviceName)
    {
        for (BluetoothDevice device : getBondedDevices())
            if (deviceName.equals(device.getName()))
                return unpair(device);
        return false;
    }

    /**
     * Scans for the device with the given address and calls success as soon as it is seen, or fail
     * when discovery ends without it. The receiver stays registered until
     * ACTION_DISCOVERY_FINISHED, which cancelDiscovery also produces. So on a match, success runs
     * first, and the finished broadcast then only unregisters.
     */
    public void discover(final Context context, final String deviceAddr, final Callback cb)
    {
        final BroadcastReceiver
                deviceReceiver =
                new BroadcastReceiver()
                {
                    // Set on a match so that the later finished broadcast does not also report
                    // failure.
                    private boolean found;

                    @Override
                    public void onReceive(Context receiverContext, Intent intent)
                    {
                        String action = intent.getAction();

                        if (BluetoothDevice.ACTION_FOUND.equals(action))
                        {
                            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            LibUtil.logVerbose(TAG, "found device " + device.getName() + " " + device.getAddress());
                            if (deviceAddr.equals(device.getAddress()))
                            {
                                LibUtil.logVerbose(TAG, "pairing with " + device.getName());
                                this.found = true;
                                adapter.cancelDiscovery();
                                cb.success();
                            }
                        }

                        if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
                        {
                            LibUtil.logVerbose(TAG, "unregistering BR");
                            // Unregisters from the context passed to discover, not from
                            // receiverContext.
                            context.unregisterReceiver(this);
                            if (!found)
                                cb.fail();
                        }
                    }
                };

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        context.registerReceiver(deviceReceiver, filter);

        LibUtil.logVerbose(TAG, "starting discovery");
        // A discovery that does not start, e.g. while the adapter is still turning on, sends no
        // ACTION_DISCOVERY_FINISHED, so the receiver is removed and fail runs here.
        if (!this.adapter.startDiscovery())
        {
            context.unregisterReceiver(deviceReceiver);
            cb.fail();
        }
    }

    /**
     * Answers the pairing request with pin, then reports from bond state: BONDED means success,
     * BOND_NONE means fail, and BONDING is ignored. Broadcasts for other devices are ignored, and
     * a bonding that does not start fails at once.
     */
    public void pair(final Context context, final BluetoothDevice device, final String pin, final Callback cb)
    {
        final BroadcastReceiver
                pairingRequest =
                new BroadcastReceiver()
                {
                    @Override
                    public void onReceive(Context context, Intent intent)
                    {
                        String action = intent.getAction();
                        // Broadcasts for other devices, or without a device extra, return here, so
                        // the later extra lookups always yield this device.
                        if (!device.equals(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)))
                            return;

                        if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action))
                        {
                            BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            LibUtil.logVerbose(TAG, "completing pairing request with " + dev.getName());
                            // A PIN that convertPinToBytes rejects is passed on as null.
                            dev.setPin(convertPinToBytes(pin));
                        } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                            BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            // BONDING has no case, so the receiver stays registered until a final
                            // state arrives.
                            switch (dev.getBondState())
                            {

                                case BluetoothDevice.BOND_NONE:
                                    context.unregisterReceiver(this);
                                    cb.fail();
                                    break;
                                case BluetoothDevice.BOND_BONDED:
                                    context.unregisterReceiver(this);
                                    cb.success();
                                    break;
                            }
                        }
                    }
                };

        IntentFilter filterPairingReq = new IntentFilter();
        filterPairingReq.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filterPairingReq.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

        context.registerReceiver(pairingRequest, filterPairingReq);
        // The shared bondReceiver only logs and removes itself; the outcome comes from the
        // per-call pairingRequest receiver.
        context.registerReceiver(
                this.bondReceiver,
                filterPairingReq
        );

        // Receivers are registered before createBond so the first pairing request is not missed.
        // createBond is false when bonding cannot start, e.g. the device is already bonded: then
        // no bond broadcast comes, so both receivers are removed and fail runs here.
        if (!device.createBond())
        {
            context.unregisterReceiver(pairingRequest);
            context.unregisterReceiver(this.bondReceiver);
            cb.fail();
        }
    }

    /**
     * Matches by address, so a different BluetoothDevice object for the same hardware still counts
     * as paired. device is dereferenced only while iterating, so a null device throws only when
     * the set is non-empty.
     */
    public boolean isPaired(BluetoothDevice device)
    {
        for (BluetoothDevice dev : getBondedDevices())
        {
            if (device.getAddress().equals(dev.getAddress()))
                return true;
        }
        return false;
    }

    /**
     * Delegates to the address lookup, so MAC must be an address and not a name.
     */
    public boolean isPaired(String MAC)
    {
        return getPairedBluetoothDevice(MAC) != null;
    }

    /**
     * Turns a null result from the adapter into an empty set, so every caller can iterate without
     * a null check.
     */
    private Set<BluetoothDevice> getBondedDevices()
    {
        Set<BluetoothDevice> res = this.adapter.getBondedDevices();
        if (res == null)
            res = Collections.emptySet();
        return res;
    }

    /**
     * Gets the bluetooth MAC address of the device
     * @return the bluetooth MAC address of the device, or empty string if none seems to be available
     */
    public static String getBluetoothMacAddress(Context context) {
        String bluetoothMacAddress = Settings.Secure.getString(context.getContentResolver(), "bluetooth_address");
        return bluetoothMacAddress == null ? "" : bluetoothMacAddress;
    }
}
