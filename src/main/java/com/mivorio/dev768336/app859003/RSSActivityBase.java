package com.mivorio.dev768336.app859003;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * A page listing an RSS feed: fetches the feed at getFeedUrl(), stores its channel and entries
 * through RSSFeedProvider and lists the stored entries, newest first. A tap on an entry opens it
 * in getContentActivityClass().
 */
public abstract class RSSActivityBase extends MivorioActivity
		implements FeedAdapter.OnEntryClickListener, FeedAdapter.ItemBindingProvider {

	public enum ContentMode {
		/** The entry's own content is shown in the app. */
		SHOW_RSS_CONTENT
	}

	private static final String MEDIA_NAMESPACE = "http://search.yahoo.com/mrss/";
	private static final String CONTENT_NAMESPACE = "http://purl.org/rss/1.0/modules/content/";
	private static final int TIMEOUT_MS = 15000;

	private FeedAdapter adapter;

	protected abstract RecyclerView.Adapter createAdapter();

	protected abstract boolean getLayoutMatchNaturalSpanSize();

	protected abstract float getLayoutMinSpanSize();

	protected abstract float getLayoutMaxSpanSize();

	/**
	 * The fewest grid columns an entry spans.
	 */
	protected abstract int getLayoutMinSpans();

	protected abstract int getLayoutColumns();

	protected abstract int getLayoutMaxSpansPortrait();

	protected abstract int getLayoutMaxSpansLandscape();

	protected abstract int getLayoutStyle();

	protected abstract int getDecorationType();

	protected abstract float getDecorationSize();

	protected abstract String getActivityTitle();

	protected abstract String getFeedUrl();

	protected abstract String getFeedType();

	protected abstract boolean isRefreshEnabled();

	protected abstract ContentMode getContentMode();

	protected abstract Class<?> getContentActivityClass();

	protected abstract Intent createLaunchIntent();

	protected abstract void showRefreshIndicator();

	protected abstract void hideRefreshIndicator();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getActivityTitle());
		final GridLayoutManager layoutManager = new ColumnGridLayoutManager(this, getLayoutColumns());
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				return Math.min(getLayoutMinSpans(), layoutManager.getSpanCount());
			}
		});
		RecyclerView list = (RecyclerView) findViewById(R.id.rss_list);
		list.setLayoutManager(layoutManager);
		adapter = (FeedAdapter) createAdapter();
		list.setAdapter(adapter);
		long channelId = getChannelIds().getLong(getFeedUrl(), -1);
		if (channelId != -1)
			showEntries(channelId);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// after the page's own onCreate, so that its refresh indicator is there
		refreshFeed(false);
	}

	@Override
	protected void onDestroy() {
		adapter.changeCursor(null);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.findItem(R.id.refresh).setVisible(isRefreshEnabled());
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			refreshFeed(true);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onEntryClick(long entryId) {
		if (getContentMode() == ContentMode.SHOW_RSS_CONTENT)
			startActivity(new Intent(this, getContentActivityClass())
					.setData(ContentUris.withAppendedId(ProviderUris.EntryUris.CONTENT_URI, entryId)));
	}

	/**
	 * Fetches the feed again and then lists the stored entries. A refresh that the user asked
	 * for tells when the feed could not be had.
	 */
	protected void refreshFeed(boolean userRequested) {
		showRefreshIndicator();
		new FeedTask(userRequested).execute(getFeedUrl());
	}

	/**
	 * The provider's channel id of each feed URL fetched before, so that its entries can be
	 * listed before the feed arrives.
	 */
	private SharedPreferences getChannelIds() {
		return getSharedPreferences("rss_channel_ids", MODE_PRIVATE);
	}

	private void showEntries(long channelId) {
		adapter.changeCursor(getContentResolver().query(
				Uri.parse("content://" + ProviderUris.AUTHORITY + "/entrieslist/" + channelId), null, null, null, null));
	}

	/**
	 * Reads an RSS 2.0 document into the channel's title and link and one set of values per item.
	 */
	private static void readFeed(XmlPullParser parser, ContentValues channel, List<ContentValues> entries)
			throws XmlPullParserException, IOException {
		ContentValues entry = null;
		for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG && event != XmlPullParser.END_TAG)
				continue;
			String name = parser.getName();
			String namespace = parser.getNamespace();
			boolean rss = namespace.isEmpty();
			if (event == XmlPullParser.END_TAG) {
				if (rss && name.equals("item")) {
					// an item without a readable date: the provider dates it now and leaves the date out of matching
					if (!entry.containsKey("pubdate"))
						entry.put("has_date", false);
					entry = null;
				}
			} else if (entry == null) {
				if (rss && name.equals("item")) {
					entry = new ContentValues();
					entries.add(entry);
				} else if (rss && parser.getDepth() == 3 && (name.equals("title") || name.equals("link"))) {
					channel.put(name, parser.nextText());
				}
			} else if (namespace.equals(MEDIA_NAMESPACE) && name.equals("thumbnail")
					|| rss && name.equals("enclosure") && String.valueOf(parser.getAttributeValue(null, "type")).startsWith("image/")) {
				entry.put("thumb", parser.getAttributeValue(null, "url"));
			} else if (namespace.equals(CONTENT_NAMESPACE) && name.equals("encoded")) {
				entry.put("content", parser.nextText());
			} else if (rss && name.equals("pubDate")) {
				String pubdate = DateFormatter.parseRfc822(parser.nextText());
				if (pubdate != null)
					entry.put("pubdate", pubdate);
			} else if (rss && (name.equals("title") || name.equals("link") || name.equals("guid") || name.equals("description"))) {
				entry.put(name, parser.nextText());
			}
		}
	}

	/**
	 * Fetches and stores the feed off the main thread; its result is the channel's id, or null
	 * when the feed could not be fetched or read.
	 */
	private final class FeedTask extends AsyncTask<String, Void, Long> {

		private final boolean userRequested;

		FeedTask(boolean userRequested) {
			this.userRequested = userRequested;
		}

		@Override
		protected Long doInBackground(String... urls) {
			ContentValues channel = new ContentValues();
			List<ContentValues> entries = new ArrayList<>();
			try {
				HttpURLConnection connection = HttpHelper.openConnection(urls[0],
						"application/rss+xml, application/xml, text/xml", null, TIMEOUT_MS, TIMEOUT_MS);
				try {
					XmlPullParser parser = Xml.newPullParser();
					parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
					parser.setInput(connection.getInputStream(), null);
					readFeed(parser, channel, entries);
				} finally {
					connection.disconnect();
				}
			} catch (IOException | XmlPullParserException e) {
				return null;
			}
			ContentResolver resolver = getContentResolver();
			long channelId;
			try {
				channelId = ContentUris.parseId(resolver.insert(ProviderUris.ChannelUris.CONTENT_URI, channel));
			} catch (IllegalStateException e) {
				// a renamed feed: its title or link is another stored channel's, so it cannot be stored
				return null;
			}
			for (ContentValues entry : entries) {
				entry.put("channel_id", channelId);
				resolver.insert(ProviderUris.EntryUris.CONTENT_URI, entry);
			}
			return channelId;
		}

		@Override
		protected void onPostExecute(Long channelId) {
			hideRefreshIndicator();
			if (channelId != null) {
				getChannelIds().edit().putLong(getFeedUrl(), channelId).apply();
				showEntries(channelId);
			} else if (userRequested) {
				Toast.makeText(RSSActivityBase.this, R.string.rss_feed_error, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
