/*
 * Runnable that closes the GET_TRACK_INFO dialog on the activity and shows a long toast saying the
 * track info could not be fetched.
 */
package com.dalrinor.topnokiaringtone;

import android.widget.Toast;

final class Audio368138_ShowTrackInfoError implements Runnable {

	final Audio368138 audio;

	Audio368138_ShowTrackInfoError(Audio368138 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio368138.GET_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
	}

}
