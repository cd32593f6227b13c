package com.dalrinor.topnokiaringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
    @Test
    public void listsTheTracksMarksTheCurrentOneAndPassesTapsAndLongPresses() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(activity);
        builder.path = "Audio368102/playlist_835152_495624_368102";
        Playlist playlist = builder.addTracks(activity, R.array.Audio368102_track_files, R.array.Audio368102_track_titles,
                R.array.Audio368102_track_descriptions, R.array.Audio368102_track_types).build();
        playlist.setCurrentIndex(1);

        final List<Integer> taps = new ArrayList<>();
        final List<String> menus = new ArrayList<>();
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new PlaylistAdapter(activity, taps::add, new PlaylistAdapter.ContextMenuListener() {
            @Override
            public void onCreateItemContextMenu(ContextMenu menu, int position) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                menus.add(position + " " + menu.size());
            }
        }, null, R.layout.audio_list_row_audio368102));
        activity.setContentView(recycler);
        layout(recycler);
        assertEquals(0, recycler.getChildCount());

        ((PlaylistAdapter) recycler.getAdapter()).setPlaylist(playlist);
        layout(recycler);
        assertEquals(3, recycler.getChildCount());
        assertEquals("Beep Tune 3", ((TextView) recycler.getChildAt(2).findViewById(android.R.id.text1)).getText().toString());
        assertFalse(recycler.getChildAt(0).isActivated());
        assertTrue(recycler.getChildAt(1).isActivated());

        recycler.getChildAt(2).performClick();
        assertEquals(2, (int) taps.get(0));
        assertTrue(recycler.getChildAt(0).performLongClick());
        assertEquals("0 1", menus.get(0));
    }

    private static void layout(View view) {
        view.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }
}
