/*
 * Checks StarBitmap's ESC/POS output byte by byte: optional init and cut commands around a GS v 0
 * header that gives the width in bytes and the rows, then one bit per pixel with dark pixels set.
 */
package com.brilarel.cordovaplugin.printingplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StarBitmapTest {
	@Test
	public void widePictureIsScaledAndDarkPixelsSet() {
		// twice the paper width: the left half black, the right half transparent
		Bitmap picture = Bitmap.createBitmap(1152, 4, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 4; y++) {
			for (int x = 0; x < 576; x++) {
				picture.setPixel(x, y, Color.BLACK);
			}
		}
		byte[] data = new StarBitmap(picture, false, 576).getImageEscPosDataForPrinting(true, true);

		// 1152 pixels are scaled to 576, giving 72 bytes per row, and 4 rows become 2; both sizes
		// follow as little-endian 16-bit values.
		assertArrayEquals(new byte[] {0x1B, '@', 0x1D, 'v', '0', 0, 72, 0, 2, 0}, Arrays.copyOf(data, 10));
		byte[] row = Arrays.copyOfRange(data, 10, 10 + 72);
		byte[] expected = new byte[72];
		Arrays.fill(expected, 0, 36, (byte) 0xFF);
		assertArrayEquals(expected, row);
		assertEquals(10 + 72 * 2 + 4, data.length);
		assertArrayEquals(new byte[] {0x1D, 'V', 66, 0}, Arrays.copyOfRange(data, data.length - 4, data.length));
	}

	@Test
	public void narrowPictureKeepsItsWidthInWholeBytes() {
		Bitmap picture = Bitmap.createBitmap(10, 1, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.WHITE);
		picture.setPixel(9, 0, Color.DKGRAY);
		byte[] data = new StarBitmap(picture, false, 576).getImageEscPosDataForPrinting(false, false);
		// 10 pixels round up to 2 bytes; dark pixel 9 is bit 6 of the second byte, which is 0x40.
		assertArrayEquals(new byte[] {0x1D, 'v', '0', 0, 2, 0, 1, 0, 0, 0x40}, data);
	}
}
