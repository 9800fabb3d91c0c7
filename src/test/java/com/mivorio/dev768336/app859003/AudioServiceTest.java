/*
 * Drives AudioService directly through start intents on a Robolectric service controller.
 * ShadowMediaPlayer plays the first two station URLs from the resources, which form a two-track
 * playlist. Every local broadcast the service sends (state change, now-playing text or error)
 * becomes a string in events, so each test checks the whole sequence the service announced.
 * command() sends one action and then runs the main looper, while play() moves the looper's clock
 * forward so preparation finishes or a track runs out. setUp hands the playlist to the service
 * before any command is sent.
 */
package com.mivorio.dev768336.app859003;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Action prefix; command() appends the action name, for example PLAY.
	 */
	static final String A = "com.mivorio.dev768336.app859003.audio.action.";
	/**
	 * Prefix of the extra keys, joined with names such as TRACK_INDEX, STATE or CURRENT_ITEM.
	 */
	static final String X = "com.mivorio.dev768336.app859003.extra.";
	static final String STATE_CHANGED = "com.mivorio.dev768336.app859003.broadcast.STATE_CHANGED";
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One entry per broadcast: a state change as state and title, e.g. "Playing Two"; an error as
	 * its message; a now-playing change as its text, e.g. "Two".
	 */
	final List<String> events = new ArrayList<>();
	Playlist playlist;
	ServiceController<AudioService> controller;
	AudioService service;

	@Before
	public void setUp() {
		// Every station gets a 60000 ms track with a 100 ms preparation delay, so play(100)
		// reaches Playing and play(100 + 60000) runs a track to its end.
		String[] urls = app.getResources().getStringArray(R.array.Radio243879_track_files);
		for (String url : urls)
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 100));
		// Both items are typed LIVE_STREAM, which is why isStreaming() holds once playing; the
		// titles One and Two are what the events name.
		playlist = new Playlist.PlaylistExpander("radio", "Radio").expand(new String[] {urls[0], urls[1]},
				new String[] {"One", "Two"}, new String[] {"", ""}, new String[] {"LIVE_STREAM", "LIVE_STREAM"})
				.buildPlaylist();
		// The notification's content intent opens this class, as the first test checks.
		playlist.ownerClassName = Radio243879.class.getName();
		IntentFilter filter = new IntentFilter(STATE_CHANGED);
		filter.addAction("com.mivorio.dev768336.app859003.broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction("com.mivorio.dev768336.app859003.broadcast.ERROR");
		// An intent filter rejects an intent carrying a category it does not list, so broadcasts
		// sent with the default category still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Null when the extra is absent; it is dereferenced only on the state-change
				// branch.
				AudioItem item = intent.getParcelableExtra(X + "CURRENT_ITEM");
				String action = intent.getAction();
				// An action ending in ERROR reads ERROR_MESSAGE, giving e.g. "Cannot play One";
				// the other non-state action reads NOW_PLAYING_TEXT.
				events.add(STATE_CHANGED.equals(action) ? intent.getStringExtra(X + "STATE") + " " + item.title
						: intent.getStringExtra(X + (action.endsWith("ERROR") ? "ERROR_MESSAGE" : "NOW_PLAYING_TEXT")));
			}
		}, filter);
		// Only onCreate runs here; no start command reaches the service until command().
		controller = Robolectric.buildService(AudioService.class).create();
		service = controller.get();
		service.setPlaylist(playlist);
	}

	private void command(String action, int index) {
		// Flags 0 and start id 1; idling the main looper afterwards runs the posted work and
		// delivers the local broadcasts, which LocalBroadcastManager hands out through the main
		// looper.
		controller.withIntent(new Intent(A + action).putExtra(X + "TRACK_INDEX", index)).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the player finish preparing, or play for the given time. */
	private void play(long millis) {
		// Advancing the looper clock fires ShadowMediaPlayer's delayed callbacks, such as
		// preparation done or track completed, once they fall due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void playsPausesMovesAndStops() {
		command("PLAY", 1);
		// Still Preparing, because the 100 ms preparation delay has not passed.
		assertEquals(AudioService.State.Preparing, service.getPlayerState());
		play(100);
		assertTrue(service.isPlaying() && service.isStreaming());
		assertSame(playlist.getItem(1), service.getCurrentItem());
		assertEquals("Two", service.getNowPlayingText());
		// the notification opens the owning page, which then does not autoplay
		Intent opened = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(Radio243879.class.getName(), opened.getComponent().getClassName());
		assertTrue(opened.getBooleanExtra("fromNotification", false));
		command("PAUSE", 0);
		assertTrue(service.isPaused());
		command("PLAY", 1); // resumes
		command("PAUSE", 0);
		// With restore state off, PLAY starts the track again, which the events show as "Two" then
		// "Preparing Two" instead of a lone "Playing Two".
		service.setRestoreState(false);
		command("PLAY", 1); // starts afresh
		command("NEXT", 0); // after the last track with repeat off: nothing
		command("PREV", 0);
		// PREV from the second track goes to the first, and play(100) lets it reach Playing.
		play(100);
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		command("PREV", 0); // before the first comes the last
		play(100);
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		command("NEXT", 0); // shuffled: the only other track, even after the last
		// STOP arrives while the shuffled track is still Preparing, so the last event is "Stopped
		// One".
		command("STOP", 0);
		assertTrue(service.isStopped() && !service.hasTrack());
		assertEquals(-1, service.getCurrentPosition());
		assertTrue(shadowOf(service).isForegroundStopped());
		// Each new track is announced by its now-playing text, then Preparing, then Playing after
		// play(); NEXT at the end with repeat off adds nothing, and resuming adds only Playing.
		assertEquals(Arrays.asList("Two", "Preparing Two", "Playing Two", "Paused Two", "Playing Two", "Paused Two",
				"Two", "Preparing Two", "One", "Preparing One", "Playing One", "Two", "Preparing Two", "Playing Two",
				"One", "Preparing One", "Stopped One"), events);
	}

	@Test
	public void endOfTrackFollowsRepeatMode() {
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		command("PLAY", 1);
		// 100 ms to prepare plus 60000 ms of track; with ONE_TRACK the end restarts the same item,
		// so the events stop at its second Preparing.
		play(100 + 60000);
		assertEquals(Arrays.asList("Two", "Preparing Two", "Playing Two", "Two", "Preparing Two"), events);
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// This span covers the restarted item's preparation and full length; with repeat off, its
		// end stops the player.
		play(100 + 60000);
		assertTrue(service.isStopped());
		// The index stays on the finished track instead of moving on or resetting.
		assertEquals(1, playlist.getCurrentIndex());
	}

	@Test
	public void deadStationReportsErrorAndStops() {
		// Setting the data source of the first station will throw.
		ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getItem(0).url), new IOException("refused"));
		command("PLAY", 0);
		assertTrue(service.isStopped());
		// Title, then Stopped, then the error message, with no Preparing in between.
		assertEquals(Arrays.asList("One", "Stopped One", "Cannot play One"), events);
	}

	@Test
	public void playOfAnotherPlaylistLoadsItFirst() throws Exception {
		// The playlist is written to radio.json in the app's files directory, the file the
		// manager's load intent names.
		try (DataOutputStream out = new DataOutputStream(app.openFileOutput("radio.json", 0))) {
			new Playlist.PlaylistLoader(playlist).write(out);
		}
		service.setPlaylist(null);
		// With no playlist and no playlist id, PLAY leaves the service stopped.
		command("PLAY", 1);
		assertTrue(service.isStopped());
		// PLAYLIST_ID names the list to play; firing the PendingIntent is recorded by Robolectric
		// as a started service.
		controller.withIntent(new Intent(A + "PLAY").putExtra(X + "TRACK_INDEX", 1).putExtra(X + "PLAYLIST_ID", "radio")
				.putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0,
						Radio243879_PlaylistManager.createLoadIntent(app, "radio.json"), PendingIntent.FLAG_IMMUTABLE)))
				.startCommand(0, 1);
		// A real manager is built from the intent the service fired. Its work runs on the
		// IntentService worker looper, reached by reflection, and idling that looper and then the
		// main one hands the loaded list back to the audio service.
		Radio243879_PlaylistManager manager = Robolectric.buildService(Radio243879_PlaylistManager.class,
				shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
		shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper")).idle();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.getPlaylist().isSamePlaylist(playlist));
		// Preparing, since no time has passed for the 100 ms delay; the current item is the second
		// one, as requested.
		assertEquals(AudioService.State.Preparing, service.getPlayerState());
		assertEquals(playlist.getItem(1), service.getCurrentItem());
	}

	@Test
	public void interstitialReceiverKeepsTheItemOfAwaitedPause() {
		IntentFilter filter = new IntentFilter(STATE_CHANGED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// InterstitialHelperBase's receiver listens on the same state-change broadcast as the
		// events receiver.
		LocalBroadcastManager.getInstance(app).registerReceiver(new InterstitialHelperBase.AudioServiceReceiver(), filter);
		// These are static fields, so they are set here before playing instead of being left from
		// an earlier run.
		InterstitialHelperBase.currentItem = null;
		InterstitialHelperBase.awaitingCurrentItem = true;
		command("PLAY", 1);
		play(100);
		command("PAUSE", 0);
		// The first pause, while awaiting, stores the paused item and clears the awaiting flag.
		assertSame(playlist.getItem(1), InterstitialHelperBase.currentItem);
		assertFalse(InterstitialHelperBase.awaitingCurrentItem);
		command("PLAY", 0);
		play(100);
		command("PAUSE", 0);
		// With the flag now false, the second pause leaves the stored item as it was.
		assertSame(playlist.getItem(1), InterstitialHelperBase.currentItem);
	}
}
