/*
 * Owns one android.hardware.Camera at a time. start picks the first camera with the requested
 * facing, sets NV21 preview and any stored flash mode, works out the frame rotation, tells the
 * overlay the upright image size and starts the preview; from then on every preview frame goes
 * through processFrame to the VisionImageProcessor with the shared FrameMetadata. start, stop and
 * setFlashMode are synchronized and keyed on whether camera is null, so repeated calls do nothing.
 * release stops the camera and then the processor.
 */
package com.brilarel.cordovaplugin.camerascannerplugin.google;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.google.mlkit.common.MlKitException;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Runs the camera facing the chosen way and hands each NV21 preview frame, with its size and the
 * rotation that makes it upright, to the frame processor.
 */
@SuppressWarnings("deprecation")
public class CameraSource {
    public static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;

    private final Activity activity;
    private final GraphicOverlay graphicOverlay;
    private int facing = CAMERA_FACING_BACK;
    private Camera camera;
    private VisionImageProcessor frameProcessor;
    /**
     * Rebuilt by each start from the actual preview size and rotation; processFrame passes it with
     * every frame.
     */
    private FrameMetadata frameMetadata;
    /**
     * Kept so that a mode set while the camera is closed is applied at the next start.
     */
    private String flashMode;

    public CameraSource(Activity activity, GraphicOverlay overlay) {
        this.activity = activity;
        this.graphicOverlay = overlay;
    }

    public void setFacing(int facing) {
        this.facing = facing;
    }

    public void setMachineLearningFrameProcessor(VisionImageProcessor processor) {
        this.frameProcessor = processor;
    }

    /** Opens the camera and starts its preview on the surface. */
    public synchronized void start(SurfaceHolder surfaceHolder) throws IOException {
        if (camera != null) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        int cameraId = findCamera(info);
        if (cameraId < 0) {
            throw new IOException("Could not find requested camera.");
        }
        camera = Camera.open(cameraId);
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewFormat(ImageFormat.NV21);
        if (flashMode != null) {
            parameters.setFlashMode(flashMode);
        }
        camera.setParameters(parameters);
        // Read after setParameters, so it is the size of each NV21 frame the camera delivers.
        Camera.Size size = parameters.getPreviewSize();
        int rotation = frameRotation(info);
        frameMetadata = new FrameMetadata(size.width, size.height, rotation);
        // At 90 or 270 degrees the upright image swaps width and height: a 640x480 preview with
        // rotation 90 is 480x640 upright, and the overlay must scale against that.
        boolean quarterTurn = rotation % 180 != 0;
        graphicOverlay.setImageSourceInfo(quarterTurn ? size.height : size.width, quarterTurn ? size.width : size.height);
        camera.setDisplayOrientation(rotation);
        camera.setPreviewCallback((data, frameCamera) -> processFrame(data));
        camera.setPreviewDisplay(surfaceHolder);
        camera.startPreview();
    }

    /** Stops the preview and lets the camera go; start opens it again. */
    public synchronized void stop() {
        if (camera == null) {
            return;
        }
        // The callback is detached first so that no frame reaches processFrame after the camera is
        // released.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    /** Stops for good: the frame processor too. */
    public void release() {
        stop();
        if (frameProcessor != null) {
            frameProcessor.stop();
        }
    }

    /**
     * Sets a Camera.Parameters flash mode, such as FLASH_MODE_TORCH: on the running camera, else
     * when the camera opens.
     */
    public synchronized void setFlashMode(String mode) {
        flashMode = mode;
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(mode);
        camera.setParameters(parameters);
    }

    private void processFrame(byte[] data) {
        // Read once into a local so a concurrent setMachineLearningFrameProcessor cannot change it
        // between the null check and the call.
        VisionImageProcessor processor = frameProcessor;
        if (processor == null || data == null) {
            return;
        }
        try {
            processor.processByteBuffer(ByteBuffer.wrap(data), frameMetadata, graphicOverlay);
        } catch (MlKitException e) {
            android.util.Log.e(CameraSource.class.getName(), "Frame processing failed", e);
        }
    }

    private int findCamera(Camera.CameraInfo info) {
        // Takes the lowest camera id with a matching facing; -1 when none matches, which start
        // turns into an IOException.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                return id;
            }
        }
        return -1;
    }

    /** The camera's mounting angle less the display's turn. */
    private int frameRotation(Camera.CameraInfo info) {
        int displayDegrees = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
        // Adding 360 keeps the result in 0..359: a camera mounted at 90 on a display turned 270
        // gives (90 - 270 + 360) % 360 = 180.
        return (info.orientation - displayDegrees + 360) % 360;
    }
}
