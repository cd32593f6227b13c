/*
 * The shared base of the background track readers. Subclasses choose the parameter and result
 * types, while the static helpers below do the common retriever work: readTags fills a TrackInfo
 * from a retriever that already has a data source, and release frees that retriever afterwards.
 */
package com.dalrinor.topnokiaringtone;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import java.io.IOException;

/**
 * Reads information about one track in the background and hands it to its listener on the main
 * thread: the tags of an asset (AssetInfoTask) or of a file or URL (LocalTrackInfoTask), or the
 * Shoutcast status of a live stream (RemoteTrackInfoTask). A cancelled task delivers nothing.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** The tags in this order; a tag the track lacks is null. */
    interface Listener {
        void onTrackInfo(String title, String album, String artist, String year);
    }

    /** The four tags of the track the retriever was given. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        // The retriever must already have its data source set. extractMetadata returns null for a
        // key the track lacks, and that null goes straight into the field.
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // The catch is for the IOException that release declares. The failure is only printed,
            // so cleanup never throws out of a task.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
