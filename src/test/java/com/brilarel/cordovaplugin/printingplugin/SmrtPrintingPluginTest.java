/*
 * Robolectric tests for the printing plugin. A hidden print WebView renders each receipt, and the
 * image is sent as raster data to a simulated printer over Bluetooth. setUp fixes the device id,
 * puts a fresh StarPrinter behind ShadowPrinterDevice, and registers one bonded printer on an
 * enabled adapter. Printing works only after setup loads the wrapper page and its page-finished
 * callback fires. A print then posts the receipt to the page, waits for a picture and the render
 * wait, and sends the image. Pairing tests deliver bond and pairing broadcasts by hand, each only
 * after the plugin has registered the matching receiver.
 */
package com.brilarel.cordovaplugin.printingplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.brilarel.cordovaplugin.CordovaHost;
import com.brilarel.cordovaplugin.ShadowBluetoothRadio;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPrinterDevice.class, ShadowPrintWebView.class})
public class SmrtPrintingPluginTest {
	private static final String SERVICE = "SmrtPrintingPlugin";
	private static final String PRINTER_MAC = "00:15:0E:AA:BB:CC";
	private static final String API = "https://api.example.test";
	private static final String WRAPPER_URL = API + "/cordova/print-webview/cordova-print-wrapper.php";
	// The receipt asks for a 576 by 300 image, the sizes that printsAReceipt checks against the
	// printer.
	private static final String RECEIPT = "[\"BT:" + PRINTER_MAC + "\", {\"html\":\"<p>Total 12.50</p>\",\"size\":{\"width\":576,\"height\":300}}]";

	private CordovaHost host;
	private StarPrinter printer;

	@Before
	public void setUp() {
		// A fixed ANDROID_ID keeps the id in the user agent the same on every run.
		Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		host = new CordovaHost(SmrtPrintingPlugin.class);
		printer = new StarPrinter();
		// The field is static and is read for every socket the plugin opens, so it is replaced
		// before each test.
		ShadowPrinterDevice.printer = printer;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(PRINTER_MAC);
		shadowOf(device).setName("Star Micronics");
		// The device is both bonded and listed among the adapter's bonded devices, so the plugin
		// can reach the printer without pairing.
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
	}

	/** setup, then the hidden print web view that it added to the Cordova view's parent. */
	private WebView setUpPrinting() {
		assertEquals(PluginResult.Status.OK.ordinal(), host.await(host.exec(SERVICE, "setup", "[\"" + API + "\"]")).getStatus());
		// The print view is attached through the main looper, so the looper is drained before the
		// root's last child is read.
		host.idle();
		ViewGroup frame = (ViewGroup) host.root.getChildAt(host.root.getChildCount() - 1);
		return (WebView) frame.getChildAt(0);
	}

	private WebView startPrintService() {
		WebView printView = setUpPrinting();
		// Robolectric loads no page, so page-finished is called by hand; until it fires, print
		// reports that the service is not running.
		shadowOf(printView).getWebViewClient().onPageFinished(printView, WRAPPER_URL);
		return printView;
	}

	private String error(String callbackId) {
		PluginResult result = host.await(callbackId);
		assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
		return result.getStrMessage();
	}

	/** The renderer draws the posted receipt, then stays quiet for the 3 s render wait. */
	private void renderReceipt(WebView printView) {
		ShadowPrintWebView renderer = Shadow.extract(printView);
		renderer.pictureListener.onNewPicture(printView, null);
		// idleFor advances the main looper's clock by three seconds, running whatever was delayed
		// by up to that long.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	@Test
	public void initializeAddsTheUserAgentSuffix() {
		host.exec(SERVICE, "test", "[]");
		String userAgent = ((WebView) host.webView.getEngine().getView()).getSettings().getUserAgentString();
		// The version name may be anything, but the id is fixed because of the ANDROID_ID set in
		// setUp.
		assertTrue(userAgent, userAgent.matches(".*\\(com\\.brilarel\\.mobile-android release versionName=\\S+ smrtId=CA-4d853cd5\\)"));
	}

	@Test
	public void setupLoadsTheHiddenWrapperPage() {
		// Before setup, print fails with the same message that it gives after setup but before the
		// page has finished.
		String beforeSetup = host.exec(SERVICE, "print", RECEIPT);
		assertEquals("Print service not running, please try restarting the app", error(beforeSetup));

		WebView printView = setUpPrinting();
		assertEquals(WRAPPER_URL, shadowOf(printView).getLastLoadedUrl());
		assertEquals(View.INVISIBLE, printView.getVisibility());
		assertEquals("Print service not running, please try restarting the app", error(host.exec(SERVICE, "print", RECEIPT)));
		assertEquals("Invalid API URL provided", error(host.exec(SERVICE, "setup", "[]")));
	}

	@Test
	public void loadErrorOnTheWrapperFailsTheService() {
		WebView printView = setUpPrinting();
		// A main-frame load error followed by page-finished must leave the service stopped and
		// show a toast.
		shadowOf(printView).getWebViewClient().onReceivedError(printView, new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(WRAPPER_URL); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
		}, new WebResourceError() {
			public int getErrorCode() { return -2; }
			public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
		});
		shadowOf(printView).getWebViewClient().onPageFinished(printView, WRAPPER_URL);

		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Printing system failed to load"));
		assertEquals("Print service not running, please try restarting the app", error(host.exec(SERVICE, "print", RECEIPT)));
	}

