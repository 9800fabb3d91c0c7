/*
 * Drives Radio243879_PlaylistManager with EXPAND, LOAD, SAVE and CANCEL intents and checks the
 * local broadcasts it answers with. Each broadcast is recorded as its name after the broadcast
 * prefix, with the STATUS extra appended when present. run() hands all its intents to the service
 * before draining the worker looper and then the main looper, and it returns and clears what was
 * heard. setUp installs a shell playlist, with only its folder set, as the manager's static
 * current playlist, which EXPAND then fills from the resource arrays.
 */
package com.mivorio.dev768336.app859003;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Prefix of both the manager's actions (action.) and its broadcasts (broadcast.).
	 */
	static final String P = "com.mivorio.dev768336.app859003.Radio243879.PlaylistManager.";
	static final String X = "com.mivorio.dev768336.app859003.PlaylistManager.extra.";
	static final String FILE = "Radio243879_playlist.json";
	final Application app = RuntimeEnvironment.getApplication();
	final List<String> events = new ArrayList<>();
	ServiceController<Radio243879_PlaylistManager> manager;

	@Before
	public void setUp() {
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
			filter.addAction(P + "broadcast." + b);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(X + "STATUS");
				// 10 is the length of "broadcast.", so an action ending in
				// broadcast.PLAYLIST_NOT_LOADED with status STALE is recorded as
				// "PLAYLIST_NOT_LOADED STALE".
				events.add(intent.getAction().substring(P.length() + 10) + (status != null ? " " + status : ""));
			}
		}, filter);
		manager = Robolectric.buildService(Radio243879_PlaylistManager.class).create();
		// the shell list the radio page hands over before expanding
		Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(app);
		shell.folder = "Radio243879/radio_playlist_859003_768336_243879";
		Radio243879_PlaylistManager.setCurrentPlaylist(shell.build());
	}

	private Intent expandIntent() {
		// Four parallel resource arrays give each track's file, title, description and type; with
		// a file name and SAVE_AFTER_EXPANDING, this one intent yields EXPANDED and then SAVED.
		return new Intent(P + "action.EXPAND").putExtra(X + "FILES_RES_ID", R.array.Radio243879_track_files)
				.putExtra(X + "TITLES_RES_ID", R.array.Radio243879_track_titles)
				.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Radio243879_track_descriptions)
				.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Radio243879_track_types)
				.putExtra(X + "FILENAME", FILE).putExtra(X + "SAVE_AFTER_EXPANDING", true);
	}

	private List<String> run(Intent... intents) {
		for (Intent intent : intents)
			manager.withIntent(intent).startCommand(0, 1);
		// mServiceLooper is IntentService's worker looper, reached by reflection; the main looper
		// is idled after it so broadcasts sent from the worker are delivered.
		shadowOf((Looper) ReflectionHelpers.getField(manager.get(), "mServiceLooper")).idle();
		shadowOf(Looper.getMainLooper()).idle();
		List<String> result = new ArrayList<>(events);
		events.clear();
		return result;
	}

	private Intent load(String filename) {
		return new Intent(P + "action.LOAD").putExtra(X + "FILENAME", filename);
	}

	@Test
	public void expandsSavesAndLoads() throws Exception {
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expandIntent()));
		Playlist expanded = Radio243879_PlaylistManager.getCurrentPlaylist();
		// Three entries, one for each item in the track arrays.
		assertEquals(3, expanded.size());
		assertEquals("http://127.0.0.1:8802/stream", expanded.getItem(1).url);
		assertTrue(expanded.getItem(1).type.isLiveStream());
		assertTrue(app.getFileStreamPath(FILE).exists());

		assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(load(FILE)));
		Playlist loaded = Radio243879_PlaylistManager.getCurrentPlaylist();
		// LOAD builds a new object equal in content to the expanded one.
		assertTrue(loaded != expanded && loaded.isSamePlaylist(expanded));
		assertEquals(expanded.items, loaded.items);

		// SAVE writes the current playlist under another name, which then loads.
		assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(new Intent(P + "action.SAVE").putExtra(X + "FILENAME", "copy.json")));
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(load("copy.json")));

		// saved at 1 ms, past the default MAX_AGE_MILLISECS of 24 h
		try (OutputStream out = app.openFileOutput("old.json", 0)) {
			out.write("{\"timestamp\":1,\"items\":[]}".getBytes("UTF-8"));
		}
		// Both failures arrive as PLAYLIST_NOT_LOADED and are told apart by the STATUS extra.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run(load("old.json")));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(load("missing.json")));
	}

	@Test
	public void cancelDuringExpand() {
		// Only the cancellation error is heard, with no EXPANDED or SAVED broadcast, and no file
		// is written.
		assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), run(expandIntent(), new Intent(P + "action.CANCEL")));
		assertFalse(app.getFileStreamPath(FILE).exists());
	}
}
