package com.dalrinor.topnokiaringtone;

import android.widget.Toast;

final class Audio368111$18 implements Runnable {
	final Audio368111 outer;
	Audio368111$18(Audio368111 outer) {
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		outer.removeDialog( 3 );
		// Dialog 3 is removed first so it does not stay up behind the toast.
		Toast.makeText( outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
