/* Stand-in for the ad network's client SDK surface (an outside ad service, not served here). */
package com.jalvatia;

public interface PBNotifier {
    void getUpdatePoints(String currencyName, int pointTotal);

    void getUpdatePointsFailed(String error);
}
