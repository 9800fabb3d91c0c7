/*
 * Opens the url with MediaMetadataRetriever and builds a MediaItem from its tags with readTags.
 */
package com.mivorio.dev768336.app859003;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file at a url.
 */
public class UrlMetadataTask extends MetadataTask<String> {

	public UrlMetadataTask(Listener listener) {
		super(listener);
	}

	@Override
	protected MediaItem doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return MediaItem.empty();
		} finally {
			release(retriever);
		}
	}
}
