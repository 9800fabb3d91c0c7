package com.mivorio.dev768336.app859003;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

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

	/**
	 * The resource id, such as a style's, that a theme attribute points at; 0 when the theme
	 * lacks the attribute.
	 */
	public static int resolveThemeAttribute(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true))
			return 0;
		return value.resourceId;
	}

	/**
	 * A theme holding just the given style, to read its colours.
	 */
	public static Resources.Theme getThemeStyle(Context context, int styleResId) {
		Resources.Theme style = context.getResources().newTheme();
		style.applyStyle(styleResId, true);
		return style;
	}

	/**
	 * The style's colorPrimary, black when it has none.
	 */
	public static int getPrimaryColor(Resources.Theme style) {
		return getColor(style, R.attr.colorPrimary, Color.BLACK);
	}

	/**
	 * The style's colorAccent, or fallback when it has none.
	 */
	public static int getSecondaryColor(Resources.Theme style, int fallback) {
		return getColor(style, R.attr.colorAccent, fallback);
	}

	private static int getColor(Resources.Theme style, int attr, int fallback) {
		TypedArray values = style.obtainStyledAttributes(new int[] { attr });
		int color = values.getColor(0, fallback);
		values.recycle();
		return color;
	}
}
