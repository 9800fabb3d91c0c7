/*
 * Runs queued download requests one at a time on the IntentService worker thread, saving each URL
 * to a file and reporting each stage as a local broadcast that carries the request's extras.
 * onStartCommand runs on the main thread before queuing, so a cancel request can set the shared
 * volatile cancelled flags while onHandleIntent is mid-download. The ProgressListener turns
 * HttpHelper's byte counts into progress broadcasts and hands the flag back on each call.
 * currentUri and timestamp describe the request in progress, and a cancel is matched against them.
 * onCreate must set broadcastManager before any broadcast helper runs.
 */
package com.mivorio.dev768336.app859003;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	/**
	 * Set by a matching cancel or by onDestroy, and read once downloadFile returns. Nothing here
	 * sets it back to false for this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Written on the worker thread and read by onStartCommand on the main thread, hence volatile.
	 */
	private volatile String currentUri;
	private volatile long timestamp;
	/**
	 * The listener of the download in progress, kept so a cancel reaches its own flag as well as
	 * the service's.
	 */
	volatile ProgressListener listener;
	
	
	LocalBroadcastManager broadcastManager;
	
	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Progress callback for one download. It sends each byte count as a progress broadcast built
	 * from a copy of the request intent. It returns its cancelled flag, which onStartCommand or
	 * onDestroy may set, on every call.
	 */
	private final class ProgressListener implements HttpHelper.ProgressCallback {
		private String fromUri;
		private long totalBytes;
		private Intent sourceIntent;
		volatile boolean cancelled;
		
		ProgressListener(String fromUri, Intent sourceIntent) {
			this.fromUri = fromUri;
			this.sourceIntent = sourceIntent;
		}
		
		@Override
		public void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public int getUpdateThreshold() {
			// The threshold is 5% of the total size, but never less than 2 MiB. For example, a 100
			// MiB file gives steps of about 5 MiB, while a 10 MiB file gives 512 KiB, which is
			// raised to the 2 MiB floor. A total of 0 also gives 2 MiB.
			return Math.max((int) (totalBytes * NOTIFICATION_UPDATE_THRESHOLD), NOTIFICATION_UPDATE_FLOOR_BYTES);
		}
		
		@Override
		public boolean onProgress(long progressBytes) {
			if (!cancelled) {
				sendProgressBroadcast(fromUri, progressBytes, totalBytes, sourceIntent);
				
			}
			// Once cancelled, no more progress broadcasts go out and true is returned.
			return cancelled;
		}

	}

	private static final double NOTIFICATION_UPDATE_THRESHOLD = 0.05;
	private static final int NOTIFICATION_UPDATE_FLOOR_BYTES = 2 * 1024 * 1024;
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Marks the service and any running download as cancelled, so the worker thread sends no
		// further progress or downloaded broadcasts.
		cancelled = true;
		if (listener != null)
			listener.cancelled = true;
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent skips the cancel handling and goes straight to the IntentService queueing.
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				long ts = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				boolean tsValid = true;
				// A cancel stamped earlier than the running request is stale and is ignored; a
				// zero on either side skips the check. For example, a cancel with ts 100 against a
				// running ts 200 is ignored, while ts 200 or 300 cancels.
				if (ts != 0 && timestamp != 0 && ts < timestamp) {
					tsValid = false;
				}
				// A cancel with no URI stops whatever is running; otherwise its URI must be
				// non-empty and equal currentUri.
				if (uri == null || (uri.length() > 0 && uri.equals(currentUri) && tsValid)) {
					cancelled = true;
					if (listener != null)
						listener.cancelled = true;
					sendCancelledBroadcast(currentUri, intent);
					stopSelf();
				}
			}
		}
		// Download intents and cancel intents alike are queued here; onHandleIntent returns at
		// once for a cancel.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was handled in onStartCommand; it is no download request.
		if (ACTION_CANCEL.equals(intent.getAction()))
			return;
		// Set before the download starts, so a cancel that arrives meanwhile can match it.
		currentUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwrite defaults to true, so an existing file is replaced unless the request says
		// otherwise.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		
		// Both the URL and the destination are required; when the URL is missing, the error
		// broadcast carries a null URI.
		if (currentUri == null || toPath == null) {
			sendErrorBroadcast(currentUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}
		
		File dest = downloadFile(
				currentUri, 
				toPath, 
				acceptHeader, 
				unacceptableMimeTypes, 
				overwrite,
				intent);
		
		// Checked before dest, so a download cut short is not reported as downloaded. Its cancel
		// was already reported in onStartCommand.
		if (cancelled) {
			return;
		}
		
		// Both arguments were checked above, so a null here comes only from the IOException path,
		// which has already sent an error broadcast.
		if (dest != null) {
			sendDownloadedBroadcast(currentUri, dest.getAbsolutePath(), intent);
		}
			
	}
	
	
	/**
	 * Resolves the destination file, downloads into it under a Wi-Fi lock and returns it, or
	 * returns null after an I/O failure. A filename that cannot be guessed throws
	 * IllegalArgumentException out to onHandleIntent.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
		if (fromUri == null || toPath == null)
			return null;
		
		File dest = new File(toPath);
		
		// A directory destination gets a file named from the URL; for example, a URL ending in
		// /files/report.pdf is saved as report.pdf in that directory.
		if (dest.isDirectory()) {
			String fileName = URLUtil.guessFileName(fromUri, null, null);
			if (fileName == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			
			dest = new File(dest, fileName);
		}
		
		
		// With overwrite off, an existing file is returned as it is, with no downloading
		// broadcast, and onHandleIntent then reports it as downloaded.
		if (!overwrite && dest.exists()) {
			return dest;
		}
		
		
		
		// A full Wi-Fi lock keeps the radio awake for the transfer; the finally block releases it.
		WifiManager.WifiLock lock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		
		try {
			// Download the file synchronously
			if (lock != null) {
				// The lock is not reference counted, so the single release in finally frees it
				// whatever happened.
				lock.setReferenceCounted(false);
				try {
					// A failed acquire is only logged, and the download goes on without the lock.
					lock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}
			
			String destPath = dest.getAbsolutePath();
			
			sendDownloadingBroadcast(fromUri, destPath, sourceIntent);
			
			// Stored in the field so onStartCommand can cancel it, while the local copy is what
			// HttpHelper receives. The intent is copied for use in progress broadcasts.
			listener = new ProgressListener(
					fromUri, 
					new Intent(sourceIntent));
			ProgressListener progressListener = listener;
			if (fromUri == null) {
				throw new IllegalArgumentException("spec cannot be null");
			}
			HttpURLConnection connection = HttpHelper.openConnection(
					fromUri, 
					acceptHeader, 
					null, 
					30000, 
					60000);
			// A null connection skips the transfer, and dest is still returned to the caller.
			if (connection != null) {
				// A response whose content type is in the rejected list is dropped. It goes
				// through the IOException path below and is reported as an error.
				if (unacceptableMimeTypes != null && HttpHelper.hasContentType(connection, unacceptableMimeTypes)) {
					connection.disconnect();
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				HttpHelper.download(connection, dest, progressListener);
			}

			
		} catch (IOException e) {
			e.printStackTrace();
			// A download broken off leaves no part file, which a later request would take as done.
			dest.delete();
			sendErrorBroadcast(fromUri, e.getMessage(), sourceIntent);
			return null;
		} finally {
			// isHeld keeps release from running on a lock that was never acquired, as when acquire
			// threw.
			if (lock != null && lock.isHeld()) {
				lock.release();
			}
		}
		return dest;
	}
	

	/**
	 * Every broadcast below also carries all extras of the request intent.
	 */
	static final String ACTION_CANCEL = "com.mivorio.dev768336.app859003.FileDownloader.action.CANCEL";

	static final String BROADCAST_DOWNLOADING = "com.mivorio.dev768336.app859003.FileDownloader.broadcast.DOWNLOADING";
	static final String BROADCAST_PROGRESS = "com.mivorio.dev768336.app859003.FileDownloader.broadcast.PROGRESS";
	static final String BROADCAST_DOWNLOADED = "com.mivorio.dev768336.app859003.FileDownloader.broadcast.DOWNLOADED";
	static final String BROADCAST_ERROR = "com.mivorio.dev768336.app859003.FileDownloader.broadcast.ERROR";
	static final String BROADCAST_CANCELLED = "com.mivorio.dev768336.app859003.FileDownloader.broadcast.CANCELLED";

	static final String EXTRA_FROM_URI = "com.mivorio.dev768336.app859003.extra.FROM_URI";
	static final String EXTRA_TIMESTAMP = "com.mivorio.dev768336.app859003.extra.TIMESTAMP";
	static final String EXTRA_TO_PATH = "com.mivorio.dev768336.app859003.extra.TO_PATH";
	static final String EXTRA_OVERWRITE = "com.mivorio.dev768336.app859003.extra.OVERWRITE";
	static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev768336.app859003.extra.ACCEPT_HEADER";
	static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev768336.app859003.extra.UNACCEPTABLE_MIME_TYPES";
	static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev768336.app859003.extra.ERROR_MESSAGE";
	static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev768336.app859003.extra.PROGRESS_BYTES";
	static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev768336.app859003.extra.TOTAL_BYTES";

	/*
	 * Broadcast helpers
	 */
	
	private void sendDownloadingBroadcast(String fromUri, String toPath, Intent sourceIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_DOWNLOADING);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Request extras are copied first, so the explicit values put after them override any keys
		// with the same names.
		if (sourceIntent != null)
			broadcastIntent.putExtras(sourceIntent.getExtras());
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
		// Sent through LocalBroadcastManager, so only receivers registered with it in this process
		// get it.
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void sendDownloadedBroadcast(String fromUri, String toPath, Intent sourceIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_DOWNLOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null)
			broadcastIntent.putExtras(sourceIntent.getExtras());
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void sendProgressBroadcast(String fromUri, long progressBytes, long totalBytes, Intent sourceIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PROGRESS);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null)
			broadcastIntent.putExtras(sourceIntent.getExtras());
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void sendCancelledBroadcast(String fromUri, Intent sourceIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_CANCELLED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null)
			broadcastIntent.putExtras(sourceIntent.getExtras());
		// Replaces the URI copied from the cancel intent with the running request's URI, which is
		// null when a URI-less cancel arrives before any download has started.
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void sendErrorBroadcast(String fromUri, String message, Intent sourceIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null)
			broadcastIntent.putExtras(sourceIntent.getExtras());
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		// The message is either the exception text from downloadFile, which may be null, or the
		// invalid-parameters string.
		broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
}
