// Stand-in for Socket Mobile ScanAPI (served by no registry): the API over the simulated scanner
// service, one for the app.
package com.socketmobile.scanapi;

public class SktScanApi implements ISktScanApi {
	public long Open(String configuration) {
		return SimulatedScanners.get().open();
	}

	public long Close() {
		return SimulatedScanners.get().close();
	}

	public long WaitForScanObject(ISktScanObject[] scanObject, long timeoutMs) {
		return SimulatedScanners.get().waitForEvent(scanObject, timeoutMs);
	}

	public ISktScanObject GetProperty(String deviceName, ISktScanProperty property) {
		return SimulatedScanners.get().getProperty(deviceName, property);
	}

	public ISktScanObject SetProperty(String deviceName, ISktScanProperty property) {
		return SimulatedScanners.get().setProperty(deviceName, property);
	}
}
