/*
 * Runs the in-app update flow. onCheckVersionResponse compares the running version name with
 * AutoUpdater.newVersionName and, through Wrapper's UI handler, offers a dialog that starts the
 * APK download: through AutoUpdater.downloadApk below SDK 9, or through the system DownloadManager
 * from SDK 9 up. The static filePath and downloadId carry state between that dialog, the
 * broadcasts handled in onReceive, cancelDownload and the install step, so every instance sees the
 * same values. When a download completes, onReceive can re-enter onDownloadApkResponse to show an
 * install prompt, and it also posts a system notification whose tap opens the package installer.
 * doInstallAction removes that notification before installing.
 */
package org.cocos2dx.FishGame;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import java.io.File;

import org.cocos2dx.lib.AutoUpdater;
import org.cocos2dx.lib.DataStat;
import org.cocos2dx.lib.Wrapper;

/**
 * Serves as the AutoUpdater callback and as the receiver for DownloadManager broadcasts, with all
 * shared state held in static fields.
 */
public class FishingJoyAutoUpdateNotifier extends BroadcastReceiver implements AutoUpdater.AutoUpdateNotifier {

    /**
     * Used both for the pre-SDK-9 path on external storage and for the DownloadManager destination
     * under the public Downloads directory.
     */
    private static final String kDownloadApkName = "FishingJoy.apk";
    /**
     * onReceive posts the install notification under this id and doInstallAction cancels it under
     * the same id, so the two must stay equal.
     */
    private static final int kInstallNotificationId = 31415926;

    /**
     * Path of the downloaded APK, read when the user accepts the install. It is set when a
     * download starts and is overwritten in onReceive from the cursor's local URI. It stays null
     * until one of those runs in this process.
     */
    private static String filePath = null;
    /**
     * DownloadManager id of the pending download, with 0 meaning none. enqueue sets it, and a
     * successful download or cancelDownload clears it. onReceive uses it as the fallback id when a
     * broadcast has no EXTRA_DOWNLOAD_ID.
     */
    private static long downloadId = 0;

    private static void LogD(String msg) {
        Wrapper.LogD("FishingJoyAutoUpdateNotifier", msg);
    }

    /**
     * Removes the pending download and resets the id, so a second call does nothing. Below SDK 9
     * there is no DownloadManager and nothing happens. While an id is set, Wrapper.getActivity()
     * must return an activity.
     */
    public static void cancelDownload() {
        if (android.os.Build.VERSION.SDK_INT >= 9 && downloadId != 0) {
            DownloadManager downloadManager = (DownloadManager) Wrapper.getActivity().getSystemService(
                Context.DOWNLOAD_SERVICE);
            downloadManager.remove(downloadId);
            downloadId = 0;
        }
    }

    public static void doInstallAction(Context context, String filePath) {
        LogD("doInstallAction, apkFilePath: " + filePath);

        LogD("cancelInstallNotification");
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(kInstallNotificationId);

        // The APK is installed from the static filePath, which the download start or onReceive
        // must already have set.
        AutoUpdater.installApkByActivity(context, FishingJoyAutoUpdateNotifier.filePath);
    }

    /**
     * Builds the version-check request URL through DataStat with the check-update operation code.
     */
    public static String getCheckVersionUrl() {
        String url = DataStat.genURLWithOP(DataStat.OP_CHECKUPDATE);
        LogD("getCheckVersionUrl: " + url);
        return url;
    }

