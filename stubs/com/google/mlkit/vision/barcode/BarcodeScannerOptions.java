// Stand-in for ML Kit's BarcodeScannerOptions (ML Kit's native detector can't load on a desktop
// JVM): the formats to detect, as Barcode.FORMAT_ flags.
package com.google.mlkit.vision.barcode;

public class BarcodeScannerOptions {
	private final int barcodeFormats;

	private BarcodeScannerOptions(int barcodeFormats) {
		this.barcodeFormats = barcodeFormats;
	}

	public int getBarcodeFormats() {
		return barcodeFormats;
	}

	public static class Builder {
		private int barcodeFormats;

		public Builder setBarcodeFormats(int format, int... moreFormats) {
			barcodeFormats = format;
			for (int more : moreFormats) {
				barcodeFormats |= more;
			}
			return this;
		}

		public BarcodeScannerOptions build() {
			return new BarcodeScannerOptions(barcodeFormats);
		}
	}
}
