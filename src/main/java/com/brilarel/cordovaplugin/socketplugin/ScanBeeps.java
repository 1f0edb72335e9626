/*
 * Each decoded-data broadcast triggers a default data confirmation unless suspended. Each scanner
 * arrival turns off the scanner's automatic sound and rumble and sends a fixed sound
 * configuration. A suspend flag, toggled by two custom broadcasts, gates the decoded-data path.
 * Static helpers send a single confirmation on demand. registerReceivers must run before
 * unregisterReceivers, which uses the context it stores.
 */
package com.brilarel.cordovaplugin.socketplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Sends acknowledge beeps for decoded barcodes and configures the bad beep when a scanner arrives.
 */
public class ScanBeeps {
    private static final String CLSNAME=ScanBeeps.class.getName();

    /**
     * Listen for this intent and suspend the automatic beep on decoded data
     */
    public static final String SUSPEND_AUTO_HANDLING = CLSNAME+".SUSPEND_AUTO_HANDLING";

    /**
     * Listen for this intent and resume the automatic beep on decoded data
     */
    public static final String RESUME_AUTO_HANDLING = CLSNAME+".RESUME_AUTO_HANDLING";

    private static final String TAG = ScanBeeps.class.getName();

    /**
     * Set by registerReceivers and used only to unregister; null until then.
     */
    private Context context;

    /**
     * False by default, so automatic confirmation is on until a suspend broadcast arrives.
     * Receivers registered without a handler run on the main thread, so reads and writes of this
     * flag happen there.
     */
    private boolean suspend;

    public ScanBeeps() {}

    /**
     * One-shot to generate with default beep/led handling
     */
    public static void sendDefaultBeep(Context ctx) {
        // Each one-shot sends a data confirmation broadcast carrying a single true flag that
        // selects default, good or bad handling; any Context can send it.
        Intent i = new Intent(SocketScannerSupport.SET_DATA_CONFIRMATION);
        i.putExtra(SocketScannerSupport.EXTRA_DATA_CONFIRMATION_DEFAULT, true);
        ctx.sendBroadcast(i);
    }

    /**
     * One-shot to generate a good-beep
     */
    public static void sendGoodBeep(Context ctx) {
        Intent i = new Intent(SocketScannerSupport.SET_DATA_CONFIRMATION);
        i.putExtra(SocketScannerSupport.EXTRA_DATA_CONFIRMATION_GOOD, true);
        ctx.sendBroadcast(i);
    }

    /**
     * One-shot to generate a bad-beep
     */
    public static void sendBadBeep(Context ctx) {
        Intent i = new Intent(SocketScannerSupport.SET_DATA_CONFIRMATION);
        i.putExtra(SocketScannerSupport.EXTRA_DATA_CONFIRMATION_BAD, true);
        ctx.sendBroadcast(i);
    }

    public void registerReceivers(Context ctx) {
        context = ctx;
        ctx.registerReceiver(suspendReceiver, new IntentFilter(SUSPEND_AUTO_HANDLING));
        ctx.registerReceiver(resumeReceiver, new IntentFilter(RESUME_AUTO_HANDLING));
        ctx.registerReceiver(decodedReceiver, new IntentFilter(SocketScannerSupport.NOTIFY_DECODED_DATA));
        ctx.registerReceiver(arrivalReceiver, new IntentFilter(SocketScannerSupport.NOTIFY_SCANNER_ARRIVAL));
    }

    public void unregisterReceivers() {
        context.unregisterReceiver(suspendReceiver);
        context.unregisterReceiver(resumeReceiver);
        context.unregisterReceiver(decodedReceiver);
        context.unregisterReceiver(arrivalReceiver);
    }

    private BroadcastReceiver suspendReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LibUtil.logVerbose(TAG, "suspending scanner auto-ack");
            suspend = true;
        }
    };

    private BroadcastReceiver resumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LibUtil.logVerbose(TAG,"resuming scanner auto-ack");
            suspend = false;
        }
    };

    private BroadcastReceiver decodedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            handleScan(context, i);
        }
    };

    private void handleScan(Context ctx, Intent intent) {
        // While suspended, a decoded scan gets no confirmation at all; the intent's contents are
        // never examined.
        if ( !suspend ) {
            sendDefaultBeep(ctx);
        }
    }

    /*
     * When a scanner arrives, disable its automatic sound and rumble and configure the bad beep.
     */
    private BroadcastReceiver arrivalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The auto sound and rumble disable goes out before the sound configuration, and both
            // are sent on every arrival, so a scanner that arrives again is configured again.
            Intent i = new Intent(SocketScannerSupport.DISABLE_AUTO_SOUND_AND_RUMBLE);
            context.sendBroadcast(i);
            configureBadBeep(context);
        }
    };

    private void configureBadBeep(Context ctx) {
        // The three extras are fixed, so every arriving scanner receives the same configuration.
        Intent in = new Intent( SocketScannerSupport.SET_SOUND_CONFIG2);
        in.putExtra(SocketScannerSupport.EXTRA_SOUND_CONFIG_TYPE, 2);
        in.putExtra(SocketScannerSupport.EXTRA_SOUND_CONFIG_FREQUENCY_INT, 1);
        in.putExtra(SocketScannerSupport.EXTRA_SOUND_CONFIG_DURATION, 1000);
        ctx.sendBroadcast(in);
    }

}
