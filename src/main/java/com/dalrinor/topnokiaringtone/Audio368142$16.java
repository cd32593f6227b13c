package com.dalrinor.topnokiaringtone;

/**
 * Fills the owner's track info fields for one item, then shows dialog 2.
 */
final class Audio368142$16 implements InfoCallback {
	final Audio368142	owner;
	final AudioItem		item;

	Audio368142$16(final Audio368142 activity, AudioItem audioitem) {
		this.owner = activity;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackDetails) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.owner.removeDialog(3);
		Audio368142.access$4600(this.owner);
		this.owner.trackInfoTitle = this.item.title;

		// With no details, the fields are blanked so values from an earlier track are not shown.
		if (trackDetails != null) {
			this.owner.trackInfoArtist = trackDetails.artist;
			this.owner.trackInfoAlbum = trackDetails.album;
			this.owner.trackInfoYear = trackDetails.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}

		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;

		Audio368142.access$4400(this.owner);

		this.owner.showingTrackInfo = true;

		Audio368142.access$4800(this.owner);
		this.owner.showDialog(2);
	}
}
