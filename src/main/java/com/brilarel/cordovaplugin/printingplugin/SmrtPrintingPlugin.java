/*
 * Cordova plugin exposing three actions: setup, pairPrinter and print. setup builds the print
 * wrapper URL from an API base. On the UI thread it then creates a hidden WebView, attaches it
 * next to Cordova's view and loads the page. The page's first finish moves the service from INIT
 * to RUNNING, and load errors for that URL move it to FAILED. print proceeds only when the service
 * is RUNNING and no earlier print callback is still open. It then starts a PrintHtmlJob on
 * Cordova's thread pool and feeds that job the bitmap produced by HtmlToStarPrintingCommands.
 * pairPrinter runs a PairPrinterJob on the same pool.
 */
package com.brilarel.cordovaplugin.printingplugin;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class exposes different methods for printing via Star Bluetooth printers
 * in a cordova plugin.
 **/
public class SmrtPrintingPlugin extends CordovaPlugin {
    private static final String TAG =
            SmrtPrintingPlugin.class.getName();

    private static final String PRINT_WRAPPER_PATH = "/cordova/print-webview/cordova-print-wrapper.php";

    /**
     * Lifecycle of the hidden print WebView: INIT until the wrapper page first finishes, then
     * RUNNING, or FAILED after a load error on the wrapper URL. Only INIT ever moves to RUNNING,
     * so FAILED is never left.
     */
    private enum PrintServiceStatus {
        INIT,
        RUNNING,
        FAILED
    };

    private String printWrapperUrl;
    private WebView printingWebView;
    private PrintServiceStatus htmlPrintingServiceStatus;

    private CordovaInterface cordova;
    private CordovaWebView webView;
    private Activity cordovaActivity;
    private Context cordovaAppContext;
    private SmrtUserAgent smrtUserAgent;

    /**
     * Per-request state shared by the print chain. It is reset when a print request starts, filled
     * by tryExtractPrintArguments, and read by renderReceipt and receiptGeneratorCallback.
     */
    private String printHtml;
    private int printWidth;
    private int printHeight;
    private CallbackContext receiptJobCallback;
    private JSONArray receiptJobArgs;
    private PrintHtmlJob job;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        // Must run before any WebView is created, so that WebViews draw the whole document rather
        // than only the visible part.
        WebView.enableSlowWholeDocumentDraw();
        printingWebView = null;
        htmlPrintingServiceStatus = PrintServiceStatus.INIT;

        this.cordova = cordova;
        this.webView = webView;
        cordovaActivity = cordova.getActivity();
        cordovaAppContext = cordovaActivity.getApplicationContext();

