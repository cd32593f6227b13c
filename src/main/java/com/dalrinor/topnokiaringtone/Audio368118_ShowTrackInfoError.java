package com.dalrinor.topnokiaringtone;

import android.widget.Toast;

final class Audio368118_ShowTrackInfoError implements Runnable {
  final Audio368118 this$0;

  Audio368118_ShowTrackInfoError(Audio368118 activity) {
    this.this$0 = activity;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    // The duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
