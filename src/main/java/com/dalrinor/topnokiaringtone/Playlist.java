/*
 * Keeps an ordered list of tracks with a cursor that previous() and advance() move according to
 * the repeat mode, and turns the whole playlist into JSON and back. PlaylistExpander fills a new
 * Playlist from parallel string arrays, checking a volatile cancel flag before each track.
 * PlaylistLoader reads and writes that JSON in app-private storage, and its state moves through a
 * synchronized moveTo that never leaves CANCELLED. toJson, fromJson, metadata() and setMetadata()
 * all rely on the order of METADATA_KEYS, so they must change together. The cursor moves in list
 * order; shuffleMode is only stored and saved here.
 */
package com.dalrinor.topnokiaringtone;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of tracks with a cursor. A soundboard builds it from its four parallel resource arrays
 * (files, titles, descriptions, track types) with a PlaylistExpander; a playlist manager expands a
 * header-only playlist the same way and keeps it in a JSON file through a PlaylistLoader.
 */
public class Playlist {
    private static final String TAG = "Playlist";

    /**
     * OFF stops at either end, ONE_TRACK repeats the current track only on an AUTOMATIC advance,
     * and ALL_TRACKS wraps at both ends.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** MANUAL is a press on next; AUTOMATIC is the end of a track, where ONE_TRACK repeats it. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /**
     * Saved by name; fromJson reads it back with valueOf, so an unknown name throws
     * IllegalArgumentException, which load() turns into FAILED.
     */
    public enum LoadMode { MANUAL }

    /** The key the soundboard gives its playlist, e.g. "Audio368102/playlist_835152_495624_368102". */
    public String id;
    public String title;
    /** Asset folder of the tracks: an asset track is the asset folder + "/" + url. */
    public String folder;
    /** The soundboard activity that owns the playlist. */
    public String className;
    public LoadMode loadMode = LoadMode.MANUAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** What the player was doing when the soundboard last took its state over; not saved. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.STOPPED;

    // Metadata the playlist managers carry over from the header-only playlist when they expand it.
    public String name, type, contextId, source, creator, info, annotation, image, description, category,
            author, language, genre, artwork, artist, coverImage, baseUrl, pathPrefix, folderPath, urlFile,
            urlPrefix, extras, fileTypes, baseDirectory;
    /**
     * Saved and restored as is (0 when the key is absent); nothing here limits items by it.
     */
    public int trackLimit;
    /**
     * Raw arrays kept beside items and saved with them; items are built from the expander's own
     * track arrays, so these can be null while items is not.
     */
    public String[] files, titles, descriptions, trackTypes;

