/*
 * Static helpers that forward to android.util.Log at verbose or error level, plus a Thread.sleep
 * wrapper.
 */
package com.brilarel.cordovaplugin.printingplugin;

import android.util.Log;

import org.json.JSONObject;

public class LibUtil {
	private static final String TAG = LibUtil.class.getCanonicalName();

	public static void logVerbose(String tag, JSONObject obj) {
		Log.v(tag, obj.toString());
	}

	public static void logVerbose(String tag, String message) {
		Log.v(tag, message);
	}

	public static void logError(String tag, String message) {
		Log.e(tag, message);
	}

	public static void logError(String tag, Throwable e) {
		Log.e(tag, e.getMessage(), e);
	}

	public static void sleepUninterrupted(long ms){
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// The interrupt is logged, not rethrown, so the sleep can end early without the caller
			// knowing.
			LibUtil.logError(TAG, e);
		}
	}
}
