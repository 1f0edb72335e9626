/*
 * Counts the views using the scanner. The first increaseViewCount registers the command receiver
 * and opens ScanAPI through ScanApiHelper; when the count returns to zero the receiver is
 * unregistered, ScanAPI is closed and all scanners are forgotten. Listener callbacks from the
 * ScanAPI loop keep a map of scanners by name and send the NOTIFY_* broadcasts, and each arriving
 * scanner is configured. Command broadcasts become queued property commands for one named scanner
 * or for all of them, and failures are only logged through logResult. onCreate must run before the
 * count is first raised.
 */
package com.brilarel.cordovaplugin.socketplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.socketmobile.scanapi.ISktScanObject;
import com.socketmobile.scanapi.ISktScanProperty;
import com.socketmobile.scanapi.SktScanApi;
import com.socketmobile.scanapi.SktScanErrors;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Socket Mobile scanner service of the app: runs ScanAPI while a view uses it, turns scanner
 * events into the NOTIFY_* broadcasts, and carries out the command broadcasts on the scanners.
 */
public class SocketScannerSupport implements ScanApiHelper.Listener {
    private static final String CLSNAME = SocketScannerSupport.class.getName();

    /**
     * Actions and extras carry the class name as a prefix, which keeps them distinct from other
     * broadcasts.
     */
    public static final String NOTIFY_SCANPI_INITIALIZED = CLSNAME + ".NOTIFY_SCANPI_INITIALIZED";
    public static final String NOTIFY_SCANNER_ARRIVAL = CLSNAME + ".NOTIFY_SCANNER_ARRIVAL";
    public static final String NOTIFY_SCANNER_REMOVAL = CLSNAME + ".NOTIFY_SCANNER_REMOVAL";
    public static final String NOTIFY_DECODED_DATA = CLSNAME + ".NOTIFY_DECODED_DATA";
    public static final String NOTIFY_ERROR_MESSAGE = CLSNAME + ".NOTIFY_ERROR_MESSAGE";

    public static final String SET_DATA_CONFIRMATION = CLSNAME + ".SET_DATA_CONFIRMATION";
    public static final String DEACTIVATE_SCANNER = CLSNAME + ".DEACTIVATE_SCANNER";
    public static final String DISABLE_AUTO_SOUND_AND_RUMBLE = CLSNAME + ".DISABLE_AUTO_SOUND_AND_RUMBLE";
    public static final String SET_SOUND_CONFIG2 = CLSNAME + ".SET_SOUND_CONFIG2";

    public static final String EXTRA_DEVICENAME = CLSNAME + ".EXTRA_DEVICENAME";
    public static final String EXTRA_DECODEDDATA = CLSNAME + ".EXTRA_DECODEDDATA";
    public static final String EXTRA_ERROR_MESSAGE = CLSNAME + ".EXTRA_ERROR_MESSAGE";
    public static final String EXTRA_RECONNECT = CLSNAME + ".EXTRA_RECONNECT";
    public static final String EXTRA_DATA_CONFIRMATION_DEFAULT = CLSNAME + ".EXTRA_DATA_CONFIRMATION_DEFAULT";
    public static final String EXTRA_DATA_CONFIRMATION_GOOD = CLSNAME + ".EXTRA_DATA_CONFIRMATION_GOOD";
    public static final String EXTRA_DATA_CONFIRMATION_BAD = CLSNAME + ".EXTRA_DATA_CONFIRMATION_BAD";
    public static final String EXTRA_SOUND_CONFIG_TYPE = CLSNAME + ".EXTRA_SOUND_CONFIG_TYPE";
    public static final String EXTRA_SOUND_CONFIG_FREQUENCY_INT = CLSNAME + ".EXTRA_SOUND_CONFIG_FREQUENCY_INT";
    public static final String EXTRA_SOUND_CONFIG_DURATION = CLSNAME + ".EXTRA_SOUND_CONFIG_DURATION";

    private final Context context;
    private final String appName;
    /**
     * Keyed by device name; concurrent because the ScanAPI loop writes it while the receiver reads
     * it on the main thread.
     */
    private final Map<String, DeviceInfo> devices = new ConcurrentHashMap<>();
    private ScanApiHelper scanApiHelper;
    /**
     * Each increase must be matched by one decrease; only the steps from 0 to 1 and from 1 to 0
     * open or close anything.
     */
    private int viewCount;

    public SocketScannerSupport(Context context, String appName) {
        this.context = context;
        this.appName = appName;
    }

    public void onCreate() {
        scanApiHelper = new ScanApiHelper(new SktScanApi(), this);
    }

