package com.dalrinor.topnokiaringtone;

final class Audio368125$17 implements Runnable {
	
	final /* synthetic */ Audio368125 this$0;

	final /* synthetic */ AudioItem val$track;

	Audio368125$17(Audio368125 this$0, AudioItem track) {

		super();

		this.this$0 = this$0;

		this.val$track = track;

	}

	@Override
	public final void run() {

		this$0.removeDialog(3);

		Audio368125.access$4600(this$0);

		Audio368125.access$4800(this$0);

		this$0.trackInfoTitle = val$track.title;

		// The fields are filled the same way as when no details are returned: only title and
		// description come from the track.
		this$0.trackInfoArtist = "";

		this$0.trackInfoAlbum = "";

		this$0.trackInfoYear = "";

		this$0.trackInfoShoutcast = "";

		this$0.trackInfoDescription = val$track.description;

		Audio368125.access$4400(this$0);

		this$0.showingTrackInfo = true;

		// showingTrackInfo is already true when dialog 2 opens.
		this$0.showDialog(2);

	}

}
