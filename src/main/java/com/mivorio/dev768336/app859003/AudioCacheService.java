/*
 * Keeps one in-memory AudioCacheMap as the current audio cache and coordinates other services
 * around it: FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader write and read
 * caches by filename, and AudioCacheUpdater records downloads that belong to a cache other than
 * the current one. Requests arrive as intent actions through onStartCommand or as direct calls
 * through the binder. Results come back as local broadcasts to four inner receivers registered in
 * onCreate, which update the map and re-broadcast AudioCache events. The fields savingFile,
 * loadingFile and pendingFile order saves and loads, and activeDownloads with downloadingFiles
 * decide when the foreground notification is dropped and changed data is saved.
 */
package com.mivorio.dev768336.app859003;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheCallback
{
	/**
	 * Prefix of the shared-preferences key that markNotFound sets to true for a cache filename.
	 */
	private final static String NOTFOUND_PREFIX = "notfound_";

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Set in onCreate, so no broadcast helper or receiver registration may run before it; it both
	 * sends the AudioCache events and delivers the worker services' replies.
	 */
	LocalBroadcastManager broadcaster;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * URIs treated as locally managed downloads. It is created lazily and set back to null when
	 * its last entry goes, so null means none.
	 */
	private Set<String> downloadingFiles;
	/**
	 * Name of the save in progress, or "" once onCreate has run and no save is active. startSaver
	 * drops a second save of the same name, and the saver receiver only acts on replies naming it.
	 */
	private String savingFile;
	/**
	 * Name of the load in progress, or "" when none; startLoader drops a repeat request for it,
	 * and cancel and error replies are matched against it.
	 */
	private String loadingFile;
	/**
	 * A load asked for while that same file was being saved. It is started when the save ends,
	 * whether it succeeded, was cancelled or failed.
	 */
	private String pendingFile = "";
	/**
	 * Downloads keeping the service in the foreground. Every decrement clamps it at zero and, on
	 * reaching zero, calls stopForeground.
	 */
	private int activeDownloads;
	/**
	 * Time the last successful save started. It is compared with lastChangeTime by
	 * hasChangedSinceSave.
	 */
	private long lastSaveTime;
	/**
	 * Start time of the running save; it becomes lastSaveTime only when that save reports SAVED.
	 */
	private long savingTime;
	/**
	 * Set on every status change and after each load or merge. Example: change at 1000, save
	 * starts at 1200, change at 1300, save succeeds, so lastSaveTime is 1200 < 1300 and data still
	 * counts as changed.
	 */
	private long lastChangeTime;
	/**
	 * Static, so maps outlive a destroyed instance and are reachable by filename from the saver.
	 * It is created lazily on the first registerCache with a non-empty name.
	 */
	private static Map<String,AudioCacheMap> cacheRegistry;

	/**
	 * Built once and reused, so progress updates change the same notification. The "audio_cache"
	 * channel it posts to is created in onCreate on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Returns null for a null or empty name, before any map is registered, or when the name is
	 * unknown.
	 */
	public static AudioCacheMap getCache(String pFilename)
	{
		if ((pFilename != null) && (pFilename.length() > 0)) {
			if (cacheRegistry != null) {
				return cacheRegistry.get(pFilename);
			}
		}
		return null;
	}

	/**
	 * A null map removes the entry for the name; a null or empty name is ignored and does not
	 * create the registry.
	 */
	public static void registerCache(String filename, AudioCacheMap map)
	{
		if ((filename != null) && (filename.length() > 0)) {
			if (cacheRegistry == null) {
				cacheRegistry = new ConcurrentHashMap<>();
			}
			if (cacheRegistry != null) {
				if (map != null) {
					cacheRegistry.put(filename, map);
				} else {
					cacheRegistry.remove(filename);
				}
			}
		}
	}

	/**
	 * These helpers all send through the local broadcaster with CATEGORY_DEFAULT, so they reach
	 * only receivers registered with LocalBroadcastManager in this process.
	 */
	final void broadcastCancelled(String pFilename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev768336.app859003.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev768336.app859003.extra.FILENAME", pFilename);
		broadcaster.sendBroadcast(broadcast);
	}

	final void broadcastDeleted(String pFromUri, String pToPath)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev768336.app859003.AudioCache.broadcast.DELETED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev768336.app859003.extra.FROM_URI", pFromUri);
		broadcast.putExtra("com.mivorio.dev768336.app859003.extra.TO_PATH", pToPath);
		broadcaster.sendBroadcast(broadcast);
	}

	final void broadcastDownloaded(String pFromUri, String pToPath)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev768336.app859003.AudioCache.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev768336.app859003.extra.FROM_URI", pFromUri);
		broadcast.putExtra("com.mivorio.dev768336.app859003.extra.TO_PATH", pToPath);
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * Unlike broadcastErrorMessage, this sends ERROR with an empty FILE extra and no
	 * ERROR_MESSAGE.
	 */
	final void broadcastError()
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev768336.app859003.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev768336.app859003.extra.FILE", "");
		broadcaster.sendBroadcast(broadcast);
	}

	final void broadcastErrorMessage(String pFilename, String pError)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev768336.app859003.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev768336.app859003.extra.ERROR_MESSAGE", pError);
		broadcast.putExtra("com.mivorio.dev768336.app859003.extra.FILE", pFilename);
		broadcaster.sendBroadcast(broadcast);
	}

	final void broadcastLoaded(String pFilename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev768336.app859003.AudioCache.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev768336.app859003.extra.FILENAME", pFilename);
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * Writes a true flag under NOTFOUND_PREFIX plus the filename into the private
	 * "AudioCacheService" preferences; apply writes to disk asynchronously. No code here reads the
	 * flag back.
	 */
	private static void markNotFound(Context pContext, String pFilename)
	{
		if ((pFilename != null) && (pFilename.length() > 0)) {
			SharedPreferences prefs = pContext.getSharedPreferences("AudioCacheService",
					Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean(NOTFOUND_PREFIX + pFilename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Saves the current map under the given name, which need not be currentFile; nothing happens
	 * with no map.
	 */
	final void saveCache(String pFilename)
	{
		if ((pFilename != null) && (pFilename.length() > 0) && (cache != null)) {
			startSaver(pFilename, cache);
		}
	}

	/**
	 * The map is registered under the name before the saver starts, so the saver can look it up
	 * with getCache. A second request for the name already being saved is dropped, not queued. The
	 * saver is started as a foreground service.
	 */
	private void startSaver(String pFileName, AudioCacheMap pCache)
	{
		if ((pFileName != null) && (pFileName.length() > 0) && (pCache != null)) {
			if (pFileName.equals(savingFile)) {
				return;
			}
			Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
			registerCache(pFileName, pCache);
			serviceIntent.putExtra("com.mivorio.dev768336.app859003.extra.FILENAME", pFileName);
			savingFile = pFileName;
			savingTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, serviceIntent);
		}
	}

	/**
	 * Loads go through AudioCacheLoader, and the outcome arrives as a broadcast to
	 * AudioCacheLoaderReceiver. The order of checks matters: a repeat of the running load is
	 * dropped before the save check can defer it.
	 */
	final void startLoader(String pFileName)
	{
		if ((pFileName != null) && (pFileName.length() > 0)) {
			if (pFileName.equals(loadingFile)) {
				return;
			}
			// A load of the file being saved waits in pendingFile until the save has finished.
			if (pFileName.equals(savingFile)) {
				pendingFile = pFileName;
				return;
			}
			Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
			serviceIntent.putExtra("com.mivorio.dev768336.app859003.extra.FILENAME", pFileName);
			loadingFile = pFileName;
			startService(serviceIntent);
			// Clears pendingFile when this call is the deferred load itself.
			if (pFileName.equals(pendingFile)) {
				pendingFile = "";
			}
		}
	}

	/**
	 * ArraySet ignores duplicates, so adding a URI twice leaves one entry.
	 */
	private void addDownloading(String pFromUri)
	{
		if (downloadingFiles == null) {
			downloadingFiles = new ArraySet<>();
		}
		downloadingFiles.add(pFromUri);
	}

	// *** CacheCallback ***

	@Override
	public final void setStatus(String pFromUri, CacheItem.Status pStatus)
	{
		// Like setProgress and setFlag below, this forwards to whichever map is current at call
		// time and drops the update when there is none.
		if (cache != null) {
			cache.setStatus(pFromUri, pStatus);
		}
	}

	@Override
	public final void setProgress(String pFromUri, int pPercentage)
	{
		if (cache != null) {
			cache.setProgress(pFromUri, pPercentage);
		}
	}

	@Override
	public final void setFlag(String pFromUri, boolean pFlag)
	{
		if (cache != null) {
			cache.setFlag(pFromUri, pFlag);
		}
	}

	/**
	 * Installed on every map that becomes current. It stamps lastChangeTime so saveIfChanged sees
	 * the change, broadcasts STATUS_CHANGE with the status name and key, then forwards to
	 * statusListener when one is set.
	 */
	private CacheCallback.StatusListener cacheStatusListener = new CacheCallback.StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.Status status)
		{
			lastChangeTime = System.currentTimeMillis();
			Intent broadcast = new Intent();
			broadcast.setAction("com.mivorio.dev768336.app859003.AudioCache.broadcast.STATUS_CHANGE");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.mivorio.dev768336.app859003.extra.STATUS", status.name());
			broadcast.putExtra("com.mivorio.dev768336.app859003.extra.FILE", key);
			broadcaster.sendBroadcast(broadcast);
			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent)
	{
		// Clients get a binder wrapping this instance and call its public methods directly on it.
		return new ServiceBinder<>(this);
	}

	/**
	 * Handed to every AudioCacheMap made here. It turns the map's delete result into a DELETED
	 * broadcast or an ERROR broadcast carrying a message.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleted(String fromUri, String toPath, boolean success)
		{
			if (success) {
				broadcastDeleted(fromUri, toPath);
			} else {
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
			}
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O; it is created before startForeground
		// uses "audio_cache". Low importance, secret on the lock screen, no badge, lights or
		// vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel audioCacheChannel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			audioCacheChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			audioCacheChannel.setShowBadge(false);
			audioCacheChannel.enableLights(false);
			audioCacheChannel.enableVibration(false);
			notificationManager.createNotificationChannel(audioCacheChannel);
		}
		// The field initializer already made a map; it is replaced only when missing or when it is
		// the shared EMPTY_CACHE.
		if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
			cache = new AudioCacheMap(deleteListener);
		}
		cache.statusListener = cacheStatusListener;
		// Each receiver is created and registered only while its field is null, so onCreate never
		// registers a receiver twice. Registering the saver and loader receivers also resets
		// savingFile and loadingFile to "".
		if (downloaderReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev768336.app859003.FileDownloader.broadcast.DOWNLOADED");
			receiverFilter.addAction("com.mivorio.dev768336.app859003.FileDownloader.broadcast.DOWNLOADING");
			receiverFilter.addAction("com.mivorio.dev768336.app859003.FileDownloader.broadcast.PROGRESS");
			receiverFilter.addAction("com.mivorio.dev768336.app859003.FileDownloader.broadcast.CANCELLED");
			receiverFilter.addAction("com.mivorio.dev768336.app859003.FileDownloader.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcaster.registerReceiver(downloaderReceiver, receiverFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter saverReceiverFilter = new IntentFilter("com.mivorio.dev768336.app859003.AudioCacheSaver.broadcast.SAVED");
			saverReceiverFilter.addAction("com.mivorio.dev768336.app859003.AudioCacheSaver.broadcast.CANCELLED");
			saverReceiverFilter.addAction("com.mivorio.dev768336.app859003.AudioCacheSaver.broadcast.ERROR");
			saverReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcaster.registerReceiver(saverReceiver, saverReceiverFilter);
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter loaderReceiverFilter = new IntentFilter("com.mivorio.dev768336.app859003.AudioCacheLoader.broadcast.LOADED");
			loaderReceiverFilter.addAction("com.mivorio.dev768336.app859003.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderReceiverFilter.addAction("com.mivorio.dev768336.app859003.AudioCacheLoader.broadcast.CANCELLED");
			loaderReceiverFilter.addAction("com.mivorio.dev768336.app859003.AudioCacheLoader.broadcast.ERROR");
			loaderReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcaster.registerReceiver(loaderReceiver, loaderReceiverFilter);
				loadingFile = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter updaterReceiverFilter = new IntentFilter("com.mivorio.dev768336.app859003.AudioCacheUpdater.broadcast.SAVED");
			updaterReceiverFilter.addAction("com.mivorio.dev768336.app859003.AudioCacheUpdater.broadcast.CANCELLED");
			updaterReceiverFilter.addAction("com.mivorio.dev768336.app859003.AudioCacheUpdater.broadcast.ERROR");
			updaterReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcaster.registerReceiver(updaterReceiver, updaterReceiverFilter);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// Unregistering first stops late worker replies from reaching a service whose map is about
		// to be dropped.
		if (downloaderReceiver != null) {
			broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Runs before cache is nulled because startSaver needs the map; the map is registered by
		// name, so the saver can still reach it once this service is gone.
		saveIfChanged();
		// The map may stay in the static registry, so its listeners are detached to stop it
		// calling back into this destroyed instance.
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Needs a non-null intent with an action; START_NOT_STICKY means the system does not
		// restart the service with a null intent.
		String action = intent.getAction();
		// START and SET_ITEM do nothing beyond making sure the service is running.
		if (action.equals("com.mivorio.dev768336.app859003.AudioCache.action.START")) {
		} else if (action.equals("com.mivorio.dev768336.app859003.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev768336.app859003.extra.FILENAME");
			// An empty or missing filename falls back to currentFile when that is set.
			if (((filename == null) || (filename.length() == 0)) && ((currentFile != null) && (currentFile.length() > 0))) {
				filename = currentFile;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev768336.app859003.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED, the save runs only when a change is newer than the last
			// successful save.
			if (!onlyIfChanged || hasChangedSinceSave()) {
				saveCache(filename);
			}
		} else if (action.equals("com.mivorio.dev768336.app859003.AudioCache.action.LOAD_CACHE")) {
			String file = intent.getStringExtra("com.mivorio.dev768336.app859003.extra.FILENAME");
			// Same fallback to currentFile as for saves.
			if (((file == null) || (file.length() == 0)) && ((currentFile != null) && (currentFile.length() > 0))) {
				file = currentFile;
			}
			startLoader(file);
		} else if (action.equals("com.mivorio.dev768336.app859003.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.mivorio.dev768336.app859003.AudioCache.action.DOWNLOAD")) {
			String uri = intent.getStringExtra("com.mivorio.dev768336.app859003.extra.FROM_URI");
			boolean overWrite = intent.getBooleanExtra("com.mivorio.dev768336.app859003.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev768336.app859003.extra.AUTOPLAY", false);
			PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev768336.app859003.extra.AUTOPLAY_INTENT");
			startDownload(uri, overWrite, autoplay, autoPlayIntent);
		} else if (action.equals("com.mivorio.dev768336.app859003.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.mivorio.dev768336.app859003.extra.FROM_URI");
			delete(fromUri);
		}
		return START_NOT_STICKY;
	}

	final boolean isDownloading(String pFrom)
	{
		// False for a null URI or when no download is tracked.
		return ((downloadingFiles != null) && (pFrom != null) && (downloadingFiles.contains(pFrom)));
	}

	// Optional external listener, notified after each status change
	private CacheCallback.StatusListener statusListener;

	/**
	 * Name of the cache held in cache; "" until setCurrentCache runs.
	 */
	String currentFile = "";

	/**
	 * deleteListener is declared above, so it is already set when this initializer runs; a field
	 * initializer placed before it would pass null.
	 */
	AudioCacheMap cache = new AudioCacheMap(deleteListener);

	/**
	 * With no registered map for the name, a blank map becomes current and is registered at once,
	 * and a load starts to fill it. Otherwise the registered map gets this service's listeners and
	 * becomes current; with mergeHold the outgoing map is passed to its mergeFrom first, unless
	 * they are the same object. The loader's LOADED reply calls this again with mergeHold true.
	 */
	final void setCurrentCache(String pFilename, boolean mergeHold)
	{
		AudioCacheMap otherCache = getCache(pFilename);
		if (otherCache == null) {
			// Start with blank cache
			cache = new AudioCacheMap(deleteListener);
			cache.statusListener = cacheStatusListener;
			registerCache(pFilename, cache);
			startLoader(pFilename);
		} else {
			otherCache.deleteListener = deleteListener;
			otherCache.statusListener = cacheStatusListener;
			if ((mergeHold) && (cache != null)) {
				if (otherCache != cache) {
					otherCache.mergeFrom(cache);
				}
			}
			cache = otherCache;
		}
		currentFile = pFilename;
	}

	public final boolean isCached(String pFromUri)
	{
		return ((cache != null) && cache.contains(pFromUri));
	}

	public final boolean isTracked(String pFromUri)
	{
		return ((cache != null))
		       && cache.isTracked(pFromUri);
	}

	public final CacheItem getItem(String pFromUri)
	{
		if (cache != null) {
			return cache.getItem(pFromUri);
		} else {
			// Without a map, callers get CacheItem.empty() rather than null.
			return CacheItem.empty();
		}
	}

	public final String getPath(String pFromUri)
	{
		// Without a map the result is ""; otherwise it is whatever the map returns.
		String result = "";
		if (cache != null) {
			result = cache.getPath(pFromUri);
		}
		return result;
	}

	public final void setPlaybackPosition(String pKey, int pPosition)
	{
		if (cache != null) {
			cache.setPosition(pKey, pPosition);
		}
	}

	/**
	 * Plain request: no overwrite, no autoplay.
	 */
	public final boolean download(String pFromUri)
	{
		return startDownload(pFromUri, false, false, null);
	}

	//noinspection UnusedReturnValue
	public final boolean delete(final String pFromUri)
	{
		boolean result = false;
		if ((cache != null) && (pFromUri != null) && (pFromUri.length() > 0) && NetworkChecker.isAvailable()) {
			if (cache.contains(pFromUri)) {
				final String path = cache.getPath(pFromUri);
				if ((path == null) || (path.length() == 0)) {
					result = true;
				} else {
					File delFile = new File(path);
					if (!delFile.exists()) {
						cache.setFlag(pFromUri, false);
						cache.setStatus(pFromUri, CacheItem.Status.READY);
						result = true;
					} else {
						result = true;

						// The outcome arrives later. On success the item is reset and DELETED is
						// broadcast; on failure an error message names the path. The callback uses
						// the cache field as it is when the delete completes.
						AsyncFileDeleter fileDeleter = new AsyncFileDeleter(new AsyncFileDeleter.CompletionListener() {
							public void onComplete(boolean result)
							{
								if (result) {
									cache.setFlag(pFromUri, false);
									cache.setStatus(pFromUri, CacheItem.Status.READY);
									broadcastDeleted(pFromUri, path);
								} else {
									broadcastErrorMessage(pFromUri, getString(R.string.unable_to_delete_file, path));
								}
							}
						});

						fileDeleter.execute(path);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns true when the URI is already downloading, is served from the cache, or a download
	 * was started. Returns false with no map, an empty URI or no network.
	 */
	public final boolean startDownload(String pFromUri, boolean pOverWrite, boolean pAutoPlay, PendingIntent pAutoPlayIntent)
	{
		boolean result;
		if (isDownloading(pFromUri)) {
			result = true;
		} else {
			result = false;
			Notification n = getNotificationBuilder()
					.setContentText("")
					.build();
			// The count goes up on every call that gets past the isDownloading check. Each terminal
			// event for a locally managed download takes one off, and so does the end of a call
			// that serves from cache or starts nothing.
			activeDownloads++;
			// The service goes foreground before any check. A call that ends up serving from the
			// cache or starting nothing takes its count back off below.
			startForeground(R.id.audio_download_notification, n);
			if ((cache != null) && (pFromUri != null) && (pFromUri.length() > 0)) {
				// A cached entry counts only if its file still exists; a missing file falls
				// through to a fresh download.
				if (!pOverWrite && (cache.contains(pFromUri))) {
					String path = cache.getPath(pFromUri);
					File inFile = new File(path);
					if (inFile.exists()) {
						result = true;
						cache.setStatus(pFromUri, CacheItem.Status.READY);
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev768336.app859003.AudioCache.broadcast.ALREADY_IN_CACHE");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev768336.app859003.extra.FROM_URI", pFromUri);
						broadcast.putExtra("com.mivorio.dev768336.app859003.extra.TO_PATH", path);
						broadcaster.sendBroadcast(broadcast);
					}
				}
				if (!result) {
					// Without a network the item's status is left unchanged and the call returns
					// false.
					if (NetworkChecker.isAvailable()) {
						result = true;
						cache.setStatus(pFromUri, CacheItem.Status.QUEUED);

						// Ensure the directory exists
						File cacheDir = new File(cache.getDirectory());
						//noinspection ResultOfMethodCallIgnored
						cacheDir.mkdirs();

						// The path is stored in the map before the downloader starts, so the map
						// can answer getPath for it while the download runs.
						String path = cache.createPath(pFromUri);
						cache.setPath(pFromUri, path);
						Intent serviceIntent = new Intent(this, FileDownloader.class);
						serviceIntent.putExtra("com.mivorio.dev768336.app859003.extra.FROM_URI", pFromUri);
						serviceIntent.putExtra("com.mivorio.dev768336.app859003.extra.TO_PATH", cache.getPath(pFromUri));
						serviceIntent.putExtra("com.mivorio.dev768336.app859003.extra.ACCEPT_HEADER", "audio/*");
						serviceIntent.putExtra("com.mivorio.dev768336.app859003.extra.AUTOPLAY", pAutoPlay);
						// Tags the download with the current cache name. If the cache is switched
						// before it finishes, the receiver hands the result to AudioCacheUpdater
						// for that named cache.
						serviceIntent.putExtra("com.mivorio.dev768336.app859003.extra.AUDIO_CACHE_FILENAME", currentFile);
						serviceIntent.putExtra("com.mivorio.dev768336.app859003.extra.TIMESTAMP", System.currentTimeMillis());
						if (pAutoPlayIntent != null) {
							serviceIntent.putExtra("com.mivorio.dev768336.app859003.extra.AUTOPLAY_INTENT", pAutoPlayIntent);
						}
						// The downloader is always told not to overwrite, whatever pOverWrite was.
						serviceIntent.putExtra("com.mivorio.dev768336.app859003.extra.OVERWRITE", false);
						ArrayList<String> mimeTypes = new ArrayList<>();
						mimeTypes.add("text/html");
						serviceIntent.putStringArrayListExtra("com.mivorio.dev768336.app859003.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
						startService(serviceIntent);
						// Added after startService so the check below sees it and keeps the count
						// for this download. Example: one download running (count 1), then a call
						// for a cached URI raises the count to 2 and drops it back to 1, so the
						// foreground stays.
						addDownloading(pFromUri);
					}
				}
			}
			// Served from the cache or not started: no terminal event will take this one off.
			if (!isDownloading(pFromUri)) {
				activeDownloads--;
				if (activeDownloads <= 0) {
					activeDownloads = 0;
					stopForeground(true);
				}
			}
		}
		return result;
	}

	/**
	 * Handles FileDownloader replies. An event applies here when its AUDIO_CACHE_FILENAME equals
	 * currentFile or the current map tracks the URI; DOWNLOADED also hands off results for other
	 * caches.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String key = intent.getStringExtra("com.mivorio.dev768336.app859003.extra.AUDIO_CACHE_FILENAME");
			boolean aForCurrent = ((key != null) && (key.equals(currentFile)));
			if ("com.mivorio.dev768336.app859003.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev768336.app859003.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					// Downloads seen first here, including ones started elsewhere for a tracked
					// URI, are added to downloadingFiles, so their terminal events count as
					// locally managed.
					if ((aForCurrent) || (cache.isTracked(fromUri)))
					{
						String toPath = intent.getStringExtra("com.mivorio.dev768336.app859003.extra.TO_PATH");
						cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
						addDownloading(fromUri);
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev768336.app859003.AudioCache.broadcast.DOWNLOADING");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev768336.app859003.extra.FROM_URI", fromUri);
						broadcast.putExtra("com.mivorio.dev768336.app859003.extra.TO_PATH", toPath);
						broadcaster.sendBroadcast(broadcast);
					}
				}
			}
			if ("com.mivorio.dev768336.app859003.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev768336.app859003.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if ((aForCurrent) || (cache.isTracked(fromUri)))
					{
						String toPath = intent.getStringExtra("com.mivorio.dev768336.app859003.extra.TO_PATH");
						cache.setFlag(fromUri, true);
						cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

						// Fire the autoplay intent if one was requested
						if (intent.getBooleanExtra("com.mivorio.dev768336.app859003.extra.AUTOPLAY", false)) {
							// A cancelled PendingIntent is ignored; the download result stands
							// either way.
							PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev768336.app859003.extra.AUTOPLAY_INTENT");
							if (pi != null) {
								try { pi.send(); } catch (PendingIntent.CanceledException ex) { /* do nothing */ }
							}
						}

						// Read before the URI is removed below, because removal would make
						// isDownloading false.
						boolean aLocalManagedDownload = aForCurrent || (isDownloading(fromUri));
						if (downloadingFiles != null) {
							downloadingFiles.remove(fromUri);
							if (downloadingFiles.isEmpty()) {
								downloadingFiles = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						// Only locally managed downloads lower the count. When the last one ends,
						// changed data is saved before the foreground notification is removed.
						if (aLocalManagedDownload) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

				}
				// Results tagged with another cache name go to AudioCacheUpdater with
				// SET_DOWNLOADED, carrying all original extras plus the cache name, key and path.
				// This needs a non-empty key, URI and path, and runs even when the current map
				// also tracked the URI.
				if (!aForCurrent) {
					String toPath = intent.getStringExtra("com.mivorio.dev768336.app859003.extra.TO_PATH");
					if ((key != null) && (!key.isEmpty()) && (fromUri != null) && (!fromUri.isEmpty()) && (toPath != null) && (!toPath.isEmpty()))
					{
						Intent serviceIntent = new Intent("com.mivorio.dev768336.app859003.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null) {
							serviceIntent.putExtras(intent.getExtras());
						}
						serviceIntent.putExtra("com.mivorio.dev768336.app859003.extra.AUDIO_CACHE_FILENAME", key);
						serviceIntent.putExtra("com.mivorio.dev768336.app859003.extra.KEY", fromUri);
						serviceIntent.putExtra("com.mivorio.dev768336.app859003.extra.PATH", toPath);
						ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
					}
				}
			}
			if ("com.mivorio.dev768336.app859003.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev768336.app859003.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if ((aForCurrent) || (cache.isTracked(fromUri))) {
						// Byte counts are cast to int for the notification, so values above
						// 2147483647 do not fit.
						long progressBytes = intent.getLongExtra("com.mivorio.dev768336.app859003.extra.PROGRESS_BYTES", 0l);
						long totalBytes = intent.getLongExtra("com.mivorio.dev768336.app859003.extra.TOTAL_BYTES", 0l);
						String path = intent.getStringExtra("com.mivorio.dev768336.app859003.extra.TO_PATH");
						if (path != null) {
							// Shows only the file name: text after the last '/', or failing that
							// the last '\\'. Example: "/data/cache/a.mp3" shows "a.mp3"; a path
							// with neither separator shows whole.
							int separatorIndex = path.lastIndexOf('/');
							if (separatorIndex < 0) {
								separatorIndex = path.lastIndexOf('\\');
							}
							if (separatorIndex >= 0) {
								path = path.substring(separatorIndex + 1);
							}
						} else {
							path = "";
						}
						Notification n = getNotificationBuilder()
								.setContentText(path)
								.setProgress((int) totalBytes, (int) progressBytes, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, n);
					}
				}
			}
			if ("com.mivorio.dev768336.app859003.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev768336.app859003.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if ((aForCurrent) || (cache.isTracked(fromUri))) {
						// The status is set for any matching event, but the count and set change
						// only for locally managed downloads.
						cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
						boolean aLocalManagedDownload = aForCurrent || (isDownloading(fromUri));
						if (aLocalManagedDownload) {
							if (downloadingFiles != null) {
								downloadingFiles.remove(fromUri);
								if (downloadingFiles.isEmpty()) {
									downloadingFiles = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			if ("com.mivorio.dev768336.app859003.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev768336.app859003.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if ((aForCurrent) || (cache.isTracked(fromUri))) {
						// The downloader's message goes into the FILE extra here. Without a
						// message, broadcastError sends an empty one.
						cache.setStatus(fromUri, CacheItem.Status.ERROR);
						String msg = intent.getStringExtra("com.mivorio.dev768336.app859003.extra.ERROR_MESSAGE");
						if ((msg != null) && (msg.length() > 0)) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev768336.app859003.AudioCache.broadcast.ERROR");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.mivorio.dev768336.app859003.extra.FILE", msg);
							broadcaster.sendBroadcast(broadcast);
						} else {
							broadcastError();
						}
						boolean aLocalManagedDownload = aForCurrent || (isDownloading(fromUri));
						if (aLocalManagedDownload) {
							if (downloadingFiles != null) {
								downloadingFiles.remove(fromUri);
								if (downloadingFiles.isEmpty()) {
									downloadingFiles = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Saves the current map under currentFile; startSaver ignores an empty name.
	 */
	private void saveIfChanged()
	{
		if (hasChangedSinceSave()) {
			startSaver(currentFile, cache);
		}
	}

	private boolean hasChangedSinceSave()
	{
		// Strictly greater: a change stamped in the same millisecond as the start of the last
		// successful save does not count.
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Replies naming anything other than savingFile are ignored as stale.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev768336.app859003.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev768336.app859003.extra.FILENAME");
				if ((filename != null) && (filename.equals(savingFile))) {
					// lastSaveTime moves only on a successful save, to the time it started, so
					// changes made while it ran are still to be saved. Cancelled and failed saves
					// leave hasChangedSinceSave true.
					lastSaveTime = savingTime;
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev768336.app859003.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev768336.app859003.extra.FILENAME", filename);
					broadcaster.sendBroadcast(broadcast);
					// savingFile is cleared before the pending load starts; otherwise startLoader
					// would see the save still running and defer the load again.
					savingFile = "";
					if ((pendingFile != null) && (pendingFile.length() > 0)) {
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.mivorio.dev768336.app859003.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev768336.app859003.extra.FILENAME");
				if ((filename != null) && (filename.equals(savingFile))) {
					broadcastCancelled(filename);
					savingFile = "";
					if ((pendingFile != null) && (pendingFile.length() > 0)) {
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.mivorio.dev768336.app859003.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev768336.app859003.extra.FILENAME");
				if ((filename != null) && (filename.equals(savingFile))) {
					broadcastError();
					savingFile = "";
					if ((pendingFile != null) && (pendingFile.length() > 0)) {
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}

	/**
	 * LOADED carries two cases. A merge-and-delete load folds another cache into the current one.
	 * A plain load installs the file's map only if it is still currentFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev768336.app859003.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev768336.app859003.extra.FILENAME");
				if ((filename != null) && (filename.length() > 0)) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev768336.app859003.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						boolean deleted = false;
						// A merge never applies to the current file itself, which would delete the
						// file just loaded.
						if ((filename != null) && (filename.length() > 0) && (!filename.equals(currentFile))) {
							// Merge the current cache into the loaded one and delete its file
							AudioCacheMap thisCache = getCache(filename);
							if (thisCache != null) {
								thisCache.deleteListener = deleteListener;
								thisCache.statusListener = cacheStatusListener;
								if ((thisCache != cache) && (cache != null)) {
									thisCache.mergeFrom(cache);
								}
								cache = thisCache;
								registerCache(currentFile, cache);
								String path = getFileStreamPath(filename).getAbsolutePath();
								File file = getFileStreamPath(filename);
								if (file.exists()) {
									AsyncFileDeleter fileDeleter = new AsyncFileDeleter(new AsyncFileDeleter.CompletionListener() {
										@Override
										public void onComplete(boolean result)
										{
											// do nothing
										}
									});

									fileDeleter.execute(path);
								}
								markNotFound(AudioCacheService.this, filename);
								if ((filename != null) && (filename.length() > 0) && (cacheRegistry != null)) {
									cacheRegistry.remove(filename);
								}
								deleted = true;
							}
						}
						// The stamp makes the merged contents count as changed, so the next
						// saveIfChanged writes them under currentFile.
						if (deleted) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else if ((filename != null) && (filename.equals(currentFile))) {
						// Load the cache
						setCurrentCache(filename, true);
						if ((pendingFile != null) && (filename.equals(pendingFile))) {
							pendingFile = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFile = "";
					}
				}
			} else if ("com.mivorio.dev768336.app859003.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev768336.app859003.extra.FILENAME");
				// A cancel for a load other than loadingFile is ignored.
				if ((filename != null) && (filename.equals(loadingFile))) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			} else if ("com.mivorio.dev768336.app859003.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev768336.app859003.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev768336.app859003.extra.MERGE_AND_DELETE", false);
				// A merge source that does not exist is only marked not found; no error is
				// broadcast.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				} else if ((filename != null) && (filename.equals(loadingFile))) {
					broadcastError();
					loadingFile = "";
				}
			} else if ("com.mivorio.dev768336.app859003.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev768336.app859003.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev768336.app859003.extra.MERGE_AND_DELETE", false);
				// Errors in merge-and-delete loads are ignored; only the running plain load
				// reports one.
				if (!mergeAndDelete) {
					if ((filename != null) && (filename.equals(loadingFile))) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles replies for downloads handed off to AudioCacheUpdater. They are keyed by KEY, the
	 * source URI, rather than by cache name.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev768336.app859003.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev768336.app859003.extra.KEY");
				if ((key != null) && (key.length() > 0))
				{
					String path = intent.getStringExtra("com.mivorio.dev768336.app859003.extra.PATH");

					// Fire the autoplay intent if one was requested
					if (intent.getBooleanExtra("com.mivorio.dev768336.app859003.extra.AUTOPLAY", false))
					{
						PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev768336.app859003.extra.AUTOPLAY_INTENT");
						if (pi != null)
						{
							try { pi.send(); } catch (PendingIntent.CanceledException ex) { /* do nothing */ }
						}
					}

					// Read before removal, as in the downloader receiver. SAVED still broadcasts
					// DOWNLOADED when the key was not tracked here.
					boolean aLocalManagedDownload = isDownloading(key);
					if (downloadingFiles != null)
					{
						downloadingFiles.remove(key);
						if (downloadingFiles.isEmpty())
						{
							downloadingFiles = null;
						}
					}
					broadcastDownloaded(key, path);
					if (aLocalManagedDownload)
					{
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}

			}
			else if ("com.mivorio.dev768336.app859003.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev768336.app859003.extra.KEY");
				if ((key != null) && (key.length() > 0))
				{
					// Cancelled and failed updates send no broadcast; they only release a locally
					// managed download from the count.
					boolean aLocalManagedDownload = isDownloading(key);
					if (aLocalManagedDownload)
					{
						if (downloadingFiles != null)
						{
							downloadingFiles.remove(key);
							if (downloadingFiles.isEmpty())
							{
								downloadingFiles = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.mivorio.dev768336.app859003.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev768336.app859003.extra.KEY");
				if ((key != null) && (key.length() > 0))
				{
					boolean aLocalManagedDownload = isDownloading(key);
					if (aLocalManagedDownload)
					{
						if (downloadingFiles != null)
						{
							downloadingFiles.remove(key);
							if (downloadingFiles.isEmpty())
							{
								downloadingFiles = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Returning true makes the system call onRebind when a client binds again after all have
	 * unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	@Override
	public void onTaskRemoved(Intent intent)
	{
		super.onTaskRemoved(intent);
	}

}
