package com.mivorio.dev768336.app859003;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a track's or a station's metadata in the background and hands it to the listener on the
 * main thread: MediaItem.empty() when nothing could be read. A cancelled task calls nothing.
 */
public abstract class MetadataTask<Source> extends AsyncTask<Source, Void, MediaItem> {

	public interface Listener {
		void onMetadataRetrieved(MediaItem metadata);
	}

	private final Listener listener;

	protected MetadataTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(MediaItem metadata) {
		listener.onMetadataRetrieved(metadata);
	}

	/**
	 * The title and bitrate tags of the source the retriever was given; MediaItem.empty() when it
	 * has neither.
	 */
	static MediaItem readTags(MediaMetadataRetriever retriever) {
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		if (title == null && bitrate == null)
			return MediaItem.empty();
		MediaItem item = new MediaItem();
		item.songTitle = title;
		if (bitrate != null)
			item.bitrate = Integer.parseInt(bitrate) / 1000;
		return item;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			// nothing is left to read from it
		}
	}
}
