package com.mivorio.dev603083.app835516;

/**
 * Download callbacks for one audio item.
 */
final class Audio619758$16 implements Downloader.DownloadListener
{
	final Audio619758 this$0;
	final AudioItem val$item;
	
	Audio619758$16(Audio619758 par1, AudioItem audioItem)
	{
		this.this$0 = par1;
		this.val$item = audioItem;
	}
	
	@Override
	public final void onResult(DownloadResult result)
	{
		Audio619758.access$2900(this.this$0, this.val$item, result);
	}

	@Override
	public final void onError(String errorMsg, int errorCode)
	{
		// Only error codes -3 and -1 record the message; other codes are ignored.
		if ((errorCode == -3) || (errorCode == -1))
		{
			this.this$0.mDownloadError = errorMsg;
		}
	}
}
