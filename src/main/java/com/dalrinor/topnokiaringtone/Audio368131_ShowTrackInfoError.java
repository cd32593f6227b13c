package com.dalrinor.topnokiaringtone;

import android.widget.Toast;

final class Audio368131_ShowTrackInfoError implements Runnable {

  final Audio368131 owner;

  Audio368131_ShowTrackInfoError(Audio368131 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}
