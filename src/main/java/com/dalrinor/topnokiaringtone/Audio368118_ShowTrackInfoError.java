/*
 * A Runnable that, when run, removes the activity's track-info progress dialog and then shows a
 * long toast saying the track info could not be fetched.
 */
package com.dalrinor.topnokiaringtone;

import android.widget.Toast;

final class Audio368118_ShowTrackInfoError implements Runnable {
  final Audio368118 activity;

  Audio368118_ShowTrackInfoError(Audio368118 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(Audio368118.DIALOG_PROGRESS_TRACK_INFO);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
