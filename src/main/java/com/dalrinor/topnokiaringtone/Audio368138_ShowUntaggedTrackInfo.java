/*
 * Runnable that swaps the GET_TRACK_INFO dialog for the SHOW_TRACK_INFO dialog when an item has no
 * tag data. The title and description come from the item, and artist, album, year and Shoutcast
 * are cleared.
 */
package com.dalrinor.topnokiaringtone;

final class Audio368138_ShowUntaggedTrackInfo implements Runnable {

	final Audio368138 audio;
	final AudioItem item;

	Audio368138_ShowUntaggedTrackInfo(Audio368138 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
	    audio.removeDialog(Audio368138.GET_TRACK_INFO);
	    audio.resetTrackInfoState();
	    audio.prepareTrackInfoDialog();
	    audio.trackInfoTitle = item.title;
	    // Cleared fields get empty strings rather than null, as on the tagged path in
	    // Audio368138_TrackInfoCallback.
	    audio.trackInfoArtist = "";
	    audio.trackInfoAlbum = "";
	    audio.trackInfoYear = "";
	    audio.trackInfoShoutcast = "";
	    audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
	    audio.showingTrackInfo = true;
	    // The fields must be filled before this, because the dialog reads them.
	    audio.showDialog(Audio368138.SHOW_TRACK_INFO);
	}

}
