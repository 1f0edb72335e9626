// Stand-in for Socket Mobile ScanAPI's ISktScanApi (served by no registry): opens the scanner
// service, waits for its events and gets and sets the properties of a connected scanner.
package com.socketmobile.scanapi;

public interface ISktScanApi {
	long Open(String configuration);

	long Close();

	/** Puts the next event in scanObject[0]: ESKT_NOERROR, or ESKT_WAITTIMEOUT when none came. */
	long WaitForScanObject(ISktScanObject[] scanObject, long timeoutMs);

	ISktScanObject GetProperty(String deviceName, ISktScanProperty property);

	ISktScanObject SetProperty(String deviceName, ISktScanProperty property);
}
