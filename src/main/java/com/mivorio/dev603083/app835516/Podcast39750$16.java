package com.mivorio.dev603083.app835516;

final class Podcast39750$16 implements TrackInfoCallback {
	final Podcast39750 this$0;
	final AudioItem val$item;

	Podcast39750$16(Podcast39750 podcast, AudioItem audioItem) {
		this.this$0 = podcast;
		this.val$item = audioItem;
	}

	/**
	 * Title and description always come from the item. Artist, album and year are cleared when
	 * there is no result. Fields are set before dialog 2 is shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		Podcast39750.access$3800(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Podcast39750.access$3600(this.this$0);
		this.this$0.showingTrackInfo = true;
		Podcast39750.access$4000(this.this$0);
		this.this$0.showDialog(2);
	}
}
