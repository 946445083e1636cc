package com.mivorio.dev603083.app835516;

final class Audio619696$16 implements Downloader.DownloadListener
{
	final Audio619696 owner;
	final AudioItem item;

	Audio619696$16(Audio619696 audio, AudioItem audioItem)
	{
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void onDownloadStatus(String url, int status)
	{
		// Only statuses -3 and -1 record the URL. Any other status leaves lastBadUrl unchanged.
		if ((status == -3) || (status == -1))
			this.owner.lastBadUrl = url;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result)
	{
		Audio619696.access$2900(this.owner, this.item, result);
	}
}
