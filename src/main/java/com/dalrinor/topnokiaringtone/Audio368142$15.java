package com.dalrinor.topnokiaringtone;

/**
 * Receives remote track info for one item on behalf of the owning activity.
 */
final class Audio368142$15 implements RemoteTrackInfoTask.InfoListener {
	final Audio368142	owner;
	final AudioItem		item;

	Audio368142$15(final Audio368142 activity, AudioItem item) {
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo info) {
		Audio368142.access$2700(this.owner, this.item, info);
	}

	@Override
	public final void onError(String trackInfoHtml, int trackInfoStatus) {
		// Only statuses -3 and -1 keep the returned HTML; all other errors are dropped.
		if (trackInfoStatus != -3
				&& trackInfoStatus != -1) {
			return;
		}

		this.owner.lastBadHtml = trackInfoHtml;
	}
}
