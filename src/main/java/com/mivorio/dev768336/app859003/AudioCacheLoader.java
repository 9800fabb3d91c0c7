package com.mivorio.dev768336.app859003;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME into a new map, registers it with AudioCacheService under
 * that name and answers LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

	static final String BROADCAST_LOADED = "com.mivorio.dev768336.app859003.AudioCacheLoader.broadcast.LOADED";
	static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev768336.app859003.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	static final String BROADCAST_CANCELLED = "com.mivorio.dev768336.app859003.AudioCacheLoader.broadcast.CANCELLED";
	static final String BROADCAST_ERROR = "com.mivorio.dev768336.app859003.AudioCacheLoader.broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.mivorio.dev768336.app859003.extra.FILENAME";

	/**
	 * The token of the latest load, so that onDestroy can stop one still running.
	 */
	private volatile CancelToken cancelToken;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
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
		AudioCacheMap map = new AudioCacheMap();
		String result;
		cancelToken = new DownloadCanceller();
		try {
			map.load(this, filename, cancelToken);
			if (cancelToken.isCancelled()) {
				result = BROADCAST_CANCELLED;
			} else {
				AudioCacheService.registerCache(filename, map);
				result = BROADCAST_LOADED;
			}
		} catch (FileNotFoundException e) {
			result = BROADCAST_FILE_NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			result = BROADCAST_ERROR;
		}
		Intent broadcastIntent = new Intent(result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
