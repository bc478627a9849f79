/*
 * Drives sharing from static state. initialized stores the activity, sets consumer credentials,
 * reloads the saved account from SharedPreferences and picks an element name from the SIM
 * subscriber ID. shareItem and the SP number download both hand their results to mHandler, which
 * runs handleShareItem or handleRegisterSPNumber on its own thread. handleShareItem opens the post
 * editor when an access token exists, otherwise the xAuth login screen, or it fetches a request
 * token and opens the OAuth web page. registerViaSMS reads an SMS number from a cached XML
 * document and opens the SMS app, downloading the document first when it is missing or stale.
 */
package org.cocos2dx.ShareKit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Xml;

import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import weibo4android.Weibo;
import weibo4android.WeiboException;
import weibo4android.http.HttpClient;
import weibo4android.http.RequestToken;
import weibo4android.http.Response;

public class SHKSinaWeibo extends SHKSharer {
	
	private static void LogD(String msg) {
        if (bDebug)
            Log.d("SHKSinaWeibo", msg);
    }
	private static final String kPreferenceName = "SHKSinaWeibo";
	private static final String kKeyAccount = "SHKSinaWeiboAccount";
	private static final String kKeyPassword = "SHKSinaWeiboPassword";
	private static final String kKeyRegisterSPNumber = "SHKSinaWeiboRegisterSPNumber";
	private static final String kKeyRegisterSPNumberDate = "SHKSinaWeiboRegisterSPNumberDate";
	private static final String kGetSPNumberUrl = "http://api.weibo.cn/interface/f/ttt/v3/getwmsmsnum.php?wm=9294_0009";
	/**
	 * 86,400,000 ms; a cached SP number document is reused only while it is younger than this.
	 */
	private static final long kRegisterSPNumberUpdateInterval = 24*60*60*1000;	// one day miliseconds
	
	/**
	 * Callback passed when requesting the token; SHKSinaWeiboOAuthActivity sends pages starting
	 * with it to SHKOAuthActivity.
	 */
	public static final String callbackUriHeader = "weibo4android://OAuthActivity";
	protected static final int HANDLER_SHARE_ITEM = 1;
	protected static final int HANDLER_REGISTER_SP_NUMBER = 2;
	
	private static final String kConsumerKey = "YOUR_CONSUMER_KEY";
	private static final String kConsumerSecret = "YOUR_CONSUMER_SECRET";
	
	private static Hashtable mShareItem = null;
	private static String mLastAccount = null;
	private static String mLastPassword = null;
	/**
	 * Element name looked up in the SP number XML, chosen in initialized from the subscriber ID.
	 */
	private static String mRegisterSPNumberName = "fallback";
	/**
	 * SMS destination kept when the XML holds no matching element.
	 */
	private static String mSPSMSNumber = "1069019555610041";
	/**
	 * Raw XML text of the downloaded document, cached in memory and in preferences.
	 */
	private static String mRegisterSPNumber = null;
	private static long mRegisterSPNumberDate = 0;
	private static boolean useXAuth = true;
	/**
	 * Set when registerViaSMS had to start a download, so handleRegisterSPNumber opens the SMS
	 * screen once the document arrives.
	 */
	private static boolean registerAfterGetSPNumber = false;


	/**
	 * Returns true only when a cached document exists and was saved within the last day; otherwise
	 * it starts a background download and returns false, so no caller sees that download's result
	 * immediately.
	 */
	private static boolean checkSPRegisterNumber() {
		LogD("checkSPRegisterNumber");
		if (enabled()) {
			SharedPreferences prefs = getActivity().getSharedPreferences(kPreferenceName, 0);
	        // In-memory values are loaded from preferences lazily; an empty saved string counts as
	        // absent.
	        if (mRegisterSPNumber == null) {
	        	mRegisterSPNumber = prefs.getString(kKeyRegisterSPNumber, null);
	        	if (mRegisterSPNumber != null && mRegisterSPNumber.length() <= 0)
	        		mRegisterSPNumber = null;
	        }
			if (mRegisterSPNumber != null) {
		        if (0 == mRegisterSPNumberDate) {
		        	mRegisterSPNumberDate = prefs.getLong(kKeyRegisterSPNumberDate, 0);
		        }
		        TimeZone gmt = TimeZone.getTimeZone("GMT-0");
		        GregorianCalendar calendar = new GregorianCalendar(gmt);
				long currentDate = calendar.getTime().getTime();
				
				// Example: saved at time T, a check at T + 3,600,000 passes, while T + 86,400,000
				// or a clock earlier than T fails and triggers a new download.
				if (currentDate > mRegisterSPNumberDate &&
						currentDate < mRegisterSPNumberDate + kRegisterSPNumberUpdateInterval)
					return true;
			}
			Thread thread = new Thread() {
				@Override
				public void run() {
					HttpClient httpClient = new HttpClient();
					Response response = null;
					try {
						LogD("GetSPNumberFrom:"+kGetSPNumberUrl);
						// A failed request leaves response null, and the null is still delivered
						// for the handler to ignore.
						response = httpClient.get(kGetSPNumberUrl);
					} catch (WeiboException e) {}
					Message message = new Message();
					message.what = HANDLER_REGISTER_SP_NUMBER;
					message.obj = response;
					// Results go through mHandler so preferences and the follow-up SMS are handled
					// on the handler's thread, not this worker.
					mHandler.sendMessage(message);
				}
			};
			thread.start();		
		}
		return false;
	}
	
