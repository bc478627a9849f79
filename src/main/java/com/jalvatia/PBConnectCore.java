/*
 * Collects device, app and locale details once at start-up into static fields, builds the query
 * strings and SHA-256 verifiers that the SDK's server calls send, and runs a timer that completes
 * a paid-app action after fifteen minutes of use. requestPBConnect stores the app ID and secret
 * key, then the constructor runs init and starts a background connect call; every static builder
 * and getter reads the fields init filled. Tap points, elapsed time, the stored device ID, the
 * install referral and the paid-app completion flag live in the "pbPrefrences" SharedPreferences.
 * release stops the timer and drops the static instance and connection.
 */
package com.jalvatia;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Document;

/**
 * One live instance is kept in jalvatiaConnectCore, but most state is static, so creating a second
 * instance overwrites the shared context, connection and device fields.
 */
public class PBConnectCore {
	/**
	 * Tag passed to every PBLog call in this class.
	 */
	public static final String JALVATIA_CONNECT = "PBConnect";
	
	/**
	 * Rebuilt from scratch on every actionComplete call, then copied into a final local before the
	 * worker thread starts.
	 */
	private String actionURLParams = "";
	/**
	 * Milliseconds of paid-app use, restored from prefs and advanced by 10000 on each timer tick;
	 * 900000 (fifteen minutes) completes the action.
	 */
	private long elapsed_time = 0;
	/**
	 * Created at most once, by enablePaidAppWithActionID, so a repeated call never schedules a
	 * second task.
	 */
	private Timer timer = null;
	private Activity activity;
	private PBReferralTracker jalvatiaReferralTracker;
	/**
	 * Application context taken from the activity; every prefs read or write needs this set first,
	 * so those statics may only run after requestPBConnect.
	 */
	private static Context context = null;
	/**
	 * Set by requestPBConnect and cleared by release; getInstance returns null outside that
	 * window.
	 */
	private static PBConnectCore jalvatiaConnectCore = null;
	/**
	 * Shared by the connect, setUserID and actionComplete threads; release sets it to null.
	 */
	private static PBURLConnection jalvatiaURLConnection = null;
	private static String androidID= "";
	private static String deviceID = "";
	private static String deviceModel = "";
	private static String deviceType = "";
	private static String deviceOSVersion = "";
	private static String deviceCountryCode = "";
	private static String deviceLanguage = "";
	private static String appID = "";
	private static String appVersion = "";
	private static String libraryVersion = "";
	private static String deviceScreenDensity = "";
	private static String deviceScreenLayoutSize = "";
	private static String userID = "";
	/**
	 * Set to "0" by init, so connect and VG params send lad=0, the same value getLad returns as a
	 * constant.
	 */
	private static String lad = "";
	private static String timestamp = "";
	private static String carrierName = "";
	private static String carrierCountryCode = "";
	private static String mobileCountryCode = "";
	/**
	 * Given to requestPBConnect and mixed into every SHA-256 verifier; it never appears in the
	 * query strings.
	 */
	private static String secretKey = "";
	private static String clientPackage = "";
	private static String referralURL = "";
	/**
	 * Only stored and returned here; no computation in this class uses it.
	 */
	private static float currencyMultiplier = 1.0f;
	/**
	 * Action ID checked by the timer and by actionComplete; the completion flag is saved only when
	 * the finished event equals it.
	 */
	private static String paidAppActionID = null;
	
