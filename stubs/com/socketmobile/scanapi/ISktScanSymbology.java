// Stand-in for Socket Mobile ScanAPI's ISktScanSymbology (served by no registry): a barcode
// symbology of a scanner and whether it is enabled.
package com.socketmobile.scanapi;

public interface ISktScanSymbology {
	int kSktScanSymbologyStatusDisable = 0;
	int kSktScanSymbologyStatusEnable = 1;

	int getID();

	String getName();

	int getStatus();
}
