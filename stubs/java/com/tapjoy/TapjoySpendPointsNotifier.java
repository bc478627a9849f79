/* Stand-in for the Tapjoy offer-wall SDK (an outside ad service, not served here). */
package com.tapjoy;

public interface TapjoySpendPointsNotifier {
    void getSpendPointsResponse(String currencyName, int pointTotal);

    void getSpendPointsResponseFailed(String error);
}