	/**
	 * Must run on a thread that may read the activity's window, because init measures the display
	 * through it.
	 */
	public PBConnectCore(Activity actIn){
		
		// The application context, not the activity, is kept in the static field, so prefs and
		// resources outlive the activity.
		context = actIn.getApplicationContext();
		activity = actIn;
		
		jalvatiaURLConnection = new PBURLConnection();	
		
		// Runs before the thread below starts, so the connect params already hold the collected
		// device values.
		init(); // init all of the global params

		PBLog.i(JALVATIA_CONNECT, "URL parameters: " + PBConnectCore.getConnectURLParams());
		
		// kick off thread to call the connect URL
		new Thread(new Runnable() 
		{
		    public void run() 
		    {
		    	PBLog.i(JALVATIA_CONNECT, "starting connect call...");
		    	// Params are read on the worker thread, but init has finished by then because the
		    	// thread starts only after it.
		    	String url_params = PBConnectCore.getConnectURLParams();

		    	// /click/connect
		    	String url_result = jalvatiaURLConnection.connectToURL("http://www.jalvatia.org/click/connect?", url_params);
		    	// A null result means the connection gave no reply, and nothing more is done; only
		    	// an exact "ok" body is logged as success.
		    	if(url_result != null){
			    	// valid result check
			    	if(PBConnectCore.handleConnectResponse(url_result)){
			    		PBLog.i(JALVATIA_CONNECT, "Successfully connected to jalvatia site.");
			    	}
		    	}
		    }
		}).start();
	}
	
	public static String getAppID() {
		return appID;
	}
	
	/**
	 * The private get* helpers each return one URL-encoded "name=value" pair, and the public
	 * builders join them with "&".
	 */
	private static String getAppId(){
		return "app_id=" + Uri.encode(appID);
	}
	
	private static String getAppVersion() {
		return "app_version=" + Uri.encode(appVersion);
	}

    /**
     * Hashes appID:deviceID:timestamp:secretKey:points:externalID; for example app "a", device
     * "d", timestamp 100, key "k", 5 points, ID "x" hashes "a:d:100:k:5:x". It returns "" if
     * hashing throws.
     */
    public static String getAwardPointsVerifier(long timestamp, int tapPointsLocal, String externalID){
		String verifier = "";
		
    	try{
    		verifier = PBUtil.SHA256(appID + ":" + deviceID + ":" + timestamp + ":" + secretKey + ":" + tapPointsLocal + ":" + externalID);
    	}
    	catch(Exception e){
    		PBLog.e(JALVATIA_CONNECT, "getAwardPointsVerifier ERROR: " + e.toString());
    	}
    	    	
    	return verifier;
    }
	
	public static String getCarrierName() {
		return carrierName;
	}
	
	public static String getClientPackage() {
		return clientPackage;
	}
	
	/**
	 * Same fields and order as getVGURLParams without the timestamp; the last pair has no trailing
	 * "&".
	 */
	public static String getConnectURLParams(){
		String retVal = "";
	
		retVal += "country_code=" + Uri.encode(deviceCountryCode) + "&";
		retVal += "language_code=" + Uri.encode(deviceLanguage) + "&";
		retVal += "lad=" + Uri.encode(lad) + "&";
		retVal += "app_version=" + Uri.encode(appVersion) + "&";
		retVal += "os_version=" + Uri.encode(deviceOSVersion) + "&";
		retVal += "device_type=" + Uri.encode(deviceType) + "&";
		retVal += "app_id=" + Uri.encode(appID) + "&";
		retVal += "library_version=" + Uri.encode(libraryVersion) + "&";
		retVal += "udid=" + Uri.encode(deviceID) + "&";
		retVal += "device_name=" + Uri.encode(deviceModel);

		return retVal;
	}
	
	public static Context getContext() {
		return context;
	}
	
	private static String getCountry(){
		return "country_code=" + Uri.encode(deviceCountryCode);
	}
	
	public static String getDeviceID() {
		return deviceID;
	}

	private static String getDeviceName(){
		return "device_name=" + Uri.encode(deviceModel);
	}
	
	private static String getDeviceType(){
		return "device_type=" + Uri.encode(deviceType);
	}

	/**
	 * getStartURL and getEndURL split the common params so a caller can insert its own pairs
	 * between them; together they lack only udid-adjacent user and orientation pairs.
	 */
	public static String getEndURL(){
		String retVal = "";
		
		retVal += getAppVersion() + "&";
		retVal += getOsVersion() + "&";
		retVal += getDeviceType() + "&";
		retVal += getAppId() + "&";
		retVal += getLibraryVersion() + "&";
		retVal += getUdid() + "&";
		retVal += getDeviceName();
		
		return retVal;
	}
	
