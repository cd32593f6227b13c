package com.dalrinor.topnokiaringtone;

import android.content.Context;
import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of the track info dialog.
 */
final class Audio368142$18 implements Runnable {
    final Audio368142 owner;

    Audio368142$18(final Audio368142 activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);

        Context context = this.owner;

        Toast.makeText(context, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
