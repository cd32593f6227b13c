/*
 * An immutable snapshot of one parsed Shoutcast status line. Every field is final and set once in
 * the constructor, and a single shared instance serves as the "no status" value.
 */
package com.dalrinor.topnokiaringtone;

/**
 * The status of a live stream's Shoutcast server: its listener counts, bitrate and the title of
 * the song on air. empty() stands for no status and is compared by reference.
 */
class ShoutcastInfo {
    /**
     * Built once and returned by every call to empty(), so callers can test for it with ==. A new
     * instance holding the same values is not empty().
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Non-zero while the stream is on air. */
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    /**
     * Private behind getSongTitle. ShoutcastUtils.parse stores the seventh field as it is, so a
     * space after that field's comma is kept.
     */
    private final String songTitle;

    /** The values in the order of the server's status line. */
    ShoutcastInfo(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** Never null; empty when the server names no song. */
    String getSongTitle() {
        return songTitle;
    }
}
