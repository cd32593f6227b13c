package com.dalrinor.topnokiaringtone;

final class Audio368118$17 implements Runnable {
  final Audio368118 this$0;
  final AudioItem val$item;

  Audio368118$17(Audio368118 activity, AudioItem item) {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    Audio368118.access$4600(this.this$0);
    Audio368118.access$4800(this.this$0);
    // Path with no track info: only title and description come from the item, and the rest is
    // blanked so earlier values do not remain.
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Audio368118.access$4400(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
