/*
 * Robolectric tests that drive the SmrtSocketMobileService plugin through a CordovaHost while
 * SimulatedScanners plays the scanner side, plus direct tests of SmrtBluetooth's unpair and
 * discover. Most tests call subscribe first, which grants the storage permission and runs setup.
 * The callback id it returns then carries a kept-open stream of JSON messages, read in arrival
 * order with message. The simulated scanners are static state, so setUp resets them and builds a
 * fresh host before each test. Effects on the scanner side are checked by polling with awaitTrue
 * rather than asserted at once.
 */
package com.brilarel.cordovaplugin.socketplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.brilarel.cordovaplugin.CordovaHost;
import com.brilarel.cordovaplugin.ShadowBluetoothRadio;
import com.socketmobile.scanapi.ISktScanProperty;
import com.socketmobile.scanapi.SimulatedScanners;
import com.socketmobile.scanapi.SktScanApi;
import com.socketmobile.scanapi.SktScanErrors;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SmrtSocketMobileServiceTest {
	private static final String SERVICE = "SmrtSocketMobileService";
	private static final String SCANNER = "Socket CHS 7Ci [A1B2C3]";

	private Application app;
	private CordovaHost host;
	private SimulatedScanners scanners;

	@Before
	public void setUp() {
		// SimulatedScanners is reached through static reset and get. Without the reset, scanners
		// connected or properties recorded by an earlier test would carry into this one.
		SimulatedScanners.reset();
		scanners = SimulatedScanners.get();
		app = RuntimeEnvironment.getApplication();
		// Each test starts its own plugin instance; tests that destroy the plugin and start again
		// replace this field.
		host = new CordovaHost(SmrtSocketMobileService.class);
	}

	/** The plugin started with the storage permission held, subscribed through setup. */
	private String subscribe() {
		// The permission must be granted before setup, because without it setup only requests the
		// permission and nothing reaches the scanner, as
		// serviceStartsOnceStoragePermissionIsGranted shows.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		return host.exec(SERVICE, "setup", "[]");
	}

	/**
	 * Waits for result number count on the setup callback (the tests pass 1 for the first message
	 * after setup, 2 for the next, and so on). It checks that the result keeps the callback open
	 * for later messages, then parses its JSON.
	 */
	private JSONObject message(String callbackId, int count) throws Exception {
		PluginResult result = host.await(callbackId, count);
		assertTrue(result.getKeepCallback());
		return new JSONObject(result.getMessage());
	}

	private void awaitScannerSetUp(SimulatedScanners.Scanner scanner) {
		// The tests take startupRole 1 and a three-value soundConfig as the sign that the plugin
		// finished configuring the scanner; before that, soundConfig is empty.
		host.awaitTrue("the scanner set up", () -> scanner.startupRole == 1 && scanner.soundConfig.length == 3);
	}

	@Test
	public void scansAndConnectionsReachJavascript() throws Exception {
		String id = subscribe();
		scanners.connect(SCANNER);
		assertTrue(message(id, 1).getBoolean("is_connected"));
		// getConnected answers on its own callback, listing the names of the connected scanners.
		assertEquals("{\"scanners\":[\"" + SCANNER + "\"]}", host.await(host.exec(SERVICE, "getConnected", "[]")).getMessage());

		// The barcode is trimmed and its inner run of three spaces collapses to one: "  4006381
		// 333931 " arrives as "4006381 333931".
		scanners.scan(SCANNER, "  4006381   333931 ");
		JSONObject scan = message(id, 2);
		assertEquals("scan", scan.getString("type"));
		assertEquals("4006381 333931", scan.getString("barcode"));

		scanners.disconnect(SCANNER);
		// Disconnection is the third message, a scanner_status with is_connected false.
		JSONObject status = message(id, 3);
		assertEquals("scanner_status", status.getString("type"));
		assertFalse(status.getBoolean("is_connected"));
	}

	@Test
	public void bluetoothMacFromTheSecureSetting() throws Exception {
		// With no bluetooth_address in the secure settings, the reply still parses and carries an
		// empty bluetooth_mac; once the setting holds an address, it is returned unchanged.
		assertEquals("", new JSONObject(host.await(host.exec(SERVICE, "attemptToFetchBluetoothMac", "[]")).getMessage()).getString("bluetooth_mac"));
		Settings.Secure.putString(app.getContentResolver(), "bluetooth_address", "22:22:AA:BB:CC:DD");
		assertEquals("22:22:AA:BB:CC:DD", new JSONObject(host.await(host.exec(SERVICE, "attemptToFetchBluetoothMac", "[]")).getMessage()).getString("bluetooth_mac"));
	}

	@Test
	public void arrivingScannerIsSetUp() {
		subscribe();
		SimulatedScanners.Scanner scanner = scanners.connect(SCANNER);
		awaitScannerSetUp(scanner);
		// Only requires that no tracked symbology is left at status 0.
		host.awaitTrue("the symbologies enabled", () -> !scanner.symbologyStatus.containsValue(0));
		// These are exact expected values, so any change to how the plugin configures a scanner
		// must be matched here.
		assertArrayEquals(new int[] {10, 8}, scanner.i2of5Lengths);
		assertEquals(ISktScanProperty.kSktScanLocalDecodeActionNone, scanner.localDecodeAction);
		assertArrayEquals(new int[] {2, 1, 1000}, scanner.soundConfig);
	}

	@Test
	public void beepsOnDecodeUnlessSuspended() throws Exception {
		String id = subscribe();
		SimulatedScanners.Scanner scanner = scanners.connect(SCANNER);
		awaitScannerSetUp(scanner);
		scanners.scan(SCANNER, "1");
		host.awaitTrue("a default beep", () -> scanner.confirmations.equals(Arrays.asList(ISktScanProperty.kSktScanDataConfirmationDefault)));

		app.sendBroadcast(new Intent(ScanBeeps.SUSPEND_AUTO_HANDLING));
		scanners.scan(SCANNER, "2");
		// Waiting for message 3 (connect 1, scan "1" 2, scan "2" 3) makes sure scan "2" has
		// reached the plugin before the bad beep is sent.
		message(id, 3);
		ScanBeeps.sendBadBeep(app);
		// Expected: the default beep for scan "1" and the bad beep sent by hand, with nothing for
		// scan "2".
		host.awaitTrue("a bad beep only", () -> scanner.confirmations.equals(Arrays.asList(
				ISktScanProperty.kSktScanDataConfirmationDefault, ISktScanProperty.kSktScanDataConfirmationBad)));
	}

	@Test
	public void aSecondSocketScannerMakesTheFirstLeave() throws Exception {
		String id = subscribe();
		SimulatedScanners.Scanner first = scanners.connect(SCANNER);
		awaitScannerSetUp(first);

		// This second Socket-named device is announced only through the system ACL_CONNECTED
		// broadcast, not through SimulatedScanners.
		BluetoothDevice second = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:C0:1B:00:00:02");
		shadowOf(second).setName("Socket CHS 8Ci [000002]");
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, second));
		// The first scanner is reported gone as message 2, is disconnected, and has its startup
		// role reset from 1 to 0.
		assertFalse(message(id, 2).getBoolean("is_connected"));
		assertFalse(first.connected);
		assertEquals(0, first.startupRole);
	}

	@Test
	public void oldAppGetsAnUninstallPrompt() {
		PackageInfo old = new PackageInfo();
		old.packageName = "com.brilarel.apps";
		shadowOf(app.getPackageManager()).installPackage(old);
		// With that package installed, a getConnected call is enough to make the plugin start an
		// uninstall intent with a package: URI from the host activity.
		host.exec(SERVICE, "getConnected", "[]");
		Intent prompt = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, prompt.getAction());
		assertEquals("package:com.brilarel.apps", prompt.getDataString());
	}

	/**
	 * Only the first action of each filter is checked against the com.brilarel prefix.
	 */
	private boolean noReceiverLeft() {
		return shadowOf(app).getRegisteredReceivers().stream()
				.noneMatch(wrapper -> wrapper.getIntentFilter().getAction(0).startsWith("com.brilarel"));
	}

	@Test
	public void destroyUnregistersAndClosesScanApi() {
		subscribe();
		awaitScannerSetUp(scanners.connect(SCANNER));
		host.webView.handleDestroy();
		assertTrue(noReceiverLeft());
		// A fresh SktScanApi opening with ESKT_NOERROR after destroy is how the test checks that
		// the plugin's ScanAPI was closed.
		assertEquals(SktScanErrors.ESKT_NOERROR, new SktScanApi().Open(null));

		// The second round runs without Bluetooth support and starts the plugin with getConnected
		// instead of setup; destroy must still leave no receiver.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		host = new CordovaHost(SmrtSocketMobileService.class);
		host.exec(SERVICE, "getConnected", "[]");
		host.webView.handleDestroy();
		assertTrue(noReceiverLeft());
	}

	@Test
	public void closedBeforeScanApiOpensThenStartedAgain() {
		// Setup and destroy both run inside the lock, so the plugin is destroyed while its ScanAPI
		// open is still pending.
		synchronized (scanners) { // ScanAPI's open waits until the app has closed
			subscribe();
			host.webView.handleDestroy();
		}
		// Polls until no ScanAPIInitialization thread is alive, so the abandoned open has ended
		// before a new instance starts.
		host.awaitTrue("the opening thread ended", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(thread -> thread instanceof ScanAPIInitialization));

		// The restarted plugin must still set up a scanner after the earlier open was cut short by
		// destroy.
		host = new CordovaHost(SmrtSocketMobileService.class);
		subscribe();
		awaitScannerSetUp(scanners.connect(SCANNER));
	}

	@Test
	public void serviceStartsOnceStoragePermissionIsGranted() throws Exception {
		// Setup runs without the permission, and the scanner connects while the request is
		// pending.
		String id = host.exec(SERVICE, "setup", "[]");
		scanners.connect(SCANNER);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
		// After 200 ms the scanner's soundConfig is still empty, so nothing has configured it yet.
		CordovaHost.sleep(200);
		assertEquals(0, scanners.scanner(SCANNER).soundConfig.length);

		// Granting the permission lets the service start, and the scanner that connected earlier
		// arrives as message 1.
		host.answerPermissionRequest(true);
		assertTrue(message(id, 1).getBoolean("is_connected"));
	}

	/**
	 * Records calls by appending, so "" means no call yet, and a second call would show as
	 * "successsuccess" or "successfail".
	 */
	private static class Outcome extends SmrtBluetooth.Callback {
		String result = "";

		@Override
		public void success() {
			result += "success";
		}

		@Override
		public void fail() {
			result += "fail";
		}
	}

	/**
	 * Idling the host after the broadcast lets the bond-state receiver run before the caller
	 * asserts.
	 */
	private void sendBondNone(BluetoothDevice device) {
		shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		host.idle();
	}

	@Test
	public void unpairEndsWhenItsOwnDeviceIsUnbonded() {
		BluetoothDevice scanner = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:C0:1B:00:00:01");
		BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:C0:1B:00:00:02");
		shadowOf(scanner).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(other).setBondState(BluetoothDevice.BOND_BONDED);
		Outcome outcome = new Outcome();
		new SmrtBluetooth().unpair(app, scanner, outcome);

		// The other device losing its bond leaves the outcome untouched. Only the device passed to
		// unpair ends it, and it does so with exactly one success.
		sendBondNone(other);
		assertEquals("", outcome.result);
		sendBondNone(scanner);
		assertEquals("success", outcome.result);
	}

	@Test
	@Config(shadows = ShadowBluetoothRadio.class)
	public void discoveryThatCannotStartFails() {
		SmrtBluetooth bluetooth = new SmrtBluetooth();
		// With the adapter disabled, discover reports fail before it returns, with no idling, and
		// leaves no ACTION_FOUND receiver registered.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		Outcome outcome = new Outcome();
		bluetooth.discover(app, "00:C0:1B:00:00:01", outcome);
		assertEquals("fail", outcome.result);
		assertTrue(shadowOf(app).getRegisteredReceivers().stream()
				.noneMatch(wrapper -> wrapper.getIntentFilter().hasAction(BluetoothDevice.ACTION_FOUND)));
	}
}
