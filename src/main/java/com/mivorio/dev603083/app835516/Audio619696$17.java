package com.mivorio.dev603083.app835516;

final class Audio619696$17 implements TrackInfoCallback
{
	final Audio619696 owner;
	final AudioItem item;

	Audio619696$17(Audio619696 audio, AudioItem audioItem)
	{
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before the track info dialog 2 is shown.
		this.owner.removeDialog(3);
		Audio619696.access$4500(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		// A null result stores empty strings, so the fields never hold null for the dialog.
		if (trackInfo != null)
		{
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio619696.access$4300(this.owner);
		// Set before showDialog(2), so the flag is already true when the dialog is first built.
		this.owner.showingTrackInfo = true;
		Audio619696.access$4700(this.owner);
		this.owner.showDialog(2);
	}
}
