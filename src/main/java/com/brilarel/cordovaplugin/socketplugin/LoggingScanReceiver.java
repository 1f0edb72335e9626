/*
 * Logs scanner lifecycle broadcasts by action: initialization, arrival with the device name,
 * removal, and error text. Decoded data is skipped, and any other action is logged as unknown.
 */
package com.brilarel.cordovaplugin.socketplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LoggingScanReceiver extends BroadcastReceiver {

    private final static String TAG = LoggingScanReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Appending "" turns a null action into the text "null", which matches none of the
        // branches and is logged as unknown instead of throwing.
        String action = intent.getAction()+"";

        // Actions are compared ignoring case.
        if (action.equalsIgnoreCase(SocketScannerSupport.NOTIFY_SCANPI_INITIALIZED)) {
            LibUtil.logVerbose(TAG, "Waiting for scanner...");
        }
        else if (action.equalsIgnoreCase(SocketScannerSupport.NOTIFY_SCANNER_ARRIVAL)) {
            String deviceName = intent.getStringExtra(SocketScannerSupport.EXTRA_DEVICENAME);
            LibUtil.logVerbose(TAG, "Scanner connected " + deviceName);
        }
        else if (action.equalsIgnoreCase(SocketScannerSupport.NOTIFY_SCANNER_REMOVAL)) {
            LibUtil.logVerbose(TAG, "removal, Waiting for scanner...");
        }
        else if (action.equalsIgnoreCase(SocketScannerSupport.NOTIFY_ERROR_MESSAGE)) {
            // A missing error extra is null and is logged as the text "null".
            String errorMessage = intent.getStringExtra(SocketScannerSupport.EXTRA_ERROR_MESSAGE);
            LibUtil.logVerbose(TAG, "error " + errorMessage);
        }
        else if (action.equalsIgnoreCase(SocketScannerSupport.NOTIFY_DECODED_DATA)) {
            // decoded data is not logged
        }
        else {
            LibUtil.logVerbose(TAG, "unknown event action received: "+action);
        }
    }
}
