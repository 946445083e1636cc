package com.mivorio.dev603083.app835516;

/**
 * Same result as a lookup that returns nothing: only the item's title and description are shown,
 * and the other fields are cleared.
 */
final class Podcast39750$17 implements Runnable {
	final Podcast39750 this$0;
	final AudioItem val$item;

	Podcast39750$17(Podcast39750 podcast, AudioItem audioItem) {
		this.this$0 = podcast;
		this.val$item = audioItem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Podcast39750.access$3800(this.this$0);
		Podcast39750.access$4000(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Podcast39750.access$3600(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
