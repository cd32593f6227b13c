package com.dalrinor.topnokiaringtone;

import android.widget.Toast;

final class Audio368080_ShowTrackInfoError implements Runnable {
	Audio368080_ShowTrackInfoError(final Audio368080 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Dismisses the dialog and shows a long toast; duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio368080 this$0;
}
