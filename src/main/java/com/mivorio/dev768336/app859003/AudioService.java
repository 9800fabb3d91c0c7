package com.mivorio.dev768336.app859003;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.ServiceCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player. Started intents carry its commands (the actions below; START only starts or binds
 * it), bound clients hand it the playlist and read its state, and local broadcasts tell its state,
 * track, position and errors. A live stream plays in the foreground.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum State {
		Playing,
		Paused,
		Stopped,
		Preparing
	}

	private static final String ACTION_PLAY = "com.mivorio.dev768336.app859003.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.mivorio.dev768336.app859003.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.mivorio.dev768336.app859003.audio.action.STOP";
	private static final String ACTION_PREV = "com.mivorio.dev768336.app859003.audio.action.PREV";
	private static final String ACTION_NEXT = "com.mivorio.dev768336.app859003.audio.action.NEXT";
	private static final String EXTRA = "com.mivorio.dev768336.app859003.extra.";
	private static final String BROADCAST = "com.mivorio.dev768336.app859003.broadcast.";
	private static final String CHANNEL_ID = "playback";
	private static final int NOTIFICATION_ID = 1;

	/** The running service, which the playlist manager hands loaded playlists to. */
	private static AudioService instance;

	/** Sent back in each state broadcast, so receivers know which player spoke. */
	public int playerTypeId;
	private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	private State state = State.Stopped;
	private Playlist playlist;
	private AudioItem currentItem;
	private String nowPlayingText = "";
	/** When false, the next PLAY starts a paused track afresh instead of resuming it. */
	private boolean restoreState = true;
	/** A PLAY that waits for this playlist to be loaded, to play the track at pendingIndex. */
	private String pendingPlaylistId;
	private int pendingIndex;

	static void onPlaylistLoaded(Playlist playlist) {
		handOver(playlist);
	}

	static void onPlaylistExpanded(Playlist playlist) {
		handOver(playlist);
	}

	/** Runs the PLAY that waits for the playlist, if any; called on the playlist manager's thread. */
	private static void handOver(final Playlist playlist) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if ((service != null) && (service.pendingPlaylistId != null)
						&& service.pendingPlaylistId.equals(playlist.id) && playlist.isValidIndex(service.pendingIndex)) {
					service.pendingPlaylistId = null;
					service.playlist = playlist;
					service.play(service.pendingIndex);
				}
			}
		});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, getString(R.string.audio_channel_name),
							NotificationManager.IMPORTANCE_LOW));
	}

	@Override
	public void onDestroy() {
		release();
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		playerTypeId = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerTypeId);
		String action = intent.getAction();
		if (ACTION_PLAY.equals(action))
			onPlay(intent);
		else if (ACTION_PAUSE.equals(action))
			pause();
		else if (ACTION_STOP.equals(action))
			stop();
		else if (ACTION_PREV.equals(action) && (playlist != null))
			play(playlist.previous());
		else if (ACTION_NEXT.equals(action) && (playlist != null))
			play(playlist.next(Playlist.AdvanceReason.MANUAL));
		restoreState = true;
		return START_NOT_STICKY;
	}

	/**
	 * Plays the track at TRACK_INDEX, resuming it when it is the paused one; a list with no current
	 * track (-1) starts at its first. A PLAY for a playlist the service does not hold sends
	 * PLAYLIST_LOAD_INTENT and plays once the playlist is loaded.
	 */
	private void onPlay(Intent intent) {
		int index = Math.max(0, intent.getIntExtra(EXTRA + "TRACK_INDEX", 0));
		String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
		if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
			pendingPlaylistId = playlistId;
			pendingIndex = index;
			try {
				((PendingIntent) intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT")).send();
			} catch (PendingIntent.CanceledException e) {
				pendingPlaylistId = null;
			}
		} else if (restoreState && (state == State.Paused) && (playlist != null) && playlist.isCurrentIndex(index)) {
			player.start();
			setState(State.Playing);
		} else {
			play(index);
		}
	}

	/** Starts preparing the track at index; an index without a track (-1) changes nothing. */
	private void play(int index) {
		AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
		if (item == null)
			return;
		release();
		playlist.setCurrentIndex(index);
		currentItem = item;
		nowPlayingText = ((item.title != null) && (item.title.length() > 0)) ? item.title : item.url;
		broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
		broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			player.setDataSource(item.url);
		} catch (IOException e) {
			fail();
			return;
		}
		player.prepareAsync();
		setState(State.Preparing);
	}

	private void pause() {
		if (state == State.Playing) {
			player.pause();
			setState(State.Paused);
		}
	}

	private void stop() {
		release();
		setState(State.Stopped);
		stopSelf();
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/** Stops, then tells the error, so that the page's Stopped state does not wipe its message. */
	private void fail() {
		stop();
		broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
				getString(R.string.audio_cannot_play, nowPlayingText)));
	}

	private void setState(State newState) {
		state = newState;
		if (playlist != null)
			playlist.playerState = newState;
		if (((newState == State.Preparing) || (newState == State.Playing)) && currentItem.type.isLiveStream())
			startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
					.setSmallIcon(R.drawable.ic_stat_audio).setContentTitle(nowPlayingText).setOngoing(true)
					.setContentIntent(PendingIntent.getActivity(this, 0, new Intent().setClassName(this,
							playlist.ownerClassName).putExtra("fromNotification", true), 0)).build());
		else
			ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
		broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
				.putExtra(EXTRA + "PLAYER_TYPE", playerTypeId).putExtra(EXTRA + "CURRENT_ITEM", currentItem));
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(State.Playing);
	}

	/** The end of a track plays what the playlist's shuffle and repeat modes choose, or stops. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		int index = playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
		if (index == -1)
			stop();
		else
			play(index);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		return true;
	}

	public State getPlayerState() {
		return state;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setRestoreState(boolean restoreState) {
		this.restoreState = restoreState;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/** The position in the track in milliseconds, or -1 while none is playing or paused. */
	public int getCurrentPosition() {
		return (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	/** Whether the track in the player is a live stream. */
	public boolean isStreaming() {
		return hasTrack() && currentItem.type.isLiveStream();
	}

	/** Whether a track is in the player: preparing, playing or paused. */
	public boolean hasTrack() {
		return player != null;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	/** Moves the playing or paused track back to its start. */
	public void resetPosition() {
		if (isPlaying() || isPaused()) {
			player.seekTo(0);
			broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", 0));
		}
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREV;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
}
