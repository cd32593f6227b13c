/*
 * Plays the tracks of a Playlist, one MediaPlayer per track, taking commands either as start
 * intents routed by onStartCommand or as direct calls from bound clients. Every move of the
 * STOPPED, PREPARING, PLAYING, PAUSED cycle goes through setState, which starts or drops the
 * foreground notification, starts or stops the once-a-second position ticks and broadcasts
 * STATE_CHANGED. A PLAY for a playlist other than the current one is deferred: the service fires
 * the manager's load PendingIntent, waits for its local broadcast and takes the playlist from a
 * static map that managers fill from their own threads. All broadcasts are local and carry
 * CATEGORY_DEFAULT.
 */
package com.dalrinor.topnokiaringtone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays a Playlist with a MediaPlayer: an asset track through the asset folder + "/" + url, any
 * other track through its url. Commands arrive as intents whose actions the getters name; what it
 * does is told by local broadcasts. While a track plays it stays in the foreground with a
 * notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * PREPARING counts as playing for isPlaying and keeps the service in the foreground, so the
     * gap between prepareAsync and onPrepared is covered.
     */
    public enum PlaybackState { STOPPED, PREPARING, PLAYING, PAUSED }

    private static final String PREFIX = "com.dalrinor.topnokiaringtone.";
    public static final String STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String ERROR = PREFIX + "broadcast.ERROR";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    /** The extra a playlist manager names the playlist with in its broadcasts. */
    static final String EXTRA_MANAGER_PLAYLIST_ID = PREFIX + "PlaylistManager.extra.PLAYLIST_ID";

    private static final String CHANNEL_ID = "audio_player";
    /**
     * The same id is used on every startForeground, so a new notification replaces the shown one
     * instead of adding a second.
     */
    private static final int NOTIFICATION_ID = 3681;
    private static final int POSITION_INTERVAL_MS = 1000;

    /** The playlists the playlist managers last loaded, by id. */
    private static final Map<String, Playlist> loadedPlaylists = Collections.synchronizedMap(new HashMap<String, Playlist>());

    /** Set by the soundboards to the player type 1 of their intents. */
    public int playerType;

    private Playlist playlist;
    /**
     * The mode used while no playlist is set; setPlaylist copies the playlist's mode in.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Read only by setPlaylist.
     */
    private boolean autoPlay;
    /**
     * Null whenever released; play always builds a fresh player for a new track.
     */
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.STOPPED;
    /**
     * Kept by reset and cleared by stop, which is what tells hasCurrentTrack apart from isStopped.
     */
    private AudioItem currentItem;
    private LocalBroadcastManager broadcastManager;
    /**
     * Main-looper handler, so position ticks run on the main thread with the player callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Non-null only while a deferred PLAY waits for its playlist; at most one such wait exists.
     */
    private BroadcastReceiver playlistReceiver;

    /**
     * Reschedules itself only while PLAYING; setState removes pending ticks before restarting it,
     * so there is never more than one chain. Starting play at 0 ms gives broadcasts at about 0,
     * 1000 and 2000 ms.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.PLAYING) {
                broadcast(new Intent(POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    /** Called by a playlist manager on its worker thread once a playlist is loaded. */
    public static void onPlaylistLoaded(Playlist playlist) {
        // A null playlist is ignored; a playlist with an id already present replaces the earlier
        // entry.
        if (playlist != null) {
            loadedPlaylists.put(playlist.id, playlist);
        }
    }

    /**
     * Called by a playlist manager with the playlist it has just expanded: it replaces the loaded
     * copy of that playlist.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    /** The start of the action names; a subclass gives its own. */
    protected String getActionPrefix() {
        // With this prefix the play action is "com.dalrinor.topnokiaringtone.audio.action.PLAY";
        // overriding it changes all five actions at once.
        return PREFIX + "audio.";
    }

    public String getPlayAction() {
        return getActionPrefix() + "action.PLAY";
    }

    public String getPauseAction() {
        return getActionPrefix() + "action.PAUSE";
    }

    public String getStopAction() {
        return getActionPrefix() + "action.STOP";
    }

    public String getPreviousAction() {
        return getActionPrefix() + "action.PREVIOUS";
    }

    public String getNextAction() {
        return getActionPrefix() + "action.NEXT";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Channels exist only from Android O, where a notification without one is not shown;
        // IMPORTANCE_LOW keeps it silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Guards against a null intent, which then matches no action.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // Without an explicit index the playlist's current one is used, or -1 when there is
            // none, which play turns into the first track.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // Only an id that differs from the current playlist's takes the deferred path; a
            // matching id or no id plays from the current playlist at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                playWhenLoaded(playlistId, index, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX),
                        intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            previous();
        } else if (getNextAction().equals(action)) {
            next();
        }
        // START_NOT_STICKY: after being killed the service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregisters a waiting load receiver so it cannot outlive the service, then releases the
        // player and stops the ticks.
        cancelPlaylistLoad();
        releaseMediaPlayer();
        handler.removeCallbacks(positionUpdater);
        super.onDestroy();
    }

    /**
     * The deferred PLAY: asks the playlist manager whose action prefix is given to load the
     * playlist through its load intent, and plays the track once the manager reports it loaded.
     */
    private void playWhenLoaded(final String playlistId, final int index, String managerPrefix,
            PendingIntent loadIntent) {
        // A newer deferred PLAY replaces an older one, so only the latest request plays.
        cancelPlaylistLoad();
        if (managerPrefix == null || loadIntent == null) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        // The manager's actions are its prefix plus a suffix, e.g. prefix "p." gives
        // "p.broadcast.PLAYLIST_LOADED".
        final String loaded = managerPrefix + "broadcast.PLAYLIST_LOADED";
        playlistReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Playlist p = loadedPlaylists.get(playlistId);
                if (loaded.equals(intent.getAction())) {
                    // A loaded broadcast for another playlist, or one whose playlist is not yet in
                    // the map, is ignored and the wait goes on.
                    if (!playlistId.equals(intent.getStringExtra(EXTRA_MANAGER_PLAYLIST_ID)) || p == null) {
                        return;
                    }
                    cancelPlaylistLoad();
                    setPlaylist(p);
                    play(index);
                } else {
                    // PLAYLIST_NOT_LOADED or ERROR from the manager ends the wait whatever
                    // playlist it names, since their id is not checked.
                    cancelPlaylistLoad();
                    sendError(getString(R.string.error_no_playlist));
                }
            }
        };
        IntentFilter filter = new IntentFilter(loaded);
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        // Lets the manager's broadcasts that carry CATEGORY_DEFAULT match; one with no categories
        // matches either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the intent is sent, so a reply that comes quickly is not missed.
        broadcastManager.registerReceiver(playlistReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A PendingIntent that can no longer be sent ends the wait at once with the same
            // error.
            cancelPlaylistLoad();
            sendError(getString(R.string.error_no_playlist));
        }
    }

    private void cancelPlaylistLoad() {
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
    }

    /** Plays the track at index (the first for -1); the paused current track resumes. */
    public void play(int index) {
        if (index == -1) {
            index = 0;
        }
        // An invalid index or no playlist reports an error and leaves state and the current track
        // unchanged.
        if (playlist == null || !playlist.isValidIndex(index)) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        AudioItem item = playlist.getItem(index);
        // The current index is set before the resume check, so the playlist points at this track
        // in both branches.
        playlist.setCurrentIndex(index);
        // Resumes only when paused on an item equal under isSameAs; any other case, including
        // PAUSED on a different track, releases the player and starts over.
        if (state == PlaybackState.PAUSED && item.isSameAs(currentItem)) {
            player.start();
            setState(PlaybackState.PLAYING);
            return;
        }
        releaseMediaPlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Both broadcasts go out before preparing, so listeners can show the new title while it
        // loads.
        broadcast(new Intent(TRACK_CHANGED));
        broadcast(new Intent(NOW_PLAYING_TEXT_CHANGED));
        try {
            if (item.isAsset()) {
                // Without a folder the url is the asset path; folder "nokia" and url "a.mp3" give
                // "nokia/a.mp3".
                String path = TextUtils.isEmpty(playlist.folder) ? item.url : playlist.folder + "/" + item.url;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The player keeps its own reference to the data, so the descriptor is closed
                    // as soon as setDataSource returns.
                    fd.close();
                }
            } else {
                player.setDataSource(item.url);
            }
            // PREPARING is set before prepareAsync so the service is already in the foreground;
            // onPrepared moves it to PLAYING.
            setState(PlaybackState.PREPARING);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(e.getMessage());
        }
    }

    public void pause() {
        // Ignored while PREPARING, PAUSED or STOPPED.
        if (state == PlaybackState.PLAYING) {
            player.pause();
            setState(PlaybackState.PAUSED);
        }
    }

    /** Ends playback; no track is current in the service afterwards. */
    public void stop() {
        releaseMediaPlayer();
        currentItem = null;
        setState(PlaybackState.STOPPED);
        broadcast(new Intent(NOW_PLAYING_TEXT_CHANGED));
        // stopSelf ends the started state only; bound clients keep the service alive.
        stopSelf();
    }

    /** Stops the current track, which stays current. */
    public void reset() {
        releaseMediaPlayer();
        // Because currentItem stays while state becomes STOPPED, a later play of the same track
        // starts it from the beginning instead of resuming.
        setState(PlaybackState.STOPPED);
    }

    private void releaseMediaPlayer() {
        // Ticks are stopped first so none reads the position of a released player.
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Goes to the previous track, playing it unless playback is stopped. */
    public void previous() {
        if (playlist != null && playlist.previous() != null) {
            changeTrack();
        }
    }

    /** Goes to the next track, playing it unless playback is stopped. */
    public void next() {
        if (playlist != null && playlist.advance(Playlist.AdvanceMode.MANUAL) != null) {
            changeTrack();
        }
    }

    private void changeTrack() {
        // When stopped the index has moved but nothing plays; repeating the same state only
        // rebroadcasts it.
        if (state == PlaybackState.STOPPED) {
            // The soundboards redraw their list on a state change.
            setState(state);
        } else {
            // From PLAYING or PAUSED the new current track is played; a PAUSED player whose new
            // current item is the same item resumes instead.
            play(playlist.getCurrentIndex());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Only the current player's callback counts, so a release in the meantime cannot start a
        // stale player.
        if (mp == player) {
            mp.start();
            setState(PlaybackState.PLAYING);
        }
    }

    /** Under the repeat mode: the same track again, the next one, the first after the last, or stop. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // A null result from the automatic advance means no track follows, and stop then also ends
        // the started service.
        if (playlist != null && playlist.advance(Playlist.AdvanceMode.AUTOMATIC) != null) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail(null);
        }
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    private void fail(String detail) {
        // Read before stop, which clears currentItem.
        AudioItem item = currentItem;
        stop();
        // The name is the title, else the url, else empty with no track; title null and url
        // "a.mp3" with detail "x" give the error_playing_track text for "a.mp3" followed by ": x".
        String name = item == null ? "" : !TextUtils.isEmpty(item.title) ? item.title : item.url;
        sendError(getString(R.string.error_playing_track, name) + (detail != null ? ": " + detail : ""));
    }

    private void sendError(String message) {
        broadcast(new Intent(ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (state == PlaybackState.PLAYING || state == PlaybackState.PREPARING) {
            // Called on each move to PLAYING or PREPARING, so the notification is rebuilt with the
            // current title.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            // true removes the notification as the service leaves the foreground.
            stopForeground(true);
        }
        handler.removeCallbacks(positionUpdater);
        if (state == PlaybackState.PLAYING) {
            // Runs once now for an immediate position broadcast, then reschedules itself.
            positionUpdater.run();
        }
        // The state travels as its enum name, which receivers turn back with valueOf.
        broadcast(new Intent(STATE_CHANGED).putExtra(EXTRA_STATE, state.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getNowPlayingText())
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false);
        if (playlist != null && playlist.className != null) {
            Intent open = new Intent().setClassName(this, playlist.className).putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // target each time a notification is built.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so receivers' filters must list it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** A soundboard hands its playlist over; with auto-play set its current track starts. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            repeatMode = playlist.repeatMode;
            // Auto-play starts the playlist's current track only if its index is valid; otherwise
            // the playlist is just stored.
            if (autoPlay && playlist.isValidIndex(playlist.getCurrentIndex())) {
                play(playlist.getCurrentIndex());
            }
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The playlist's own mode wins; the field is only the fallback without a playlist.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            // Kept in both places so the mode survives the playlist being replaced or cleared.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Playback position in ms, or -1 without a started track. */
    public int getPosition() {
        // Returns -1 while PREPARING or STOPPED, when the player has no position to give.
        return player != null && (state == PlaybackState.PLAYING || state == PlaybackState.PAUSED)
                ? player.getCurrentPosition() : -1;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.PLAYING || state == PlaybackState.PREPARING;
    }

    public boolean isPaused() {
        return state == PlaybackState.PAUSED;
    }

    /** Neither playing nor paused: a new track may start. */
    public boolean isStopped() {
        return state == PlaybackState.STOPPED;
    }

    /** Playing a track that is no bundled asset. */
    public boolean isStreaming() {
        // Any non-asset source counts, so a local FILE track is streaming too.
        return isPlaying() && currentItem != null && !currentItem.isAsset();
    }

    /** Has a current track. */
    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title (or url), or the no_track text. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return !TextUtils.isEmpty(currentItem.title) ? currentItem.title : currentItem.url;
    }
}
