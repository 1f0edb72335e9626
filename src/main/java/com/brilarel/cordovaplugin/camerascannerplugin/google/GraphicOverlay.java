/*
 * Keeps a list of Graphic objects that any thread may add or clear under a lock on the list. On
 * each draw pass it copies the list and lets each graphic paint itself. Graphics convert image
 * coordinates with translateX and translateY, which scale by the view size over the image size
 * given to setImageSourceInfo.
 */
package com.brilarel.cordovaplugin.camerascannerplugin.google;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A view over the camera preview that draws graphics given in the upright image's coordinates,
 * scaled to the view's size.
 */
public class GraphicOverlay extends View {
    private final List<Graphic> graphics = new ArrayList<>();
    /**
     * Zero until setImageSourceInfo is called; until then the translate methods return coordinates
     * unscaled.
     */
    private int imageWidth;
    private int imageHeight;

    /** Something drawn on the overlay. */
    public abstract static class Graphic {
        private final GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        /** An x in the image as an x on the overlay. */
        public float translateX(float x) {
            // An image 480 wide on a view 1080 wide maps x = 100 to 100 * 1080 / 480 = 225.
            return overlay.imageWidth == 0 ? x : x * overlay.getWidth() / overlay.imageWidth;
        }

        /** A y in the image as a y on the overlay. */
        public float translateY(float y) {
            return overlay.imageHeight == 0 ? y : y * overlay.getHeight() / overlay.imageHeight;
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The size of the upright image that the graphics are placed in. */
    public void setImageSourceInfo(int width, int height) {
        synchronized (graphics) {
            imageWidth = width;
            imageHeight = height;
        }
        // postInvalidate may be called from any thread and schedules a redraw on the UI thread.
        postInvalidate();
    }

    public void add(Graphic graphic) {
        synchronized (graphics) {
            graphics.add(graphic);
        }
        postInvalidate();
    }

    public void clear() {
        synchronized (graphics) {
            graphics.clear();
        }
        postInvalidate();
    }

    private List<Graphic> getGraphics() {
        synchronized (graphics) {
            // Returns a copy, so onDraw iterates without holding the lock while other threads add
            // or clear graphics.
            return new ArrayList<>(graphics);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Graphic graphic : getGraphics()) {
            graphic.draw(canvas);
        }
    }
}
