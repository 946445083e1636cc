package com.mivorio.dev603083.app835516;

/**
 * Fills the track info fields for one item and shows dialog 2.
 */
final class Audio619758$17 implements TrackInfoCallback
{
	final Audio619758 this$0;
	final AudioItem val$item;

	Audio619758$17(Audio619758 par1, AudioItem audioItem)
	{
		this.this$0 = par1;
		this.val$item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.this$0.removeDialog(3);
		Audio619758.access$4500(this.this$0);

		this.this$0.mTrackTitle = this.val$item.title;
		// Without track info, artist, album and year are blanked so values from a previous track
		// do not remain.
		if (trackInfo != null)
		{
			this.this$0.mTrackArtist = trackInfo.artist;
			this.this$0.mTrackAlbum = trackInfo.album;
			this.this$0.mTrackYear = trackInfo.year;
		} else {
			this.this$0.mTrackArtist = "";
			this.this$0.mTrackAlbum = "";
			this.this$0.mTrackYear = "";
		}
		this.this$0.mTrackComment = "";
		this.this$0.mTrackDescription = this.val$item.description;
		Audio619758.access$4300(this.this$0);
		// Set before showDialog(2) so the dialog finds the info ready.
		this.this$0.mTrackInfoReady = true;

		Audio619758.access$4700(this.this$0);
		this.this$0.showDialog(2);
	}
}
