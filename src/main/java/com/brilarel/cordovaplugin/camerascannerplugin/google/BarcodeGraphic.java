/*
 * Draws one ML Kit barcode result as a green outline on the GraphicOverlay. The barcode's bounding
 * box, given in upright-image pixels, is mapped to view coordinates through translateX and
 * translateY and stroked with a paint set up once in the constructor.
 */
package com.brilarel.cordovaplugin.camerascannerplugin.google;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.google.mlkit.vision.barcode.Barcode;

/** Draws the box of a detected barcode on the overlay. */
public class BarcodeGraphic extends GraphicOverlay.Graphic {
    private static final float STROKE_WIDTH = 4.0f;

    private final Barcode barcode;
    private final Paint boxPaint = new Paint();

    public BarcodeGraphic(GraphicOverlay overlay, Barcode barcode) {
        super(overlay);
        this.barcode = barcode;
        boxPaint.setColor(Color.GREEN);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(STROKE_WIDTH);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect box = barcode.getBoundingBox();
        // A barcode without a bounding box draws nothing.
        if (box == null) {
            return;
        }
        canvas.drawRect(new RectF(translateX(box.left), translateY(box.top), translateX(box.right), translateY(box.bottom)), boxPaint);
    }
}
