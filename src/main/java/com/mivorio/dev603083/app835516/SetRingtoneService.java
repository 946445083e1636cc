/*
 * onHandleIntent reads the track, its asset folder and the sound type from the intent.
 * saveToSharedStorage copies and registers the file, and onHandleIntent sets the returned uri as
 * the default for that type. saveToSharedStorage takes the media store route on Android 10 and
 * later, and before that writes a plain file plus a media row; both routes are fed by openTrack
 * and copy. Intents are handled one at a time on the IntentService worker thread, so toasts go
 * through mainHandler.
 */
package com.mivorio.dev603083.app835516;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the device's ringtone, notification sound or alarm sound: copies it (an asset, a
 * local file or a remote file) to the shared folder of that sound type, registers it with the
 * media store and sets it as the default of that type. Tells the user, and broadcasts
 * RINGTONE_SET or ERROR locally.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.mivorio.dev603083.app835516.SetRingtoneService.";
	public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String BROADCAST_ERROR = PREFIX + "ERROR";

	/**
	 * Bound to the main looper in onCreate; toasts are posted to it because onHandleIntent runs
	 * off the main thread.
	 */
	private Handler mainHandler;

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mainHandler = new Handler(Looper.getMainLooper());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type defaults to ringtone, and any type other than notification or alarm is
		// named and filed as a ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		if (item == null) {
			return;
		}
		String typeName = getString(typeNameRes(type));
		// An untitled track takes the type's name: an untitled alarm is titled with the
		// alarm_sound string, and its file name comes from that.
		String title = (item.title != null && item.title.length() > 0) ? item.title : typeName;

		Intent broadcast;
		try {
			Uri uri = saveToSharedStorage(item, folder, type, title);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			broadcast = new Intent(BROADCAST_RINGTONE_SET);
			showToast(getString(R.string.ringtone_set, title, typeName));
		} catch (IOException | RuntimeException e) {
			broadcast = new Intent(BROADCAST_ERROR);
			showToast(getString(R.string.ringtone_not_set, title, typeName));
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Both outcomes carry the type, so receivers can tell which default changed or failed.
		broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * Copies the track into the shared folder of the sound type and registers it; returns its
	 * media store uri.
	 */
	private Uri saveToSharedStorage(AudioItem item, String folder, int type, String title) throws IOException {
		String extension = getExtension(item.uri);
		// Characters not allowed in file names become underscores: the title "A/B: C" with
		// extension mp3 gives "A_B_ C.mp3".
		String fileName = title.replaceAll("[\\\\/:*?\"<>|]", "_") + (extension.length() > 0 ? "." + extension : "");
		String mimeType = (extension.length() > 0)
				? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) : null;
		if (mimeType == null) {
			mimeType = "audio/*";
		}
		String directory = getDirectoryName(type);
		ContentResolver resolver = getContentResolver();

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		// For the three known types exactly one of these flags is true, and IS_MUSIC is always
		// false.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// Shared storage is written through the media store.
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
			// IS_PENDING hides the entry from other apps until the copy finishes and the update
			// below clears it.
			values.put(MediaStore.MediaColumns.IS_PENDING, 1);
			Uri uri = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
			if (uri == null) {
				throw new IOException("media store refused " + fileName);
			}
			OutputStream out = resolver.openOutputStream(uri);
			if (out == null) {
				throw new IOException("cannot write " + uri);
			}
			copy(openTrack(item, folder), out);
			values.clear();
			values.put(MediaStore.MediaColumns.IS_PENDING, 0);
			resolver.update(uri, values, null, null);
			return uri;
		}

		File dir = Environment.getExternalStoragePublicDirectory(directory);
		dir.mkdirs();
		File file = new File(dir, fileName);
		copy(openTrack(item, folder), new FileOutputStream(file));
		String path = file.getAbsolutePath();
		values.put(MediaStore.MediaColumns.DATA, path);
		Uri collection = MediaStore.Audio.Media.getContentUriForPath(path);
		// A sound set before from the same file is replaced.
		resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
		Uri uri = resolver.insert(collection, values);
		if (uri == null) {
			throw new IOException("media store refused " + path);
		}
		return uri;
	}

	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		String source = item.uri;
		if (item.isAsset()) {
			// Assets live under the folder when one is given: folder "tones" and uri "a.ogg" open
			// "tones/a.ogg".
			String path = (folder != null && !"".equals(folder)) ? folder + "/" + source : source;
			return getAssets().open(path);
		}
		if (item.isRemote()) {
			// Remote tracks are read from the network while they are copied, with no local cache.
			return new URL(source).openStream();
		}
		if (source.startsWith("file:") || source.startsWith("content:")) {
			return getContentResolver().openInputStream(Uri.parse(source));
		}
		// Anything else is taken as a plain file path.
		return new FileInputStream(source);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// Both streams are closed in finally, so a failed read or write still releases them.
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	private static String getExtension(String source) {
		if (source == null) {
			return "";
		}
		String path = Uri.parse(source).getLastPathSegment();
		if (path == null) {
			return "";
		}
		int dot = path.lastIndexOf('.');
		// Only the last path segment counts, and it is lowercased: "sounds/Beep.WAV" gives "wav",
		// "a.tar.gz" gives "gz", and a name with no dot gives empty text.
		return (dot >= 0) ? path.substring(dot + 1).toLowerCase() : "";
	}

	private static String getDirectoryName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return Environment.DIRECTORY_RINGTONES;
		}
	}

	private static int typeNameRes(int type) {
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				return R.string.notification_sound;
			case RingtoneManager.TYPE_ALARM:
				return R.string.alarm_sound;
			default:
				return R.string.ringtone;
		}
	}

	private void showToast(final String text) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
			}
		});
	}
}
