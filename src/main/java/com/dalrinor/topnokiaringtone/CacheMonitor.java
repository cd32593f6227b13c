package com.dalrinor.topnokiaringtone;

/**
 * A soundboard's watcher of the audio cache; held in a field that is only cleared.
 */
public interface CacheMonitor {
}
