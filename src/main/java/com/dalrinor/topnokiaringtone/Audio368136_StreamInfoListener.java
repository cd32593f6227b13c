/*
 * Receives the result of a remote stream-info lookup for one item. A loaded result goes to the
 * outer activity's showTrackInfo, and an error may record the stream URL as the last bad one.
 */
package com.dalrinor.topnokiaringtone;

final class Audio368136_StreamInfoListener implements RemoteTrackInfoTask.InfoListener {
	final Audio368136 outer;
	final AudioItem item;
	
	Audio368136_StreamInfoListener(Audio368136 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo metadata) {
	    outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int errorCode) {
	    // Only codes -3 and -1 mark the stream's URL as bad; all other codes are ignored.
	    switch (errorCode) {
	    case -3:
	    case -1:
	    	outer.lastBadUrl = url;
	    	break;
	    }
	}
}
