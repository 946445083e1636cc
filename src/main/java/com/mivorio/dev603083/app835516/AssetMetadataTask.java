/*
 * In MetadataTaskBase's background step, takes the first descriptor given, points a
 * MediaMetadataRetriever at that part of the asset file, and passes it to readTags.
 */
package com.mivorio.dev603083.app835516;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file shipped in the app's assets.
 */
public class AssetMetadataTask extends MetadataTaskBase<AssetFileDescriptor> {

	public AssetMetadataTask(MetadataCallback callback) {
		super(callback);
	}

	@Override
	protected DownloadResult doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor afd = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Offset and length are passed because an asset descriptor can cover only part of a
			// larger file.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			// A failed read gives an empty result instead of an exception.
			return new DownloadResult();
		} finally {
			// Runs on every path, so the retriever is released and the descriptor closed even
			// after a failure.
			release(retriever);
			try {
				afd.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}
}
