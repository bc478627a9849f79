/*
 * Maps an integer level to Android's debug, warning or error log, with an optional exception.
 */
package com.zentezo.vending.network;

import android.util.Log;

public class AppLogger {

	/**
	 * level 0: debug, 1: warning, 2: error
	 */
	public static void log(int level, String tag, String msg) {
		log(level, tag, msg, null);
	}

	public static void log(int level, String tag, String msg, Exception e) {
		switch (level) {
		case 0:
			Log.d(tag, msg, e);
			break;
		case 1:
			Log.w(tag, msg, e);
			break;
		// Every level other than 0 and 1, negatives included, logs as an error.
		default:
			Log.e(tag, msg, e);
			break;
		}
	}
}
