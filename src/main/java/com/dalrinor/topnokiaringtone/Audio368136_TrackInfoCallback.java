/*
 * Handles the result of a tag lookup for one item on the outer activity. It closes the progress
 * dialog, drops the pending task state, and copies the item's title and description and the
 * track's artist, album and year into the info fields. It then clears the shoutcast text, resets
 * the scroll, sets the showing flag and shows the info dialog.
 */
package com.dalrinor.topnokiaringtone;

final class Audio368136_TrackInfoCallback implements InfoCallback {
	final Audio368136 outer;
	final AudioItem item;
	
	Audio368136_TrackInfoCallback(Audio368136 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
    	// Dialog 3 is removed before dialog 2 is shown.
    	outer.removeDialog(Audio368136.GET_TRACK_INFO);
    	
	    outer.resetTrackInfoState();
	    outer.trackInfoTitle = item.title;
	    // With no track info, the artist, album and year are blanked. Title and description always
	    // come from the item.
	    if (trackInfo != null) {
	    	outer.trackInfoArtist = trackInfo.artist;
	    	outer.trackInfoAlbum = trackInfo.album;
	    	outer.trackInfoYear = trackInfo.year;
	    } else {
	    	outer.trackInfoArtist = "";
	    	outer.trackInfoAlbum = "";
	    	outer.trackInfoYear = "";
	    }
	    outer.trackInfoShoutcast = "";
	    outer.trackInfoDescription = item.description;
	    
    	// Every field must be set before the dialog is shown.
    	outer.resetTrackInfoScroll();
    	outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(Audio368136.SHOW_TRACK_INFO);
	}
}
