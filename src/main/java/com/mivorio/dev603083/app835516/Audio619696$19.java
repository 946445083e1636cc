package com.mivorio.dev603083.app835516;

import android.widget.Toast;

final class Audio619696$19 implements Runnable
{
	final Audio619696 owner;

	Audio619696$19(Audio619696 audio)
	{
		this.owner = audio;
	}

	@Override
	public final void run()
	{
		// Removes dialog 3 and shows only a toast, with no track info dialog.
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
