package com.mivorio.dev768336.app859003;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current track, and the shuffle and repeat modes that choose the track
 * after it. Built by a PlaylistExpander, written and read as JSON by a PlaylistLoader.
 */
public class Playlist {

	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum SourceType {
		AUTOMATIC
	}

	/** Why the playlist moves to another track: the user asked for it, or a track came to its end. */
	public enum AdvanceReason {
		MANUAL,
		TRACK_ENDED
	}

	private static Random random;

	public String id;
	public String name;
	/** The path of the file the playlist was read from. */
	public String sourcePath;
	/** The asset folder that the urls of asset items are relative to. */
	public String assetFolder;
	/** The class name of the page that owns the playlist. */
	public String ownerClassName;
	public String category;
	public SourceType sourceType = SourceType.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.State playerState = AudioService.State.Stopped;
	/** When the playlist was built, or saved for a playlist read from a file. */
	public long lastUpdated;
	public int formatVersion;
	public int options;
	public int flags;
	public final List<AudioItem> items = new ArrayList<>();
	private int currentIndex = -1;

	Playlist() {
	}

	/** The playlist that the loader has read. */
	Playlist(PlaylistLoader loader, Context context) {
		JSONObject json = loader.json;
		sourcePath = context.getFileStreamPath(loader.filename).getPath();
		lastUpdated = loader.timestamp;
		formatVersion = json.optInt("formatVersion");
		id = json.optString("id", null);
		name = json.optString("name", null);
		category = json.optString("category", null);
		options = json.optInt("options");
		flags = json.optInt("flags");
		ownerClassName = json.optString("owner", null);
		JSONArray array = json.optJSONArray("items");
		for (int i = 0; i < array.length(); i++)
			items.add(new AudioItem(array.optJSONObject(i)));
	}

	/** Makes the random source that shuffling draws from. */
	static void initialize() {
		if (random == null)
			random = new Random();
	}

	/** The playlists of this app are expanded from resource arrays, never read from an asset folder. */
	static boolean isExpandable(Context context) {
		return true;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return (index >= 0) && (index < items.size());
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** The key of the item's cache entry: its url. */
	public String getItemKey(int index) {
		AudioItem item = getItem(index);
		return (item != null) ? item.url : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return (index != -1) && (index == currentIndex);
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** Whether the other list is this same playlist, maybe in another copy. */
	public boolean isSamePlaylist(Playlist other) {
		return (other != null) && (id != null) && id.equals(other.id);
	}

	/**
	 * Moves to the track that follows and returns its index, or -1 (staying put) when there is none.
	 * At the end of a track ONE_TRACK plays it again; shuffling picks another track at random;
	 * otherwise the next one, the first again after the last only with ALL_TRACKS.
	 */
	public int next(AdvanceReason reason) {
		if ((reason == AdvanceReason.TRACK_ENDED) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex))
			return currentIndex;
		return moveTo(currentIndex + 1);
	}

	/** Moves to the track before, as next() does the other way; before the first comes the last with ALL_TRACKS. */
	public int previous() {
		return moveTo(currentIndex - 1);
	}

	private int moveTo(int index) {
		if ((shuffleMode == ShuffleMode.SHUFFLE) && (items.size() > 1)) {
			initialize();
			do
				index = random.nextInt(items.size());
			while (index == currentIndex);
		} else if (!isValidIndex(index)) {
			if ((repeatMode != RepeatMode.ALL_TRACKS) || items.isEmpty())
				return -1;
			index = (index < 0) ? items.size() - 1 : 0;
		}
		currentIndex = index;
		return index;
	}

	/** Builds playlists: a shell from its settings, then filled from resource arrays or an asset folder. */
	public static class PlaylistExpander {

		public enum ExpandState {
			PENDING,
			RUNNING,
			DONE,
			CANCELLED
		}

		final String id;
		final String name;
		String folder;
		SourceType sourceType = SourceType.AUTOMATIC;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		String ownerClassName;
		int formatVersion;
		int options;
		String category;
		int flags;
		volatile ExpandState state = ExpandState.PENDING;
		private final List<AudioItem> items = new ArrayList<>();

		/** An expander for the playlist of the given page, named after it. */
		public PlaylistExpander(Context context) {
			this(context.getClass().getName(), context.getClass().getSimpleName());
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/** Adds a track for each file url, with its title, description and AudioItem.Type name. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			state = ExpandState.RUNNING;
			for (int i = 0; (i < files.length) && !isCancelled(); i++)
				items.add(new AudioItem(titles[i], files[i], descriptions[i], AudioItem.Type.valueOf(trackTypes[i])));
			if (!isCancelled())
				state = ExpandState.DONE;
			return this;
		}

		/** Adds a track for each file of the asset folder. */
		public PlaylistExpander load(Context context) {
			try {
				for (String file : context.getAssets().list(folder))
					items.add(new AudioItem(file, file, null, AudioItem.Type.ASSET));
			} catch (IOException e) {
				e.printStackTrace();
			}
			return this;
		}

		public void cancel() {
			state = ExpandState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpandState.CANCELLED;
		}

		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.name = name;
			playlist.assetFolder = folder;
			playlist.sourceType = sourceType;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.ownerClassName = ownerClassName;
			playlist.formatVersion = formatVersion;
			playlist.options = options;
			playlist.category = category;
			playlist.flags = flags;
			playlist.items.addAll(items);
			playlist.lastUpdated = System.currentTimeMillis();
			return playlist;
		}

		/** The expanded playlist, or null when the expansion did not finish. */
		public Playlist buildPlaylist() {
			return (state == ExpandState.DONE) ? build() : null;
		}
	}

	/** Writes a playlist as JSON with its save time, and reads one back. */
	public static class PlaylistLoader {

		public enum LoadState {
			PENDING,
			RUNNING,
			DONE,
			ERROR,
			CANCELLED
		}

		volatile LoadState state = LoadState.PENDING;
		/** When the playlist was saved. */
		long timestamp;
		private Playlist playlist;
		String filename;
		JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public void write(DataOutputStream out) throws IOException {
			timestamp = System.currentTimeMillis();
			try {
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items)
					array.put(item.toJson());
				out.write(new JSONObject().put("timestamp", timestamp).put("formatVersion", playlist.formatVersion)
						.put("id", playlist.id).put("name", playlist.name).put("category", playlist.category)
						.put("options", playlist.options).put("flags", playlist.flags).put("owner", playlist.ownerClassName)
						.put("items", array)
						.toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}

		/** Reads the file; the loaded playlist is then made with new Playlist(loader, context). */
		public void read(Context context, String filename) throws IOException {
			state = LoadState.RUNNING;
			this.filename = filename;
			String text = HttpHelper.readText(context.openFileInput(filename));
			try {
				json = new JSONObject(text);
				timestamp = json.getLong("timestamp");
			} catch (JSONException e) {
				state = LoadState.ERROR;
				throw new IOException(e);
			}
			if (!isCancelled())
				state = LoadState.DONE;
		}
	}
}
