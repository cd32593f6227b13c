/*
 * Mutable cache record with defaults of not cached, empty path, NONE and progress 0; empty()
 * returns a new record each call, so callers can change it freely.
 */
package com.dalrinor.topnokiaringtone;

/**
 * The cache record of one track: whether its file is present, where it is, and what is
 * happening to it.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public boolean cached;
    public String filePath = "";
    public CacheState state = CacheState.NONE;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
