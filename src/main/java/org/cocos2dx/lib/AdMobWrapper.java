/*
 * Creates one AdMob banner view on the UI handler, a leaderboard size on tablets and a standard
 * banner otherwise, and requests a fresh ad on each call. Load results go back to
 * AdsController.setAdView: success hands over the view, failure passes null. Both pass false as
 * the second argument, so AdsController never falls back again and no request loop forms.
 * initAdView must run first, so that the publisher ID and the listener instance exist.
 */
package org.cocos2dx.lib;

import android.os.Handler;
import android.widget.LinearLayout;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

/**
 * Wrapper class for AdMob
 */
public class AdMobWrapper implements AdListener {
	// Fields
	private static AdView mAdView = null;
	private static AdMobWrapper mWrapper = null;
	private static String ADMOB_PUBLISHER_ID = "";

	// Methods
	public static void getAdView() {
		Handler adHandler = Wrapper.getUIHandler();
		if (adHandler != null) {
			// Runnable which is responsible to update the AdMob view
			adHandler.post(new Runnable() {
				@Override
				public void run() {
					// The view is built once and reused; initAdView resets it to null so that the
					// next request builds a new one.
					if (null == mAdView) {
						if (DisplayWrapper.isTablet()) {
							mAdView = new AdView(Wrapper.getActivity(),
									AdSize.IAB_LEADERBOARD, ADMOB_PUBLISHER_ID);
						} else {
							mAdView = new AdView(Wrapper.getActivity(),
									AdSize.BANNER, ADMOB_PUBLISHER_ID);
						}
						mAdView.setAdListener(AdMobWrapper.mWrapper);
					}
					
					// Any request still loading is stopped before the new one starts.
					mAdView.stopLoading();
					AdRequest request = new AdRequest();
					// Get new ad
					mAdView.loadAd(request);
				}
			});
		}
	}

	public static void initAdView(LinearLayout adRoot) {
		ADMOB_PUBLISHER_ID = AdsController.getAdMobPublisherID();
		mWrapper = new AdMobWrapper();
		mAdView = null;
	}

	// Ad listener methods
	@Override
	public void onDismissScreen(Ad ad) {
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode erroCode) {
		// With a null view and false, AdsController sets its state to no ad shown.
		AdsController.setAdView(null, false);
	}

	@Override
	public void onLeaveApplication(Ad ad) {
	}

	@Override
	public void onPresentScreen(Ad ad) {
	}

	@Override
	public void onReceiveAd(Ad ad) {
		AdsController.setAdView(mAdView, false);
	}
}
