/*
 * An immutable frame description that CameraSource builds at each start and VisionProcessorBase
 * reads to wrap each NV21 buffer as an InputImage; width and height are the unrotated preview
 * size.
 */
package com.brilarel.cordovaplugin.camerascannerplugin.google;

/** Size of a preview frame and the rotation, in degrees, that makes it upright. */
public class FrameMetadata {
    private final int width;
    private final int height;
    private final int rotation;

    public FrameMetadata(int width, int height, int rotation) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotation() {
        return rotation;
    }
}
