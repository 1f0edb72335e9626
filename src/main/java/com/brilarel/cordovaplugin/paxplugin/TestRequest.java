/*
 * Pings the PAX terminal by sending an INIT manage request through the given PosLink, then answers
 * the Cordova callback once. A non-OK result gets a generic error. Otherwise it joins the result
 * code and text, serial number, OS version, MAC address and screen size into one text answer.
 */
package com.brilarel.cordovaplugin.paxplugin;

import com.pax.poslink.ManageRequest;
import com.pax.poslink.ManageResponse;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;

import org.apache.cordova.CallbackContext;

public class TestRequest {
	private static final String TAG = "com.brilarel.cordovaplugin.paxplugin.SmrtPaxService";

	private final CallbackContext callbackContext;
	private final PosLink posLink;

	public TestRequest(PosLink posLink, CallbackContext callbackContext) {
		this.posLink = posLink;
		this.callbackContext = callbackContext;
	}

	public void run() {
		ManageRequest manageRequest = new ManageRequest();
		manageRequest.TransType = manageRequest.ParseTransType("INIT");

		this.posLink.ManageRequest = manageRequest;

		ProcessTransResult ptResult = this.posLink.ProcessTrans();
		if (ptResult.Code != ProcessTransResult.ProcessTransResultCode.OK) {
			callbackContext.error("error in poslink transaction");
			return;
		}

		ManageResponse response = this.posLink.ManageResponse;
		// Lines are separated by CRLF, and the first holds code and text joined by " - ".
		String responseStr = response.ResultCode + " - " + response.ResultTxt + "\r\nSN: " + response.SN + "\r\nOS Version: " + response.OSVersion + "\r\nMac Address: " + response.MacAddress + "\r\nLines Per Screen: " + response.LinesPerScreen + "\r\nCharsPerLine: " + response.CharsPerLine;
		callbackContext.success(responseStr);
	}
}
