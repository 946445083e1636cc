package com.mivorio.dev603083.app835516;

final class Audio619696$18 implements Runnable
{
	final Audio619696 owner;
	final AudioItem item;

	Audio619696$18(Audio619696 audio, AudioItem audioItem)
	{
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Audio619696.access$4500(this.owner);
		Audio619696.access$4700(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio619696.access$4300(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
