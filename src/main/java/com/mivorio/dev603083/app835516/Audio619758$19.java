package com.mivorio.dev603083.app835516;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast; the track info fields and mTrackInfoReady are left
 * unchanged.
 */
final class Audio619758$19 implements Runnable
{
	final Audio619758 this$0;

	Audio619758$19(Audio619758 par1)
	{
		this.this$0 = par1;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
