/*
 * Stand-in for the Tapjoy offer-wall SDK (an outside ad service, not served here). It keeps a
 * points balance on the device; showOffers opens a plain offer wall, and completing an offer
 * there earns its points, which reach the earned-points notifier.
 */
package com.tapjoy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class TapjoyConnect {
    private static final String CURRENCY = "points";
    private static final String[] OFFERS = { "Install a game", "Watch a video", "Answer a survey" };
    private static final int[] OFFER_POINTS = { 100, 20, 50 };

    private static TapjoyConnect instance = null;

    private final Context context;
    /**
     * The balance lives only in this object's memory and starts at zero each run, while the real
     * Tapjoy SDK keeps it on Tapjoy's servers.
     */
    private int balance = 0;
    private TapjoyEarnedPointsNotifier earnedPointsNotifier = null;

    private TapjoyConnect(Context context) {
        this.context = context;
    }

    public static void requestTapjoyConnect(Context context, String appID, String secretKey) {
        TapjoyLog.i("TapjoyConnect", "connect " + appID);
        if (instance == null) {
            instance = new TapjoyConnect(context);
        }
    }

    public static TapjoyConnect getTapjoyConnectInstance() {
        return instance;
    }

    public void setEarnedPointsNotifier(TapjoyEarnedPointsNotifier notifier) {
        earnedPointsNotifier = notifier;
    }

    public void getTapPoints(TapjoyNotifier notifier) {
        // The notifier is called at once on the caller's thread, unlike Tapjoy, which answers
        // after a network request.
        notifier.getUpdatePoints(CURRENCY, balance);
    }

    public void spendTapPoints(int amount, TapjoySpendPointsNotifier notifier) {
        if (amount < 0 || amount > balance) {
            notifier.getSpendPointsResponseFailed("Balance too low: " + balance);
            return;
        }
        balance -= amount;
        notifier.getSpendPointsResponse(CURRENCY, balance);
    }

    public void showOffers() {
        new AlertDialog.Builder(context).setTitle("Offers")
                .setItems(OFFERS, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        balance += OFFER_POINTS[which];
                        if (earnedPointsNotifier != null) {
                            earnedPointsNotifier.earnedTapPoints(OFFER_POINTS[which]);
                        }
                    }
                }).show();
    }
}
