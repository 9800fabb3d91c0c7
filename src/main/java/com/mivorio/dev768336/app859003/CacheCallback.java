package com.mivorio.dev768336.app859003;

/**
 * Updates the audio cache's item for a URL.
 */
public interface CacheCallback {

	interface StatusListener {
		void onStatusChanged(String key, CacheItem.Status status);
	}

	void setStatus(String key, CacheItem.Status status);

	void setProgress(String key, int percentage);

	void setFlag(String key, boolean flag);
}
