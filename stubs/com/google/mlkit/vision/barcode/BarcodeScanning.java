// Stand-in for ML Kit's BarcodeScanning (ML Kit's native detector can't load on a desktop JVM).
package com.google.mlkit.vision.barcode;

public class BarcodeScanning {
	public static BarcodeScanner getClient(BarcodeScannerOptions options) {
		return new BarcodeScanner(options);
	}
}