        smrtUserAgent = new SmrtUserAgent(webView, cordovaAppContext);
        smrtUserAgent.setUserAgent();
    }

    @Override
    public boolean execute(String action,
                           JSONArray args,
                           CallbackContext callbackContext
    ) throws JSONException {
        // Returning true claims the action, and each handler reports through callbackContext.
        // Returning false lets Cordova report an unknown action.
        switch(action) {
            case "setup": setupPrintingService(callbackContext, args); return true;

            case "pairPrinter":
                pairPrinter(callbackContext, args);

                return true;

            case "print":
                runPrintJob(callbackContext, args);
                return true;

            default: return false; // no such function!
        }
    }

    private void runPrintJob(CallbackContext callbackContext, JSONArray args) {

	    // Clears the previous job's values, so a request whose arguments fail to parse is rejected
	    // instead of reusing them.
	    printWidth = 0;
	    printHeight = 0;
	    printHtml = null;

	    validateReceiptServiceRunning(callbackContext, args);
	}

    private void validateReceiptServiceRunning(CallbackContext callbackContext, JSONArray args) {
	    if (htmlPrintingServiceStatus != PrintServiceStatus.RUNNING) {
		    callbackContext.error("Print service not running, please try restarting the app");
	    }
	    else {
		    validateNoOtherJobRunning(callbackContext, args);
	    }
	}

    /**
     * An unfinished callback means the earlier job has not yet reported. The new request is
     * rejected without touching that job's stored state.
     */
    private void validateNoOtherJobRunning(CallbackContext callbackContext, JSONArray args) {
	    // This implementation assumes only one job runs at a time.

	    // Previous job: check that callback was called
	    if (receiptJobCallback != null && !receiptJobCallback.isFinished()) {
		    callbackContext.error("a receipt job is already running. Please try again.");
	    }
	    else {
		    setupReceiptJob(callbackContext, args);
	    }
	}

    private void setupReceiptJob(CallbackContext callbackContext, JSONArray args) {
	    // Stored in fields because extractPrintArguments and the generator callback read these
	    // rather than parameters.
	    receiptJobCallback = callbackContext;
	    receiptJobArgs = args;
	    renderReceipt();
	}

    private void renderReceipt() {
        extractPrintArguments();

        // For example, size {width: 576, height: 0} is rejected here, as is a missing html key,
        // since parsing stops at the first missing value.
        if (printHtml == null || printHtml.isEmpty() || printWidth <= 0 || printHeight <= 0) {
            receiptJobCallback.error("Couldn't fetch print data (need to set html, width, height).");
        } else {
            convertHtmlToStarData();
        }
    }


    /**
     * The job is created and submitted first, so that job is set before the generator can call
     * back into it.
     */
    private void convertHtmlToStarData() {
        LibUtil.logVerbose(TAG, "Launch Print job in separate thread, then generate commands in UI thread");
        launchPrintJobInSeparateThread();

	    // generate commands
	    new HtmlToStarPrintingCommands(printHtml, printWidth, printHeight, receiptGeneratorCallback, printingWebView, cordovaActivity)
	            .generateAndCallback();
	}

    /**
     * Routes the generator's outcome to the current job. A bitmap continues the job; an error
     * stops it and fails the JS callback with the message appended.
     */
    private HtmlToStarPrintingCommands.Callback receiptGeneratorCallback = new HtmlToStarPrintingCommands.Callback() {
        @Override
        public void successCallback(Bitmap rasterizedImage) {
        	job.continuePrintJobWithPrintCommands(rasterizedImage);
        }

        @Override
        public void failCallback(String errorMessage) {
            job.exitDueToError();
            receiptJobCallback.error("Could not generate receipt:" + errorMessage);
        }
    };


    private void extractPrintArguments() {
	    try {
		    LibUtil.logVerbose(TAG, "render receipt args:" + this.receiptJobArgs.toString());
		    // Index 1 holds the receipt object {html, size: {width, height}}; index 0 is not read
		    // here.
		    JSONObject receipt = this.receiptJobArgs.getJSONObject(1);
		    tryExtractPrintArguments(receipt);
	    } catch (JSONException e) {
		    // Missing arguments stay unset; renderReceipt reports the error
	    }
    }

    private void tryExtractPrintArguments(JSONObject args) throws JSONException {
	    printHtml = args.getString("html");
	    printWidth = args.getJSONObject("size").getInt("width");
	    printHeight = args.getJSONObject("size").getInt("height");
    }

    private void launchPrintJobInSeparateThread() {
	    // Replaces the previous job reference, and the new job gets the same callback and
	    // arguments the generator chain uses.
	    this.job = new PrintHtmlJob(this.receiptJobCallback, this.receiptJobArgs, this.cordovaAppContext);
	    this.cordova.getThreadPool().execute(job);
    }

    private void pairPrinter(CallbackContext callbackContext, JSONArray args) {
        // Runs off the UI thread with the application context; the job reports through
        // callbackContext.
        PairPrinterJob job = new PairPrinterJob(cordovaAppContext, callbackContext, args);
        this.cordova.getThreadPool().execute(job);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Destroys the hidden WebView only if setup created one.
        if (printingWebView != null) printingWebView.destroy();
    }

    private void setupPrintingService(CallbackContext callbackContext, JSONArray args) {
        if (extractAPIUrlFromArguments(args)) {
            // success is sent right after the WebView work is scheduled, so it only means the URL
            // was accepted. Readiness is tracked by htmlPrintingServiceStatus, which print checks.
            cordovaActivity.runOnUiThread(this::continueCreatingWebviewGivenSetAPIUrl);
            callbackContext.success();
        }
        else callbackContext.error("Invalid API URL provided");
    }

    private void continueCreatingWebviewGivenSetAPIUrl() {
        createWebview();
        addWebviewToCordovaLayoutAsHidden();
        configureWebviewAndLoadPrintWrapperPage();
    }

    private boolean extractAPIUrlFromArguments(JSONArray args) {
        try {
            buildPrintWrapperUrl(args.getString(0));
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    private void buildPrintWrapperUrl(String APIUrl) {
        // The path is appended as is, so a base ending in '/' produces a double slash before
        // cordova.
        printWrapperUrl = APIUrl + PRINT_WRAPPER_PATH;
    }

    private void createWebview() {
        printingWebView = new WebView(cordovaActivity);
        // INVISIBLE rather than GONE, so the view still takes part in layout.
        printingWebView.setVisibility(View.INVISIBLE);

        printingWebView.setVerticalScrollBarEnabled(false);
        printingWebView.setHorizontalScrollBarEnabled(false);
    }


    private void addWebviewToCordovaLayoutAsHidden() {
        // The cast requires Cordova's view to sit directly in a FrameLayout. The print WebView
        // goes into a fixed 300 by 300 pixel frame added to that parent.
        FrameLayout mainView = (FrameLayout) webView.getView().getParent();
        FrameLayout layout = new FrameLayout(cordovaActivity);
        layout.setLayoutParams(new FrameLayout.LayoutParams(300,300));
        layout.addView(printingWebView);
        mainView.addView(layout);
    }

    private void configureWebviewAndLoadPrintWrapperPage() {
        // The client is attached before loadUrl, so the wrapper page's finish and error events
        // reach the status logic.
        printingWebView.setWebViewClient(webViewClient);
        printingWebView.getSettings().setJavaScriptEnabled(true);
        LibUtil.logVerbose(TAG, "Loading printing wrapper ( " + printWrapperUrl + " )");
        printingWebView.loadUrl(printWrapperUrl);
    }

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Only INIT advances, so a FAILED status set by an error handler is not
                // overwritten when the page still reports finished.
                if (htmlPrintingServiceStatus == PrintServiceStatus.INIT) {
                    htmlPrintingServiceStatus = PrintServiceStatus.RUNNING;
                }
            }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);

	        // Only errors for the wrapper URL itself count. Failures of other resources, and
	        // errors with the cache-miss description, leave the status unchanged.
	        if (request.getUrl().toString().equals(printWrapperUrl)
			        && !error.getDescription().toString().equals("net::ERR_CACHE_MISS")) {
		        handleError(error, request);
	        }
        }

	    @Override
	    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
		    super.onReceivedHttpError(view, request, errorResponse);

		    // HTTP error responses matter only for the wrapper URL itself.
		    if (request.getUrl().toString().equals(printWrapperUrl)) {
			    handleHttpError(errorResponse, request);
		    }
	    }

        private void handleHttpError(WebResourceResponse errorResponse, WebResourceRequest request) {
            Toast.makeText(cordovaActivity,
                    "Printing system failed to load " + request.getMethod() + " " + request.getUrl() + ", please restart app.",
                    Toast.LENGTH_LONG).show();
            LibUtil.logError(TAG, "got http error when loading webview: " + errorResponse.getReasonPhrase() + " (code " + errorResponse.getStatusCode() + ")");

            htmlPrintingServiceStatus = PrintServiceStatus.FAILED;
        }

	    private void handleError(WebResourceError error, WebResourceRequest request) {
		    Toast.makeText(cordovaActivity,
				    "Printing system failed to load" + request.getMethod() + " " + request.getUrl() + " , please restart app.",
				    Toast.LENGTH_LONG).show();
		    LibUtil.logError(TAG, "got generic error when loading webview: " + error.getDescription().toString() + " (code" + error.getErrorCode() + ")");

		    htmlPrintingServiceStatus = PrintServiceStatus.FAILED;
	    }

	    @Override
	    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		    // Debuggable builds accept any certificate error for the print WebView; other builds
		    // cancel the request.
		    if (inDevMode()) {
			    LibUtil.logVerbose(TAG, "Bypassing SSL error in dev mode for printing iframe");
			    handler.proceed();
		    } else {
			    handler.cancel();
		    }
	    }
    };

    /**
     * Reads the debuggable flag of the installed package; a failed lookup counts as release.
     */
    private boolean inDevMode() {
        try {
            PackageInfo pinfo = cordovaAppContext.getPackageManager().getPackageInfo(cordovaAppContext.getPackageName(), 0);
            return (pinfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            // not in dev mode if we can't even find the app name!
            return false;
        }
    }
}
