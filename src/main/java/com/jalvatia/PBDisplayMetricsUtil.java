/*
 * Reads the screen's density and size class from the resources of the Context given at
 * construction.
 */
package com.jalvatia;

import android.content.Context;
import android.content.res.Configuration;

public class PBDisplayMetricsUtil {
	private final Context context;

	public PBDisplayMetricsUtil(Context context) {
		this.context = context;
	}

	public int getScreenDensity() {
		return context.getResources().getDisplayMetrics().densityDpi;
	}

	public int getScreenLayoutSize() {
		// The mask keeps only the size bits, so the result compares against the
		// Configuration.SCREENLAYOUT_SIZE_* constants.
		return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}
}
