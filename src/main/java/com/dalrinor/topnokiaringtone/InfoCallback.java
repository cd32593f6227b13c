/*
 * Has a single method, so callers can pass a lambda, as LocalTrackInfoTask does.
 */
package com.dalrinor.topnokiaringtone;

/**
 * Receives the tags of one track from a tag reader (AssetInfoTask, LocalTrackInfoTask), on the
 * main thread.
 */
interface InfoCallback {
    void onTrackInfo(TrackInfo info);
}
