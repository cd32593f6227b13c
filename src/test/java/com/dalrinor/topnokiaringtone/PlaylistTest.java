/*
 * Exercises the playlist model directly, without services. The tests cover building a playlist
 * from four parallel string arrays, the round trip of saving and reloading it as a file, and the
 * loader's failed and cancelled states. They also cover the expander's cancel, the expandability
 * check, current-index movement under each repeat mode, and the difference between id equality and
 * content equality. withArrays supplies a Resources whose getStringArray answers from a map, so
 * the tests can pass small integers as array ids.
 */
package com.dalrinor.topnokiaringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Parcel;
import com.dalrinor.topnokiaringtone.Playlist.AdvanceMode;
import com.dalrinor.topnokiaringtone.Playlist.RepeatMode;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** A context whose string arrays are the given ones, by id. */
    private Context withArrays(final Map<Integer, String[]> arrays) {
        Resources real = app.getResources();
        // Only getStringArray is overridden, and an id missing from the map gives null.
        final Resources res = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return arrays.get(id);
            }
        };
        // The wrapper hands out the map-backed resources, while every other call, such as file
        // access, goes to the application.
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return res;
            }
        };
    }

    private static Playlist playlist(String id, int size) {
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "http://127.0.0.1/" + i + ".mp3";
            types[i] = "url";
        }
        return new Playlist.PlaylistExpander(id, null).expand(files, files, new String[size], types).build();
    }

    @Test
    public void playlistBuiltFromResourceArraysComesBackEqualAfterSaveAndLoad() throws Exception {
        Map<Integer, String[]> arrays = new HashMap<>();
        arrays.put(1, new String[] {"a.mp3", "b.mp3", "http://127.0.0.1/c.mp3"});
        arrays.put(2, new String[] {"A", "B", "C"});
        arrays.put(3, new String[] {"first", "second", "third"});
        arrays.put(4, new String[] {"asset", "asset", "url"});
        Context context = withArrays(arrays);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        // Fields are set directly on the expander. addTracks reads arrays 1 to 4 as files, titles,
        // descriptions and types, and returns the expander to keep using.
        expander.path = "Audio368102/playlist_835152_495624_368102";
        expander = expander.addTracks(context, 1, 2, 3, 4);
        expander.repeatMode = RepeatMode.ALL_TRACKS;
        expander.className = "com.dalrinor.topnokiaringtone.Audio368102";
        expander.description = "carried over";
        Playlist built = expander.build();

        // Saving through a loader that wraps the built playlist, then loading with a fresh loader,
        // is the round trip the assertions check.
        new Playlist.PlaylistLoader(built).save(app, "Audio368102_playlist.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "Audio368102_playlist.json");
        Playlist loaded = loader.readPlaylist(app);

        assertTrue(loaded.equalsContent(built));
        assertEquals(app.getFileStreamPath("Audio368102_playlist.json").lastModified(), loader.lastModified);
        assertEquals(3, loaded.size());
        assertEquals("Audio368102/playlist_835152_495624_368102", loaded.folder);
        assertEquals("carried over", loaded.description);
        assertEquals(RepeatMode.ALL_TRACKS, loaded.repeatMode);
        // Items keep their track type: the asset entry reads back as an asset and the url entry as
        // cacheable.
        assertTrue(loaded.getItem(1).isAsset());
        assertEquals("second", loaded.getItem(1).description);
        assertTrue(loaded.getItem(2).isCacheable());
    }

    @Test
    public void loaderReportsMissingBrokenAndCancelledFiles() throws Exception {
        // A missing file is thrown as an exception, unlike the broken and cancelled cases below,
        // which are reported through the loader's state.
        assertThrows(FileNotFoundException.class, () -> new Playlist.PlaylistLoader().load(app, "none.json"));

        try (FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            // This is valid JSON of the wrong shape, because tracks is a number, so the loader
            // marks itself failed rather than throwing.
            out.write("{\"tracks\": 3}".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader broken = new Playlist.PlaylistLoader();
        broken.load(app, "broken.json");
        assertTrue(broken.hasFailed());
        assertFalse(broken.isCancelled());
        assertNull(broken.readPlaylist(app));

        new Playlist.PlaylistLoader(playlist("p", 2)).save(app, "p.json");
        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        // A loader set to CANCELLED before load reads nothing and reports cancelled, not failed.
        cancelled.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        cancelled.load(app, "p.json");
        assertTrue(cancelled.isCancelled());
        assertFalse(cancelled.hasFailed());
        assertNull(cancelled.readPlaylist(app));

        // A cancelled save leaves the earlier two-track file in place, so rereading it gives 2
        // tracks, not 5.
        Playlist.PlaylistLoader cancelledSave = new Playlist.PlaylistLoader(playlist("p", 5));
        cancelledSave.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        cancelledSave.save(app, "p.json");
        Playlist.PlaylistLoader reread = new Playlist.PlaylistLoader();
        reread.load(app, "p.json");
        assertEquals(2, reread.readPlaylist(app).size());
    }

    @Test
    public void cancelledExpanderBuildsNothing() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", "title");
        assertTrue(expander.isPending());
        expander.cancel();
        // Once cancelled, build gives null even though expand was handed a track.
        assertNull(expander.expand(new String[] {"a"}, null, null, new String[] {"url"}).build());
        assertTrue(expander.isCancelled());
    }

    @Test
    public void onlyBundledAssetsNeedNoExpanding() {
        Map<Integer, String[]> arrays = new HashMap<>();
        arrays.put(1, new String[] {"a.mp3", "b.mp3"});
        arrays.put(2, new String[] {"asset", "asset"});
        arrays.put(3, new String[] {"asset", "stream"});
        arrays.put(4, new String[] {"asset", "file"});
        Context context = withArrays(arrays);
        // Each call pairs files array 1 with a different type array. Types that are all asset (id
        // 2) need no expanding, while a stream or file entry (ids 3 and 4) does.
        assertFalse(Playlist.isExpandable(context, 2, 1));
        assertTrue(Playlist.isExpandable(context, 3, 1));
        assertTrue(Playlist.isExpandable(context, 4, 1));
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist p = playlist("p", 3);
        assertEquals(-1, p.getCurrentIndex());
        p.setCurrentIndex(2);
        // With repeat OFF at the last track, advancing in either mode gives null and leaves the
        // index at 2.
        assertNull(p.advance(AdvanceMode.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        assertNull(p.advance(AdvanceMode.AUTOMATIC));

        p.repeatMode = RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the current item only on an automatic advance; a manual advance still
        // stops at the end.
        assertSame(p.getItem(2), p.advance(AdvanceMode.AUTOMATIC));
        assertNull(p.advance(AdvanceMode.MANUAL));

        p.repeatMode = RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps around: advancing from index 2 gives item 0, and previous from 0 gives
        // item 2.
        assertSame(p.getItem(0), p.advance(AdvanceMode.MANUAL));
        assertSame(p.getItem(2), p.previous());
        p.repeatMode = RepeatMode.OFF;
        p.setCurrentIndex(0);
        // With repeat OFF, previous at index 0 stays on item 0 instead of giving null.
        assertSame(p.getItem(0), p.previous());

        // An out-of-range index, such as 3 in a three-track list, resets to -1, and getItem
        // answers null rather than throwing.
        p.setCurrentIndex(3);
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.getItem(3));
    }

    @Test
    public void logicalSameIsTheIdStrictSameIsTheContent() {
        Playlist a = playlist("Audio368111/p", 2);
        Playlist b = playlist("Audio368111/p", 3);
        // isSameAs compares only the id, so two-track and three-track playlists under one id count
        // as the same, while equalsContent also compares the tracks.
        assertTrue(a.isSameAs(b));
        assertFalse(a.equalsContent(b));
        assertTrue(a.equalsContent(playlist("Audio368111/p", 2)));
        assertFalse(a.isSameAs(null));
        assertFalse(a.isSameAs(playlist("Audio368125/p", 2)));

        AudioItem item = b.getItem(1);
        // indexOf finds another playlist's item by item or by url: index 1 exists in both
        // playlists, but b's third track has no match in a.
        assertEquals(1, a.indexOf(item));
        assertEquals(-1, a.indexOf(b.getItem(2)));
        assertEquals(1, a.indexOf(item.url));
        assertFalse(AudioItem.isSame(null, item));
        // Two empty items are not the same as each other, and an empty item is not found in the
        // playlist.
        assertFalse(AudioItem.empty().isSameAs(AudioItem.empty()));
        assertEquals(-1, a.indexOf(AudioItem.empty()));

        item.artist = "artist";
        // The Parcel round trip must keep both the item's identity and the artist that was set
        // after the playlist was built.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        AudioItem back = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(AudioItem.isSame(item, back));
        assertEquals("artist", back.artist);
    }
}
