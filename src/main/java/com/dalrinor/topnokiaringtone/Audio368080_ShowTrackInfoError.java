package com.dalrinor.topnokiaringtone;

import android.widget.Toast;

final class Audio368080_ShowTrackInfoError implements Runnable {
	Audio368080_ShowTrackInfoError(final Audio368080 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// Dismisses the dialog and shows a long toast; duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio368080 activity;
}
