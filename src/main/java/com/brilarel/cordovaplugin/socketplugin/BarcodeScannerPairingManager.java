/*
 * Keeps a set of connected scanner names current from arrival and removal broadcasts. When a
 * Bluetooth ACL connection comes from another device that looks like one of these scanners, it
 * broadcasts a deactivate request for every scanner already in the set. All three receivers share
 * that set and the service that is notified on arrival and removal. registerReceivers must run
 * before any events are seen, and unregisterReceivers only after it, because Android throws when
 * asked to unregister a receiver that is not registered.
 */
package com.brilarel.cordovaplugin.socketplugin;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashSet;
import java.util.Set;

public class BarcodeScannerPairingManager {
    private final static String TAG = BarcodeScannerPairingManager.class.getName();
    private Context context;
    private SmrtSocketMobileService service;
    /**
     * Names of scanners reported as arrived and not yet removed; a repeated arrival of the same
     * name leaves a single entry.
     */
    private Set<String> activeScanners;

    public BarcodeScannerPairingManager(Context ctx, SmrtSocketMobileService service) {
        activeScanners = new HashSet<String>();
        context = ctx;
        this.service = service;
    }

    private BroadcastReceiver arrivalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String devName = intent.getStringExtra(SocketScannerSupport.EXTRA_DEVICENAME);
            activeScanners.add(devName);
            service.notifyOnScannerConnected();
        }
    };

    private BroadcastReceiver removalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String devName = intent.getStringExtra(SocketScannerSupport.EXTRA_DEVICENAME);
            activeScanners.remove(devName);
            service.notifyScannerDisconnected();
        }
    };

    private BroadcastReceiver connectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice bd = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if ( bd == null ) {
                LibUtil.logError(TAG, "null device from acl_connected ???");
                return;
            }
            LibUtil.logVerbose(TAG, "disconnector got acl_connected");

            // Bond state is only logged and never affects the decision below.
            LibUtil.logVerbose(TAG, "Bond State "+bondStateToString(bd.getBondState()));
            boolean mfgBySocket = isMfgBySocket(bd);
            // A device with no name never counts as already active, so it is treated as a new
            // scanner.
            boolean contains = bd.getName()!=null && activeScanners.contains(bd.getName());
            // Example: with {"A"} active, a device named "Socket CHS B" is not in the set, matches
            // by name, and the set is not empty, so "A" is told to power down.
            if ( !contains && mfgBySocket && !activeScanners.isEmpty() ) {
                LibUtil.logVerbose(TAG, "new scanner is attempting to connect, powering off old scanner");
                powerDownOldScanners(activeScanners);
            }
        }
    };

    public void registerReceivers() {
        /*
         * Register for notification for scanner arrival/removal
         */
        context.registerReceiver(arrivalReceiver, new IntentFilter(SocketScannerSupport.NOTIFY_SCANNER_ARRIVAL));
        context.registerReceiver(removalReceiver, new IntentFilter(SocketScannerSupport.NOTIFY_SCANNER_REMOVAL));

        /*
         * This code is here to detect when multiple scanners are attempting to connect.
         */
        context.registerReceiver(connectReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
    }

    public void unregisterReceivers() {
        context.unregisterReceiver(arrivalReceiver);
        context.unregisterReceiver(removalReceiver);
        context.unregisterReceiver(connectReceiver);
    }

    public Set<String> getActiveScanners() { return activeScanners; }

    /**
     * Sends one deactivate broadcast per name with reconnect set to false; the set itself is not
     * changed here, and entries leave it only through the removal receiver.
     */
    private void powerDownOldScanners(Set<String> old) {
        for (String devName : old) {
            Intent intent = new Intent(SocketScannerSupport.DEACTIVATE_SCANNER);
            intent.putExtra(SocketScannerSupport.EXTRA_DEVICENAME, devName);
            intent.putExtra(SocketScannerSupport.EXTRA_RECONNECT,false);
            context.sendBroadcast(intent);
        }
    }

    /**
     * True when the address starts with the fixed prefix or the name starts with "Socket CHS". A
     * null device or address gives false. A null name is logged with an exception for its stack
     * trace, while the address test still counts.
     */
    private boolean isMfgBySocket(BluetoothDevice bd) {
        boolean rc = false;
        if ( bd != null && bd.getAddress() != null) {
            rc |= bd.getAddress().startsWith("00:C0:1B");
            if ( bd.getName() != null ) {
                rc |= bd.getName().startsWith("Socket CHS");
            } else {
                String msg = "Null BT device name for "+bd.getAddress();
                LibUtil.logError(TAG, new Exception(msg));
            }
        }
        return rc;
    }

    private String bondStateToString(int state) {
        String rc;
        switch (state) {
            case BluetoothDevice.BOND_NONE: rc = "BOND_NONE"; break;
            case BluetoothDevice.BOND_BONDED: rc = "BOND_BONDED"; break;
            case BluetoothDevice.BOND_BONDING: rc = "BOND_BONDING"; break;
            default: rc = "UNKOWN "+state;
        }
        return rc;
    }
}
