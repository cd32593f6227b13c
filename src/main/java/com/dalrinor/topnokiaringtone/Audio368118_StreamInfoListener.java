package com.dalrinor.topnokiaringtone;

final class Audio368118_StreamInfoListener implements RemoteTrackInfoTask.InfoListener {
  final Audio368118 this$0;
  final AudioItem val$item;

  Audio368118_StreamInfoListener(Audio368118 activity, AudioItem item) {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void onError(String message, int code) {
    // Only codes -3 and -1 record the stream URL. Other codes are dropped.
    if (code == -3 || code == -1) {
      this.this$0.lastErrorMessage = message;
    }
  }

  @Override
  public final void onInfoLoaded(ShoutcastInfo metadata) {
    this.this$0.showTrackInfo(this.val$item, metadata);
  }
}
