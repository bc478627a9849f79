/*
 * Forwards the button taps and the cancel of one alert dialog to native code as an (alert serial,
 * button index) pair. Both events post nativeClickedButtonAtIndex through the game's surface view.
 * The index is fixed when the listener is built, and the button argument of onClick is not used.
 */
package org.cocos2dx.lib;

import android.content.DialogInterface;

/**
 * Listener for alert view
 * 
 */
class AlertViewListener implements DialogInterface.OnCancelListener,
		DialogInterface.OnClickListener {
	// Fields
	// Current alert view serial
	private int mSerial;
	// Current button index
	private int mBtnIdx;

	// Constructor
	public AlertViewListener(int serial, int btnIdx) {
		mSerial = serial;
		mBtnIdx = btnIdx;
	}

	// Methods
	@Override
	public void onCancel(DialogInterface dialog) {
		// A cancel reports the stored index; AlertViewWrapper builds the cancel listener with
		// index 0.
		AlertViewWrapper.LogD("onCancel:" + mBtnIdx + " of serial:" + mSerial);
		Cocos2dxGLSurfaceView gameHandler = Wrapper.getCocos2dxGLSurfaceView();
		if (gameHandler != null) {
			gameHandler.post(new Runnable() {
				@Override
				public void run() {
					AlertViewWrapper.nativeClickedButtonAtIndex(mSerial, mBtnIdx);
				}
			});
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		AlertViewWrapper.LogD("onClick:" + mBtnIdx + " of serial:" + mSerial);
		Cocos2dxGLSurfaceView gameHandler = Wrapper.getCocos2dxGLSurfaceView();
		// With no surface view, the tap is logged but never reaches native code.
		if (gameHandler != null) {
			gameHandler.post(new Runnable() {
				@Override
				public void run() {
					AlertViewWrapper.nativeClickedButtonAtIndex(mSerial, mBtnIdx);
				}
			});
		}
	}
}
