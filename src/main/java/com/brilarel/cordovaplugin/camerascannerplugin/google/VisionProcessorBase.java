/*
 * Passes frames to a detector. processBitmap and processByteBuffer wrap their input as an ML Kit
 * InputImage, and detect hands it to the subclass's detectInImage. The returned Task's listeners
 * run on the main looper: on success the overlay is cleared and onSuccess gets the new results,
 * and on failure onFailure gets the exception. stop sets a volatile flag that is checked before
 * each detection.
 */
package com.brilarel.cordovaplugin.camerascannerplugin.google;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.google.mlkit.vision.common.InputImage;
import com.google.android.gms.tasks.Task;

import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

/**
 * Runs a detector on each image and hands its results, or its failure, to the subclass on the main
 * thread, with the overlay cleared for the new results. Once stopped it detects nothing more.
 */
public abstract class VisionProcessorBase<T> implements VisionImageProcessor {
    private final Executor mainExecutor;
    private volatile boolean isShutdown;

    protected VisionProcessorBase(Context context) {
        // Using Handler.post as an Executor makes the Task listeners run on the main thread, where
        // the overlay and view changes are made.
        mainExecutor = new Handler(Looper.getMainLooper())::post;
    }

    @Override
    public void processBitmap(Bitmap bitmap, final GraphicOverlay graphicOverlay) {
        // A bitmap is taken as already upright, with rotation 0.
        detect(InputImage.fromBitmap(bitmap, 0), graphicOverlay);
    }

    @Override
    public void processByteBuffer(ByteBuffer data, final FrameMetadata frameMetadata, final GraphicOverlay graphicOverlay) {
        detect(InputImage.fromByteBuffer(data, frameMetadata.getWidth(), frameMetadata.getHeight(),
                frameMetadata.getRotation(), InputImage.IMAGE_FORMAT_NV21), graphicOverlay);
    }

    private void detect(InputImage image, final GraphicOverlay graphicOverlay) {
        // Frames arriving after stop are dropped, but a detection already in flight still reports
        // its result.
        if (isShutdown) {
            return;
        }
        detectInImage(image)
                .addOnSuccessListener(mainExecutor, results -> {
                    graphicOverlay.clear();
                    onSuccess(results, graphicOverlay);
                })
                .addOnFailureListener(mainExecutor, this::onFailure);
    }

    @Override
    public void stop() {
        isShutdown = true;
    }

    protected abstract Task<T> detectInImage(InputImage image);

    protected abstract void onSuccess(T results, GraphicOverlay graphicOverlay);

    protected abstract void onFailure(Exception e);
}
