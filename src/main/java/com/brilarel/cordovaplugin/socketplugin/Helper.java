/*
 * Base for helpers that hold a ScanApiHelper and a DeviceInfo and check scan callback results,
 * logging each failure with a readable error code name found by reflection.
 */
package com.brilarel.cordovaplugin.socketplugin;

import com.socketmobile.scanapi.ISktScanObject;
import com.socketmobile.scanapi.SktScanErrors;

import java.lang.reflect.Field;

/**
 * This class is the root of all the Helper classes.
 */
public class Helper {
    private final static String TAG = Helper.class.getName();

    /**
     * Scan API Helper
     */
    protected ScanApiHelper scanApiHelper = null;

    /**
     * Device information
     */
    protected DeviceInfo device = null;

    public Helper(ScanApiHelper scanApiHelper, DeviceInfo deviceInfo) {
        this.scanApiHelper = scanApiHelper;
        this.device = deviceInfo;
    }

    /**
     * Verify that the result of the call back is a success
     *
     * @param obj the result of the callback (an ISktScanObject)
     * @return true if success
     */
    protected boolean checkForSuccess(ISktScanObject obj) {
        boolean result = false;

        // The result code is read from the callback's message; on failure the property ID and the
        // named code are logged and false is returned.
        long ec = obj.getMessage().getResult();
        if ( SktScanErrors.SKTSUCCESS(ec) ) {
            result = true;
        } else {
            LibUtil.logVerbose(TAG, "scan callback fail for " + obj.getProperty().getID() + " - error code " + errorCodeString(ec));
        }

        return result;
    }

    //utility to return a string for a given error code
    protected String errorCodeString(long val) {

        // Scans the declared fields of SktScanErrors for a long field whose value equals val and
        // returns the first such name; getLong(null) reads a static field. When no constant holds
        // the code, the number is returned as decimal text, such as "-999".
        Class<?> sktClass = SktScanErrors.class;
        Field[] sktErrorCodes = sktClass.getDeclaredFields();
        for( Field f : sktErrorCodes ) {

            try {
                Class<?> ft = f.getType();
                if (ft == long.class) {
                    long ev = f.getLong(null);
                    if ( ev == val ) {
                        return f.getName();
                    }
                }
            } catch (IllegalAccessException e) {
                LibUtil.logError(TAG, e.getClass().getSimpleName() + " " + e.getMessage());
            }
        }

        return val+"";
    }

}
