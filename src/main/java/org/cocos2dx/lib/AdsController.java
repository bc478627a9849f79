/*
 * Coordinates banner ads from the JalvaTia SDK with an AdMob fallback, keeping a small state
 * machine in mCurADStatus. showBannerAd sets a waiting state and asks JalvaTiaWrapper for a view.
 * setAdView takes the result: a null result can fall back to AdMobWrapper; a game ad tells native
 * code it will show and is placed later by actionEnd; a pause ad is placed at once. hideBannerAd
 * slides a game ad up, and onAnimationEnd removes it and tells native code. getServerData fetches
 * config on a worker thread, caches it in SharedPreferences and passes the impression interval and
 * duration to native code. initWithAdsID must run first so the IDs and the animation listener
 * exist.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Controller of switching two ad SDKs
 * Responsible for :
 * 1. fetch parameters from the ad-server
 * 2. Pass impression parameters to native code
 */
public class AdsController implements Animation.AnimationListener {
	/**
	 * Name of the SharedPreferences file that caches the last server config.
	 */
	private static final String ADSConfig = "AdsConfig";
	
	// Ad switching server related keys
	private static final String SERVER_URL = "http://switching.ads.example/v1/?"; // Switching server's URL
	
	/**
	 * Names of the two JSON objects read from the server reply.
	 */
	private static final String KEY_OTHERSDK = "other-sdks";
	private static final String KEY_JALVATIA = "JalvaTia";

	// Parameters
	private static final String ADMOB_KEY = "AdMob";
	private static final String INTERVAL_KEY = "Impress-Interval";
	private static final String DURATION_KEY = "Impress-Duration";

	// Fields
	private static String mReqURL = null;

	private static String strJalvaTiaID = "";
	private static String strAdMobID = "";

	/**
	 * Whether a null JalvaTia result may fall back to AdMob; loaded from the cache and then from
	 * the server in serverData, and false until then.
	 */
	private static boolean mAdMobConfig = false;

	private static AdsController mAniListener = null;
	/**
	 * Holds one of the five status constants below; it is written from the caller's thread and
	 * from runnables posted to the UI handler.
	 */
	private static int mCurADStatus = 0;
	/**
	 * Set by showBannerAd and cleared by forceHideBannerAd; a view that arrives while its flag is
	 * false is dropped in setAdView.
	 */
	private static boolean mIsGameAdVisable = true;
	private static boolean mIsPauseAdVisable = true;
	
	/**
	 * The last view accepted by setAdView, used later by actionEnd and hideBannerAd.
	 */
	private static View mAdView = null;

	private static final int NOAD_SHOWN = 0;
	private static final int WAIT_GAMEAD_SHOWN = 1;
	private static final int WAIT_PAUSEAD_SHOWN = 2;
	private static final int GAMEAD_IS_SHOWING = 3;
	private static final int PAUSEAD_IS_SHOWING = 4;

	// Methods
	public static void actionEnd() {
		// Acts only while a game ad is pending; in any other state the call does nothing.
		if (WAIT_GAMEAD_SHOWN == mCurADStatus) {
			Handler adsHandler = Wrapper.getUIHandler();
			if (adsHandler != null) {
				adsHandler.post(new Runnable() {
					@Override
					public void run() {
						LinearLayout gameAdLayout = JalvaTiaWrapper
								.getJalvaTiaAdapter().requestLinearLayoutForGameAd();
						// Both slots are emptied so the shared view is detached from whichever
						// layout held it, since adding a view that still has a parent throws.
						gameAdLayout.removeAllViews();

						LinearLayout pauseAdLayout = JalvaTiaWrapper
								.getJalvaTiaAdapter().requestLinearLayoutForPauseAd();
						pauseAdLayout.removeAllViews();

						gameAdLayout.addView(mAdView);
						// Slides in from the right: a view 320 px wide starts 320 px to the right
						// and moves to 0 over 500 ms.
						TranslateAnimation ta = new TranslateAnimation(
								mAdView.getWidth(), 0.0F, 0.0F, 0.0F);
						ta.setDuration(500L);

						mAdView.startAnimation(ta);

						// Checked after placing the view, so a force-hide that came in between
						// leaves the view attached but GONE.
						if (mIsGameAdVisable) {
							mAdView.setVisibility(View.VISIBLE);
						} else {
							mAdView.setVisibility(View.GONE);
						}
						mCurADStatus = GAMEAD_IS_SHOWING;
					}
				});
			}
		}
	}

