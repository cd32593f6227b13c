/*
 * Thread-safe store of cache records for tracks, with a JSON round trip for saving and loading a
 * cache file. Readers return copies or plain values under the object's lock. Writers change a
 * record under the lock, creating it on first use, then tell the status listener the key's current
 * state after releasing the lock. setCached may also delete the track's file and report that
 * through the removal callback. mergeFrom pulls in another map's records, and getDirectory and
 * makePath decide where downloaded files live on external storage.
 */
package com.dalrinor.topnokiaringtone;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache records of one cache file, keyed by track URL. Every method may be called from any
 * thread; the listener and the callback are called outside the lock.
 */
public class AudioCacheMap {
    public interface FileRemovalCallback {
        void onRemovalResult(String key, String filePath, boolean success);
    }

    /**
     * Shared instance built with no removal callback.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Volatile so a listener set on one thread is seen by whichever thread next changes a record.
     */
    public volatile AudioCacheApi.StatusListener statusListener;
    public volatile FileRemovalCallback removalCallback;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(FileRemovalCallback removalCallback) {
        this.removalCallback = removalCallback;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A copy is returned so callers cannot change the stored record outside the lock. An
        // unknown key yields CacheItem.empty(), never null.
        return item != null ? copy(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        // An unknown key reports NONE.
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // An unknown key yields an empty string, not null.
        return item != null ? item.filePath : "";
    }

    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            // itemFor creates a record for an unknown key, so every setter adds its key to the
            // map.
            itemFor(key).state = state;
        }
        // The listener runs without the map's lock held. It reports the state read at that moment,
        // which another thread may already have changed.
        changed(key);
    }

    public void setPath(String key, String filePath) {
        synchronized (this) {
            itemFor(key).filePath = filePath;
        }
        changed(key);
    }

    public void setProgress(String key, int progress) {
        synchronized (this) {
            itemFor(key).progress = progress;
        }
        changed(key);
    }

    /**
     * Clearing the flag of an item whose file is still there deletes the file, and the result
     * goes to the removal callback.
     */
    public void setCached(String key, boolean cached) {
        String removePath = null;
        synchronized (this) {
            CacheItem item = itemFor(key);
            // Deletion happens only when the flag goes from true to false and the path is
            // non-empty and exists. For example, cached true with an existing file, set to false,
            // deletes the file. Setting false a second time deletes nothing because the flag is
            // already false.
            if (item.cached && !cached && item.filePath != null && item.filePath.length() > 0 && new File(item.filePath).exists()) {
                removePath = item.filePath;
            }
            item.cached = cached;
        }
        if (removePath != null) {
            // The file is deleted outside the lock, so this file system call does not block other
            // threads using the map.
            boolean success = new File(removePath).delete();
            // Read once into a local, so a callback cleared by another thread after the check is
            // not then called as null.
            FileRemovalCallback callback = removalCallback;
            if (callback != null) {
                callback.onRemovalResult(key, removePath, success);
            }
        }
        changed(key);
    }

    /**
     * The other map's records replace those of the same key here.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Copies are taken under the other map's lock before this lock is taken. The two locks are
        // never held together, so two maps merging into each other cannot deadlock.
        Map<String, CacheItem> merged = other.copyItems();
        synchronized (this) {
            items.putAll(merged);
        }
        // Every merged key is reported, even when its record was identical before.
        for (String key : merged.keySet()) {
            changed(key);
        }
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.dalrinor.topnokiaringtone/cache/audio").getAbsolutePath();
    }

    /**
     * The URL's hash keeps two tracks of the same file name apart.
     */
    public String makePath(String url) {
        // The result is "<hex of url.hashCode()>_<guessed file name>" in the audio directory. For
        // example, a URL ending in tone.mp3 gives a name ending in "_tone.mp3".
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null)).getAbsolutePath();
    }

    /**
     * Synchronized so no setter changes the records during the iteration.
     */
    public synchronized String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject record = new JSONObject();
            record.put("cached", item.cached);
            record.put("filePath", item.filePath);
            // The state is saved by enum name and read back with valueOf, so renaming a constant
            // makes older files fail to load.
            record.put("state", item.state.name());
            record.put("progress", item.progress);
            json.put(entry.getKey(), record);
        }
        return json.toString();
    }

    public static AudioCacheMap fromJson(String text) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);
        // Malformed text or a missing field throws JSONException. An unknown state name makes
        // valueOf throw IllegalArgumentException instead.
        JSONObject json = new JSONObject(text);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject record = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.cached = record.getBoolean("cached");
            item.filePath = record.getString("filePath");
            item.state = CacheItem.CacheState.valueOf(record.getString("state"));
            item.progress = record.getInt("progress");
            // Written without the lock because the new map is not yet visible to any other thread.
            map.items.put(key, item);
        }
        return map;
    }

    /**
     * Every caller holds the map's lock, since the HashMap is not thread-safe on its own.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private synchronized Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> result = new HashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            result.put(entry.getKey(), copy(entry.getValue()));
        }
        return result;
    }

    private void changed(String key) {
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            // getState takes the lock again briefly to read the state it reports.
            listener.onStatusChanged(key, getState(key));
        }
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem result = new CacheItem();
        result.cached = item.cached;
        result.filePath = item.filePath;
        result.state = item.state;
        result.progress = item.progress;
        return result;
    }
}
