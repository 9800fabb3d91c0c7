/*
 * Opens Radio243879 from the home page and acts as the host that runs whatever the page starts and
 * binds. Each service class gets one controller, created on demand and destroyed after the test.
 * Binds are answered with the binder of that same instance, registered before the page opens.
 * host() drains the main looper and every started service, running IntentService work on its own
 * looper, while real time and looper time advance together in 20 ms steps. The tests follow
 * playback from the list, the option menu's modes, the track info dialog, and a reopened page with
 * a saved list.
 */
package com.mivorio.dev768336.app859003;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The radio page opened from the home screen, with this test as the host that runs the services
 * the page starts and binds.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio243879Test {
	/**
	 * Prefix of the playlist manager's actions, used to check the order of the starts recorded in
	 * started.
	 */
	static final String MANAGER = "com.mivorio.dev768336.app859003.Radio243879.PlaylistManager.action.";
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by class name, so a started service and a bound one are the same instance.
	 */
	final Map<String, ServiceController<?>> services = new HashMap<>();
	/**
	 * Intents registered as binds; host() uses them to drop the starts Robolectric records for
	 * binds.
	 */
	final List<Intent> bindings = new ArrayList<>();
	/**
	 * Actions of the services host() started, in order; tests clear it before a step they check.
	 */
	final List<String> started = new ArrayList<>();
	/**
	 * Every page opened, so tearDown can end the ones still alive.
	 */
	final List<ActivityController<Radio243879>> pages = new ArrayList<>();
	ActivityController<Radio243879> opened;
	String[] stations;

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		stations = app.getResources().getStringArray(R.array.Radio243879_track_files);
		for (String url : stations)
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 100));
		// Both binds are registered before any page opens, so the page's bindService calls find a
		// binder.
		bind(new Intent("com.mivorio.dev768336.app859003.audio.action.START", null, app, AudioService.class));
		bind(new Intent(app, AudioCacheService.class));
	}

	/** The pages and services end, so that their receivers hear no later test. */
	@After
	public void tearDown() {
		for (ActivityController<Radio243879> page : pages)
			if (!page.get().isDestroyed())
				page.pause().stop().destroy();
		for (ServiceController<?> service : services.values())
			service.destroy();
	}

	/** The host's one instance of a service of the app. */
	@SuppressWarnings("unchecked")
	private <T extends Service> ServiceController<T> service(Class<T> type) {
		ServiceController<?> controller = services.get(type.getName());
		// create() runs onCreate once, on the first request.
		if (controller == null) {
			controller = Robolectric.buildService(type).create();
			services.put(type.getName(), controller);
		}
		return (ServiceController<T>) controller;
	}

	/** What the host hands over when the page binds with this intent. */
	private void bind(Intent intent) throws Exception {
		Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class)).get();
		// onBind is called here, and its binder is what bindService with an equal intent hands the
		// page.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
		bindings.add(intent);
	}

	/** Robolectric lists a bind as a start too; the host only binds. */
	private boolean isBinding(Intent intent) {
		for (Intent binding : bindings)
			if (binding.filterEquals(intent))
				return true;
		return false;
	}

	/** Runs, as the host would, the services the app starts, and lets the given time pass. */
	private void host(long millis) throws Exception {
		Intent next;
		// A do-while, so even host(0) drains once; host(500) makes 25 passes of 20 ms.
		do {
			shadowOf(Looper.getMainLooper()).idle();
			while ((next = shadowOf(app).getNextStartedService()) != null) {
				// A start that matches a bind is skipped, because the host only binds that
				// service.
				if (isBinding(next))
					continue;
				started.add(next.getAction());
				ServiceController<?> controller = service(Class.forName(next.getComponent().getClassName()).asSubclass(Service.class));
				controller.withIntent(next).startCommand(0, 1);
				// Work queued on an IntentService waits on its worker looper until that looper is
				// idled.
				if (controller.get() instanceof IntentService)
					shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
				shadowOf(Looper.getMainLooper()).idle();
			}
			// The real sleep lets threads outside the looper, such as a track info task, make
			// progress, while idleFor moves the looper clock by the same 20 ms.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			millis -= 20;
		} while (millis > 0);
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	private Radio243879 open() throws Exception {
		Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
		((ListView) home.findViewById(R.id.activity_000_pages)).performItemClick(null, 0, 0);
		opened = Robolectric.buildActivity(Radio243879.class, shadowOf(home).getNextStartedActivity()).setup();
		pages.add(opened);
		// Half a second of hosting lets the manager's starts run and the player begin.
		host(500);
		return opened.get();
	}

	private View row(Radio243879 page, int position) {
		// findViewHolderForAdapterPosition gives null for a row that is not laid out, so the row
		// must be on screen.
		return ((RecyclerView) page.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
	}

	/** A long press on the row, then the item of its context menu with that title. */
	private void contextMenu(Radio243879 page, int position, String title) throws Exception {
		row(page, position).performLongClick();
		// The context menu is the latest AlertDialog, and its list adapter gives the item titles.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		// Every item with the given title is clicked.
		for (int i = 0; i < items.getCount(); i++)
			if (title.equals(items.getItem(i).toString()))
				shadowOf(menu).clickOnItem(i);
		// a track info task reads the station on its own thread
		for (int i = 0; i < 250 && page.pendingTask != null; i++)
			host(20);
		// The loop above allows up to 250 passes of 20 ms, about 5 s, for the page's pending task;
		// this adds 100 ms for its result to show.
		host(100);
	}

	private String shared(Activity page) {
		// Takes the next started activity, so each share can be read only once.
		Intent share = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void playsFromTheListAndFollowsThePlayer() throws Exception {
		Radio243879 page = open();
		AudioService player = service(AudioService.class).get();
		// LOAD is the first start; EXPAND also runs and fills the list of three stations.
		assertEquals(MANAGER + "LOAD", started.get(0));
		assertTrue(started.contains(MANAGER + "EXPAND"));
		assertEquals(3, ((RecyclerView) page.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Night Jazz", text(row(page, 1).findViewById(R.id.row_title)));
		// Opening the page alone leaves the first station playing.
		assertEquals(AudioService.State.Playing, player.getPlayerState());
		assertEquals(stations[0], player.getCurrentItem().url);
		assertEquals("Harbour FM", text(page.findViewById(R.id.track_title)));

		row(page, 1).performClick();
		// 3500 ms hosted, less the 100 ms preparation, is shown as 0:03.
		host(3500);
		assertEquals(stations[1], player.getCurrentItem().url);
		assertEquals("Night Jazz", text(page.findViewById(R.id.track_title)));
		assertEquals("0:03", text(page.findViewById(R.id.time_current)));
		assertEquals(View.VISIBLE, row(page, 1).findViewById(R.id.row_now_playing).getVisibility());
		// Only the playing row shows the now-playing marker.
		assertEquals(View.INVISIBLE, row(page, 0).findViewById(R.id.row_now_playing).getVisibility());

		page.findViewById(R.id.pause).performClick();
		// host(0) still makes one pass, which is enough for the pause to arrive.
		host(0);
		assertTrue(player.isPaused());
		assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.pause).getVisibility());
		View time = page.findViewById(R.id.time_current);
		// While paused, the elapsed time changes visibility: it differs after 500 ms and is back
		// after another 500.
		int before = time.getVisibility();
		host(500);
		assertTrue(time.getVisibility() != before);
		host(500);
		assertEquals(before, time.getVisibility());

		page.findViewById(R.id.stop).performClick();
		host(1000);
		assertTrue(player.isStopped());
		// After stop, the title is cleared, the time is reset, and the time stays shown.
		assertEquals("", text(page.findViewById(R.id.track_title)));
		assertEquals("0:00", text(time));
		assertEquals(View.VISIBLE, time.getVisibility());

		// the page turned: the stopped player, let go of, ends; Play on the new page starts its list
		services.remove(AudioService.class.getName()).destroy();
		bind(new Intent("com.mivorio.dev768336.app859003.audio.action.START", null, app, AudioService.class));
		page = opened.recreate().get();
		host(500);
		page.findViewById(R.id.play).performClick();
		host(500);
		// service() now gives the new instance.
		player = service(AudioService.class).get();
		assertEquals(AudioService.State.Playing, player.getPlayerState());

		// a station that cannot be played says so
		ShadowMediaPlayer.addException(DataSource.toDataSource(stations[2]), new IOException("refused"));
		row(page, 2).performClick();
		host(500);
		assertTrue(player.isStopped());
		// The title field shows the cannot-play text with the station's title.
		assertEquals(page.getString(R.string.audio_cannot_play, "Classic Hall"), text(page.findViewById(R.id.track_title)));
	}

	@Test
	public void menuKeepsModesRefreshesSharesAndStops() throws Exception {
		Radio243879 page = open();
		AudioService player = service(AudioService.class).get();
		// The menu stores its modes in these preferences and also sets them on the player.
		SharedPreferences prefs = app.getSharedPreferences("com.mivorio.dev768336.app859003.AudioActivity", 0);
		shadowOf(page).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		shadowOf(page).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
		shadowOf(page).clickMenuItem(R.id.repeat_mode_single);
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
		shadowOf(page).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
		shadowOf(page).clickMenuItem(R.id.repeat_mode_off);
		assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.OFF, player.getPlaylist().repeatMode);

		// Shuffle is switched on before refresh, so the check below shows the mode outlives the
		// new playlist.
		shadowOf(page).clickMenuItem(R.id.shuffle_mode_on);
		Playlist before = player.getPlaylist();
		started.clear();
		shadowOf(page).clickMenuItem(R.id.refresh);
		host(500);
		// Refresh expands again instead of loading.
		assertEquals(MANAGER + "EXPAND", started.get(0));
		// A new playlist object, equal in content to the old one, reaches the player.
		assertTrue(player.getPlaylist() != before && player.getPlaylist().isSamePlaylist(before));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		assertEquals(3, ((RecyclerView) page.findViewById(R.id.recycler)).getAdapter().getItemCount());

		shadowOf(page).clickMenuItem(R.id.share);
		// The share text is "Listening to", then the current station's title and its URL.
		assertEquals("Listening to Harbour FM " + stations[0], shared(page));
		shadowOf(page).clickMenuItem(R.id.stop);
		host(500);
		assertTrue(player.isStopped());
	}

	@Test
	public void trackInfoShowsTheStationsFiguresAndShares() throws Exception {
		Radio243879 page = open();
		contextMenu(page, 0, "Track info");
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		// The dialog lists the figures it read for the first station.
		assertEquals("The station is on the air\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 100\n"
				+ "Bitrate: 128 kbps", text(info.findViewById(R.id.shoutcast_text)));
		// The clock decides which of the station's two songs is current: elapsed milliseconds
		// divided by SONG_MILLIS, modulo 2.
		String song = StandInServer.STATION_SONGS[0][(int) (System.currentTimeMillis() / StandInServer.SONG_MILLIS % 2)];
		assertEquals("Harbour FM\n\n" + song, text(info.findViewById(R.id.title_text)));

		StandInServer.stop(8803);
		// Robolectric prepares a page's dialog only when it first creates it: a fresh page
		page = open();
		// After StandInServer.stop(8803), track info for the third row shows no figures: the
		// figure text is hidden and only the title and description remain.
		contextMenu(page, 2, "Track info");
		info = ShadowDialog.getLatestDialog();
		assertEquals("Classic Hall", text(info.findViewById(R.id.title_text)));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals("Symphonies, chamber music and opera.", text(info.findViewById(R.id.description_text)));

		// Share from the context menu names the long-pressed row's station.
		contextMenu(page, 2, "Share");
		assertEquals("Listening to Classic Hall " + stations[2], shared(page));
	}

	@Test
	public void reopenedWithinADayLoadsTheSavedList() throws Exception {
		// The second station is playing when the page is left.
		row(open(), 1).performClick();
		host(500);
		opened.pause().stop().destroy();
		host(500);
		started.clear();
		// the player reaches the reopened page only after its list has loaded
		ComponentName player = new ComponentName(app, AudioService.class);
		// With AudioService unbindable, the reopened page gets no player by itself; the test
		// connects it later through the page's playerConnection.
		shadowOf(app).declareComponentUnbindable(player);
		Radio243879 again = open();
		// Reopened within a day, the saved list is loaded and not expanded again.
		assertEquals(MANAGER + "LOAD", started.get(0));
		assertFalse(started.contains(MANAGER + "EXPAND"));
		assertEquals(3, ((RecyclerView) again.findViewById(R.id.recycler)).getAdapter().getItemCount());
		// The binder comes from the same player instance that kept running after the first page
		// ended.
		ReflectionHelpers.<ServiceConnection>getField(again, "playerConnection")
				.onServiceConnected(player, service(AudioService.class).get().onBind(null));
		host(500);
		// and the station playing when the page was left plays on
		assertEquals(stations[1], service(AudioService.class).get().getCurrentItem().url);
	}
}
