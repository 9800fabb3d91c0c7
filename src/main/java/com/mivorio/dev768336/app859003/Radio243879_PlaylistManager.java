package com.mivorio.dev768336.app859003;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev768336.app859003.Playlist.PlaylistExpander;
import com.mivorio.dev768336.app859003.Playlist.PlaylistExpander.ExpandState;
import com.mivorio.dev768336.app859003.Playlist.PlaylistLoader;
import com.mivorio.dev768336.app859003.Playlist.PlaylistLoader.LoadState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/** 
 * A service that handles playlist load, expansion, and save requests
 * in a background thread.
 * Status messages are sent using the LocalBroadcastManager.
 * See PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, AND ERROR broadcasts.
 */
public class Radio243879_PlaylistManager extends IntentService {
	/**
	 * Static, so the playlist outlives this service instance and other components can read it
	 * through getCurrentPlaylist() without binding to the service.
	 */
	private static Playlist currentPlaylist; //the most recently loaded or expanded playlist
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	private volatile PlaylistLoader loader; //loader instance (may be null)
	private volatile PlaylistExpander expander; //expander instance (may be null)
	private volatile boolean cancelled; //set to true if a cancellation request was received
	private LocalBroadcastManager broadcastManager; //local broadcast manager
	
	/** Returns the action prefix for intents broadcast by this service. */
	public static String getActionPrefix() {
		// Broadcast actions below are written out with this same prefix, while extra keys use a
		// different prefix without "Radio243879". Receivers must match each string exactly.
		return "com.mivorio.dev768336.app859003.Radio243879.PlaylistManager.";
	}
	
