/* Stand-in for the AdMob ads SDK (an outside ad service, not served here). */
package com.google.ads;

public interface Ad {
    void loadAd(AdRequest request);

    void stopLoading();
}
