/*
 * Records in a saved audio cache map that one key's file has been downloaded, and does this off
 * the main thread. For each start, onStartCommand runs first on the main thread. On API 26+ it
 * puts the service in the foreground with a notification, and for ACTION_CANCEL it cancels the
 * current token and stops the service. Queued ACTION_SAVE_AUDIO intents then reach onHandleIntent
 * on the worker thread. It loads the map named by EXTRA_AUDIO_CACHE_FILENAME, marks the EXTRA_KEY
 * entry as downloaded at EXTRA_PATH, saves the map and reports the result as a local broadcast
 * carrying the request's extras. The cancelToken field is the state shared by both threads and
 * onDestroy.
 */
package com.mivorio.dev768336.app859003;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a cached audio file as downloaded in the audio cache map and saves the map.
 *
 * This runs in the background as an IntentService. On API 26+ it is additionally
 * run as a foreground service while the work is in progress.
 */

public class AudioCacheUpdater extends IntentService {

    // Actions handled by this service
    public final static String ACTION_SAVE_AUDIO = "com.mivorio.dev768336.app859003.AudioCacheUpdater.action.SET_DOWNLOADED";
    /**
     * Acted on in onStartCommand as soon as it arrives, not after the saves already queued for the
     * worker.
     */
    public final static String ACTION_CANCEL = "com.mivorio.dev768336.app859003.AudioCacheUpdater.action.CANCEL";

    // Broadcasts for the status of the save
    public final static String BROADCAST_CANCELLED = "com.mivorio.dev768336.app859003.AudioCacheUpdater.broadcast.CANCELLED";
    /**
     * Sent when an extra is null or empty, when loading fails for any reason other than a missing
     * file, or when the save throws.
     */
    public final static String BROADCAST_ERROR = "com.mivorio.dev768336.app859003.AudioCacheUpdater.broadcast.ERROR";
    /**
     * Sent only after the updated map was saved without being cancelled.
     */
    public final static String BROADCAST_SAVED = "com.mivorio.dev768336.app859003.AudioCacheUpdater.broadcast.SAVED";

    // Params that can be added to the intent
    public final static String EXTRA_KEY = "com.mivorio.dev768336.app859003.extra.KEY";
    public final static String EXTRA_PATH = "com.mivorio.dev768336.app859003.extra.PATH";
    public final static String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev768336.app859003.extra.AUDIO_CACHE_FILENAME";

    // For the notification when running the service as a foreground service.
    private static int notificationId = R.id.audio_cache_save_notification;
    private static String channelId = "audio_cache";

    private LocalBroadcastManager broadcastManager;

    /**
     * Token of the load or save in progress. The worker thread sets it, and the main thread
     * cancels it through ACTION_CANCEL or onDestroy.
     */
    private CancelToken cancelToken;

    /**
     * True between startForeground and the matching stopForeground, so below API 26, where the
     * service never enters the foreground, the stop calls are skipped.
     */
    private boolean isForeground = false;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Copies every extra of the request, so receivers can tell which key, path and map file the
     * cancellation was for.
     */
    private void broadcastCancelled(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Built the same way as broadcastCancelled, but with the BROADCAST_ERROR action.
     */
    private void broadcastError(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        final NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            CharSequence name = getString(R.string.audio_manager_notification_channel);
            // onCreate runs for each new instance, and creating a channel whose id already exists
            // does not add a second channel.
            NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels a load or save still running on the worker thread, so its isCancelled check
        // reports a cancellation instead of continuing.
        if (cancelToken != null) {
            cancelToken.cancel();
            cancelToken = null;
        }
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Labelled block: each break handle skips the remaining steps and the fallback error
        // broadcast, and jumps to the foreground cleanup after the block.
        handle:
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_SAVE_AUDIO.equals(action)) {
                String audioCacheFile = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
                // All three extras must be non-null and non-empty; if any one fails, the nested
                // checks fall through to the error broadcast.
                if (audioCacheFile != null && audioCacheFile.length() > 0) {
                    String key = intent.getStringExtra(EXTRA_KEY);
                    if (key != null && key.length() > 0) {
                        // key verified
                        String path = intent.getStringExtra(EXTRA_PATH);
                        if (path != null && path.length() > 0) {
                            // Starts as a newly constructed map. load fills it when the file
                            // exists, and a missing file leaves it as constructed, so the save
                            // below writes it out.
                            AudioCacheMap audioMap = new AudioCacheMap();

                            // load the existing map file; the worker keeps its own reference to
                            // each token, as onDestroy on the main thread may clear the field
                            CancelToken loadToken = cancelToken = new DownloadCanceller();
                            try {
                                audioMap.load(this, audioCacheFile, loadToken);
                                // Checked after load returns, so a cancel during loading discards
                                // what was read and nothing is saved.
                                if (loadToken.isCancelled()) {
                                    // cancelled while loading
                                    broadcastCancelled(intent);
                                    cancelToken = null;
                                    break handle;
                                }
                                cancelToken = null;
                            } catch (FileNotFoundException e) {
                                // no existing map file; continue with the new map
                            } catch (IOException e) {
                                // Any other read error aborts before the map is changed, so the
                                // file on disk is left as it was.
                                e.printStackTrace();
                                broadcastError(intent);
                                cancelToken = null;
                                break handle;
                            }

                            // update the entry for this key
                            audioMap.setPath(key, path);
                            audioMap.setFlag(key, true);
                            audioMap.setStatus(key, CacheItem.Status.DOWNLOADED);

                            // now save the updated map file
                            if (audioCacheFile != null && audioCacheFile.length() > 0) {
                                // Separate token for the save; a cancel affects whichever token
                                // the field holds at that moment.
                                CancelToken saveToken = cancelToken = new DownloadCanceller();
                                try {
                                    audioMap.save(this, audioCacheFile, saveToken);
                                    if (saveToken.isCancelled()) {
                                        // cancelled while saving
                                        broadcastCancelled(intent);
                                        break handle;
                                    }
                                    cancelToken = null;

                                    // Success broadcast carrying the request's extras; the break
                                    // after it skips the error broadcast at the end of the checks.
                                    Intent broadcastIntent = new Intent();
                                    broadcastIntent.setAction(BROADCAST_SAVED);
                                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    if (intent != null) {
                                        broadcastIntent.putExtras(intent.getExtras());
                                    }
                                    broadcastManager.sendBroadcast(broadcastIntent);
                                    break handle;
                                } catch (IOException e) {
                                    // A failed save drops out of the nested ifs and reaches the
                                    // error broadcast below.
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                // Reached when any extra is missing or empty, and when the save throws.
                broadcastError(intent);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand

            }
        }
        // Runs after every handled intent, whether valid, invalid or ACTION_CANCEL, so the
        // notification is removed once the work ends.
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // On API 26+, every start, including ACTION_CANCEL, first puts the service in the
            // foreground with the saving notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();

                isForeground = true;
                startForeground(notificationId, notification);
            }
            final String action = intent.getAction();
            if (action != null) {
                // Runs on the main thread while the worker may be in the middle of a load or save.
                // It cancels that token, removes the notification and stops the service, which
                // then runs onDestroy.
                if (action.equals(ACTION_CANCEL)) {
                    if (cancelToken != null) {
                        cancelToken.cancel();
                    }
                    stopForeground(true);
                    isForeground = false;
                    stopSelf();
                }
            }
        }
        // The superclass queues the intent for onHandleIntent, so an ACTION_CANCEL also passes
        // through there, where it only reaches the foreground cleanup.
        return super.onStartCommand(intent, flags, startId);
    }
}
