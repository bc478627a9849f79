/*
 * Runs the game's activity on top of Cocos2dxActivity. It loads the native libraries, keeps the
 * screen on, pauses and resumes the GL view with the activity, and bridges native game calls to
 * Android: loading animation, network toasts, exit requests, and AlarmManager-scheduled
 * AlarmReceiver broadcasts. Most static entry points reach the running activity through
 * Wrapper.getActivity() and post their UI work to Wrapper's UI handler or the GL view instead of
 * doing it inline. Tapjoy point callbacks go back to TapjoyWrapper on the GL view's queue, and
 * onStart/onStop open and close a Flurry session when it is enabled. A shared preference can
 * permanently silence the mobile-data warning dialog.
 */
package org.cocos2dx.FishGame;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.tapjoy.TapjoyEarnedPointsNotifier;
import com.tapjoy.TapjoyNotifier;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.DataStat;
import org.cocos2dx.lib.FlurryAPIWrapper;
import org.cocos2dx.lib.JalvaTiaWrapper;
import org.cocos2dx.lib.TapjoyWrapper;
import org.cocos2dx.lib.Wrapper;

public class FishingJoyWrapper extends Cocos2dxActivity implements TapjoyEarnedPointsNotifier,
    TapjoyNotifier, JalvaTiaWrapper.JalvaTiaAdapter {

    /**
     * Return values of getCurrentNetType. When both Wi-Fi and mobile are connected, Wi-Fi wins.
     */
    public static final int NETWOKR_TYPE_MOBILE = 2;

    public static final int NETWORK_TYPE_NONE = 0;

    public static final int NETWORK_TYPE_WIFI = 1;

    /**
     * SharedPreferences file and key that record whether the mobile-data warning should still
     * appear. A missing key reads as true.
     */
    private static final String WARNING_PERFERENCES = "WaringPerfer";

    private static final String keyNetWaring = "netWarning";

    static {
        // Loaded when the class initializes, in the listed order, so the native methods below are
        // bound before any call.
        System.loadLibrary("cocos2d");
        System.loadLibrary("cocosdenshion");
        System.loadLibrary("game_logic");
        System.loadLibrary("game");
    }

    /**
     * Volume recorded by setInitalBackgroundMusicVolume, starting at full volume 1.0.
     */
    protected static float mInitBackgroundVolume = 1.0f;

    /**
     * onStart and onStop both check this flag, so each session that is started is also ended.
     */
    protected static boolean mEnableFlurry = true;

    /**
     * Key passed to FlurryAPIWrapper.onStartSession. It can be replaced through setFlurryKey
     * before onStart runs.
     */
    private static String mFlurryKey = "YOUR_FLURRY_API_KEY";

    protected static String mFlurryPadKey = "YOUR_FLURRY_PAD_API_KEY";

    private static void LogD(String msg) {
        Wrapper.LogD("FishingJoyWrapper", msg);
    }

    /**
     * Cancels both alarms that pushNotification can set. Each PendingIntent is rebuilt with the
     * same target class, action and request code 0, and that match is what lets AlarmManager find
     * the alarm. Changing any of these in one method but not the other leaves the alarm scheduled.
     * Unlike pushNotification, this does not check for a missing activity.
     */
    public static void cancelNotification() {
        LogD("cancelNotification");
        // Cancel repeating alarm
        Intent intent = new Intent(Wrapper.getActivity(), AlarmReceiver.class);
        intent.setAction("onlystart");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(Wrapper.getActivity(), 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) Wrapper.getActivity().getSystemService(ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);

        // Cancel schedule alarm
        intent = new Intent(Wrapper.getActivity(), AlarmReceiver.class);
        intent.setAction("startandhint");
        pendingIntent = PendingIntent.getBroadcast(Wrapper.getActivity(), 0, intent, 0);
        alarmManager = (AlarmManager) Wrapper.getActivity().getSystemService(ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    public static void doExitGame() {
        LogD("doExitGame");

        nativeExitGame();
    }

    /**
     * Counterpart of showLoadingAnimation, using the same view ids. It stops the fish image's
     * animation and hides the loading layout. Without a UI handler the call is dropped.
     */
    public static void hideLoadingAnimation() {
        LogD("hide loading animation");
        
        Handler handler = Wrapper.getUIHandler();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ImageView imgView = (ImageView) Wrapper.getActivity().findViewById(R.id.Fish);
                    imgView.clearAnimation();
                    
                    LinearLayout layout = (LinearLayout) Wrapper.getActivity().findViewById(R.id.LoadingLayout);
                    layout.setVisibility(View.GONE);
                }
            });
        }
    }

    private static native void nativeExitGame();

    protected static native void nativeSetBackgroundMusicVolume(float volume);

    /**
     * Posted through the GL view rather than the UI handler. Without a GL view no toast appears.
     */
    public static void networkUnAvailableNotify() {
        LogD("networkUnAvailableNotify");
        if( Wrapper.getCocos2dxGLSurfaceView() != null ) {
            Wrapper.getCocos2dxGLSurfaceView().post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(Wrapper.getActivity(), R.string.strNetworkUnReachable, Toast.LENGTH_SHORT).show();
                }
            });   
        }
    }

    /**
     * Schedules a one-shot RTC_WAKEUP alarm for AlarmReceiver, with action onlystart when
     * needMessage is true and startandhint otherwise. Example: seconds 3600 fires one hour from
     * now. Calling again with the same action replaces the earlier alarm because the PendingIntent
     * matches. seconds * 1000 is int arithmetic, so values above 2147483 overflow before they are
     * added.
     */
    public static void pushNotification(boolean needMessage, int seconds) {
        LogD("pushNotification: " + needMessage + " delay: " + seconds);
        if (Wrapper.getActivity() == null) {
            return;
        }
        if (needMessage) {
            Intent intent = new Intent(Wrapper.getActivity(), AlarmReceiver.class);
            intent.setAction("onlystart");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(Wrapper.getActivity(), 0, intent, 0);
            AlarmManager alarmManager = (AlarmManager) Wrapper.getActivity().getSystemService(ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + seconds * 1000, pendingIntent);
        } else {
            Intent intent = new Intent(Wrapper.getActivity(), AlarmReceiver.class);
            intent.setAction("startandhint");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(Wrapper.getActivity(), 0, intent, 0);
            AlarmManager alarmManager = (AlarmManager) Wrapper.getActivity().getSystemService(ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + seconds * 1000, pendingIntent);
        }
    }

    /**
     * Casts the running activity to FishingJoyWrapper, so an override of onQueryExitGame decides
     * what an exit request does.
     */
    public static void queryExitGame() {
        LogD("queryExitGame");
        if (Wrapper.getActivity() != null) {
            ((FishingJoyWrapper) Wrapper.getActivity()).onQueryExitGame();
        }
    }

    protected static void setFlurryKey(String flurryKey) {
        mFlurryKey = flurryKey;
    }

    public static void setInitalBackgroundMusicVolume(float volume) {
        LogD("setInitalBackgroundMusicVolume:" + volume);
        mInitBackgroundVolume = volume;
    }

    /**
     * Shows the loading layout, then runs two animations on the fish image together: the frame
     * animation set as its drawable and a view rotation from rotateanimation. The cast holds only
     * because the drawable was set from the frame animation resource on the line before.
     */
    public static void showLoadingAnimation() {
        LogD("show loading animation");
        
        Handler handler = Wrapper.getUIHandler();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LinearLayout layout = (LinearLayout) Wrapper.getActivity().findViewById(R.id.LoadingLayout);
                    layout.setVisibility(View.VISIBLE);
                    
                    ImageView imgView = (ImageView) Wrapper.getActivity().findViewById(R.id.Fish);
                    imgView.setImageResource(R.anim.fishanimation);
                    AnimationDrawable drawable = (AnimationDrawable) imgView.getDrawable();
                    drawable.start();
                    
                    Animation anima = AnimationUtils.loadAnimation(Wrapper.getActivity(), R.anim.rotateanimation);
                    imgView.startAnimation(anima);

                }
            });
        }
        
    }

    /**
     * Null until assigned. onPause, onResume and the Tapjoy callbacks dereference it, so it must
     * be set before any of them runs.
     */
    protected Cocos2dxGLSurfaceView mGLView = null;

    protected FishingJoyAutoUpdateNotifier mUpdateNotifier = null;

    /**
     * Hands the amount to TapjoyWrapper on the GL view's queue. amount is final so the Runnable
     * can capture it.
     */
    @Override
    public void earnedTapPoints(final int amount) {
        LogD("earnedTapPoints: " + amount);
        mGLView.post(new Runnable() {
            @Override
            public void run() {
                TapjoyWrapper.earnedTapPoints(amount);
            }
        });
    }

    /**
     * Checks Wi-Fi first, then mobile. It returns NETWORK_TYPE_NONE when neither is connected,
     * when a NetworkInfo is null, or when the query throws; the exception is only printed.
     */
    public int getCurrentNetType() {
        int nNetType = NETWORK_TYPE_NONE;
        try {
            ConnectivityManager mgrConn = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netWorkInfo = mgrConn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileNetInfo = mgrConn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (netWorkInfo != null && netWorkInfo.getState() == NetworkInfo.State.CONNECTED) {
                nNetType = NETWORK_TYPE_WIFI;
            } else if (mobileNetInfo != null && mobileNetInfo.getState() == NetworkInfo.State.CONNECTED) {
                nNetType = NETWOKR_TYPE_MOBILE;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nNetType;
    }

    @Override
    public void getUpdatePoints(final String currencyName, final int pointTotal) {
        LogD("getUpdatePoints: " + currencyName + " pointTotal: " + pointTotal);
        // Forwarded on the GL view's queue, like earnedTapPoints.
        mGLView.post(new Runnable() {
            @Override
            public void run() {
                TapjoyWrapper.getUpdatePoints(currencyName, pointTotal);
            }
        });
    }

    @Override
    public void getUpdatePointsFailed(String error) {
        Log.e("FishGame", "getUpdatePointsFailed:" + error);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The package name is passed to the base class after its own onCreate, and the screen
        // stays on while this window is shown.
        super.onCreate(savedInstanceState);
        super.setPackageName(getApplication().getPackageName());
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogD("onKeyDown: " + keyCode + ", " + (event != null ? event.getCharacters() : ""));
        // The search key is consumed here and never reaches the default key handling.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        LogD("onKeyUp: " + keyCode + ", " + (event != null ? event.getCharacters() : "null"));
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        LogD("onPause");
        super.onPause();
        // The GL view is paused after the activity's onPause and resumed after its onResume,
        // keeping rendering in step with the activity lifecycle.
        mGLView.onPause();
    }

    /**
     * By default this exits at once.
     */
    protected void onQueryExitGame() {
        LogD("onQueryExitGame");
        doExitGame();
    }

    @Override
    protected void onResume() {
        LogD("onResume");
        super.onResume();
        mGLView.onResume();
    }

    @Override
    public void onStart() {
        LogD("onStart");
        super.onStart();

        // Opens a session with the current mFlurryKey whenever tracking is enabled.
        if (mEnableFlurry) {
            if (mFlurryKey == null)
                new Exception();
            FlurryAPIWrapper.onStartSession(this, mFlurryKey);
        }
    }

    @Override
    public void onStop() {
        LogD("onStop");
        super.onStop();

        if (mEnableFlurry) {
            FlurryAPIWrapper.onEndSession(this);
        }
    }

    /**
     * First records session statistics. Then, only if an activity is registered, it cancels any
     * pending APK download, finishes the activity and calls Wrapper.initialized with null
     * arguments.
     */
    @Override
    protected void onTerminteProcess() {
        DataStat.statSessionData();

        // Exit activity
        if (Wrapper.getActivity() != null) {
            FishingJoyAutoUpdateNotifier.cancelDownload();
            Wrapper.getActivity().finish();
            Wrapper.initialized(null, null, "");
        }
    }

    @Override
    public LinearLayout requestLinearLayoutForGameAd() {
        // Container for the in-game ad requested through the JalvaTiaWrapper adapter.
        return (LinearLayout) findViewById(R.id.adViewLinear);
    }

    @Override
    public LinearLayout requestLinearLayoutForPauseAd() {
        // Container for the pause-screen ad.
        return (LinearLayout) findViewById(R.id.topLinear);
    }

    /**
     * nMessageLID is a layout inflated as the dialog body, and nHindCheckBoxLID is the id of a
     * check box inside that layout. Confirming with the box ticked stores false, so the warning
     * never returns.
     */
    protected void showNetWaring(int nMessageLID, int nHindCheckBoxLID) {
        final SharedPreferences preference = Wrapper.getActivity().getSharedPreferences(WARNING_PERFERENCES, MODE_PRIVATE);
        boolean fShow = false;
        if (preference != null) {
            // The dialog is shown only when the stored flag is still true and the network is
            // mobile. Example: flag true on Wi-Fi gives false, and flag false gives false on any
            // network.
            fShow = preference.getBoolean(keyNetWaring, true) ? getCurrentNetType() == NETWOKR_TYPE_MOBILE : false;
        }

        if (fShow) {
            View view = View.inflate(this, nMessageLID, null);
            final CheckBox noMoreBox = (CheckBox) view.findViewById(nHindCheckBoxLID);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.setTitle("系统提示");
            builder.setView(view);
            builder.setPositiveButton(R.string.strAlertDialogConfirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (noMoreBox.isChecked()) {
                        SharedPreferences.Editor editor = preference.edit();
                        editor.putBoolean(keyNetWaring, false);
                        // commit writes the preference synchronously.
                        editor.commit();
                    }
                }
            });
            builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (Wrapper.getActivity() != null) {
                        Wrapper.getActivity().finish();

                    }
                    // The process is killed even when no activity is registered, so this button
                    // always ends the game.
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            });
            builder.create().show();
        }
    }
}
