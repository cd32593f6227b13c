package com.dalrinor.topnokiaringtone;

final class Audio368118_TrackInfoCallback implements InfoCallback {
  final Audio368118 this$0;
  final AudioItem val$item;

  Audio368118_TrackInfoCallback(Audio368118 activity, AudioItem item) {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
    this.this$0.removeDialog(3);
    this.this$0.resetTrackInfoState();
    this.this$0.trackInfoTitle = this.val$item.title;
    if (info != null) {
      this.this$0.trackInfoArtist = info.artist;
      this.this$0.trackInfoAlbum = info.album;
      this.this$0.trackInfoYear = info.year;
    } else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }

    // Always cleared on this path.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.resetTrackInfoScroll();
    this.this$0.showingTrackInfo = true;
    this.this$0.prepareTrackInfoDialog();
    this.this$0.showDialog(2);
  }
}