    /**
     * Filled only by PlaylistExpander.build() and fromJson; nothing public adds or removes tracks.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Either -1 or a valid index: every write goes through setCurrentIndex, previous() or
     * advance(), which keep it in range. It is not saved, so a loaded playlist starts with no
     * current track.
     */
    private int currentIndex = -1;

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        // E.g. with 3 tracks only 0, 1 and 2 pass; -1 (no current track) always fails.
        return index >= 0 && index < items.size();
    }

    /** Null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index out of range leaves no track current. */
    public void setCurrentIndex(int index) {
        // E.g. setCurrentIndex(5) on 3 tracks clears the cursor to -1 instead of keeping an
        // unusable index.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // The -1 test keeps isCurrentIndex(-1) false while no track is current.
        return index != -1 && index == currentIndex;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Uses AudioItem.isSameAs rather than equals; the first matching track wins, so
            // duplicates report the lower index.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            // A null url returns -1 without matching tracks whose url is also null.
            if (url != null && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the previous track. The first track stays current unless all tracks repeat, which
     * wraps to the last; with no current track the first becomes current.
     */
    public AudioItem previous() {
        if (items.isEmpty()) {
            return null;
        }
        // E.g. 3 tracks at index 0: OFF or ONE_TRACK stays at 0, ALL_TRACKS goes to 2; at -1 the
        // else branch picks 0. ONE_TRACK gets no special case here.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (currentIndex == 0 && repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        } else {
            currentIndex = 0;
        }
        return getCurrentItem();
    }

    /**
     * Moves to the next track and returns it, or returns null and stays when the last track is
     * current and all tracks don't repeat. At the end of a track (AUTOMATIC), ONE_TRACK stays.
     */
    public AudioItem advance(AdvanceMode mode) {
        if (items.isEmpty()) {
            return null;
        }
        // Only the end of a track repeats under ONE_TRACK, and only with a valid current index; a
        // press on next still moves on.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return getCurrentItem();
        }
        // With no current track (-1) this gives 0, so the first advance starts at the first track.
        int next = currentIndex + 1;
        if (next >= items.size()) {
            // E.g. 3 tracks at index 2: next is 3; OFF, or ONE_TRACK on a manual advance, returns
            // null with the cursor still at 2, while ALL_TRACKS wraps to 0.
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return null;
            }
            next = 0;
        }
        currentIndex = next;
        return getCurrentItem();
    }

    /** The same logical playlist: the same id, whatever its tracks. */
    public boolean isSameAs(Playlist other) {
        // A null id never matches, not even the same object.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same content: id, modes, metadata and every track, as saved. */
    public boolean equalsContent(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist)) {
            return false;
        }
        try {
            // Both sides go through toJson(null), so no cancel check applies; currentIndex and
            // playbackState are not in the JSON, so playlists at different positions still compare
            // equal.
            return toJson(null).toString().equals(((Playlist) other).toJson(null).toString());
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * True when the tracks must come through the playlist manager: any track that is not a bundled
     * asset.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // The files array sets the count; a file with no type entry is judged by fromType(null),
        // and an empty files array returns false.
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.Source.fromType(i < types.length ? types[i] : null) != AudioItem.Source.ASSET) {
                return true;
            }
        }
        return false;
    }

    /** Nothing is shared between playlists, so there is nothing to set up. */
    public static void init() {
    }

    public static boolean isDebug() {
        // True when the log level for TAG is set to DEBUG or lower, for example through a system
        // property.
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    /** A loader whose state turns CANCELLED stops the writing early; the result is then null. */
    private JSONObject toJson(PlaylistLoader loader) throws JSONException {
        JSONObject json = new JSONObject();
        json.putOpt("id", id);
        json.putOpt("title", title);
        json.putOpt("folder", folder);
        json.putOpt("className", className);
        json.put("loadMode", loadMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("shuffleMode", shuffleMode.name());
        // putOpt skips null values, so a null metadata field leaves its key out and fromJson reads
        // it back as null.
        String[] meta = metadata();
        for (int i = 0; i < meta.length; i++) {
            json.putOpt(METADATA_KEYS[i], meta[i]);
        }
        json.put("trackLimit", trackLimit);
        // Null arrays are left out and come back as null; null entries inside are kept as JSON
        // null so positions stay aligned.
        putArray(json, "files", files);
        putArray(json, "titles", titles);
        putArray(json, "descriptions", descriptions);
        putArray(json, "trackTypes", trackTypes);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            // Checked once per track, so a large playlist can stop part way; save() then writes
            // nothing.
            if (loader != null && loader.state == PlaylistLoader.LoadState.CANCELLED) {
                return null;
            }
            JSONObject track = new JSONObject();
            // The source is saved by enum name and is the one track field fromJson requires.
            track.put("source", item.source.name());
            track.putOpt("url", item.url);
            track.putOpt("title", item.title);
            track.putOpt("description", item.description);
            track.putOpt("artist", item.artist);
            track.putOpt("album", item.album);
            track.putOpt("year", item.year);
            tracks.put(track);
        }
        json.put("tracks", tracks);
        return json;
    }

    private static Playlist fromJson(JSONObject json, PlaylistLoader loader) throws JSONException {
        Playlist p = new Playlist();
        p.id = json.optString("id", null);
        p.title = json.optString("title", null);
        p.folder = json.optString("folder", null);
        p.className = json.optString("className", null);
        // getString throws JSONException on a missing key and valueOf throws
        // IllegalArgumentException on an unknown name; load() catches both and ends FAILED.
        p.loadMode = LoadMode.valueOf(json.getString("loadMode"));
        p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        String[] meta = new String[METADATA_KEYS.length];
        for (int i = 0; i < meta.length; i++) {
            meta[i] = json.optString(METADATA_KEYS[i], null);
        }
        p.setMetadata(meta);
        p.trackLimit = json.optInt("trackLimit");
        p.files = getArray(json, "files");
        p.titles = getArray(json, "titles");
        p.descriptions = getArray(json, "descriptions");
        p.trackTypes = getArray(json, "trackTypes");
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            // The loader must be non-null: only load() calls this, passing itself. A cancel
            // returns null, which load() leaves as CANCELLED.
            if (loader.state == PlaylistLoader.LoadState.CANCELLED) {
                return null;
            }
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(AudioItem.Source.valueOf(track.getString("source")),
                    track.optString("url", null), track.optString("title", null),
                    track.optString("description", null));
            item.artist = track.optString("artist", null);
            item.album = track.optString("album", null);
            item.year = track.optString("year", null);
            p.items.add(item);
        }
        return p;
    }

    /**
     * Order must match metadata() and setMetadata() index for index; a new key goes at the same
     * position in both methods and in the array build() passes.
     */
    private static final String[] METADATA_KEYS = {"name", "type", "contextId", "source", "creator", "info",
            "annotation", "image", "description", "category", "author", "language", "genre", "artwork", "artist",
            "coverImage", "baseUrl", "pathPrefix", "folderPath", "urlFile", "urlPrefix", "extras", "fileTypes",
            "baseDirectory"};

    /** The metadata strings in the order of METADATA_KEYS. */
    private String[] metadata() {
        return new String[] {name, type, contextId, source, creator, info, annotation, image, description,
                category, author, language, genre, artwork, artist, coverImage, baseUrl, pathPrefix, folderPath,
                urlFile, urlPrefix, extras, fileTypes, baseDirectory};
    }

    /**
     * Needs at least 24 entries; a shorter array throws ArrayIndexOutOfBoundsException.
     */
    private void setMetadata(String[] m) {
        name = m[0]; type = m[1]; contextId = m[2]; source = m[3]; creator = m[4]; info = m[5];
        annotation = m[6]; image = m[7]; description = m[8]; category = m[9]; author = m[10]; language = m[11];
        genre = m[12]; artwork = m[13]; artist = m[14]; coverImage = m[15]; baseUrl = m[16]; pathPrefix = m[17];
        folderPath = m[18]; urlFile = m[19]; urlPrefix = m[20]; extras = m[21]; fileTypes = m[22];
        baseDirectory = m[23];
    }

    private static void putArray(JSONObject json, String key, String[] values) throws JSONException {
        if (values != null) {
            JSONArray array = new JSONArray();
            for (String value : values) {
                array.put(value == null ? JSONObject.NULL : value);
            }
            json.put(key, array);
        }
    }

    private static String[] getArray(JSONObject json, String key) {
        JSONArray array = json.optJSONArray(key);
        if (array == null) {
            return null;
        }
        String[] values = new String[array.length()];
        for (int i = 0; i < values.length; i++) {
            // isNull is checked first so a JSON null comes back as null rather than the text
            // "null".
            values[i] = array.isNull(i) ? null : array.optString(i);
        }
        return values;
    }

    /**
     * Builds a playlist. A soundboard sets path and className and adds its resource arrays by id
     * (or adds none, for the header-only playlist it hands its manager); a playlist manager gives
     * the id and title of the header-only playlist, copies its metadata and adds the arrays
     * themselves. Built on a manager's worker thread, it may be cancelled from the main thread.
     */
    public static class PlaylistExpander {
        private enum State { PENDING, RUNNING, DONE }

        public String id;
        public String title;
        /** The soundboard's key; it becomes the id and the asset folder of the playlist. */
        public String path;
        public String className;
        public LoadMode loadMode = LoadMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        public String name, source, creator, info, annotation, image, description, category, author, language,
                genre, artwork, artist, coverImage, baseUrl, pathPrefix, folderPath, urlFile, urlPrefix, extras,
                fileTypes, baseDirectory;
        public int trackLimit;
        public String[] files, titles, descriptions, trackTypes;

        /**
         * Volatile because build() writes it on a worker thread while the main thread reads the
         * isX methods.
         */
        private volatile State state = State.PENDING;
        /**
         * Set by cancel() from any thread and checked by build() before each track.
         */
        private volatile boolean cancelled;
        /**
         * Set only by expand(); build() turns these into items, whereas files, titles,
         * descriptions and trackTypes are copied to the playlist untouched.
         */
        private String[] trackFiles, trackTitles, trackDescriptions, trackTypeNames;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the tracks of four parallel arrays: file, title, description and type of each track. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Kept by reference; a second call replaces the arrays of the first instead of adding
            // to them.
            trackFiles = files;
            trackTitles = titles;
            trackDescriptions = descriptions;
            trackTypeNames = types;
            return this;
        }

        /** Adds the tracks of four parallel string-array resources. */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes,
                int typesRes) {
            Resources res = context.getResources();
            return expand(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /** Returns the playlist, or null when cancelled. */
        public Playlist build() {
            // A cancel before build() leaves the state PENDING, so isStarted() stays false.
            if (cancelled) {
                return null;
            }
            state = State.RUNNING;
            Playlist p = new Playlist();
            // E.g. a soundboard with path "Audio368102" and no id gets id and folder
            // "Audio368102"; a manager's id wins over any path.
            p.id = id != null ? id : path;
            p.folder = p.id;
            p.title = title;
            p.className = className;
            p.loadMode = loadMode;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            // type and contextId are always null here, as the builder has no such fields; the
            // other entries follow METADATA_KEYS.
            p.setMetadata(new String[] {name, null, null, source, creator, info, annotation, image, description,
                    category, author, language, genre, artwork, artist, coverImage, baseUrl, pathPrefix, folderPath,
                    urlFile, urlPrefix, extras, fileTypes, baseDirectory});
            p.trackLimit = trackLimit;
            p.files = files;
            p.titles = titles;
            p.descriptions = descriptions;
            p.trackTypes = trackTypes;
            // The file array sets the track count; at() yields null for a missing title,
            // description or type, e.g. 3 files with 2 titles give the third track a null title.
            int count = trackFiles != null ? trackFiles.length : 0;
            for (int i = 0; i < count; i++) {
                // A cancel during the loop returns null and leaves the state RUNNING, so isDone()
                // never turns true.
                if (cancelled) {
                    return null;
                }
                p.items.add(new AudioItem(AudioItem.Source.fromType(at(trackTypeNames, i)), trackFiles[i],
                        at(trackTitles, i), at(trackDescriptions, i)));
            }
            state = State.DONE;
            return p;
        }

        private static String at(String[] values, int i) {
            return values != null && i < values.length ? values[i] : null;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        /** Started at some time: running, done or cancelled while running. */
        public boolean isStarted() {
            return state != State.PENDING;
        }

        public boolean isDone() {
            return state == State.DONE;
        }
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file in the app's files directory. The main
     * thread cancels a running load or save by setting state to CANCELLED.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Written through moveTo except by the main thread's cancel, which sets CANCELLED
         * directly; moveTo then refuses every later change.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the file was last written, in ms. */
        public long lastModified;

        /**
         * Given by the constructor for save(), replaced by a successful load().
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A file that is no playlist leaves the loader FAILED; a cancelled load
         * returns normally with isCancelled() true.
         */
        public void load(Context context, String filename) throws IOException {
            // An already cancelled loader returns at once without touching the file.
            if (!moveTo(LoadState.LOADING)) {
                return;
            }
            File file = context.getFileStreamPath(filename);
            // A missing file throws FileNotFoundException to the caller, with the state left
            // LOADING.
            FileInputStream in = context.openFileInput(filename);
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int n;
                // Cancel is checked between 8 KB reads, so a cancelled load stops early.
                while ((n = in.read(buffer)) != -1 && state != LoadState.CANCELLED) {
                    text.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            lastModified = file.lastModified();
            try {
                // The bytes are decoded as UTF-8, the encoding save() writes.
                Playlist p = state == LoadState.CANCELLED ? null : fromJson(new JSONObject(text.toString("UTF-8")), this);
                // p is null only when fromJson saw a cancel; the state then stays CANCELLED.
                if (p != null) {
                    playlist = p;
                    moveTo(LoadState.DONE);
                }
            } catch (JSONException | IllegalArgumentException e) {
                Log.w(TAG, filename + " is no playlist", e);
                // Does nothing if a cancel came in meanwhile, so the state then reads CANCELLED
                // rather than FAILED.
                moveTo(LoadState.FAILED);
            }
        }

        /** Writes the playlist; a cancelled save leaves the file as it was. */
        public void save(Context context, String filename) throws IOException {
            if (!moveTo(LoadState.SAVING)) {
                return;
            }
            String text;
            try {
                // Requires a loader built with a playlist; toJson gets this loader so a cancel
                // stops serialization.
                JSONObject json = playlist.toJson(this);
                if (json == null) {
                    // Returning here, before openFileOutput, is what keeps the old file; the state
                    // stays CANCELLED.
                    return;
                }
                text = json.toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier file; from here on cancel isn't checked, so a late
            // cancel still writes the file but leaves the state CANCELLED.
            FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            lastModified = context.getFileStreamPath(filename).lastModified();
            moveTo(LoadState.DONE);
        }

        /** The playlist read by load(), or null if none was read. */
        public Playlist readPlaylist(Context context) {
            // Also returns the saved playlist after a successful save, since that too ends DONE.
            return state == LoadState.DONE ? playlist : null;
        }

        /** A cancelled state stays. */
        private synchronized boolean moveTo(LoadState next) {
            if (state == LoadState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        public boolean isRunning() {
            return isLoading() || isSaving();
        }
    }
}
