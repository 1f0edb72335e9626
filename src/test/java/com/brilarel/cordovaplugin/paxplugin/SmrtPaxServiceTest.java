/*
 * Robolectric tests for the payment service plugin against a SimulatedTerminal, which is reset
 * before each test so that nothing carries over from one test to the next. A payment is exec'd
 * with one JSON object. The test then polls until the terminal asks for a card, presents one, and
 * awaits the single result on that payment's callback. Results come back as JSON with a status,
 * the echoed request fields and card data. Voids, cancels and bad input are answered without a
 * card.
 */
package com.brilarel.cordovaplugin.paxplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.brilarel.cordovaplugin.CordovaHost;
import com.pax.poslink.SimulatedTerminal;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SmrtPaxServiceTest {
	private static final String SERVICE = "SmrtPaxService";
	/**
	 * With this card the service reports last4 1234 and cardBin 411111, its first six digits.
	 */
	private static final String CARD = "4111111111111234";

	private CordovaHost host;

	@Before
	public void setUp() {
		SimulatedTerminal.reset();
		host = new CordovaHost(SmrtPaxService.class);
	}

	private String pay(String type, String reference, String amount, String originalReference) {
		// The argument is built by concatenation, so values must not contain quotes; sale and
		// refund pass an empty originalTransactionReference, but the key is always present.
		return host.exec(SERVICE, "payment", "[{\"reference\":\"" + reference + "\",\"amount\":\"" + amount
				+ "\",\"custid\":\"C7\",\"transactionType\":\"" + type + "\",\"originalTransactionReference\":\""
				+ originalReference + "\"}]");
	}

	private void waitForTerminal() {
		// The card can only be presented once the terminal reports that it is waiting for one, so
		// this polls until then.
		host.awaitTrue("the terminal to ask for a card", () -> SimulatedTerminal.get().isWaitingForCard());
	}

	private JSONObject paid(String type, String reference, String amount) throws Exception {
		String id = pay(type, reference, amount, "");
		waitForTerminal();
		SimulatedTerminal.get().presentCard(CARD);
		PluginResult result = host.await(id);
		// Ordinals are compared because PluginResult.getStatus returns an int.
		assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
		return new JSONObject(result.getMessage());
	}

	@Test
	public void testActionAnswers() {
		PluginResult result = host.await(host.exec(SERVICE, "test", "[]"));
		assertEquals("test action response", result.getStrMessage());
	}

	@Test
	public void initializeAsksForStoragePermissions() {
		// Any action triggers the plugin's initialization, which asks for storage permissions that
		// are not held.
		host.exec(SERVICE, "test", "[]");
		assertTrue(Arrays.asList(shadowOf(host.activity).getLastRequestedPermission().requestedPermissions)
				.contains("android.permission.READ_EXTERNAL_STORAGE"));
	}

	@Test
	public void initializeWithPermissionsHeldAsksNothing() {
		shadowOf(host.activity.getApplication()).grantPermissions(
				"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
		host.exec(SERVICE, "test", "[]");
		assertNull(shadowOf(host.activity).getLastRequestedPermission());
	}

	@Test
	public void pingReportsTheTerminal() {
		String text = host.await(host.exec(SERVICE, "ping", "[]")).getStrMessage();
		// The ping text is checked by prefix and fragment because the OS version between them is
		// not fixed here.
		assertTrue(text, text.startsWith("000000 - OK\r\nSN: 0820000001\r\nOS Version: "));
		assertTrue(text, text.contains("\r\nLines Per Screen: 10\r\nCharsPerLine: 32"));
	}

	@Test
	public void approvedSale() throws Exception {
		JSONObject response = paid("sale", "R1", "1250");
		assertEquals("success", response.getString("status"));
		assertEquals("1250", response.getString("amount"));
		assertEquals("R1", response.getString("reference"));
		assertEquals("C7", response.getString("custid"));
		// The terminal's type names are reported: sale becomes SALE, refund RETURN and void VOID.
		assertEquals("SALE", response.getString("transactionType"));
		assertEquals("1234", response.getString("last4"));
		assertEquals("411111", response.getString("cardBin"));
		assertFalse(response.getString("transactionReference").isEmpty());
		assertEquals("000000", response.getJSONObject("transactionInfo").getString("resultCode"));
	}

	@Test
	public void approvedRefund() throws Exception {
		JSONObject response = paid("refund", "R2", "300");
		assertEquals("success", response.getString("status"));
		assertEquals("RETURN", response.getString("transactionType"));
		assertEquals("300", response.getString("amount"));
	}

	@Test
	public void voidOfKnownAndUnknownReferences() throws Exception {
		// A void must quote the terminal's own reference from the earlier sale.
		String terminalRef = paid("sale", "R3", "500").getString("transactionReference");

		// Voids need no card, so their results are awaited directly.
		JSONObject voided = new JSONObject(host.await(pay("void", "R4", "0", terminalRef)).getMessage());
		assertEquals("success", voided.getString("status"));
		assertEquals("VOID", voided.getString("transactionType"));

		// Voiding the same reference twice, or one the terminal never issued, is declined rather
		// than reported as an error.
		JSONObject again = new JSONObject(host.await(pay("void", "R5", "0", terminalRef)).getMessage());
		assertEquals("declined", again.getString("status"));
		JSONObject unknown = new JSONObject(host.await(pay("void", "R6", "0", "999")).getMessage());
		assertEquals("declined", unknown.getString("status"));
	}

	@Test
	public void cancelAbortsThePaymentInFlight() throws Exception {
		String id = pay("sale", "R7", "800", "");
		waitForTerminal();
		// Cancelling while the terminal waits makes the pending payment answer aborted, exactly
		// once.
		host.exec(SERVICE, "cancel_transaction", "[]");
		JSONObject response = new JSONObject(host.await(id).getMessage());
		assertEquals("aborted", response.getString("status"));
		assertTrue(host.results(id).size() == 1);
	}

	@Test
	public void unreachableTerminalGivesAnError() {
		SimulatedTerminal.get().setReachable(false);
		PluginResult result = host.await(pay("sale", "R8", "100", ""));
		assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
		assertEquals("error in payment transaction", result.getStrMessage());
	}

	@Test
	public void missingKeyOrUnknownTypeSendsNothingAndAnswersAnError() {
		// This payment lacks originalTransactionReference, and the JSON library's message reaches
		// JavaScript unchanged.
		String missing = host.exec(SERVICE, "payment", "[{\"reference\":\"R9\",\"amount\":\"1\",\"custid\":\"C\",\"transactionType\":\"sale\"}]");
		String unknown = pay("preauth", "R10", "1", "");
		// Both calls get time to reach the terminal; it must still not be waiting for a card,
		// proving that neither was sent.
		CordovaHost.sleep(200);
		assertFalse(SimulatedTerminal.get().isWaitingForCard());
		assertEquals("No value for originalTransactionReference", host.await(missing).getStrMessage());
		assertEquals(PluginResult.Status.ERROR.ordinal(), host.await(unknown).getStatus());
		assertEquals("Invalid transaction type", host.await(unknown).getStrMessage());
	}
}
