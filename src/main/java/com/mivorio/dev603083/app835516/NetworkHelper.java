/*
 * Static checks made before a download. They ask whether the active network is connected and
 * whether external storage is mounted for writing. Both read the system state on every call and
 * keep nothing between calls.
 */
package com.mivorio.dev603083.app835516;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether downloads can happen now: a network to fetch from, and storage to put the file on.
 */
public final class NetworkHelper {

	private NetworkHelper() {
	}

	/** True when a network connection is up. */
	public static boolean isAvailable() {
		ConnectivityManager manager = (ConnectivityManager) MivorioApplication.getAppContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service and the lack of an active network both count as
		// unavailable, so the method never throws for either.
		NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	/** True when external storage, where downloads are kept, is mounted for writing. */
	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
