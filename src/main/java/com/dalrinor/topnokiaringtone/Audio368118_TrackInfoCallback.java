/*
 * Receives tag data for one item and turns it into the activity's track-info dialog. The title and
 * description always come from the item. The tag fields come from the TrackInfo when one is given,
 * or are blank strings when it is null. Unlike the untagged path, prepareTrackInfoDialog is called
 * after the fields are filled, just before showDialog.
 */
package com.dalrinor.topnokiaringtone;

final class Audio368118_TrackInfoCallback implements InfoCallback {
  final Audio368118 activity;
  final AudioItem item;

  Audio368118_TrackInfoCallback(Audio368118 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    // The progress dialog is removed before the fields are filled and the info dialog is shown.
    this.activity.removeDialog(Audio368118.DIALOG_PROGRESS_TRACK_INFO);
    this.activity.resetTrackInfoState();
    this.activity.trackInfoTitle = this.item.title;
    if (info != null) {
      this.activity.trackInfoArtist = info.artist;
      this.activity.trackInfoAlbum = info.album;
      this.activity.trackInfoYear = info.year;
    } else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }

    // Always cleared on this path.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.resetTrackInfoScroll();
    this.activity.showingTrackInfo = true;
    this.activity.prepareTrackInfoDialog();
    this.activity.showDialog(Audio368118.DIALOG_TRACK_INFO);
  }
}
