/*
 * Holds process-wide state for the Android side of the game: the activity, GL view, UI handler,
 * publisher ID and debug flag, with helpers built on them. initialized must run before the rest.
 * Until then the getters return null, preference reads return their defaults and writes only log a
 * failure. Key-value storage uses one private preferences file opened from the activity. A device
 * id is found once and cached, and logging goes through LogD, which prints only when the debug
 * flag is on.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;

public class Wrapper 
{
	/**
	 * Static, so it stays false after the first initialized call for the life of the process, and
	 * the DataStat calls there run only once.
	 */
	protected static boolean mIsStartGame = true;
	/**
	 * Off by default; setOutputLogEnable turns LogD output on, and JalvaTiaWrapper reads it
	 * through getOutputLogEnable to set SDK logging.
	 */
	private static boolean bDebug = false;
	private static String mPublisherID = "";
	private final static String AUC_PREFERENCE = "tjcPrefrences";
	private final static String USER_DEFAULTS_PREFERENCE = "UserDefaultsPreference";
	
	private static Activity mActivity = null;
	private static Cocos2dxGLSurfaceView mGLSurfaceView = null;
	private static String mDeviceId = null;
	private static final String PREF_EMULATOR_DEVICE_ID = "emulatorDeviceId";
	/**
	 * Created by the first initialized call and kept afterwards; JalvaTiaWrapper and
	 * setStringForKeyAsync post work to it.
	 */
	private static Handler mHandler = null;
	
	public static void LogD(String msg) 
	{
		Wrapper.LogD("Wrapper", msg);
	}
	
	/**
	 * The LogD helpers of TapjoyWrapper and JalvaTiaWrapper also end here, so bDebug silences
	 * their output too.
	 */
	public static void LogD(String TAG, String msg) 
	{
		if (bDebug)
			Log.d(TAG, msg);
	}
	
	public static Activity getActivity()
	{
		if (mActivity == null)
		{
			Wrapper.LogD("getActivity null!!!");
		}
		return mActivity;
	}
	
	// sync call
    public static boolean getBooleanForKey(String key) 
    {
    	return getBooleanForKey(key, false);
    }
    
    // sync call
    public static boolean getBooleanForKey(String key, boolean defaultValue) 
    {    	
    	boolean nRet = defaultValue;
    	SharedPreferences settings = getUserDefaultPreference();
    	if (settings != null)
    	{
    		nRet = settings.getBoolean(key, nRet);
    	}
    		
        LogD("getBooleanForKey return: " + nRet); 
        return nRet;
    }
    
	public static Cocos2dxGLSurfaceView getCocos2dxGLSurfaceView()
	{
		if (mGLSurfaceView == null)
		{
			Wrapper.LogD("getCocos2dxGLSurfaceView null!!!");
		}
		return mGLSurfaceView;
	}
	
    // sync call
    public static float getFloatForKey(String key) 
    {
    	return getFloatForKey(key, 0);
    }
    
    // sync call
    public static float getFloatForKey(String key, float defaultValue) 
    {    	
    	float nRet = defaultValue;
    	SharedPreferences settings = getUserDefaultPreference();
    	if (settings != null)
    	{
    		nRet = settings.getFloat(key, nRet);
    	}
    		
        LogD("getFloatForKey return: " + nRet); 
        return nRet;
    }
    
    // sync call
    public static int getIntegerForKey(String key) 
    {
    	return getIntegerForKey(key, 0);
    }
    
    // sync call
    public static int getIntegerForKey(String key, int defaultValue) 
    {    	
    	int nRet = defaultValue;    	
    	SharedPreferences settings = getUserDefaultPreference();
    	if (settings != null)
    	{
    		nRet = settings.getInt(key, nRet);
    	}
    	
        return nRet;
    }
    
    /**
     * Returns null if the Wi-Fi service lookup or the info call throws; the exception is printed,
     * not passed on.
     */
    public static String getLocalMacAddress(Context context) {  
    	String macAddress = null;
        try {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);  
            WifiInfo info = wifi.getConnectionInfo();  
            macAddress = info.getMacAddress();  
        } catch (Exception e) {  
            e.printStackTrace();
        }
        return macAddress;  
    }  
    
	public static boolean getOutputLogEnable()
	{
		return bDebug;
	}
	
	public static String getPublisherID()
	{
		return mPublisherID;
	}
	
    // sync call
    public static String getStringForKey(String key) 
    {
    	return getStringForKey(key, "");
    }
    
    // sync call
    public static String getStringForKey(String key, String defaultValue) 
    {    	
    	LogD("getStringForKey: " + key + " default: " + defaultValue);
    	String strRet = defaultValue;
    	SharedPreferences settings = getUserDefaultPreference();
    	if (settings != null)
    	{
    		strRet = settings.getString(key, strRet);
    	}
    	
    	// Logs the length, or 0 when the stored value is null, before the value itself.
    	LogD("getStringForKey return: " + (strRet == null ? 0 : strRet.length()) + "\n" + strRet);
        return strRet;
    }
	
	public static Handler getUIHandler()
	{
		if (mHandler == null)
		{
			Wrapper.LogD("getUIHandler null !!!");
		}
		return mHandler;
	}
	
	/**
	 * Finds a device id once and caches it in mDeviceId for later calls. The order is the
	 * telephony id, then on SDK 9 or later the build serial, then an id saved in the preferences
	 * file, and last a newly generated id that is saved there. Any exception along the way yields
	 * null and leaves the cache empty, so the next call starts over.
	 */
	public static String getUid(Context context) {
		
		if (Wrapper.mDeviceId != null)
		{
			return Wrapper.mDeviceId;
		}
		
		boolean emulator = false;
		try
		{
		    TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		    try {
		    	// A throw here is caught locally, so the serial and generated fallbacks still get
		    	// their chance.
		    	if(telephonyManager != null)
		    		Wrapper.mDeviceId = telephonyManager.getDeviceId(); 
		    } catch (Exception e) {
		    	LogD("Error getting telephony deviceID. e: " + e.toString());
		    }
	
			LogD("deviceID: " + Wrapper.mDeviceId);
			
			// Null, empty and the two listed fixed values count as unusable and set emulator; a
			// usable id is lowercased.
			if (Wrapper.mDeviceId == null) {
				LogD("Device id is null.");
				emulator = true;
			} else if (Wrapper.mDeviceId.length() == 0
					|| Wrapper.mDeviceId.equals("000000000000000")
					|| Wrapper.mDeviceId.equals("0")) {
				LogD("Device id is empty or an emulator.");
				emulator = true;
			} else {
				// Here, deviceId must be a real id that is not empty or an
				// emulator.
				// It is possible for a deviceId to be mixed case (hex values), so
				// go ahead and force to lower case.
				Wrapper.mDeviceId = Wrapper.mDeviceId.toLowerCase();
			}
			LogD("ANDROID SDK VERSION: " + Build.VERSION.SDK);
			// emulator is true whenever no usable id has been found yet.
			if (emulator && Integer.parseInt(Build.VERSION.SDK) >= 9) // Serial number is on Android OS 2.3 and
											// above.
			{
	
				LogD("TRYING TO GET SERIAL OF 2.3+ DEVICE...");
				// Try to get the serial number of the device, which will be unique.
				Wrapper.mDeviceId = Build.SERIAL;
				LogD("====================");
				LogD("SERIAL: deviceID: [" + Wrapper.mDeviceId + "]");
				LogD("====================");
	
				if (Wrapper.mDeviceId == null) {
					LogD("SERIAL: Device id is null.");
					emulator = true;
				} else if (Wrapper.mDeviceId.length() == 0 || Wrapper.mDeviceId.equals("000000000000000")
						|| Wrapper.mDeviceId.equals("0") || Wrapper.mDeviceId.equals("unknown")) {
					LogD("SERIAL: Device id is empty or an emulator.");
					emulator = true;
				} else {
					emulator = false;
					Wrapper.mDeviceId = Wrapper.mDeviceId.toLowerCase();
				}
			}
	
			// Reached only when neither source gave a usable id; the generated id is saved, so
			// repeated calls and later launches return the same value.
			if (emulator) {
	
				// The device id is still null. So check the tapjoy preferences as this
				// may be the second call.
	
				SharedPreferences prefs = context.getSharedPreferences(AUC_PREFERENCE, 0);
				StringBuffer sb = new StringBuffer();
				sb.append("EMULATOR");
	
				// If we've already generated a device id, then return it.
				String emuDeviceID = prefs.getString(PREF_EMULATOR_DEVICE_ID, null);
	
				// An empty stored string counts as missing and leads to a new id.
				if (emuDeviceID != null && !emuDeviceID.equals("")) {
					Wrapper.mDeviceId = emuDeviceID;
				} else {
	
					String charsToUse = "1234567890abcdefghijklmnopqrstuvw";
					for (int i = 0; i < 32; i++) {
						// Math.random()*100 truncates to 0 to 99, and modulo 30 keeps the index in
						// 0 to 29, so only the first 30 characters are ever picked; for example
						// 0.57 gives 57, then index 27.
						char c = charsToUse.charAt((int) (Math.random() * 100) % 30);
						sb.append(c);
					}
					// The result is EMULATOR plus 32 characters, 40 in all, and lowercasing makes
					// it start with emulator.
					Wrapper.mDeviceId = sb.toString();
					Wrapper.mDeviceId = Wrapper.mDeviceId.toLowerCase();
					SharedPreferences.Editor ed = prefs.edit();
					ed.putString(PREF_EMULATOR_DEVICE_ID, Wrapper.mDeviceId);
					// commit writes synchronously, so the stored id is in place before the method
					// returns.
					ed.commit();
				}
			}
		}
		catch(Exception exception)
		{
			LogD("Error getting deviceID. e: " + exception.toString());
			Wrapper.mDeviceId = null;
		}
		LogD("getUid:" + Wrapper.mDeviceId);
		return Wrapper.mDeviceId;
	}
	
	/**
	 * Returns null until initialized has stored an activity; each get and set helper checks for
	 * that, with reads falling back to their default and writes only logging a failure.
	 */
	private static SharedPreferences getUserDefaultPreference()
	{
		SharedPreferences settings = null;
		if (Wrapper.getActivity() != null)
		{
			settings = mActivity.getSharedPreferences(USER_DEFAULTS_PREFERENCE,
                    Context.MODE_PRIVATE);
		}
		
		return settings;
	}
	
	
	public static int getVersionCode()
	{
		// Stays 0 if there is no activity or the package lookup throws; getVersionName returns
		// null in the same cases.
		int nRet = 0;
		try{
			String pkName  = mActivity.getPackageName();  
			nRet = mActivity.getPackageManager().getPackageInfo(pkName,0).versionCode;
		}catch(Exception e){
		}
		
		LogD("getVersionCode return " + nRet);
		return nRet;
	}
	
	public static String getVersionName()
	{
		String strRet = null;
		try{
			String pkName  = mActivity.getPackageName();  
			strRet = mActivity.getPackageManager().getPackageInfo(pkName,0).versionName;
		}catch(Exception e){
		}
		
		LogD("getVersionName return " + strRet);
		return strRet;
	}

	public static void initialized(Activity activity, Cocos2dxGLSurfaceView glSurfaceView, String strPublisherID)
	{
		mActivity = activity;
    	mGLSurfaceView = glSurfaceView;
    	mPublisherID = strPublisherID;
    	// new Handler() binds to the looper of the calling thread, so the first initialized call
    	// must come from the UI thread for posted work to run there.
    	if (mHandler == null)
    	{
    		mHandler = new Handler();
    	}
    	
    	// The DataStat checks and session upload run in this order on the first call only, while
    	// activity, view and publisher ID are replaced on every call.
    	if (mIsStartGame)
    	{
    		DataStat.checkIsNewUser();
    		DataStat.checkIsUpdated();
    		DataStat.uploadSessionData();
    		DataStat.refreshSessionData();
    		mIsStartGame = false;
    	}
	}
	
    public static boolean networkAvailable() 
    {  
    	boolean bRet = false;
    	if (mActivity == null)
    	{
    		LogD("networkAvailable han't find tCocos2dxActivity yet!!!");
    	}
    	else
    	{
	        try
	        {
	            ConnectivityManager connMgr = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);  
	            NetworkInfo info = connMgr.getActiveNetworkInfo();
	            // Returns true directly; bRet stays false, so every other path, including a thrown
	            // exception, returns false.
	            if(info != null && info.isAvailable())
	            	return true;
	        }
	        catch(Exception exception)
	        {
	        	exception.printStackTrace();
	        }
	        LogD("networkAvailable return false!");
    	}
        return bRet;  
    } 
    
    // sync call
    public static void setBooleanForKey(String key, boolean value) 
    {    	
    	LogD("setBooleanForKey: " + key + " default: " + value);
    	SharedPreferences settings = getUserDefaultPreference();
    	if (settings == null)
    	{
    		LogD("Failed to setBooleanForKey :" + key + " value: " + value);
    	}
    	else
    	{
    		// commit writes synchronously on the calling thread, so the value is stored when the
    		// method returns.
    		SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(key, value);
			editor.commit();
			LogD("Success to setBooleanForKey :" + key + " value: " + value);
    	}
    }
    
    // sync call
    public static void setFloatForKey(String key, float value) 
    {    	
    	LogD("setFloatForKey: " + key + " default: " + value);
    	SharedPreferences settings = getUserDefaultPreference();
    	if (settings == null)
    	{
    		LogD("Failed to setFloatForKey :" + key + " value: " + value);
    	}
    	else
    	{
    		SharedPreferences.Editor editor = settings.edit();
			editor.putFloat(key, value);
			editor.commit();
			LogD("Success to setFloatForKey :" + key + " value: " + value);
    	}
    }
    
    // sync call
    public static void setIntegerForKey(String key, int value) 
    {    	
    	LogD("setIntegerForKey: " + key + " default: " + value);
    	SharedPreferences settings = getUserDefaultPreference();
    	if (settings == null)
    	{
    		LogD("Failed to setIntegerForKey :" + key + " value: " + value);
    	}
    	else
    	{
    		SharedPreferences.Editor editor = settings.edit();
			editor.putInt(key, value);
			editor.commit();
			LogD("Success to setIntegerForKey :" + key + " value: " + value);
    	}
    }

	public static void setOutputLogEnable(boolean bEnable)
	{
		bDebug = bEnable;
	}
	
    // sync call
    public static void setStringForKey(String key, String string) 
    {    	
    	LogD("setStringForKey: " + key + " default: " + string);
    	SharedPreferences settings = getUserDefaultPreference();
    	if (settings == null)
    	{
    		LogD("Failed to setStringForKey :" + key + " value: " + string);
    	}
    	else
    	{
    		SharedPreferences.Editor editor = settings.edit();
			editor.putString(key, string);
			editor.commit();
			LogD("Success to setStringForKey :" + key + " value: " + string);
    	}
    }
    
    // save in async task
    public static void setStringForKeyAsync(final String key, final String string) 
    {    	
    	LogD("setStringForKeyAsync: " + key + " default: " + string);
		
		Wrapper.getUIHandler().post(new Runnable() {
			@Override
			public void run()
			{
	    		AsyncTask<String, Integer, Long> saveTask = new AsyncTask<String, Integer, Long>()
	    				{

							@Override
							protected Long doInBackground(String... params) {
								// execute always passes key and string, so this check holds; the
								// task returns null and onPostExecute only logs.
								if (params.length == 2)
								{
									String key = params[0];
									String string = params[1];
									LogD("do setStringForKeyAsync: " + key + " default: " + string);
									Wrapper.setStringForKey(key, string);
									LogD("done setStringForKeyAsync: " + key + " default: " + string);
								}
								
								return null;
							}

							@Override
							protected void onPostExecute(Long result) 
							{
								LogD("Success to setStringForKey");        
							}
	    					
	    				};
	    		
	    		saveTask.execute(key, string);
			}
		});
		LogD("post setStringForKeyAsync: " + key + " default: " + string);
    }
}
