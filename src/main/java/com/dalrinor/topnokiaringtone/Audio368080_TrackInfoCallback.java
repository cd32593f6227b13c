/*
 * Callback that turns a fetched TrackInfo into the activity's track-info fields for one item and
 * then opens the SHOW_TRACK_INFO dialog. Title and description always come from the item, while
 * artist, album and year come from the fetched info.
 */
package com.dalrinor.topnokiaringtone;

/**
 * Shows the track info dialog for one item once its info arrives. Null info leaves artist, album
 * and year blank.
 */
final class Audio368080_TrackInfoCallback implements InfoCallback {
	Audio368080_TrackInfoCallback(final Audio368080 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// The fetch is ended while the dialogs swap, and the new dialog is prepared just before it
		// is shown.
		activity.removeDialog(Audio368080.GET_TRACK_INFO);
		activity.resetTrackInfoState();
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Always emptied here, on both branches, so a value left by an earlier stream is not shown
		// with this item.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(Audio368080.SHOW_TRACK_INFO);
	}

	final AudioItem item;
	final Audio368080 activity;
}
