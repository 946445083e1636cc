/*
 * Stores a finished download while running in the foreground with the saver's notification.
 * onHandleIntent takes the registered map or loads one with AudioCacheLoader.read. It then marks
 * the key, writes the map back with AudioCacheSaver.write, and broadcasts the result.
 */
package com.mivorio.dev603083.app835516;

import android.app.IntentService;
import android.content.Intent;
import android.os.BadParcelableException;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: the map registered
 * under AUDIO_CACHE_FILENAME, else the file's contents (an empty map when there is no file). KEY
 * becomes downloaded at PATH, and the file is written. Replies SAVED or ERROR with every extra of
 * the request (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT among them). Started with
 * startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {

	private static final String EXTRA = "com.mivorio.dev603083.app835516.extra.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.buildNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		String result;
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			if (map == null) {
				try {
					// Loading reuses read, which holds the same file lock as
					// AudioCacheSaver.write.
					map = AudioCacheLoader.read(this, fileName);
				} catch (FileNotFoundException e) {
					// With no file yet, a fresh map with the default capacity is started.
					map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
			}
			// A registered map is changed in place, so holders of it see the new path and state at
			// once, and setState also calls its statusListener.
			map.setFilePath(key, intent.getStringExtra(EXTRA + "PATH"));
			map.setDownloaded(key, true);
			map.setState(key, CacheItem.CacheItemState.DOWNLOADED);
			AudioCacheSaver.write(this, fileName, map);
			result = "SAVED";
		} catch (IOException | BadParcelableException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.mivorio.dev603083.app835516.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying every request extra lets the receiver read KEY, PATH and the autoplay extras
		// without keeping the request.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
