/*
 * Connects a barcode scanner service to a Cordova webview. On initialize it registers broadcast
 * receivers for scan logging and decoded data. If a Bluetooth adapter exists, it then creates the
 * pairing manager and starts the scanner service, which needs WRITE_EXTERNAL_STORAGE. JavaScript
 * calls "setup" to store a callback that stays open, and decoded scans and connection changes are
 * pushed through it as JSON objects with a "type" field. Messages are dropped while no callback is
 * stored. onDestroy clears the callback, lowers the service view count and unregisters the
 * receivers.
 */
package com.brilarel.cordovaplugin.socketplugin;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Cordova plugin for the Socket Mobile barcode scanner interface. */
public class SmrtSocketMobileService extends CordovaPlugin {
    private static final String TAG = SmrtSocketMobileService.class.getName();
    
    /**
     * Set by the "setup" action and kept open with setKeepCallback, so it can carry many messages.
     * It is null until setup runs and again after onDestroy; while it is null, notifications are
     * logged and dropped.
     */
    private CallbackContext notificationCallbackContext;

    private CordovaInterface cordova;
    private CordovaWebView   webView;

    private Context cordovaAppContext;
    
    /**
     * Stays null until launchSocketScannerService runs, which needs both Bluetooth and the storage
     * permission, so shutdownSocketMobile checks it for null.
     */
    private SocketScannerSupport socketScannerSupport;
    private LoggingScanReceiver  loggingScanReceiver;
    private ScanReceiver         scanReceiver;
    /**
     * Created together with scanBeeps only when ensureBluetooth returns true and null otherwise,
     * so getScannerListJSON and unregisterBroadcastReceivers test it before use.
     */
    private BarcodeScannerPairingManager barcodeScannerPairingManager;
    private ScanBeeps scanBeeps;

    @Override
    public void initialize(CordovaInterface importedCordova, CordovaWebView importedWebView) {
    	 super.initialize(importedCordova, importedWebView);

    	 notificationCallbackContext = null;
         barcodeScannerPairingManager = null;
         socketScannerSupport = null;
    	 
    	 cordova = importedCordova;
         webView = importedWebView;
         // Every receiver is registered on this application context, so
         // unregisterBroadcastReceivers must unregister from the same context.
         cordovaAppContext = cordova.getActivity().getApplicationContext();
         
         // The receivers are registered before the service starts, because Android does not
         // deliver broadcasts sent before registration.
         registerScanLogger();
         registerSocketNotifications();
         startIfHasBluetooth();
         
         checkForOldApp();
    }
    
    private void startIfHasBluetooth()
    {
    	// Without an adapter, neither the pairing manager nor the service is created, and
    	// getConnected then reports an empty scanner list.
    	if( ensureBluetooth() ) {
    		setupSmrtSocketPairingManager();
	        tryLaunchingSocketScannerService();
    	}
    }

    /**
     * Each known action returns true and answers through its callbackContext. Any other action
     * returns false, which Cordova reports to JavaScript as an invalid action.
     */
    @Override
    public boolean execute( final String action
                          , final JSONArray data
                          , final CallbackContext callbackContext
                          ) throws JSONException
    {
    	// "setup" sends no reply right away; its callback is stored and receives every later push.
    	if( action.equals("setup") ) {
        	setup(callbackContext);
        	return true;
        }
        
    	if( action.equals("getConnected") ) {
            connectedStatus(callbackContext);
            return true;
        }
        
        if( action.equals("attemptToFetchBluetoothMac") ) {
            attemptToFetchBluetoothMac(callbackContext);
            return true;
        }
        
        return false;            
    }
    
    /**
     * Public so that objects holding this plugin can report connection changes; each call sends a
     * scanner_status message.
     */
    public void notifyOnScannerConnected() {
    	notifyScannerConnectionStatusUpdated(true);
    }
    
    public void notifyScannerDisconnected() {
    	notifyScannerConnectionStatusUpdated(false);
    }
    
    @Override
    public void onDestroy() {
    	// The callback is cleared first, so nothing is pushed to the webview while teardown runs.
    	notificationCallbackContext = null;
    	
    	shutdownSocketMobile();
    	unregisterBroadcastReceivers();
    }

    /**
     * The address comes from SmrtBluetooth and is returned as {"bluetooth_mac": mac}. If JSON
     * encoding fails, only an error is logged and this callback gets no answer.
     */
    private void attemptToFetchBluetoothMac(CallbackContext callbackContext) {
        final String mac = SmrtBluetooth.getBluetoothMacAddress(cordovaAppContext);
        try {
            returnBluetoothMac(mac, callbackContext);
        } catch( JSONException src ) {
            LibUtil.logError(TAG, "Couldn't JSON encode bluetooth mac '" + mac + "'");
        }
    }

