/*
 * Drives the update flow through AutoUpdater and its notifier, from version check to download to
 * install. It also drives the redeem flow through RedeemWrapper against RedeemServer. The helpers
 * wait for a dialog by its title, click a button and then run the looper, and redeem a code while
 * checking the engine call and the latest toast.
 */
package org.cocos2dx.FishGame;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.cocos2dx.lib.AutoUpdater;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.ServersTest;
import org.cocos2dx.servers.RedeemServer;
import org.cocos2dx.servers.StatServer;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class UpdateAndRedeemTest extends GameCase {
    /**
     * The engine call that every refused redeem ends in.
     */
    private static final String FAILED = "RedeemWrapper.nativeRedeemFailed()";

    private DownloadManager downloads() {
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // the stand-in numbers downloads from 0, which the game takes for none: queue another app's first
        if (shadowOf(manager).getRequestCount() == 0) {
            manager.enqueue(new DownloadManager.Request(Uri.parse("http://stat.example/other.apk")));
        }
        // After this, the game's own download is request 1, the id the tests look up.
        return manager;
    }

    private AlertDialog dialog(int title) {
        String text = activity.getString(title);
        waitFor(text, () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // Matching the title tells the wanted dialog apart from one an earlier step left as
            // the latest.
            return d != null && d.isShowing() && text.equals(String.valueOf(shadowOf(d).getTitle()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling lets the handlers the click posted run before the next assertion.
        idle();
    }

    private NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void newVersionIsDownloadedAndInstalled() throws Exception {
        ServersTest.settle("org.cocos2dx.lib.AutoUpdater$");
        // Publishes version 2.0 with a one-byte package for the check below to find.
        StatServer.addRelease(PUBLISHER_ID, "2.0", new byte[] {1});
        DownloadManager manager = downloads();
        AutoUpdater.checkVersion(FishingJoyAutoUpdateNotifier.getCheckVersionUrl());
        click(dialog(R.string.strNewVersionMessage), AlertDialog.BUTTON_POSITIVE);
        DownloadManager.Request request = shadowOf(manager).getRequest(1);
        assertEquals(AutoUpdater.newDownloadUrl, shadowOf(request).getUri().toString());
        assertEquals(activity.getString(R.string.strPostDownloadMessage), ShadowToast.getTextOfLatestToast());

        // The download is marked finished and its file written, because the install step uses that
        // path.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        File apk = new File(shadowOf(request).getDestination().getPath());
        Files.write(apk.toPath(), new byte[] {1});
        // a restarted process has lost the download's id: the broadcast carries it
        ReflectionHelpers.setStaticField(FishingJoyAutoUpdateNotifier.class, "downloadId", 0L);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        AlertDialog install = dialog(R.string.strPreInstallMessage);
        // While the install question is open, a notification with id 31415926 stays posted;
        // installing removes it.
        assertNotNull(shadowOf(notifications()).getNotification(31415926));
        click(install, AlertDialog.BUTTON_POSITIVE);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // Installation goes through an ACTION_VIEW intent with the package-archive MIME type on
        // the downloaded file.
        assertEquals("application/vnd.android.package-archive", started.getType());
        assertEquals(apk.getPath(), started.getData().getPath());
        assertNull(shadowOf(notifications()).getNotification(31415926));
    }

    @Test
    public void updateDialogsFollowTheAnswers() {
        ServersTest.settle("org.cocos2dx.lib.AutoUpdater$");
        FishingJoyAutoUpdateNotifier notifier = activity.mUpdateNotifier;
        AutoUpdater.newVersionName = "1.0";
        // Neither a zero response naming version 1.0 nor a response of 1 naming 2.0 may open a
        // dialog.
        notifier.onCheckVersionResponse(0);
        AutoUpdater.newVersionName = "2.0";
        notifier.onCheckVersionResponse(1);
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        notifier.onDownloadApkResponse(5);
        // A failed download shows its code in the message, here 5.
        assertEquals("return error code:5", shadowOf(dialog(R.string.strUpdateFailedMessage)).getMessage().toString());

        DownloadManager manager = downloads();
        // Set directly because no server check runs in this test.
        AutoUpdater.newDownloadUrl = "http://stat.example/apk/" + PUBLISHER_ID + "/2.0.apk";
        notifier.onCheckVersionResponse(0);
        click(dialog(R.string.strNewVersionMessage), AlertDialog.BUTTON_POSITIVE);
        assertNotNull(shadowOf(manager).getRequest(1));
        FishingJoyWrapper.queryExitGame();
        // Exiting the game removes the unfinished update download but leaves the other app's
        // request.
        assertNull(shadowOf(manager).getRequest(1));
        assertEquals(1, shadowOf(manager).getRequestCount());
    }

    private SharedPreferences codes() {
        return activity.getSharedPreferences("RedeemCode", 0);
    }

    private void redeem(String code, String call, String tip) {
        // Cleared first so that an earlier redeem's call cannot satisfy the wait.
        Cocos2dxActivity.engineCalls.clear();
        RedeemWrapper.redeemWithCode(code);
        waitFor(call, () -> engineGot(call));
        assertEquals(tip, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void redeemDialogGivesTheCoins() {
        RedeemServer.addCode("FISH500", 500);
        RedeemWrapper.showRedeemView();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("FISH500");
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        waitFor("the coins", () -> engineGot("RedeemWrapper.nativeRedeemSuccess(500)") && RedeemServer.isSpent("FISH500"));
        assertEquals(activity.getString(R.string.strRedeemSuccessFmt, 500), ShadowToast.getTextOfLatestToast());
        // The code's entry in the RedeemCode preferences reads 3 after a success.
        assertEquals(3, codes().getInt("FISH500", 0));
    }

    @Test
    public void redeemRefusesUsedUnknownAndEmptyCodes() {
        RedeemServer.addCode("A", 100);
        redeem("A", "RedeemWrapper.nativeRedeemSuccess(100)", activity.getString(R.string.strRedeemSuccessFmt, 100));
        // The server may record the code as spent after the engine hears of the success, so this
        // is awaited separately.
        waitFor("the code spent", () -> RedeemServer.isSpent("A"));
        redeem("A", FAILED, activity.getString(R.string.strCodeUsed));
        codes().edit().clear().commit();
        // With the local record cleared, the server alone still refuses the used code, and the
        // local entry is written back as 3.
        redeem("A", FAILED, activity.getString(R.string.strCodeUsed));
        assertEquals(3, codes().getInt("A", 0));
        redeem("B", FAILED, activity.getString(R.string.strRedeemFailed));

        Cocos2dxActivity.engineCalls.clear();
        RedeemWrapper.redeemWithCode("");
        // An empty code fails after only an idle, with no server round trip awaited.
        idle();
        assertTrue(engineGot(FAILED));
        Cocos2dxActivity.engineCalls.clear();
        RedeemWrapper.showRedeemView();
        idle();
        // Cancelling the redeem dialog is also reported to the engine as a failure.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(engineGot(FAILED));
    }
}
