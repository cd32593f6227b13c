/*
 * Callback that turns tag details for one item into the SHOW_TRACK_INFO dialog. It removes the
 * GET_TRACK_INFO dialog, resets and refills the activity's track info fields from the item and the
 * details, and resets the scroll position before the dialog is shown.
 */
package com.dalrinor.topnokiaringtone;

final class Audio368138_TrackInfoCallback implements InfoCallback {

	final Audio368138 audio;
	final AudioItem item;

	Audio368138_TrackInfoCallback(Audio368138 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

    @Override
    public final void onTrackInfo(TrackInfo trackDetails) {
        audio.removeDialog(Audio368138.GET_TRACK_INFO);
        audio.resetTrackInfoState();
        // The title always comes from the item, even when details are present.
        audio.trackInfoTitle = item.title;
        // Null details become empty strings, so values from a previously shown track never appear.
        if (trackDetails != null) {
	        audio.trackInfoArtist = trackDetails.artist;
	        audio.trackInfoAlbum = trackDetails.album;
	        audio.trackInfoYear = trackDetails.year;
        } else {
	        audio.trackInfoArtist = "";
	        audio.trackInfoAlbum = "";
	        audio.trackInfoYear = "";
		}
        // The Shoutcast field is always cleared on this path.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // All fields are set before showDialog so the dialog reads the new values.
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        // Here prepareTrackInfoDialog runs after the fields are filled, while the untagged path
        // runs it right after the reset.
        audio.prepareTrackInfoDialog();
        audio.showDialog(Audio368138.SHOW_TRACK_INFO);
    }

}
