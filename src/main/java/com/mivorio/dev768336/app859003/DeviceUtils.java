package com.mivorio.dev768336.app859003;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Facts about the device's screen.
 */
public final class DeviceUtils {

	/**
	 * True on a large or extra large screen.
	 */
	public static boolean isTablet(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * The screen's width in pixels in its current orientation.
	 */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
