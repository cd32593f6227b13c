package com.dalrinor.topnokiaringtone;

final class Audio368125$15 implements RemoteTrackInfoTask.InfoListener {
	
	final /* synthetic */ Audio368125 this$0;

	final /* synthetic */ AudioItem val$track;

	Audio368125$15(Audio368125 this$0, AudioItem track) {

		super();

		this.this$0 = this$0;

		this.val$track = track;

	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo info) {

		Audio368125.access$2700(this$0, val$track, info);

	}

	@Override
	public final void onError(String html, int errorCode) {

		// Only error codes -3 and -1 store the returned html in lastBadHtml. Any other code is
		// dropped.
		if (errorCode != -3 && errorCode != -1) return;

		this$0.lastBadHtml = html;

	}

}
