package com.mivorio.dev603083.app835516;

import android.widget.Toast;

final class Podcast39750$18 implements Runnable {
	final Podcast39750 this$0;

	Podcast39750$18(Podcast39750 podcast) {
		this.this$0 = podcast;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// Removes dialog 3 first; the duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