    /**
     * Offers the update only if the UI handler and activity exist, the check returned kResponseOK,
     * a new version name arrived, both names parse as floats, and the new value is strictly
     * greater. In every other case it returns silently. Example: current "1.2" and new "1.3" give
     * 1.2f < 1.3f, so the dialog is posted. Equal names show nothing, and so does a name such as
     * "1.2.1", because parsing it throws.
     */
    @Override
    public void onCheckVersionResponse(int error) {
        LogD("onCheckVersionResponse: " + error);

        final Activity activity = Wrapper.getActivity();
        Handler handler = Wrapper.getUIHandler();
        if (handler == null || activity == null || error != kResponseOK || AutoUpdater.newVersionName == null) {
            return;
        }

        float newVer = 0.0f;
        float curVer = 0.0f;
        // A null or non-numeric name from either source throws here, and the offer is dropped. The
        // zero defaults are never compared.
        try {
            curVer = Float.parseFloat(Wrapper.getVersionName());
            newVer = Float.parseFloat(AutoUpdater.newVersionName);
        } catch (Exception e) {
            return;
        }

        if (curVer >= newVer) {
            return;
        }

        // The dialog is built inside a Runnable posted to Wrapper's UI handler rather than
        // directly in this callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(Wrapper.getActivity());
                builder.setIcon(R.drawable.icon).setTitle(R.string.strNewVersionMessage).setPositiveButton(
                    R.string.strAlertDialogOK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            LogD("User clicked for downloadApk.");
                            // Without a download URL the click only writes a log line, and no
                            // toast appears.
                            if (AutoUpdater.newDownloadUrl == null) {
                                LogD("Can't get the AutoUpdater.newDownloadUrl");
                             } else {
                                // Download Update
                                do {
                                    // The do/while(false) body runs exactly once. Leaving it
                                    // normally, or through the break after a successful enqueue,
                                    // reaches the toast. The return statements in the
                                    // DownloadManager branch skip the toast. Below SDK 9 the APK
                                    // is written to the root of external storage.
                                    if (android.os.Build.VERSION.SDK_INT < 9) {
                                        File apkFile = new File(Environment.getExternalStorageDirectory(),
                                            kDownloadApkName);
                                        filePath = apkFile.getPath();
                                        AutoUpdater.downloadApk(apkFile);
                                    } else {
                                        try {
                                            File dir = Environment.getExternalStoragePublicDirectory(
                                                Environment.DIRECTORY_DOWNLOADS);
                                            // If the Downloads directory neither exists nor can be
                                            // created, the click ends without a download or a
                                            // toast.
                                            if (!dir.exists() && !dir.mkdir()) {
                                                LogD("Cann't create DIRECTORY_DOWNLOADS on external storage!!");
                                                return;
                                            }
                                            File apkFile = new File(dir, kDownloadApkName);
                                            // An APK left by an earlier download is deleted, so
                                            // the recorded path does not keep stale content.
                                            if (apkFile.exists()) {
                                                apkFile.delete();
                                            }
                                            // Recorded before enqueue. onReceive later replaces it
                                            // with the local URI that DownloadManager reports.
                                            filePath = apkFile.getPath();

                                            LogD("downloadApk by DownloadManager from:" + AutoUpdater.newDownloadUrl + " to:"
                                                + apkFile.getPath());

                                            DownloadManager downloadManager = (DownloadManager) activity
                                                .getSystemService(Context.DOWNLOAD_SERVICE);
                                            // The download may use mobile or Wi-Fi but not
                                            // roaming. Its destination repeats the Downloads
                                            // directory and kDownloadApkName, so it matches
                                            // filePath above.
                                            DownloadManager.Request request = new DownloadManager.Request(
                                                Uri.parse(AutoUpdater.newDownloadUrl)).setAllowedNetworkTypes(
                                                        DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI)
                                                    .setAllowedOverRoaming(false).setTitle(
                                                        Wrapper.getActivity().getString(R.string.strDMDownloadloadMessage))
                                                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                                                        kDownloadApkName);

                                            // The id is kept so that cancelDownload can remove
                                            // this download and onReceive can query it when a
                                            // broadcast lacks the id extra.
                                            FishingJoyAutoUpdateNotifier.downloadId = downloadManager.enqueue(request);
                                            break;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            return;
                                        }
                                    }
                                } while (false);
                                
                                // Reached after the pre-SDK-9 download starts or after a
                                // successful enqueue.
                                Toast.makeText(Wrapper.getActivity(), R.string.strPostDownloadMessage, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }).setNegativeButton(R.string.strAlertDialogCancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        LogD("User clicked for cancel downloadApk.");
                    }
                }).create().show();
            }
        });
    }

    /**
     * Posts one of two dialogs on the UI handler. Any code other than kResponseOK shows a failure
     * dialog with the raw code; for example, error 3 shows "return error code:3". Success shows an
     * install prompt whose OK button calls doInstallAction. Without a handler or activity nothing
     * is shown, which is why onReceive calls this only while an activity exists.
     */
    @Override
    public void onDownloadApkResponse(int error) {
        LogD("onDownloadApkResponse: " + error);

        final Activity activity = Wrapper.getActivity();
        Handler handler = Wrapper.getUIHandler();
        if (handler == null || activity == null) {
            return;
        }

        Runnable runnable;
        if (error != kResponseOK) {
            // Declared final so the anonymous Runnable can capture it.
            final String errorInfo = "return error code:" + error;
            runnable = new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Wrapper.getActivity());
                    builder.setIcon(R.drawable.icon).setTitle(R.string.strUpdateFailedMessage).setMessage(errorInfo)
                        .setPositiveButton(R.string.strAlertDialogConfirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Nothing
                            }
                        }).create().show();
                }
            };
        } else {
            runnable = new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Wrapper.getActivity());
                    builder.setIcon(R.drawable.icon).setTitle(R.string.strPreInstallMessage).setPositiveButton(
                        R.string.strAlertDialogOK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                LogD("User clicked for install new version apk.");
                                // filePath is read only at click time, so it picks up the path
                                // onReceive stores after this dialog was posted.
                                doInstallAction(Wrapper.getActivity(), FishingJoyAutoUpdateNotifier.filePath);
                            }
                        }).setNegativeButton(R.string.strAlertDialogCancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            LogD("User clicked for cancel installition of new version apk.");
                        }
                    }).create().show();
                }
            };
        }
        handler.post(runnable);
    }

    /**
     * Acts only on download-complete and notification-clicked broadcasts. From SDK 9 it matches
     * the DownloadManager constants, and below that the literal action names. Any other action is
     * only logged.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogD("DownloadReceiver.onReceive: " + action);
        boolean completeAction = android.os.Build.VERSION.SDK_INT >= 9 ? DownloadManager.ACTION_DOWNLOAD_COMPLETE
            .equals(action) : "android.intent.action.DOWNLOAD_COMPLETE".equals(action);
        boolean clickAction = android.os.Build.VERSION.SDK_INT >= 9 ? DownloadManager.ACTION_NOTIFICATION_CLICKED
            .equals(action) : "android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED".equals(action);
        if (completeAction || clickAction) {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // the broadcast names the download: the static id is lost when the process was restarted
            DownloadManager.Query query = new DownloadManager.Query().setFilterById(
                intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId));
            // A null or empty cursor means DownloadManager has no row for the id, for example
            // after cancelDownload removed it. Only a log line follows.
            Cursor cursor = downloadManager.query(query);

            if (cursor != null && cursor.getCount() > 0) {
                // A tap on the system download notification cancels the download instead of
                // opening it.
                if (clickAction) {
                    LogD("DownloadManager.ACTION_NOTIFICATION_CLICKED, do cancel download.");
                    cancelDownload();
                } else {
                    // Output cursors
                    cursor.moveToFirst();
                    LogD("Column_id : " + cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
                    LogD("Column_bytes_downloaded so far : "
                        + cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)));
                    LogD("Column last modified timestamp : "
                        + cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP)));
                    LogD("Column local uri : " + cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
                    // Only the first row is read, since a single-id filter yields at most one.
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    LogD("Column status : " + status);
                    LogD("Column reason : " + cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON)));

                    switch (status) {
                    case DownloadManager.STATUS_PAUSED:
                        LogD("Download paused");
                        break;
                    case DownloadManager.STATUS_PENDING:
                        LogD("Download pending");
                        break;
                    case DownloadManager.STATUS_RUNNING:
                        LogD("Download in progress!");
                        break;
                    case DownloadManager.STATUS_SUCCESSFUL:
                        LogD("Download successful!");
                        // Clearing the id on success keeps a later cancelDownload, such as the one
                        // on process termination, from removing the finished download.
                        downloadId = 0;
                        if (Wrapper.getActivity() != null) {
                            // This app is running when this receiver receive message
                            onDownloadApkResponse(kResponseOK);
                        }
                        // Also post an install notification for the downloaded apk
                        LogD("receive response when app not running!");
                        // Runs whether or not an activity exists, so a successful download always
                        // also gets an install notification when the file is found.
                        try {
                            filePath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            if (filePath.startsWith("file://")) {
                                filePath = filePath.substring("file://".length());
                            }
                            LogD("pause new apk file path from Cursor:" + filePath);

                            File file = new File(filePath);
                            // The notification is posted only if the file exists at the stripped
                            // path. Its intent opens the file with the APK MIME type, so the
                            // package installer handles it.
                            if (file.exists()) {
                                LogD("Create pendingIndent");
                                Intent installIntent = new Intent();
                                // NEW_TASK is required because the activity is started from a
                                // receiver context rather than an activity.
                                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                installIntent.setAction(Intent.ACTION_VIEW);
                                installIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                                PendingIntent pi = PendingIntent.getActivity(context, 0, installIntent, 0);

                                String strName = context.getResources().getString(R.string.app_name);
                                String strTitle = context.getResources().getString(R.string.strPreInstallMessage);
                                LogD("Create Notification:" + strName + " text:" + strTitle);
                                // Auto-cancel removes the notification when it is tapped.
                                // doInstallAction cancels it by the same id when the user installs
                                // from the dialog instead.
                                Notification notification = new Notification(R.drawable.icon, strTitle, System.currentTimeMillis());
                                notification.defaults |= Notification.DEFAULT_SOUND;
                                notification.defaults |= Notification.DEFAULT_VIBRATE;
                                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                                notification.setLatestEventInfo(context, strName, strTitle, pi);
                                LogD("Push notification");
                                NotificationManager nm = (NotificationManager) context
                                    .getSystemService(Context.NOTIFICATION_SERVICE);
                                nm.notify(kInstallNotificationId, notification);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    // A failed download is only logged, and the user sees no dialog.
                    case DownloadManager.STATUS_FAILED:
                        LogD("Download failed");
                        break;
                    default:
                        LogD("Unknown status id: " + status);
                        break;
                    }
                }
            } else {
                LogD("DownloadReceiver.onReceive cann't find download query");
            }
            // The cursor is closed on both the found and the not-found paths.
            if (cursor != null) {
                cursor.close();
            }
        } else {
            LogD("DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action) = "
                + DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action));
            LogD("DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action) = "
                + DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action));
        }
    }
}
