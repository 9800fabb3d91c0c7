package com.mivorio.dev768336.app859003;

import java.util.Locale;

public final class TimeUtils {

	/**
	 * A playback position as "m:ss", or "h:mm:ss" from one hour on.
	 */
	public static String formatTime(int millis) {
		int seconds = millis / 1000;
		int hours = seconds / 3600;
		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
