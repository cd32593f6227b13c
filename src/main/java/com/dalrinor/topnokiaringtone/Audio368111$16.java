package com.dalrinor.topnokiaringtone;

final class Audio368111$16 implements InfoCallback{
	final Audio368111 outer;
	final AudioItem item;
	Audio368111$16(Audio368111 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo( TrackInfo t )
	{
		outer.removeDialog( 3 );

		outer.resetTrackInfoState();
		outer.trackInfoTitle = item.title;
		// Missing details become empty strings, not null, so updateTrackInfoFields() always gets
		// strings.
		if ( null != t)
		{
			outer.trackInfoArtist = t.artist;
			outer.trackInfoAlbum = t.album;
			outer.trackInfoYear = t.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		// Fields must be set before this call, and the dialog prepared before showDialog(2).
		outer.updateTrackInfoFields();
		outer.showingTrackInfo = true;
		
		outer.prepareTrackInfoDialog();
		outer.showDialog( 2 );
	}
}
