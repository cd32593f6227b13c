package com.dalrinor.topnokiaringtone;

final class Audio368125$16 implements InfoCallback {
	
	final /* synthetic */ Audio368125 this$0;

	final /* synthetic */ AudioItem val$track;

	Audio368125$16(Audio368125 this$0, AudioItem track) {

		super();

		this.this$0 = this$0;

		this.val$track = track;

	}

	@Override
	public final void onTrackInfo(TrackInfo details) {

		// Dialog 3 is removed before dialog 2 is shown below.
		this$0.removeDialog(3);

		Audio368125.access$4600(this$0);

		this$0.trackInfoTitle = val$track.title;

		// Null details leave artist, album and year as empty strings rather than null.
		if (details != null) {

			this$0.trackInfoArtist = details.artist;

			this$0.trackInfoAlbum = details.album;

			this$0.trackInfoYear = details.year;

		} else {

			this$0.trackInfoArtist = "";

			this$0.trackInfoAlbum = "";

			this$0.trackInfoYear = "";

		}

		// This is always blank here, whatever details contains.
		this$0.trackInfoShoutcast = "";

		this$0.trackInfoDescription = val$track.description;

		Audio368125.access$4400(this$0);

		// Set before dialog 2 is shown.
		this$0.showingTrackInfo = true;

		Audio368125.access$4800(this$0);

		this$0.showDialog(2);

	}

}
