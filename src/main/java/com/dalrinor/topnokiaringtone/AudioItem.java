/*
 * Describes one playable track and carries it between components as a Parcelable. Source tells how
 * the url is read, and fromType maps the type strings of the resources onto it. isShareable and
 * isCacheable decide from source and url which web actions apply, and isSameAs, the identity the
 * player uses to decide whether to resume, compares only url, source and title.
 */
package com.dalrinor.topnokiaringtone;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. For a bundled asset, url is the file name inside the playlist's asset
 * folder; otherwise it is a file path or a web URL, and it is also the key of the audio cache.
 */
public class AudioItem implements Parcelable {

    /**
     * Where the audio comes from. The track type strings of the resource arrays name them:
     * "asset", "file", "url" and "stream" (a live Shoutcast stream).
     */
    public enum Source {
        ASSET("asset"),
        FILE("file"),
        URL("url"),
        LIVE_STREAM("stream");

        public final String type;

        Source(String type) {
            this.type = type;
        }

        public boolean isLive() {
            return this == LIVE_STREAM;
        }

        /** An unknown or missing type is taken for a URL. */
        public static Source fromType(String type) {
            // Compares each constant's non-null type against the argument, so a null argument
            // matches nothing and falls through to URL.
            for (Source source : values()) {
                if (source.type.equals(type)) {
                    return source;
                }
            }
            return URL;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(Source.URL, null, null, null);

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String url;
    public Source source;

    public AudioItem(Source source, String url, String title, String description) {
        this.source = source;
        this.url = url;
        this.title = title;
        this.description = description;
    }

    /** A non-null item that is the same as no other item, not even itself. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** True when the url is a web address worth sharing. */
    public boolean isShareable() {
        return (source == Source.URL || source == Source.LIVE_STREAM) && !TextUtils.isEmpty(url);
    }

    /** True when the track can be downloaded into the audio cache: a web URL that is no stream. */
    public boolean isCacheable() {
        return source == Source.URL && !TextUtils.isEmpty(url);
    }

    public boolean isSameAs(AudioItem other) {
        // Description, artist, album and year are ignored; a null url is never the same, while two
        // null titles count as equal under TextUtils.equals. Example: same url and source, titles
        // "A" and "B", gives false.
        return other != null && url != null && url.equals(other.url) && source == other.source
                && TextUtils.equals(title, other.title);
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        // A null first item gives false; a null second item is rejected inside isSameAs.
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes must match the reads in CREATOR; source must be non-null
        // because its enum name is written.
        dest.writeString(source.name());
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the four reads take source, url, title
            // and description in the order they were written, and Source.valueOf turns the name
            // back into the constant.
            AudioItem item = new AudioItem(Source.valueOf(in.readString()), in.readString(), in.readString(),
                    in.readString());
            // The other three fields follow in the same write order.
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
