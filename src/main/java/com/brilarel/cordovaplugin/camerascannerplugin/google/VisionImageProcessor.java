package com.brilarel.cordovaplugin.camerascannerplugin.google;

import android.graphics.Bitmap;

import com.google.mlkit.common.MlKitException;

import java.nio.ByteBuffer;

/** An interface to process images with ML Kit detectors. */
public interface VisionImageProcessor {

  /** Processes a bitmap image. */
  void processBitmap(Bitmap bitmap, final GraphicOverlay graphicOverlay);

  /** Processes a frame held in a byte buffer. */
  void processByteBuffer(ByteBuffer data, final FrameMetadata frameMetadata, final GraphicOverlay graphicOverlay)
      throws MlKitException;

  /** Stops the underlying machine learning model and release resources. */
  void stop();
}
