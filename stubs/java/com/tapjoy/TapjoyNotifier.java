/* Stand-in for the Tapjoy offer-wall SDK (an outside ad service, not served here). */
package com.tapjoy;

public interface TapjoyNotifier {
    void getUpdatePoints(String currencyName, int pointTotal);

    void getUpdatePointsFailed(String error);
}