	/** Creates and returns an intent to load a playlist from the specified filename. */
	static Intent createLoadIntent(Context context,String filename) {
		//create the intent
		Intent intent=new Intent(
				getActionPrefix()+"action.LOAD",null,context,Radio243879_PlaylistManager.class
				);
		//add filename and max age (0 = no age limit)
		intent.putExtra("com.mivorio.dev768336.app859003.PlaylistManager.extra.FILENAME",filename);
		// A max age of 0 turns off the staleness check. Without this extra, onHandleIntent falls
		// back to 86400000 ms (24 h).
		intent.putExtra("com.mivorio.dev768336.app859003.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/** 
	 * Tries to loads a playlist from the specified file. Returns the Playlist
	 * or null if an error occurred.
	 * Uses the specified maximum age and stores the result in the member loader instance.
	 * If maxAgeMilliSecs is &le; 0 (zero), the age is not checked.
	 * This method only sets the status and doesn't broadcast errors so they can be handled
	 * differently.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist result=null;
		loader=new PlaylistLoader();
		if (loader!=null) {
			try {
				// The time is taken before reading, so time spent in read() does not add to the
				// playlist's age.
				long now=System.currentTimeMillis();
				loader.read(this, filename);
				// If the loader was cancelled or ended in ERROR without throwing, null is returned
				// and the status is left as the caller set it (LOADING).
				if (!loader.isCancelled() && loader.state!=LoadState.ERROR) {
					//not cancelled or error, so use the loaded playlist
					long ageInMilliSecs=now-loader.timestamp;
					// A negative age (timestamp in the future) also counts as stale. Example: with
					// maxAge 86400000 and a playlist saved 90000000 ms ago, the status is STALE
					// and null is returned.
					if (maxAgeMilliSecs>0 && (ageInMilliSecs<0 || ageInMilliSecs>maxAgeMilliSecs)) {
						//playlist is stale (out of date or otherwise invalid)
						setStatus(LoadStatus.STALE);
					} else {
						result=new Playlist(loader,this);
						setStatus(LoadStatus.FRESH); //fresh playlist
						// AudioService is told before onHandleIntent assigns currentPlaylist, so
						// at that moment getCurrentPlaylist() still returns the previous playlist.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Static accessor for current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/** Saves the specified playlist to the specified file.
	 *  It should only be called from the worker thread. 
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty name is rejected before any loader is created. broadcastError leaves out
		// the filename extra when it is null.
		if (playlist==null || filename==null || "".equals(filename)) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename,null);
			return;
		}
		setStatus(LoadStatus.SAVING);
		//initialise the loader instance for the run
		loader=new PlaylistLoader(playlist);
		//stop here if it wasn't created
		if (loader==null)
			return;
		try {
			//mark loader as running
			loader.state=LoadState.RUNNING;
			//open a stream for writing (using a buffered output stream for performance)
			DataOutputStream dos=null;
			// This inner block marks the loader ERROR and rethrows, so the outer catch sends the
			// error broadcast. An IOException from flush or close in the finally block also
			// reaches the outer catch, even after state was set to DONE.
			try {
				dos=new DataOutputStream(new BufferedOutputStream(openFileOutput(filename,MODE_PRIVATE)));
				loader.write(dos);
				loader.state=LoadState.DONE;
			} catch (IOException e) {
				loader.state=LoadState.ERROR;
				throw e;
			} finally {
				if (dos!=null) {
					try {
						dos.flush();
					} finally {
						dos.close();
					}
				}
			}
			//broadcast save complete message
			setStatus(LoadStatus.SAVED);
			Intent intent=new Intent();
			intent.setAction("com.mivorio.dev768336.app859003.Radio243879.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev768336.app859003.PlaylistManager.extra.FILENAME",filename);  //IMPORTANT includes filename
			broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			//notify error
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename,null);
		}
	}
	
	/** Stores the new status in the saved shared preferences. */
	private void setStatus(LoadStatus status) {
		// The field is set first so broadcastError reports the new status. The value is also
		// persisted so the static isLoading, isSaving and isExpanding can read it from any
		// context. The stored status keeps its last value after the service stops.
		this.status=status;
		//send status via shared preferences
		SharedPreferences sp=getSharedPreferences("com.mivorio.dev768336.app859003.Radio243879.PlaylistManager", MODE_PRIVATE);
		if (sp!=null) {
			SharedPreferences.Editor editor=sp.edit();
			if (editor!=null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/** Local broadcast error. */
	private void broadcastError(String filename, String playlistId) {
		Intent intent=new Intent();
		intent.setAction("com.mivorio.dev768336.app859003.Radio243879.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev768336.app859003.PlaylistManager.extra.STATUS",status.name());  //IMPORTANT includes status
		if (filename!=null)
			intent.putExtra("com.mivorio.dev768336.app859003.PlaylistManager.extra.FILENAME",filename);
		if (playlistId!=null)
			intent.putExtra("com.mivorio.dev768336.app859003.PlaylistManager.extra.PLAYLIST_ID",playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Returns the current status from a preferences file.
	 */
	private static LoadStatus readStatus(ContextWrapper contextWrapper) {
		SharedPreferences sp=contextWrapper.getSharedPreferences("com.mivorio.dev768336.app859003.Radio243879.PlaylistManager", MODE_PRIVATE);
		LoadStatus status=LoadStatus.UNKNOWN; 
		if (sp!=null && sp.contains("STATUS")) {
			String statusString=sp.getString("STATUS",LoadStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name no longer matches a
			// LoadStatus constant.
			status=LoadStatus.valueOf(statusString);
		}
		return status;
	}
	
	/**
	 * Static accessor returning true if the playlist state is busy expanding.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper)==LoadStatus.EXPANDING;
	}
	
	/**
	 * Static accessor returning true if the playlist state is busy loading or expanding.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		//get status from preferences
		LoadStatus status=readStatus(contextWrapper);
		// EXPANDING counts as loading too.
		return (
				status==LoadStatus.LOADING || status==LoadStatus.EXPANDING
				);
	}
	
	/**
	 * Static accessor returning true if the playlist state is busy saving or expanding.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		//get status from preferences
		LoadStatus status=readStatus(contextWrapper);
		// EXPANDING counts as saving too.
		return (
				status==LoadStatus.SAVING || status==LoadStatus.EXPANDING
				);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist=playlist;
	}

	public Radio243879_PlaylistManager() {
		super("Radio243879_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		//initialise the local broadcast manager
		broadcastManager=LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent!=null) {
			String action=intent.getAction();
			// Cancel runs here on the main thread so it takes effect while onHandleIntent is still
			// busy with an earlier intent. The flags it sets are volatile for that reason.
			if ((getActionPrefix()+"action.CANCEL").equals(action)) {
				//mark the state as cancelled so the running operations can stop
				cancelled=true;
				if (loader!=null)
					loader.state=LoadState.CANCELLED;
				if (expander!=null)
					expander.cancel(); //interrupt the expander
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still queued for onHandleIntent, which ignores CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		//stop running operations
		if (status!=LoadStatus.SAVING) {
			if (loader!=null && (loader.state==LoadState.PENDING || loader.state==LoadState.RUNNING))
				loader.state=LoadState.CANCELLED;
		}
		if (expander!=null &&
				(expander.state==ExpandState.PENDING || expander.state==ExpandState.RUNNING)) {
			//cancel the expander
			expander.cancel();			
		}
		super.onDestroy();
	}
	
	/**
	 * Handles the loading, expanding, and saving operations on the worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent!=null) {
			String action=intent.getAction();
			if ((getActionPrefix()+"action.LOAD").equals(action)) {
				setStatus(LoadStatus.LOADING);
				String filename=intent.getStringExtra("com.mivorio.dev768336.app859003.PlaylistManager.extra.FILENAME");
				// Defaults to 24 h only when the extra is absent. createLoadIntent always sends 0.
				long maxAgeMilliSecs=intent.getLongExtra("com.mivorio.dev768336.app859003.PlaylistManager.extra.MAX_AGE_MILLISECS",86400000L);
				if (filename==null || "".equals(filename)) {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename,null);
				} else {
					Playlist playlist=loadPlaylist(filename,maxAgeMilliSecs);
					// cancelled is never cleared in this class, so once set, later loads handled
					// by this instance also report CANCELLED_LOADING.
					if (cancelled || (loader!=null && loader.isCancelled()) ||
							(expander!=null && expander.isCancelled())) {						
						//if the user requests a cancel it might be for a currently executing
						//loader or expander operation
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					} else {
						if (playlist!=null) {
							// Updated only on success. Stale, missing or failed loads keep the
							// previous playlist.
							currentPlaylist=playlist;
							//send a message
							Intent loadedIntent=new Intent();
							loadedIntent.setAction("com.mivorio.dev768336.app859003.Radio243879.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedIntent.putExtra("com.mivorio.dev768336.app859003.PlaylistManager.extra.FILENAME",filename);
							loadedIntent.putExtra("com.mivorio.dev768336.app859003.PlaylistManager.extra.PLAYLIST_ID",playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);							
						} else {
							//send a message that a new playlist was not loaded
							Intent loadedIntent=new Intent();
							loadedIntent.setAction("com.mivorio.dev768336.app859003.Radio243879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status explains why no playlist was loaded: STALE, NOT_FOUND,
							// ERROR_LOADING or LOADING.
							loadedIntent.putExtra("com.mivorio.dev768336.app859003.PlaylistManager.extra.STATUS",status.name());  //IMPORTANT includes status
							loadedIntent.putExtra("com.mivorio.dev768336.app859003.PlaylistManager.extra.FILENAME",filename);
							broadcastManager.sendBroadcast(loadedIntent);							
						}
					}
				}
			} else if ((getActionPrefix()+"action.EXPAND").equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				Playlist playlist=currentPlaylist;
				// Holds the id of the playlist before expansion, used in error broadcasts even
				// after playlist is replaced or nulled.
				String originalPlaylistId=null;
				if (playlist!=null) {
					originalPlaylistId=playlist.id;
					Resources resources=getResources();
					//expand the playlist
					boolean saveAfterExpanding=false;
					//get expander input from resource arrays
					int filesResId=intent.getIntExtra("com.mivorio.dev768336.app859003.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId=intent.getIntExtra("com.mivorio.dev768336.app859003.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId=
							intent.getIntExtra("com.mivorio.dev768336.app859003.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId=
							intent.getIntExtra("com.mivorio.dev768336.app859003.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename=intent.getStringExtra("com.mivorio.dev768336.app859003.PlaylistManager.extra.FILENAME");
					// A null filename passes this check, and savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						//a filename may be given in the intent, so the playlist can be saved
						//after expanding it
						saveAfterExpanding=intent.getBooleanExtra("com.mivorio.dev768336.app859003.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false);
					}
					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlist.id);
						playlist=null;
					} else if (playlist!=null && resources!=null) {
						expander=new PlaylistExpander(playlist.id,playlist.name);
						if (expander!=null) {
							//get input arrays
							String[] files=resources.getStringArray(filesResId);
							String[] titles=resources.getStringArray(titlesResId);
							String[] descriptions=resources.getStringArray(descriptionsResId);
							String[] trackTypes=resources.getStringArray(trackTypesResId);
							//copy the settings from the playlist
							expander.formatVersion=playlist.formatVersion;
							expander.options=playlist.options;
							expander.category=playlist.category;
							expander.flags=playlist.flags;
							expander.ownerClassName=playlist.ownerClassName;
							//expand the tracks and build the resulting playlist
							playlist=expander.expand(files, titles, descriptions, trackTypes).buildPlaylist();
						}
					}
					// Checked after expansion, because a cancel may arrive while expand() is
					// running.
					if (expander!=null && expander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null,originalPlaylistId);
					} else if (playlist!=null) {
						setStatus(LoadStatus.EXPANDED);
						//notify the audio service of the original playlist
						AudioService.onPlaylistExpanded(currentPlaylist);
						//tracks were loaded successfully
						if (playlist!=null) {
							currentPlaylist=playlist;
							//send a message
							Intent expandedIntent=new Intent();
							expandedIntent.setAction("com.mivorio.dev768336.app859003.Radio243879.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							expandedIntent.putExtra("com.mivorio.dev768336.app859003.PlaylistManager.extra.PLAYLIST_ID",playlist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						// Saving happens after the EXPANDED broadcast, so the status moves from
						// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else if (!cancelled) {
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null,originalPlaylistId);
					}
				} else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null,originalPlaylistId);
				}
			} else if ((getActionPrefix()+"action.SAVE").equals(action)) {
				// savePlaylist sets SAVING again and handles a null playlist or filename itself.
				setStatus(LoadStatus.SAVING);
				//get the current playlist from the static method
				Playlist playlist=getCurrentPlaylist();
				//get an output filename
				String filename=intent.getStringExtra("com.mivorio.dev768336.app859003.PlaylistManager.extra.FILENAME");
				//write to the filename
				savePlaylist(playlist,filename); //includes its own error handling
			} else if ((getActionPrefix()+"action.CANCEL").equals(action)) {
				//ignore here - handled when the request was received
			}
		}
	}

}
