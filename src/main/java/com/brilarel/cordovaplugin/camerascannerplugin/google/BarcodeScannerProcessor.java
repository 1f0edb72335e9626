/*
 * Wraps an ML Kit barcode scanner, limited to the formats given at construction, as a detector for
 * the VisionProcessorBase pipeline. The base class hands each image to detectInImage, and with the
 * resulting list onSuccess adds one BarcodeGraphic per barcode to the overlay, logs its values and
 * passes it to the callback. Detection failures are only logged. stop closes the scanner client
 * after the base class has stopped.
 */
package com.brilarel.cordovaplugin.camerascannerplugin.google;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

/** Runs ML Kit barcode detection and reports each detected barcode to a callback. */
public class BarcodeScannerProcessor extends VisionProcessorBase<List<Barcode>> {

    /**
     * Called once per barcode, so a frame holding three barcodes causes three calls, in list
     * order.
     */
    public interface BarcodeCallback {
        void onBarcodeDetected(Barcode barcode);
    }

    private static final String TAG = "BarcodeProcessor";

    private final BarcodeScanner barcodeScanner;

    private final BarcodeCallback callback;

    public BarcodeScannerProcessor(Context context, int barcodeFormat, BarcodeCallback callback) {
        super(context);
        // barcodeFormat is a bit mask of Barcode.FORMAT_ constants, and only those formats are
        // detected.
        barcodeScanner = BarcodeScanning.getClient(new BarcodeScannerOptions.Builder()
                .setBarcodeFormats(barcodeFormat)
                .build());
        this.callback = callback;
    }

    @Override
    public void stop() {
        super.stop();
        // The scanner cannot be used after close, so the processor is finished once stopped.
        barcodeScanner.close();
    }

    @Override
    protected Task<List<Barcode>> detectInImage(InputImage image) {
        return barcodeScanner.process(image);
    }

    @Override
    protected void onSuccess(List<Barcode> barcodes, GraphicOverlay graphicOverlay) {
        // draw each detected barcode and pass it on to the callback
        for (int i = 0; i < barcodes.size(); ++i) {
            this.handleNewBarcode(barcodes.get(i), graphicOverlay);
        }
    }

    private void handleNewBarcode(Barcode barcode, GraphicOverlay graphicOverlay) {
        // Adds to the overlay without clearing it.
        graphicOverlay.add(new BarcodeGraphic(graphicOverlay, barcode));

        Log.v("LogTagForTest", "barcode detected. Display: '" + barcode.getDisplayValue() + "', raw: '" + barcode.getRawValue() + "'");

        callback.onBarcodeDetected(barcode);
    }

    @Override
    protected void onFailure(Exception e) {
        Log.e(TAG, "Barcode detection failed " + e);
    }
}
