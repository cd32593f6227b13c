/*
 * A stateless helper that turns playback positions in milliseconds into display text.
 */
package com.dalrinor.topnokiaringtone;

import java.util.Locale;

final class TimeFormatter {
    /** Milliseconds as "m:ss". */
    static String format(int millis) {
        // Partial seconds are dropped and minutes are not capped at 60; for example, 65999 gives
        // 1:05.
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