    public void increaseViewCount() {
        viewCount++;
        // Only the first view opens ScanAPI: with two views, the second increase and the first
        // decrease change nothing.
        if (viewCount == 1) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(SET_DATA_CONFIRMATION);
            filter.addAction(DEACTIVATE_SCANNER);
            filter.addAction(DISABLE_AUTO_SOUND_AND_RUMBLE);
            filter.addAction(SET_SOUND_CONFIG2);
            context.registerReceiver(commandReceiver, filter);
            Debug.MSG(Debug.kLevelTrace, appName + " opens ScanAPI");
            scanApiHelper.open();
        }
    }

    public void decreaseViewCount() {
        viewCount--;
        if (viewCount == 0) {
            Debug.MSG(Debug.kLevelTrace, appName + " closes ScanAPI");
            context.unregisterReceiver(commandReceiver);
            scanApiHelper.close();
            // All scanners become unknown at once, so later commands reach none until new
            // arrivals.
            devices.clear();
        }
    }

    @Override
    public void onScanApiOpened(long result) {
        // Success and failure each send one broadcast, so receivers learn the outcome of every
        // open.
        if (SktScanErrors.SKTSUCCESS(result)) {
            context.sendBroadcast(new Intent(NOTIFY_SCANPI_INITIALIZED));
        } else {
            Debug.MSG(Debug.kLevelError, "ScanAPI failed to open: " + result);
            context.sendBroadcast(new Intent(NOTIFY_ERROR_MESSAGE)
                    .putExtra(EXTRA_ERROR_MESSAGE, "Failed to open ScanAPI: " + result));
        }
    }

    @Override
    public void onDeviceArrival(DeviceInfo device) {
        // Recorded before the broadcast, so a command sent in reply to NOTIFY_SCANNER_ARRIVAL
        // already finds the scanner.
        devices.put(device.getName(), device);
        // Configuration only queues commands, which the loop sends after this callback returns, so
        // the arrival broadcast goes out before the scanner is configured.
        SymbologySetter symbologySetter = new SymbologySetter(scanApiHelper, device);
        symbologySetter.logAndSetSymbologyTypesEnable();
        symbologySetter.setITFBarcodeLength();
        new StartupRoleSetter(scanApiHelper, device).enableReconnect();
        context.sendBroadcast(new Intent(NOTIFY_SCANNER_ARRIVAL).putExtra(EXTRA_DEVICENAME, device.getName()));
    }

    @Override
    public void onDeviceRemoval(DeviceInfo device) {
        devices.remove(device.getName());
        context.sendBroadcast(new Intent(NOTIFY_SCANNER_REMOVAL).putExtra(EXTRA_DEVICENAME, device.getName()));
    }

    @Override
    public void onDecodedData(DeviceInfo device, char[] data) {
        // The decoded characters go as a char array extra, unchanged.
        context.sendBroadcast(new Intent(NOTIFY_DECODED_DATA)
                .putExtra(EXTRA_DEVICENAME, device.getName())
                .putExtra(EXTRA_DECODEDDATA, data));
    }

    private final ICommandContextCallback logResult = new ICommandContextCallback() {
        @Override
        public void run(ISktScanObject scanObject) {
            // Only failures are logged; a success is silent, and no result goes back to whoever
            // sent the command broadcast.
            long result = scanObject.getMessage().getResult();
            if (!SktScanErrors.SKTSUCCESS(result)) {
                Debug.MSG(Debug.kLevelWarning, "scanner command " + scanObject.getProperty().getID() + " failed: " + result);
            }
        }
    };

    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            String action = intent.getAction();
            if (DEACTIVATE_SCANNER.equals(action)) {
                // An unknown or missing name finds no DeviceInfo and nothing happens;
                // EXTRA_RECONNECT defaults to true, so a plain deactivate only disconnects.
                deactivate(devices.get(intent.getStringExtra(EXTRA_DEVICENAME)), intent.getBooleanExtra(EXTRA_RECONNECT, true));
                return;
            }
            // The other actions apply to every known scanner, and with none known they do nothing.
            for (DeviceInfo device : devices.values()) {
                if (SET_DATA_CONFIRMATION.equals(action)) {
                    scanApiHelper.postSetProperty(device, ISktScanProperty.kSktScanPropIdDataConfirmationDevice, logResult,
                            dataConfirmation(intent));
                } else if (DISABLE_AUTO_SOUND_AND_RUMBLE.equals(action)) {
                    scanApiHelper.postSetProperty(device, ISktScanProperty.kSktScanPropIdLocalDecodeActionDevice, logResult,
                            ISktScanProperty.kSktScanLocalDecodeActionNone);
                } else if (SET_SOUND_CONFIG2.equals(action)) {
                    scanApiHelper.postSetProperty(device, ISktScanProperty.kSktScanPropIdSoundConfigDevice, logResult,
                            intent.getIntExtra(EXTRA_SOUND_CONFIG_TYPE, 0),
                            intent.getIntExtra(EXTRA_SOUND_CONFIG_FREQUENCY_INT, 0),
                            intent.getIntExtra(EXTRA_SOUND_CONFIG_DURATION, 0));
                }
            }
        }
    };

    private static int dataConfirmation(Intent intent) {
        // GOOD wins when both GOOD and BAD are set; with neither set the default confirmation is
        // sent.
        if (intent.getBooleanExtra(EXTRA_DATA_CONFIRMATION_GOOD, false)) {
            return ISktScanProperty.kSktScanDataConfirmationGood;
        }
        if (intent.getBooleanExtra(EXTRA_DATA_CONFIRMATION_BAD, false)) {
            return ISktScanProperty.kSktScanDataConfirmationBad;
        }
        return ISktScanProperty.kSktScanDataConfirmationDefault;
    }

    /** Without reconnect the scanner first stops reconnecting to this host; then it is let go. */
    private void deactivate(DeviceInfo device, boolean reconnect) {
        if (device == null) {
            return;
        }
        if (!reconnect) {
            // Runs before the disconnect is posted, so anything it queues goes ahead of the
            // disconnect in the helper's queue.
            new StartupRoleSetter(scanApiHelper, device).disableReconnect();
        }
        // No values: the disconnect property carries no data.
        scanApiHelper.postSetProperty(device, ISktScanProperty.kSktScanPropIdDisconnectDevice, logResult);
    }
}
