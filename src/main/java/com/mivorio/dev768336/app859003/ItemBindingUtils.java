package com.mivorio.dev768336.app859003;

import android.database.Cursor;

/**
 * Fills the row of one feed entry from RSSFeedProvider's cursor, which stands on that entry.
 */
public interface ItemBindingUtils {

	void bindEntry(FeedAdapter.EntryHolder holder, Cursor cursor);
}