	@Test
	public void printsAReceipt() throws Exception {
		WebView printView = startPrintService();
		String id = host.exec(SERVICE, "print", RECEIPT);
		ShadowPrintWebView renderer = Shadow.extract(printView);
		// The receipt reaches the page as a posted message of type set_receipt carrying the html.
		JSONObject message = new JSONObject(renderer.postedMessages.get(0));
		assertEquals("set_receipt", message.getString("type"));
		assertEquals("<p>Total 12.50</p>", message.getString("html"));

		// A second print while the first waits for rendering is refused, and the first carries on.
		assertEquals("a receipt job is already running. Please try again.", error(host.exec(SERVICE, "print", RECEIPT)));
		renderReceipt(printView);
		assertEquals(PluginResult.Status.OK.ordinal(), host.await(id).getStatus());
		// 576 pixels pack into 576 / 8 = 72 bytes per row, and the 300-row receipt arrives as 380
		// rows, 80 beyond the given height.
		assertEquals(576 / 8, printer.rasterBytesPerRow);
		assertEquals(300 + 80, printer.rasterRows);
	}

	@Test
	public void offlinePrinter() {
		startPrintService();
		// A status byte with paper-empty set fails the check made before printing.
		printer.paperEmpty = true;
		assertEquals("Error: Printer is offline", error(host.exec(SERVICE, "print", RECEIPT)));
	}

	private String printFailingAfterTheImage(Runnable printerFault) {
		WebView printView = startPrintService();
		String id = host.exec(SERVICE, "print", RECEIPT);
		// The fault is set before rendering but only acts after the image, so only the status
		// checks that follow the image see it.
		printer.afterImage = printerFault;
		renderReceipt(printView);
		return error(id);
	}

	@Test
	public void coverOpenedWhilePrinting() {
		assertEquals("Printer cover is open", printFailingAfterTheImage(() -> printer.coverOpen = true));
	}

	@Test
	public void paperRanOutWhilePrinting() {
		assertEquals("Receipt paper is empty", printFailingAfterTheImage(() -> printer.paperEmpty = true));
	}

	@Test
	public void badPrinterIdAndMissingHtml() {
		startPrintService();
		// Only BT: ids are accepted, and a missing html key is refused even when a size is given.
		assertEquals("Invalid Bluetooth printer. Please  specify a bluetooth mac in format 'BT:XX:XX:XX:XX:XX:XX'",
				error(host.exec(SERVICE, "print", "[\"USB:1\", {\"html\":\"x\",\"size\":{\"width\":576,\"height\":300}}]")));
		assertEquals("Couldn't fetch print data (need to set html, width, height).",
				error(host.exec(SERVICE, "print", "[\"BT:" + PRINTER_MAC + "\", {\"size\":{\"width\":576,\"height\":300}}]")));
	}

	private void sendBondState(BluetoothDevice device, int previous, int state) {
		// The shadow's state is set before broadcasting, so the device and the intent agree, and
		// the looper is drained afterwards so the receiver runs.
		shadowOf(device).setBondState(state);
		host.activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device)
				.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous)
				.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
		host.idle();
	}

	private boolean receiverFor(String action) {
		// The plugin's receivers appear among the application's registered receivers.
		return shadowOf(host.activity.getApplication()).getRegisteredReceivers()
				.stream().anyMatch(wrapper -> wrapper.getIntentFilter().hasAction(action));
	}

	private void awaitReceiverFor(String action) {
		host.awaitTrue("a receiver for " + action, () -> receiverFor(action));
	}

	@Test
	public void pairsWithPin1234() {
		// This second device is already bonded, so pairPrinter must first see the bond removed and
		// then bond again with PIN 1234.
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:15:0E:11:22:33");
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		// The MAC is given without colons and in lower case, and the plugin formats it.
		String id = host.exec(SERVICE, "pairPrinter", "[\"00150e112233\"]");

		// Each broadcast waits for its receiver, since one sent before registration would be lost.
		awaitReceiverFor(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		sendBondState(device, BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_NONE);
		awaitReceiverFor(BluetoothDevice.ACTION_PAIRING_REQUEST);
		sendBondState(device, BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDING);
		// The PIN-variant pairing request is where the plugin supplies the PIN, checked at the end
		// through getPin.
		host.activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device)
				.putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN));
		host.idle();
		sendBondState(device, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED);

		assertEquals(PluginResult.Status.OK.ordinal(), host.await(id).getStatus());
		assertEquals("1234", new String(shadowOf(device).getPin()));
	}

	@Test
	@Config(shadows = ShadowBluetoothRadio.class)
	public void pairingOrDiscoveryThatCannotStartFails() {
		StringBuilder answers = new StringBuilder();
		SmrtBluetooth.Callback callback = new SmrtBluetooth.Callback() {
			@Override
			public void fail() {
				answers.append("fail ");
			}
		};
		SmrtBluetooth bluetooth = new SmrtBluetooth();
		// The printer is already bonded, so the shadow's createBond refuses and pairing cannot
		// start.
		bluetooth.pair(host.activity, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PRINTER_MAC), "1234", callback);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		bluetooth.discover(host.activity, PRINTER_MAC, callback);

		// Each call fails once, right away without the looper running, and neither leaves a
		// receiver registered.
		assertEquals("fail fail ", answers.toString());
		assertFalse(receiverFor(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
		assertFalse(receiverFor(BluetoothDevice.ACTION_FOUND));
	}

	@Test
	public void invalidMacIsRefused() {
		// The MAC is upper-cased before it is checked, hence the G in the message.
		assertEquals("Invalid mac:00150E11223G", error(host.exec(SERVICE, "pairPrinter", "[\"00150e11223g\"]")));
	}
}
