/*
 * A Runnable that ends a failed track-info request on the outer activity: it removes the progress
 * dialog and then shows a long failure toast.
 */
package com.dalrinor.topnokiaringtone;

import android.widget.Toast;

final class Audio368136_ShowTrackInfoError implements Runnable {
	final Audio368136 outer;
	
	Audio368136_ShowTrackInfoError(Audio368136 audio) {
		this.outer = audio;
	}

	@Override
	public final void run() {
	    // Dialog 3 is removed before the failure toast is shown.
	    outer.removeDialog(Audio368136.GET_TRACK_INFO);
	    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
