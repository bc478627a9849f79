/* Stand-in for the ad network's client SDK surface (an outside ad service, not served here). */
package com.jalvatia;

public enum PBDisplayAdSize {
    PB_AD_BANNERSIZE_320X50(320, 50), PB_AD_BANNERSIZE_480X40(480, 40), PB_AD_BANNERSIZE_728X90(728, 90);

    public final int width;
    public final int height;

    PBDisplayAdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
