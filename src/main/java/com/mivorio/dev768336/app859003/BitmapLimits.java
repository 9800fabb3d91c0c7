package com.mivorio.dev768336.app859003;

/**
 * The largest bitmap the hardware canvas can draw, as recorded by MaxTextureSizeLinearLayout.
 */
public final class BitmapLimits {

	public static int maxWidth;

	public static int maxHeight;
}
