/*
 * Plays playlists through AudioService and SoundboardService under Robolectric without real audio.
 * ShadowMediaPlayer reports every source as DURATION milliseconds long. Commands go in as intents
 * to onStartCommand, and the services' STATE_CHANGED, TRACK_CHANGED and ERROR local broadcasts are
 * recorded. The main looper's clock only moves through idle, so preparation, playback and
 * completion advance only as far as each test lets time run.
 */
package com.dalrinor.topnokiaringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.dalrinor.topnokiaringtone.Playlist.RepeatMode;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.dalrinor.topnokiaringtone.";
    /**
     * The action prefix of the playlist manager named by deferredPlay.
     */
    private static final String MANAGER = P + "Audio368102.PlaylistManager.";
    /**
     * The length of every track; the completion tests idle 20 ms past it.
     */
    private static final int DURATION = 5000;

    private final Context app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // The second argument is the shadow player's preparation delay in ms, so idle(20) takes a
        // newly started track past preparing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 10));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Builds size tracks of type url at loopback addresses. Their media info comes from the shadow
     * player's provider.
     */
    private static Playlist playlist(String id, int size) {
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "http://127.0.0.1/" + i + ".mp3";
            types[i] = "url";
        }
        return new Playlist.PlaylistExpander(id, null).expand(files, files, new String[size], types).build();
    }

    private static void idle(long ms) {
        // idleFor moves the main looper's clock forward, so timed work such as track completion
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The newest recorded broadcast with this action, or null when none has arrived.
     */
    private Intent last(String name) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if ((P + "broadcast." + name).equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    /**
     * Sends a single command intent that names a track index.
     */
    private static void send(AudioService service, String action, int index) {
        service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
    }

    /** The PLAY intent a soundboard wraps in a PendingIntent for the cache to send once downloaded. */
    private Intent deferredPlay(int index) {
        // The LOAD intent the service must start when the playlist it names isn't loaded.
        // setClassName gives it an explicit target.
        Intent load = new Intent(MANAGER + "action.LOAD").setClassName(app, P + "Audio368102_PlaylistManager");
        return new Intent(P + "audio.action.PLAY")
                .putExtra(P + "extra.TRACK_INDEX", index)
                .putExtra(P + "extra.PLAYLIST_ID", "Audio368102/p")
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", MANAGER)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
    }

    @Test
    public void soundboardServicePlaysTrackOneThenNextAndBroadcastsItsState() {
        SoundboardService service = Robolectric.buildService(SoundboardService.class).create().get();
        Playlist p = playlist("Audio368102/p", 3);
        service.setPlaylist(p);

        // Plays the middle track of 0 to 2.
        send(service, service.getPlayAction(), 1);
        idle(20);
        assertTrue(service.isPlaying());
        assertSame(p.getItem(1), service.getCurrentItem());
        assertEquals("PLAYING", last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
        // The foreground notification's title is the current item's title.
        assertEquals(p.getItem(1).title, shadowOf(service).getLastForegroundNotification().extras
                .getString("android.title"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification posts to a channel whose name is the app's channel string.
        assertEquals(app.getString(R.string.audio_manager_notification_channel),
                notifications.getNotificationChannel(shadowOf(service).getLastForegroundNotification()
                        .getChannelId()).getName());

        // NEXT moves from track 1 to track 2, and the playlist's current index follows.
        service.onStartCommand(new Intent(service.getNextAction()), 0, 2);
        idle(20);
        assertSame(p.getItem(2), service.getCurrentItem());
        assertEquals(2, p.getCurrentIndex());
        assertTrue(service.isPlaying());

        // STOP takes effect at once, without any idle: no item is current and the service leaves
        // the foreground.
        service.onStartCommand(new Intent(service.getStopAction()), 0, 3);
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        SoundboardService service = Robolectric.buildService(SoundboardService.class).create().get();
        Playlist p = playlist("Audio368102/p", 2);
        service.setPlaylist(p);
        // With ALL_TRACKS, the completion of the last track (1 of 2) wraps around to track 0.
        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        send(service, service.getPlayAction(), 1);
        idle(20);

        // One track length after start, track 1 ends.
        idle(DURATION + 20);
        assertSame(p.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());

        // ONE_TRACK replays track 0 when it ends.
        service.setRepeatMode(RepeatMode.ONE_TRACK);
        idle(DURATION + 20);
        assertSame(p.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());

        // With OFF, track 0 moves on to track 1, and the end of track 1, the last one, stops
        // playback.
        service.setRepeatMode(RepeatMode.OFF);
        idle(DURATION + 20);
        assertSame(p.getItem(1), service.getCurrentItem());
        idle(DURATION + 20);
        assertTrue(service.isStopped());
        assertEquals("STOPPED", last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
    }

    @Test
    public void pausedTrackResumesWherePaused() {
        SoundboardService service = Robolectric.buildService(SoundboardService.class).create().get();
        service.setPlaylist(playlist("Audio368102/p", 2));
        send(service, service.getPlayAction(), 0);
        // 2020 ms covers the 10 ms of preparation plus about two seconds of play.
        idle(2020);
        service.onStartCommand(new Intent(service.getPauseAction()), 0, 2);
        assertTrue(service.isPaused());
        int position = service.getPosition();
        assertTrue(position >= 2000);

        // PLAY of the paused track resumes it; the position is unchanged because no time passes
        // before the check.
        send(service, service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertEquals(position, service.getPosition());
    }

    @Test
    public void deferredPlayReloadsItsPlaylistAndPlaysTheTrackItNames() {
        // A plain AudioService with no playlist set.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.onStartCommand(deferredPlay(1), 0, 1);
        // The playlist isn't loaded, so the service sends the LOAD pending intent instead of
        // playing.
        assertEquals(MANAGER + "action.LOAD", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()
                .getAction());
        assertNull(service.getCurrentItem());

        // What the manager does once it has loaded the file.
        Playlist loaded = playlist("Audio368102/p", 3);
        // Registers the loaded playlist before sending the broadcast that names its id.
        AudioService.onPlaylistLoaded(loaded);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(MANAGER + "broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(P + "PlaylistManager.extra.PLAYLIST_ID", "Audio368102/p"));
        idle(20);
        assertSame(loaded, service.getPlaylist());
        assertSame(loaded.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void unplayableTracksAndUnloadablePlaylistsBroadcastErrors() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // The playlist holds a single asset track that doesn't exist.
        Playlist assets = new Playlist.PlaylistExpander("Audio368102/none", null)
                .expand(new String[] {"missing.mp3"}, new String[] {"Missing"}, null, new String[] {"asset"}).build();
        service.setPlaylist(assets);
        send(service, service.getPlayAction(), 0);
        idle(1);
        assertTrue(service.isStopped());
        // The error message names the unplayable item by its "Missing" label.
        assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("Missing"));

        broadcasts.clear();
        // Another deferred play, but this time the manager reports that the playlist could not be
        // loaded.
        service.onStartCommand(deferredPlay(0), 0, 2);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(MANAGER + "broadcast.PLAYLIST_NOT_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        idle(20);
        assertTrue(service.isStopped());
        assertFalse(service.hasCurrentTrack());
        assertEquals(app.getString(R.string.error_no_playlist), last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }
}
