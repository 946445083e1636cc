package com.mivorio.dev603083.app835516;

final class Audio619739$16 implements Downloader.DownloadListener {
  final Audio619739 owner;
final      AudioItem item;

 Audio619739$16(Audio619739 paramAudio619739, AudioItem paramAudioItem)
  {
    this.owner = paramAudio619739;
    this.item = paramAudioItem;
  }

  @Override
  public final void onDownloadComplete(DownloadResult downloadResult) {
    Audio619739.access$2900(this.owner,this.item, downloadResult);
  }

  @Override
  public final void onDownloadStatus(String paramString, int paramInt) {
    // Only codes -3 and -1 store the message on the owner. Every other code is dropped.
    if ((paramInt != -3) && (paramInt != -1))
      return;
    this.owner.downloadMessage = paramString;
  }
}
