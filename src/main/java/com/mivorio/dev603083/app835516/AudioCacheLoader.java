/*
 * An IntentService that loads a saved cache file on its worker thread. onHandleIntent calls read,
 * registers the map with AudioCacheService, and sends the outcome as a local broadcast. read
 * copies the file's bytes while holding the AudioCacheSaver class lock, which
 * AudioCacheSaver.write also takes, so a load never reads a file while write is writing it. It
 * then unmarshals the bytes into a Parcel and fills a new map from it.
 */
package com.mivorio.dev603083.app835516;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.BadParcelableException;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map and registers it with
 * AudioCacheService.putCacheMap before it replies LOADED; FILE_NOT_FOUND when there is no such
 * file, ERROR when it can't be read. Every reply carries FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

	private static final String EXTRA_FILENAME = "com.mivorio.dev603083.app835516.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev603083.app835516.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		String result;
		try {
			// putCacheMap runs only when read succeeds, so FILE_NOT_FOUND and ERROR leave any
			// registered map as it was.
			AudioCacheService.putCacheMap(fileName, read(this, fileName));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | BadParcelableException e) {
			result = "ERROR";
		}
		// The outcome is the last part of the action, so receivers filter on an action that ends
		// in LOADED, FILE_NOT_FOUND or ERROR.
		Intent broadcast = new Intent("com.mivorio.dev603083.app835516.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		// MERGE_AND_DELETE is only passed through, defaulting to false, for the receiver to act
		// on.
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/** A map written by AudioCacheSaver.write; FileNotFoundException when the file is absent. */
	static AudioCacheMap read(Context context, String fileName) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// Only reading the file is locked; parsing happens after the lock is released.
		synchronized (AudioCacheSaver.class) {
			FileInputStream in = context.openFileInput(fileName);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					data.write(buffer, 0, count);
				}
			} finally {
				in.close();
			}
		}
		byte[] bytes = data.toByteArray();
		Parcel parcel = Parcel.obtain();
		try {
			parcel.unmarshall(bytes, 0, bytes.length);
			// unmarshall leaves the position at the end of the data, so it is rewound before
			// readFrom reads.
			parcel.setDataPosition(0);
			// The new map gets the default capacity and no delete callback, so items dropped later
			// by trim are not reported.
			AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
			map.readFrom(parcel);
			return map;
		} finally {
			parcel.recycle();
		}
	}
}
