/*
 * Updates one key's record in a cache map on the IntentService worker thread, one queued intent at
 * a time, then writes the map to the named file. The map is the one registered with
 * AudioCacheService for that file, else it is read from disk, else it starts empty. onStartCommand
 * moves the service to the foreground before each intent is queued, and onDestroy raises the
 * cancelled flag that the worker reads after the write. Each intent ends in exactly one local
 * broadcast naming the outcome.
 */
package com.dalrinor.topnokiaringtone;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: the item KEY gets the
 * file PATH, is marked cached and DOWNLOADED, and the file is saved. Reports SAVED (passing the
 * autoplay extras on), CANCELLED or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started with startForegroundService()
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        // The superclass queues the intent for onHandleIntent on its worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dalrinor.topnokiaringtone.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dalrinor.topnokiaringtone.extra.KEY");
        String path = intent.getStringExtra("com.dalrinor.topnokiaringtone.extra.PATH");
        Intent reply = new Intent();
        // A receiver's filter must list CATEGORY_DEFAULT, since every category of a broadcast has
        // to appear in the filter for it to match.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.dalrinor.topnokiaringtone.extra.KEY", key);
        String result;
        try {
            // a map registered for the file is the one a later save writes, so it takes the change
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A file that does not exist yet gives an empty map; any other read failure
                    // falls to the outer catch and reports ERROR.
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, path);
            map.setCached(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
            // The map has already been written at this point, so cancellation changes only the
            // reported action, not the file.
            result = cancelled ? "CANCELLED" : "SAVED";
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        // The action is the fixed prefix plus SAVED, CANCELLED or ERROR, so a receiver adds one
        // filter action per outcome it handles.
        reply.setAction("com.dalrinor.topnokiaringtone.AudioCacheUpdater.broadcast." + result);
        // Every reply carries KEY so a receiver can match it to its item; only SAVED adds the path
        // and the autoplay extras.
        if (result.equals("SAVED")) {
            reply.putExtra("com.dalrinor.topnokiaringtone.extra.PATH", path);
            reply.putExtra("com.dalrinor.topnokiaringtone.extra.AUTOPLAY", intent.getBooleanExtra("com.dalrinor.topnokiaringtone.extra.AUTOPLAY", false));
            // The cast selects the Parcelable overload of putExtra; an absent extra is put as
            // null.
            reply.putExtra("com.dalrinor.topnokiaringtone.extra.AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra("com.dalrinor.topnokiaringtone.extra.AUTOPLAY_INTENT"));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
