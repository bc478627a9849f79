/*
 * Stand-in for the ad network's client SDK surface (an outside ad service, not served here). The
 * connect is handed on to the project's own PBConnectCore, points are kept through its local
 * total, and a display ad is a plain placeholder banner of the size set.
 */
package com.jalvatia;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class PBConnect {
    private static final String CURRENCY = "points";

    private static PBConnect instance = null;

    private PBDisplayAdSize bannerAdSize = PBDisplayAdSize.PB_AD_BANNERSIZE_320X50;

    public static void requestPBConnect(Activity activity, String appID, String secretKey) {
        PBConnectCore.requestPBConnect(activity, appID, secretKey);
        instance = new PBConnect();
    }

    public static PBConnect getPBConnectInstance() {
        return instance;
    }

    public void setBannerAdSize(PBDisplayAdSize size) {
        bannerAdSize = size;
    }

    public void getDisplayAd(Activity activity, String adName, PBDisplayAdNotifier notifier) {
        TextView banner = new TextView(activity);
        float density = activity.getResources().getDisplayMetrics().density;
        banner.setLayoutParams(new ViewGroup.LayoutParams((int) (bannerAdSize.width * density),
                (int) (bannerAdSize.height * density)));
        banner.setGravity(Gravity.CENTER);
        banner.setBackgroundColor(Color.rgb(0xd9, 0x6c, 0x00));
        banner.setTextColor(Color.BLACK);
        banner.setText(adName + " " + bannerAdSize.width + "x" + bannerAdSize.height);
        notifier.getDisplayAdResponse(banner);
    }

    public void getTapPoints(PBNotifier notifier) {
        notifier.getUpdatePoints(CURRENCY, balance());
    }

    public void spendTapPoints(int amount, PBSpendPointsNotifier notifier) {
        int balance = balance();
        if (amount < 0 || amount > balance) {
            notifier.getSpendPointsResponseFailed("Balance too low: " + balance);
            return;
        }
        PBConnectCore.saveTapPointsTotal(balance - amount);
        notifier.getSpendPointsResponse(CURRENCY, balance - amount);
    }

    private static int balance() {
        int total = PBConnectCore.getLocalTapPointsTotal();
        return total < 0 ? 0 : total;
    }
}
