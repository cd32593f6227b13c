/*
 * Fallback runnable for a track whose tags cannot be read. It clears the owner's fetch state and
 * fills the track-info fields from the item alone. Artist, album, year and stream text are left
 * blank. It then opens SHOW_TRACK_INFO in place of the GET_TRACK_INFO progress dialog, with the
 * scroll offset reset to the top.
 */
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
    // This fallback shows only the title and description. prepareTrackInfoDialog runs here
    // before showingTrackInfo is set.
    owner.removeDialog(Audio368131.GET_TRACK_INFO);
    owner.resetTrackInfoState();
    owner.prepareTrackInfoDialog();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.resetTrackInfoScroll();
    owner.showingTrackInfo = true;
    owner.showDialog(Audio368131.SHOW_TRACK_INFO);
  }
}
