package com.dalrinor.topnokiaringtone;

final class Audio368111$17 implements Runnable {
	final Audio368111 outer;
	final AudioItem item;
	Audio368111$17(Audio368111 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog( 3 );

		outer.resetTrackInfoState();
		// Here the dialog is prepared before the fields are filled. Every detail field except
		// title and description is cleared.
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.updateTrackInfoFields();
		outer.showingTrackInfo = true;
		outer.showDialog( 2 );
	}
}
