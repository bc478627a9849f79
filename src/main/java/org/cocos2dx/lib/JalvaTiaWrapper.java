/*
 * Bridges the game to the JalvaTia SDK for banner ads and tap points, with one shared instance of
 * this class acting as the listener for SDK replies. Call initialized first: it stores the
 * adapter, reads the app ID from AdsController, creates that listener, sets SDK logging from
 * Wrapper's debug flag and requests the SDK connection. getAdView, getTapPoints and spendTapPoints
 * then call the SDK instance with the listener. Its callbacks hand ad views to AdsController and
 * point totals to native code.
 */
package org.cocos2dx.lib;

import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import com.jalvatia.PBConnect;
import com.jalvatia.PBDisplayAdNotifier;
import com.jalvatia.PBDisplayAdSize;
import com.jalvatia.PBLog;
import com.jalvatia.PBNotifier;
import com.jalvatia.PBSpendPointsNotifier;

public class JalvaTiaWrapper implements PBDisplayAdNotifier, PBNotifier, PBSpendPointsNotifier
{
	/**
	 * Layout supplier given to initialized and returned unchanged by getJalvaTiaAdapter; nothing
	 * in this class calls its methods.
	 */
	public interface JalvaTiaAdapter
	{
		public LinearLayout requestLinearLayoutForGameAd();
		public LinearLayout requestLinearLayoutForPauseAd();
	}
	
	private static JalvaTiaAdapter mAdapter = null;
	private static JalvaTiaWrapper mJalvaTia = null;
	private static String mRedirectURL = null;
	private static String mStrPunchAppID = "";
	
    private static final String GAME_ADNAME = "Game";
    private static final String PAUSE_ADNAME = "PauseGame";
    private static final int MSG_FEATURE_UI_UPDATE = 1;
    private static final int MSG_FEATURE_UI_HIDE = 2;
    
	private static void LOGD(String msg)
	{
		Wrapper.LogD("JalvaTiaWrapper", msg);
	}
	
	private static native void nativeGetTapPoints(String currencyName, int pointTotal);
	private static native void nativeEarnTapPoints(int pointTotal);
	
	public static JalvaTiaAdapter getJalvaTiaAdapter()
	{
		return mAdapter;
	}
	
	/**
	 * The work is posted to Wrapper's UI handler, so if initialized has not yet created that
	 * handler the request is dropped without notice.
	 */
	public static void getAdView(final boolean bPaused)
	{
		Handler handler = Wrapper.getUIHandler();
		if (handler != null)
		{
			handler.post(new Runnable() {
				
				@Override
				public void run() 
				{
		            // Banner size follows display width: below 900 gives 480x40, above 1100 gives
		            // 728x90, and 900 to 1100 inclusive gives 320x50, so a width of 1000 gets the
		            // 320x50 banner.
		            int width = DisplayWrapper.getWidth();
		            if (width < 900) {
		                PBConnect.getPBConnectInstance().setBannerAdSize(PBDisplayAdSize.PB_AD_BANNERSIZE_480X40);
		            }
		            else if (width > 1100) {
		                PBConnect.getPBConnectInstance().setBannerAdSize(PBDisplayAdSize.PB_AD_BANNERSIZE_728X90);
		            }
		            else {
		                PBConnect.getPBConnectInstance().setBannerAdSize(PBDisplayAdSize.PB_AD_BANNERSIZE_320X50);
		            }					
		            
		            String adName;
		            if (bPaused) {
		            	adName = PAUSE_ADNAME;
		            } else {
		            	adName = GAME_ADNAME;
		            }
		            // The shared listener is passed here, so the reply comes back through this
		            // class's display-ad callbacks.
		            PBConnect.getPBConnectInstance().getDisplayAd(Wrapper.getActivity(), adName, mJalvaTia);					
				}
			});
		}
	}
	
	public static String getRedirectURL()
	{
		return mRedirectURL;
	}
	
	/**
	 * mJalvaTia is the listener here, and it stays null until initialized has run.
	 */
	public static void getTapPoints()
	{
		PBConnect.getPBConnectInstance().getTapPoints(mJalvaTia);
	}
	
	public static void initialized(JalvaTiaAdapter adapter)
	{
		mAdapter = adapter;
		mStrPunchAppID = AdsController.getJalvaTiaAppID();
		mJalvaTia = new JalvaTiaWrapper();
		PBLog.enableLogging(Wrapper.getOutputLogEnable());
		PBConnect.requestPBConnect(Wrapper.getActivity(), mStrPunchAppID, "YOUR_JALVATIA_SECRET_KEY");
	}
	
	public static void spendTapPoints(int amount)
	{
		// The reply goes to getSpendPointsResponse or its failure method, and both leave it
		// unused.
		PBConnect.getPBConnectInstance().spendTapPoints(amount, mJalvaTia);
	}
	@Override
	public void getDisplayAdResponse(View view) 
	{
		LOGD("getDisplayAdResponse succeed!");
		AdsController.setAdView(view, true);
	}
	
	@Override
	public void getDisplayAdResponseFailed(String error) 
	{
		LOGD("getDisplayAdResponse failed!");
		// Only the error string -1 clears the ad slot by passing null to AdsController; any other
		// error is only logged.
		if (error.equals("-1"))
		{
			AdsController.setAdView(null, true);
		}
	}
	
	@Override
	public void getSpendPointsResponse(String currencyName, int pointTotal)
	{
		// Callback for the response to the spend points request.
	}
	
	@Override
	public void getSpendPointsResponseFailed(String error)
	{
		// Callback for the failed spend points request.
	}
	
	@Override
	public void getUpdatePoints(String currencyName, int pointTotal)
	{
		// Callback for when points are updated.
		nativeGetTapPoints(currencyName, pointTotal);
	}
	
	@Override
	public void getUpdatePointsFailed(String error)
	{
		// Callback for getting failed to update points.
	}

}
