package com.mivorio.dev603083.app835516;

final class Audio619739$17 implements TrackInfoCallback {
  final Audio619739 owner;
final      AudioItem item;

 Audio619739$17(Audio619739 paramAudio619739, AudioItem paramAudioItem)
  {
    this.owner = paramAudio619739;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.owner.removeDialog(3);
    Audio619739.access$4500(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    // Without track info, artist, album and genre are set to empty strings. Earlier values are
    // never shown. The comment is always cleared.
    if (trackInfo != null) {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoGenre = trackInfo.genre;
    } else {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoGenre = "";
    }
    this.owner.trackInfoComment = "";
    this.owner.trackInfoUrl = this.item.url;
    Audio619739.access$4300(this.owner);
    // The ready flag is set before dialog 2 is shown.
    this.owner.trackInfoReady = true;
    Audio619739.access$4700(this.owner);
    this.owner.showDialog(2);
  }
}
