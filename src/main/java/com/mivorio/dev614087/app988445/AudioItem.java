/*
 * A Parcelable track description passed between screens and the playback service. Two items count
 * as the same track when their uri and title match, whatever the objects are.
 */
package com.mivorio.dev614087.app988445;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: an asset file, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kind of a track.
	 */
	public enum Type {
		/** A file in the playlist's asset folder. */
		ASSET,
		/** A remote file, played on demand and cacheable. */
		FILE,
		/** A live stream, never downloaded. */
		LIVE_STREAM;

		public final boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	/**
	 * The item meaning "nothing playing". Its uri is null, so it never equals a real item.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.ASSET);

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Reads in exactly the order writeToParcel writes. Title, uri, description and the
			// type name go through the constructor, then album, artist and year follow. Changing
			// one side without the other shifts every later field.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					Type.valueOf(in.readString()));
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

	public String title;
	/**
	 * The asset name, relative to the playlist's folder, or the URL.
	 */
	public String uri;
	public String description;
	public String album;
	public String artist;
	public String year;
	public Type type;

	public AudioItem(String title, String uri, String description, Type type) {
		this.title = title;
		this.uri = uri;
		this.description = description;
		this.type = type;
	}

	static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * Whether the track is opened from the app's assets.
	 */
	public final boolean isAsset() {
		return type == Type.ASSET;
	}

	/**
	 * Whether the uri is a network URL.
	 */
	public final boolean isRemote() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/**
	 * Whether the track can be downloaded into the cache. Callers also exclude live streams.
	 */
	public final boolean isCacheable() {
		return isRemote();
	}

	public final boolean isSameAs(AudioItem other) {
		return areSame(this, other);
	}

	/**
	 * True when both are the same object, or both have the same uri and title.
	 */
	static boolean areSame(AudioItem a, AudioItem b) {
		// Example: items with uri x and null titles are the same, while uri x with titles A and B
		// are not. A null uri matches only the same object, which keeps EMPTY apart from every
		// other item.
		return a == b || a != null && b != null && a.uri != null && a.uri.equals(b.uri)
				&& TextUtils.equals(a.title, b.title);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(uri);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
	}
}