	/**
	 * Like the connect params but with publisher_user_id added after app_version.
	 */
	public static String getFeaturedURLParams(){
		String retVal = "";
		
		retVal += getCountry() + "&";
		retVal += getLanguage() + "&";
		retVal += getLad() + "&";
		retVal += getAppVersion() + "&";
		retVal += getPublisherUserId() + "&";
		retVal += getOsVersion() + "&";
		retVal += getDeviceType() + "&";
		retVal += getAppId() + "&";
		retVal += getLibraryVersion() + "&";
		retVal += getUdid() + "&";
		retVal += getDeviceName();
		
		return retVal;
	}

	/**
	 * Ends with the orientation pair, which is read from the current configuration on every call
	 * rather than cached.
	 */
	public static String getFullScreenADParams(){
		String retVal = "";
		
		retVal += getCountry() + "&";
		retVal += getLanguage() + "&";
		retVal += getLad() + "&";
		retVal += getAppVersion() + "&";
		retVal += getOsVersion() + "&";
		retVal += getDeviceType() + "&";
		retVal += getAppId() + "&";
		retVal += getLibraryVersion() + "&";
		retVal += getUdid() + "&";
		retVal += getDeviceName() + "&";
		retVal += getOrientation();
 		
		return retVal;
	}

	/**
	 * App ID is appended last, so the publisher_user_id pair from getParamsWithoutAppID comes
	 * before it.
	 */
	public static String getGenericURLParams(){
		String url_params = "";
		url_params += getParamsWithoutAppID();
		url_params += "&" + getAppId();

		return url_params;
	}

	public static PBConnectCore getInstance() {
		return jalvatiaConnectCore;
	}
	
	/**
	 * Always sends lad=0, whatever the lad field holds.
	 */
	private static String getLad(){
		return "lad=0";
	}
	
	private static String getLanguage(){
		return "language_code=" + Uri.encode(deviceLanguage);
	}
	
	private static String getLibraryVersion(){
		return "library_version=" + Uri.encode(libraryVersion);
	}
	
	/**
	 * Returns -9999 when no total has been saved yet, so callers can tell "never stored" from a
	 * real zero.
	 */
	public static int getLocalTapPointsTotal(){
		SharedPreferences settings = context.getSharedPreferences("pbPrefrences", 0);
		return settings.getInt("last_tap_points", -9999);
	}
	
	/**
	 * Anything other than portrait, including landscape or undefined, is reported as horizontal.
	 */
	private static String getOrientation() {
		String retVal = "";

		Configuration config = context.getResources().getConfiguration();
		
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			retVal = "orientation=vertical";
		}
		else {
			retVal = "orientation=horizontal"; 
		}
		
