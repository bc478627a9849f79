/* Stand-in for the ad network's client SDK surface (an outside ad service, not served here). */
package com.jalvatia;

public interface PBSpendPointsNotifier {
    void getSpendPointsResponse(String currencyName, int pointTotal);

    void getSpendPointsResponseFailed(String error);
}