	public static void adViewWillHide() {
		// The native call is queued through the game's surface view, not made directly; if that
		// view is missing, the call is dropped.
		Cocos2dxGLSurfaceView adsHandler = Wrapper.getCocos2dxGLSurfaceView();
		if (adsHandler != null) {
			adsHandler.post(new Runnable() {
				@Override
				public void run() {
					nativeAdViewWillHide();
				}
			});
		}
	}

	public static void adViewWillShow() {
		Cocos2dxGLSurfaceView adsHandler = Wrapper.getCocos2dxGLSurfaceView();
		if (adsHandler != null) {
			adsHandler.post(new Runnable() {
				@Override
				public void run() {
					nativeAdViewWillShow();
				}
			});
		}
	}

	/**
	 * Returns the first line of the response body, with a 15 s connect and a 30 s read timeout. An
	 * IOException returns whatever was set before it: "" if it failed early, or the HTTP status
	 * message if reading the body failed.
	 */
	public static String connectToURL(String serverURL) {
		String responseMessage = "";
		try {
			URL url = new URL(serverURL);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			responseMessage = connection.getResponseMessage();
			connection.connect();

			BufferedReader responseRet = new BufferedReader(
					new InputStreamReader(connection.getInputStream()));
			responseMessage = responseRet.readLine();
			responseRet.close();
			connection.disconnect();
		} catch (IOException e) {
		}
		return responseMessage;
	}

	/**
	 * The flag is cleared before posting, so a setAdView that runs before the runnable already
	 * sees the ad as hidden.
	 */
	public static void forceHideBannerAd(final boolean bPause) {
		Handler adsHandler = Wrapper.getUIHandler();
		if (adsHandler != null) {
			if (bPause) {
				mIsPauseAdVisable = false;
			} else {
				mIsGameAdVisable = false;
			}

			adsHandler.post(new Runnable() {
				@Override
				public void run() {
					LinearLayout adLayout = null;
					if (bPause) {
						adLayout = JalvaTiaWrapper.getJalvaTiaAdapter()
								.requestLinearLayoutForPauseAd();
					} else {
						adLayout = JalvaTiaWrapper.getJalvaTiaAdapter()
								.requestLinearLayoutForGameAd();
					}
					adLayout.removeAllViews();
					// The state becomes no ad shown, whichever slot was cleared.
					mCurADStatus = NOAD_SHOWN;
				}
			});
		}
	}

	public static String getAdMobPublisherID() {
		return strAdMobID;
	}

	public static String getJalvaTiaAppID() {
		return strJalvaTiaID;
	}

