package com.mivorio.dev768336.app859003;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: a CacheItem per URL, kept in a JSON file among the app's private files. The
 * map is read by background tasks while the main thread changes it, hence the concurrent map.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onDeleted(String fromUri, String toPath, boolean success);
	}

	static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

	public CacheCallback.StatusListener statusListener;
	public DeleteListener deleteListener;

	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap() {
	}

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public void setStatus(String key, CacheItem.Status status) {
		CacheItem item = item(key);
		if (item.status != status) {
			item.status = status;
			if (statusListener != null)
				statusListener.onStatusChanged(key, status);
		}
	}

	public void setProgress(String key, int percentage) {
		item(key).progress = percentage;
	}

	public void setFlag(String key, boolean flag) {
		item(key).downloaded = flag;
	}

	public void setPath(String key, String path) {
		item(key).path = path;
	}

	public void setPosition(String key, int position) {
		item(key).position = position;
	}

	public boolean isTracked(String key) {
		return items.containsKey(key);
	}

	/**
	 * True when the URL has a downloaded file.
	 */
	public boolean contains(String key) {
		CacheItem item = items.get(key);
		return item != null && item.downloaded;
	}

	public CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public String getPath(String key) {
		return getItem(key).path;
	}

	public CacheItem.Status getStatus(String key) {
		return getItem(key).status;
	}

	/**
	 * Downloads go to an "audio" folder in the external cache dir, or in the cache dir when there
	 * is no external storage.
	 */
	public String getDirectory() {
		Context context = NetworkChecker.application();
		File base = context.getExternalCacheDir();
		if (base == null)
			base = context.getCacheDir();
		return new File(base, "audio").getAbsolutePath();
	}

	/**
	 * The URL's hash keeps apart URLs that end in the same file name.
	 */
	public String createPath(String url) {
		String name = Integer.toHexString(url.hashCode()) + "-" + URLUtil.guessFileName(url, null, null);
		return new File(getDirectory(), name).getAbsolutePath();
	}

	/**
	 * Takes the other map's items, which are newer, except where only this map knows of a
	 * downloaded file.
	 */
	public void mergeFrom(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			CacheItem mine = items.get(entry.getKey());
			if (mine == null || !mine.downloaded || entry.getValue().downloaded)
				items.put(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Adds the items of the file. A missing file throws FileNotFoundException.
	 */
	public void load(Context context, String filename, CancelToken cancelToken) throws IOException {
		String text = HttpHelper.readText(context.openFileInput(filename));
		try {
			JSONObject json = new JSONObject(text);
			Iterator<String> keys = json.keys();
			while (keys.hasNext() && !cancelToken.isCancelled()) {
				String key = keys.next();
				JSONObject entry = json.getJSONObject(key);
				CacheItem item = new CacheItem();
				item.downloaded = entry.getBoolean("downloaded");
				item.status = CacheItem.Status.valueOf(entry.getString("status"));
				item.path = entry.getString("path");
				item.progress = entry.getInt("progress");
				item.position = entry.getInt("position");
				items.put(key, item);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Writes the file only if not cancelled while its content is put together.
	 */
	public void save(Context context, String filename, CancelToken cancelToken) throws IOException {
		JSONObject json = new JSONObject();
		try {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				if (cancelToken.isCancelled())
					return;
				CacheItem item = entry.getValue();
				json.put(entry.getKey(), new JSONObject()
						.put("downloaded", item.downloaded)
						.put("status", item.status.name())
						.put("path", item.path)
						.put("progress", item.progress)
						.put("position", item.position));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try {
			out.write(json.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}
}
