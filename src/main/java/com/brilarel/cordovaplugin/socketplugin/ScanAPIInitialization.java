/*
 * Opens the given ScanAPI on a separate thread and hands the result code to the callback. start()
 * must be used for this, and the callback then runs on that worker thread, not the caller's.
 */
package com.brilarel.cordovaplugin.socketplugin;

import com.socketmobile.scanapi.ISktScanApi;

public class ScanAPIInitialization extends Thread {

    private ISktScanApi _scanAPI = null;
    private ICallback _callback = null;

    public ScanAPIInitialization(ISktScanApi api, ICallback callback) {
        _scanAPI = api;
        _callback = callback;
    }

    @Override
    public void run() {
        // Open ScanAPI and report the result
        long result = _scanAPI.Open(null);
        _callback.completed(result);
    }

    public interface ICallback {
        void completed(long result);
    };
}
