/*
 * Passes info and error messages to Android's log only while one static flag is set; the flag
 * stays off until enableLogging(true) is called.
 */
package com.jalvatia;

import android.util.Log;

public class PBLog {
	private static boolean showLog = false;

	public static void enableLogging(boolean enable) {
		showLog = enable;
	}

	public static void i(String tag, String msg) {
		if (showLog) {
			Log.i(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (showLog) {
			Log.e(tag, msg);
		}
	}
}
