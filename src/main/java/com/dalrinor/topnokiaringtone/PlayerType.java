/*
 * Names player kinds; STREAM is the only one here.
 */
package com.dalrinor.topnokiaringtone;

/** The kind of player a soundboard uses. */
public enum PlayerType {
    STREAM
}
