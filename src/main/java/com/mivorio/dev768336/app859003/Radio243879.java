/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * by sending intents to a bound AudioService while an AudioCacheService tracks downloaded copies
 * of the tracks. The playlist is either built directly from an asset folder in onCreate or loaded
 * and expanded by Radio243879_PlaylistManager, which hands it over through a static setter and
 * getter and reports back with local broadcasts. Each new list is reconciled with the service's
 * playlist so the playing track keeps its place. onStart binds both services and registers the
 * receivers, onStop undoes all of it, and isPlayingPlaylist gates every UI update that comes from
 * the service. Track context menus start ringtone permission flows, sharing, cache downloads and a
 * track info dialog filled by background metadata tasks.
 */
package com.mivorio.dev768336.app859003;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio243879 extends MivorioActivity implements
		View.OnClickListener,
		PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.TrackContextMenuListener
{
	/**
	 * Accent colour used when branding text is built; -1 means not yet resolved, and onCreate then
	 * fetches it from AppBranding.
	 */
	int adAccentColor = -1;
	private int toolbarColor;

	private static MivorioActivity.ParentReachabilityChecker parentReachabilityChecker = 
			new MivorioActivity.ParentReachabilityChecker();
	
	/**
	 * Static, so it outlives the activity instance.
	 */
	private static boolean firstLaunch = true;
	/**
	 * Set only on a fresh start that was not opened from a notification; cleared once a play
	 * attempt has been considered, so autoplay happens at most once per launch.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index from the AutoPlayTrack intent extra; -1 means no specific track, and it takes
	 * precedence over autoPlayPending.
	 */
	private int autoPlayTrackIndex = -1;
	
	/**
	 * Last text shown in the track title view, kept so it can be saved in the instance state and
	 * compared with the no_track string.
	 */
	private String statusText;
	
	/**
	 * Records that the refresh spinner was asked for before the options menu existed, so
	 * onCreateOptionsMenu can expand it once refreshMenuItem is found.
	 */
	private boolean progressWhenReady;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item altogether.
	 */
	private boolean refreshNeeded;
	private MenuItem refreshMenuItem;
	
	/**
	 * These three flags start false and gate both the context menu entries and their handlers in
	 * onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareActionVisible = true;
	
	private PlayerMode playerType = PlayerMode.STREAM;
	private boolean serviceBound = false;
	/**
	 * Marks a bind that is pending, so onStart does not bind a second time before
	 * onServiceConnected sets serviceBound.
	 */
	private boolean serviceBindRequested = false;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean audioCacheBound;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;

	private View trackInfoView;
	boolean showingTrackInfo;
	
	/**
	 * Request code for the system write-settings screen; it must differ from the storage
	 * permission codes 1 to 3 that onRequestPermissionsResult switches on.
	 */
	private static final int SAVE_AUDIO_WRITE_SETTINGS_REQUEST_CODE = 50;
	/**
	 * Ringtone type code (1 ringtone, 2 notification, 3 alarm) and track index carried across the
	 * permission dialogs and system screens; both are reset to -1 whenever the flow ends or is
	 * cancelled.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	
	// track info variables
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose metadata is being fetched; set before showDialog(TRACK_INFO_PROGRESS_ID) so
	 * onPrepareDialog knows what to fetch, and saved across configuration changes.
	 */
	AudioItem pendingTrackInfoItem;
	MetadataTask pendingTask;
	/**
	 * isNewTrack returns false for a url equal to this value, so a live stream with that url skips
	 * the metadata fetch.
	 */
	volatile String lastBadHtml;
    
	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int TRACK_INFO_ID = 2;
	static final int TRACK_INFO_PROGRESS_ID = 3;
		
	private Toast toast = null;
	
	private boolean playlistExpandable;
    
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	
	private boolean retainingInstance;
	
	private Playlist playlist;
		
	/**
	 * Starting value for both theme colours; applyToolbarTheme overwrites them once a theme or
	 * parent colour is known.
	 */
	private int themeColor = -536870913; 
	private int themeColorSecondary = -536870913; 
	
	/**
	 * Background reconciliation of cache state, started when the cache service connects and
	 * cancelled in onStop.
	 */
	private PlaylistCacheSync cacheSyncTask;
	
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder hands the service out through a reference whose get() may return null,
			// which is why every use below checks audioService.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			
			updatePlayerUi();
			
			// A playback paused on this playlist is shown by a blinking elapsed time.
			if ((audioService != null) && isPlayingPlaylist() &&
					(audioService.getPlayerState() == AudioService.State.Paused))
			{
				startTimeBlink();
			}
			
			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
	
				// If the service already holds a non-empty list that matches ours, the service's
				// instance is adopted so both sides share one current index and state; if it holds
				// none, ours is handed over. A different non-empty list is left alone.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerTypeId = 3;
						audioService.setRestoreState(false);

						PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (playlistAdapter != null)
							playlistAdapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerTypeId = 3;
					audioService.setRestoreState(false);
				}
				
				// A specific autoplay index always plays; the plain pending autoplay only starts
				// track 0 when nothing of this list is already playing. Both paths clear the flags
				// so a later reconnect does not restart playback.
				if (autoPlayTrackIndex >= 0)
				{
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					// As in refreshPlaylistView, a playing service, or one paused on this list,
					// is left as it is.
					if ((audioService.isStopped()) ||
							((audioService.isPaused()) && !playlist.isSamePlaylist(audioService.getPlaylist())))
						playTrack(0);
					autoPlayPending = false;
				}
			}
		}
 
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	/**
	 * Binding to the cache service switches it to the shared cache file, asks a loader to merge
	 * this activity's own cache file into it, and then starts PlaylistCacheSync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			audioCacheBound = true;
			
			// switch the service to the shared cache file, saving the previously open one
			AudioCacheService cacheService = audioCacheService;
			
			if ("audio_cache.dat".length() > 0)
			{
				// With a cache loaded under another, named file, that file is saved and registered
				// before the switch; an unnamed cache is switched with the second argument true
				// instead.
				if (cacheService.cache != null)
				{
					if (!"audio_cache.dat".equals(cacheService.currentFile))
					{
						if ((cacheService.currentFile == null) || (cacheService.currentFile.length() <= 0))
						{
							cacheService.setCurrentCache("audio_cache.dat", true);
						}
						else
						{
							cacheService.saveCache(cacheService.currentFile);
							AudioCacheService.registerCache(cacheService.currentFile, null);
							cacheService.setCurrentCache("audio_cache.dat", false);
						}
					}
				}
				else
				{
					cacheService.setCurrentCache("audio_cache.dat", false);
				}
			}
			
			// merge this activity's own cache file into the shared one, unless it was not found before
			AudioCacheService appCacheService = audioCacheService;
			boolean notFound = false;
			
			if ("Radio243879_cache.dat".length() > 0)
			{
				// A stored notfound_ flag for this activity's cache file suppresses the merge
				// request on later connects.
				SharedPreferences prefs = appCacheService.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				
				if (prefs != null)
					notFound = prefs.getBoolean("notfound_" + "Radio243879_cache.dat", false);
				
				if (!notFound && !"Radio243879_cache.dat".equals(appCacheService.currentFile))
				{
					// The loader is told to merge the file into the current cache and delete it
					// afterwards.
					Intent loaderIntent = new Intent(appCacheService, AudioCacheLoader.class);
					loaderIntent.putExtra("com.mivorio.dev768336.app859003.extra.FILENAME", "Radio243879_cache.dat");
					loaderIntent.putExtra("com.mivorio.dev768336.app859003.extra.MERGE_AND_DELETE", true);
					appCacheService.startService(loaderIntent);
				}
			}
			
			// The task reads owner's playlist and services from its background thread, so owner
			// must be set before execute.
			cacheSyncTask = new PlaylistCacheSync();
			cacheSyncTask.owner = Radio243879.this;
			cacheSyncTask.execute();
		}
	 
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			audioCacheBound = false;
		}
	};
	
	/**
	 * Each run flips the elapsed time between visible and invisible; startTimeBlink and
	 * stopTimeBlink post and remove this task through the handle's handler.
	 */
	private TaskHandle blinkToggle = new TaskHandle( new Runnable() {

		@Override
		public void run() 
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
				timeBlinkOn = !timeBlinkOn;
			}
			
		}});
	
	private final Handler uiHandler = new Handler();
	
	private boolean timeBlinkOn = false;
	
	private static String getPlaylistEventName()
	{
		// Lower-casing gives "radio_event".
		return "Radio".toLowerCase() + "_event";
	}
		
	private int lastRotation = -1;
	
	/**
	 * Refreshes the seek bar and elapsed time from the service and reposts itself every 1000 ms
	 * for as long as the service reports playing; a position of -1 is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run() {
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getCurrentPosition();
	       
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeUtils.formatTime(pos));
					}
					else
					{
						seekBar.setProgress(pos);

						setCurrentTimeText("0:00");
					}
             
					// Rescheduling stops on its own once playback ends, since nothing reposts
					// after isPlaying turns false.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					int pos = audioService.getCurrentPosition();
	                
					if (pos != -1)
						setCurrentTimeText(TimeUtils.formatTime(pos));
					else
						setCurrentTimeText("0:00");
	                	
					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	/**
	 * Formats an item as title plus a bracketed list of whichever of artist, album and year are
	 * non-empty, for example title Song, artist A, year 1999 gives "Song (A, 1999)" and album B
	 * alone gives "Song (B)"; items that share their url get it appended after a space.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlaying = "";
		if (item != null)
		{
			String text = item.title;
			if ((text != null) && (text.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasArtist || hasAlbum || hasYear)
				{
					text += " (";
					if (hasArtist)
					{
						text += artist;
						if (hasAlbum)
							text += ", " + album;
						if (hasYear)
							text += ", " + year;
					} else
					if (hasAlbum)
					{
						text += album;
						if (hasYear)
							text += ", " + year;
					} else
					if (hasYear)
						text += year;
					text += ")";
				}
				nowPlaying = text;
				if (item.includesUrlInShare())
				{
					if (nowPlaying.length() > 0)
						nowPlaying += " ";
					nowPlaying += item.url;
				}
			} else
			{
				// Without a title the url alone is used; with neither the text stays empty.
				String url = item.url;
				if ((url != null) && (url.length() > 0))
					nowPlaying = url;
			}
		}
		// The result is always wrapped in the listening_to resource string, so it is never empty
		// even for a null item.
		return getString(com.mivorio.dev768336.app859003.R.string.listening_to, nowPlaying);
	}
    
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	private void showRefreshAction()
	{
		// Before the menu is created there is no item to expand, so the request is remembered in
		// progressWhenReady instead.
		if (refreshMenuItem != null)
			MenuItemCompat.expandActionView(refreshMenuItem);
		
		progressWhenReady = (refreshMenuItem == null);
	}
	
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
			
		progressWhenReady = false;
	}

	/**
	 * Pulls title, elapsed time and button state from the service, but only when the service is
	 * playing this activity's playlist.
	 */
	private void updatePlayerUi()
	{
		if ((audioService == null) || (!isPlayingPlaylist()))
			return;
        
		if (audioService.hasTrack())
		{
			// The title is only rewritten while the cached title view is null, which playTrack and
			// onStop arrange by clearing trackTitleView.
			if (trackTitleView == null)
				setTrackTitle(audioService.getNowPlayingText());
			int pos = audioService.getCurrentPosition();
			if (pos != -1)
				setCurrentTimeText(TimeUtils.formatTime(pos));
			else
				setCurrentTimeText("0:00");
        	
			if (audioService.isPlaying())
			{
				if (currentTimeView != null)
					currentTimeView.postDelayed(progressUpdater, 1000);
			}
		}
		else
		{
			setCurrentTimeText("0:00");
		}
        
		updatePlayPauseButtons(audioService.isPlaying());
	}
	
	/**
	 * Returns true for any non-null url other than lastBadHtml.
	 */
	private boolean isNewTrack(String url)
	{
		return ((url != null) && !url.equals(lastBadHtml));
	}
	
	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private void showToast(String s)
	{
		if (s != null && s.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(s);
				toast.show();
			}
		}
	}
	
	/**
	 * Returns false while the cache service is not bound, even if the file exists.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
				new File(fileName).exists();
	}
	
	private void stopTimeBlink()
	{
		if ((blinkToggle != null) && (currentTimeView != null))
		{
			TaskHandle toggle = blinkToggle;
			toggle.handler.removeCallbacks(toggle.task);
			toggle.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The running flag prevents a second post of the blink task while one is already scheduled.
	 */
	private void startTimeBlink()
	{
		if (blinkToggle != null)
		{
			TaskHandle toggle = blinkToggle;
			
			if (!toggle.running)
			{
				toggle.handler.postDelayed(toggle.task, toggle.interval);
				toggle.running = true;
			}
		}
	}
	
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(com.mivorio.dev768336.app859003.R.id.seekbar);

		if (seekBar != null)
			seekBar.setProgress(0);
		
		setCurrentTimeText("0:00");
	}

	/**
	 * Applies the mode to the activity's list and the service's list, then stores its enum name
	 * under PLAYLIST_MODE in the shared preferences file.
	 */
	private void setPlaylistShuffleMode(Playlist.ShuffleMode shuffleMode, String messageText)
	{
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
        
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
            
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = shuffleMode;
        
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev768336.app859003.AudioActivity", MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		if ((messageText != null) && (messageText.length() > 0))
			showToast(messageText);
	}

	/**
	 * The service gets the repeat mode through setRepeatMode, unlike shuffle which is written to
	 * its playlist directly.
	 */
	private void setPlaylistRepeatMode(Playlist.RepeatMode repeatMode, String messageText)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
        
		if (playlist != null)
			playlist.repeatMode = repeatMode;
        
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev768336.app859003.AudioActivity", MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if ((messageText != null) && (messageText.length() > 0))
			showToast(messageText);
	}
    
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;
		int id = view.getId();
		// Play hands this playlist to the service and starts playback at the list's current index,
		// or 0 when there is no list.
		if (id == com.mivorio.dev768336.app859003.R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerTypeId = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev768336.app859003.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev768336.app859003.extra.PLAYER_TYPE", 3);
				startService(intent);
				getPlaylistEventName();
				getActivityTitleForAnalytics();
			}
		} else
		if (id == com.mivorio.dev768336.app859003.R.id.pause)
		{
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		} else
		if (id == com.mivorio.dev768336.app859003.R.id.stop)
		{
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		} else
		if (id == com.mivorio.dev768336.app859003.R.id.prev)
		{
			// While the service is playing this list, previous and next go through the service;
			// otherwise only the local current index moves and the list is redrawn.
			if (isPlayingPlaylist())
			{
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			} else
			if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else
			{
				Toast.makeText(this, com.mivorio.dev768336.app859003.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else
		if (id == com.mivorio.dev768336.app859003.R.id.next)
		{
			if (isPlayingPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else
			if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else
			{
				Toast.makeText(this, com.mivorio.dev768336.app859003.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else
		if (id == com.mivorio.dev768336.app859003.R.id.indicator_shuffle)
		{
			// Any mode other than SEQUENTIAL is switched back to SEQUENTIAL.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaylistShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.mivorio.dev768336.app859003.R.string.audio_shuffle_is_on));
			else
				setPlaylistShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.mivorio.dev768336.app859003.R.string.audio_shuffle_is_off));
		} else
		if (id == com.mivorio.dev768336.app859003.R.id.indicator_repeat)
		{
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating a missing playlist
			// as OFF.
			Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    		
			switch(repeatMode)
			{
				case OFF:
					setPlaylistRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.dev768336.app859003.R.string.repeating_current_song));
					return;

				case ONE_TRACK:
					setPlaylistRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.mivorio.dev768336.app859003.R.string.repeating_all_songs));
					return;

				case ALL_TRACKS:
					setPlaylistRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev768336.app859003.R.string.repeat_is_off));
					return;

				default:
					return;
			}
		}
	}

	/**
	 * Stores the text in statusText even when no title view can be found.
	 */
	private void setTrackTitle(String title)
	{
		this.statusText = title;
		
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(com.mivorio.dev768336.app859003.R.id.track_title);
		
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}
	
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// The pause button only shows when this activity's playlist is the one playing.
		isPlaying = (isPlaying && isPlayingPlaylist());
		
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(com.mivorio.dev768336.app859003.R.id.play);
		}
		
		if (playButton != null)
		{
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(com.mivorio.dev768336.app859003.R.id.pause);
		}
		
		if (pauseButton != null)
		{
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	private void setCurrentTimeText(String curTime)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(com.mivorio.dev768336.app859003.R.id.time_current);
		
		if (currentTimeView != null)
			currentTimeView.setText(curTime);
	}
	
	/**
	 * A colour of -1 means take the primary colour from the toolbar_theme attribute; if that
	 * attribute does not resolve, themeColor keeps its previous value.
	 */
	private void applyToolbarTheme(int parentToolbarColor)
	{
		if (parentToolbarColor == -1)
		{
			int tag = DeviceUtils.resolveThemeAttribute(this, com.mivorio.dev768336.app859003.R.attr.toolbar_theme);
			
			if (tag != 0)
			{
				parentToolbarColor = DeviceUtils.getPrimaryColor(DeviceUtils.getThemeStyle(this, tag));
				this.themeColor = parentToolbarColor;
			}
		}
		else
		{
			this.themeColor = parentToolbarColor;
		}
	
		this.themeColorSecondary = this.themeColor;
		
		int tag = DeviceUtils.resolveThemeAttribute(this, com.mivorio.dev768336.app859003.R.attr.toolbar_theme);
		
		// The secondary colour falls back to the primary colour when the theme attribute cannot be
		// resolved.
		if (tag != 0)
		{
			this.themeColorSecondary = DeviceUtils.getSecondaryColor(DeviceUtils.getThemeStyle(this, tag), this.themeColor);
		}
		
		ImageView playButton = (ImageView)findViewById(com.mivorio.dev768336.app859003.R.id.play);

		if (playButton != null)
			playButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseButton = (ImageView)findViewById(com.mivorio.dev768336.app859003.R.id.pause);

		if (pauseButton != null)
			pauseButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		
		TextView titleView = (TextView)findViewById(com.mivorio.dev768336.app859003.R.id.track_title);

		if (titleView != null)
			titleView.setTextColor(this.themeColor);
		
		TextView currentTimeView = (TextView)findViewById(com.mivorio.dev768336.app859003.R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setTextColor(this.themeColor);
		
		ImageView stopButton = (ImageView)findViewById(com.mivorio.dev768336.app859003.R.id.stop);

		if (stopButton != null)
			stopButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
	}
	
	/**
	 * Hands newPlaylist to the service while keeping the service's current track selected in it.
	 * When the activity's list differs from the service's list in any compared field, and the
	 * service's list is not the same playlist as newPlaylist, the service is left untouched.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService == null) || (newPlaylist == null))
			return;
		
		Playlist servicePlaylist = audioService.getPlaylist();
		
		if (servicePlaylist != null)
		{
			Playlist.initialize();
			
			Playlist current = playlist;
			boolean samePlaylist = true;
			
			// An identical reference or equal fields mean no index work is needed; a null current
			// list counts as different.
			if (current != servicePlaylist)
			{
				if (current instanceof Playlist)
				{
					if (!ObjectUtils.areEqual(servicePlaylist.name, current.name)
							|| !ObjectUtils.areEqual(servicePlaylist.id, current.id)
							|| !ObjectUtils.areEqual(servicePlaylist.sourcePath, current.sourcePath)
							|| !ObjectUtils.areEqual(servicePlaylist.assetFolder, current.assetFolder)
							|| !ObjectUtils.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
							|| !ObjectUtils.areEqual(servicePlaylist.sourceType, current.sourceType)
							|| !ObjectUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode)
							|| !ObjectUtils.areEqual(servicePlaylist.lastUpdated, current.lastUpdated)
							|| !ObjectUtils.areEqual(servicePlaylist.items, current.items)
							|| !ObjectUtils.areEqual(servicePlaylist.ownerClassName, current.ownerClassName))
					{
						samePlaylist = false;
					}
				}
				else
				{
					samePlaylist = false;
				}
			}
			
			if (!samePlaylist)
			{
				if (!servicePlaylist.isSamePlaylist(newPlaylist))
					return;
				
				int index = servicePlaylist.getCurrentIndex();
				
				// The stored index is only trusted when it still points at the service's current
				// item; otherwise the item is searched for, first by equals and then by url
				// ignoring case.
				if ((index == -1) || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
				{
					// find the service's current track in the new list, by item first and then by url
					AudioItem nowPlaying = audioService.getCurrentItem();
					index = -1;
					
					if (nowPlaying != null)
					{
						if (newPlaylist.items != null)
						{
							int size = newPlaylist.items.size();
							for (int i = 0; i < size; i++)
							{
								if (nowPlaying.equals(newPlaylist.items.get(i)))
								{
									index = i;
									break;
								}
							}
						}
						
						if (index == -1)
						{
							String url = nowPlaying.url;
							
							if ((newPlaylist.items != null) && (url != null))
							{
								int size = newPlaylist.items.size();
								for (int i = 0; i < size; i++)
								{
									if (url.equalsIgnoreCase(newPlaylist.items.get(i).url))
									{
										index = i;
										break;
									}
								}
							}
						}
					}
				}
				
				// An index that was not found stays -1 and is rejected here, so newPlaylist keeps
				// its own current index.
				if (newPlaylist.isValidIndex(index))
					newPlaylist.setCurrentIndex(index);
			}
			
			// Copying the player state lets the list view show the service's playing or paused
			// state.
			newPlaylist.playerState = audioService.getPlayerState();
		}
		
		audioService.setPlaylist(newPlaylist);
		audioService.playerTypeId = 3;
	}
			
	public class PlaylistManagerReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			
			if ("com.mivorio.dev768336.app859003.Radio243879.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Evaluated before playlist is replaced, so it tells whether the service owned the
				// previous list; after the assignment this test would compare against the new one.
				boolean serverOwnsPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || 
						(audioService.getPlaylist().isSamePlaylist(playlist))));
				
				// keep the repeat and shuffle modes for the loaded list
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				
				Playlist loadedPlaylist = Radio243879_PlaylistManager.getCurrentPlaylist();
				
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// compare new list with server list and keep track of new current track (or correct index)	
					syncServicePlaylist(playlist);
					
					refreshPlaylistView();

					// Save the list
					savePlaylist();
					
					if (serverOwnsPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerTypeId = 3;
					}
					
					updatePlayerUi();
					
					if ((audioService != null) && isPlayingPlaylist() &&
							(audioService.getPlayerState() == AudioService.State.Paused))
					{
						startTimeBlink();
					}
				}
				return;
			}
			
			if ("com.mivorio.dev768336.app859003.Radio243879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When no stored list can be loaded, the list is rebuilt from the assets.
				expandPlaylist();
				return;
			}
			
			if ("com.mivorio.dev768336.app859003.Radio243879.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean serverOwnsPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || 
						(audioService.getPlaylist().isSamePlaylist(playlist))));

				// keep the repeat and shuffle modes for the expanded list
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				
				Playlist expandedPlaylist = Radio243879_PlaylistManager.getCurrentPlaylist();
				
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// compare new list with server list and keep track of new current track (or correct index)
					syncServicePlaylist(playlist);
					
					refreshPlaylistView();
					
					if (serverOwnsPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerTypeId = 3;
					}
				}

				hideRefreshAction();
				return;
			}
			
			// Only the ERROR action gets past this test; a SAVED broadcast is ignored.
			if (!"com.mivorio.dev768336.app859003.Radio243879.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev768336.app859003.Radio243879.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra(
					"com.mivorio.dev768336.app859003.PlaylistManager.extra.STATUS");
			
				if (statusString != null)
				{
					// The status extra must name a LoadStatus constant, or valueOf throws.
					LoadStatus status = LoadStatus.valueOf(statusString);
							
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
							
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
							
						default:
							break;
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts about another playlist are ignored, so another screen's playback never
			// changes these controls.
			if (!isPlayingPlaylist())
				return;

			if ("com.mivorio.dev768336.app859003.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev768336.app859003.extra.STATE");
				
				// The state extra must name an AudioService.State constant; a null or unknown name
				// makes valueOf throw.
				switch (AudioService.State.valueOf(stateName))
				{
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);
						
						stopTimeBlink();
                                
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
		                
						setCurrentTimeText("0:00");

						break;
						
					case Stopped:
						resetProgress();

						updatePlayPauseButtons(false);
						
						stopTimeBlink();
		            	
						// A stopped player clears the title unless it already shows the no_track
						// text.
						if ((statusText != null) && 
								!statusText.equals(getString(com.mivorio.dev768336.app859003.R.string.no_track)))
							setTrackTitle("");
		            	
						break;
		                
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						
						stopTimeBlink();
						break;
						
					case Paused:
						updatePlayPauseButtons(false);
						
						startTimeBlink();

						break;
		            			
					default:
						break;
				}
				
				// Every state change redraws the rows so each one can show its current play state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev768336.app859003.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int pos = intent.getIntExtra("com.mivorio.dev768336.app859003.extra.SEEK_POSITION", 0);
	                
					seekBar.setProgress(pos);

					setCurrentTimeText(TimeUtils.formatTime(pos));
				}
				else
				{
					int pos = intent.getIntExtra("com.mivorio.dev768336.app859003.extra.SEEK_POSITION", 0);
	               
					setCurrentTimeText(TimeUtils.formatTime(pos));
				}
			}
			else if ("com.mivorio.dev768336.app859003.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.mivorio.dev768336.app859003.extra.NOW_PLAYING_TEXT");
				
				// An empty text becomes the no_track string; while the service is stopped any
				// other text is replaced by an empty title.
				if ((nowPlaying == null) || (nowPlaying.length() == 0))
					nowPlaying = getString(com.mivorio.dev768336.app859003.R.string.no_track);
				else if ((audioService != null) && 
						(audioService.getPlayerState() == AudioService.State.Stopped) && 
						(statusText != null) &&
						!statusText.equals(getString(com.mivorio.dev768336.app859003.R.string.no_track)))
					nowPlaying = "";

				setTrackTitle(nowPlaying);
			}
			else if (!"com.mivorio.dev768336.app859003.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev768336.app859003.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev768336.app859003.extra.ERROR_MESSAGE");
				
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}
    
	/**
	 * Builds a list from the asset folder, publishes it through the manager's static setter, then
	 * asks the manager to expand it using the track resource arrays and save it to the playlist
	 * file; the result comes back as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist()
	{
		String playlistFolder = "Radio243879/radio_playlist_859003_768336_243879";
		
		Intent saveIntent = new Intent(
				"com.mivorio.dev768336.app859003.Radio243879.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio243879_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = playlistFolder;
		expander.sourceType = Playlist.SourceType.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();
		
		Radio243879_PlaylistManager.setCurrentPlaylist(expander.build());

		saveIntent.putExtra("com.mivorio.dev768336.app859003.PlaylistManager.extra.FILES_RES_ID",
			com.mivorio.dev768336.app859003.R.array.Radio243879_track_files);
			
		saveIntent.putExtra("com.mivorio.dev768336.app859003.PlaylistManager.extra.TITLES_RES_ID",
			com.mivorio.dev768336.app859003.R.array.Radio243879_track_titles);
			
		saveIntent.putExtra("com.mivorio.dev768336.app859003.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			com.mivorio.dev768336.app859003.R.array.Radio243879_track_descriptions);
			
		saveIntent.putExtra("com.mivorio.dev768336.app859003.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			com.mivorio.dev768336.app859003.R.array.Radio243879_track_types);

		saveIntent.putExtra("com.mivorio.dev768336.app859003.PlaylistManager.extra.FILENAME", "Radio243879_playlist.json");
			
		saveIntent.putExtra("com.mivorio.dev768336.app859003.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			
		startService(saveIntent);
    	
		showRefreshAction();
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.mivorio.dev768336.app859003.R.menu.radio_list_options_menu, menu);

		// Only ic_share_black_24dp icon and always-show placement change here; when sharing is
		// hidden the item is removed from the menu.
		if (shareActionVisible)
		{
			MenuItem item = menu.findItem(com.mivorio.dev768336.app859003.R.id.share);
            
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    			
					item.setIcon(com.mivorio.dev768336.app859003.R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(com.mivorio.dev768336.app859003.R.id.share);

		// The refresh item exists only when the list is expandable; a spinner requested earlier is
		// started now that the item is known.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(com.mivorio.dev768336.app859003.R.id.refresh);
			
			if (progressWhenReady)
				showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(com.mivorio.dev768336.app859003.R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
    
	/**
	 * Stores the request, then either asks for external storage permission or, if already granted,
	 * sets the sound at once and clears the pending values. A denied rationale dialog also clears
	 * them; a system request finishes in onRequestPermissionsResult.
	 */
	private void requestRingtonePermission(int requestCode, int trackIndex)
	{
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
    	
		final String writeExternalStorage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    	
		// Check if we have write permission
		int permissionCheck = ContextCompat.checkSelfPermission(this, 
				writeExternalStorage);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat. 
					shouldShowRequestPermissionRationale(this, writeExternalStorage))
			{
				showPermissionDialog(getString(com.mivorio.dev768336.app859003.R.string.file_save_permission_request), 
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which) 
								{ 
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.
											requestPermissions(Radio243879.this, 
												new String[]{writeExternalStorage}, 
												pendingRequestCode);
										break;
    								
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;

										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else
			{
				// The ringtone type code doubles as the permission request code, so
				// onRequestPermissionsResult knows which sound to set.
				ActivityCompat.requestPermissions(this, new String[]{writeExternalStorage}, 
						requestCode);
			}
		}
		else
		{
			switch (requestCode)
			{
				case 1:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
	    		
				case 2:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
	        		
				case 3:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
		
			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Request codes 1, 2 and 3 set a ringtone, notification or alarm sound for the pending track;
	 * any other code goes to the superclass. The pending values are cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
	            
				break;
			}
        	
			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
	            
				break;
			}
        	
			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
	            
				break;
			}
        	
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
        
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves both buttons and tells them apart by the which argument.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener);
    		
		AlertDialog dialog = builder.create();

		dialog.show();
	}
    
	/**
	 * Asks the user to open the system write-settings screen for this package; the answer arrives
	 * in onActivityResult under SAVE_AUDIO_WRITE_SETTINGS_REQUEST_CODE.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
    	
		showPermissionDialog(getString(com.mivorio.dev768336.app859003.R.string.write_settings_permission_request), 
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which) 
						{ 
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:" + 
										"com.mivorio.dev768336.app859003"));
								startActivityForResult(intent, 
									SAVE_AUDIO_WRITE_SETTINGS_REQUEST_CODE);
								
								break;
							
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;

								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == SAVE_AUDIO_WRITE_SETTINGS_REQUEST_CODE)
		{
			// Once settings can be written, the flow continues with the storage permission step
			// using the pending values; otherwise it ends.
			if (canWriteSettings())
			{
				if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1))
				{
					requestRingtonePermission(this.pendingRequestCode, this.pendingTrackIndex);
				}
			}
			else
			{
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
        
		super.onActivityResult(requestCode, resultCode, data);
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		boolean handled = false;
        
		switch(id)
		{
			case com.mivorio.dev768336.app859003.R.id.refresh:
			{
				// The scroll position and playback state are saved before the list is rebuilt, so
				// refreshPlaylistView can restore the position.
				this.savePlaybackState();
				expandPlaylist();
        		
				getPlaylistEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}
        	
			case com.mivorio.dev768336.app859003.R.id.goto_current_track:
			{
				Toast.makeText(this, com.mivorio.dev768336.app859003.R.string.no_current_track, 
						Toast.LENGTH_LONG).show();

				handled = true;
				break;
			}
        	
			// The shuffle items leave handled false, so the superclass also receives them.
			case com.mivorio.dev768336.app859003.R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

				setPlaylistShuffleMode(shuffleMode, null);
        		
				break;
			}
        	
			case com.mivorio.dev768336.app859003.R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        			
				setPlaylistShuffleMode(shuffleMode, null);
        		
				break;
			}
        	
			case com.mivorio.dev768336.app859003.R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        			
					setPlaylistRepeatMode(repeatMode, null);
					handled = true;
				}
        		
				break;
			}
        	
			case com.mivorio.dev768336.app859003.R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
        			
					setPlaylistRepeatMode(repeatMode, null);
					handled = true;
				}
        		
				break;
			}
        	
			case com.mivorio.dev768336.app859003.R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        			
					setPlaylistRepeatMode(repeatMode, null);
					handled = true;
				}
        		
				break;
			}
        	
			case com.mivorio.dev768336.app859003.R.id.stop:
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

				handled = true;
				break;
			}
            
			case com.mivorio.dev768336.app859003.R.id.share:
			{
				String activityBody = "";
            	
				// A track in the service is shared using the service's now-playing text, otherwise
				// the activity's current item; with neither, the app name is shared.
				if ((audioService != null) && (audioService.hasTrack()))
				{
					String trackTitle = audioService.getNowPlayingText();

					if ((trackTitle != null) && (trackTitle.length() > 0) && 
							(!trackTitle.equals(getString(com.mivorio.dev768336.app859003.R.string.no_track))))
						activityBody = getString(com.mivorio.dev768336.app859003.R.string.listening_to, trackTitle);
	            	
					AudioItem trackItem = audioService.getCurrentItem();
	            	
					if ((trackItem != null) && (trackItem.includesUrlInShare()))
					{
						if (activityBody.length() > 0)
							activityBody += " ";
	            		
						activityBody += trackItem.url;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					activityBody = buildNowPlayingText(playlist.getCurrentItem());
				}
            	
				if (activityBody.length() == 0)
					activityBody = getString(com.mivorio.dev768336.app859003.R.string.listening_to, 
						AppBranding.getAppName(this, adAccentColor));
		    	
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, activityBody);
		    	
				startActivity(shareIntent);

				handled = true;
				break;
			}

			default:
				break;
		}

		// Items not handled here fall through to the superclass, whose answer is returned.
		if (!handled)
			handled = super.onOptionsItemSelected(item);
		
		if (!handled)
			return false;
		
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
    
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
		switch (id)
		{
			// The inflated view is kept in trackInfoView because onPrepareDialog fills it each
			// time the dialog is shown.
			case TRACK_INFO_ID:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(com.mivorio.dev768336.app859003.R.layout.audio_track_info,
						null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(com.mivorio.dev768336.app859003.R.string.track_info_dialog_title);
				dialog = builder.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton) 
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() 
						{
							@Override
							public void onCancel(DialogInterface dialog) 
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			
			case TRACK_INFO_PROGRESS_ID:
			{
				ProgressDialog trackInfoProgressDialog = new ProgressDialog(this);
				trackInfoProgressDialog.setMessage(getString(com.mivorio.dev768336.app859003.R.string.getting_track_info));
				trackInfoProgressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running metadata task and forgets the
				// item, so a late result has no task to report.
				trackInfoProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
				{
					@Override
					public void onCancel(DialogInterface dialog) 
					{
						if (Radio243879.this.pendingTask != null)
						{
							Radio243879.this.pendingTask.cancel(true);
							Radio243879.this.pendingTask = null;
							Radio243879.this.pendingTrackInfoItem = null;
							removeDialog(TRACK_INFO_PROGRESS_ID);
						}
					}
				});

				dialog = trackInfoProgressDialog;
				
				break;
			}
			
			default:
			{
				dialog = super.onCreateDialog(id);
			}
		}
		
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id)
		{
			case TRACK_INFO_ID:
			{
				// Nothing is filled unless the dialog is meant to be showing and its view exists.
				if (!this.showingTrackInfo || (trackInfoView == null))
					break;
          		
				TextView tv = (TextView)trackInfoView.findViewById(com.mivorio.dev768336.app859003.R.id.title_text);
				if (tv != null)
				{
					String title = (this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? 
							this.trackInfoTitle : 
							getString(com.mivorio.dev768336.app859003.R.string.track_has_no_title);
    			
					tv.setText(title);
				}
                
				// Artist
				boolean hasArtist = ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0));
                
				View ll = trackInfoView.findViewById(com.mivorio.dev768336.app859003.R.id.artist_heading);
				View lv = trackInfoView.findViewById(com.mivorio.dev768336.app859003.R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(com.mivorio.dev768336.app859003.R.id.artist_text);
		        
				if (hasArtist)
				{
					if (ll != null)
						ll.setVisibility(View.VISIBLE);
			        
					if (lv != null)
						lv.setVisibility(View.VISIBLE);
			        
					if (tv != null)
					{
						tv.setText(this.trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (ll != null)
						ll.setVisibility(View.GONE);
			        
					if (lv != null)
						lv.setVisibility(View.GONE);
			        
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				// Album
				boolean hasAlbum = ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0));
		        
				ll = trackInfoView.findViewById(com.mivorio.dev768336.app859003.R.id.album_heading);
				lv = trackInfoView.findViewById(com.mivorio.dev768336.app859003.R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(com.mivorio.dev768336.app859003.R.id.album_text);
		        
				if (hasAlbum)
				{
					if (ll != null)
						ll.setVisibility(View.VISIBLE);
			        
					if (lv != null)
						lv.setVisibility(View.VISIBLE);
			        
					if (tv != null)
					{
						tv.setText(this.trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (ll != null)
						ll.setVisibility(View.GONE);
			        
					if (lv != null) 
						lv.setVisibility(View.GONE);
			        
					if (tv != null) 
						tv.setVisibility(View.GONE);
				}

				// Year
				boolean hasYear = (this.trackInfoYear != null) && (this.trackInfoYear.length() > 0);
		        
				ll = trackInfoView.findViewById(com.mivorio.dev768336.app859003.R.id.year_heading);
				lv = trackInfoView.findViewById(com.mivorio.dev768336.app859003.R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(com.mivorio.dev768336.app859003.R.id.year_text);
		        
				if (hasYear)
				{
					if (ll != null)
						ll.setVisibility(View.VISIBLE);
			        
					if (lv != null)
						lv.setVisibility(View.VISIBLE);
			        
					if (tv != null)
					{
						tv.setText(this.trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (ll != null)
						ll.setVisibility(View.GONE);
			        
					if (lv != null)
						lv.setVisibility(View.GONE);
			        
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
                
				// Shoutcast
				boolean hasShoutcast = (this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0);
		        
				ll = trackInfoView.findViewById(com.mivorio.dev768336.app859003.R.id.shoutcast_heading);
				lv = trackInfoView.findViewById(com.mivorio.dev768336.app859003.R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(com.mivorio.dev768336.app859003.R.id.shoutcast_text);
		        
				if (hasShoutcast)
				{
					if (ll != null)
						ll.setVisibility(View.VISIBLE);
			        
					if (lv != null)
						lv.setVisibility(View.VISIBLE);
			        
					if (tv != null)
					{
						tv.setText(this.trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (ll != null)
						ll.setVisibility(View.GONE);
			        
					if (lv != null) 
						lv.setVisibility(View.GONE);
		        	
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
                            
				// Description
				boolean hasDescription = (this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0);
		        
				ll = trackInfoView.findViewById(com.mivorio.dev768336.app859003.R.id.description_heading);
				lv = trackInfoView.findViewById(com.mivorio.dev768336.app859003.R.id.description_line);
				TextView tvDescription = (TextView)trackInfoView.findViewById(com.mivorio.dev768336.app859003.R.id.description_text);
				if (hasDescription)
				{
					if (ll != null)
						ll.setVisibility(View.VISIBLE);
			        
					if (lv != null)
						lv.setVisibility(View.VISIBLE);
			        
					if (tvDescription != null)
					{
						tvDescription.setText(this.trackInfoDescription);
						tvDescription.setVisibility(View.VISIBLE);
						
						final ScrollView sv = (ScrollView)trackInfoView.findViewById(com.mivorio.dev768336.app859003.R.id.scrollview);
		        		
						if (sv != null)
						{
							// The scroll is posted so it runs after the new description has been
							// laid out, restoring the position saved in onSaveInstanceState.
							sv.post(new Runnable() {
								@Override
								public void run() {
									sv.scrollTo(0, Radio243879.this.trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (ll != null)
						ll.setVisibility(View.GONE);
			        
					if (lv != null)
						lv.setVisibility(View.GONE);
			        
					if (tvDescription != null)
						tvDescription.setVisibility(View.GONE);
				}
		        
				break;
			}
			
			case TRACK_INFO_PROGRESS_ID:
			{
				// Chooses the metadata source: a stream task for live streams, an asset task for
				// bundled files and a url task for the rest; each result reaches
				// showTrackInfoDialog.
				final AudioItem item = this.pendingTrackInfoItem;
				
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// A live stream whose url equals lastBadHtml is not fetched; the dialog
						// opens at once with empty metadata.
						if (isNewTrack(item.url))
						{
							this.pendingTrackInfoItem = item;
							
							MetadataTask.Listener streamListener = new MetadataTask.Listener()
							{
								@Override
								public void onMetadataRetrieved(MediaItem metadata)
								{
									showTrackInfoDialog(item, metadata);
								}
							};
							
							ShoutcastMetadataTask t = new ShoutcastMetadataTask(streamListener);
							pendingTask = t;
							t.execute(item.url);
							return;
						}
						
						showTrackInfoDialog(item, MediaItem.empty());
						return;
					}
					
					this.pendingTrackInfoItem = item;
					
					MetadataTask.Listener listener = new MetadataTask.Listener()
					{
						@Override
						public void onMetadataRetrieved(MediaItem metadata)
						{
							showTrackInfoDialog(item, metadata);
						}
					};

					if (item.isAsset())
					{
						AssetMetadataTask t = new AssetMetadataTask(listener);
						pendingTask = t;
						AssetFileDescriptor afd;
						try 
						{
							String filename = item.url;
							
							// Bundled files live under the playlist's asset folder when one is
							// set, so "a.mp3" in folder "f" opens as "f/a.mp3".
							String assetFolder = playlist.assetFolder;
							
							if ((assetFolder != null) && !"".equals(assetFolder)) 
								filename = assetFolder + "/" + filename;
							
							afd = this.getAssets().openFd(filename);
							t.execute(afd);
						} 
						catch (IOException e) 
						{
							e.printStackTrace();
							pendingTask = null;
							pendingTrackInfoItem = null;
							// The progress dialog is removed through a post, so the removal runs
							// after onPrepareDialog has returned.
							if (uiHandler != null)
							{
								uiHandler.post(new Runnable(){
									@Override
									public void run()
									{
										removeDialog(TRACK_INFO_PROGRESS_ID);
									}
								});
							}
						}
						return;
					}
					
					UrlMetadataTask t = new UrlMetadataTask(listener);
					pendingTask = t;
					t.execute(item.url);
					return;
				}
				
				// Without a pending item the progress dialog is closed and an error toast shown.
				if (uiHandler != null)
				{
					uiHandler.post(new Runnable(){
						@Override
						public void run()
						{
							removeDialog(TRACK_INFO_PROGRESS_ID);
							Toast.makeText(Radio243879.this, getString(com.mivorio.dev768336.app859003.R.string.could_not_get_track_info), Toast.LENGTH_LONG).show();
						}
					});
				}
				
				break;
			}
			
			default:
			{
				break;
			}
		}
	}
    
	/**
	 * Creates or updates the adapter, restores the scroll position saved by savePlaybackState, and
	 * runs any pending autoplay if the service is already bound; otherwise onServiceConnected
	 * handles autoplay.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(
				new PlaylistAdapter(this, this, this, playlist));
		}
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null)
				playlistAdapter.setPlaylist(playlist);
		}
			
		SharedPreferences prefs = getPreferences(0);
					
		if (prefs != null)
		{
			int firstCompletelyVisibleItem = prefs.getInt("listIndex", 0);
					
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(firstCompletelyVisibleItem); 
			}
		}
		
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrackIndex >= 0)
			{
				boolean samePlaylists = playlist.isSamePlaylist(audioService.getPlaylist());
				// Playback starts only when the service is stopped or paused on another list, so a
				// track already playing from this list is not restarted.
				boolean needsReload = ((audioService.isStopped()) ||
						((audioService.isPaused()) && !samePlaylists));
				if (needsReload)
				{
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean samePlaylists = playlist.isSamePlaylist(audioService.getPlaylist());
                
				boolean needsReload = ((audioService.isStopped()) ||
						((audioService.isPaused()) && !samePlaylists));
                
				if (needsReload)
				{
					playTrack(0);
				}
				
				autoPlayPending = false;
			}
		}
	}
	
	/**
	 * Prefers the activity's list, then the service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode shuffleMode;

		if (playlist != null)
			shuffleMode = playlist.shuffleMode;
		else if (audioService != null)
			shuffleMode = audioService.getShuffleMode();
		else
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		
		return shuffleMode;
	}
    
	/**
	 * The item is looked up in the adapter's playlist, so nothing plays before the adapter has a
	 * list or while the service is not connected.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
        
		PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		
		AudioItem audioItem = null;
		
		if ((playlistAdapter != null) && (playlistAdapter.playlist != null))
		{
			audioItem = playlistAdapter.playlist.getItem(index);
		}
		
		if ((audioItem != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.playerTypeId = 3;
            
			audioService.setRestoreState(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev768336.app859003.extra.TRACK_INDEX", index);

			startService(intent);
            
			// Clearing the cached title view makes the next updatePlayerUi write the new title.
			trackTitleView = null;
            
			// If the connection was lost, binding with the same play intent reconnects;
			// onServiceConnected then refreshes the UI.
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlayerUi();
			}
		}
	}
	
	/**
	 * Maps a RingtoneManager type to its display string and throws for any other type.
	 */
	private String getRingtoneTypeName(int type)
	{
		int messageId;
		
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				messageId = com.mivorio.dev768336.app859003.R.string.ringtone;
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				messageId = com.mivorio.dev768336.app859003.R.string.notification_sound;
				break;
				
			case RingtoneManager.TYPE_ALARM:
				messageId = com.mivorio.dev768336.app859003.R.string.alarm_sound;
				break;
				
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return getString(messageId);
	}
	
	/**
	 * Checks run in order: mounted external storage, a playlist, a valid index, not a live stream
	 * and, for the ringtone type only, a phone radio; the first failure shows a toast and stops.
	 * The work itself is done by SetRingtoneService.
	 */
	private void setAsRingtone(int position, int type)
	{
		boolean externalStorage = (Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState()));
        		
		if (!externalStorage)
		{
			Toast.makeText(this,
				getString(com.mivorio.dev768336.app859003.R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();

			return;
		}
		
		if (playlist == null)
		{
			Toast.makeText(this, com.mivorio.dev768336.app859003.R.string.error_no_playlist, 
					Toast.LENGTH_LONG).show();
	    	
			return;
		}
		
		AudioItem item = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
		
		if (item == null)
		{
			Toast.makeText(this, com.mivorio.dev768336.app859003.R.string.error_could_not_get_selected_item, 
					Toast.LENGTH_LONG).show();
	    	
			return;
		}

		if (item.type.isLiveStream())
		{
			Toast.makeText(this, getString(com.mivorio.dev768336.app859003.R.string.unable_to_set_live_stream,
					getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    		
			return;
		}

		if (!isPhoneAvailable() && (type == RingtoneManager.TYPE_RINGTONE))
		{
			Toast.makeText(this, com.mivorio.dev768336.app859003.R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
    		
			return;
		}
	    
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev768336.app859003.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev768336.app859003.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
		intent.putExtra("com.mivorio.dev768336.app859003.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}
	
	private boolean canWriteSettings()
	{
		// Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
		final boolean canWriteSettings = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
				Settings.System.canWrite(this) : true;
		
		return canWriteSettings;
	}
    
	private boolean isPhoneAvailable()
	{
		TelephonyManager telephonyManager = 
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        
		// A missing TelephonyManager is treated as a phone being present.
		boolean phoneAvailable = telephonyManager == null || 
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        		
		return phoneAvailable;
	}
    
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			
			if (!"com.mivorio.dev768336.app859003.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev768336.app859003.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * The list is published through the manager's static setter before the SAVE request is sent,
	 * since the intent carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent(
				"com.mivorio.dev768336.app859003.Radio243879.PlaylistManager.action.SAVE",
				null, this, Radio243879_PlaylistManager.class);

		saveIntent.putExtra("com.mivorio.dev768336.app859003.PlaylistManager.extra.FILENAME", 
					"Radio243879_playlist.json");

		Radio243879_PlaylistManager.setCurrentPlaylist(playlist);
				
		startService(saveIntent);
	}
    
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int firstCompletelyVisibleItem = layoutManager. 
					findFirstCompletelyVisibleItemPosition();
			
			// findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, which
			// is stored as 0.
			firstCompletelyVisibleItem = (firstCompletelyVisibleItem != -1) ? 
					firstCompletelyVisibleItem : 0;

			SharedPreferences prefs = getPreferences(0);
			
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				
				if (editor != null)
				{
					editor.putInt("listIndex", firstCompletelyVisibleItem);
					
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}
		
	/**
	 * True only when both exist and the service's list is the same playlist as this one; most
	 * service-driven UI updates depend on it.
	 */
	private boolean isPlayingPlaylist()
	{
		return (audioService != null) && (playlist != null) && 
				(playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Runs through the playlist off the UI thread, correcting cache entries whose downloaded flag
	 * or status no longer matches the files on storage and the player; any change causes one
	 * redraw of the list in onPostExecute.
	 */
	final class PlaylistCacheSync extends AsyncTask<Void, Void, Boolean> {

		Radio243879 owner;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean changed)
		{
			// onPostExecute runs on the UI thread, so the adapter can be touched here.
			if (!isCancelled() && changed && owner.recyclerView != null){
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final Boolean doInBackground(Void... params)
		{
			boolean changed = false;
			
			if ((owner.playlist != null) && (owner.audioCacheService != null))
			{
				String storageState = Environment.getExternalStorageState();
				// Read-only storage still counts, since the files only have to be readable.
				boolean storageAvailable = "mounted".equals(storageState) || "mounted_ro".equals(storageState);
				boolean networkAvailable = NetworkChecker.isConnected();
				
				if (owner.audioService != null)
				{
					boolean playingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem nowPlayingTrack;
					// When the service plays another list, an empty item stands in so no row
					// counts as now playing.
					if (playingThisPlaylist)
						nowPlayingTrack = owner.audioService.getCurrentItem();
					else
						nowPlayingTrack = AudioItem.empty();
					
					int count = owner.playlist.size();
					for (int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem audioItem = owner.playlist.getItem(index);
						if (audioItem == null)
							continue;
						
						String url = audioItem.url;
						boolean isNowPlaying;
						// Urls are normalised and compared ignoring case, so two spellings of one
						// address match.
						if (nowPlayingTrack != null && audioItem.url != null && nowPlayingTrack.url != null)
							isNowPlaying = AudioItem.normalizeUrl(audioItem.url).equalsIgnoreCase(AudioItem.normalizeUrl(nowPlayingTrack.url));
						else
							isNowPlaying = false;
						
						if (owner.audioCacheService.isTracked(url))
						{
							CacheItem cacheItem = owner.audioCacheService.getItem(url);
							// A downloaded flag without a readable file is cleared; a DOWNLOADED
							// status without the flag gets the flag if the file exists, or drops
							// to NONE if not.
							if (cacheItem.downloaded)
							{
								if (!(storageAvailable && owner.cachedFileExists(cacheItem.path)))
								{
									owner.audioCacheService.setFlag(url, false);
									changed = true;
								}
							}
							else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
							{
								if (storageAvailable && owner.cachedFileExists(cacheItem.path))
									owner.audioCacheService.setFlag(url, true);
								else
									owner.audioCacheService.setStatus(url, CacheItem.Status.NONE);
								changed = true;
							}
							
							CacheItem.Status state = cacheItem.status;
							// Queued entries start downloading once the network is up, but only
							// for downloadable, non-live items.
							if (networkAvailable && state == CacheItem.Status.QUEUED)
							{
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									owner.audioCacheService.download(audioItem.url);
							}
							else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING)
									&& (!playingThisPlaylist || !isNowPlaying))
							{
								owner.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
								changed = true;
							}
						}
						
						// The now-playing row gets STREAMING, PLAYING or PAUSED from the service,
						// and a stopped service leaves its status as it is.
						if (playingThisPlaylist && isNowPlaying)
						{
							if (owner.audioService.isPlaying())
							{
								if (owner.audioService.isStreaming())
									owner.audioCacheService.setStatus(url, CacheItem.Status.STREAMING);
								else
									owner.audioCacheService.setStatus(url, CacheItem.Status.PLAYING);
								changed = true;
							}
							else if (owner.audioService.isPaused())
							{
								owner.audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without the player service only the file checks above are made; play states
					// are left unchanged.
					int count = owner.playlist.size();
					for (int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem audioItem = owner.playlist.getItem(index);
						if (audioItem == null)
							continue;
						
						String url = audioItem.url;
						if (owner.audioCacheService.isTracked(url))
						{
							CacheItem cacheItem = owner.audioCacheService.getItem(url);
							if (cacheItem.downloaded)
							{
								if (storageAvailable && owner.cachedFileExists(cacheItem.path))
									continue;
								
								owner.audioCacheService.setFlag(url, false);
							}
							else
							{
								if (cacheItem.status != CacheItem.Status.DOWNLOADED)
									continue;
								
								if (storageAvailable && owner.cachedFileExists(cacheItem.path))
									owner.audioCacheService.setFlag(url, true);
								else
									owner.audioCacheService.setStatus(url, CacheItem.Status.NONE);
							}
							changed = true;
						}
					}
				}
			}
			return changed;
		}
	}
		
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(com.mivorio.dev768336.app859003.R.string.Radio243879_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() 
	{
		return "Radio";
	}
	
	@Override
	protected boolean isToolbarEnabled() 
	{
		return true;
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(com.mivorio.dev768336.app859003.R.layout.audio_main);
	}
    
	@Override
	public String[] getParentClassNamesArray()
	{
		Resources resources = getResources();
    	
		return resources.getStringArray(com.mivorio.dev768336.app859003.R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Reachability of the parent screen is decided by the shared static checker with the
		// "material" key.
		return parentReachabilityChecker.isReachable(this, 
				"material");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(com.mivorio.dev768336.app859003.R.string.Radio243879_activity_title);

		// The radio control layout is inflated into the stub; if inflation yields no view the stub
		// is hidden.
		ViewStub controls = (ViewStub)findViewById(com.mivorio.dev768336.app859003.R.id.music_controls);
		
		if (controls != null)
		{
			controls.setLayoutResource(com.mivorio.dev768336.app859003.R.layout.radio_controls);
			controls.setInflatedId(View.NO_ID);
			View newControlView = controls.inflate();
			
			if (newControlView == null)
			{
				controls.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(com.mivorio.dev768336.app859003.R.id.play);
		
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(com.mivorio.dev768336.app859003.R.id.pause);
		
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		if (stopButton == null)
			stopButton = (ImageButton)findViewById(com.mivorio.dev768336.app859003.R.id.stop);
		
		if (stopButton != null)
			stopButton.setOnClickListener(this);
		
		recyclerView = (RecyclerView)findViewById(com.mivorio.dev768336.app859003.R.id.recycler);
        
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
        
		if (adAccentColor == -1)
		{
			adAccentColor = AppBranding.getAccentColor(this);
		}
		
		// Autoplay is only wanted on a fresh start; a recreated activity or one opened from a
		// notification keeps the service's playback as it is.
		autoPlayPending = (savedInstanceState == null);
		Intent intent = getIntent();
		boolean startedFromNotification = false;
		
		if (intent != null)
		{
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			startedFromNotification = 
					intent.getBooleanExtra("fromNotification", false);
		}
		
		if (startedFromNotification)
			autoPlayPending = false;
		
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null)
				setTrackTitle(this.statusText);
			
			this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// When the manager is idle, an expandable list is loaded from the playlist file in the
		// background and arrives as PLAYLIST_LOADED; otherwise the list is built from the assets
		// here.
		if (!Radio243879_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this);
			
			if (playlistExpandable)
			{
				this.refreshNeeded = true;
				
				// A stored list older than 86400000 ms (24 hours) is not accepted; while track
				// info is showing or pending the limit is 0 instead.
				long maxTrackAge = ((!showingTrackInfo) && (pendingTrackInfoItem == null)) ? 
						86400000L : 0L;
                
				Intent loadIntent = new Intent(
						"com.mivorio.dev768336.app859003.Radio243879.PlaylistManager.action.LOAD",
						null, this, Radio243879_PlaylistManager.class);
				
				loadIntent.putExtra("com.mivorio.dev768336.app859003.PlaylistManager.extra.FILENAME", 
						"Radio243879_playlist.json");
				
				loadIntent.putExtra("com.mivorio.dev768336.app859003.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						maxTrackAge);
				
				startService(loadIntent);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio243879/radio_playlist_859003_768336_243879";
				Playlist.PlaylistExpander loadedExpander = expander.load(this);
				loadedExpander.sourceType = Playlist.SourceType.AUTOMATIC;
				loadedExpander.shuffleMode = getPlaylistMode();
				loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
				loadedExpander.ownerClassName = getClass().getName();
				
				playlist = loadedExpander.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// While the manager is busy its broadcast will deliver the list; a fresh start only
			// needs the flags, and a running expansion shows the spinner.
			if (savedInstanceState == null)
			{
				this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this);
			}
			
			if (Radio243879_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout adLayout = (LinearLayout) findViewById(com.mivorio.dev768336.app859003.R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
        
		Display display = 
				((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        
		if (display != null)
		{
			lastRotation = display.getRotation();
		}
        
		applyToolbarTheme(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		AdManager.loadContentAd(this, (LinearLayout) findViewById(com.mivorio.dev768336.app859003.R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int parentToolbarColor, 
			int lightColor)
	{
		// A real parent colour also paints the control bar; the theme is reapplied with
		// lightColor, where -1 falls back to the theme attribute.
		if (parentToolbarColor != -1)
		{
			this.toolbarColor = parentToolbarColor;
			
			LinearLayout controlLayout = (LinearLayout)findViewById(com.mivorio.dev768336.app859003.R.id.music_controls);

			if (controlLayout != null)
				controlLayout.setBackgroundColor(this.toolbarColor);
		}
			
		applyToolbarTheme(lightColor);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// An expandable list is saved on stop unless the manager is already saving one.
		if (playlistExpandable)
		{
			if (!Radio243879_PlaylistManager.isSaving(this))
				savePlaylist();
		}
		
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// serviceBindRequested is reset with serviceBound so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(playerConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}
		
		if (audioCacheBound)
		{
			unbindService(cacheConnection);
			audioCacheBound = false;
		}
		
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Cached views are dropped so they are looked up again after the restart, and the title is
		// rewritten.
		trackTitleView = null;
		
		seekBar = null;
		
		hideRefreshAction();
	}
	
	@Override
	protected void onDestroy()
	{
		// A metadata fetch still running is cancelled so its listener does not act on a destroyed
		// activity.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackInfoItem = null;
        
		audioService = null;
		
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		if (pendingTrackInfoItem != null){
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		
		// The description scroll position is read only while the dialog is showing; otherwise the
		// last stored value is kept.
		if(showingTrackInfo && trackInfoView != null)
		{
			View trackScrollView = trackInfoView.findViewById(com.mivorio.dev768336.app859003.R.id.scrollview);

			if (trackScrollView != null)
			{
				trackInfoScrollY = trackScrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		outState.putString("StatusText", this.statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerMode(this);
		
		// Binding sends the START action with player type 3; serviceBindRequested keeps repeated
		// starts from binding twice while a bind is pending.
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev768336.app859003.audio.action.START", null, this, 
					AudioService.class);
			intent.putExtra("com.mivorio.dev768336.app859003.extra.PLAYER_TYPE", 3);

			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!audioCacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		
		// Each receiver is registered only when absent, matching the unregistering in onStop.
		if (audioServiceReceiver == null)
		{
			IntentFilter audioMessageFilter = new IntentFilter(
					"com.mivorio.dev768336.app859003.broadcast.STATE_CHANGED");
			audioMessageFilter.addAction(
					"com.mivorio.dev768336.app859003.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioMessageFilter.addAction(
					"com.mivorio.dev768336.app859003.broadcast.POSITION_CHANGED");
			audioMessageFilter.addAction(
					"com.mivorio.dev768336.app859003.broadcast.TRACK_CHANGED");
			audioMessageFilter.addAction(
					"com.mivorio.dev768336.app859003.broadcast.ERROR");
			
			audioMessageFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, audioMessageFilter);
		}
		
		// register the Ringtone set messages
		if (setRingtoneReceiver == null)
		{
			IntentFilter setRingtoneFilter = new IntentFilter(
					"com.mivorio.dev768336.app859003.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.mivorio.dev768336.app859003.SetRingtoneService.ERROR");
			
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	
			setRingtoneReceiver = new SetRingtoneReceiver();
        	
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
		}
        
		// register the playlist management messages
		if (playlistManagerReceiver == null)
		{
			IntentFilter playlistManagerFilter = new IntentFilter(
					"com.mivorio.dev768336.app859003.Radio243879.PlaylistManager.broadcast.PLAYLIST_LOADED");
		
			playlistManagerFilter.addAction(
					"com.mivorio.dev768336.app859003.Radio243879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		
			playlistManagerFilter.addAction(
					"com.mivorio.dev768336.app859003.Radio243879.PlaylistManager.broadcast.PLAYLIST_SAVED");
		
			playlistManagerFilter.addAction(
					"com.mivorio.dev768336.app859003.Radio243879.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            
			playlistManagerFilter.addAction(
					"com.mivorio.dev768336.app859003.Radio243879.PlaylistManager.broadcast.ERROR");
			
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	
			playlistManagerReceiver = new PlaylistManagerReceiver();
        	
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
		}
		
		// update track title, progress, and buttons
		updatePlayerUi();
	}
    
	@Override
	protected void onRestart()
	{
		super.onRestart();
        
		if (playlistExpandable)
		{
			AdManager.reset();
		}
	}
    
	@Override
	protected void onResume()
	{
		super.onResume();
	}
    
	/**
	 * Metadata listeners call this, and the dialog work is posted to the UI handler; the pending
	 * task and item are cleared first so a later cancel does not touch a finished task.
	 */
	private void showTrackInfoDialog(final AudioItem item, final MediaItem media)
	{
		pendingTask = null;
		pendingTrackInfoItem = null;
		if (uiHandler != null)
			uiHandler.post(new Runnable() {

				@Override
				public final void run()
				{
					removeDialog(TRACK_INFO_PROGRESS_ID);
					fillTrackInfo(item, media);
					// A new dialog opens at the top of its description.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_ID);
					isNewTrack(item.url);
				}
			}
		);
	}
    
	private void fillTrackInfo(AudioItem item, MediaItem media)
	{
		String nowPlaying;
		
		// MediaItem.empty() is compared by reference, so only that object counts as no metadata.
		if (media != null && media != MediaItem.empty())
		{
			String newline = System.getProperty("line.separator");
			// A non-empty song title is added under the item title after a blank line.
			trackInfoTitle = (media.getSongTitle().length() > 0) ? item.title + newline + newline + media.getSongTitle() : item.title;
	        
			// Metadata fills five lines: online when status is non-zero and offline otherwise,
			// then current and unique listeners, peak, maximum and bitrate.
			nowPlaying = getString((media.status != 0) ? 
							com.mivorio.dev768336.app859003.R.string.metadata_status_online : 
							com.mivorio.dev768336.app859003.R.string.metadata_status_offline) +
					newline + 
					getString(com.mivorio.dev768336.app859003.R.string.metadata_current_listeners, media.currentListeners, media.uniqueListeners) + 
					newline + 
					getString(com.mivorio.dev768336.app859003.R.string.metadata_peak_listeners, media.peakListeners) + 
					newline + 
					getString(com.mivorio.dev768336.app859003.R.string.metadata_max_listeners, media.maxListeners) +
					newline + 
					getString(com.mivorio.dev768336.app859003.R.string.metadata_bitrate, media.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			nowPlaying = "";
		}
		
		trackInfoShoutcast = nowPlaying;
		// Artist, album and year are cleared, so onPrepareDialog hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		// The menu item id carries the track position and the group id chooses the action, as set
		// up in onCreateTrackContextMenu.
		final int position = item.getItemId();
		
		if (position == -1)
			return super.onContextItemSelected(item);

		final int groupId = item.getGroupId();

		switch (groupId)
		{
			case 1:
			{
				if (ringtoneAllowed)
				{
					// Without write-settings access the system settings screen comes first, and
					// onActivityResult continues with the storage permission.
					if (canWriteSettings())
					{
						requestRingtonePermission(1, position);
					}
					else
					{
						requestWriteSettingsPermission(1, position);
					}

					return true;
				}

				break;
			}

			case 2:
			{
				if (notificationSoundAllowed)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(2, position);
					}
					else
					{
						requestWriteSettingsPermission(2, position);
					}

					return true;
				}

				break;
			}

			case 3:
			{
				if (alarmSoundAllowed)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(3, position);
					}
					else
					{
						requestWriteSettingsPermission(3, position);
					}

					return true;
				}
				
				break;
			}
			
			case 4:
			{
				if (shareAllowed)
				{
					Intent shareIntent = null;
					AudioItem audioItem = null;
					
					if (this.playlist != null)
					{
						audioItem = playlist.getItem(position);
						
						if (audioItem != null)
						{
							String shareText = buildNowPlayingText(audioItem);
							
							if (shareText.length() == 0)
								shareText = getString(com.mivorio.dev768336.app859003.R.string.listening_to, 
									AppBranding.getAppName(
										this, adAccentColor));
			            	
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, com.mivorio.dev768336.app859003.R.string.error_could_not_get_selected_item, 
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, com.mivorio.dev768336.app859003.R.string.error_no_playlist, 
								Toast.LENGTH_LONG).show();
					}
					
					if (shareIntent != null)
					{
						startActivity(shareIntent);
	    				
						return true;
					}
				}

				break;
			}
			
			case 6:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						// Storing the item and showing the progress dialog starts the fetch, which
						// onPrepareDialog begins.
						pendingTrackInfoItem = audioItem;
						showDialog(TRACK_INFO_PROGRESS_ID);
					}
				}

				return true;
			}
		
			case 11:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
	            	
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Builds a play request that is carried by the download: the service plays
						// this track of this playlist once the file is cached, with a second
						// PendingIntent that reloads the playlist file; each PendingIntent gets
						// its own request code.
						int requestCode = RequestCodeGenerator.next();
						Playlist audioPlaylist = playlist;
						String caption = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev768336.app859003.audio.action.PLAY", 
								null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev768336.app859003.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev768336.app859003.extra.PLAYER_TYPE", 3);
						if (audioPlaylist != null)
							playIntent.putExtra("com.mivorio.dev768336.app859003.extra.PLAYLIST_ID", audioPlaylist.id);
						playIntent.putExtra("com.mivorio.dev768336.app859003.extra.PLAYLIST_MANAGER_PREFIX", 
								Radio243879_PlaylistManager.getActionPrefix());
						if ((caption != null) && (!caption.isEmpty()))
							playIntent.putExtra("com.mivorio.dev768336.app859003.extra.TITLE", caption);
						Intent loadIntent = Radio243879_PlaylistManager.createLoadIntent(this, "Radio243879_playlist.json");
						playIntent.putExtra("com.mivorio.dev768336.app859003.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
	                	
						PendingIntent audioIntent = PendingIntent.getService(this, requestCode, 
								playIntent, 0);
	                    
						if (audioIntent != null)
						{
							// With the cache service bound the download starts directly; otherwise
							// a DOWNLOAD intent with autoplay set starts the service.
							if (audioCacheService != null)
								audioCacheService.startDownload(audioItem.url, false, true, audioIntent);
							else
							{
								Intent cacheIntent = new Intent("com.mivorio.dev768336.app859003.AudioCache.action.DOWNLOAD", null, 
										getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev768336.app859003.extra.FROM_URI", audioItem.url);
								cacheIntent.putExtra("com.mivorio.dev768336.app859003.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev768336.app859003.extra.AUTOPLAY_INTENT", audioIntent);
								startService(cacheIntent);
							}
							
							getPlaylistEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, com.mivorio.dev768336.app859003.R.string.error_unable_to_start_audio_service, 
									Toast.LENGTH_LONG).show();
						}
					}
				}

				return true;
			}
			
			case 12:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
	            	
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.url);
						}
						else
						{
							Intent cacheIntent = new Intent("com.mivorio.dev768336.app859003.AudioCache.action.DOWNLOAD", null, 
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev768336.app859003.extra.FROM_URI", audioItem.url);
							cacheIntent.putExtra("com.mivorio.dev768336.app859003.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				
				return true;
			}
			
			case 13:
			{
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(position);
	            	
					if (audioItem != null)
					{
						// cancel a queued or running download of this item
						AudioCacheService cacheService = audioCacheService;
						String url = audioItem.url;
						
						if ((cacheService.cache != null) && (url != null) && (url.length() > 0))
						{
							CacheItem.Status state = cacheService.cache.getStatus(url);
							
							// Only queued or running downloads are cancelled; the request names
							// the url, the time and the current cache file.
							if ((state == CacheItem.Status.QUEUED) || (state == CacheItem.Status.DOWNLOADING))
							{
								Intent cancelIntent = new Intent("com.mivorio.dev768336.app859003.FileDownloader.action.CANCEL",
										null, cacheService.getApplicationContext(), FileDownloader.class);
								cancelIntent.putExtra("com.mivorio.dev768336.app859003.extra.FROM_URI", url);
								cancelIntent.putExtra("com.mivorio.dev768336.app859003.extra.TIMESTAMP",
										System.currentTimeMillis());
								cancelIntent.putExtra("com.mivorio.dev768336.app859003.extra.AUDIO_CACHE_FILENAME",
										cacheService.currentFile);
								cacheService.startService(cancelIntent);
							}
						}
					}
				}
					
				return true;
			}

			case 14:
			case 15:
			{
				playTrack(position);
				
				getPlaylistEventName();
				getActivityTitleForAnalytics();
				
				return true;
			}
			
			case 16:
			{
				// Pause and stop act only when this row is the service's current track in this
				// same playlist.
				if ((audioService != null) && (playlist != null) &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerTypeId = 3;
					audioService.setRestoreState(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				
				return true;
			}
			
			case 17:
			{
				if ((audioService != null) && (playlist != null) &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerTypeId = 3;
					audioService.setRestoreState(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			
				return true;
			}
			
			case 18:
			{
				if ((audioService != null) && (playlist != null))
				{
					boolean changed = false;
					
					// The saved resume position, keyed by the item key, is set to 0; for the track
					// now in the service the player position is reset as well.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerTypeId = 3;
						audioService.setRestoreState(false);
						audioService.resetPosition();
                    
						if (audioCacheService != null)
							audioCacheService.setPlaybackPosition(playlist.getItemKey(position), 0);
						
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setPlaybackPosition(playlist.getItemKey(position), 0);
						changed = true;
					}
					
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
                
				return true;
			}
			
			case 19:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							// Removes the cached copy, through the bound service or by a DELETE
							// intent when it is not bound.
							audioCacheService.delete(audioItem.url);
						}
						else
						{
							Intent cacheIntent = new Intent("com.mivorio.dev768336.app859003.AudioCache.action.DELETE", null, 
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev768336.app859003.extra.FROM_URI", audioItem.url);
							startService(cacheIntent);
						}
					}
				}
				
				return true;
			}
			
			default:
				return super.onContextItemSelected(item);
		}
		
		// Groups 1 to 4 end here when their action is disallowed or fails, still reporting the
		// item as handled.
		return true;
	}
	
	@Override
	public final void onTrackClicked(int position)
	{
		// Negative positions, such as a row without a valid adapter position, are ignored.
		if(position < 0)
			return;

		playTrack(position);
        
		getPlaylistEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		// Menu items are added only for a valid index; each uses the action's group id and the
		// position as item id, which onContextItemSelected decodes.
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, com.mivorio.dev768336.app859003.R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(com.mivorio.dev768336.app859003.R.string.audio_context_menu_title);
			}
			
			if (ringtoneAllowed && isPhoneAvailable())
				menu.add(1, position, 0, com.mivorio.dev768336.app859003.R.string.audio_context_menu_ringtone);
			
			if (notificationSoundAllowed)
				menu.add(2, position, 0, com.mivorio.dev768336.app859003.R.string.audio_context_menu_notification_sound);
			
			if (alarmSoundAllowed)
				menu.add(3, position, 0, com.mivorio.dev768336.app859003.R.string.audio_context_menu_alarm_sound);
			
			if (shareAllowed)
				menu.add(4, position, 0, com.mivorio.dev768336.app859003.R.string.audio_context_menu_share);
		}
	}
}
