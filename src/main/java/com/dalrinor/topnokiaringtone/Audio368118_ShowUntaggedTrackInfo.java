package com.dalrinor.topnokiaringtone;

final class Audio368118_ShowUntaggedTrackInfo implements Runnable {
  final Audio368118 this$0;
  final AudioItem val$item;

  Audio368118_ShowUntaggedTrackInfo(Audio368118 activity, AudioItem item) {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    this.this$0.resetTrackInfoState();
    this.this$0.prepareTrackInfoDialog();
    // Path with no track info: only title and description come from the item, and the rest is
    // blanked so earlier values do not remain.
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.resetTrackInfoScroll();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
