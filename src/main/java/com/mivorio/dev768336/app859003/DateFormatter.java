package com.mivorio.dev768336.app859003;

import java.text.ParseException;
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

	/**
	 * An RFC-822 date, as RSS writes it, in the stored form; null when it cannot be read.
	 */
	public static String parseRfc822(String date) {
		try {
			Date parsed = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).parse(date.trim());
			return new SimpleDateFormat(STORED_FORMAT, Locale.US).format(parsed);
		} catch (ParseException e) {
			return null;
		}
	}
}
