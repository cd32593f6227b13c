/*
 * Always answers STREAM; the context is ignored, so no setting is read.
 */
package com.dalrinor.topnokiaringtone;

import android.content.Context;

final class PodcastPreferences {
    /** The app offers no choice of player: its one player type. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
