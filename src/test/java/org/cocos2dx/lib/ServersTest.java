/*
 * Exercises the server-facing code against the test servers: the ad switching config, AutoUpdater
 * version checks and APK downloads, DataStat install, update and session reports, and the
 * PBConnectCore calls. Much of this runs on background threads, so tests wait with settle for a
 * class's threads to end, or with waitFor on a server record or callback. AutoUpdater result codes
 * are collected by one recording notifier into thread-safe lists, and each check reads only the
 * entry added by its own call. Notifiers and the ads config are put back to their defaults in
 * finally blocks.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.*;

import android.content.SharedPreferences;

import com.jalvatia.PBConnectCore;
import com.jalvatia.PBRegister;
import com.jalvatia.PBURLConnection;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cocos2dx.FishGame.FishingJoyAutoUpdateNotifier;
import org.cocos2dx.FishGame.GameCase;
import org.cocos2dx.servers.AdNetworkServer;
import org.cocos2dx.servers.AdsSwitchingServer;
import org.cocos2dx.servers.StatServer;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystem;

public class ServersTest extends GameCase {
    /**
     * Download URL the stat server is expected to return for version 2.0 of this publisher.
     */
    private static final String RELEASE = "http://stat.example/apk/" + PUBLISHER_ID + "/2.0.apk";
    /**
     * Copy-on-write lists because the notifier is called from updater threads while the test
     * thread reads.
     */
    private final List<Integer> checks = new CopyOnWriteArrayList<>();
    private final List<Integer> downloads = new CopyOnWriteArrayList<>();
    private final AutoUpdater.AutoUpdateNotifier recorder = new AutoUpdater.AutoUpdateNotifier() {
        public void onCheckVersionResponse(int code) {
            checks.add(code);
        }

        public void onDownloadApkResponse(int code) {
            downloads.add(code);
        }
    };

    /** Waits until no thread of the class (e.g. "org.cocos2dx.lib.DataStat$") is running. */
    public static void settle(String cls) {
        // Matches on the runtime class name of each thread, so only Thread subclasses declared
        // inside the named class are seen. A plain Thread running one of that class's runnables is
        // not detected.
        waitFor(cls, () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().startsWith(cls)));
    }

    private SharedPreferences prefs(String name) {
        return activity.getSharedPreferences(name, 0);
    }

    private static long reports(String op) {
        // Counts the stat server's received reports whose op field equals op.
        return StatServer.reports().stream().filter(r -> op.equals(r.get("op"))).count();
    }

    @Test
    public void switchingConfigIsSavedAndHandedToTheEngine() {
        AdsSwitchingServer.setConfig(APP_ID, true, 60, 20);
        try {
            AdsController.getServerData();
            waitFor("the config", () -> engineGot("AdsController.nativeSetAdsConfig(60,20)"));
            SharedPreferences ads = prefs("AdsConfig");
            // The answer is both saved in the AdsConfig preferences and passed to the engine as
            // interval and duration.
            assertTrue(ads.getBoolean("AdMob", false));
            assertEquals(60, ads.getInt("Impress-Interval", 0));
            assertEquals(20, ads.getInt("Impress-Duration", 0));
        } finally {
            AdsController.serverData("{\"other-sdks\":{\"AdMob\":0},\"JalvaTia\":{\"Impress-Interval\":75,\"Impress-Duration\":15}}");
        }
    }

    @Test
    public void malformedSwitchingAnswerChangesNothing() {
        String notFound = AdsController.connectToURL("http://switching.ads.example/v1/?appid=nobody&ver=1.0");
        assertEquals("Not Found", notFound);
        try {
            // Each is rejected: the not-found body, an empty string, null, and JSON whose JalvaTia
            // part lacks the interval and duration.
            for (String bad : new String[] {notFound, "", null, "{\"other-sdks\":{\"AdMob\":1},\"JalvaTia\":{}}"}) {
                assertFalse(bad, AdsController.serverData(bad));
            }
            SharedPreferences ads = prefs("AdsConfig");
            // Default true here means the stored flag must exist and be false, so the earlier
            // settings survived.
            assertFalse(ads.getBoolean("AdMob", true));
            assertEquals(75, ads.getInt("Impress-Interval", 0));
            assertEquals(15, ads.getInt("Impress-Duration", 0));
            assertTrue(Cocos2dxActivity.engineCalls.isEmpty());
        } finally {
            AdsController.serverData("{\"other-sdks\":{\"AdMob\":0},\"JalvaTia\":{\"Impress-Interval\":75,\"Impress-Duration\":15}}");
        }
    }

    private void check(String url, int code) {
        // Remembers the list size so that only the entry added by this call is compared, not
        // leftovers from earlier checks.
        int n = checks.size();
        AutoUpdater.checkVersion(url);
        waitFor("check code " + code, () -> checks.size() > n);
        assertEquals(code, (int) checks.get(n));
    }

    private void download(File file, int code) {
        int n = downloads.size();
        AutoUpdater.downloadApk(file);
        waitFor("download code " + code, () -> downloads.size() > n);
        assertEquals(code, (int) downloads.get(n));
    }

    @Test
    public void checkVersionAnswersEachResultCode() {
        // Waits for updater threads from earlier tests so that they cannot add stray results.
        settle("org.cocos2dx.lib.AutoUpdater$");
        StatServer.addRelease(PUBLISHER_ID, "2.0", new byte[] {7});
        String url = FishingJoyAutoUpdateNotifier.getCheckVersionUrl();
        try {
            AutoUpdater.setNotifier(recorder, PUBLISHER_ID);
            check(url, 0);
            assertEquals("2.0", AutoUpdater.newVersionName);
            assertEquals(RELEASE, AutoUpdater.newDownloadUrl);
            // Code 1 when no server answers, and code 2 when a server answers but not with a
            // version reply.
            check("http://nowhere.invalid/", 1);
            check(DataStat.genURLWithOP("install"), 2);
            AutoUpdater.setNotifier(recorder, "another");
            // Code 3 when the notifier's publisher has no release.
            check(url, 3);
        } finally {
            AutoUpdater.setNotifier(new FishingJoyAutoUpdateNotifier(), PUBLISHER_ID);
        }
    }

    @Test
    public void downloadApkWritesTheRelease() throws Exception {
        settle("org.cocos2dx.lib.AutoUpdater$");
        byte[] apk = new byte[3000];
        // A non-zero last byte means a cut-off write fails the byte comparison.
        apk[2999] = 9;
        StatServer.addRelease(PUBLISHER_ID, "2.0", apk);
        File file = new File(activity.getCacheDir(), "new.apk");
        try {
            AutoUpdater.setNotifier(recorder, PUBLISHER_ID);
            AutoUpdater.newDownloadUrl = RELEASE;
            download(file, 0);
            assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
            // Code 4 when the target directory does not exist, and code 1 below when the release
            // version is unknown to the server.
            download(new File(activity.getCacheDir(), "none/new.apk"), 4);
            AutoUpdater.newDownloadUrl = "http://stat.example/apk/" + PUBLISHER_ID + "/9.0.apk";
            download(file, 1);
        } finally {
            AutoUpdater.setNotifier(new FishingJoyAutoUpdateNotifier(), PUBLISHER_ID);
        }
    }

    private void startAgain() {
        // Marks the game as started and initializes again, which starts DataStat's start-up
        // reports. settle waits until their threads finish.
        Wrapper.mIsStartGame = true;
        Wrapper.initialized(activity, Wrapper.getCocos2dxGLSurfaceView(), PUBLISHER_ID);
        settle("org.cocos2dx.lib.DataStat$");
    }

    @Test
    public void installIsReportedUntilTheServerTakesIt() {
        settle("org.cocos2dx.lib.DataStat$");
        StatServer.reset();
        SharedPreferences stat = prefs("StatPreference");
        stat.edit().clear().commit();
        StatServer.setAccepting(false);
        startAgain();
        assertEquals(0, reports("install"));
        // While the server refuses, no install is counted and the new-user flag stays set, so the
        // next start retries.
        assertTrue(stat.getBoolean("isNewUser", true));
        StatServer.setAccepting(true);
        startAgain();
        assertEquals(1, reports("install"));
        assertFalse(stat.getBoolean("isNewUser", true));
        startAgain();
        // Once taken, the install is not reported again.
        assertEquals(1, reports("install"));
    }

    @Test
    public void updateIsReportedWhenTheVersionRises() {
        settle("org.cocos2dx.lib.DataStat$");
        SharedPreferences stat = prefs("StatPreference");
        // Stored version 0 is below the app's version code 1, which makes checkIsUpdated report.
        stat.edit().putInt("VersionCode", 0).commit();
        StatServer.setAccepting(false);
        DataStat.checkIsUpdated();
        settle("org.cocos2dx.lib.DataStat$");
        // A refused report leaves the stored version unchanged, so the update is retried.
        assertEquals(0, stat.getInt("VersionCode", -1));
        StatServer.setAccepting(true);
        DataStat.checkIsUpdated();
        waitFor("the update report", () -> reports("update") == 1 && stat.getInt("VersionCode", -1) == 1);
        DataStat.checkIsUpdated();
        settle("org.cocos2dx.lib.DataStat$");
        assertEquals(1, reports("update"));
    }

    @Test
    public void sessionsAreCountedPerDayAndUploaded() throws Exception {
        settle("org.cocos2dx.lib.DataStat$");
        SharedPreferences sessions = prefs("sessionsInfo");
        // Today's key is taken from Robolectric's clock, as DataStat sees it.
        String today = LocalDate.ofInstant(Instant.ofEpochMilli(ShadowSystem.currentTimeMillis()), ZoneId.systemDefault()).toString();
        // Each entry is start time, count and seconds joined by "&". Refreshing adds one to
        // today's count, 2 to 3.
        sessions.edit().clear().putString("2024-01-01", "09:00:00&1&60").putString(today, "10:00:00&2&30").commit();
        DataStat.refreshSessionData();
        assertEquals("10:00:00&3&30", sessions.getString(today, null));
        // More than a second passes, so statSessionData raises today's 30 seconds to between 31
        // and 39.
        Thread.sleep(1100);
        DataStat.statSessionData();
        assertTrue(sessions.getString(today, null).matches("10:00:00&3&3[1-9]"));
        DataStat.uploadSessionData();
        waitFor("the session report", () -> reports("session") == 1 && sessions.getAll().size() == 1);
        String data = StatServer.reports().stream().filter(r -> "session".equals(r.get("op"))).findFirst().get().get("data");
        // Each day is sent as ostime (date plus start time), stime (seconds) and snum (count). The
        // older day's "09:00:00&1&60" becomes stime 60, snum 1.
        assertTrue(data, data.contains("{\"ostime\":\"2024-01-01 09:00:00\",\"stime\":60,\"snum\":1}"));
        assertTrue(data, data.contains("{\"ostime\":\"" + today + " 10:00:00\",\"stime\":3"));
        // After upload only today's key remains, restarted at the current time with count 1 and 0
        // seconds.
        assertTrue(sessions.getString(today, "").matches("\\d\\d:\\d\\d:\\d\\d&1&0"));
    }

    @Test
    public void adNetworkConnectsAtStart() {
        waitFor("the connect", () -> AdNetworkServer.connects().stream().anyMatch(q -> APP_ID.equals(q.get("app_id"))));
    }

    @Test
    public void adNetworkCallsReachTheServer() {
        String user = PBConnectCore.getUserID();
        PBConnectCore.setUserID("u1");
        waitFor("the user id", () -> AdNetworkServer.userIds().contains("u1"));
        PBConnectCore.setUserID(user);
        // Setting the user id back is a second request, so the server holds exactly two ids.
        waitFor("the user id back", () -> AdNetworkServer.userIds().size() == 2);
        PBConnectCore.getInstance().actionComplete("action1");
        waitFor("the action", () -> AdNetworkServer.actions().contains("action1"));
        List<String> failures = new CopyOnWriteArrayList<>();
        new PBRegister().AddRegister("info", failures::add);
        waitFor("the register", () -> AdNetworkServer.registers().contains("info"));
        // An empty register fails through the callback with the message below, and the server
        // keeps only "info".
        new PBRegister().AddRegister("", failures::add);
        waitFor("the failed register", () -> !failures.isEmpty());
        assertEquals(List.of("server add faild."), failures);
        assertEquals(List.of("info"), AdNetworkServer.registers());
        Hashtable<String, String> params = new Hashtable<>(Map.of("k", "v"));
        assertEquals("ok", new PBURLConnection().connectToURLwithPOST(
                "http://www.jalvatia.org/click/connect?app_id=" + APP_ID, params, null));
    }
}
