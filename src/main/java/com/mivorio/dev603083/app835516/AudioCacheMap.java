/*
 * Keeps download and playback state per source URI in an insertion-ordered map with a fixed
 * capacity. Setters go through obtain, which adds a missing item and then trims from the oldest
 * end. Getters return defaults for missing keys and never add one. createFilePath and getDirectory
 * choose where downloads go. writeTo and readFrom carry the items through a Parcel for
 * AudioCacheSaver and AudioCacheLoader.
 */
package com.mivorio.dev603083.app835516;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache file, keyed by source URI, oldest first. Setters on an unknown key add
 * the item. Beyond capacity the oldest item is dropped and its local file deleted, which is
 * reported to deleteCallback. The screens' list tasks call it off the main thread, so every
 * method is synchronized.
 */
public class AudioCacheMap {

	public interface DeleteCallback {
		void onFileDeleted(String fromUri, String toPath, boolean success);
	}

	/**
	 * Capacity 0, so any item a setter or merge adds is removed again at once.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Set from outside the class; setState calls it while holding this map's lock.
	 */
	AudioCacheStatusListener.StatusListener statusListener;
	DeleteCallback deleteCallback;

	private final int capacity;
	/**
	 * LinkedHashMap keeps insertion order, so iteration starts at the oldest key, and setting an
	 * existing key does not move it.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	/** Needs no Context: AudioCacheService builds one in a field initializer. */
	public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
		this.capacity = capacity;
		this.deleteCallback = deleteCallback;
	}

	private CacheItem obtain(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem(fromUri);
			// The item is added before trimming, so with capacity 3 and three items a fourth key
			// drops the first one. With capacity 0 the new item itself is removed, so the value
			// then set on it is not kept.
			items.put(fromUri, item);
			trim();
		}
		return item;
	}

	private void trim() {
		Iterator<CacheItem> it = items.values().iterator();
		// Stops at capacity or when no entry is left, and removes through the iterator so the map
		// is not changed behind it.
		while (items.size() > capacity && it.hasNext()) {
			CacheItem oldest = it.next();
			it.remove();
			// Items with no path, or whose file is already gone, are dropped without a callback.
			if (oldest.filePath != null && oldest.filePath.length() > 0) {
				File file = new File(oldest.filePath);
				if (file.exists()) {
					boolean success = file.delete();
					if (deleteCallback != null) {
						deleteCallback.onFileDeleted(oldest.fileName, oldest.filePath, success);
					}
				}
			}
		}
	}

	/** Items of other are added; where both hold a key, other's item wins. */
	public void merge(AudioCacheMap other) {
		Map<String, CacheItem> copy;
		// The other map is copied under its own lock, then added under this one, so the two locks
		// are never held at the same time. Both maps then share the same CacheItem objects.
		synchronized (other) {
			copy = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			// putAll leaves existing keys in their old place and puts new keys at the end, where
			// trim may then drop the oldest.
			items.putAll(copy);
			trim();
		}
	}

	public synchronized boolean contains(String fromUri) {
		return items.containsKey(fromUri);
	}

	/** The item itself, or null when the key is not in the map. */
	public synchronized CacheItem getItem(String fromUri) {
		return items.get(fromUri);
	}

	public synchronized boolean isDownloaded(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null && item.downloaded;
	}

	public synchronized void setDownloaded(String fromUri, boolean downloaded) {
		obtain(fromUri).downloaded = downloaded;
	}

	public synchronized String getFilePath(String fromUri) {
		CacheItem item = items.get(fromUri);
		// Returns "" rather than null for a missing item or path, so callers can test the length.
		return item != null && item.filePath != null ? item.filePath : "";
	}

	public synchronized void setFilePath(String fromUri, String filePath) {
		obtain(fromUri).filePath = filePath;
	}

	/**
	 * The item's own path when it has one, else a file in getDirectory() named after the URI's
	 * last segment, numbered when another item or file already has that name.
	 */
	public synchronized String createFilePath(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item != null && item.filePath != null && item.filePath.length() > 0) {
			return item.filePath;
		}
		String name = Uri.parse(fromUri).getLastPathSegment();
		if (name == null || name.length() == 0) {
			name = "audio";
		}
		name = name.replaceAll("[^A-Za-z0-9._-]", "_");
		String directory = getDirectory();
		String path = new File(directory, name).getAbsolutePath();
		// Tries name, then 1_name, 2_name and so on until neither a file on disk nor another item
		// uses the path. Nothing is recorded here; the caller stores the result with setFilePath.
		for (int n = 1; isPathTaken(path); n++) {
			path = new File(directory, n + "_" + name).getAbsolutePath();
		}
		return path;
	}

	private boolean isPathTaken(String path) {
		if (new File(path).exists()) {
			return true;
		}
		for (CacheItem item : items.values()) {
			if (path.equals(item.filePath)) {
				return true;
			}
		}
		return false;
	}

	/** The app's external files folder (its internal one when there is none) + audio_cache. */
	public String getDirectory() {
		Context context = MivorioApplication.getAppContext();
		File base = context.getExternalFilesDir(null);
		if (base == null) {
			base = context.getFilesDir();
		}
		return new File(base, "audio_cache").getAbsolutePath();
	}

	public synchronized CacheItem.CacheItemState getState(String fromUri) {
		CacheItem item = items.get(fromUri);
		// Returns NONE for a missing key without adding it.
		return item != null ? item.state : CacheItem.CacheItemState.NONE;
	}

	public synchronized void setState(String fromUri, CacheItem.CacheItemState state) {
		obtain(fromUri).state = state;
		// The listener is called under this map's lock on every set, even when the state has not
		// changed.
		if (statusListener != null) {
			statusListener.onStatusChanged(fromUri, state);
		}
	}

	/** The saved playback position, -1 when none is known. */
	public synchronized int getProgress(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null ? item.progress : -1;
	}

	public synchronized void setProgress(String fromUri, int progress) {
		obtain(fromUri).progress = progress;
	}

	public synchronized void setProgressAndState(String fromUri, int progress, CacheItem.CacheItemState state) {
		obtain(fromUri).progress = progress;
		// setState is synchronized too, and Java locks are reentrant, so this nested call does not
		// block.
		setState(fromUri, state);
	}

	/** The name of the item's local file, "" when it has none. */
	public synchronized String getDisplayName(String fromUri) {
		String path = getFilePath(fromUri);
		return path.length() > 0 ? new File(path).getName() : "";
	}

	/** Written by AudioCacheSaver in the ParcelableMaps format; read back by readFrom. */
	synchronized void writeTo(Parcel parcel) {
		ParcelableMaps.writeParcelableMap(items, parcel);
	}

	synchronized void readFrom(Parcel parcel) {
		// Entries are put into the existing map without trimming, so a loaded file can hold more
		// items than capacity until the next add or merge.
		ParcelableMaps.readParcelableMapInto(items, parcel, CacheItem.class);
	}
}
