package com.dalrinor.topnokiaringtone;

final class Audio368131_ShowUntaggedTrackInfo implements Runnable {

  final Audio368131 owner;
  final AudioItem item;

  Audio368131_ShowUntaggedTrackInfo(Audio368131 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    // This fallback shows only the title and description. refreshItem runs here before
    // showingTrackInfo is set.
    owner.removeDialog(3);
    owner.stopRefreshProgress();
    owner.refreshItem();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.refreshList();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
