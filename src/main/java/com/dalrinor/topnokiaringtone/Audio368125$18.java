package com.dalrinor.topnokiaringtone;

import android.widget.Toast;

final class Audio368125$18 implements Runnable {
	final /* synthetic */ Audio368125 this$0;

	Audio368125$18(Audio368125 this$0) {
		super();

		this.this$0 = this$0;

	}

	@Override
	public final void run() {
		this$0.removeDialog(3);

		// Dialog 3 is removed first. A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();

	}

}
