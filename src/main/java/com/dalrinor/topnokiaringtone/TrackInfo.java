/*
 * A plain mutable holder that TrackInfoTask.readTags fills in one field at a time.
 */
package com.dalrinor.topnokiaringtone;

/**
 * The title, artist, album and year tags that a tag reader read from one track. A tag the track
 * lacks, or every tag of a track that can't be read, is null.
 */
class TrackInfo {
    String title;
    String artist;
    String album;
    String year;
}
