/*
 * Fetches a stream's status page and parses it through ShoutcastUtils in doInBackground, records
 * any failure in fields, then reports to the listener in onPostExecute, error first.
 */
package com.dalrinor.topnokiaringtone;

import java.io.IOException;

/** Reads the Shoutcast status of a live stream, given its URL. */
final class RemoteTrackInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

    /**
     * Receives the status of one stream. A failed read first reports the stream's URL with code -1
     * (the server's page holds no status line) or -3 (the page can't be read), then delivers
     * ShoutcastInfo.empty().
     */
    interface InfoListener {
        void onInfoLoaded(ShoutcastInfo info);

        default void onError(String url, int code) {
        }
    }

    private final InfoListener listener;
    private String url;
    /**
     * 0 means success; set with url in doInBackground and read in onPostExecute, so one instance
     * serves one URL.
     */
    private int error;

    RemoteTrackInfoTask(InfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        // Only the first URL is read; any others are ignored.
        url = urls[0];
        ShoutcastInfo info;
        try {
            info = ShoutcastUtils.parse(ShoutcastUtils.readStatusPage(url));
        } catch (IOException e) {
            error = -3;
            return ShoutcastInfo.empty();
        }
        if (info == null) {
            error = -1;
            return ShoutcastInfo.empty();
        }
        return info;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (error != 0) {
            listener.onError(url, error);
        }
        // Called on failure too, with the empty info.
        listener.onInfoLoaded(info);
    }
}
