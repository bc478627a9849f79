/*
 * Holds the host activity shared by every sharer as static state and asks native code whether
 * sharing is enabled. initialized must succeed with a non-null activity before getActivity returns
 * anything.
 */
package org.cocos2dx.ShareKit;

import android.app.Activity;
import android.util.Log;

public class SHKSharer {
	private static Activity mActivity = null;
	
	private static void LogD(String msg) {
		if (bDebug)
			Log.d("SHKSharer", msg);
	}

	protected static boolean bDebug = false;
	protected static Activity getActivity(){
		return mActivity;
	}
	/**
	 * A null activity keeps any earlier one and returns false.
	 */
	protected static boolean initialized(Activity activity) {
		boolean ret = false;
		if(activity != null) {
			mActivity = activity;
			ret = true;
		}
		return ret;
	}
	
	protected static boolean enabled() {
		boolean ret = nativeEnabled();
		if (!ret) {
			LogD("nativeEnabled return false!");
		}
		return ret;
	}
	
	
	private static native boolean nativeEnabled();
}
