package com.mivorio.dev768336.app859003;

/**
 * What the audio cache knows about one URL: its downloaded file, download or playback status,
 * download progress and playback position.
 */
public class CacheItem {

	public enum Status {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public boolean downloaded;
	public Status status = Status.NONE;
	public String path = "";
	public int progress;
	public int position;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
