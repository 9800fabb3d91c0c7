package com.mivorio.dev768336.app859003;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file, then closes the descriptor it was given.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

	public AssetMetadataTask(Listener listener) {
		super(listener);
	}

	@Override
	protected MediaItem doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return MediaItem.empty();
		} finally {
			release(retriever);
			try {
				file.close();
			} catch (IOException e) {
				// the tags are read already
			}
		}
	}
}
