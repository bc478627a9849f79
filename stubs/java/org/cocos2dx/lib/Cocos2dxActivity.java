/*
 * Stand-in for the cocos2d-x engine's activity. The engine (native code) is the host of this
 * project and is not part of it; this class gives the project's activity what it extends, and
 * keeps the calls that reached the engine's native stand-in (stubs/engine) where a run can read
 * them.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Cocos2dxActivity extends Activity {
    /** Every call that reached the native engine stand-in, e.g. "RedeemWrapper.nativeRedeemSuccess(500)". */
    public static final List<String> engineCalls = new CopyOnWriteArrayList<String>();

    /** What the engine answers to nativeIsTablet; a phone unless set. */
    public static boolean engineTablet = false;

    private static Cocos2dxActivity sActivity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActivity = this;
    }

    // The engine finds the game's assets by the package name; the stand-in has none to find.
    protected void setPackageName(String packageName) {
    }

    protected void onTerminteProcess() {
        finish();
    }

    // Called back by the native engine stand-in.
    static void engineCall(String call) {
        engineCalls.add(call);
    }

    // Called back by the native engine stand-in when the game ends.
    static void terminateProcess() {
        // Only the activity is finished, so the process keeps running; cocos2d-x's own
        // terminateProcess kills the process.
        if (sActivity != null) {
            sActivity.onTerminteProcess();
        }
    }
}
