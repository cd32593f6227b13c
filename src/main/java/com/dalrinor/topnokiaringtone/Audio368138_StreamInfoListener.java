/*
 * Listener given to RemoteTrackInfoTask for one stream item. A loaded Shoutcast result goes to the
 * activity together with that item, and some error codes record the failing URL on the activity.
 */
package com.dalrinor.topnokiaringtone;

final class Audio368138_StreamInfoListener implements RemoteTrackInfoTask.InfoListener {

	final Audio368138 audio;
	final AudioItem item;

	Audio368138_StreamInfoListener(Audio368138 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -3 and -1 record the stream URL in lastBadUrl. Every other code is ignored.
		switch(errorCode) {
		case -3:
		case -1:
			audio.lastBadUrl = url;
			break;

		// These codes leave lastBadUrl as it was, so an earlier bad URL stays recorded.
		default:
		}
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo trackInfo) {
		// Passes on the item captured when this listener was created, not whatever is selected
		// now.
		audio.showTrackInfo(item, trackInfo);
	}

}
