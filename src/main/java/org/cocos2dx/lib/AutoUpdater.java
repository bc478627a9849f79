/*
 * Checks a remote server for a newer build of the app, downloads the APK and hands it to the
 * system package installer, reporting results through one static notifier. Every public entry
 * point first asks native code whether the feature is on and does nothing when it is off.
 * setNotifier must be called before checkVersion or downloadApk, because their worker threads call
 * the notifier directly. A successful checkVersion stores the download URL that downloadApk reads,
 * so the check must finish before a download starts. Results arrive on background threads, not on
 * the caller's thread.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoUpdater {
    private static final String AUC_PREFERENCE = "tjcPrefrences";
    private static final String DOWNLOAD_URL_KEY = "url";
    private static final String PREF_EMULATOR_DEVICE_ID = "emulatorDeviceId";
    private static final String PUBLISHER_NAME_KEY = "path";
    private static final String VERSION_NAME_KEY = "version_now";
    /**
     * Compared exactly with the server's "path" value during a version check, and replaced by
     * setNotifier.
     */
    public static String currentPublisherName = "999999";
    /**
     * Set only after a check whose publisher matches. Written on a worker thread and read from
     * other threads.
     */
    public static String newVersionName = null;
    public static String newDownloadUrl = null;
    private static AutoUpdateNotifier mNotifier = null;

    /**
     * Each callback receives one of these codes: 0 means success, positive values name a failure
     * stage, and -1 covers anything else.
     */
    public interface AutoUpdateNotifier {
        void onCheckVersionResponse(int code);

        void onDownloadApkResponse(int code);

        public static final int kResponseOK = 0;
        public static final int kConnectFail = 1;
        public static final int kFormatError = 2;
        public static final int kPublisherMissMatch = 3;
        public static final int kCreateFileFail = 4;
        public static final int kWriteFileFail = 5;
        public static final int kUnknownError = -1;
    }

    static void LogD(String msg) {
        Wrapper.LogD(AutoUpdater.class.getSimpleName(), msg);
    }

    private static native boolean nativeEnabled();

    /**
     * Wraps the native flag, logging when it is off so a silently skipped call can be traced.
     */
    public static boolean enabled() {
        boolean ret = nativeEnabled();
        if (!ret) {
            LogD("nativeEnabled return false!");
        }
        return ret;
    }

    /**
     * Stores both values for later checks. A later call replaces the notifier that running threads
     * will use.
     */
    public static void setNotifier(AutoUpdateNotifier notifier, String path) {
        mNotifier = notifier;
        currentPublisherName = path;
    }

    /**
     * Returns at once. The request, parsing and callback all happen on a new thread.
     */
    public static void checkVersion(final String strUrl) {
        if (!enabled()) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                String checkVersionResponse = HTTPMethod.get(strUrl);
                AutoUpdater.LogD("checkVersionResponse:" + checkVersionResponse);
                // A null body means the HTTP request itself failed, so it is reported as
                // kConnectFail rather than kFormatError.
                if (checkVersionResponse == null) {
                    AutoUpdater.mNotifier.onCheckVersionResponse(AutoUpdateNotifier.kConnectFail);
                    return;
                }
                try {
                    JSONObject json = new JSONObject(checkVersionResponse);
                    // getString throws if a key is missing, and that exception is reported as
                    // kFormatError.
                    String versionName = json.getString(VERSION_NAME_KEY);
                    String url = json.getString(DOWNLOAD_URL_KEY);
                    String publisherName = json.getString(PUBLISHER_NAME_KEY);
                    // If the server reports "path":"abc" while currentPublisherName is "xyz", the
                    // result is kPublisherMissMatch and the stored version and URL keep their
                    // previous values.
                    if (publisherName.compareTo(AutoUpdater.currentPublisherName) != 0) {
                        AutoUpdater.mNotifier.onCheckVersionResponse(AutoUpdateNotifier.kPublisherMissMatch);
                        return;
                    }
                    AutoUpdater.newVersionName = versionName;
                    AutoUpdater.newDownloadUrl = url;
                    AutoUpdater.mNotifier.onCheckVersionResponse(AutoUpdateNotifier.kResponseOK);
                } catch (JSONException e) {
                    AutoUpdater.mNotifier.onCheckVersionResponse(AutoUpdateNotifier.kFormatError);
                }
            }
        }.start();
    }

    /**
     * Runs the GET on the caller's thread and discards the response.
     */
    public static void postInformation(final String strUrl) {
        if (enabled()) {
            HTTPMethod.get(strUrl);
        }
    }

    /**
     * Does nothing, and never calls the notifier, when no successful check has stored a URL.
     */
    public static void downloadApk(final File file) {
        if (enabled() && newDownloadUrl != null) {
            // The thread uses this copy, so a check that finishes while a download is running does
            // not change the URL being fetched.
            final String strUrl = newDownloadUrl;
            LogD("downloadApk by http from:" + newDownloadUrl + " to:" + file.getPath());
            new Thread() {
                @Override
                public void run() {
                    // progress marker, used to map a failure to a result code
                    int state = 0;
                    HttpURLConnection conn = null;
                    FileOutputStream fos = null;
                    try {
                        try {
                            URL url = new URL(strUrl);
                            state = 1;
                            conn = (HttpURLConnection) url.openConnection();
                            conn.connect();
                            // A status of 400 or above is reported as kConnectFail, and no file is
                            // created.
                            if (conn.getResponseCode() >= 400) {
                                AutoUpdater.LogD("连接超时(" + strUrl + ")");
                                AutoUpdater.mNotifier.onDownloadApkResponse(AutoUpdateNotifier.kConnectFail);
                            } else {
                                // state records the last step reached: 0 is URL parsing, 1 is
                                // connecting, 2 is opening the stream, 3 is creating the file and
                                // 4 is copying.
                                state = 2;
                                InputStream is = conn.getInputStream();
                                if (is != null) {
                                    state = 3;
                                    fos = new FileOutputStream(file);
                                    byte[] buf = new byte[1024];
                                    state = 4;
                                    int totalLen = 0;
                                    // Copies the body in 1024-byte chunks until read returns -1. A
                                    // 2500-byte body logs running totals of 1024, 2048 and 2500.
                                    while (true) {
                                        int len = is.read(buf);
                                        if (len <= 0) {
                                            break;
                                        }
                                        fos.write(buf, 0, len);
                                        totalLen += len;
                                        AutoUpdater.LogD("download data Bytes:" + totalLen);
                                    }
                                    AutoUpdater.LogD("downlaod complete!");
                                    // The file is closed before the success callback, so it is
                                    // complete on disk when the notifier runs.
                                    fos.close();
                                    is.close();
                                    AutoUpdater.mNotifier.onDownloadApkResponse(AutoUpdateNotifier.kResponseOK);
                                } else {
                                    AutoUpdater.LogD("conn.getInputStream 失败");
                                    AutoUpdater.mNotifier.onDownloadApkResponse(AutoUpdateNotifier.kUnknownError);
                                }
                            }
                        } catch (Exception e) {
                            AutoUpdater.LogD("Step:" + state);
                            // An exception from new FileOutputStream leaves state at 3, giving
                            // kCreateFileFail. A read or write error leaves it at 4, giving
                            // kWriteFileFail. A bad URL or a failed connect gives kUnknownError.
                            switch (state) {
                                case 3:
                                    AutoUpdater.mNotifier.onDownloadApkResponse(AutoUpdateNotifier.kCreateFileFail);
                                    break;
                                case 4:
                                    AutoUpdater.mNotifier.onDownloadApkResponse(AutoUpdateNotifier.kWriteFileFail);
                                    break;
                                default:
                                    AutoUpdater.mNotifier.onDownloadApkResponse(AutoUpdateNotifier.kUnknownError);
                                    break;
                            }
                        }
                    } finally {
                        // Runs on every path. After a success the stream is already closed, and
                        // any exception from the second close is ignored.
                        if (conn != null) {
                            conn.disconnect();
                        }
                        try {
                            if (fos != null) {
                                fos.close();
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Returns null until a check with a matching publisher has succeeded.
     */
    public static String getVersionName() {
        return newVersionName;
    }

    /**
     * Does nothing if the file does not exist. FLAG_ACTIVITY_NEW_TASK lets a Context that is not
     * an Activity start the installer, and a failure to start it is only printed.
     */
    public static void installApkByActivity(Context context, String apkPath) {
        if (enabled()) {
            File apkfile = new File(apkPath);
            if (apkfile != null && apkfile.exists()) {
                try {
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
