/*
 * IntentService that writes one registered cache map to its file per intent, the counterpart of
 * AudioCacheLoader. onStartCommand puts the service in the foreground as each intent arrives.
 * onHandleIntent looks up the map by the file name extra and writes it as UTF-8 JSON into the
 * app's private files. The outcome goes out as a local broadcast whose action ends in the result
 * word, with the file name attached.
 */
package com.dalrinor.topnokiaringtone;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered with AudioCacheService under a file name to that file in the app's
 * files and reports SAVED, CANCELLED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        // The JSON is built before the file is opened, so a serialization failure leaves the
        // existing file untouched.
        byte[] text = map.toJson().getBytes("UTF-8");
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(text);
        } finally {
            out.close();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started with startForegroundService()
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        // startForeground runs here on the main thread rather than in onHandleIntent, because a
        // service started with startForegroundService must call it promptly.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dalrinor.topnokiaringtone.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Starts as ERROR, which is also the result when no map is registered under the file name.
        String result = "ERROR";
        if (map != null) {
            try {
                write(this, filename, map);
                // Cancellation is checked only after the write, so a save reported as CANCELLED
                // has still written the file.
                result = cancelled ? "CANCELLED" : "SAVED";
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        Intent reply = new Intent("com.dalrinor.topnokiaringtone.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.dalrinor.topnokiaringtone.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
