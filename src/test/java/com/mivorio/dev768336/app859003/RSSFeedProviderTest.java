/*
 * Exercises RSSFeedProvider through the application's ContentResolver. The tests cover inserting
 * channels and entries, listing a channel's entries, MIME types, updates, deletes, opening an
 * entry's thumbnail file, and trimming a large channel. Entries are listed through the entrieslist
 * path with the channel id, newest first, as the checks show.
 */
package com.mivorio.dev768336.app859003;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RSSFeedProviderTest {

	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	/**
	 * Inserts one entry; the title and thumbnail URL are derived from the guid, so guid a gives
	 * "Entry a".
	 */
	private Uri entry(long channel, String guid, String pubdate, String description) {
		ContentValues v = new ContentValues();
		v.put("channel_id", channel);
		v.put("title", "Entry " + guid);
		v.put("guid", guid);
		v.put("pubdate", pubdate);
		v.put("description", description);
		v.put("thumb", "http://127.0.0.1:8765/" + guid + ".png");
		return resolver.insert(ProviderUris.EntryUris.CONTENT_URI, v);
	}

	private Cursor entries(long channel) {
		return resolver.query(Uri.parse("content://" + ProviderUris.AUTHORITY + "/entrieslist/" + channel), null, null, null, null);
	}

	@Test
	public void storesChannelsAndEntries() throws Exception {
		ContentValues c = new ContentValues();
		c.put("title", "Feed");
		c.put("link", "http://127.0.0.1:8765/feed.xml");
		Uri channelUri = resolver.insert(ProviderUris.ChannelUris.CONTENT_URI, c);
		// Inserting the same channel again returns the existing row's URI.
		assertEquals(channelUri, resolver.insert(ProviderUris.ChannelUris.CONTENT_URI, c));
		long channel = ContentUris.parseId(channelUri);

		Uri old = entry(channel, "a", "2020-01-01 10:00:00", "first");
		Uri recent = entry(channel, "b", "2020-01-02 10:00:00", "second");
		// An entry with an existing guid maps to the first row; the second repeat also replaces
		// its description, as the listing later shows.
		assertEquals(old, entry(channel, "a", "2020-01-01 10:00:00", "first"));
		assertEquals(old, entry(channel, "a", "2020-01-01 10:00:00", "changed"));
		// Two rows despite four inserts, ordered with the later pubdate first.
		try (Cursor cursor = entries(channel)) {
			assertEquals(2, cursor.getCount());
			cursor.moveToFirst();
			assertEquals("Entry b", cursor.getString(cursor.getColumnIndex("title")));
			cursor.moveToNext();
			assertEquals("changed", cursor.getString(cursor.getColumnIndex("description")));
			// _data holds the path of the entry's thumbnail file in the external cache directory;
			// openInputStream on the entry URI reads that file and returns the byte written here.
			File thumb = new File(cursor.getString(cursor.getColumnIndex("_data")));
			assertEquals(RuntimeEnvironment.getApplication().getExternalCacheDir(), thumb.getParentFile());
			try (FileOutputStream out = new FileOutputStream(thumb)) {
				out.write(7);
			}
			try (InputStream in = resolver.openInputStream(old)) {
				assertEquals(7, in.read());
			}
		}

		// A collection URI gets a dir type and a single-row URI an item type.
		assertEquals("vnd.android.cursor.dir/vnd.mivorio.rssfeed.channel", resolver.getType(ProviderUris.ChannelUris.CONTENT_URI));
		assertEquals("vnd.android.cursor.item/vnd.mivorio.rssfeed.entry", resolver.getType(old));
		ContentValues read = new ContentValues();
		read.put("has_been_read", true);
		assertEquals(1, resolver.update(old, read, null, null));
		assertEquals(1, resolver.delete(recent, null, null));
		try (Cursor cursor = entries(channel)) {
			assertEquals(1, cursor.getCount());
			cursor.moveToFirst();
			// The boolean stored as true reads back as 1.
			assertEquals(1, cursor.getInt(cursor.getColumnIndex("has_been_read")));
		}
	}

	@Test
	public void trimsChannelPast200EntriesWhenBuilt() throws Exception {
		ContentValues c = new ContentValues();
		c.put("title", "Big");
		long channel = ContentUris.parseId(resolver.insert(ProviderUris.ChannelUris.CONTENT_URI, c));
		// 201 entries one second apart: i / 60 gives the minutes and i % 60 the seconds, so i =
		// 125 becomes 00:02:05.
		for (int i = 0; i < 201; i++)
			entry(channel, "g" + i, String.format("2021-01-01 00:%02d:%02d", i / 60, i % 60), "");
		Cursor cursor = entries(channel);
		// The listing is newest first, so the last row is the oldest entry, g0; its thumbnail file
		// is created to see whether trimming removes it.
		cursor.moveToLast();
		File oldestThumb = new File(cursor.getString(cursor.getColumnIndex("_data")));
		cursor.close();
		assertTrue(oldestThumb.createNewFile());

		// A new provider instance is created here, and its start-up trims the channel.
		Robolectric.setupContentProvider(RSSFeedProvider.class, ProviderUris.AUTHORITY);
		try (Cursor trimmed = entries(channel)) {
			// The 100 newest remain, g101 through g200, so the oldest one kept is g101.
			assertEquals(100, trimmed.getCount());
			trimmed.moveToLast();
			assertEquals("Entry g101", trimmed.getString(trimmed.getColumnIndex("title")));
		}
		// The trimmed entry's thumbnail file is deleted along with its row.
		assertFalse(oldestThumb.exists());
	}
}
