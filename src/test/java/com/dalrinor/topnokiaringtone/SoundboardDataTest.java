/*
 * For each of the ten board numbers, looks up the board's title, description, file and type arrays
 * by resource name and builds a Playlist from them under the board's asset folder. It then checks
 * that the playlist is not expandable and holds exactly three asset tracks. Each track needs a
 * non-empty title and description and an asset file larger than 1000 bytes.
 */
package com.dalrinor.topnokiaringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.io.InputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SoundboardDataTest {
    @Test
    public void eachSoundboardBundlesItsThreeTracksInItsPlaylistFolder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        for (String n : new String[] {"368080", "368094", "368102", "368111", "368118", "368125", "368131", "368136", "368138", "368142"}) {
            int files = array(context, n, "files"), types = array(context, n, "types");
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
            builder.path = "Audio" + n + "/playlist_835152_495624_" + n;
            Playlist playlist = builder.addTracks(context, files, array(context, n, "titles"),
                    array(context, n, "descriptions"), types).build();
            assertFalse(n, Playlist.isExpandable(context, types, files));
            assertEquals(n, 3, playlist.size());
            for (int i = 0; i < 3; i++) {
                AudioItem item = playlist.getItem(i);
                assertTrue(n, item.isAsset() && item.title.length() > 0 && item.description.length() > 0);
                try (InputStream in = context.getAssets().open(playlist.folder + "/" + item.url)) {
                    assertTrue(n, in.available() > 1000);
                }
            }
        }
    }

    private static int array(Context context, String n, String kind) {
        // Builds a name such as Audio368080_track_titles and resolves it as an array resource;
        // getIdentifier gives 0 when no such array exists.
        return context.getResources().getIdentifier("Audio" + n + "_track_" + kind, "array", context.getPackageName());
    }
}
