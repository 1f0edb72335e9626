/*
 * Runs one credit transaction on a PAX terminal through a PosLink and answers the Cordova
 * callback. run builds the PaymentRequest from the payload and the mapped type, calls
 * ProcessTrans, and then either reports an error when the result code is not OK or turns the
 * PosLink's PaymentResponse into a JSON object. The PaymentRequest is created in the constructor
 * and kept, so the response JSON can echo its ExtData. Each instance holds a single callback
 * context, so a run answers that one call.
 */
package com.brilarel.cordovaplugin.paxplugin;

import android.util.Log;

import com.pax.poslink.PaymentRequest;
import com.pax.poslink.PaymentResponse;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentRequestProcessor {
	private static final String TAG = "com.brilarel.cordovaplugin.paxplugin.SmrtPaxService";

	private final PosLink posLink;
	private final CallbackContext callbackContext;
	private final PaymentRequest paymentRequest;
	private final String type;
	private final String amount;
	private final String reference;
	private final String originalTransactionRef;
	private final String custid;
	private final String smrtTransactionType;

	/**
	 * type is the PAX name (SALE, VOID or RETURN) from SmrtPaxService.getTransactionType, not the
	 * payload's JavaScript name.
	 */
	public PaymentRequestProcessor(PaymentRequestPayload payload, String type, PosLink posLink, CallbackContext callbackContext) {
		this.type = type;
		this.amount = payload.amount;
		this.reference = payload.ref;
		this.originalTransactionRef = payload.originalTransactionRef;
		this.custid = payload.custid;
		this.smrtTransactionType = payload.smrtTransactionType;
		this.posLink = posLink;
		this.callbackContext = callbackContext;
		this.paymentRequest = new PaymentRequest();
	}

	public void run() {
		// The request must be set on posLink before ProcessTrans. SmrtPaxService calls run from
		// the Cordova thread pool, so this call happens off the WebView thread.
		posLink.PaymentRequest = makePaymentRequest();
		ProcessTransResult result = posLink.ProcessTrans();

		// The response is read from posLink after ProcessTrans has filled it.
		handleResponse(posLink.PaymentResponse, result);
	}

	private void handleResponse(PaymentResponse response, ProcessTransResult result) {
		// This code only tells whether the exchange with the terminal worked. A declined card
		// still arrives here as OK and is reported as a success with status declined. Any other
		// code gets one generic error, and the response is not read.
		if (result.Code != ProcessTransResult.ProcessTransResultCode.OK) {
			handleError();
			return;
		}

		onSuccess(response);
	}

	private void onSuccess(PaymentResponse response) {
		JSONObject responseJson;
		try {
			responseJson = makeResponseJSON(response);
		} catch (JSONException e) {
			// When building the JSON fails, the call still succeeds, but with a plain message in
			// place of the object, so the app may receive a string.
			callbackContext.success("Transaction succeeded but there was an error when parsing the response");
			return;
		}
		callbackContext.success(responseJson);
	}

	private void handleError() {
		callbackContext.error("error in payment transaction");
	}

	private PaymentRequest makePaymentRequest() {
		// Tender is always credit; only the transaction type varies.
		this.paymentRequest.TenderType = this.paymentRequest.ParseTenderType("CREDIT");
		this.paymentRequest.TransType = this.paymentRequest.ParseTransType(this.type); // SALE / RETURN / VOID

		paymentRequest.ECRRefNum = this.reference;

		// VOID sends only the original reference, and SALE and RETURN send only the amount, so a
		// VOID ignores the amount it was given.
		if (this.type.equals("VOID")) {
			this.paymentRequest.OrigRefNum = this.originalTransactionRef;
		} else if (this.type.equals("SALE") || this.type.equals("RETURN")) {
			this.paymentRequest.Amount = this.amount;
		}

		return this.paymentRequest;
	}

	private JSONObject makeResponseJSON(PaymentResponse response) throws JSONException {
		final JSONObject responseJSON = new JSONObject();
		// Both nested objects are built before any put. Either may throw JSONException, which
		// onSuccess turns into the string answer.
		final JSONObject transactionInfo = buildTransactionInfo(response);
		final JSONObject cardInfo = buildCardInfo(response);
		responseJSON.put("transactionInfo", transactionInfo);
		// reference and custid echo values kept from the request, while transactionReference and
		// amount come from the terminal's RefNum and ApprovedAmount.
		responseJSON.put("reference", this.reference);
		responseJSON.put("transactionReference", response.RefNum);
		responseJSON.put("amount", response.ApprovedAmount);
		responseJSON.put("custid", this.custid);
		// status is the mapped ResultTxt, e.g. DECLINE becomes declined, and unmapped text gives
		// an empty string.
		responseJSON.put("status", getResponseStatus(response.ResultTxt));
		responseJSON.put("transactionType", this.type);
		responseJSON.put("smrtTransactionType", this.smrtTransactionType);
		responseJSON.put("requestExtData", this.paymentRequest.ExtData);
		// last4 and authCode are repeated inside transactionInfo from the same response fields.
		responseJSON.put("last4", response.BogusAccountNum);
		responseJSON.put("authCode", response.AuthCode);
		responseJSON.put("cardBin", response.CardInfo.CardBin);
		responseJSON.put("newCardBin", response.CardInfo.NewCardBin);
		responseJSON.put("cardInfo", cardInfo);
		return responseJSON;
	}

	private JSONObject buildTransactionInfo(PaymentResponse response) throws JSONException {
		final JSONObject info = new JSONObject();
		info.put("resultCode", response.ResultCode);
		info.put("authCode", response.AuthCode);
		info.put("resultTxt", response.ResultTxt);
		info.put("refNum", response.RefNum);
		info.put("cvResponse", response.CvResponse);
		info.put("approvedAmount", response.ApprovedAmount);
		info.put("gatewayTransactionID", response.GatewayTransactionID);
		info.put("hostResponse", response.HostResponse);
		info.put("hostDetailedMessage", response.HostDetailedMessage);
		info.put("hostCode", response.HostCode);
		info.put("rawResponse", response.RawResponse);
		info.put("message", response.Message);
		info.put("avsResponse", response.AvsResponse);
		info.put("extData", response.ExtData);
		// EMV tags nest as their own object inside transactionInfo.
		info.put("emvTagInfo", buildEMVTagInfo(response.PaymentEmvTag));
		info.put("signData", response.SignData);
		info.put("retrievalReferenceNumber", response.RetrievalReferenceNumber);
		info.put("last4", response.BogusAccountNum);
		info.put("cardType", response.CardType);
		return info;
	}

	private JSONObject buildCardInfo(PaymentResponse response) throws JSONException {
		final JSONObject info = new JSONObject();
		// Every field here comes from the response's TORResponseInfo sub-object.
		info.put("maskedPan", response.TORResponseInfo.MaskedPAN);
		info.put("hostResponseCode", response.TORResponseInfo.HostResponseCode);
		info.put("hostResponseMessage", response.TORResponseInfo.HostResponseMessage);
		return info;
	}

	private JSONObject buildEMVTagInfo(PaymentResponse.PaymentEmvTag emvTagInfo) throws JSONException {
		JSONObject object = new JSONObject();
		object.put("tsi", emvTagInfo.Tsi);
		object.put("aid", emvTagInfo.Aid);
		object.put("appLabel", emvTagInfo.AppLabel);
		object.put("appPreferName", emvTagInfo.AppPreferName);
		object.put("tvr", emvTagInfo.Tvr);
		object.put("ac", emvTagInfo.Ac);
		object.put("iad", emvTagInfo.Iad);
		return object;
	}

	private String getResponseStatus(String ResultTxt) {
		// maps the terminal's result text to the status reported to the app
		switch (ResultTxt) {
			case "OK":
				return "success";
			case "DECLINE":
				return "declined";
			case "TIMEOUT":
				return "timeout";
			case "ABORTED":
				return "aborted";
			case "DUP TRANSACTION":
				return "dupTransaction";
			case "CARD EXPIRED":
				return "cardExpired";
			// Matching is exact and case-sensitive, so "ok" or "Decline" also returns an empty
			// string.
			default:
				return "";
		}
	}

	private void log(String string) {
		Log.w(TAG, string);
	}
}
