package com.mivorio.dev768336.app859003;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Rss92328Test {

	private Rss92328 page;
	private SwipeRefreshLayout swipe;
	private RecyclerView list;

	@Before
	public void startServer() throws IOException {
		StandInServer.start();
	}

	/** Runs the main looper until done holds; AsyncTask and Glide work on threads of their own. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds, each moving the paused looper clock 20 ms and sleeping 20 ms of real
		// time, so a condition that never holds costs about 20 seconds before the assert below
		// fails the test instead of hanging it.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	private void open() throws InterruptedException {
		// setup() takes the activity through create, start and resume, so its first feed fetch
		// begins here; the wait below lasts until that fetch has ended.
		page = Robolectric.buildActivity(Rss92328.class).setup().get();
		swipe = (SwipeRefreshLayout) page.findViewById(R.id.swipe_container);
		list = (RecyclerView) page.findViewById(R.id.rss_list);
		waitFor(() -> !swipe.isRefreshing());
	}

	private FeedAdapter.EntryHolder row(int position) throws InterruptedException {
		// The holder is null until the list has bound that position, which happens only after the
		// adapter gets its rows.
		waitFor(() -> list.findViewHolderForAdapterPosition(position) instanceof FeedAdapter.EntryHolder);
		return (FeedAdapter.EntryHolder) list.findViewHolderForAdapterPosition(position);
	}

	private int count(Uri uri) {
		// Queries every row with no selection; try-with-resources closes the cursor even when
		// getCount throws.
		try (Cursor cursor = page.getContentResolver().query(uri, null, null, null, null)) {
			return cursor.getCount();
		}
	}

	private void swipeDown() throws InterruptedException {
		// SwipeRefreshLayout offers no getter for its listener, so the private field is read by
		// reflection and called as a pull gesture would call it.
		SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(swipe, "mListener");
		listener.onRefresh();
		// Calling the listener skips the layout's own gesture handling, so this passes only if the
		// activity's listener turns the spinner on itself.
		assertTrue(swipe.isRefreshing());
		waitFor(() -> !swipe.isRefreshing());
	}

	@Test
	public void openingFetchesStoresAndListsTheFeed() throws InterruptedException {
		open();
		// One feed gives exactly one channel row.
		assertEquals(1, count(ProviderUris.ChannelUris.CONTENT_URI));
		try (Cursor channel = page.getContentResolver().query(ProviderUris.ChannelUris.CONTENT_URI, null, null, null, null)) {
			channel.moveToFirst();
			assertEquals("Mivorio News", channel.getString(channel.getColumnIndexOrThrow("title")));
		}
		assertEquals(4, count(ProviderUris.EntryUris.CONTENT_URI));
		assertEquals(4, list.getAdapter().getItemCount());

		// the undated item is dated now, so it comes first
		assertEquals("Lost dog near the slipway", row(0).title.getText().toString());
		// The undated item has no thumbnail, so its image view is hidden rather than left empty.
		assertEquals(View.GONE, row(0).thumb.getVisibility());
		FeedAdapter.EntryHolder newest = row(1);
		assertEquals("Harbour festival opens on Friday", newest.title.getText().toString());
		// The expected text comes from the same date helper, so the check holds in any default
		// time zone.
		assertEquals(DateFormatter.parseRfc822("Tue, 14 May 2024 09:30:00 +0000"), newest.date.getText().toString());
		assertEquals("New cycle lane on Mill Road", row(2).title.getText().toString());
		// The thumbnail loads off the main thread, so the test waits for a drawable instead of
		// reading it at once.
		waitFor(() -> newest.thumb.getDrawable() != null);
	}

	@Test
	public void swipeAndMenuRefreshFetchAgainWithoutDoubling() throws InterruptedException {
		open();
		// the provider dates an undated item to the second: refresh in a later second
		Thread.sleep(1000);
		swipeDown();
		Toolbar toolbar = (Toolbar) page.findViewById(R.id.toolbar);
		// The menu is filled after the activity starts, so the refresh item may not exist yet.
		waitFor(() -> toolbar.getMenu().findItem(R.id.refresh) != null);
		// performIdentifierAction returns true only when an item with that id handled the action.
		assertTrue(toolbar.getMenu().performIdentifierAction(R.id.refresh, 0));
		assertTrue(swipe.isRefreshing());
		waitFor(() -> !swipe.isRefreshing());
		// the item with neither pubDate nor guid is matched again, not stored anew
		assertEquals(4, count(ProviderUris.EntryUris.CONTENT_URI));
		// The adapter must agree with the provider, not keep rows from before the refresh.
		assertEquals(4, list.getAdapter().getItemCount());
	}

	@Test
	public void unreachableFeedKeepsTheStoredEntries() throws Exception {
		open();
		// With the file server closed, connecting to the feed is refused.
		StandInServer.stop(StandInServer.FILES_PORT);
		try {
			swipeDown();
			// The failure is reported with the feed error toast, and the four listed entries stay.
			assertEquals(page.getString(R.string.rss_feed_error), ShadowToast.getTextOfLatestToast());
			assertEquals(4, list.getAdapter().getItemCount());
			// opened again while the feed is away: the stored entries are listed
			open();
			assertEquals("Harbour festival opens on Friday", row(1).title.getText().toString());
		} finally {
			// Restarted in finally so that the checks below and later tests find the feed again
			// even if an assert above fails.
			StandInServer.start();
		}

		// a feed renamed since it was stored cannot be stored again: said so, the entries stay
		ContentValues earlier = new ContentValues();
		earlier.put("title", "Mivorio Harbour News");
		// The update has no selection, so it renames every channel row; exactly one exists.
		assertEquals(1, page.getContentResolver().update(ProviderUris.ChannelUris.CONTENT_URI, earlier, null, null));
		swipeDown();
		assertEquals(page.getString(R.string.rss_feed_error), ShadowToast.getTextOfLatestToast());
		assertEquals(4, list.getAdapter().getItemCount());
	}

	@Test
	public void tapOpensTheEntryAndUpGoesHome() throws InterruptedException {
		open();
		row(1).itemView.performClick();
		// Robolectric records the started intent instead of launching it; this pops it so the
		// content screen can be built from it by hand.
		Intent shown = shadowOf(page).getNextStartedActivity();
		assertEquals(RSSClassicContentActivity.class.getName(), shown.getComponent().getClassName());
		RSSClassicContentActivity content = Robolectric.buildActivity(RSSClassicContentActivity.class, shown).setup().get();
		assertEquals("Harbour festival opens on Friday", ((TextView) content.findViewById(R.id.content_title)).getText().toString());
		// The content screen must show the same date text as the list row.
		assertEquals(row(1).date.getText().toString(), ((TextView) content.findViewById(R.id.content_date)).getText().toString());
		// The HTML of content:encoded reaches the web view unchanged.
		assertEquals("<p>Boats, music and <b>food</b> along the quay all weekend.</p>", webData(content));

		// an entry without content:encoded shows its description
		row(2).itemView.performClick();
		content = Robolectric.buildActivity(RSSClassicContentActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
		assertEquals("<p>The lane runs from the station to the park.</p>", webData(content));

		// The Up arrow must be shown for the home click below to mean anything.
		assertTrue((page.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		assertTrue(shadowOf(page).clickMenuItem(android.R.id.home));
		Intent up = shadowOf(page).getNextStartedActivity();
		assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
		// CLEAR_TOP returns to the existing home activity instead of stacking a new one, and the
		// page finishes itself.
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(page.isFinishing());
	}

	private static String webData(RSSClassicContentActivity content) {
		WebView web = (WebView) content.findViewById(R.id.content_web);
		// Fails plainly if the screen never loaded HTML, rather than with a null dereference
		// below.
		assertNotNull(shadowOf(web).getLastLoadDataWithBaseURL());
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}
}
