/*
 * Adapter that ties a RemoteTrackInfoTask result back to one item on Audio368080. Loaded metadata
 * goes to showTrackInfo with that item, and two error codes record the failing URL on the
 * activity.
 */
package com.dalrinor.topnokiaringtone;

/**
 * Stream-status listener bound to one item; the loaded status is shown as that item's track info.
 */
final class Audio368080_StreamInfoListener implements RemoteTrackInfoTask.InfoListener {
	Audio368080_StreamInfoListener(final Audio368080 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(final ShoutcastInfo metadata) {
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(final String url, final int errorCode) {
		// Only codes -1 and -3 keep the stream URL in lastBadUrl; other codes are ignored.
		switch (errorCode) {
			case -1:
			case -3:
				// Each matching error overwrites the field, so it holds only the most recent such
				// URL.
				activity.lastBadUrl = url;
				break;
			default:
				break;
		}
	}
	
	final AudioItem item;
	final Audio368080 activity;
}
