package com.mivorio.dev768336.app859003;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that cache file and answers
 * SAVED, CANCELLED or ERROR with the request's extras. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

	static final String BROADCAST_SAVED = "com.mivorio.dev768336.app859003.AudioCacheSaver.broadcast.SAVED";
	static final String BROADCAST_CANCELLED = "com.mivorio.dev768336.app859003.AudioCacheSaver.broadcast.CANCELLED";
	static final String BROADCAST_ERROR = "com.mivorio.dev768336.app859003.AudioCacheSaver.broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.mivorio.dev768336.app859003.extra.FILENAME";

	/**
	 * The token of the latest save, so that onDestroy can stop one still running.
	 */
	private volatile CancelToken cancelToken;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The "audio_cache" channel is created by AudioCacheService, which starts this service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.audio_notification_saving))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(R.drawable.ic_save_white_24dp)
				.setShowWhen(false)
				.build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		if (cancelToken != null)
			cancelToken.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// The map can have been dropped from the registry since the save was asked for.
		AudioCacheMap map = AudioCacheService.getCache(filename);
		String result = BROADCAST_ERROR;
		if (map != null) {
			cancelToken = new DownloadCanceller();
			try {
				map.save(this, filename, cancelToken);
				result = cancelToken.isCancelled() ? BROADCAST_CANCELLED : BROADCAST_SAVED;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcastIntent = new Intent(result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
