/*
 * Exposes a Cordova plugin that lays a back-camera barcode scanner over the web view and reports
 * detected barcodes to JavaScript. The setup action stores the callback. It then adds an invisible
 * full-screen RelativeLayout, holding a CameraSourcePreview and a GraphicOverlay, to the web
 * view's parent on the UI thread. On first use, showScanner builds the CameraSource and
 * BarcodeScannerProcessor, asking for camera permission if needed; later calls only restart the
 * preview. hideScanner and activity pauses stop it. The wrapper's visibility serves as the open or
 * closed state, and setup must run before show or hide because they use the activity and wrapper
 * it assigns.
 */
package com.brilarel.cordovaplugin.camerascannerplugin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.mlkit.vision.barcode.Barcode;
import com.brilarel.cordovaplugin.camerascannerplugin.google.BarcodeScannerProcessor;
import com.brilarel.cordovaplugin.camerascannerplugin.google.CameraSource;
import com.brilarel.cordovaplugin.camerascannerplugin.google.CameraSourcePreview;
import com.brilarel.cordovaplugin.camerascannerplugin.google.GraphicOverlay;
import com.brilarel.cordovaplugin.camerascannerplugin.google.VisionImageProcessor;

import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses the ML Kit barcode api to handle scanning the barcodes.
 */
public class CameraScannerPlugin extends CordovaPlugin implements BarcodeScannerProcessor.BarcodeCallback {
    private static final String TAG = CameraScannerPlugin.class.getName();
    private CameraSource mCameraSource = null;
    private CameraSourcePreview mPreview = null;
    /**
     * Bitwise OR of ML Kit format flags handed to BarcodeScannerProcessor in
     * createAndShowCameraSource; these five are also the only formats getBarcodeFormatString
     * names.
     */
    public Integer DetectionTypes = Barcode.FORMAT_CODE_39 | Barcode.FORMAT_CODE_93 | Barcode.FORMAT_CODE_128 |
            Barcode.FORMAT_CODABAR | Barcode.FORMAT_ITF;
    /**
     * Vertical scale for the preview: with the pivot at the top-left, a preview 2000 pixels tall
     * is drawn 800 pixels tall, starting at the top edge.
     */
    public static final float OVERLAY_HEIGHT_SCALE = 0.4f;
    private GraphicOverlay mGraphicOverlay;
    private Activity activity;
    private Context context;

    private RelativeLayout wrapper;
    /**
     * Request code sent with the camera permission request.
     */
    private static final int RC_HANDLE_CAMERA_PERM = 2;
    /**
     * Callback from the latest setup call; each barcode result goes through it with keepCallback
     * set, so it stays open for repeated scans.
     */
    private CallbackContext mCallbackContext;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Actions not listed fall through and still return true, so Cordova treats them as
        // handled; showScanner and hideScanner never answer their own callbackContext.
        switch (action) {
            case "setup":
                setup(callbackContext);
                break;
            case "showScanner":
                showScanner();
                break;
            case "hideScanner":
                hideScanner();
                break;
        }

