/* Stand-in for the ad network's client SDK surface (an outside ad service, not served here). */
package com.jalvatia;

import android.view.View;

public interface PBDisplayAdNotifier {
    void getDisplayAdResponse(View view);

    void getDisplayAdResponseFailed(String error);
}
