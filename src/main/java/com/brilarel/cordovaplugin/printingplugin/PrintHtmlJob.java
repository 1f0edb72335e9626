/*
 * Runs one print job on a worker thread. It validates a 'BT:XX:XX:XX:XX:XX:XX' printer id, opens a
 * StarIO port to that address and checks the printer status. It then blocks until another thread
 * supplies the receipt bitmap through continuePrintJobWithPrintCommands or cancels the job through
 * exitDueToError. The bitmap is converted to print data for a 576-dot width and written inside a
 * checked block, and the ending status decides between success and an error on the Cordova
 * callback. Failures go through fail, which reports the error and sets exitThread; later steps
 * check shouldExit and stop.
 */
package com.brilarel.cordovaplugin.printingplugin;

import android.content.Context;
import android.graphics.Bitmap;

import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

public class PrintHtmlJob implements Runnable {
	private static final String TAG = PrintHtmlJob.class.getCanonicalName();
	private static final int RECEIPT_WIDTH = 576;
	private static final int GET_PORT_ATTEMPT_FAILED_SLEEP = 500;
	/**
	 * Total getPort calls allowed: a first try, then one retry after a 500 ms pause; the second
	 * failure reports the error.
	 */
	private static final int MAX_GET_PORT_ATTEMPTS = 2;
	private static final String STARIO_PORTABLE_PRINTER_FLAG = "mini";
	private static final int STARIO_TIMEOUT_MS = 20000;

	private CallbackContext callbackContext;
	/**
	 * volatile because continuePrintJobWithPrintCommands writes it from another thread while the
	 * job thread reads it.
	 */
	private volatile Bitmap bitmapToPrint;
	private JSONArray args;
	/**
	 * Set by fail on the job thread, or by exitDueToError from another thread.
	 */
	private volatile boolean exitThread;
	private StarIOPort starIoPort;
	private Context context;
	private String bluetoothMac;
	private StarPrinterStatus printJobStatus;
	private int getPortAttempts = 0;

	public PrintHtmlJob(CallbackContext callbackContext, JSONArray args, Context context) {
		this.callbackContext = callbackContext;
		bitmapToPrint = null;
		this.args = args;
		exitThread = false;
		starIoPort = null;
		this.context = context;
	}


	public void run() {
		extractMacFromPrinterId();
		// An invalid id has already been reported by fail, so no port is opened.
		if (shouldExit()) return;
		startPrintJob();
	}

	private void extractMacFromPrinterId() {
		try {
			String mac = args.getString(0).toUpperCase();
			validateAndFormatMac(mac);
		} catch (JSONException e) {
			fail("Invalid mac argument.");
		}
	}

	private void validateAndFormatMac(String mac){
		// The character class allows colons anywhere, so only the length of 17 and the character
		// set are checked; BT:00:11:22:33:44:55 yields group 1 = 00:11:22:33:44:55.
		Pattern macPattern = Pattern.compile("BT:([0-9A-F:]{17})");
		Matcher matcher = macPattern.matcher(mac);
		if (matcher.matches()) {
			formatValidMac(matcher.group(1));
		} else {
			fail("Invalid Bluetooth printer. Please  specify a bluetooth mac in format 'BT:XX:XX:XX:XX:XX:XX'");
		}
	}

	private void formatValidMac(String mac) {
		bluetoothMac = mac;
	}

	private void startPrintJob() {
		openPort();
		startPrintingIfPortWasOpened();
	}

	private void startPrintingIfPortWasOpened() {
		// A null port means the open attempts failed or the retry sleep was interrupted, and fail
		// has already reported it.
		if (starIoPort == null) {
			return;
		}
		tryToCommunicateWithPrinter();
	}

	private void tryToCommunicateWithPrinter() {
		try {
			checkPrinterStatusAndPrint();
		} catch (StarIOPortException e) {
			handlePrintingException(e);
		} finally {
			// Runs whether the job printed, stopped on a status check, or threw, so the port is
			// released on every path after a successful open.
			releaseStarIOPort();
		}
	}

	private void handlePrintingException(StarIOPortException e) {
		LibUtil.logError(TAG, e);
		fail("Error: " + e.getMessage());
	}

	private void releaseStarIOPort() {
		try {
			StarIOPort.releasePort(starIoPort);
		} catch (StarIOPortException e) {

		}
	}

	private void checkPrinterStatusAndPrint() throws StarIOPortException {
		// Status before printing; endCheckedBlock later overwrites this field with the status
		// after the write.
		printJobStatus = starIoPort.beginCheckedBlock();
		if (checkStatusBeforePrint()) {
			awaitPrintCommandsThenWriteJob();
		}
	}

