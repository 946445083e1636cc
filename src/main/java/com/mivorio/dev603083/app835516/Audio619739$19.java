package com.mivorio.dev603083.app835516;

import android.widget.Toast;

final class Audio619739$19 implements Runnable {
  final Audio619739 owner;

 Audio619739$19(Audio619739 paramAudio619739)
  {
    this.owner = paramAudio619739;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    // Dialog 3 is removed, and a long toast is shown in place of the info dialog.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
