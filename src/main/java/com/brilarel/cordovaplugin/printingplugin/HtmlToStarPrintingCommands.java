/*
 * Renders receipt HTML in a WebView and passes the resulting bitmap to a Callback. The constructor
 * scales the width, and the height plus a bottom margin, by display density. generateAndCallback
 * then, on the UI thread, lays out the WebView at that size, installs a picture listener and posts
 * the HTML as a JSON web message. Each picture update restarts a 3-second timer on a Handler. Once
 * updates stop for that long, the WebView is drawn onto a new ARGB bitmap, the bitmap goes to
 * successCallback, and the listener is removed.
 */
package com.brilarel.cordovaplugin.printingplugin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.webkit.WebMessage;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

class HtmlToStarPrintingCommands {
    /**
     * Added to the requested height before density scaling, so at density 2 a height of 400
     * becomes (400 + 80) * 2 = 960 pixels.
     */
    private static final int EXTRA_MARGIN_BOTTOM = 80;
    private static final String TAG = HtmlToStarPrintingCommands.class.getCanonicalName();
    /**
     * Quiet period after the last picture update before the WebView is captured; the log texts
     * below state this same 3 seconds.
     */
    private static final int RENDER_TIMEOUT_MS = 3000;

    private Callback callback;
    private WebView webView;
    private Activity activity;

    private Bitmap receiptBitmap;
    private int width;
    private int height;

    private String html;

    /**
     * Count of picture updates received, used only in log messages.
     */
    private int numCalls = 0;

    private WebView.PictureListener pictureListener = (webView, picture) -> {
        gotNewPicture();
    };

    /**
     * Created in the constructor, so it posts to the Looper of the thread that constructs this
     * object.
     */
    private Handler osTimeoutHandler;

    private Runnable onRenderingTimeout =
            () -> {
                LibUtil.logVerbose(
                        TAG,
                        "No PictureListener activity for 3s after "
                                + numCalls
                                + " received picture updates. Triggering print on UI thread.");
                // The capture touches the WebView, so it is moved onto the UI thread whatever
                // thread the handler runs on.
                activity.runOnUiThread(() -> extractBitmapFromPicture());
            };

    HtmlToStarPrintingCommands(
            String html, int width, int height, Callback callback, WebView webView, Activity activity) {
        this.callback = callback;
        this.webView = webView;
        this.activity = activity;
        convertWebPageDimensionsToDPIRelativeDimensions(width, height + EXTRA_MARGIN_BOTTOM);
        this.html = html;
        osTimeoutHandler = new Handler();
    }

    void generateAndCallback() {
        // Layout, listener setup and posting the message all run on the UI thread. The listener is
        // set before the HTML is posted, so no picture update caused by the message is missed.
        activity.runOnUiThread(() -> prepareWebviewAndInsertHtml());
    }

    private void prepareWebviewAndInsertHtml() {
        measureWebview();
        webView.setPictureListener(pictureListener);
        insertHtmlIntoWebview();
    }

    private void convertWebPageDimensionsToDPIRelativeDimensions(int width, int height) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The cast truncates, so a width of 300 at density 1.5 gives 450, and 301 gives 451 (from
        // 451.5).
        this.width = (int) (width * dm.density);
        this.height = (int) (height * dm.density);
    }

    private void insertHtmlIntoWebview() {
        WebMessage printReceiptWebMessage = getPrintReceiptWebMessage();
        if (printReceiptWebMessage != null) {
            // Nothing is posted when building the message failed; failCallback has already been
            // called in that case.
            webView.postWebMessage(printReceiptWebMessage, Uri.EMPTY);
        }
    }

    private WebMessage getPrintReceiptWebMessage() {
        WebMessage message = null;
        try {
            message = new WebMessage(getReceiptMessageJSONString());
        } catch (JSONException e) {
            e.printStackTrace();
            callback.failCallback("Couldn't parse print data");
        }
        return message;
    }

    private String getReceiptMessageJSONString() throws JSONException {
        JSONObject messageJSON = new JSONObject();
        messageJSON.put("type", "set_receipt");
        messageJSON.put("html", this.html);
        return messageJSON.toString();
    }

    private void gotNewPicture() {
        numCalls++;
        LibUtil.logVerbose(TAG, "PictureListener call #" + numCalls + ", will render in 3s if no activity");
        // Passing null removes every pending callback on this handler, so only the latest update's
        // timeout stays scheduled: updates at 0, 1 and 2 seconds lead to one capture at 5 seconds.
        osTimeoutHandler.removeCallbacksAndMessages(null);
        osTimeoutHandler.postDelayed(onRenderingTimeout, RENDER_TIMEOUT_MS);
    }

    private void measureWebview() {
        LibUtil.logVerbose(TAG, "PictureListener inputwidth: " + width + ", height:" + height);
        // Fixes the WebView's bounds at the scaled pixel size, which is the same size
        // paintWebviewOnBitmap later allocates for the bitmap.
        webView.layout(0, 0, width, height);
        webView.setDrawingCacheEnabled(true);
        webView.buildDrawingCache();
    }

    private void extractBitmapFromPicture() {
        paintWebviewOnBitmap();
        convertToStarBitmap();
        // Removing the listener stops later picture updates from scheduling another capture and a
        // second successCallback.
        webView.setPictureListener(null);
    }

    private void paintWebviewOnBitmap() {
        this.receiptBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(receiptBitmap);
        canvas.drawBitmap(receiptBitmap, 0, height, new Paint());
        // Renders the WebView's current content into the bitmap through the canvas.
        webView.draw(canvas);
        webView.setDrawingCacheEnabled(false);
    }

    private void convertToStarBitmap() {
        callback.successCallback(receiptBitmap);
    }

    /**
     * Implemented by the caller to receive either the rendered bitmap or an error message.
     */
    abstract static class Callback {
        public abstract void successCallback(Bitmap bitmap);

        public abstract void failCallback(String message);
    }
}
