// Stand-in for PAX POSLink's LogSetting (served by no registry): keeps the log settings.
package com.pax.poslink;

public class LogSetting {
	public enum LOGLEVEL { DEBUG, ERROR }

	private static boolean logMode;
	private static LOGLEVEL level = LOGLEVEL.ERROR;
	private static String outputPath;

	public static void setLogMode(boolean mode) {
		logMode = mode;
	}

	public static void setLevel(LOGLEVEL logLevel) {
		level = logLevel;
	}

	public static void setOutputPath(String path) {
		outputPath = path;
	}
}
