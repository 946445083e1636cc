/*
 * Two read methods for the list adapters, plus a nested callback that AudioCacheMap.setState calls
 * on each state it sets.
 */
package com.mivorio.dev603083.app835516;

/**
 * What the list adapters read of the cache: an item's saved position and its state.
 */
public interface AudioCacheStatusListener {

	int getProgress(String fromUri);

	CacheItem.CacheItemState getState(String fromUri);

	/** Told of every state change of a map's item; fromUri is the item's key. */
	interface StatusListener {
		void onStatusChanged(String fromUri, CacheItem.CacheItemState state);
	}
}
