/*
 * Keeps the Runnable given at construction; the class itself neither schedules nor runs it.
 */
package com.dalrinor.topnokiaringtone;

/** Holds the tick that makes the elapsed time blink; the soundboards create it but never start it. */
final class BlinkTimer {
    private final Runnable tick;

    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }
}
