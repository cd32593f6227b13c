package com.dalrinor.topnokiaringtone;

/**
 * A soundboard's handle on the audio cache's status; held in a field that is only cleared.
 */
public interface CacheStatus {
}
