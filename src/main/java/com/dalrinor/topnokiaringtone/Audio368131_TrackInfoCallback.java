/*
 * Completes a tag-reading request for one item by copying the result into the owner's track-info
 * fields. The title and description always come from the item, and artist, album and year come
 * from the TrackInfo. The stream field is always blank. The owner's fetch state and scroll offset
 * are reset, so the dialog presents a finished request and opens at its top.
 */
package com.dalrinor.topnokiaringtone;

final class Audio368131_TrackInfoCallback implements InfoCallback {

  final Audio368131 owner;
  final AudioItem item;

  Audio368131_TrackInfoCallback(Audio368131 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is closed first. The fields are filled in, with blanks when trackInfo is null,
    // before dialog 2 is shown.
    owner.removeDialog(Audio368131.GET_TRACK_INFO);
    owner.resetTrackInfoState();
    owner.trackInfoTitle = item.title;
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.resetTrackInfoScroll();
    // This is set before prepareTrackInfoDialog, so the dialog is prepared as shown.
    owner.showingTrackInfo = true;
    owner.prepareTrackInfoDialog();
    owner.showDialog(Audio368131.SHOW_TRACK_INFO);
  }
}
