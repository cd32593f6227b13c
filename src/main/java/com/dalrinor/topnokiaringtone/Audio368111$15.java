package com.dalrinor.topnokiaringtone;

import com.dalrinor.topnokiaringtone.RemoteTrackInfoTask.InfoListener;

/**
 * Passes Shoutcast info for one item to the outer object.
 */
final class Audio368111$15 implements InfoListener{
	final Audio368111 outer;
	final AudioItem item;
	Audio368111$15(Audio368111 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded( ShoutcastInfo i )
	{
		outer.showTrackInfo( item, i );
	}

	@Override
	public final void onError( String response, int code )
	{
		// Only codes -3 and -1 keep the response in lastBadHtml. All other codes are ignored.
		switch ( code )
		{
		case -3:
		case -1:
			outer.lastBadHtml = response;
			break;
		}
	}
}
