/*
 * Reads a track's tags with MediaMetadataRetriever and passes them to a callback, taking either an
 * InfoCallback or a Listener that receives the fields separately.
 */
package com.dalrinor.topnokiaringtone;

import android.media.MediaMetadataRetriever;
import java.util.HashMap;

/** Reads the tags of a track file (a path) or of a track on the web (an http or https URL). */
final class LocalTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final InfoCallback callback;

    LocalTrackInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    LocalTrackInfoTask(Listener listener) {
        // Adapts a Listener by unpacking title, album, artist and year in that order.
        this(info -> listener.onTrackInfo(info.title, info.album, info.artist, info.year));
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The prefix test also covers https; web URLs go through the overload that takes
            // request headers, here an empty map.
            if (urls[0].startsWith("http")) {
                retriever.setDataSource(urls[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(urls[0]);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A track the retriever can't open has no tags.
            return new TrackInfo();
        } finally {
            // Runs after both the return and the catch, so the retriever is released on every
            // path.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
