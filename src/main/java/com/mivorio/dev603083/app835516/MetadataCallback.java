/*
 * One-method callback through which a metadata lookup delivers its DownloadResult.
 */
package com.mivorio.dev603083.app835516;

/**
 * Receives the result of a track-info lookup (Downloader, MetadataTask, AssetMetadataTask), on the
 * main thread. The result is never null; a failed lookup gives a blank one.
 */
public interface MetadataCallback {
	void metadataAvailable(DownloadResult result);
}
