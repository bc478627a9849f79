/*
 * Tests the wrappers the engine calls into directly: alert views, key-value user defaults, device
 * id fallbacks, network, MAC and log switches, display size, and the game center dialog. Alerts
 * and game center screens are shown through posted UI work, so each call is followed by idle()
 * before the latest AlertDialog is read, and button clicks are checked as entries in the engine
 * call log. Static state changed by a test (the wrapper's activity, phone id, Build.SERIAL, cached
 * device id, log switch, tablet flag) is put back in finally blocks.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import java.util.ArrayList;
import java.util.List;
import org.cocos2dx.FishGame.GameCase;
import org.cocos2dx.FishGame.R;
import org.junit.Test;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

public class EngineFacingTest extends GameCase {
    /**
     * Shows an alert with the given serial, runs the posted UI work, and returns the dialog that
     * was created.
     */
    private AlertDialog alert(int serial, String... buttons) {
        AlertViewWrapper.showAlertView(serial, "Title", "Message", buttons);
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void alertButtonReachesTheEngine() {
        AlertDialog dlg = alert(4, "No", "Yes");
        assertEquals("Message", shadowOf(dlg).getMessage());
        assertEquals("No", dlg.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Exactly one call is logged, so showing the alert sends nothing to the engine. Only the
        // click reports the serial and the button index, here "Yes" at index 1.
        assertEquals(List.of("AlertViewWrapper.nativeClickedButtonAtIndex(4,1)"), Cocos2dxActivity.engineCalls);
    }

    @Test
    public void alertButtonsMapAndCancelIsZero() {
        AlertDialog one = alert(5, "Ok");
        // With a single button the positive button is hidden.
        assertEquals(View.GONE, one.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        // Cancelling reports index 0 for the serial.
        one.cancel();
        idle();
        assertTrue(engineGot("AlertViewWrapper.nativeClickedButtonAtIndex(5,0)"));
        AlertDialog three = alert(6, "A", "B", "C", "D");
        // Of four buttons the third sits in the neutral slot and reports index 2.
        assertEquals("C", three.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
        three.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(engineGot("AlertViewWrapper.nativeClickedButtonAtIndex(6,2)"));
        Cocos2dxActivity.engineCalls.clear();
        // With no buttons, cancelling sends the engine nothing.
        alert(7, (String[]) null).cancel();
        idle();
        assertTrue(Cocos2dxActivity.engineCalls.isEmpty());
    }

    @Test
    public void userDefaultsAreKept() {
        Wrapper.setBooleanForKey("b", true);
        Wrapper.setIntegerForKey("i", 42);
        Wrapper.setFloatForKey("f", 1.5f);
        Wrapper.setStringForKey("s", "fish");
        assertTrue(Wrapper.getBooleanForKey("b"));
        assertEquals(42, Wrapper.getIntegerForKey("i"));
        assertEquals(1.5f, Wrapper.getFloatForKey("f"), 0);
        assertEquals("fish", Wrapper.getStringForKey("s"));
        // Missing keys return the given default, or 0 for integers, an empty string for strings,
        // and null when null is passed as the default.
        assertTrue(Wrapper.getBooleanForKey("nob", true));
        assertEquals(7, Wrapper.getIntegerForKey("noi", 7));
        assertEquals(0, Wrapper.getIntegerForKey("noi"));
        assertEquals("", Wrapper.getStringForKey("nos"));
        assertNull(Wrapper.getStringForKey("nos", null));
        Wrapper.setStringForKeyAsync("a", "later");
        // The async save is only visible after background work, so the value is polled.
        waitFor("the async save", () -> "later".equals(Wrapper.getStringForKey("a")));
        assertEquals(1, Wrapper.getVersionCode());
        assertEquals("1.0", Wrapper.getVersionName());
    }

    @Test
    public void withoutActivityDefaultsAndDrops() {
        // With no activity, setters drop their values and getters fall back to defaults, version
        // code 0, version name null and no network. The real activity, surface view and publisher
        // id are restored in finally.
        Wrapper.initialized(null, null, "");
        try {
            Wrapper.setIntegerForKey("i", 9);
            Wrapper.setStringForKey("s", "x");
            assertEquals(3, Wrapper.getIntegerForKey("i", 3));
            assertEquals("d", Wrapper.getStringForKey("s", "d"));
            assertEquals(0, Wrapper.getVersionCode());
            assertNull(Wrapper.getVersionName());
            assertFalse(Wrapper.networkAvailable());
        } finally {
            Wrapper.initialized(activity, activity.findViewById(R.id.game_gl_surfaceview), PUBLISHER_ID);
        }
        // Still missing after the restore, which shows the writes were dropped, not deferred.
        assertEquals(0, Wrapper.getIntegerForKey("i"));
        assertEquals("", Wrapper.getStringForKey("s"));
    }

    private String freshUid() {
        // Clears the cached id so getUid works it out again from the current phone, serial and
        // preferences.
        ReflectionHelpers.setStaticField(Wrapper.class, "mDeviceId", null);
        return Wrapper.getUid(activity);
    }

    @Test
    public void uidFallsBackFromPhoneToSerialToEmulator() {
        ShadowTelephonyManager phone = shadowOf(activity.getSystemService(TelephonyManager.class));
        String serial = Build.SERIAL;
        try {
            phone.setDeviceId("AB12CD");
            // A phone id is used first, lowercased.
            assertEquals("ab12cd", freshUid());
            // An all-zero phone id is passed over for Build.SERIAL, also lowercased.
            phone.setDeviceId("000000000000000");
            ReflectionHelpers.setStaticField(Build.class, "SERIAL", "SER99");
            assertEquals("ser99", freshUid());
            ReflectionHelpers.setStaticField(Build.class, "SERIAL", serial);
            // With the default serial restored, the id falls back to a generated emulator id saved
            // in tjcPrefrences. Later calls reuse the saved id, even when the phone-state
            // permission is denied.
            String emu = freshUid();
            assertTrue(emu, emu.matches("emulator[0-9a-t]{32}"));
            assertEquals(emu, activity.getSharedPreferences("tjcPrefrences", 0).getString("emulatorDeviceId", null));
            assertEquals(emu, freshUid());
            phone.setReadPhoneStatePermission(false);
            assertEquals(emu, freshUid());
        } finally {
            phone.setReadPhoneStatePermission(true);
            phone.setDeviceId(null);
            ReflectionHelpers.setStaticField(Build.class, "SERIAL", serial);
            ReflectionHelpers.setStaticField(Wrapper.class, "mDeviceId", null);
        }
    }

    @Test
    public void macNetworkAndLogSwitch() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("aa:bb:cc:dd:ee:ff");
        shadowOf(activity.getSystemService(WifiManager.class)).setConnectionInfo(info);
        assertEquals("aa:bb:cc:dd:ee:ff", Wrapper.getLocalMacAddress(activity));
        // A null context yields null instead of failing.
        assertNull(Wrapper.getLocalMacAddress(null));

        assertTrue(Wrapper.networkAvailable());
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(Wrapper.networkAvailable());

        boolean was = Wrapper.getOutputLogEnable();
        try {
            Wrapper.setOutputLogEnable(false);
            Wrapper.LogD("LogSwitch", "off");
            Wrapper.setOutputLogEnable(true);
            Wrapper.LogD("LogSwitch", "on");
            // Only the line logged while the switch was on reaches the log. The previous switch
            // value is restored in finally.
            assertEquals(List.of("on"), ShadowLog.getLogsForTag("LogSwitch").stream().map(l -> l.msg).toList());
        } finally {
            Wrapper.setOutputLogEnable(was);
        }
    }

    @Test
    public void displaySizeAndTablet() {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        assertEquals(dm.widthPixels, DisplayWrapper.getWidth());
        assertEquals(dm.heightPixels, DisplayWrapper.getHeight());
        // Panel size is the diagonal in inches: for example 480/160 = 3 and 640/160 = 4 give 5.0.
        assertEquals(Math.hypot(dm.widthPixels / dm.xdpi, dm.heightPixels / dm.ydpi),
                DisplayWrapper.getPanelSizeInInch(), 1e-4);
        // isTablet follows the engine's tablet flag, which is reset in finally so other tests see
        // a phone.
        Cocos2dxActivity.engineTablet = true;
        try {
            assertTrue(DisplayWrapper.isTablet());
        } finally {
            Cocos2dxActivity.engineTablet = false;
        }
        assertFalse(DisplayWrapper.isTablet());
    }

    /**
     * Runs posted UI work and returns the item texts of the latest dialog.
     */
    private static List<String> gameCenterDialog() {
        idle();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        List<String> items = new ArrayList<>();
        for (CharSequence item : shadowOf(dlg).getItems()) {
            items.add(item.toString());
        }
        return items;
    }

    @Test
    public void gameCenterShowsWhatTheEngineReported() {
        GameCenterWrapper.showGameCenterEntrance(true);
        GameCenterWrapper.reportScore(4200, "weekly");
        GameCenterWrapper.reportScore(9100, "weekly");
        GameCenterWrapper.reportScore(300, "daily");
        GameCenterWrapper.submitAchievement("first_shark", 100.0);
        GameCenterWrapper.showLeaderboard("weekly");
        // Only the named board's scores are listed, highest first, so the daily 300 is left out.
        assertEquals(List.of("9100", "4200"), gameCenterDialog());
        GameCenterWrapper.showAchievements();
        assertEquals(List.of("first_shark: 100.0%"), gameCenterDialog());
        GameCenterWrapper.showLeaderboard("monthly");
        // A board with no reported scores gives an empty list.
        assertEquals(List.of(), gameCenterDialog());

        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        // With no adapter, showAchievements opens no dialog, so the latest dialog is still the
        // earlier one.
        GameCenterWrapper.setAdapter(null);
        GameCenterWrapper.showAchievements();
        idle();
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
    }
}
