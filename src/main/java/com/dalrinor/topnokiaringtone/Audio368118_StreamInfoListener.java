/*
 * Receives the result of a RemoteTrackInfoTask for one item. Loaded stream metadata goes with the
 * item to the activity's showTrackInfo, and some error codes record the failing URL in lastBadUrl.
 */
package com.dalrinor.topnokiaringtone;

final class Audio368118_StreamInfoListener implements RemoteTrackInfoTask.InfoListener {
  final Audio368118 activity;
  final AudioItem item;

  Audio368118_StreamInfoListener(Audio368118 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onError(String url, int code) {
    // Only codes -3 and -1 record the stream URL. Other codes are dropped.
    if (code == -3 || code == -1) {
      this.activity.lastBadUrl = url;
    }
  }

  @Override
  public final void onInfoLoaded(ShoutcastInfo metadata) {
    this.activity.showTrackInfo(this.item, metadata);
  }
}
