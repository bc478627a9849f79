/*
 * Builds and shows an alert dialog on the UI handler, with the app icon, a title, a message and up
 * to three buttons. Each button gets its own AlertViewListener holding the alert serial and its
 * position in btnTitles, so native code gets back the same serial and the index of the button
 * pressed.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;

/**
 * Wrapper class for Alert View playing - Java part of JNI
 */
public class AlertViewWrapper {
	static native void nativeClickedButtonAtIndex(int serial, int btnIdx);
	
	static void LogD(String msg) {
		Wrapper.LogD("AlertViewWrapper", msg);
	}

	/**
	 * The serial is passed back unchanged with each button event so native code can tell alerts
	 * apart.
	 */
	public static void showAlertView(final int serial, final String title,
			final String message, final String[] btnTitles) {
		Handler alertHandler = Wrapper.getUIHandler();
		LogD("showAlertView(serial: " + serial + ", title: " + title + ", message: " + message + ")");
		if (alertHandler != null) {
			alertHandler.post(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder alert = new AlertDialog.Builder(Wrapper.getActivity());
					Activity gameActivity = Wrapper.getActivity();
					// Without an activity the icon is left out.
					if (gameActivity != null) {
						alert.setIcon(gameActivity.getApplicationInfo().loadIcon(
								gameActivity.getPackageManager()));
					}
					alert.setTitle(title);
					alert.setMessage(message);
					if (btnTitles != null) {
						// At most three buttons; extra titles are ignored. For {"Cancel","OK"},
						// Cancel becomes the negative button at index 0 and OK the positive button
						// at index 1.
						for (int i = 0; i < btnTitles.length && i <= 2; ++i) {
							DialogInterface.OnClickListener listener = new AlertViewListener(
										serial, i);
							String btnTitle = btnTitles[i];
							switch (i) {
							case 0:
								alert.setNegativeButton(btnTitle, listener);
								break;
							case 1:
								alert.setPositiveButton(btnTitle, listener);
								break;
							case 2:
								alert.setNeutralButton(btnTitle, listener);
								break;
							}
						}
						// Set cancel event listener as button 0 is pressed
						alert.setOnCancelListener(new AlertViewListener(serial, 0));
					}
					Dialog dlg = alert.create();
					dlg.show();
				}
			});
		}
	}
}
