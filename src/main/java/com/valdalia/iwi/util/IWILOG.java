package com.valdalia.iwi.util;

import android.util.Log;

public class IWILOG {
	public static void i(String tag, String message) {
		Log.i(tag, String.valueOf(message));
	}

	public static void w(String tag, String message) {
		Log.w(tag, String.valueOf(message));
	}

	public static void e(String tag, String message) {
		error(tag, message);
	}

	// One frame between e and ErrorMonitorSender.logToBackend, so the stack index it reads
	// names the site that called e.
	private static void error(String tag, String message) {
		Log.e(tag, String.valueOf(message));
		ErrorMonitorSender.logToBackend(tag, message, "ERROR");
	}
}
