/*
 * Starts the game. onCreate lays out the GL surface and hands it to Wrapper, then sets up the ad,
 * analytics, update, sharing and game-center libraries in turn.
 */
package org.cocos2dx.FishGame;

import android.os.Bundle;

import gamecenter.GameCenterService;

import org.cocos2dx.ShareKit.SHKSinaWeibo;
import org.cocos2dx.lib.AdMobWrapper;
import org.cocos2dx.lib.AdsController;
import org.cocos2dx.lib.AutoUpdater;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.DisplayWrapper;
import org.cocos2dx.lib.GameCenterWrapper;
import org.cocos2dx.lib.JalvaTiaWrapper;
import org.cocos2dx.lib.TapjoyWrapper;
import org.cocos2dx.lib.Wrapper;

public class FishingJoy extends FishingJoyWrapper {

    /**
     * Also keys AutoUpdater's version check; the tests publish releases under this same id.
     */
    private static final String PUBLISHER_ID = "YOUR_PUBLISHER_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_demo);
        // The view must be looked up before Wrapper.initialized receives it.
        mGLView = (Cocos2dxGLSurfaceView) findViewById(R.id.game_gl_surfaceview);

        Wrapper.initialized(this, mGLView, PUBLISHER_ID);
        nativeSetBackgroundMusicVolume(mInitBackgroundVolume);
        if (DisplayWrapper.isTablet()) {
            // Tablets switch to the pad key; otherwise the key FishingJoyWrapper already holds
            // stays in effect.
            setFlurryKey(mFlurryPadKey);
        }

        AdsController.initWithAdsID("YOUR_JALVATIA_APP_ID", "YOUR_ADMOB_PUBLISHER_ID");
        // The start-up tests wait until the engine receives the resulting ads config.
        AdsController.getServerData();
        JalvaTiaWrapper.initialized(this);
        AdMobWrapper.initAdView(requestLinearLayoutForGameAd());
        TapjoyWrapper.initialized(this, "YOUR_TAPJOY_APP_ID", "YOUR_TAPJOY_SECRET_KEY", this, this);

        mUpdateNotifier = new FishingJoyAutoUpdateNotifier();
        // The notifier is registered before checkVersion, so the response has somewhere to go.
        AutoUpdater.setNotifier(mUpdateNotifier, PUBLISHER_ID);
        AutoUpdater.checkVersion(FishingJoyAutoUpdateNotifier.getCheckVersionUrl());

        SHKSinaWeibo.initialized(this);
        GameCenterWrapper.setAdapter(new GameCenterService());
    }
}
