// Stand-in for ML Kit's Barcode (ML Kit's native detector can't load on a desktop JVM): a decoded
// barcode, its format flag with ML Kit's values, and its box in the upright image.
package com.google.mlkit.vision.barcode;

import android.graphics.Rect;

public class Barcode {
	public static final int FORMAT_CODE_128 = 1;
	public static final int FORMAT_CODE_39 = 2;
	public static final int FORMAT_CODE_93 = 4;
	public static final int FORMAT_CODABAR = 8;
	public static final int FORMAT_ITF = 128;

	private final int format;
	private final String rawValue;
	private final String displayValue;
	private final Rect boundingBox;

	Barcode(int format, String rawValue, String displayValue, Rect boundingBox) {
		this.format = format;
		this.rawValue = rawValue;
		this.displayValue = displayValue;
		this.boundingBox = boundingBox;
	}

	public int getFormat() {
		return format;
	}

	public String getRawValue() {
		return rawValue;
	}

	public String getDisplayValue() {
		return displayValue;
	}

	public Rect getBoundingBox() {
		return boundingBox;
	}
}