	/**
	 * synchronized because wait needs this object's monitor. The setters take the same lock, so a
	 * bitmap or exit request that arrives before the wait is seen by the loop condition rather
	 * than missed. The loop also re-checks after every wake-up.
	 */
	private synchronized void awaitPrintCommandsThenWriteJob() throws StarIOPortException {
		while (bitmapToPrint == null && !shouldExit()) {
			sleepThreadAwaitingPrintCommands();
		}
		writePrintJobUnlessShouldExit();
	}

	private void sleepThreadAwaitingPrintCommands() throws StarIOPortException {
		try {
			wait(); //waits until continuePrintJobWithPrintCommands or exitDueToError notifies this thread
		} catch (InterruptedException e) {
			fail("interrupted");
		}
	}

	private void writePrintJobUnlessShouldExit() throws StarIOPortException {
		if (shouldExit()) return;
		sendPrintCommandsToPort();
	}

	private void sendPrintCommandsToPort() throws StarIOPortException {
		byte[] printData = bitmapToStarPrintingByteArray();
		starIoPort.writePort(printData, 0, printData.length);
		// The status after the write is what setReturnStatusAfterPrint inspects.
		printJobStatus = starIoPort.endCheckedBlock();
		LibUtil.logVerbose(TAG, "write to port finished.");
		setReturnStatusAfterPrint();
	}

	private byte[] bitmapToStarPrintingByteArray() throws StarIOPortException {
		LibUtil.logVerbose(TAG, "creating print commands (scaling and compressing image)");
		// The bitmap is passed with RECEIPT_WIDTH as the width in dots.
		StarBitmap stBitmap = new StarBitmap(bitmapToPrint, false, RECEIPT_WIDTH);
		byte[] printData = stBitmap.getImageEscPosDataForPrinting(true, true);
		LibUtil.logVerbose(TAG, "print commands created, writing to port");
		return printData;
	}

	private boolean checkStatusBeforePrint() {
		// Only the offline flag stops the job before printing.
		if (printJobStatus.offline) {
			fail("Printer is offline");
		}
		return !shouldExit();
	}

	private void setReturnStatusAfterPrint() {
		// Checked in order, so only the first matching fault is reported: an open cover with no
		// paper reports the cover.
		if (printJobStatus.coverOpen) {
			fail("Printer cover is open");
		} else if (printJobStatus.receiptPaperEmpty) {
			fail("Receipt paper is empty");
		} else if (printJobStatus.offline) {
			fail("Printer went offline during printing");
		} else {
			callbackContext.success();
		}
	}

	private void openPort() {
		try {
			starIoPort = starIOGetPort();
		} catch (StarIOPortException e) {
			openPortFailed();
		}
	}

	private void openPortFailed() {
		getPortAttempts++;
		maybeRunAnotherOpenPortAttempt();
	}

	private void maybeRunAnotherOpenPortAttempt() {
		if (getPortAttempts >= MAX_GET_PORT_ATTEMPTS) {
			fail("Failed to contact printer");
		} else {
			sleepBeforeRunningAnotherOpenPortAttempt();
		}
	}

	private void sleepBeforeRunningAnotherOpenPortAttempt() {
		sleep(GET_PORT_ATTEMPT_FAILED_SLEEP);
		if (shouldExit()) return;
		tryOpeningPortAgain();
	}

	private void tryOpeningPortAgain() {
		LibUtil.logVerbose(TAG, "Failed to open bluetooth printer " + bluetoothMac + ", attempt #" + getPortAttempts);
		openPort();
	}

	private void fail(String errorMessage) {
		LibUtil.logError(TAG, "Print fail: "+errorMessage);
		callbackContext.error(errorMessage);
		// Set after reporting, so the later shouldExit checks skip the remaining steps.
		exitThread = true;
	}

	private boolean shouldExit(){
		return exitThread;
	}

	private StarIOPort starIOGetPort() throws StarIOPortException {
		// The 'BT:' prefix removed during validation is added back for the port name.
		return StarIOPort.getPort("BT:" + bluetoothMac, STARIO_PORTABLE_PRINTER_FLAG, STARIO_TIMEOUT_MS, context);
	}

	private void sleep(int millis){
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			fail("interrupted");
		}
	}

	/**
	 * Called from another thread with the rendered receipt; notify wakes the job thread waiting in
	 * sleepThreadAwaitingPrintCommands.
	 */
	public synchronized void continuePrintJobWithPrintCommands(Bitmap bm) {
		bitmapToPrint = bm;
		notify();
	}

	/**
	 * Lets another thread cancel a job that is waiting for its bitmap; this method sends no error
	 * to the Cordova callback.
	 */
	public synchronized void exitDueToError(){
		exitThread = true;
		notify();
	}

}
