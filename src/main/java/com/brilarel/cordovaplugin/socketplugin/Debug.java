/*
 * Routes messages by level: trace is dropped, warning goes to the warning log, and error and any
 * other level go through LibUtil at error and verbose level respectively, all under one shared
 * tag.
 */
package com.brilarel.cordovaplugin.socketplugin;

import android.util.Log;

public final class Debug {
	public static final int kLevelTrace = 1;
	public static final int kLevelWarning = 2;
	public static final int kLevelError = 3;
	
	private static String kTag = Debug.class.getName() + " SocketAPI";
	
	public static void MSG(int level, String msg) {
		if( level == Debug.kLevelTrace ) {
			// trace messages are not logged
			return;
		}
		else if( level == Debug.kLevelWarning ) {
			Log.w(kTag, msg);
		}
		else if( level == Debug.kLevelError ) {
			LibUtil.logError(kTag, msg);
        }
        else {
            LibUtil.logVerbose(kTag, msg);
		}
	}

    public static void error(Throwable e) {
        LibUtil.logError(kTag, e);
    }
}
