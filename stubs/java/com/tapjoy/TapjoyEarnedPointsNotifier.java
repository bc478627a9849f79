/* Stand-in for the Tapjoy offer-wall SDK (an outside ad service, not served here). */
package com.tapjoy;

public interface TapjoyEarnedPointsNotifier {
    void earnedTapPoints(int amount);
}
