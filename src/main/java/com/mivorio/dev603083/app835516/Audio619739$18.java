package com.mivorio.dev603083.app835516;

final class Audio619739$18 implements Runnable {
  final Audio619739 owner;
final      AudioItem item;

 Audio619739$18(Audio619739 paramAudio619739, AudioItem paramAudioItem)
  {
    this.owner = paramAudio619739;
    this.item = paramAudioItem;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    Audio619739.access$4500(this.owner);
    Audio619739.access$4700(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoGenre = "";
    this.owner.trackInfoComment = "";
    this.owner.trackInfoUrl = this.item.url;
    Audio619739.access$4300(this.owner);
    // trackInfoReady is set before showDialog(2).
    this.owner.trackInfoReady = true;
    this.owner.showDialog(2);
  }
}
