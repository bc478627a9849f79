/*
 * Declares a one-method callback that receives an error text as a String.
 */
package com.jalvatia;

public interface PBRegisterNotifier {
	public void getAddRegisterFailed(String error);
}
