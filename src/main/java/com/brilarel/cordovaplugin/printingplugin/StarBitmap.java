/*
 * Turns a Bitmap into printer raster bytes in two stages. The constructor scales the picture down
 * if needed, reduces each pixel to a 0..255 luminance laid over white, and dithers if asked.
 * getImageEscPosDataForPrinting then packs luminances below 128 into one bit a dot, eight dots a
 * byte, leftmost dot in the high bit. The row-major luminance array, width * height long, is the
 * only state the two stages share.
 */
package com.brilarel.cordovaplugin.printingplugin;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

/**
 * A picture as ESC/POS raster image data (GS v 0), one bit a dot, dark pixels set. A picture wider
 * than maxWidth is scaled down to maxWidth; the width in dots is rounded up to whole bytes.
 */
class StarBitmap {
	private static final int DARK_THRESHOLD = 128;

	private final int width;
	private final int height;
	private final int[] luminance;

	/**
	 * dithering spreads each pixel's error to its neighbours (Floyd-Steinberg) so that grey shows
	 * as a dot pattern; without it each pixel is dark below the threshold.
	 */
	StarBitmap(Bitmap picture, boolean dithering, int maxWidth) {
		Bitmap scaled = picture;
		if (picture.getWidth() > maxWidth) {
			// Height scales by the same ratio, at least 1: 1000x300 with maxWidth 576 gives 300 *
			// 576 / 1000 = 172.
			int scaledHeight = Math.max(1, picture.getHeight() * maxWidth / picture.getWidth());
			scaled = Bitmap.createScaledBitmap(picture, maxWidth, scaledHeight, true);
		}
		width = scaled.getWidth();
		height = scaled.getHeight();
		luminance = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				luminance[y * width + x] = luminanceOnWhite(scaled.getPixel(x, y));
			}
		}
		if (dithering) {
			diffuseErrors();
		}
	}

	/**
	 * initialize puts ESC @ (reset the printer) before the image; cut puts GS V 66 0 (feed to the
	 * cutter and cut) after it.
	 */
	byte[] getImageEscPosDataForPrinting(boolean initialize, boolean cut) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		if (initialize) {
			data.write(0x1B);
			data.write('@');
		}
		// Rounded up: a 576-dot row is 72 bytes, and a 100-dot row is 13 bytes whose last 4 bits
		// stay white.
		int bytesPerRow = (width + 7) / 8;
		data.write(0x1D);
		data.write('v');
		data.write('0');
		// Mode 0 is normal density; width in bytes and height in dots follow, each low byte first.
		data.write(0);
		data.write(bytesPerRow & 0xFF);
		data.write(bytesPerRow >> 8);
		data.write(height & 0xFF);
		data.write(height >> 8);
		for (int y = 0; y < height; y++) {
			for (int b = 0; b < bytesPerRow; b++) {
				int bits = 0;
				for (int bit = 0; bit < 8; bit++) {
					int x = b * 8 + bit;
					if (x < width && luminance[y * width + x] < DARK_THRESHOLD) {
						// Bit 7 is the byte's leftmost dot, so the fourth dot (bit = 3) sets 0x80
						// >> 3 = 0x10.
						bits |= 0x80 >> bit;
					}
				}
				data.write(bits);
			}
		}
		if (cut) {
			data.write(0x1D);
			data.write('V');
			data.write(66);
			data.write(0);
		}
		return data.toByteArray();
	}

	/** Transparent parts count as the white paper. */
	private static int luminanceOnWhite(int color) {
		int alpha = Color.alpha(color);
		// BT.601 luma weights, which sum to 1000.
		int grey = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
		// Blends toward white by alpha: grey 0 at alpha 128 gives (0 + 255 * 127) / 255 = 127.
		return (grey * alpha + 255 * (255 - alpha)) / 255;
	}

	private void diffuseErrors() {
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int old = luminance[y * width + x];
				int now = old < DARK_THRESHOLD ? 0 : 255;
				luminance[y * width + x] = now;
				// What rounding left over, possibly negative: 200 becomes 255 with error -55, and
				// the 7, 3, 5 and 1 sixteenths of it darken the neighbours.
				int error = old - now;
				spread(x + 1, y, error * 7 / 16);
				spread(x - 1, y + 1, error * 3 / 16);
				spread(x, y + 1, error * 5 / 16);
				spread(x + 1, y + 1, error / 16);
			}
		}
	}

	private void spread(int x, int y, int error) {
		// Neighbours before column 0, past the last column or below the last row are skipped; y
		// never goes negative.
		if (x >= 0 && x < width && y < height) {
			luminance[y * width + x] += error;
		}
	}
}
