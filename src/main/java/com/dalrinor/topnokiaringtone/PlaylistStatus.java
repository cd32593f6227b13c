/*
 * Each running step (LOADING, EXPANDING, SAVING) is listed before its outcomes, which include an
 * error value for each.
 */
package com.dalrinor.topnokiaringtone;

/**
 * What a playlist manager last did. Stored by name() in the manager's preferences and sent as its
 * STATUS extra.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    CANCELLED_LOADING,
    ERROR_LOADING,
    EXPANDING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
