/*
 * Stand-in for the AdMob ads SDK (an outside ad service, not served here). Loading an ad gives a
 * plain placeholder banner of the view's size to the listener.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class AdView extends TextView implements Ad {
    private final AdSize adSize;
    private AdListener listener = null;

    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
        this.adSize = adSize;
        float density = activity.getResources().getDisplayMetrics().density;
        setLayoutParams(new ViewGroup.LayoutParams((int) (adSize.getWidth() * density),
                (int) (adSize.getHeight() * density)));
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(0x1e, 0x5a, 0xa8));
        setTextColor(Color.WHITE);
    }

    public void setAdListener(AdListener adListener) {
        listener = adListener;
    }

    @Override
    public void loadAd(AdRequest request) {
        // AdMob fetches an ad over the network and calls the listener later; here success is
        // reported at once, inside loadAd, and the ad unit id is ignored.
        setText("AdMob " + adSize.getWidth() + "x" + adSize.getHeight());
        if (listener != null) {
            listener.onReceiveAd(this);
        }
    }

    @Override
    public void stopLoading() {
    }
}
