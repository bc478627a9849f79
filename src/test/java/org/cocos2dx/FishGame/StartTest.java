/*
 * Exercises FishingJoy after GameCase's launch: what start-up sets up, the tablet key and music
 * volume, the loading animation, exit bookkeeping, reminder alarms and notifications, network
 * notices and the search key. Static settings that a test changes are restored in finally blocks
 * because they outlive the test.
 */
package org.cocos2dx.FishGame;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.State;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import com.flurry.android.FlurryAgent;
import com.jalvatia.PBConnect;
import com.jalvatia.PBConnectCore;
import org.cocos2dx.lib.*;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;
import weibo4android.Weibo;

public class StartTest extends GameCase {
    /**
     * Launches a second FishingJoy and waits for its own ads config, so settings changed
     * beforehand take effect in a fresh onCreate; activity still refers to the first instance.
     */
    private static void startAnother() {
        Cocos2dxActivity.engineCalls.clear();
        Robolectric.buildActivity(FishingJoy.class).setup();
        waitFor("the ads config", () -> engineGot("AdsController.nativeSetAdsConfig(75,15)"));
    }

    @Test
    public void startSetsUpTheGame() {
        View gl = activity.findViewById(R.id.game_gl_surfaceview);
        assertTrue(gl instanceof Cocos2dxGLSurfaceView);
        assertEquals(View.GONE, activity.findViewById(R.id.LoadingLayout).getVisibility());
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertSame(activity, Wrapper.getActivity());
        assertSame(gl, Wrapper.getCocos2dxGLSurfaceView());
        assertNotNull(PBConnect.getPBConnectInstance());
        assertEquals(APP_ID, PBConnectCore.getAppID());
        assertTrue(TapjoyWrapper.isInitialized());
        assertEquals("YOUR_ADMOB_PUBLISHER_ID", AdsController.getAdMobPublisherID());
        assertNotNull(activity.mUpdateNotifier);
        assertEquals("YOUR_CONSUMER_KEY", Weibo.CONSUMER_KEY);
        assertEquals("YOUR_FLURRY_API_KEY", FlurryAgent.getSessionKey());
        // Only after the final stop must the session key be gone.
        game.pause().resume();
        game.pause().stop();
        assertNull(FlurryAgent.getSessionKey());
    }

    @Test
    public void tabletOpensFlurryWithThePadKey() {
        // engineTablet makes the next launch count as a tablet, so onCreate picks the pad key.
        Cocos2dxActivity.engineTablet = true;
        try {
            startAnother();
            assertEquals("YOUR_FLURRY_PAD_API_KEY", FlurryAgent.getSessionKey());
        } finally {
            Cocos2dxActivity.engineTablet = false;
            // Both the flag and the key outlive the test, so they are put back.
            FishingJoyWrapper.setFlurryKey("YOUR_FLURRY_API_KEY");
        }
    }

    @Test
    public void musicVolumeReachesTheEngine() {
        startAnother();
        // The engine receives the volume with two decimals, so the default 1.0 arrives as 1.00.
        assertTrue(engineGot("FishingJoyWrapper.nativeSetBackgroundMusicVolume(1.00)"));
        // This is set before the next launch because onCreate reads the volume once.
        FishingJoyWrapper.setInitalBackgroundMusicVolume(0.5f);
        try {
            startAnother();
            assertTrue(engineGot("FishingJoyWrapper.nativeSetBackgroundMusicVolume(0.50)"));
        } finally {
            FishingJoyWrapper.setInitalBackgroundMusicVolume(1.0f);
        }
    }

    @Test
    public void loadingAnimationShowsAndHides() {
        View layout = activity.findViewById(R.id.LoadingLayout);
        ImageView fish = activity.findViewById(R.id.Fish);
        FishingJoyWrapper.showLoadingAnimation();
        // Show and hide take effect only after the main looper runs.
        idle();
        assertEquals(View.VISIBLE, layout.getVisibility());
        assertTrue(((AnimationDrawable) fish.getDrawable()).isRunning());
        assertTrue(fish.getAnimation() instanceof RotateAnimation);
        FishingJoyWrapper.hideLoadingAnimation();
        idle();
        assertEquals(View.GONE, layout.getVisibility());
        assertNull(fish.getAnimation());
    }

