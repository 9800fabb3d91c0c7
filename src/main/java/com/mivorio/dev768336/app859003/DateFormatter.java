package com.mivorio.dev768336.app859003;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as stored by RSSFeedProvider. The provider sorts its TEXT date columns as strings, so the
 * stored form runs from the year down to the second.
 */
public final class DateFormatter {

	static final String STORED_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static String getCurrentDate() {
		return new SimpleDateFormat(STORED_FORMAT, Locale.US).format(new Date());
	}
}
