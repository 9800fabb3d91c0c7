package com.mivorio.dev768336.app859003;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports the outcome on it.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {

	public interface CompletionListener {
		void onComplete(boolean result);
	}

	private final CompletionListener listener;

	public AsyncFileDeleter(CompletionListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		listener.onComplete(result);
	}
}
