/*
 * Drives the ad and analytics wrappers inside the running game activity and checks what reaches
 * the engine call log, the banner layouts and the ad network server. Point tests read balances
 * back through engine calls. Banner tests count the children of the game and pause layouts.
 * PBConnectCore tests compare URL parameters, SHA-256 verifiers, device ids and the paid-app timer
 * with values computed here. Static state changed by a test (the screen width field, the AdMob
 * switch, the phone-state permission) is restored in finally blocks so later tests see the default
 * setup, and results that arrive from background work or posted UI messages are awaited with
 * waitFor and idle.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.ads.AdView;
import com.jalvatia.PBConnectCore;
import com.tapjoy.TapjoyLog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Hashtable;

import org.cocos2dx.FishGame.GameCase;
import org.cocos2dx.FishGame.R;
import org.cocos2dx.servers.AdNetworkServer;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class AdsTest extends GameCase {
    /**
     * Switching config with the AdMob flag on and interval 75 and duration 15. The replace of
     * ":1}" with ":0}" only touches the AdMob flag, because the interval and duration values end
     * in "5}", so the same string also switches AdMob off again.
     */
    private static final String ADMOB_ON = "{\"other-sdks\":{\"AdMob\":1},\"JalvaTia\":{\"Impress-Interval\":75,\"Impress-Duration\":15}}";

    private LinearLayout layout(int id) {
        return activity.findViewById(id);
    }

    /**
     * Clears the engine call log first so the first entry is the points answer, which means any
     * earlier calls a test still wants to check are lost. Every non-digit is stripped, so
     * "TapjoyWrapper.nativeGetUpdatePoints(points,120)" parses to 120.
     */
    private int tapjoyBalance() {
        Cocos2dxActivity.engineCalls.clear();
        TapjoyWrapper.getTapPoints();
        waitFor("tapjoy points", () -> Cocos2dxActivity.engineCalls.size() > 0);
        String call = Cocos2dxActivity.engineCalls.get(0);
        assertTrue(call, call.startsWith("TapjoyWrapper.nativeGetUpdatePoints(points,"));
        return Integer.parseInt(call.replaceAll("\\D", ""));
    }

    /**
     * Waits for exactly one child and reads it as a TextView, whose text names the layout and the
     * banner size, such as "Game 480x40".
     */
    private String banner(int id) {
        waitFor("a banner", () -> layout(id).getChildCount() == 1);
        return ((TextView) layout(id).getChildAt(0)).getText().toString();
    }

    /**
     * Lowercase hex SHA-256 of the UTF-8 bytes, used to recompute the verifiers PBConnectCore
     * returns.
     */
    private static String sha256(String s) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void offerWallPointsReachTheEngine() {
        assertTrue(TapjoyWrapper.isInitialized());
        int before = tapjoyBalance();
        TapjoyWrapper.showOffers();
        AlertDialog wall = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 of the offer dialog earns 100 points. The wait below must come before
        // tapjoyBalance, which clears the call log.
        shadowOf(wall).clickOnItem(0);
        waitFor("earned points", () -> engineGot("TapjoyWrapper.nativeEarnedTapPoints(100)"));
        assertEquals(before + 100, tapjoyBalance());
    }

    @Test
    public void tapjoySpendAndLogging() {
        TapjoyWrapper.showOffers();
        // Item 1 earns 20 points.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor("earned points", () -> engineGot("TapjoyWrapper.nativeEarnedTapPoints(20)"));
        int balance = tapjoyBalance();
        TapjoyWrapper.spendTapPoints(15);
        assertEquals(balance - 15, tapjoyBalance());
        // The full earlier balance is now 15 more than what is left, so this spend is refused and
        // the balance stays at balance minus 15, for example 5 after starting at 20.
        TapjoyWrapper.spendTapPoints(balance);
        assertEquals(balance - 15, tapjoyBalance());
        TapjoyWrapper.enableLogging(true);
        assertTrue(TapjoyLog.isLoggingEnabled());
        TapjoyWrapper.enableLogging(false);
        assertFalse(TapjoyLog.isLoggingEnabled());
    }

    @Test
    public void adNetworkBannersGoToGameAndPauseLayouts() {
        AdsController.showBannerAd(false);
        assertEquals("Game 480x40", banner(R.id.adViewLinear));
        assertTrue(engineGot("AdsController.nativeAdViewWillShow()"));
        // Showing on the pause layout moves the banner, so the game layout is left empty and only
        // one layout holds an ad.
        AdsController.showBannerAd(true);
        assertEquals("PauseGame 480x40", banner(R.id.topLinear));
        assertEquals(0, layout(R.id.adViewLinear).getChildCount());
    }

    @Test
    public void bannerSizeFollowsScreenWidth() throws Exception {
        // The screen width is a private static field, set by reflection so banner size can be
        // tested without resizing the display. It is restored in finally because the value
        // outlives this test.
        Field width = DisplayWrapper.class.getDeclaredField("width");
        width.setAccessible(true);
        Object saved = width.get(null);
        try {
            // Pairs at the limits: below 900 gives 480x40, 900 through 1100 gives 320x50, and
            // above 1100 gives 728x90.
            int[] widths = {899, 900, 1100, 1101};
            String[] sizes = {"480x40", "320x50", "320x50", "728x90"};
            for (int i = 0; i < widths.length; i++) {
                width.set(null, widths[i]);
                AdsController.showBannerAd(true);
                // Lets the previous banner's posted work finish before banner() counts the
                // children.
                idle();
                assertEquals("PauseGame " + sizes[i], banner(R.id.topLinear));
            }
        } finally {
            width.set(null, saved);
        }
    }

    @Test
    public void adNetworkPoints() {
        // -9999 is the value returned when no total has been saved locally.
        assertEquals(-9999, PBConnectCore.getLocalTapPointsTotal());
        PBConnectCore.saveTapPointsTotal(80);
        JalvaTiaWrapper.getTapPoints();
        assertTrue(engineGot("JalvaTiaWrapper.nativeGetTapPoints(points,80)"));
        JalvaTiaWrapper.spendTapPoints(30);
        // After spending 30, 50 of the 80 points remain, so spending 51 is refused. The total
        // reported and stored stays 50.
        JalvaTiaWrapper.spendTapPoints(51);
        JalvaTiaWrapper.getTapPoints();
        assertTrue(engineGot("JalvaTiaWrapper.nativeGetTapPoints(points,50)"));
        assertEquals(50, PBConnectCore.getLocalTapPointsTotal());
    }

    @Test
    public void hideAndForceHideEmptyTheLayouts() {
        // With no ad view at all, hiding must neither fail nor add anything to the layout.
        ReflectionHelpers.setStaticField(AdsController.class, "mAdView", null);
        AdsController.hideBannerAd(false);
        idle();
        assertEquals(0, layout(R.id.adViewLinear).getChildCount());
        AdsController.showBannerAd(false);
        banner(R.id.adViewLinear);
        AdsController.hideBannerAd(false);
        // Advances the main looper clock one second so that a hide posted with a delay runs before
        // the engine's hide notice is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("the hide", () -> engineGot("AdsController.nativeAdViewWillHide()"));
        assertEquals(0, layout(R.id.adViewLinear).getChildCount());

        AdsController.showBannerAd(true);
        banner(R.id.topLinear);
        AdsController.hideBannerAd(true);
        idle();
        assertEquals(0, layout(R.id.topLinear).getChildCount());

        AdsController.showBannerAd(false);
        banner(R.id.adViewLinear);
        AdsController.forceHideBannerAd(false);
        idle();
        assertEquals(0, layout(R.id.adViewLinear).getChildCount());
    }

    @Test
    public void bannerAfterForceHideIsNotShown() {
        AdsController.showBannerAd(false);
        // Force-hiding before idle() runs the queued show means the banner is never added and the
        // engine never gets the show notice.
        AdsController.forceHideBannerAd(false);
        idle();
        AdsController.showBannerAd(true);
        AdsController.forceHideBannerAd(true);
        idle();
        assertEquals(0, layout(R.id.adViewLinear).getChildCount());
        assertEquals(0, layout(R.id.topLinear).getChildCount());
        assertFalse(engineGot("AdsController.nativeAdViewWillShow()"));
    }

    private void failedGameBanner(String error) {
        AdsController.showBannerAd(false);
        // Drops the banner request's queued UI work so that only the failure reported next decides
        // what appears. The two idle calls also run work posted during the first round.
        Wrapper.getUIHandler().removeCallbacksAndMessages(null);
        new JalvaTiaWrapper().getDisplayAdResponseFailed(error);
        idle();
        idle();
    }

    @Test
    public void adMobReplacesAFailedBannerOnlyWhenAllowed() {
        try {
            failedGameBanner("-1");
            assertEquals(0, layout(R.id.adViewLinear).getChildCount());
            assertTrue(AdsController.serverData(ADMOB_ON));
            // With AdMob allowed, error -2 still leaves the layout empty; only -1 brings in an
            // AdView below.
            failedGameBanner("-2");
            assertEquals(0, layout(R.id.adViewLinear).getChildCount());
            failedGameBanner("-1");
            waitFor("the AdMob banner", () -> layout(R.id.adViewLinear).getChildAt(0) instanceof AdView);
            assertTrue(engineGot("AdsController.nativeAdViewWillShow()"));
        } finally {
            AdsController.serverData(ADMOB_ON.replace(":1}", ":0}"));
        }
    }

    @Test
    public void flurrySessionAndEvents() {
        // The session key is either the phone or the pad key, depending on how the test device is
        // configured.
        assertTrue(FlurryAgent.getSessionKey().matches("YOUR_FLURRY_(PAD_)?API_KEY"));
        FlurryAPIWrapper.logEvent("adsTestEvent");
        Hashtable<String, String> params = new Hashtable<>();
        params.put("k", "v");
        FlurryAPIWrapper.logEvent("adsTestParams", params);
        assertTrue(FlurryAgent.getLoggedEvents().contains("adsTestEvent"));
        // Parameters are logged after the event name as the map's text form.
        assertTrue(FlurryAgent.getLoggedEvents().contains("adsTestParams{k=v}"));
        // Pausing and stopping the game ends the analytics session, so the key becomes null.
        game.pause().stop();
        assertNull(FlurryAgent.getSessionKey());
    }

    @Test
    public void adNetworkCoreParamsAndVerifiers() throws Exception {
        String id = PBConnectCore.getDeviceID();
        String params = PBConnectCore.getConnectURLParams();
        // Each parameter is checked with the "&" that follows it, so a longer value with the same
        // start cannot pass. The udid is URL-encoded.
        assertTrue(params, params.contains("app_id=" + APP_ID + "&"));
        assertTrue(params, params.contains("udid=" + Uri.encode(id) + "&"));
        assertTrue(params, params.contains("device_type=android&"));
        assertTrue(params, params.contains("library_version=1.8.6&"));
        // Verifier input is the app id, the device id, the given number and the secret joined by
        // colons. The award verifier appends its two extra arguments with colons, as in ":7:ext".
        String base = APP_ID + ":" + id + ":1234:YOUR_JALVATIA_SECRET_KEY";
        assertEquals(sha256(base), PBConnectCore.getVerifier(1234));
        assertEquals(sha256(base + ":7:ext"), PBConnectCore.getAwardPointsVerifier(1234, 7, "ext"));
        // Portrait qualifiers must give vertical orientation and landscape qualifiers horizontal.
        RuntimeEnvironment.setQualifiers("+port");
        assertTrue(PBConnectCore.getFullScreenADParams().endsWith("&orientation=vertical"));
        RuntimeEnvironment.setQualifiers("+land");
        assertTrue(PBConnectCore.getFullScreenADParams().endsWith("&orientation=horizontal"));
    }

    @Test
    public void deniedPhoneIdFallsBackToAnEmulatorId() {
        shadowOf(activity.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        try {
            PBConnectCore.requestPBConnect(activity, APP_ID, "YOUR_JALVATIA_SECRET_KEY");
            String id = PBConnectCore.getDeviceID();
            // Without the phone-state permission the id is "emulator" followed by 32 characters
            // from 0-9 and a-t, and it is saved in pbPrefrences under emulatorDeviceId.
            assertTrue(id, id.matches("emulator[0-9a-t]{32}"));
            assertEquals(id, activity.getSharedPreferences("pbPrefrences", 0).getString("emulatorDeviceId", null));
        } finally {
            shadowOf(activity.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(true);
        }
    }

    @Test
    public void paidAppCompletesAfterFifteenMinutes() throws Exception {
        android.content.SharedPreferences prefs = activity.getSharedPreferences("pbPrefrences", 0);
        // 900000 ms is fifteen minutes already used, so the action completes at once.
        prefs.edit().putLong("jalvatia_elapsed_time", 900000L).commit();
        PBConnectCore.getInstance().enablePaidAppWithActionID("paid1");
        waitFor("the completed action", () -> AdNetworkServer.actions().contains("paid1"));
        // 890000 ms leaves 10000 ms to go, so after 8 s the action is still missing and only the
        // running timer completes it later.
        prefs.edit().putLong("jalvatia_elapsed_time", 890000L).commit();
        PBConnectCore.getInstance().enablePaidAppWithActionID("paid2");
        Thread.sleep(8000);
        assertFalse(AdNetworkServer.actions().contains("paid2"));
        waitFor("the timer", () -> AdNetworkServer.actions().contains("paid2"));
    }

    @Test
    public void releaseStopsThePaidAppTimer() throws Exception {
        android.content.SharedPreferences prefs = activity.getSharedPreferences("pbPrefrences", 0);
        prefs.edit().putLong("jalvatia_elapsed_time", 890000L).commit();
        PBConnectCore.getInstance().enablePaidAppWithActionID("paid3");
        PBConnectCore.getInstance().release();
        // 10.5 s is more than the 10 s that was left, so an unchanged stored value shows that
        // release stopped the timer from counting or saving.
        Thread.sleep(10500);
        assertEquals(890000L, prefs.getLong("jalvatia_elapsed_time", 0));
    }
}
