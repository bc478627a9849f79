/*
 * Forwards session and event calls to FlurryAgent only while the native enabled flag is true, and
 * logs every call whether or not it is forwarded.
 */
package org.cocos2dx.lib;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.Hashtable;

public class FlurryAPIWrapper {
	
	
	private static void LogD(String msg) {
    	Wrapper.LogD("FlurryAPIWrapper", msg);
    }
	
	public static void onStartSession(Context context, String key) {
		LogD("onStartSession");
		if (enabled()) {
			FlurryAgent.onStartSession(context, key);
		}
	}

	public static void onEndSession(Context context) {
		LogD("onEndSession");
		if (enabled()) {
			FlurryAgent.onEndSession(context);	
		}
	}
	
	public static void logEvent(String eventId) {
		LogD("logEvent(" + eventId + ")");
		if (enabled()) {
			FlurryAgent.logEvent(eventId, null);
		}
	}
	
	public static void logEvent(String eventId, Hashtable params) {
		// params is printed before the enabled check, so a null table throws even when forwarding
		// is off.
		LogD("logEvent(" + eventId + "," + params.toString() + ")");
		if (enabled()) {
			FlurryAgent.logEvent(eventId, params);
		}
	}
	
	public static boolean enabled() {
		// Every forwarding method calls this, so while disabled each call also logs this message.
		boolean nRet = nativeEnabled();
		if (! nRet) {
			LogD("nativeEnabled return false!");
		}
		return nRet;
	}
	
	private static native boolean nativeEnabled();
}
