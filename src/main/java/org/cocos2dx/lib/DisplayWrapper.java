/*
 * Reports the screen size in pixels and its diagonal in inches, reading them lazily from the
 * activity's default display on first use; tablet status comes from native code instead.
 */
package org.cocos2dx.lib;

import android.util.DisplayMetrics;

public class DisplayWrapper {
	private static int width = 0;
	private static int height = 0;
	private static float panelSizeInInch = 0.0f;
	
	
	public	static int getWidth() {
		if (width == 0) {
			init();
		}
		return width;
	}
	
	public  static int getHeight() {
		if (height == 0) {
			init();
		}
		return height;
	}

	public  static float getPanelSizeInInch() {
		if (0.0f == panelSizeInInch) {
			init();
		}
		return panelSizeInInch;
	}
	
	private static void init() {
		DisplayMetrics dm = new DisplayMetrics();
		// init fills all three values at once, and a getter that still sees zero reads the display
		// again. Example: 1080x1920 pixels at 480 dpi gives 2.25 by 4 inches and a diagonal of
		// about 4.59.
		Wrapper.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels;
		height = dm.heightPixels;
		
		float dw = width / dm.xdpi;
		float dh = height / dm.ydpi;
		
		panelSizeInInch = (float)Math.sqrt(dw*dw + dh*dh);
	}
	
	public  static boolean isTablet() {
		return nativeIsTablet();
	}
	
	private static native boolean nativeIsTablet();
}
