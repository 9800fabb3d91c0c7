package com.mivorio.dev768336.app859003;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live station's status from its Shoutcast v1 page /7.html, found at the stream url's
 * scheme, host and port. The page's body is
 * CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE, where the
 * song title may itself hold commas.
 */
public class ShoutcastMetadataTask extends MetadataTask<String> {

	private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * Shoutcast serves the stream instead of the page to a client that is not a browser.
	 */
	private static final String USER_AGENT = "Mozilla/5.0";
	private static final int TIMEOUT_MILLIS = 10000;

	public ShoutcastMetadataTask(Listener listener) {
		super(listener);
	}

	@Override
	protected MediaItem doInBackground(String... urls) {
		try {
			URL stream = new URL(urls[0]);
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = HttpHelper.openConnection(page.toString(), "text/html", USER_AGENT,
					TIMEOUT_MILLIS, TIMEOUT_MILLIS);
			String html;
			try {
				html = HttpHelper.readText(connection.getInputStream());
			} finally {
				connection.disconnect();
			}
			Matcher body = BODY.matcher(html);
			if (!body.find())
				return MediaItem.empty();
			String[] fields = body.group(1).split(",", 7);
			if (fields.length < 7)
				return MediaItem.empty();
			MediaItem item = new MediaItem();
			item.currentListeners = Integer.parseInt(fields[0].trim());
			item.status = Integer.parseInt(fields[1].trim());
			item.peakListeners = Integer.parseInt(fields[2].trim());
			item.maxListeners = Integer.parseInt(fields[3].trim());
			item.uniqueListeners = Integer.parseInt(fields[4].trim());
			item.bitrate = Integer.parseInt(fields[5].trim());
			item.songTitle = fields[6];
			return item;
		} catch (IOException | NumberFormatException e) {
			return MediaItem.empty();
		}
	}
}
