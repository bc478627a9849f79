/*
 * Returns the device serial that the platform's Build class exposes.
 */
package com.jalvatia;

import android.os.Build;

public class PBHardwareUtil {
	public String getSerial() {
		return Build.SERIAL;
	}
}
