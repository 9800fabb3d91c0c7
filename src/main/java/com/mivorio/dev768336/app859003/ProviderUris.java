/*
 * Content URIs for the channels and entries paths, both built on one provider authority.
 */
package com.mivorio.dev768336.app859003;

import android.net.Uri;

/**
 * Content URIs of RSSFeedProvider.
 */
public final class ProviderUris {

	/**
	 * Package-visible so that other paths, such as entrieslist, can be built on it.
	 */
	static final String AUTHORITY = "com.mivorio.dev768336.app859003.provider.RSSFeed";

	public static final class ChannelUris {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");
	}

	public static final class EntryUris {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/entries");
	}
}
