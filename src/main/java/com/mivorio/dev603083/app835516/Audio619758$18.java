package com.mivorio.dev603083.app835516;

/**
 * Shows dialog 2 with only the item's title and description, all other fields blank.
 */
final class Audio619758$18 implements Runnable
{
	final Audio619758 this$0;
	final AudioItem val$item;

	Audio619758$18(Audio619758 par1, AudioItem audioItem)
	{
		this.this$0 = par1;
		this.val$item = audioItem;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		Audio619758.access$4500(this.this$0);
		Audio619758.access$4700(this.this$0);
		this.this$0.mTrackTitle = this.val$item.title;
		this.this$0.mTrackArtist = "";
		this.this$0.mTrackAlbum = "";
		this.this$0.mTrackYear = "";
		this.this$0.mTrackComment = "";
		this.this$0.mTrackDescription = this.val$item.description;
		Audio619758.access$4300(this.this$0);

		// Set before showDialog(2) so the dialog finds the info ready.
		this.this$0.mTrackInfoReady = true;
		this.this$0.showDialog(2);
	}
}
