package com.brilarel.cordovaplugin.socketplugin;

import com.socketmobile.scanapi.ISktScanObject;

/**
 * Callback that is run with the scan object resulting from a command.
 */
interface ICommandContextCallback {
    /**
     * Run the callback.
     *
     * @param scanObject the resulting scan object
     */
    abstract void run(ISktScanObject scanObject);
};
