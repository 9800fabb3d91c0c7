/*
 * Exercises the download and audio cache services under Robolectric against a local HTTP server:
 * FileDownloader's fetch, cancel and failure paths, AudioCacheService's download, save, load and
 * delete actions, and AudioCacheUpdater recording a download into a named cache file. Services are
 * driven by hand through run(), and outcomes are read from the local broadcasts that listen()
 * records into heard, in arrival order, together with files on disk and cache state.
 */
package com.mivorio.dev768336.app859003;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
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

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

	/**
	 * Prefix shared by every action and extra name below; heardActions strips it off.
	 */
	private static final String P = "com.mivorio.dev768336.app859003.";
	private static final String URL = "http://127.0.0.1:8765/audio/tone.wav";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every broadcast caught by listen, in arrival order; cleared by hand between phases.
	 */
	private final List<Intent> heard = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// Starts the local HTTP server that the downloads below fetch from.
		StandInServer.start();
	}

	private void listen(String... actions) {
		IntentFilter filter = new IntentFilter();
		// A filter naming a category matches only intents whose categories it lists, so DEFAULT is
		// added for broadcasts that carry it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : actions)
			filter.addAction(P + action);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, filter);
	}

	private List<String> heardActions() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : heard)
			actions.add(intent.getAction().substring(P.length()));
		return actions;
	}

	/**
	 * The latest broadcast with this action, or null when none was heard.
	 */
	private Intent last(String action) {
		Intent found = null;
		for (Intent intent : heard)
			if (intent.getAction().equals(P + action))
				found = intent;
		return found;
	}

	private static void idleMain() {
		// LocalBroadcastManager delivers on the main looper, so recorded broadcasts appear only
		// after this idle.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs a started IntentService as the host would: create, start, then both loopers. */
	private Service run(Intent intent) throws Exception {
		// The class comes from the intent's component, so run() also takes the intents that
		// services start for each other.
		Service service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent)
				.create().startCommand(0, 1).get();
		// mServiceLooper is the IntentService's worker looper, reached by reflection; idling it
		// runs the queued onHandleIntent before the main looper is idled.
		shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
		idleMain();
		return service;
	}

	private Intent nextStarted() {
		// Pops the next service start the app made, or null when there was none.
		return shadowOf(app).getNextStartedService();
	}

	/**
	 * Stamped 5, so the cancels below are compared against it: 4 is earlier, 6 later.
	 */
	private Intent download(String url, String toPath) {
		return new Intent(app, FileDownloader.class).putExtra(FileDownloader.EXTRA_FROM_URI, url)
				.putExtra(FileDownloader.EXTRA_TO_PATH, toPath).putExtra(FileDownloader.EXTRA_TIMESTAMP, 5L);
	}

	private Intent cancel(String url, long timestamp) {
		return new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class)
				.putExtra(FileDownloader.EXTRA_FROM_URI, url).putExtra(FileDownloader.EXTRA_TIMESTAMP, timestamp);
	}

	/**
	 * For example DOWNLOAD becomes the action P + AudioCache.action.DOWNLOAD aimed at
	 * AudioCacheService.
	 */
	private Intent cacheAction(String action) {
		return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
	}

	@Test
	public void fileDownloaderFetchesRefusesHtmlAndCancels() throws Exception {
		listen("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
				"FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.ERROR", "FileDownloader.broadcast.CANCELLED");
		File dest = new File(app.getCacheDir(), "tone.wav");
		Service downloader = run(download(URL, dest.getPath()));
		// The whole download yields exactly these three broadcasts, in this order.
		assertEquals(Arrays.asList("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
				"FileDownloader.broadcast.DOWNLOADED"), heardActions());
		assertArrayEquals(Files.readAllBytes(new File(System.getProperty("standin.www"), "audio/tone.wav").toPath()),
				Files.readAllBytes(dest.toPath()));

		// A cancel stamped before the download or naming another URI is ignored; none reaches the
		// worker as a download job of its own.
		downloader.onStartCommand(cancel(URL, 4L), 0, 2);
		downloader.onStartCommand(cancel(URL + "?other", 6L), 0, 3);
		// Of the three cancels only this one, stamped 6 for the same URI, is acted on.
		downloader.onStartCommand(cancel(URL, 6L), 0, 4);
		shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
		idleMain();
		// Three download broadcasts plus the one CANCELLED: 3 + 1 = 4.
		assertEquals(4, heard.size());
		assertEquals(URL, last("FileDownloader.broadcast.CANCELLED").getStringExtra(FileDownloader.EXTRA_FROM_URI));

		heard.clear();
		File page = new File(app.getCacheDir(), "page.html");
		run(download("http://127.0.0.1:8765/page.html", page.getPath())
				.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html"))));
		assertEquals(Arrays.asList("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.ERROR"), heardActions());
		assertFalse(page.exists());

		// a download broken off by the server leaves no part file
		heard.clear();
		File part = new File(app.getCacheDir(), "stream.mp3");
		// run blocks until the worker ends, so the server is stopped from another thread after
		// half a second to break off the download.
		new Thread(() -> {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				// stop at once
			}
			StandInServer.stop(8801);
		}).start();
		run(download("http://127.0.0.1:8801/stream", part.getPath()));
		assertEquals(Arrays.asList("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.ERROR"), heardActions());
		assertFalse(part.exists());
	}

	@Test
	public void cacheServiceDownloadsSavesLoadsAndDeletes() throws Exception {
		listen("AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.SAVED", "AudioCache.broadcast.DELETED");
		// Handling DOWNLOAD starts another service, which nextStarted hands to run below.
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class,
				cacheAction("DOWNLOAD").putExtra(FileDownloader.EXTRA_FROM_URI, URL)).create().startCommand(0, 1);
		AudioCacheService service = controller.get();
		run(nextStarted());
		CacheItem item = service.getItem(URL);
		assertEquals(CacheItem.Status.DOWNLOADED, item.status);
		assertTrue(item.downloaded);
		assertTrue(new File(item.path).isFile());
		assertEquals(service.cache.getDirectory(), new File(item.path).getParent());
		assertEquals(item.path, last("AudioCache.broadcast.DOWNLOADED").getStringExtra(FileDownloader.EXTRA_TO_PATH));

		// SAVE_CACHE and LOAD_CACHE are each finished by a service that the cache service starts,
		// run here by hand.
		service.onStartCommand(cacheAction("SAVE_CACHE").putExtra(P + "extra.FILENAME", "test_cache.dat"), 0, 2);
		run(nextStarted());
		assertEquals("test_cache.dat", last("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
		service.onStartCommand(cacheAction("LOAD_CACHE").putExtra(P + "extra.FILENAME", "test_cache.dat"), 0, 3);
		run(nextStarted());
		AudioCacheMap loaded = AudioCacheService.getCache("test_cache.dat");
		// Loading gives a separate map instance that still holds the downloaded entry's path and
		// status.
		assertNotSame(service.cache, loaded);
		assertTrue(loaded.contains(URL));
		assertEquals(item.path, loaded.getPath(URL));
		assertEquals(CacheItem.Status.DOWNLOADED, loaded.getStatus(URL));

		service.onStartCommand(cacheAction("DELETE").putExtra(FileDownloader.EXTRA_FROM_URI, URL), 0, 4);
		// DELETE is not run by hand; this polls up to 500 × 10 ms, five seconds in all, idling the
		// main looper each round until DELETED is heard.
		for (int i = 0; i < 500 && last("AudioCache.broadcast.DELETED") == null; i++) {
			Thread.sleep(10);
			idleMain();
		}
		assertFalse(new File(item.path).exists());
		assertFalse(service.isCached(URL));
		// Deletion returns the item to READY rather than removing it.
		assertEquals(CacheItem.Status.READY, service.getItem(URL).status);

		// With no active network, DOWNLOAD starts no service, leaves the item READY and stops the
		// foreground state.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		service.onStartCommand(cacheAction("DOWNLOAD").putExtra(FileDownloader.EXTRA_FROM_URI, URL), 0, 5);
		assertNull(nextStarted());
		assertEquals(CacheItem.Status.READY, service.getItem(URL).status);
		assertTrue(shadowOf(service).isForegroundStopped());
		controller.destroy();
	}

	@Test
	public void updaterRecordsADownloadForAnotherCacheFile() throws Exception {
		listen("AudioCache.broadcast.DOWNLOADED", "AudioCacheUpdater.broadcast.SAVED", "AudioCacheUpdater.broadcast.ERROR");
		// A cache file already holding an unrelated key, to show that recording the download keeps
		// saved entries.
		AudioCacheMap other = new AudioCacheMap();
		other.setFlag("http://example/kept.wav", true);
		other.save(app, "other_cache.dat", new DownloadCanceller());
		// START only brings the cache service up; the download below is run on its own.
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, cacheAction("START"))
				.create().startCommand(0, 1);

		// The download was asked for while other_cache.dat was the current cache file.
		File dest = new File(app.getCacheDir(), "tone.wav");
		// With this extra the finished download is recorded in other_cache.dat; the service the
		// downloader starts is then run.
		run(download(URL, dest.getPath()).putExtra(AudioCacheUpdater.EXTRA_AUDIO_CACHE_FILENAME, "other_cache.dat"));
		run(nextStarted());
		// The updater's SAVED is heard before the cache service's DOWNLOADED.
		assertEquals(Arrays.asList("AudioCacheUpdater.broadcast.SAVED", "AudioCache.broadcast.DOWNLOADED"), heardActions());
		AudioCacheMap saved = new AudioCacheMap();
		saved.load(app, "other_cache.dat", new DownloadCanceller());
		assertTrue(saved.contains(URL));
		assertEquals(dest.getAbsolutePath(), saved.getPath(URL));
		assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(URL));
		assertTrue(saved.contains("http://example/kept.wav"));

		// A SAVE_AUDIO request for the same key and file is answered with ERROR, the third
		// broadcast heard.
		run(new Intent(AudioCacheUpdater.ACTION_SAVE_AUDIO, null, app, AudioCacheUpdater.class)
				.putExtra(AudioCacheUpdater.EXTRA_AUDIO_CACHE_FILENAME, "other_cache.dat").putExtra(AudioCacheUpdater.EXTRA_KEY, URL));
		assertEquals("AudioCacheUpdater.broadcast.ERROR", heardActions().get(2));
		controller.destroy();
	}
}