	public static void getServerData() {
		// If the version lookup fails, bundleVersion stays null and the query carries the text
		// "null".
		String bundleIdentifier = Wrapper.getActivity().getApplication().getPackageName();

		String bundleVersion = null;
		try {
			Context context = Wrapper.getActivity();
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
					bundleIdentifier, 0);
			bundleVersion = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		// The query uses the app ID from initWithAdsID, so that call must come first.
		mReqURL = SERVER_URL + "appid=" + getJalvaTiaAppID() + "&ver="
				+ bundleVersion;

		// The network call runs off the calling thread; on failure it calls getServerDataFailed,
		// which does nothing.
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean gotData = serverData(connectToURL(mReqURL));

				if (!gotData) {
					getServerDataFailed();
				}
			}
		}).start();
	}

	public static void getServerDataFailed() {
	}

	public static void hideBannerAd(boolean bPause) {
		// Pause ads, and any call when no view is held, are removed at once with no animation;
		// only a held game ad slides out.
		if (bPause || mAdView == null) {
			AdsController.forceHideBannerAd(bPause);
		} else {
			Handler adsHandler = Wrapper.getUIHandler();
			if (adsHandler != null) {
				adsHandler.post(new Runnable() {
					@Override
					public void run() {
						// Moves the view up by its own height over 500 ms; the listener then
						// removes it.
						TranslateAnimation ta = new TranslateAnimation(0.0F, 0.0F,
								0.0F, (-mAdView.getHeight()));
						ta.setDuration(500L);
						// If initWithAdsID has not run, this listener is null and the ad stays in
						// its layout after sliding.
						ta.setAnimationListener(AdsController.mAniListener);
						mAdView.startAnimation(ta);
					}
				});
			}
		}
	}

	public static void initWithAdsID(String pbID, String admobID) {
		strJalvaTiaID = pbID;
		strAdMobID = admobID;

		mAniListener = new AdsController();
	}

	public static boolean isSupportAds() {
		return nativeIsSupportAds();
	}

	private static native void nativeSetAdsConfig(int interval, int duration);

	private static native boolean nativeIsSupportAds();

	private static native void nativeAdViewWillHide();

	private static native void nativeAdViewWillShow();

	/**
	 * Returns true only for a non-empty reply whose two objects and three integers all parse. The
	 * cached values are read first, with defaults of 75 and 15 when nothing is cached. A parse
	 * error returns false before anything is cached or sent to native code.
	 */
	public static boolean serverData(String strServerMsg) {
		boolean succ = false;

		if (strServerMsg != null && strServerMsg.length() > 0) {
			int impressInterval;
			int impressDuration;
			SharedPreferences sp = Wrapper.getActivity().getSharedPreferences(
					ADSConfig, 0);
			mAdMobConfig = sp.getBoolean(ADMOB_KEY, false);
			impressInterval = sp.getInt(INTERVAL_KEY, 75);
			impressDuration = sp.getInt(DURATION_KEY, 15);

			try {
				JSONObject otherSdks = (new JSONObject(strServerMsg)).getJSONObject(KEY_OTHERSDK);
				
				JSONObject adConfig = (new JSONObject(strServerMsg)).getJSONObject(KEY_JALVATIA);
				
				// Only the value 1 enables the fallback; any other integer disables it.
				mAdMobConfig = otherSdks.getInt(ADMOB_KEY) == 1;
				impressInterval = adConfig.getInt(INTERVAL_KEY);
				impressDuration = adConfig.getInt(DURATION_KEY);
				
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean(ADMOB_KEY, mAdMobConfig);
				editor.putInt(INTERVAL_KEY, impressInterval);
				editor.putInt(DURATION_KEY, impressDuration);
				// The new values are cached, so the next call starts from them.
				editor.commit();
			} catch (Exception e) {
				e.printStackTrace();
				return succ;
			}

			nativeSetAdsConfig(impressInterval, impressDuration);
			succ = true;
		}

		return succ;
	}

	/**
	 * AdMobWrapper always passes false for isPb, so only a true call can start the AdMob fallback.
	 */
	public static void setAdView(final View curAdView, boolean isPb) {
		// If the ad was hidden while its request was pending, the result is discarded and the view
		// is not stored.
		if (WAIT_GAMEAD_SHOWN == mCurADStatus && !mIsGameAdVisable) {
			mCurADStatus = NOAD_SHOWN;
		} else if (WAIT_PAUSEAD_SHOWN == mCurADStatus && !mIsPauseAdVisable) {
			mCurADStatus = NOAD_SHOWN;
		} else {
			if (curAdView == null) {
				// For example, a null result with isPb true and AdMob enabled by the server asks
				// AdMob for an ad, whose result comes back here with isPb false.
				if (isPb && mAdMobConfig) {
					// Try other SDK
					AdMobWrapper.getAdView();
				} else {
					mCurADStatus = NOAD_SHOWN;
				}
			} else {
				mAdView = curAdView;
				// A game ad is not attached here; native code is told first, and actionEnd places
				// it.
				if (WAIT_GAMEAD_SHOWN == mCurADStatus) {
					AdsController.adViewWillShow();
				} else {
					Handler adsHandler = Wrapper.getUIHandler();
					if (adsHandler != null) {
						adsHandler.post(new Runnable() {
							@Override
							public void run() {
								LinearLayout pauseAdLayout = JalvaTiaWrapper
										.getJalvaTiaAdapter().requestLinearLayoutForPauseAd();
								pauseAdLayout.removeAllViews();

								LinearLayout gameAdLayout = JalvaTiaWrapper
										.getJalvaTiaAdapter().requestLinearLayoutForGameAd();
								gameAdLayout.removeAllViews();

								pauseAdLayout.addView(mAdView);
								mCurADStatus = PAUSEAD_IS_SHOWING;

								if (mIsPauseAdVisable) {
									mAdView.setVisibility(View.VISIBLE);
								} else {
									mAdView.setVisibility(View.GONE);
								}
							}
						});
					}
				}
			}
		}
	}

	/**
	 * The state is set before the request, so setAdView can tell which slot the result is for.
	 */
	public static void showBannerAd(boolean bPause) {
		if (bPause) {
			mCurADStatus = WAIT_PAUSEAD_SHOWN;
			mIsPauseAdVisable = true;
		} else {
			mCurADStatus = WAIT_GAMEAD_SHOWN;
			mIsGameAdVisable = true;
		}
		JalvaTiaWrapper.getAdView(bPause);
	}

	/**
	 * This listener is only attached to the hide animation, so its end always clears the game slot
	 * and tells native code.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		forceHideBannerAd(false);
		adViewWillHide();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
}
