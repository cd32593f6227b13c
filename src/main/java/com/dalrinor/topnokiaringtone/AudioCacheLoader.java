/*
 * IntentService that loads one cache file per intent on its worker thread. The file name arrives
 * as an extra, and read() turns the file into an AudioCacheMap. The outcome goes out as a local
 * broadcast whose action ends in the result word. The file name and the MERGE_AND_DELETE flag are
 * passed back unchanged, so the receiver can decide what to do with the map now registered under
 * that name.
 */
package com.dalrinor.topnokiaringtone;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's files into a map, registers the map under the file name with
 * AudioCacheService and reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * The whole file is read into memory first because JSONObject parses a complete string. The
     * bytes are decoded as UTF-8, the encoding AudioCacheSaver.write uses.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        InputStream in = context.openFileInput(filename);
        try {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                text.write(buffer, 0, count);
            }
            return AudioCacheMap.fromJson(text.toString("UTF-8"));
        } finally {
            // Closing in finally keeps a read or parse failure from leaking the file handle.
            in.close();
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dalrinor.topnokiaringtone.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = read(this, filename);
            // Cancellation is checked only after the full read, and a cancelled load drops the map
            // instead of registering it.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCacheMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        Intent reply = new Intent("com.dalrinor.topnokiaringtone.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.dalrinor.topnokiaringtone.extra.FILENAME", filename);
        // The flag defaults to false when the starting intent did not carry it.
        reply.putExtra("com.dalrinor.topnokiaringtone.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.dalrinor.topnokiaringtone.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
