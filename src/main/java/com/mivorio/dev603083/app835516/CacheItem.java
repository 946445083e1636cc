/*
 * Holds one cache entry's key, local path, state and saved position, and flattens them into a
 * Parcel and back so entries can pass between components. Each state carries the string resource
 * that names it on screen.
 */
package com.mivorio.dev603083.app835516;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of an AudioCacheMap. fileName is the entry's key (the source URI), filePath the
 * local copy, progress the saved playback position (-1 when none is known).
 */
public class CacheItem implements Parcelable {

	public enum CacheItemState {
		NONE(0),
		READY(0),
		QUEUED(R.string.cache_state_queued),
		DOWNLOADING(R.string.status_downloading),
		DOWNLOADED(R.string.cache_state_downloaded),
		CANCELLED(R.string.cache_state_cancelled),
		ERROR(R.string.cache_state_error),
		PLAYING(R.string.cache_state_playing),
		PAUSED(R.string.cache_state_paused),
		STOPPED(0),
		STREAMING(R.string.cache_state_streaming);

		private final int labelId;

		CacheItemState(int labelId) {
			this.labelId = labelId;
		}

		/** The text the screens show for this state; NONE, READY and STOPPED have none. */
		public String getLabel(Context context) {
			return labelId != 0 ? context.getString(labelId) : "";
		}
	}

	public String fileName;
	public String filePath;
	public CacheItemState state = CacheItemState.NONE;
	public boolean downloaded;
	public int progress = -1;

	public CacheItem(String fileName) {
		this.fileName = fileName;
	}

	public static CacheItem empty() {
		return new CacheItem("");
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; changing one side alone
	 * misreads every later field.
	 */
	protected CacheItem(Parcel in) {
		fileName = in.readString();
		filePath = in.readString();
		// The state travels by its constant name, so valueOf throws IllegalArgumentException if a
		// parcel holds a name this enum no longer has.
		state = CacheItemState.valueOf(in.readString());
		// The boolean travels as an int: 1 for true, 0 for false.
		downloaded = in.readInt() != 0;
		progress = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(fileName);
		dest.writeString(filePath);
		dest.writeString(state.name());
		dest.writeInt(downloaded ? 1 : 0);
		dest.writeInt(progress);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<CacheItem> CREATOR = new Creator<CacheItem>() {
		@Override
		public CacheItem createFromParcel(Parcel in) {
			return new CacheItem(in);
		}

		@Override
		public CacheItem[] newArray(int size) {
			return new CacheItem[size];
		}
	};
}