	public static String getLastAccount() {
		return mLastAccount;
	}
	public static String getLastPassword() {
		return mLastPassword;
	}
	public static Hashtable getShareItem() {
		return mShareItem;
	}
	public static boolean getUseXAuth() {
		return useXAuth;
	}
	
	protected static void handleRegisterSPNumber(Response response) {
		LogD("handleRegisterSPNumber: " + (response != null ? response.toString() : "null"));
		// Only a 200 response with a non-empty body replaces the cache; anything else leaves the
		// old state and registerAfterGetSPNumber unchanged.
		if (response != null && 200 == response.getStatusCode()) {
			String str = null;
			try {
				str = response.asString();
			} catch (WeiboException e) {}
			LogD("GetRegisterSPNumber:"+str);
			if (str != null && str.length() > 0){
				TimeZone gmt = TimeZone.getTimeZone("GMT-0");
		        GregorianCalendar calendar = new GregorianCalendar(gmt);
				long currentDate = calendar.getTime().getTime();
				
		        SharedPreferences prefs = getActivity().getSharedPreferences(kPreferenceName, 0);
		        SharedPreferences.Editor editor = prefs.edit();
		        editor.putString(kKeyRegisterSPNumber, str);
		        editor.putLong(kKeyRegisterSPNumberDate, currentDate);
		        // The stored time starts the one-day validity window checked in
		        // checkSPRegisterNumber.
		        editor.commit();
		        mRegisterSPNumber = str;
		        mRegisterSPNumberDate = currentDate;
		        
		        // With the fresh document and date now cached, registerViaSMS can parse the number
		        // instead of starting another download; the flag is cleared afterwards.
		        if (registerAfterGetSPNumber) {
		        	registerViaSMS();
		        	registerAfterGetSPNumber = false;
		        }
			}
		}
    }
	
	protected static void handleShareItem(Hashtable item) {
		LogD("handleShareItem");
    	// With no available network the item is dropped silently and mShareItem keeps its old
    	// value.
    	ConnectivityManager connectivity = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        if (info != null && info.isAvailable()) {
			// Stored before any screen opens, because SHKOAuthActivity reads it back through
			// getShareItem.
			mShareItem = item;
			if (OAuthConstant.getInstance().getAccessToken() != null) {
				getActivity().startActivity(new Intent(getActivity(), SHKOAuthActivity.class));
			} else if (useXAuth) {
				getActivity().startActivity(new Intent(getActivity(), SHKSinaWeiboXAuthActivity.class));
			} else {
				Thread thread = new Thread() {
					@Override
					public void run() {
						Weibo weibo = OAuthConstant.getInstance().getWeibo();
						RequestToken requestToken = null;
						try {
							// Network call, hence the worker thread; on failure the flow stops
							// with no screen shown.
							requestToken = weibo.getOAuthRequestToken(callbackUriHeader);
						} catch (WeiboException e) {
							e.printStackTrace();
							return;
						}
						Uri uri = Uri.parse(requestToken.getAuthenticationURL() + "&from=xweibo");
						// Kept in OAuthConstant so SHKOAuthActivity can exchange it for an access
						// token after the callback.
						OAuthConstant.getInstance().setRequestToken(requestToken);
						if (uri != null) {
							Intent intent = new Intent(getActivity(), SHKSinaWeiboOAuthActivity.class);
							intent.setData(uri);
				            getActivity().startActivity(intent);
				        }
					}  
				};  
				thread.start();
			}
        }
    }

