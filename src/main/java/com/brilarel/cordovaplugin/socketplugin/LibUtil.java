/*
 * Static wrappers over android.util.Log, used across the plugin for verbose and error output, plus
 * a sleep that does not throw. All error overloads end in Log.e; the message-only one passes no
 * throwable, so no stack trace is printed.
 */
package com.brilarel.cordovaplugin.socketplugin;

import android.util.Log;

import org.json.JSONObject;

public class LibUtil {
    private static final String TAG = LibUtil.class.getName();

    public static void sleepUninterrupted( long timeMillis ) {
        // An interrupt ends the sleep early; it is logged and the method returns normally without
        // throwing.
        try {
            Thread.sleep(timeMillis);
        } catch (InterruptedException e) {
            LibUtil.logError(TAG, e);
        }
    }

    /**
     * <p>Logs a JSONObject at level VERBOSE.</p>
     *
     * @see Log#v(String, String)
     *
     * @param tag A string tag (by convention, a constant defined in your Activity).
     * @param jobj A JSONObject to display.
     */
    public static void logVerbose(String tag, JSONObject jobj) {
        Log.v(tag, jobj.toString());
    }

    public static void logVerbose(String tag, String msg) {
       Log.v(tag,msg);
    }

    public static void logError(String tag, String msg) {
        logError(tag,msg,null);
    }

    public static void logError(String tag, Throwable th) {
        logError(tag,th.getMessage(),th);
    }

    public static void logError(String tag, String msg, Throwable th) {
        Log.e(tag,msg,th);
    }
}
