/*
 * Writes a string-keyed map of Parcelables to a Parcel as a key array followed by a Bundle, and
 * reads them back in the same order into a new map or an existing one. Null or empty maps still
 * write both parts, so a reader always finds an array and then a bundle.
 */
package com.mivorio.dev603083.app835516;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class ParcelableMaps {
	private static final String[] EMPTY_STRINGS = new String[]{};

	public static <V extends Parcelable> Map<String, V> readParcelableMap(Parcel in, Class<? extends V> valueClass) {
		Map<String, V> map = new HashMap<>();
		if (in != null) {
			String[] keys = in.createStringArray();
			// The value class's loader is passed in so the Bundle can recreate the stored
			// Parcelable types.
			Bundle values = in.readBundle(valueClass.getClassLoader());
			for (String key : keys) {
				V value = valueClass.cast(values.getParcelable(key));
				map.put(key, value);
			}
		}
		return map;
	}

	public static <V extends Parcelable> void readParcelableMapInto(Map<String, V> map, Parcel in,
	                                                                Class<V> valueClass) {
		if (map != null) {
			// Clearing first means that a null Parcel leaves the map empty instead of holding
			// stale entries.
			map.clear();
			if (in != null) {
				String[] keys = in.createStringArray();
				Bundle values = in.readBundle(valueClass.getClassLoader());
				for (String key : keys) {
					V value = valueClass.cast(values.getParcelable(key));
					map.put(key, value);
				}
			}
		}
	}

	public static void writeParcelableMap(Map<String, ? extends Parcelable> map, Parcel parcel) {
		if (map != null && map.size() > 0) {
			Bundle values = new Bundle();
			for (Map.Entry<String, ? extends Parcelable> entry : map.entrySet()) {
				values.putParcelable(entry.getKey(), entry.getValue());
			}
			Set<String> keys = map.keySet();
			parcel.writeStringArray(keys.toArray(new String[keys.size()]));
			parcel.writeBundle(values);
		} else {
			parcel.writeStringArray(EMPTY_STRINGS);
			parcel.writeBundle(Bundle.EMPTY);
		}
	}

	/**
	 * A new, empty {@code HashMap} instance.
	 *
	 * @return a new, empty {@code HashMap} instance
	 */
	public static <K, V> HashMap<K, V> newHashMap() {
		// Passes 11 as the initial capacity instead of using the default.
		return new HashMap<K, V>(11);
	}
}
