/* Stand-in for the Tapjoy offer-wall SDK (an outside ad service, not served here). */
package com.tapjoy;

import android.util.Log;

public class TapjoyLog {
    private static boolean enabled = false;

    public static void enableLogging(boolean enable) {
        enabled = enable;
    }

    public static boolean isLoggingEnabled() {
        return enabled;
    }

    static void i(String tag, String msg) {
        if (enabled) {
            Log.i(tag, msg);
        }
    }
}
