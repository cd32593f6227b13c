/*
 * Shows the track-info dialog for an item whose tags could not be read. It closes the progress
 * dialog, clears the pending task state, and fills the outer activity's info fields with the
 * item's title and description and blank metadata. It then resets the scroll, sets the showing
 * flag and opens the info dialog.
 */
package com.dalrinor.topnokiaringtone;

final class Audio368136_ShowUntaggedTrackInfo implements Runnable {
	final Audio368136 outer;
	final AudioItem item;
	
	Audio368136_ShowUntaggedTrackInfo(Audio368136 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void run() {
    	outer.removeDialog(Audio368136.GET_TRACK_INFO);

    	outer.resetTrackInfoState();
        // Here the dialog is prepared before the fields are filled, unlike in Audio368136_TrackInfoCallback.
        outer.prepareTrackInfoDialog();
        
	    // No track info is available, so only the item's title and description are shown.
	    outer.trackInfoTitle = item.title;
	    outer.trackInfoArtist = "";
	    outer.trackInfoAlbum = "";
	    outer.trackInfoYear = "";
	    outer.trackInfoShoutcast = "";
	    outer.trackInfoDescription = item.description;
        
    	outer.resetTrackInfoScroll();
    	outer.showingTrackInfo = true;
    	outer.showDialog(Audio368136.SHOW_TRACK_INFO);
	}
}
