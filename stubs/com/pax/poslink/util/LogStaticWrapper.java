// Stand-in for PAX POSLink's LogStaticWrapper (served by no registry): logs to android.util.Log.
package com.pax.poslink.util;

import android.util.Log;

public class LogStaticWrapper {
	private static final Logger LOG = new Logger();

	public static Logger getLog() {
		return LOG;
	}

	public static class Logger {
		public void v(String message) {
			Log.v("POSLink", message);
		}
	}
}