    private void returnBluetoothMac(final String bluetoothMac, CallbackContext callbackContext) throws JSONException {
        final JSONObject response = new JSONObject();
        response.put("bluetooth_mac", bluetoothMac);
        callbackContext.success(response);
	}

	private void setup(CallbackContext callbackContext) {
        this.notificationCallbackContext = callbackContext;
	}

	private void connectedStatus(CallbackContext callbackContext) {
        try {
            callbackContext.success( getScannerListJSON() );
        } catch( JSONException src ) {
            callbackContext.error("Could not encode scanner list");
        }
	}
	
	/**
	 * Builds {"scanners": [...]} from the pairing manager's active scanners, or uses an empty
	 * array when no manager exists because Bluetooth was unavailable.
	 */
	private JSONObject getScannerListJSON() throws JSONException {
		final JSONObject result = new JSONObject();
		final JSONArray emptyList = new JSONArray();
        final JSONArray scannerList = barcodeScannerPairingManager != null ? 
        	new JSONArray( barcodeScannerPairingManager.getActiveScanners() ) : emptyList;
        result.put("scanners", scannerList);
        return result;
	}

	/**
	 * For example, true produces {"type":"scanner_status","is_connected":true}. A JSON failure is
	 * ignored, so no message is sent.
	 */
	private void notifyScannerConnectionStatusUpdated(boolean connected) {
        try {
            final JSONObject payload = new JSONObject();
    	    payload.put("type", "scanner_status");
            payload.put("is_connected", connected);

            notifyJavascriptSubscriberIfConnected(payload);
        } catch(JSONException e) { }
    }
    
    private void gotScan(String scan) {
        if( notificationCallbackContext == null ) {
            LibUtil.logVerbose(TAG, "Received scan '" + scan + "'. But no callback set by webview yet. Ignored");
        } else {
            notifyCordovaOfScan(scan);
        }
    }

    private void notifyCordovaOfScan(String scan) {
        LibUtil.logVerbose(TAG, "Received scan '" + scan + "'. Forwarded to webview. ");

        try {
            notifyJavascriptSubscriberIfConnected(
                getJSONForScan(scan));
        } catch( JSONException e ) {
            LibUtil.logError(TAG, "Could not encode barcode '" + scan + "' as JSON, ignored. ");
        }
    }

    /**
     * For example, the scan "ABC 123" becomes {"type":"scan","barcode":"ABC 123"}.
     */
    private JSONObject getJSONForScan(String scan) throws JSONException
    {
        final JSONObject payload = new JSONObject();
        payload.put("type", "scan");
        payload.put("barcode", scan);
        return payload;
    }

    private void notifyJavascriptSubscriberIfConnected(JSONObject pluginMessage) {
        if( notificationCallbackContext == null ) {
            LibUtil.logVerbose(TAG, "Webview subscription not setup, SocketScan notification ignored.");
        } else {
            notifyJavascriptSubscriber(pluginMessage);
        }
    }

