package com.mivorio.dev768336.app859003;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShoutcastMetadataTaskTest {

	private static MediaItem fetch(String url) throws InterruptedException {
		// The callback runs on the main looper, so the looper is idled between sleeps; result
		// stays null after 500 rounds with no reply.
		MediaItem[] result = new MediaItem[1];
		new ShoutcastMetadataTask(metadata -> result[0] = metadata).execute(url);
		for (int i = 0; i < 500 && result[0] == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return result[0];
	}

	@Test
	public void readsStationFiguresAndSongOrNothingFromASilentStation() throws Exception {
		StandInServer.start();
		HttpURLConnection listener = (HttpURLConnection) new URL("http://127.0.0.1:8802/stream").openConnection();
		// Reading one byte makes station 8802 count this connection as an open stream before its
		// figures are asked.
		listener.getInputStream().read();
		try {
			MediaItem item = fetch("http://127.0.0.1:8802/stream");
			// current, status, peak, max, unique listeners, bitrate
			assertArrayEquals(new int[] { 1, 1, 1, 100, 1, 96 }, new int[] { item.currentListeners, item.status,
					item.peakListeners, item.maxListeners, item.uniqueListeners, item.bitrate });
			// The song changes with the clock, so either of the station's songs is accepted; the
			// message shows the one read.
			assertTrue(item.getSongTitle(), Arrays.asList(StandInServer.STATION_SONGS[1]).contains(item.getSongTitle()));
		} finally {
			listener.disconnect();
		}

		StandInServer.stop(8803);
		// A refused station yields the shared empty item, the very same instance.
		assertSame(MediaItem.empty(), fetch("http://127.0.0.1:8803/stream"));
	}
}
