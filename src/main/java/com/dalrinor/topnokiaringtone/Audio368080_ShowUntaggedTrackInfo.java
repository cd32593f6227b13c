/*
 * Runnable that swaps the fetching dialog for the track info dialog and fills it from the item
 * alone. It writes the activity's shared track-info fields and sets the showing flag before
 * calling showDialog.
 */
package com.dalrinor.topnokiaringtone;

/**
 * Shows the track info dialog with only the item's title and description; all other fields are
 * blank.
 */
final class Audio368080_ShowUntaggedTrackInfo implements Runnable {
	Audio368080_ShowUntaggedTrackInfo(final Audio368080 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio368080.GET_TRACK_INFO);
		activity.resetTrackInfoState();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		// Set before showDialog, as on every other path that opens SHOW_TRACK_INFO.
		activity.showingTrackInfo = true;
		activity.showDialog(Audio368080.SHOW_TRACK_INFO);
	}
	
	final AudioItem item;
	final Audio368080 activity;
}