		return retVal;
	}
	
	private static String getOsVersion() {
		return "os_version=" + Uri.encode(deviceOSVersion);
	}

	/**
	 * Lets actionComplete put its own event ID in the app_id slot, while getGenericURLParams
	 * appends the real appID.
	 */
	private static String getParamsWithoutAppID() {
		String url_params = "";

		url_params += "country_code=" + Uri.encode(deviceCountryCode) + "&";
		url_params += "language_code=" + Uri.encode(deviceLanguage) + "&";
		url_params += "lad=0&";
		url_params += "app_version=" + Uri.encode(appVersion) + "&";
		url_params += "os_version=" + Uri.encode(deviceOSVersion) + "&";
		url_params += "device_type=" + Uri.encode(deviceType) + "&";
		url_params += "library_version=" + Uri.encode(libraryVersion) + "&";
		url_params += "udid=" + Uri.encode(deviceID) + "&";
		url_params += "device_name=" + Uri.encode(deviceModel) + "&";
		url_params += "publisher_user_id=" + Uri.encode(getUserID());

		return url_params;
	}
	
	private static String getPublisherUserId(){
		return "publisher_user_id="+Uri.encode(getUserID());
	}

	/**
	 * Joins values with no separators, so "ab"+"c" and "a"+"bc" give the same string; the
	 * timestamp, points and rate are appended in decimal form.
	 */
	public static String getSignStr(long timestamp, String tapPointsLocal, int variableCurrencyRate){
		String signStr = "";
		
		signStr += Uri.encode(deviceCountryCode);
		signStr += Uri.encode(deviceLanguage);
		signStr += Uri.encode(lad);
		signStr += Uri.encode(appVersion);
		signStr += Uri.encode(deviceOSVersion);
		signStr += Uri.encode(deviceType);
		signStr += Uri.encode(appID);
		signStr += Uri.encode(libraryVersion);
		signStr += Uri.encode(deviceID);
		signStr += Uri.encode(deviceModel);
		signStr += timestamp;
		signStr += tapPointsLocal;
		signStr += variableCurrencyRate;
		
		return signStr;
	}
	
	/**
	 * Country, language and lad only; getEndURL supplies the rest.
	 */
	public static String getStartURL(){
		String retVal = "";
		
		retVal += getCountry() + "&";
		retVal += getLanguage() + "&";
		retVal += getLad();
		
		return retVal;
	}
	
	/**
	 * The trailing "&" lets the caller append further pairs directly.
	 */
	public static String getURLParams() {
		String url_params = "";
		url_params += getGenericURLParams() + "&";
		return url_params;
	}
	
	private static String getUdid() {
		return "udid=" + Uri.encode(deviceID);
	}

	public static String getUserID() {
		return userID;
	}

	public static String getVGURLParams(long timestamp){
		String url_params = "";

		url_params += "country_code=" + Uri.encode(deviceCountryCode) + "&";
		url_params += "language_code=" + Uri.encode(deviceLanguage) + "&";
		url_params += "lad=" + Uri.encode(lad) + "&";
		url_params += "timestamp=" + timestamp + "&";
		url_params += "app_version=" + Uri.encode(appVersion) + "&";
		url_params += "os_version=" + Uri.encode(deviceOSVersion) + "&";
		url_params += "device_type=" + Uri.encode(deviceType) + "&";
		url_params += "app_id=" + Uri.encode(appID) + "&";
		url_params += "library_version=" + Uri.encode(libraryVersion) + "&";
		url_params += "udid=" + Uri.encode(deviceID) + "&";
		url_params += "device_name=" + Uri.encode(deviceModel);

		return url_params;
	}
	
    /**
     * Hashes appID:deviceID:timestamp:secretKey, e.g. "a:d:100:k"; an exception is logged and ""
     * is returned, so the request still goes out with an empty verifier.
     */
    public static String getVerifier(long timestamp){
		String verifier = "";
		
    	try{
    		verifier = PBUtil.SHA256(appID + ":" + deviceID + ":" + timestamp + ":" + secretKey);
    	}
    	catch(Exception e){
    		PBLog.e(JALVATIA_CONNECT, "getVerifier ERROR: " + e.toString());
    	}
    	    	
    	return verifier;
    }
    
	/**
	 * Despite the parameter name, no XML is parsed: success requires the body to be exactly "ok",
	 * with no whitespace trimming.
	 */
	private static boolean handleConnectResponse(String responseXML) {
		boolean success = false;
	
		if(responseXML.equals("ok")) {
			success = true;
		}
		
		return success;
	}
	
	/**
	 * Succeeds only if the XML parses and the trimmed text of the Success element is "true"; a
	 * parse failure, a missing element or any other text gives false.
	 */
	private boolean handlePayPerActionResponse(String responseXML){
		boolean retVal = false;
		
		Document document = PBUtil.buildDocument(responseXML);
		
		if (document != null) {
			String success = PBUtil.getNodeTrimValue( document.getElementsByTagName("Success") );
			if(success != null && success.equals("true")){
				PBLog.i(JALVATIA_CONNECT, "Successfully sent completed Pay-Per-Action to PB server.");
				retVal = true;
			}
			else{
				PBLog.e(JALVATIA_CONNECT, "Completed Pay-Per-Action call failed.");
			}
		}
		
		return retVal;
	}
	
	/**
	 * Every step sits in one outer try, so an exception in an early step, such as the display
	 * metrics, skips all later assignments and leaves those fields at their defaults.
	 */
	private void init(){
		PackageManager pm = context.getPackageManager();
		
		try{
			// Read only for the log; no URL or verifier uses androidID.
			androidID = Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			appVersion = pm.getPackageInfo(context.getPackageName(), 0).versionName;
			lad = "0";
			
			// screen diagonal in inches decides between phone and pad
			DisplayMetrics dm = new DisplayMetrics();
			// Physical size in inches is pixels divided by dpi per axis. For example, 720x1280 at
			// 320 dpi gives 2.25 by 4.0 inches, a diagonal of about 4.59, so "android"; 800x1280
			// at 160 dpi gives 5 by 8, about 9.43, so "android_pad".
			activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			int hres = dm.widthPixels;
			int vres = dm.heightPixels;
			float hdip = hres / dm.xdpi;
			float vdip = vres / dm.ydpi;
			float diag = (float) Math.sqrt( (hdip*hdip) + (vdip*vdip) );
			if (diag >= 6) {
				deviceType = "android_pad";
			}
			else {
				deviceType = "android";
			}
			
			deviceModel = android.os.Build.MODEL;
			deviceOSVersion = android.os.Build.VERSION.RELEASE;
			
			deviceCountryCode = Locale.getDefault().getCountry();
			deviceLanguage = Locale.getDefault().getLanguage();
			
			libraryVersion = "1.8.6";
			
			// The same prefs file holds the stored device ID, the install referral, tap points and
			// paid-app state.
			SharedPreferences settings = context.getSharedPreferences("pbPrefrences", 0);
			
			try{
				try{
					// The inner catch lets a telephony failure fall through to the emulator checks
					// with deviceID unchanged, which is "" on first use.
					TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
					if (telephonyManager != null) {
						deviceID = telephonyManager.getDeviceId();
						carrierName = telephonyManager.getNetworkOperatorName();
						carrierCountryCode = telephonyManager.getNetworkCountryIso();
						mobileCountryCode = telephonyManager.getNetworkOperator();
					}
				}
				catch(Exception e){
					PBLog.e(JALVATIA_CONNECT, "Error getting telephony deviceID. e: " + e.toString());
				}
				
				PBLog.i(JALVATIA_CONNECT, "deviceID: " + deviceID);
				
				// device id checks if its empty
				boolean emulator = false;
				// A null, empty, "0" or all-zero telephony ID counts as no usable ID, and the code
				// then tries the hardware serial.
				if(deviceID == null){
					PBLog.e(JALVATIA_CONNECT, "Device id is null.");
					emulator = true;
				}
				else if(deviceID.length() == 0 || deviceID.equals("000000000000000") || deviceID.equals("0")){
					PBLog.e(JALVATIA_CONNECT, "Device id is empty or an emulator.");
					emulator = true;
				}
				else {
					// IDs are lower-cased so the same device always sends the same udid and
					// verifier input.
					deviceID = deviceID.toLowerCase();
				}
			
				PBLog.i(JALVATIA_CONNECT, "ANDROID SDK VERSION: " + android.os.Build.VERSION.SDK);
				
				// The serial is tried only from SDK 9 on; it is rejected by the same checks plus
				// the value "unknown".
				if (emulator && (Integer.parseInt(android.os.Build.VERSION.SDK) >= 9)) {
					PBLog.i(JALVATIA_CONNECT, "TRYING TO GET SERIAL OF 2.3+ DEVICE...");
					deviceID = (new PBHardwareUtil()).getSerial();
					PBLog.i(JALVATIA_CONNECT, "====================");
					PBLog.i(JALVATIA_CONNECT, "SERIAL: deviceID: [" + deviceID + "]");
					PBLog.i(JALVATIA_CONNECT, "====================");
					
					if(deviceID == null){
						PBLog.e(JALVATIA_CONNECT, "SERIAL: Device id is null.");
						emulator = true;
					}
					else if(deviceID.length() == 0 || deviceID.equals("000000000000000") || deviceID.equals("0") || deviceID.equals("unknown")){
						PBLog.e(JALVATIA_CONNECT, "SERIAL: Device id is empty or an emulator.");
						emulator = true;
					}
					else {
						deviceID = deviceID.toLowerCase();
						emulator = false;
					}
				}
				
				// With no usable ID, a random one starting with "EMULATOR" is made once and
				// stored, so later starts reuse it instead of sending a new udid.
				if(emulator){
					StringBuffer b = new StringBuffer();
					b.append("EMULATOR");				
		
		    		String emulatorDeviceId = settings.getString("emulatorDeviceId", null);
		
		    		if(emulatorDeviceId == null || emulatorDeviceId.equals("")) {
						String chars = "1234567890abcdefghijklmnopqrstuvw";
		                // Appends 32 pseudo-random characters taken from chars, giving a
		                // 40-character ID after the prefix.
		                for (int i=0; i<32; i++) {
		                    b.append( chars.charAt((int) (Math.random() * 100) % 30) );
		                }
		                deviceID = b.toString();
		                
		                SharedPreferences.Editor editor = settings.edit();
		                
		                // Lower-casing also turns the "EMULATOR" prefix into "emulator" before it
		                // is saved.
		                deviceID = deviceID.toLowerCase();
		
		                editor.putString("emulatorDeviceId", deviceID);
		                editor.commit();
		    		}
		    		else {
		    			// A stored value, including one written by setDebugDeviceID, wins over
		    			// generating a new ID.
		    			deviceID = emulatorDeviceId;
		    		}
				}
			}
			catch(Exception e){
				PBLog.e(JALVATIA_CONNECT, "Error getting deviceID. e: " + e.toString());
				// Any failure in the identifier steps leaves deviceID null, and the userID
				// fallback below then copies that null.
				deviceID = null;
			}	
			
			// The user ID falls back to the device ID only when setUserID has not already supplied
			// one.
			if (userID.length() == 0) {
				userID = deviceID;
			}
			
			try{
				// Density and layout size are read only above SDK 3; a failure here is logged and
				// does not stop the rest of init.
				if (Integer.parseInt(android.os.Build.VERSION.SDK) > 3) {
					final PBDisplayMetricsUtil metricsUtil = new PBDisplayMetricsUtil(PBConnectCore.getContext());
					deviceScreenDensity = "" + metricsUtil.getScreenDensity();
					deviceScreenLayoutSize = "" + metricsUtil.getScreenLayoutSize();
				}
			}
			catch(Exception e){
				PBLog.e(JALVATIA_CONNECT, "Error getting screen density/dimensions/layout: " + e.toString());
			}
			
			// An empty stored referral is ignored, so referralURL stays "" and setUserID appends
			// nothing.
			String savedReferralURL = settings.getString("InstallReferral", null);
			if(savedReferralURL != null && !savedReferralURL.equals("")) {
				referralURL = savedReferralURL;
			}
			
			clientPackage = context.getPackageName();
			
			PBLog.i(JALVATIA_CONNECT, "Metadata successfully loaded");
			PBLog.i(JALVATIA_CONNECT, "APP_ID = [" + appID + "]");
			PBLog.i(JALVATIA_CONNECT, "ANDROID_ID: [" + androidID + "]");
			PBLog.i(JALVATIA_CONNECT, "CLIENT_PACKAGE = [" + clientPackage + "]");
			PBLog.i(JALVATIA_CONNECT, "deviceID: [" + deviceID + "]");
			PBLog.i(JALVATIA_CONNECT, "deviceName: [" + deviceModel + "]");
			PBLog.i(JALVATIA_CONNECT, "deviceType: [" + deviceType + "]");
			PBLog.i(JALVATIA_CONNECT, "libraryVersion: [" + libraryVersion + "]");
			PBLog.i(JALVATIA_CONNECT, "deviceOSVersion: [" + deviceOSVersion + "]");
			PBLog.i(JALVATIA_CONNECT, "COUNTRY_CODE: [" + deviceCountryCode + "]");
			PBLog.i(JALVATIA_CONNECT, "LANGUAGE_CODE: [" + deviceLanguage + "]");
			PBLog.i(JALVATIA_CONNECT, "density: [" + deviceScreenDensity + "]");
			PBLog.i(JALVATIA_CONNECT, "screen_layout: [" + deviceScreenLayoutSize + "]");
			PBLog.i(JALVATIA_CONNECT, "carrier_name: [" + carrierName + "]");
			PBLog.i(JALVATIA_CONNECT, "carrier_country_code: [" + carrierCountryCode + "]");
			PBLog.i(JALVATIA_CONNECT, "mobile_country_code: [" + mobileCountryCode + "]");
			PBLog.i(JALVATIA_CONNECT, "referralURL: [" + referralURL + "]");

		}
		catch(Exception e){
			PBLog.e(JALVATIA_CONNECT, "Error initializing PB parameters.");
			PBLog.e(JALVATIA_CONNECT, e.toString());
		}
	}
	
	/**
	 * App ID and secret key must be stored before the constructor runs, because init logs them and
	 * the connect thread sends appID.
	 */
	public static void requestPBConnect(Activity activity, String pbAppId, String pbSecretKey){		
		// keep the appid and secret key
		appID = pbAppId;
		secretKey = pbSecretKey;
				
		// create PB object
		jalvatiaConnectCore = new PBConnectCore(activity);
	}
	
	/**
	 * Overwrites the value getLocalTapPointsTotal returns; commit writes it synchronously.
	 */
	public static void saveTapPointsTotal(int points){
		SharedPreferences.Editor editor = context.getSharedPreferences("pbPrefrences", 0).edit();
        editor.putInt("last_tap_points", points);
        editor.commit();
	}
	
	/**
	 * Writes the same prefs key the emulator branch of init reads, so on a device without a usable
	 * identifier this ID is reused at the next start.
	 */
	public static void setDebugDeviceID(String deviceId) {
		PBConnectCore.deviceID = deviceId;
		
		SharedPreferences settings = context.getSharedPreferences("pbPrefrences", 0);
		
     	SharedPreferences.Editor editor = settings.edit();

     	editor.putString("emulatorDeviceId", PBConnectCore.deviceID);
     	
     	editor.commit();
	}
	
	/**
	 * The new ID is used by every later builder that sends publisher_user_id, and the call is sent
	 * at once on a background thread.
	 */
	public static void setUserID(String userID) {
		PBConnectCore.userID = userID;
		
		PBLog.i(JALVATIA_CONNECT, "URL parameters: " + PBConnectCore.getURLParams());
		
		// kick off thread to call the URL
		new Thread(new Runnable() 
		{
		    public void run() 
		    {
		    	PBLog.i(JALVATIA_CONNECT, "setUserID...");
		    	String url_params = PBConnectCore.getGenericURLParams();
		    	
		    	// append referral
				if(!referralURL.equals("")) {
					// referralURL is appended as stored, without encoding, so it must already be a
					// valid query fragment.
					url_params += "&" + referralURL;
				}

		    	String url_result = jalvatiaURLConnection.connectToURL("http://www.jalvatia.org/click/set_publisher_user_id?", 
		    			url_params);
		    	
		    	if(url_result != null){
			    	// valid result check
			    	if(PBConnectCore.handleConnectResponse(url_result)){
			    	}

			    	
			    	PBLog.i(JALVATIA_CONNECT, "setUserID successful...");
		    	}
		    }
		}).start();
	}

	/**
	 * Sends the event ID as app_id, then the shared params, a timestamp in seconds and a verifier
	 * made from the real appID, on a background thread.
	 */
	public void actionComplete(final String eventId){
		actionURLParams = "";
		
		// The event ID is inserted without URL encoding, unlike the other values.
		actionURLParams += "app_id="+eventId+"&";
		
		actionURLParams += getParamsWithoutAppID();
		
		actionURLParams += "&";
		
		// Seconds since the epoch; the same value goes into both the timestamp pair and
		// getVerifier, so they match.
		long timestamp = System.currentTimeMillis() / 1000;
		
		actionURLParams += "timestamp=" + timestamp + "&";

		actionURLParams += "verifier=" + getVerifier(timestamp);
		
		PBLog.i(JALVATIA_CONNECT, "PPA URL parameters: " + actionURLParams);
		
		// kick off thread to send the completed action
		final String params = actionURLParams;
		new Thread(new Runnable() 
		{
		    public void run() 
		    {
		    	String url_result = jalvatiaURLConnection.connectToURL("http://www.jalvatia.org/click/connect?", params);
		    	// Only a reply whose Success element is "true" counts; the done flag is saved just
		    	// for the paid-app action, so other events can be sent again.
		    	if(url_result != null){
			    	// valid result check; a paid app's action is sent once
			    	if(handlePayPerActionResponse(url_result) && eventId.equals(paidAppActionID)){
			    		context.getSharedPreferences("pbPrefrences", 0).edit().putString("jalvatia_paid_app_done", eventId).commit();
			    	}
				}
			}
		}).start();
	}
	
	/**
	 * One of three outcomes follows: already completed does nothing, fifteen or more minutes saved
	 * sends the action now, otherwise the timer counts up from the saved time.
	 */
	public void enablePaidAppWithActionID(String actionID){		
		PBLog.i(JALVATIA_CONNECT, "enablePaidAppWithActionID: " + actionID);
		
		// set statics
		paidAppActionID = actionID;
		
		// get any elapsed time from prefs
		SharedPreferences settings = context.getSharedPreferences("pbPrefrences", 0);
		// Elapsed time survives restarts because the timer saves it after every tick.
		elapsed_time = settings.getLong("jalvatia_elapsed_time", 0);
		PBLog.i(JALVATIA_CONNECT, "paidApp elapsed: " + elapsed_time);
		
		// begin timer stuff: action completes after 15 minutes, counted in 10 second steps
		if(actionID.equals(settings.getString("jalvatia_paid_app_done", null))){
			PBLog.i(JALVATIA_CONNECT, "paidApp action already completed");
		}
		else if(elapsed_time >= 900000L){
			if(paidAppActionID != null && paidAppActionID.length() > 0){
				PBLog.i(JALVATIA_CONNECT, "Calling PPA actionComplete...");
				actionComplete(paidAppActionID);
			}
		}
		else{
			if(timer == null){
				timer = new Timer();
				// First tick after 10 seconds, then every 10 seconds, on the Timer's own thread.
				timer.schedule(new PaidAppTimerTask(), 10000L, 10000L);
			}
		}
	}

	public float getCurrencyMultiplier(){
		return currencyMultiplier;
	}
	
	/**
	 * After this call getInstance returns null and the shared connection is gone, so the static
	 * calls that start network threads should not be used until requestPBConnect runs again.
	 */
	public void release() {
		if(timer != null){
			timer.cancel();
		}
		PBConnectCore.jalvatiaConnectCore = null;
    	PBConnectCore.jalvatiaURLConnection = null;
    	
    	PBLog.i(JALVATIA_CONNECT, "Releasing core static instance.");
	}
	
	/**
	 * Only stores the rate; getCurrencyMultiplier returns it.
	 */
	public void setCurrencyMultiplier(float rate){
		PBLog.i(JALVATIA_CONNECT, "setVirtualCurrencyMultiplier: " + rate);
		currencyMultiplier = rate;
	}

	
	
	/**
	 * An inner class, so each tick changes the owning instance's elapsed_time and cancels its
	 * timer.
	 */
	private class PaidAppTimerTask extends TimerTask {
		public void run() {
			elapsed_time += 10000L;
			
			// Splits milliseconds into minutes and seconds, e.g. 130000 logs as "2m 10s".
			PBLog.i(JALVATIA_CONNECT, "elapsed_time: " + elapsed_time + " (" + (elapsed_time/1000/60) + "m " + (elapsed_time/1000%60) + "s" + ")");
			
			// save out to prefs for each interval
	    	SharedPreferences settings = context.getSharedPreferences("pbPrefrences", 0);
	    	SharedPreferences.Editor editor = settings.edit();
  
	        // Saved on every tick, so at most ten seconds of use are lost if the process stops.
	        editor.putLong("jalvatia_elapsed_time", elapsed_time);
	        editor.commit();
      
	        // Reaching 900000 ms sends the action once and cancels the timer, so no later tick
	        // runs.
	        if(elapsed_time >= 900000L) {
	        	PBLog.i(JALVATIA_CONNECT, "timer done...");
	        	
	        	if(paidAppActionID != null && paidAppActionID.length() > 0){
					PBLog.i(JALVATIA_CONNECT, "Calling PPA actionComplete...");
					actionComplete(paidAppActionID);
				}
	        	
				timer.cancel();
	        }
	    }
	}
	
}
