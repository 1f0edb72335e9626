// Stand-in for ML Kit's InputImage (ML Kit's native detector can't load on a desktop JVM): a
// bitmap, or an NV21 frame with its size, and the rotation that makes it upright.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;

import java.nio.ByteBuffer;

public class InputImage {
	public static final int IMAGE_FORMAT_NV21 = ImageFormat.NV21;

	private final Bitmap bitmap;
	private final ByteBuffer byteBuffer;
	private final int width;
	private final int height;
	private final int rotationDegrees;

	/**
	 * Neither factory checks the rotation, unlike ML Kit, which throws for values other than 0,
	 * 90, 180 and 270.
	 */
	private InputImage(Bitmap bitmap, ByteBuffer byteBuffer, int width, int height, int rotationDegrees) {
		this.bitmap = bitmap;
		this.byteBuffer = byteBuffer;
		this.width = width;
		this.height = height;
		this.rotationDegrees = rotationDegrees;
	}

	public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
		return new InputImage(bitmap, null, bitmap.getWidth(), bitmap.getHeight(), rotationDegrees);
	}

	public static InputImage fromByteBuffer(ByteBuffer byteBuffer, int width, int height, int rotationDegrees, int format) {
		// ML Kit also accepts YV12; this stub throws for it.
		if (format != IMAGE_FORMAT_NV21) {
			throw new IllegalArgumentException("only NV21 frames are supported");
		}
		return new InputImage(null, byteBuffer, width, height, rotationDegrees);
	}

	public Bitmap getBitmapInternal() {
		return bitmap;
	}

	public ByteBuffer getByteBuffer() {
		return byteBuffer;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getRotationDegrees() {
		return rotationDegrees;
	}
}
