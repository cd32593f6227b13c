package com.dalrinor.topnokiaringtone;

/**
 * Shows the track info dialog for one item once its info arrives. Null info leaves artist, album
 * and year blank.
 */
final class Audio368080_TrackInfoCallback implements InfoCallback {
	Audio368080_TrackInfoCallback(final Audio368080 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.item = val$item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// The receiver is unregistered while the dialogs swap and registered again just before the
		// new dialog is shown.
		this$0.removeDialog(3);
		this$0.unregisterLastActiveDialogReceiver();
		this$0.trackInfoTitle = item.title;
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.registerLastActiveDialogReceiver();
		this$0.showDialog(2);
	}

	final AudioItem item;
	final Audio368080 this$0;
}
