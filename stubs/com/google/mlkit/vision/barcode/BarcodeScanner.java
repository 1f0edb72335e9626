// Stand-in for ML Kit's BarcodeScanner (ML Kit's native detector can't load on a desktop JVM):
// decodes each image with ZXing on a thread of its own, finding the barcodes of the formats that
// the options allow.
package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BarcodeScanner {
	private static final Map<BarcodeFormat, Integer> FORMATS = new EnumMap<>(BarcodeFormat.class);

	static {
		FORMATS.put(BarcodeFormat.CODE_128, Barcode.FORMAT_CODE_128);
		FORMATS.put(BarcodeFormat.CODE_39, Barcode.FORMAT_CODE_39);
		FORMATS.put(BarcodeFormat.CODE_93, Barcode.FORMAT_CODE_93);
		FORMATS.put(BarcodeFormat.CODABAR, Barcode.FORMAT_CODABAR);
		FORMATS.put(BarcodeFormat.ITF, Barcode.FORMAT_ITF);
	}

	private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
	private final ExecutorService detector = Executors.newSingleThreadExecutor();

	BarcodeScanner(BarcodeScannerOptions options) {
		List<BarcodeFormat> possible = new ArrayList<>();
		// Only these five formats can be detected here, and other flags such as FORMAT_QR_CODE are
		// ignored. A mask of 0, which ML Kit takes as all formats, leaves the format list empty
		// here.
		for (Map.Entry<BarcodeFormat, Integer> format : FORMATS.entrySet()) {
			if ((options.getBarcodeFormats() & format.getValue()) != 0) {
				possible.add(format.getKey());
			}
		}
		hints.put(DecodeHintType.POSSIBLE_FORMATS, possible);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
	}

	public Task<List<Barcode>> process(InputImage image) {
		TaskCompletionSource<List<Barcode>> source = new TaskCompletionSource<>();
		try {
			detector.execute(() -> {
				try {
					source.setResult(decode(image));
				} catch (RuntimeException e) {
					source.setException(new MlKitException("detection failed", e));
				}
			});
		} catch (RuntimeException e) {
			source.setException(new MlKitException("the scanner is closed", e));
		}
		return source.getTask();
	}

	public void close() {
		detector.shutdown();
	}

	private List<Barcode> decode(InputImage image) {
		List<Barcode> barcodes = new ArrayList<>();
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(luminance(image)));
		try {
			for (Result result : new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bitmap, hints)) {
				barcodes.add(new Barcode(FORMATS.get(result.getBarcodeFormat()), result.getText(), result.getText(),
						box(result.getResultPoints())));
			}
		} catch (NotFoundException e) {
			// no barcode in this image
		}
		return barcodes;
	}

	/** The image's brightness, turned upright. */
	private static LuminanceSource luminance(InputImage image) {
		Bitmap bitmap = image.getBitmapInternal();
		int width = image.getWidth();
		int height = image.getHeight();
		if (bitmap != null) {
			int[] pixels = new int[width * height];
			bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
			return rotate(new RGBLuminanceSource(width, height, pixels), image.getRotationDegrees());
		}
		byte[] luma = new byte[width * height];
		ByteBuffer buffer = image.getByteBuffer().duplicate();
		buffer.rewind();
		buffer.get(luma);
		return rotate(new PlanarYUVLuminanceSource(luma, width, height, 0, 0, width, height, false), image.getRotationDegrees());
	}

	private static LuminanceSource rotate(LuminanceSource source, int rotationDegrees) {
		if (rotationDegrees == 0) {
			return source;
		}
		int width = source.getWidth();
		int height = source.getHeight();
		byte[] in = source.getMatrix();
		boolean quarter = rotationDegrees % 180 != 0;
		int outWidth = quarter ? height : width;
		byte[] out = new byte[in.length];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int index;
				if (rotationDegrees == 90) {
					index = x * outWidth + (height - 1 - y);
				} else if (rotationDegrees == 180) {
					index = (height - 1 - y) * outWidth + (width - 1 - x);
				} else {
					index = (width - 1 - x) * outWidth + y;
				}
				out[index] = in[y * width + x];
			}
		}
		return new PlanarYUVLuminanceSource(out, outWidth, quarter ? width : height, 0, 0, outWidth, quarter ? width : height, false);
	}

	private static Rect box(ResultPoint[] points) {
		Rect box = new Rect((int) points[0].getX(), (int) points[0].getY(), (int) points[0].getX(), (int) points[0].getY());
		for (ResultPoint point : points) {
			box.union((int) point.getX(), (int) point.getY());
		}
		return box;
	}
}
