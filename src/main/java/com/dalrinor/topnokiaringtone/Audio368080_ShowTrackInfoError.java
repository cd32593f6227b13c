/*
 * Runnable that ends a failed track-info fetch: it removes the GET_TRACK_INFO dialog from the
 * activity and reports the failure in a toast.
 */
package com.dalrinor.topnokiaringtone;

import android.widget.Toast;

final class Audio368080_ShowTrackInfoError implements Runnable {
	Audio368080_ShowTrackInfoError(final Audio368080 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio368080.GET_TRACK_INFO);
		// Dismisses the dialog and shows a long toast.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio368080 activity;
}
