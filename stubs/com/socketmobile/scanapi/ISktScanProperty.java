// Stand-in for Socket Mobile ScanAPI's ISktScanProperty (served by no registry): one property of a
// scanner, by id, with a symbology or integer values.
package com.socketmobile.scanapi;

public interface ISktScanProperty {
	/** the symbology's status; the symbology's id selects it */
	int kSktScanPropIdSymbologyDevice = 1;
	/** the two lengths of Interleaved 2 of 5 barcodes that the scanner reads */
	int kSktScanPropIdI2of5LengthsDevice = 2;
	/** 1: reconnect to the host after a power cycle, 0: don't */
	int kSktScanPropIdStartupRoleDevice = 3;
	/** one of the kSktScanDataConfirmation values */
	int kSktScanPropIdDataConfirmationDevice = 4;
	/** what the scanner does by itself on a decode: kSktScanLocalDecodeAction flags */
	int kSktScanPropIdLocalDecodeActionDevice = 5;
	/** type (1 good beep, 2 bad beep), frequency, duration in ms */
	int kSktScanPropIdSoundConfigDevice = 6;
	/** setting it lets the scanner go: it disconnects */
	int kSktScanPropIdDisconnectDevice = 7;

	int kSktScanDataConfirmationDefault = 0;
	int kSktScanDataConfirmationGood = 1;
	int kSktScanDataConfirmationBad = 2;

	int kSktScanLocalDecodeActionNone = 0;
	int kSktScanLocalDecodeActionBeep = 1;
	int kSktScanLocalDecodeActionRumble = 2;

	int getID();

	ISktScanSymbology getSymbology();

	int[] getValues();
}
