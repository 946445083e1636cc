/*
 * Base for the metadata tasks. Subclasses build a DownloadResult in doInBackground, using readTags
 * and release. onPostExecute passes that result to the callback and replaces a null result with a
 * blank one.
 */
package com.mivorio.dev603083.app835516;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track-info lookup run off the main thread; its result goes to the callback unless the task
 * was cancelled.
 */
public abstract class MetadataTaskBase<P> extends AsyncTask<P, Void, DownloadResult> {

	private final MetadataCallback callback;

	protected MetadataTaskBase(MetadataCallback callback) {
		this.callback = callback;
	}

	@Override
	protected void onPostExecute(DownloadResult result) {
		if (callback != null) {
			callback.metadataAvailable((result != null) ? result : new DownloadResult());
		}
	}

	/**
	 * The tags of the retriever's data source; the title tag is also the song title.
	 */
	static DownloadResult readTags(MediaMetadataRetriever retriever) {
		DownloadResult result = new DownloadResult();
		result.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		result.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		result.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		result.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// Tags missing from the source stay null. songTitle is set only when a title tag exists;
		// otherwise it keeps the value DownloadResult starts with.
		if (result.title != null) {
			result.songTitle = result.title;
		}
		return result;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			// Because this is called from finally blocks, a failing release is swallowed instead
			// of throwing over the task's return value.
			retriever.release();
		} catch (IOException e) {
			// nothing more to free
		}
	}
}
