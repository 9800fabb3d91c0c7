package com.mivorio.dev768336.app859003;

/**
 * What a metadata task read about a track or a station: the song title, the bitrate in kbps and,
 * for a Shoutcast station, its status and listener figures.
 */
public class MediaItem {

	private static final MediaItem EMPTY = new MediaItem();

	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	String songTitle;

	/**
	 * The shared item that stands for "nothing could be read"; callers compare it by reference.
	 */
	public static MediaItem empty() {
		return EMPTY;
	}

	/**
	 * The song title, or "" when none was read.
	 */
	public String getSongTitle() {
		return songTitle != null ? songTitle : "";
	}
}
