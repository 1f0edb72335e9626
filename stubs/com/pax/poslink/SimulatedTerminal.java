// Stand-in for the PAX payment terminal itself (a device): one simulated terminal for the whole app,
// answering each request from what it holds. A test presents the customer's card with presentCard
// and takes the terminal off line with setReachable(false).
package com.pax.poslink;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/**
 * Answers from memory with no processor host behind it, so an outcome rests only on the card
 * presented, the time-out and what this instance has approved and voided.
 */
public class SimulatedTerminal {
	private static final long DEFAULT_TIMEOUT_MS = 60000;
	private static SimulatedTerminal instance = new SimulatedTerminal();

	private Context context;
	private boolean reachable = true;
	private String presentedCard;
	private boolean waitingForCard;
	private boolean cancelled;
	private int nextRefNum = 1;
	private final Set<String> approved = new HashSet<>();
	private final Set<String> voided = new HashSet<>();

	public static synchronized SimulatedTerminal get() {
		return instance;
	}

	/** A terminal as it is when the app starts: not initialised, no card, no transactions. */
	public static synchronized void reset() {
		instance = new SimulatedTerminal();
	}

	synchronized void initialize(Context context) {
		this.context = context;
	}

	public synchronized void setReachable(boolean reachable) {
		this.reachable = reachable;
	}

	/** The customer taps a card: the payment waiting for one, or the next, takes it. */
	public synchronized void presentCard(String cardNumber) {
		presentedCard = cardNumber;
		notifyAll();
	}

	public synchronized boolean isWaitingForCard() {
		return waitingForCard;
	}

	synchronized void cancel() {
		if (waitingForCard) {
			cancelled = true;
			notifyAll();
		}
	}

	synchronized ProcessTransResult process(PosLink posLink, CommSetting setting) {
		if (context == null || !reachable) {
			return new ProcessTransResult(ProcessTransResult.ProcessTransResultCode.ERROR, "CONNECT ERROR");
		}
		if (posLink.ManageRequest != null) {
			posLink.ManageResponse = init(posLink.ManageRequest);
			return ok();
		}
		PaymentRequest request = posLink.PaymentRequest;
		PaymentResponse response = new PaymentResponse();
		posLink.PaymentResponse = response;
		if (request.TransType == PaymentRequest.VOID) {
			voidTransaction(request, response);
		} else if (request.TransType == PaymentRequest.SALE || request.TransType == PaymentRequest.RETURN) {
			String card = waitForCard(timeoutOf(setting));
			if (card == null) {
				response.ResultCode = "100001";
				response.ResultTxt = cancelled ? "ABORTED" : "TIMEOUT";
			} else {
				approve(request, response, card);
			}
			cancelled = false;
		} else {
			response.ResultCode = "100003";
			response.ResultTxt = "TRANS TYPE NOT SUPPORTED";
		}
		return ok();
	}

	private ManageResponse init(ManageRequest request) {
		ManageResponse response = new ManageResponse();
		if (request.TransType != ManageRequest.INIT) {
			response.ResultCode = "100003";
			response.ResultTxt = "TRANS TYPE NOT SUPPORTED";
			return response;
		}
		// Every INIT gives the same serial number, OS version, MAC address and screen size, where
		// a real terminal reports its own.
		response.ResultCode = "000000";
		response.ResultTxt = "OK";
		response.SN = "0820000001";
		response.OSVersion = "PayDroid 7.1";
		response.MacAddress = "00:0B:3A:01:02:03";
		response.LinesPerScreen = "10";
		response.CharsPerLine = "32";
		return response;
	}

	private String waitForCard(long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		waitingForCard = true;
		try {
			while (presentedCard == null && !cancelled) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return null;
				}
				wait(left);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			waitingForCard = false;
		}
		String card = cancelled ? null : presentedCard;
		presentedCard = null;
		return card;
	}

	private void approve(PaymentRequest request, PaymentResponse response, String card) {
		String refNum = String.valueOf(nextRefNum++);
		approved.add(refNum);
		response.ResultCode = "000000";
		response.ResultTxt = "OK";
		response.RefNum = refNum;
		response.ApprovedAmount = request.Amount;
		// With no issuer behind it, the auth code is made from the reference number; for example,
		// reference 7 gives A00007.
		response.AuthCode = String.format("A%05d", Integer.parseInt(refNum));
		response.BogusAccountNum = card.substring(card.length() - 4);
		response.CardInfo.CardBin = card.substring(0, 6);
		response.CardType = card.startsWith("4") ? "VISA" : "OTHER";
		response.TORResponseInfo.MaskedPAN = card.substring(0, 6) + "******" + response.BogusAccountNum;
	}

	private void voidTransaction(PaymentRequest request, PaymentResponse response) {
		if (approved.contains(request.OrigRefNum) && voided.add(request.OrigRefNum)) {
			response.ResultCode = "000000";
			response.ResultTxt = "OK";
			response.RefNum = String.valueOf(nextRefNum++);
		} else {
			response.ResultCode = "100021";
			response.ResultTxt = "DECLINE";
		}
	}

	private static long timeoutOf(CommSetting setting) {
		try {
			return Long.parseLong(setting.getTimeOut());
		} catch (NumberFormatException e) {
			return DEFAULT_TIMEOUT_MS;
		}
	}

	private static ProcessTransResult ok() {
		return new ProcessTransResult(ProcessTransResult.ProcessTransResultCode.OK, "");
	}
}
