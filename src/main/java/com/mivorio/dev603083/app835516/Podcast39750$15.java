package com.mivorio.dev603083.app835516;

/**
 * Download listener for one audio item; results go back to the owning screen along with that item.
 */
final class Podcast39750$15 implements Downloader.DownloadListener {
	final Podcast39750 this$0;
	final AudioItem val$item;

	Podcast39750$15(Podcast39750 podcast, AudioItem audioItem) {
		this.this$0 = podcast;
		this.val$item = audioItem;
	}

	@Override
	public final void onResult(DownloadResult downloadResult) {
		Podcast39750.access$2300(this.this$0, this.val$item, downloadResult);
	}

	@Override
	public final void onResponse(String text, int code) {
		// keep the raw response text for these result codes
		if (code == -3 || code == -1) {
			this.this$0.lastBadHtml = text;
		}
	}
}
