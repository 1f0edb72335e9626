// Stand-in for Socket Mobile ScanAPI's error codes (served by no registry): zero and above is
// success, below zero an error.
package com.socketmobile.scanapi;

public class SktScanErrors {
	public static final long ESKT_NOERROR = 0;
	public static final long ESKT_WAITTIMEOUT = 1;
	public static final long ESKT_NOTOPENED = -1;
	public static final long ESKT_ALREADYOPENED = -2;
	public static final long ESKT_DEVICENOTOPEN = -3;
	public static final long ESKT_NOTSUPPORTED = -4;

	public static boolean SKTSUCCESS(long result) {
		return result >= 0;
	}
}