    @Test
    public void exitStoresSessionTimeAndFinishes() throws Exception {
        Time now = new Time();
        now.setToNow();
        String today = now.format("%Y-%m-%d");
        // Today's entry holds three &-separated fields; the test seeds them with a time, 3 and 5.
        activity.getSharedPreferences("sessionsInfo", 0).edit().putString(today, "10:00:00&3&5").commit();
        Thread.sleep(1100);
        FishingJoyWrapper.queryExitGame();
        assertTrue(engineGot("FishingJoyWrapper.nativeExitGame()"));
        String entry = activity.getSharedPreferences("sessionsInfo", 0).getString(today, "");
        assertTrue(entry, entry.startsWith("10:00:00&3&"));
        // The prefix "10:00:00&3&" is 11 characters long, so substring(11) is the last field.
        // After the 1.1 s sleep it must grow from 5 to at least 6, while the first two fields stay
        // the same.
        assertTrue(entry, Integer.parseInt(entry.substring(11)) >= 6);
        assertTrue(activity.isFinishing());
        assertNull(Wrapper.getActivity());
    }

    @Test
    public void reminderIsScheduledAndPosted() {
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        long now = System.currentTimeMillis();
        // true asks for the "onlystart" reminder and 60 is in seconds, so the alarm is due 60000
        // ms from now, within 2 s.
        FishingJoyWrapper.pushNotification(true, 60);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(now + 60000, alarm.triggerAtTime, 2000);
        Intent sent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("onlystart", sent.getAction());
        assertEquals(AlarmReceiver.class.getName(), sent.getComponent().getClassName());
        // Firing the alarm delivers its intent to AlarmReceiver, which posts the notification.
        alarms.fireAlarm(alarm);
        idle();
        assertNotified(R.string.strReplayAlarm);
    }

    private void assertNotified(int text) {
        ShadowNotificationManager nm = shadowOf(activity.getSystemService(NotificationManager.class));
        assertEquals(1, nm.size());
        Notification n = nm.getAllNotifications().get(0);
        assertEquals(activity.getString(text), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(FishingJoy.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void reminderActionsAndCancel() {
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        // false selects the "startandhint" action.
        FishingJoyWrapper.pushNotification(false, 30);
        assertEquals("startandhint", shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getAction());
        FishingJoyWrapper.pushNotification(true, 60);
        // Different actions make distinct pending intents, so the second push adds an alarm
        // instead of replacing the first.
        assertEquals(2, alarms.getScheduledAlarms().size());
        FishingJoyWrapper.cancelNotification();
        assertEquals(0, alarms.getScheduledAlarms().size());

        AlarmReceiver receiver = new AlarmReceiver();
        // Calling the receiver directly covers actions that no alarm sends; an unknown one posts
        // nothing.
        receiver.onReceive(activity, new Intent("other"));
        assertEquals(0, shadowOf(activity.getSystemService(NotificationManager.class)).size());
        receiver.onReceive(activity, new Intent("startandhint"));
        assertNotified(R.string.strReplayAlarmWithCoins);
    }

    @Test
    public void networkNoticesAndSearchKey() {
        FishingJoyWrapper.networkUnAvailableNotify();
        // The toast appears only once the main looper has run.
        idle();
        assertEquals(activity.getString(R.string.strNetworkUnReachable), ShadowToast.getTextOfLatestToast());

        ShadowConnectivityManager cm = shadowOf(activity.getSystemService(ConnectivityManager.class));
        net(cm, ConnectivityManager.TYPE_WIFI, true);
        net(cm, ConnectivityManager.TYPE_MOBILE, true);
        // With Wi-Fi and mobile both connected, Wi-Fi wins; mobile is reported once Wi-Fi drops,
        // and none when both are down.
        assertEquals(FishingJoyWrapper.NETWORK_TYPE_WIFI, activity.getCurrentNetType());
        net(cm, ConnectivityManager.TYPE_WIFI, false);
        assertEquals(FishingJoyWrapper.NETWOKR_TYPE_MOBILE, activity.getCurrentNetType());
        net(cm, ConnectivityManager.TYPE_MOBILE, false);
        assertEquals(FishingJoyWrapper.NETWORK_TYPE_NONE, activity.getCurrentNetType());

        // The search key is consumed and returns true, while other keys are not.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(0, KeyEvent.KEYCODE_SEARCH)));
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(0, KeyEvent.KEYCODE_A)));
    }

    private static void net(ShadowConnectivityManager cm, int type, boolean up) {
        // The connected flag and the state both follow up; the detailed state is left null.
        cm.setNetworkInfo(type, ShadowNetworkInfo.newInstance(null, type, 0, up, up ? State.CONNECTED : State.DISCONNECTED));
    }
}
