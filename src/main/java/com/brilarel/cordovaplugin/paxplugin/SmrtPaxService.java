/*
 * Cordova plugin that routes JavaScript actions to a PAX terminal through the POSLink library.
 * initialize must run first: it initializes POSLinkAndroid with the application context, keeps
 * that context for building PosLink objects, and asks for storage permissions when they are
 * missing. execute maps action names to handlers. payment and ping build a fresh PosLink with
 * fixed settings and run a processor on the Cordova thread pool, which answers the callback later.
 * cancel_transaction acts on the PosLink kept from the latest payment.
 */
package com.brilarel.cordovaplugin.paxplugin;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.pax.poslink.CommSetting;
import com.pax.poslink.LogSetting;
import com.pax.poslink.POSLinkAndroid;
import com.pax.poslink.PosLink;

import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova entry point for the PAX terminal. Each payment and ping builds its own PosLink.
 */
public class SmrtPaxService extends CordovaPlugin {
	private static final String TAG = "com.brilarel.cordovaplugin.paxplugin.SmrtPaxService";

	private static final int PERMISSION_REQUEST_CODE = 1337;

	private CordovaInterface cordova;
	private CordovaWebView webView;
	private Activity activity;
	private Context cordovaAppContext;
	/**
	 * Null until the first payment. It is replaced by each payment and is only read by
	 * cancelTransaction.
	 */
	private PosLink paymentPosLink;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);

		this.cordova = cordova;
		final Context appContext = this.cordova.getActivity().getApplicationContext();

		// Runs before any PosLink is built by getPosLink, since those use the application context
		// stored next.
		POSLinkAndroid.init(appContext);

		this.cordovaAppContext = appContext;
		this.activity = this.cordova.getActivity();

		requestPermissionsIfNeeded();
	}

	private PosLink getPosLink() {
		// A new PosLink is made for every payment and ping; a cancel goes to the last payment's.
		PosLink posLink = new PosLink(this.cordovaAppContext);
		posLink.SetCommSetting(getCommSetting());
		return posLink;
	}

	private void setupLogging() {
		String appFolder = this.cordovaAppContext.getExternalFilesDir(null).getPath();
		LogSetting.setLogMode(true);
		LogSetting.setLevel(LogSetting.LOGLEVEL.DEBUG);
		LogSetting.setOutputPath(appFolder);
	}

	private void requestPermissionsIfNeeded() {
		// Both permissions are requested when either one is missing, and initialize does not wait
		// for the answer.
		if (!this.cordova.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")
				|| !this.cordova.hasPermission("android.permission.READ_EXTERNAL_STORAGE")) {
			this.cordova.requestPermission(this, PERMISSION_REQUEST_CODE, "android.permission.WRITE_EXTERNAL_STORAGE");
			this.cordova.requestPermission(this, PERMISSION_REQUEST_CODE, "android.permission.READ_EXTERNAL_STORAGE");
		}
	}

	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
		// Returning true tells Cordova the action is known. payment and ping answer the callback
		// later, from the thread pool.
		switch (action) {
			case "test":
				callbackContext.success("test action response");
				return true;
			case "payment":
				this.runPaymentRequest(data, callbackContext);
				return true;
			case "ping":
				this.runPingRequest(callbackContext);
				return true;
			case "cancel_transaction":
				this.cancelTransaction();
				return true;
			default:
				return false;
		}
	}

	private void cancelTransaction() {
		// Before any payment has run there is nothing to cancel, so the call does nothing.
		if (this.paymentPosLink != null) {
			this.paymentPosLink.CancelTrans();
		}
	}

	private void runPaymentRequest(JSONArray data, CallbackContext callbackContext) {
		// Catches errors raised before the request is queued, such as a missing field or an
		// unknown type, and answers with their message. Failures inside the queued run are not
		// caught here.
		try {
			tryRunPaymentRequest(data, callbackContext);
		} catch (Exception e) {
			callbackContext.error(e.getMessage());
		}
	}

	private void tryRunPaymentRequest(JSONArray data, CallbackContext callbackContext) throws Exception {
		// Reading and mapping come first, so a bad payload fails before paymentPosLink is
		// replaced.
		PaymentRequestPayload options = getRequestOptions(data);
		String type = getTransactionType(options.transactionType);

		// Stored before queuing, so a cancel sent while the terminal is busy reaches this PosLink.
		this.paymentPosLink = getPosLink();
		PaymentRequestProcessor requestProcessor = new PaymentRequestProcessor(options, type, this.paymentPosLink, callbackContext);
		this.cordova.getThreadPool().execute(requestProcessor::run);
	}

	/**
	 * Maps the JavaScript names to PAX transaction types, e.g. "refund" becomes "RETURN". An
	 * unknown name throws, and then no request is sent and the error is answered.
	 */
	private String getTransactionType(String transactionType) throws Exception {
		switch (transactionType) {
			case "sale":
				return "SALE";
			case "void":
				return "VOID";
			case "refund":
				return "RETURN";
			default:
				throw new Exception("Invalid transaction type");
		}
	}

	private PaymentRequestPayload getRequestOptions(JSONArray data) throws JSONException {
		// Only the first array element is read. getString throws for any missing key, so all five
		// fields must be present even when unused; for example, a VOID still needs an amount.
		JSONObject obj = data.getJSONObject(0);
		final String ref = obj.getString("reference");
		final String amount = obj.getString("amount");
		final String custid = obj.getString("custid");
		final String transactionType = obj.getString("transactionType");
		final String origTransRef = obj.getString("originalTransactionReference");
		
		// smrtTransactionType is optional and defaults to an empty string
		String smrtTransactionType = "";
		try {
			smrtTransactionType = obj.getString("smrtTransactionType");
		} catch(JSONException e) {
		}
		
		return new PaymentRequestPayload(ref, amount, custid, transactionType, origTransRef, smrtTransactionType);
	}

	private void runPingRequest(CallbackContext callbackContext) {
		// A ping uses its own PosLink and leaves paymentPosLink unchanged.
		TestRequest testRequest = new TestRequest(getPosLink(), callbackContext);
		this.cordova.getThreadPool().execute(testRequest::run);
	}

	private static CommSetting getCommSetting() {
		CommSetting commSetting = new CommSetting();

		// Every connection setting is fixed here, and none comes from the JavaScript side.
		commSetting.setType("AIDL");
		commSetting.setTimeOut("3000");
		commSetting.setSerialPort("COM1");
		commSetting.setBaudRate("9600");

		commSetting.setDestIP("172.16.20.15");
		commSetting.setDestPort("10009");

		commSetting.setMacAddr("");
		commSetting.setEnableProxy(false);

		return commSetting;
	}

	@Override
	public void onDestroy() {
	}

	protected void log(String string) {
		Log.w(TAG, string);
	}

	protected void logException(Exception e) {
		// The stack trace is logged as a single line after the message.
		log(e.getMessage());
		log(Arrays.toString(e.getStackTrace()));
	}
}
