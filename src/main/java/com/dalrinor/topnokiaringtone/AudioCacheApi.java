/*
 * Declares the cache operations on track URLs: querying an item, its state and its path, starting
 * or cancelling downloads, and setting state, progress and the cached flag. It also switches or
 * merges cache files, and a listener hears of state changes.
 */
package com.dalrinor.topnokiaringtone;

/**
 * What the audio cache offers its clients; every key is the URL of a track.
 */
public interface AudioCacheApi {
    /**
     * Told of every change to a cache item.
     */
    interface StatusListener {
        void onStatusChanged(String url, CacheItem.CacheState state);
    }

    void cancelDownload(String key);

    boolean deleteFromCache(String key);

    boolean download(String key);

    String getPath(String key);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    void mergeCache(String filename);

    void setCurrentFile(String filename);

    void setCached(String key, boolean cached);

    void setProgress(String key, int progress);

    void setState(String key, CacheItem.CacheState state);
}
