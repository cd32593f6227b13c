/*
 * Posted to the UI thread when no track info can be obtained. It removes the owner's progress
 * dialog and shows a long toast with the failure message.
 */
package com.dalrinor.topnokiaringtone;

import android.widget.Toast;

final class Audio368131_ShowTrackInfoError implements Runnable {

  final Audio368131 owner;

  Audio368131_ShowTrackInfoError(Audio368131 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    owner.removeDialog(Audio368131.GET_TRACK_INFO);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
