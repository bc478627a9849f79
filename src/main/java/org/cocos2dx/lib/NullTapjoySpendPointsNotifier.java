/*
 * Spend-points listener whose two callbacks do nothing, so TapjoyWrapper can spend points and
 * discard the replies.
 */
package org.cocos2dx.lib;

import com.tapjoy.TapjoySpendPointsNotifier;

class NullTapjoySpendPointsNotifier implements TapjoySpendPointsNotifier
{

	@Override
	public void getSpendPointsResponse(String currencyName, int pointTotal) {
	}

	@Override
	public void getSpendPointsResponseFailed(String error) {
	}

}
