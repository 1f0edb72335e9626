/*
 * Pairs the device with a Bluetooth printer whose MAC arrives as the first argument, as twelve hex
 * digits without separators. run converts the MAC to colon form, unpairs the device, and then
 * starts pairing with a fixed PIN whether the unpair succeeded or failed. Each step is
 * asynchronous, and the SmrtBluetooth callbacks below start the next one. A pair failure leads to
 * one discovery run, followed by further pair attempts up to the limit. The Cordova callback gets
 * success on the first successful pairing, or an error when the MAC is invalid, discovery fails or
 * the attempts run out.
 */
package com.brilarel.cordovaplugin.printingplugin;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

public class PairPrinterJob implements Runnable {
	private static final String TAG = PairPrinterJob.class.getCanonicalName();
	private static final String STAR_PRINTER_PIN = "1234";
	private static final int MAX_ATTEMPTS = 3;

	private CallbackContext callbackContext;
	private JSONArray args;
	private Context context;
	private String bluetoothMac;
	private boolean validMac;
	private SmrtBluetooth smrtBluetooth;
	private BluetoothDevice device;

	private int attempts;

	/**
	 * Set once discovery succeeds; after that, a failed pair retries directly instead of
	 * discovering again.
	 */
	private boolean discovered;

	public PairPrinterJob(Context context, CallbackContext callbackContext, JSONArray args) {
		this.callbackContext = callbackContext;
		this.args = args;
		this.context = context;
		validMac = false;
		discovered = false;
	}

	public void run() {
		smrtBluetooth = new SmrtBluetooth();
		extractMac();
		pairUnlessInvalid();
	}

	private void pairUnlessInvalid() {
		if (!validMac) {
			callbackContext.error("Invalid mac:" + bluetoothMac);
			return;
		}
		unpairIfAlreadyPaired();
	}

	private void unpairIfAlreadyPaired() {
		LibUtil.logVerbose(TAG, "Attempting to pair with " + bluetoothMac);
		device = smrtBluetooth.getDeviceFromAddr(bluetoothMac);
		smrtBluetooth.unpair(context, device, unpairedCallback);
	}

	private void extractMac() {
		try {
			// Uppercased first, so lowercase hex digits also match the pattern.
			String mac = args.getString(0).toUpperCase();
			bluetoothMac = mac;
			validateAndFormatMac(mac);
		} catch (JSONException e) {
			callbackContext.error("Invalid mac argument.");
		}
	}

	private void validateAndFormatMac(String mac){
		// Exactly twelve hex digits with no colons; anything else leaves validMac false, and
		// pairUnlessInvalid reports the error.
		Pattern macPattern = Pattern.compile("[0-9A-F]{12}");
		Matcher matcher = macPattern.matcher(mac);
		if (matcher.matches()) {
			formatValidMac(mac);
		}
	}

	private void formatValidMac(String mac) {
		validMac = true;
		// Insert a colon after every two hex digits and drop the trailing one
		bluetoothMac = mac.replaceAll("(.{2})", "$1:").substring(0, 17);
	}

	private void tryPair() {
		// attempts is incremented only in sendPairingCommand, so pairing is sent while attempts is
		// 0 to 2, up to three times in total.
		if (attempts >= MAX_ATTEMPTS) {
			failedToPair();
		} else {
			sendPairingCommand();
		}
	}

	/**
	 * Both outcomes lead to a pairing attempt, so a failed unpair does not stop the job.
	 */
	private SmrtBluetooth.Callback unpairedCallback = new SmrtBluetooth.Callback() {
		@Override
		public void success() {
			tryPair();
		}

		@Override
		public void fail() {
			tryPair();
		}
	};

	private SmrtBluetooth.Callback pairResultCallback = new SmrtBluetooth.Callback() {
		@Override
		public void success() {
			callbackContext.success();
		}

		@Override
		public void fail() {
			// Example: pair fails, discovery succeeds, pair fails, pair fails. That gives three
			// pair commands, after which tryPair reports the error.
			if (discovered)
				tryPair();
			else
				discoverAndPair();
		}
	};

	private SmrtBluetooth.Callback discoverResultCallback = new SmrtBluetooth.Callback() {
		@Override
		public void success() {
			discovered = true;
			tryPair();
		}

		@Override
		public void fail() {
			failedToPair();
		}
	};

	private void failedToPair() {
		callbackContext.error("Failed to pair with printer");
	}

	private void sendPairingCommand() {
		attempts++;
		smrtBluetooth.pair(context, device, STAR_PRINTER_PIN, pairResultCallback);
	}

	private void discoverAndPair() {
		// Discovery searches by the device's own address; only a successful discovery leads back
		// to pairing.
		smrtBluetooth.discover(context, device.getAddress(), discoverResultCallback);
	}
}
