/*
 * A Runnable that replaces the activity's track-info progress dialog with the track-info dialog
 * for one item. Before filling the fields it clears the pending fetch state and calls
 * prepareTrackInfoDialog. After filling them it resets the scroll offset and sets
 * showingTrackInfo, and only then calls showDialog, so the dialog opens with the new values
 * already in place.
 */
package com.dalrinor.topnokiaringtone;

final class Audio368118_ShowUntaggedTrackInfo implements Runnable {
  final Audio368118 activity;
  final AudioItem item;

  Audio368118_ShowUntaggedTrackInfo(Audio368118 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(Audio368118.DIALOG_PROGRESS_TRACK_INFO);
    this.activity.resetTrackInfoState();
    this.activity.prepareTrackInfoDialog();
    // Path with no track info: only title and description come from the item, and the rest is
    // blanked so earlier values do not remain.
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.resetTrackInfoScroll();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio368118.DIALOG_TRACK_INFO);
  }
}
