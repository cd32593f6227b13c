package com.dalrinor.topnokiaringtone;

/**
 * Shows the item's title and description with no artist, album, year or Shoutcast data.
 */
final class Audio368142$17 implements Runnable {
	final Audio368142	owner;
	final AudioItem		item;

	Audio368142$17(final Audio368142 activity, AudioItem item) {
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before dialog 2 is shown.
		this.owner.removeDialog(3);
		Audio368142.access$4600(this.owner);
		Audio368142.access$4800(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio368142.access$4400(this.owner);

		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
