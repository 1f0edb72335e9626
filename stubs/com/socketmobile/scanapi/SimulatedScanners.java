// Stand-in for the Socket Mobile scanner service and its Bluetooth scanners (devices): a test's own
// calls connect a scanner by name, scan data with it and disconnect it. What is set on a scanner is
// kept per scanner and read back by GetProperty.
package com.socketmobile.scanapi;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Scanners appear only through a test's connect, scan and disconnect calls, with no Bluetooth
 * link, and each property that is set is stored and read back as given, without the scanner acting
 * on it as a real one would.
 */
public class SimulatedScanners {
	private static final Map<Integer, String> SYMBOLOGY_NAMES = Map.of(
			0x0B, "Code 39", 0x0E, "Code 93", 0x0F, "Code 128", 0x1B, "Interleaved 2 of 5");
	private static SimulatedScanners instance = new SimulatedScanners();

	public static class Scanner {
		public final String name;
		public volatile boolean connected;
		public final Map<Integer, Integer> symbologyStatus = new LinkedHashMap<>();
		public volatile int[] i2of5Lengths = {0, 0};
		public volatile int startupRole;
		public final List<Integer> confirmations = new CopyOnWriteArrayList<>();
		public volatile int localDecodeAction =
				ISktScanProperty.kSktScanLocalDecodeActionBeep | ISktScanProperty.kSktScanLocalDecodeActionRumble;
		public volatile int[] soundConfig = {};

		Scanner(String name) {
			this.name = name;
			// as it comes: Code 39 and Code 128 on, Interleaved 2 of 5 and Code 93 off
			symbologyStatus.put(0x0B, ISktScanSymbology.kSktScanSymbologyStatusEnable);
			symbologyStatus.put(0x0F, ISktScanSymbology.kSktScanSymbologyStatusEnable);
			symbologyStatus.put(0x1B, ISktScanSymbology.kSktScanSymbologyStatusDisable);
			symbologyStatus.put(0x0E, ISktScanSymbology.kSktScanSymbologyStatusDisable);
		}
	}

	private final Map<String, Scanner> scanners = new LinkedHashMap<>();
	private final BlockingQueue<SktScanObject> events = new LinkedBlockingQueue<>();
	private volatile boolean open;

	public static synchronized SimulatedScanners get() {
		return instance;
	}

	/** No scanners and the service closed, as when the app starts. */
	public static synchronized void reset() {
		instance.close();
		instance = new SimulatedScanners();
	}

	public synchronized Scanner connect(String name) {
		Scanner scanner = scanners.computeIfAbsent(name, Scanner::new);
		scanner.connected = true;
		event(ISktScanMsg.kSktScanMsgIdDeviceArrival, name, null);
		return scanner;
	}

	public synchronized void scan(String name, String data) {
		if (scanners.get(name).connected) {
			event(ISktScanMsg.kSktScanMsgIdDecodedData, name, data.toCharArray());
		}
	}

	public synchronized void disconnect(String name) {
		scanners.get(name).connected = false;
		event(ISktScanMsg.kSktScanMsgIdDeviceRemoval, name, null);
	}

	public synchronized Scanner scanner(String name) {
		return scanners.get(name);
	}

	private void event(int id, String name, char[] data) {
		if (open) {
			events.add(new SktScanObject(id, SktScanErrors.ESKT_NOERROR, name, data, null));
		}
	}

	synchronized long open() {
		if (open) {
			return SktScanErrors.ESKT_ALREADYOPENED;
		}
		open = true;
		for (Scanner scanner : scanners.values()) {
			if (scanner.connected) {
				event(ISktScanMsg.kSktScanMsgIdDeviceArrival, scanner.name, null);
			}
		}
		return SktScanErrors.ESKT_NOERROR;
	}

	synchronized long close() {
		if (!open) {
			return SktScanErrors.ESKT_NOTOPENED;
		}
		open = false;
		events.clear();
		return SktScanErrors.ESKT_NOERROR;
	}

