package com.dalrinor.topnokiaringtone;

/**
 * A soundboard's listener for cache status changes; held in a field that is only cleared.
 */
public interface CacheStatusListener {
}
