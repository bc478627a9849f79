/*
 * Gates each Tapjoy call behind enabled(), which asks native code on every call, so with the
 * switch off each method just logs and returns. initialized stores the points notifier and
 * connects only when enabled, and later calls use the connected instance. Earned points and
 * updated totals are passed back to native code through earnedTapPoints and getUpdatePoints.
 */
package org.cocos2dx.lib;

import android.content.Context;

import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyEarnedPointsNotifier;
import com.tapjoy.TapjoyLog;
import com.tapjoy.TapjoyNotifier;

public class TapjoyWrapper
{
	private static TapjoyNotifier tapjoyNotifier = null;
	private static NullTapjoySpendPointsNotifier nullTapjoySpendPointsNotifier = null;

	private static void LogD(String msg) 
	{
		Wrapper.LogD("TapjoyWrapper", msg);
	}
	private static native boolean nativeEnabled();
	private static native void nativeEarnedTapPoints(int amount);
	private static native void nativeGetUpdatePoints(String currencyName, int pointTotal);

	public static void earnedTapPoints(int pointvalue)
	{
		LogD("earnedTapPoints:" + pointvalue);
		if (enabled())
		{
			nativeEarnedTapPoints(pointvalue);
		}
	}
	
	public static void enableLogging(boolean enable)
	{
		LogD("enableLogging:" + enable);
		if (enabled())
		{
			TapjoyLog.enableLogging(enable);
		}
	}
	
	/**
	 * Every public method except isInitialized calls this first, so while native code reports
	 * disabled each such call also writes this log line.
	 */
	public static boolean enabled()
	{
		boolean bRet = nativeEnabled();
		if (!bRet)
		{
			LogD("nativeEnabled return false!");
		}
		
		return bRet;
	}
	
	public static void getTapPoints()
	{
		LogD("getTapPoints");
		if (enabled())
		{
			TapjoyConnect.getTapjoyConnectInstance().getTapPoints(tapjoyNotifier);
		}
	}

	public static void getUpdatePoints(String currencyName, int pointTotal)
	{
		LogD("getUpdatePoints:" + currencyName + ":" + pointTotal);
		if (enabled())
		{
			nativeGetUpdatePoints(currencyName, pointTotal);
		}
	}
	
	public static void initialized(Context context, String appID, String secretKey, TapjoyNotifier notifier, TapjoyEarnedPointsNotifier pointsNotifier)
	{
		if (enabled())
		{
			nullTapjoySpendPointsNotifier = new NullTapjoySpendPointsNotifier();
			tapjoyNotifier = notifier;
			TapjoyConnect.requestTapjoyConnect(context, appID, secretKey);
			TapjoyConnect.getTapjoyConnectInstance().setEarnedPointsNotifier(pointsNotifier);
		}
	}

	/**
	 * True only after an initialized call made while enabled has stored a non-null notifier; with
	 * native code disabled it stays false.
	 */
	public static boolean isInitialized()
	{
		return (tapjoyNotifier != null);
	}
	
	public static void showOffers()
	{
		LogD("showOffers");
		if (enabled())
		{
			TapjoyConnect.getTapjoyConnectInstance().showOffers();
		}
	}
	
	public static void spendTapPoints(int pointvalue)
	{
		LogD("spendTapPoints:" + pointvalue);
		if (enabled())
		{
			// Replies go to the do-nothing notifier, so the outcome of a spend is never reported
			// back.
			TapjoyConnect.getTapjoyConnectInstance().spendTapPoints(pointvalue, nullTapjoySpendPointsNotifier);
		}
	}
}