	public static boolean initialized(Activity activity){
		LogD("initialized");
		// Needs both native enablement and a non-null activity; only then are credentials and
		// preferences touched.
		if (enabled() && SHKSharer.initialized(activity)) {
			Weibo.CONSUMER_KEY = kConsumerKey;
			Weibo.CONSUMER_SECRET = kConsumerSecret;
			
			SharedPreferences prefs = getActivity().getSharedPreferences(kPreferenceName, 0);
	        mLastAccount = prefs.getString(kKeyAccount, null);
	        mLastPassword = prefs.getString(kKeyPassword, null);
		
	        // A null subscriber ID keeps the previous name, initially "fallback"; the listed
	        // prefixes only choose which XML element holds the SMS number.
	        final String iNumeric = ((TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
	        if (iNumeric != null) {
	        	if (iNumeric.startsWith("46000") || iNumeric.startsWith("46002") || iNumeric.startsWith("46007")) {
	        		mRegisterSPNumberName = "cmcc";
	        	} else if (iNumeric.startsWith("46001")) {
	        		mRegisterSPNumberName = "unicom";
	        	} else if (iNumeric.startsWith("46003")) {
	        		mRegisterSPNumberName = "telecom";
	        	} else {
	        		mRegisterSPNumberName = "fallback";
	        	}
	        }
	        
	        // Warms the SP number cache; its result is ignored here.
	        checkSPRegisterNumber();
	        return true;
		}
        return false;
	}
	
	public static void registerViaSMS() {
		LogD("registerViaSMS");
		if (enabled()){
			// A missing or stale document defers the SMS until handleRegisterSPNumber receives a
			// download.
			if (!checkSPRegisterNumber()) {
				registerAfterGetSPNumber = true;
			} else {
				try {
					// startElement flags an element whose local name matches mRegisterSPNumberName
					// case-insensitively, and characters inside it overwrite mSPSMSNumber; parse
					// errors are swallowed and keep the previous number.
					Xml.parse(mRegisterSPNumber, new DefaultHandler(){
						boolean matchElement = false;
						@Override
						public void characters(char[] ch, int start, int length)
								throws SAXException {
							super.characters(ch, start, length);
							if (matchElement) {
								mSPSMSNumber = new String(ch, start, length);
								LogD("GetRegisterSPNumber:"+mSPSMSNumber);
							}
						}

						@Override
						public void endElement(String uri, String localName, String name)
								throws SAXException {
							super.endElement(uri, localName, name);
							matchElement = false;
						}
						@Override
						public void startElement(String uri, String localName, String qName,
								Attributes attributes) throws SAXException {
							super.startElement(uri, localName, qName, attributes);
							LogD("GetRegisterSPNumberName:"+localName);
							if (localName.toLowerCase().equals(mRegisterSPNumberName.toLowerCase())){
								matchElement = true;
							}
						}
					});
				}catch (SAXException e){
					
				}
				// Fixed body prefilled into the SMS app; the user still has to send it.
				final String SMS = "我正在玩非常好玩的游戏#捕鱼达人#，并且分享到我的新浪微博上来，你也在玩吗？欢迎同好互相关注，也欢迎您下载来玩#捕鱼达人#";
				LogD("Send to:(" + mSPSMSNumber + ") SMS:" + SMS);
				Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + mSPSMSNumber));
				sendIntent.putExtra("sms_body", SMS);
				getActivity().startActivity(sendIntent);
			}
		}
	}
	
	/**
	 * Stores the account name and deletes any saved password; mLastAccount in memory is left
	 * unchanged.
	 */
	public static void saveLastAccount(String account, String password){
		SharedPreferences prefs = getActivity().getSharedPreferences(kPreferenceName, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(kKeyAccount, account).remove(kKeyPassword);
        editor.commit();
	}
	
	public static void setUseXAuth(boolean value){
		useXAuth = value;
	}

	/**
	 * item.toString() runs before any check, so a null item throws; otherwise the work is queued
	 * on mHandler and handled later.
	 */
	public static void shareItem(Hashtable item){
		LogD("shareItem:"+item.toString());
		if (enabled()) {
	    	if (getActivity() == null) {
	        	LogD("SHKShaler haven't initialized yet");
	        } else {
	        	Message message = new Message();
	    		message.what = HANDLER_SHARE_ITEM;
	    		message.obj = item;
	    		mHandler.sendMessage(message);
			}
		}
    }
	
	/**
	 * The no-argument constructor binds the handler to the looper of the thread that initializes
	 * this class.
	 */
	static Handler mHandler = new Handler(){
		 public void handleMessage(Message msg) {
	    	switch(msg.what){
	    		case HANDLER_SHARE_ITEM:
	    			handleShareItem((Hashtable)msg.obj);
	    			break;
	    		case HANDLER_REGISTER_SP_NUMBER:
	    			handleRegisterSPNumber((Response)msg.obj);
	    			break;
	    	}
		 }
	};
}
