/*
 * Static helpers that send verbose and error messages to Android Log under a tag the caller
 * supplies, plus a sleep that logs an interruption instead of throwing it.
 */
package com.brilarel.cordovaplugin.camerascannerplugin;

import android.util.Log;

import org.json.JSONObject;

public class LibUtil {
    private static final String TAG = LibUtil.class.getName();

    public static void logVerbose(String TAG, JSONObject jsonObject) {
        Log.v(TAG, jsonObject.toString());
    }

    public static void logVerbose(String TAG, String message) {
        Log.v(TAG, message);
    }

    public static void logError(String TAG, String message) {
        Log.e(TAG, message);
    }

    public static void logError(String TAG, Throwable throwable) {
        Log.e(TAG, throwable.getMessage(), throwable);
    }

    /**
     * An interrupt ends the sleep early and is logged under this class's own tag.
     */
    public static void sleepUninterrupted(long main_sleep_delay_ms) {
        try {
            Thread.sleep(main_sleep_delay_ms);
        } catch (InterruptedException e) {
            logError(TAG, e);
        }
    }
}