        return true;
    }

    private void setup(CallbackContext callbackContext) {
        // Replaced even when setup already ran, so later barcodes go to the newest setup caller.
        mCallbackContext = callbackContext;
        // mPreview is only assigned once createPreviewOnUiThread has run, so a second setup does
        // not add another overlay.
        if (mPreview != null) {
            Log.w(TAG, "setup already called before");
        } else {
            context = this.cordova.getContext();
            activity = this.cordova.getActivity();
            // Views may only be touched on the UI thread, so building them is posted there.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    createPreviewOnUiThread();
                }
            });
        }
    }

    private void createPreviewOnUiThread() {
        wrapper = new RelativeLayout(context);
        // Starts hidden; scannerIsOpen reads this visibility, so the scanner counts as closed
        // until a camera start succeeds.
        wrapper.setVisibility(View.INVISIBLE);
        // Requires the web view's parent to be a FrameLayout (the cast fails otherwise); the
        // wrapper is added as a later child, on top of the web view.
        FrameLayout root = ((FrameLayout) webView.getView().getParent());
        DisplayMetrics displayMetrics = getScreenSize();

        // Fixed at the display size measured once here.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                displayMetrics.widthPixels,
                displayMetrics.heightPixels
        );
        params.setMargins(0, 0, 0, 0);

        // This is the full screen wrapper and it is
        // aligned according to its parent (the root)
        wrapper.setLayoutParams(params);
        root.addView(wrapper);
        createCameraPreview();
    }

    private void createCameraPreview() {
        mPreview = new CameraSourcePreview(context, null);
        // Camera source does not resize so we do
        mPreview.setVisibility(View.VISIBLE);
        mPreview.setPivotY(0);
        mPreview.setPivotX(0);
        mPreview.setScaleY(OVERLAY_HEIGHT_SCALE);
        mGraphicOverlay = new GraphicOverlay(context, null);
        // As a child of the preview, the overlay gets the same scale.
        mPreview.addView(mGraphicOverlay);
        wrapper.addView(mPreview);
        createTorch();
    }

    /**
     * Torch state outlives stop and start: when true, enableFlashIfNeeded turns the torch back on
     * after each successful start.
     */
    private boolean mFlashState = false;

    private void createTorch() {
        // Create torch on tap
        mPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The mode is set before the flag flips, so if setFlashMode throws (for
                    // example while mCameraSource is still null before the first show) the flag
                    // keeps its old value.
                    mCameraSource.setFlashMode(mFlashState ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);
                    mFlashState = !mFlashState;
                } catch (Exception e) {
                    // TODO - handle this
                }
            }
        });
    }

    private void setVisibility(int visibility){
        wrapper.setVisibility(visibility);
    }

    /**
     * Set only when an activity pause stopped an open scanner; onResume restarts only then, and
     * any start or hide clears it.
     */
    private boolean scannerPaused = false;
    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        if(scannerPaused){
            // startCameraSource clears scannerPaused and returns quietly if the source was dropped
            // after a failed start.
            startCameraSource();
        }
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        pauseScannerProcess();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when setup never built the preview, so there is nothing to hide or release.
        if (mPreview != null) {

            setVisibility(View.INVISIBLE);
            mPreview.release();
        }
    }

    private void showScanner() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showScannerUiThread();
            }
        });
    }

    private void showScannerUiThread() {
        // if the user is pressing the button multiply times
        if (scannerIsOpen()) return;

        // After the first creation, the source and processor are reused and only the preview
        // restarts.
        if (mCameraSource != null) {
            startCameraSource();
        } else {
            // Check for the camera permission before accessing the camera.  If the
            // permission is not granted yet, request permission.
            if (cordova.hasPermission(Manifest.permission.CAMERA)) {
                // With permission already held the source is built now; otherwise
                // onRequestPermissionResult builds it once the user answers.
                createAndShowCameraSource();
            } else {
                requestCameraPermission();
            }
        }
    }

    private void hideScanner() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideScannerUiThread();
            }
        });
    }

    private void hideScannerUiThread() {
        // Cleared first, so a hide while paused keeps the next onResume from reopening the
        // scanner.
        scannerPaused = false;
        if (scannerIsOpen()) {
            setVisibility(View.INVISIBLE);
            mPreview.stop();
        }
    }

    /**
     * Leaves the wrapper visible, so scannerIsOpen stays true while paused, a showScanner in
     * between returns early, and only onResume brings the camera back.
     */
    private void pauseScannerProcess() {
        if (scannerIsOpen()) {
            scannerPaused = true;
            mPreview.stop();
        }
    }

    private boolean scannerIsOpen() {
        // A null wrapper means setup has not run; visible means a start succeeded and no hide
        // followed.
        return wrapper != null && wrapper.getVisibility() == View.VISIBLE;
    }

    private void requestCameraPermission() {
        Log.w(TAG, "Camera permission is not granted. Requesting permission");
        cordova.requestPermissions(this, RC_HANDLE_CAMERA_PERM, new String[]{Manifest.permission.CAMERA});
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // Only the first result is read because one permission was requested; an empty array, as
        // from an interrupted request, counts as denied.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            createAndShowCameraSource();
        else
            permissionNotGrantedError(grantResults);
    }

    private void permissionNotGrantedError(int[] grantResults) {
        Log.e(TAG, "Permission not granted: results len = " + grantResults.length +
                " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

        new AlertDialog.Builder(context)
                .setTitle("Camera permission required")
                .setMessage("Need Camera Permission to use scanner")
                .show();
    }

    //==============================================================================================
    // Camera Source Preparation
    //==============================================================================================

    /**
     * Starts or restarts the camera source, if it exists.  If the camera source doesn't exist yet
     * (e.g., because onResume was called before the camera source was created), this will be called
     * again when the camera source is created.
     */
    private void startCameraSource() throws SecurityException {
        // Cleared even when there is no source, so a pending resume restart is dropped, not
        // retried.
        scannerPaused = false;
        if (mCameraSource == null) {
            return;
        }
        tryStartCameraSource();
    }

    private void tryStartCameraSource() {
        try {
            runTryStartCameraSource();
        } catch (IOException e) {
            onStartCameraSourceError(e);
        }
    }

    private void runTryStartCameraSource() throws IOException {
        // Visibility is set last, so the wrapper only appears after preview.start returns without
        // throwing.
        mPreview.start(mCameraSource, mGraphicOverlay);
        enableFlashIfNeeded();
        setVisibility(View.VISIBLE);
    }

    /**
     * The source is released and nulled, so the next showScanner goes back through the permission
     * check and builds a fresh one, while the wrapper stays invisible.
     */
    private void onStartCameraSourceError(IOException e) {
        Log.e(TAG, "Unable to start camera source.", e);
        mCameraSource.release();
        mCameraSource = null;
    }

    private void enableFlashIfNeeded() {
        if (mFlashState) {
            mCameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        }
    }

    private void createAndShowCameraSource() {
        // Passes this plugin as the BarcodeCallback the processor reports to, through
        // onBarcodeDetected.
        VisionImageProcessor imageProcessor = new BarcodeScannerProcessor(context, DetectionTypes, this);
        // building the camera source.
        mCameraSource = new CameraSource(activity, mGraphicOverlay);
        mCameraSource.setFacing(CameraSource.CAMERA_FACING_BACK);
        trySetProcessorAndStartCameraSource(imageProcessor);
    }

    private void trySetProcessorAndStartCameraSource(VisionImageProcessor imageProcessor) {
        // Any exception from attaching the processor or starting is logged and toasted;
        // mCameraSource stays assigned, so the next show skips creation and only retries the
        // start.
        try {
            runTrySetProcessorAndStartCameraSource(imageProcessor);
        } catch (Exception e) {
            Log.e(TAG, "Can not create barcode image processor: ", e);
            Toast.makeText(context,
                    "Can not create image processor: " + e.getMessage(),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void runTrySetProcessorAndStartCameraSource(VisionImageProcessor imageProcessor) {
        mCameraSource.setMachineLearningFrameProcessor(imageProcessor);
        startCameraSource();
    }

    private DisplayMetrics getScreenSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        // Fills the DisplayMetrics in place with the default display's metrics, taken through the
        // activity's WindowManager.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    @Override
    public void onBarcodeDetected(Barcode barcode) {
        JSONObject params = getMessageForBarcode(barcode);
        Log.d("CameraScannerPlugin", "Barcode read: " + params.toString());
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, params);
        // keepCallback keeps the setup callback alive on the JavaScript side, so each later scan
        // reaches the same success handler.
        pluginResult.setKeepCallback(true);
        mCallbackContext.sendPluginResult(pluginResult);
    }

    private static JSONObject getMessageForBarcode(Barcode barcode) {
        // Here we send the type of barcode and data
        JSONObject params = new JSONObject();
        try {
            addJsonParamsForBarcode(barcode, params);
        } catch (JSONException e) {
            // The exception is only printed, so the caller gets whatever keys were put before the
            // failure.
            e.printStackTrace();
        }
        return params;
    }

    private static String getBarcodeFormatString(Barcode barcode) {
        // Any format other than the five matched below stays "unknown".
        String barcodeString = "unknown";
        switch (barcode.getFormat()) {
            case Barcode.FORMAT_CODE_128:
                barcodeString = "code_128";
                break;
            case Barcode.FORMAT_CODE_39:
                barcodeString = "code_39";
                break;
            case Barcode.FORMAT_CODE_93:
                barcodeString = "code_93";
                break;
            case Barcode.FORMAT_CODABAR:
                barcodeString = "codabar";
                break;
            case Barcode.FORMAT_ITF:
                barcodeString = "itf";
                break;
            default:
                break;
        }
        return barcodeString;
    }

    private static void addJsonParamsForBarcode(Barcode barcode, JSONObject params) throws JSONException {
        String barcodeString = getBarcodeFormatString(barcode);
        // Example: a Code 128 scan yields type "scan", barcode_raw and barcode_string from the raw
        // and display values, and barcode_format "code_128".
        params.put("type", "scan");
        // JSONObject.put with a null value removes the key, so a barcode with no raw value sends
        // no barcode_raw field.
        params.put("barcode_raw", barcode.getRawValue());
        params.put("barcode_string", barcode.getDisplayValue());
        params.put("barcode_format", barcodeString);
    }

}
