package com.dalrinor.topnokiaringtone;

/**
 * Shows the track info dialog with only the item's title and description; all other fields are
 * blank.
 */
final class Audio368080_ShowUntaggedTrackInfo implements Runnable {
	Audio368080_ShowUntaggedTrackInfo(final Audio368080 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.item = val$item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.unregisterLastActiveDialogReceiver();
		this$0.registerLastActiveDialogReceiver();
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
	
	final AudioItem item;
	final Audio368080 this$0;
}
