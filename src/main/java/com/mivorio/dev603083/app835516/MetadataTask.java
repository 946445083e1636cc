/*
 * Reads title, artist, album and year from one source string through MediaMetadataRetriever. If
 * the source cannot be read, it returns a blank result.
 */
package com.mivorio.dev603083.app835516;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a local file or a remote (http/https) audio file.
 */
public class MetadataTask extends MetadataTaskBase<String> {

	public MetadataTask(MetadataCallback callback) {
		super(callback);
	}

	@Override
	protected DownloadResult doInBackground(String... sources) {
		String source = sources[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (source != null && (source.startsWith("http://") || source.startsWith("https://"))) {
				retriever.setDataSource(source, new HashMap<String, String>());
			} else {
				retriever.setDataSource(source);
			}
			return readTags(retriever);
		} catch (RuntimeException e) {
			return new DownloadResult();
		} finally {
			release(retriever);
		}
	}
}
