/*
 * Saves a registered cache map on an IntentService worker thread. onStartCommand puts the service
 * in the foreground with buildNotification before the request is queued. onHandleIntent looks the
 * map up in AudioCacheService, writes it and broadcasts the outcome. write marshals the map into a
 * Parcel, then writes the bytes under the class lock that AudioCacheLoader.read also takes, so
 * reading and writing a cache file never overlap.
 */
package com.mivorio.dev603083.app835516;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to the app's private file of that
 * name, and replies SAVED or ERROR with FILENAME. Started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {

	private static final String EXTRA_FILENAME = "com.mivorio.dev603083.app835516.extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs before the work is queued, so a service started with startForegroundService enters
		// the foreground promptly, as the platform requires.
		startForeground(R.id.audio_cache_save_notification, buildNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		// A map that is not registered counts as an error, and nothing is written.
		String result = "ERROR";
		if (map != null) {
			try {
				write(this, fileName, map);
				result = "SAVED";
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent("com.mivorio.dev603083.app835516.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The reply carries only FILENAME, so the receiver matches it to its request by file name.
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/** The foreground notification of the saver and the updater, on AudioCacheService's channel. */
	static Notification buildNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_cache_saving))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.ic_menu_save)
				.setOngoing(true)
				.setShowWhen(false)
				.build();
	}

	/** The map in the ParcelableMaps format; AudioCacheLoader.read reads it back. */
	static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
		Parcel parcel = Parcel.obtain();
		try {
			map.writeTo(parcel);
			// Marshalling happens outside the lock, so only the file write is serialized with
			// reads.
			byte[] data = parcel.marshall();
			synchronized (AudioCacheSaver.class) {
				// MODE_PRIVATE without append replaces the earlier contents of the file entirely.
				FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					out.write(data);
				} finally {
					out.close();
				}
			}
		} finally {
			// Recycled on every path, including when the write throws.
			parcel.recycle();
		}
	}
}
