package com.mivorio.dev768336.app859003;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/** One track of a playlist: a live stream, an audio file at a url, or an asset file. */
public class AudioItem implements Parcelable {

	public enum Type {
		FILE,
		LIVE_STREAM,
		ASSET;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.FILE);

	public final String title;
	public final String artist;
	public final String album;
	public final String year;
	/** The stream or file url; for an asset, its path inside the playlist's asset folder. */
	public final String url;
	public final String description;
	public final Type type;

	public AudioItem(String title, String url, String description, Type type) {
		this(title, null, null, null, url, description, type);
	}

	private AudioItem(String title, String artist, String album, String year, String url, String description,
			Type type) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.url = url;
		this.description = description;
		this.type = type;
	}

	AudioItem(JSONObject json) {
		this(json.optString("title", null), json.optString("artist", null), json.optString("album", null),
				json.optString("year", null), json.optString("url", null), json.optString("description", null),
				Type.valueOf(json.optString("type")));
	}

	JSONObject toJson() throws JSONException {
		return new JSONObject().put("title", title).put("artist", artist).put("album", album).put("year", year)
				.put("url", url).put("description", description).put("type", type.name());
	}

	/** An item standing for "no track". */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** Whether a shared "listening to" text should carry the url, which others can open. */
	public boolean includesUrlInShare() {
		return !isAsset();
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/** Only a file at a url can be downloaded to the cache. */
	public boolean isDownloadable() {
		return type == Type.FILE;
	}

	/** The url without surrounding blanks or a trailing slash, for comparing addresses. */
	public static String normalizeUrl(String url) {
		String normalized = url.trim();
		return normalized.endsWith("/") ? normalized.substring(0, normalized.length() - 1) : normalized;
	}

	/** Whether two items are the same track: one item, or items at the same url. */
	public static boolean isSame(AudioItem a, AudioItem b) {
		return (a == b) || ((a != null) && (b != null) && (a.url != null) && (b.url != null)
				&& normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url)));
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AudioItem))
			return false;
		AudioItem other = (AudioItem) o;
		return ObjectUtils.areEqual(title, other.title) && ObjectUtils.areEqual(artist, other.artist)
				&& ObjectUtils.areEqual(album, other.album) && ObjectUtils.areEqual(year, other.year)
				&& ObjectUtils.areEqual(url, other.url) && ObjectUtils.areEqual(description, other.description)
				&& (type == other.type);
	}

	@Override
	public int hashCode() {
		return (url != null) ? url.hashCode() : 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(url);
		dest.writeString(description);
		dest.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
					in.readString(), in.readString(), Type.valueOf(in.readString()));
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