	long waitForEvent(ISktScanObject[] scanObject, long timeoutMs) {
		if (!open) {
			return SktScanErrors.ESKT_NOTOPENED;
		}
		try {
			scanObject[0] = events.poll(timeoutMs, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return scanObject[0] == null ? SktScanErrors.ESKT_WAITTIMEOUT : SktScanErrors.ESKT_NOERROR;
	}

	synchronized ISktScanObject getProperty(String name, ISktScanProperty request) {
		Scanner scanner = scanners.get(name);
		if (!open || scanner == null || !scanner.connected) {
			return answer(SktScanErrors.ESKT_DEVICENOTOPEN, name, request);
		}
		switch (request.getID()) {
			case ISktScanProperty.kSktScanPropIdSymbologyDevice:
				int symbology = request.getSymbology().getID();
				// Only the four symbologies put in by Scanner's constructor exist here, so any
				// other symbology id answers ESKT_NOTSUPPORTED, where a real scanner supports many
				// more.
				if (!scanner.symbologyStatus.containsKey(symbology)) {
					return answer(SktScanErrors.ESKT_NOTSUPPORTED, name, request);
				}
				return answer(SktScanErrors.ESKT_NOERROR, name, new SktScanProperty(request.getID(),
						new SktScanSymbology(symbology, SYMBOLOGY_NAMES.get(symbology), scanner.symbologyStatus.get(symbology))));
			case ISktScanProperty.kSktScanPropIdI2of5LengthsDevice:
				return answer(SktScanErrors.ESKT_NOERROR, name, new SktScanProperty(request.getID(), null, scanner.i2of5Lengths));
			case ISktScanProperty.kSktScanPropIdStartupRoleDevice:
				return answer(SktScanErrors.ESKT_NOERROR, name, new SktScanProperty(request.getID(), null, scanner.startupRole));
			case ISktScanProperty.kSktScanPropIdLocalDecodeActionDevice:
				return answer(SktScanErrors.ESKT_NOERROR, name, new SktScanProperty(request.getID(), null, scanner.localDecodeAction));
			case ISktScanProperty.kSktScanPropIdSoundConfigDevice:
				return answer(SktScanErrors.ESKT_NOERROR, name, new SktScanProperty(request.getID(), null, scanner.soundConfig));
			default:
				return answer(SktScanErrors.ESKT_NOTSUPPORTED, name, request);
		}
	}

	synchronized ISktScanObject setProperty(String name, ISktScanProperty property) {
		Scanner scanner = scanners.get(name);
		if (!open || scanner == null || !scanner.connected) {
			return answer(SktScanErrors.ESKT_DEVICENOTOPEN, name, property);
		}
		int[] values = property.getValues();
		switch (property.getID()) {
			case ISktScanProperty.kSktScanPropIdSymbologyDevice:
				int symbology = property.getSymbology().getID();
				if (!scanner.symbologyStatus.containsKey(symbology)) {
					return answer(SktScanErrors.ESKT_NOTSUPPORTED, name, property);
				}
				scanner.symbologyStatus.put(symbology, property.getSymbology().getStatus());
				break;
			case ISktScanProperty.kSktScanPropIdI2of5LengthsDevice:
				scanner.i2of5Lengths = Arrays.copyOf(values, 2);
				break;
			case ISktScanProperty.kSktScanPropIdStartupRoleDevice:
				scanner.startupRole = values[0];
				break;
			case ISktScanProperty.kSktScanPropIdDataConfirmationDevice:
				// A confirmation is only added to the scanner's list for a test to check, where a
				// real scanner signals it to the user with sound, light or vibration.
				scanner.confirmations.add(values[0]);
				break;
			case ISktScanProperty.kSktScanPropIdLocalDecodeActionDevice:
				scanner.localDecodeAction = values[0];
				break;
			case ISktScanProperty.kSktScanPropIdSoundConfigDevice:
				scanner.soundConfig = values.clone();
				break;
			case ISktScanProperty.kSktScanPropIdDisconnectDevice:
				disconnect(name);
				break;
			default:
				return answer(SktScanErrors.ESKT_NOTSUPPORTED, name, property);
		}
		return answer(SktScanErrors.ESKT_NOERROR, name, property);
	}

	private static ISktScanObject answer(long result, String name, ISktScanProperty property) {
		return new SktScanObject(ISktScanMsg.kSktScanMsgIdPropertyComplete, result, name, null, property);
	}
}
