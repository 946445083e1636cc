/*
 * A Parcelable track record. Its public fields are filled by playlist code, its type tells streams
 * and feeds apart, and its uri tests decide how a track is opened. Two items match by uri alone;
 * no other field is compared. writeToParcel and CREATOR have to keep the same field order.
 */
package com.mivorio.dev603083.app835516;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Where the track is comes from its uri: an http(s) URL is remote, a path
 * starting with "/" or a file: URI is a local file, an android.resource: URI is a raw resource, and
 * anything else is a name under the app's assets (prefixed with the playlist's folder when set).
 */
public class AudioItem implements Parcelable {

	/**
	 * What kind of track an entry of a *_track_types array names.
	 */
	public enum Type {
		/** A plain audio track. */
		AUDIO,
		/** A live stream: it has no end and is never downloaded. */
		STREAM,
		/** A podcast or RSS feed that the playlist expander turns into its episodes. */
		FEED;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/**
		 * "podcast" is a feed; anything else (for example "asset") is a plain track.
		 */
		public static Type fromString(String name) {
			// Trimmed and lower-cased with Locale.US, so " Podcast " matches and the result does
			// not depend on the device's language; null gives AUDIO.
			if (name != null && name.trim().toLowerCase(java.util.Locale.US).equals("podcast")) {
				return FEED;
			}
			return AUDIO;
		}
	}

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	/** The date as the feed gives it; DateParser.parse reads it. */
	public String date;
	/** In seconds; 0 when unknown. */
	public int duration;
	public Type type = Type.AUDIO;

	/**
	 * One shared instance with public fields, returned by every empty() call.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.AUDIO);

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		// A null type falls back to AUDIO, so type is non-null after construction.
		this.type = type != null ? type : Type.AUDIO;
	}

	/**
	 * An item with no uri, which matches no real item.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isLiveStream() {
		return type.isLiveStream();
	}

	public boolean isRemote() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isLocalFile() {
		return uri != null && (uri.startsWith("/") || uri.startsWith("file:"));
	}

	public boolean isResource() {
		return uri != null && uri.startsWith("android.resource:");
	}

	public boolean isAsset() {
		return uri != null && uri.length() > 0 && !isRemote() && !isLocalFile() && !isResource();
	}

	/**
	 * The same track: both have the same non-null uri.
	 */
	public boolean matches(AudioItem other) {
		// Items with a null uri never match, so empty() matches nothing, not even itself.
		return other != null && uri != null && uri.equals(other.uri);
	}

	/**
	 * As {@link #matches(AudioItem)}, with either argument allowed to be null.
	 */
	public static boolean matches(AudioItem a, AudioItem b) {
		return a != null && a.matches(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(date);
		out.writeInt(duration);
		// The type is written as its name and read back with valueOf, so a renamed constant makes
		// older parcels fail to read.
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so uri, title and description are read in
			// the order they were written.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.AUDIO);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.date = in.readString();
			item.duration = in.readInt();
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