    /**
     * setKeepCallback leaves the JavaScript callback open so the same context can deliver every
     * later message. Without it, Cordova releases the callback after the first result.
     */
    private void notifyJavascriptSubscriber(JSONObject pluginMessage) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, pluginMessage);
        pluginResult.setKeepCallback(true);
        notificationCallbackContext.sendPluginResult(pluginResult);
    }

    /** The Socket Mobile service needs WRITE_EXTERNAL_STORAGE; it is started
     * right away if the permission is held, otherwise the permission is requested.
     */
    private void tryLaunchingSocketScannerService() {
        if( hasRequiredRuntimePermissionForSocket() ) {
            launchSocketScannerService();
        } else {
            requestRequiredPermissionForSocketScannerService();
        }
    }

    /**
     * onCreate must run before increaseViewCount, and each increase here is matched by the
     * decrease in shutdownSocketMobile.
     */
    private void launchSocketScannerService()
    {
        socketScannerSupport = new SocketScannerSupport(cordovaAppContext, "SmrtCordova");
        socketScannerSupport.onCreate();
        socketScannerSupport.increaseViewCount();
   }

    private void shutdownSocketMobile() {
        if( socketScannerSupport != null ) {
            socketScannerSupport.decreaseViewCount();
        }
    }

    /**
     * Registered only for decoded-data broadcasts. It trims the decoded characters and collapses
     * runs of spaces before forwarding them: "  12  34 " becomes "12  34" after trim, then "12
     * 34".
     */
    private class ScanReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Resolve the data
            char[] data = intent.getCharArrayExtra(SocketScannerSupport.EXTRA_DECODEDDATA);

            // Trim and collapse repeated spaces
            String scan = new String(data)
                          .trim().replaceAll(" +", " ");

            gotScan(scan);
        }
    }

    private void setupSmrtSocketPairingManager() {
        barcodeScannerPairingManager = new BarcodeScannerPairingManager(cordovaAppContext, this); 
        barcodeScannerPairingManager.registerReceivers();
        
        scanBeeps = new ScanBeeps();
        scanBeeps.registerReceivers(cordovaAppContext);
    }

    /**
     * This filter includes decoded data, so every scan broadcast reaches both this receiver and
     * ScanReceiver.
     */
    private void registerScanLogger() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(SocketScannerSupport.NOTIFY_SCANPI_INITIALIZED);
        filter.addAction(SocketScannerSupport.NOTIFY_SCANNER_ARRIVAL);
        filter.addAction(SocketScannerSupport.NOTIFY_SCANNER_REMOVAL);
        filter.addAction(SocketScannerSupport.NOTIFY_DECODED_DATA);
        filter.addAction(SocketScannerSupport.NOTIFY_ERROR_MESSAGE);

        loggingScanReceiver = new LoggingScanReceiver();
        cordovaAppContext.registerReceiver(loggingScanReceiver, filter);
    }

    private void registerSocketNotifications() {
        scanReceiver = new ScanReceiver();
        cordovaAppContext.registerReceiver(scanReceiver, new IntentFilter(SocketScannerSupport.NOTIFY_DECODED_DATA));
    }

    /**
     * Identifies this plugin's permission request, so onRequestPermissionResult reacts only to its
     * own results.
     */
    private static int PERMISSION_REQUEST_CODE = 1337;
    
    private boolean hasRequiredRuntimePermissionForSocket() {
        return cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void requestRequiredPermissionForSocketScannerService() {
        cordova.requestPermission(this, PERMISSION_REQUEST_CODE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException {

        // The outcome is read by checking the permission again through cordova, not from
        // grantResults.
        if( requestCode == PERMISSION_REQUEST_CODE ) {
            launchSocketScannerServiceIfHasPermission();
        }
    }

    /**
     * If the permission is still missing, the method only logs an error and makes no new request,
     * so the service stays off until the next initialize.
     */
    private void launchSocketScannerServiceIfHasPermission() {
        if( hasRequiredRuntimePermissionForSocket() ) {
            tryLaunchingSocketScannerService();
        } else {
            LibUtil.logError(TAG, "Need WRITE_EXTERNAL_STORAGE to run Socket Mobile service, please enable in settings. Socket scanners will not work.");
        }
    }

    /**
     * Returns false only when the device has no adapter. enableBluetooth returns true in both of
     * its branches, so setup goes ahead even while the adapter may still be turning on.
     */
    private boolean ensureBluetooth() {
    	BluetoothAdapter bta=BluetoothAdapter.getDefaultAdapter();
    	if(bta==null) {
    		return false;
    	}

    	return enableBluetooth(bta);
    }
    
    private boolean enableBluetooth(BluetoothAdapter bta) {
    	if(bta.isEnabled()) {
    		return true;
    	}
    	
    	bta.enable();
    	
    	return true;
    }
    
    /**
     * The logger and scan receivers are always registered in initialize, so they are unregistered
     * without a check. The pairing manager and scanBeeps are created together, so one null check
     * covers both.
     */
    private void unregisterBroadcastReceivers() {
        cordovaAppContext.unregisterReceiver(loggingScanReceiver);
        cordovaAppContext.unregisterReceiver(scanReceiver);
        if( barcodeScannerPairingManager != null ) {
            barcodeScannerPairingManager.unregisterReceivers();
            
            scanBeeps.unregisterReceivers();
        }
    }
    
    private static final String OLD_SMRT_APP_NAME = "com.brilarel.apps";
    /**
     * If the package named by OLD_SMRT_APP_NAME is installed, this opens the system uninstall
     * screen for it on every initialize.
     */
    private void checkForOldApp() {
    	if( isPackageInstalled(OLD_SMRT_APP_NAME) ) {
    		Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.parse("package:"+OLD_SMRT_APP_NAME));
    		cordova.getActivity().startActivity(intent);
    	}
    }
    
    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
     * exception is turned into the false result.
     */
    private boolean isPackageInstalled(String packagename) {
        try {
            cordovaAppContext.getPackageManager().getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
