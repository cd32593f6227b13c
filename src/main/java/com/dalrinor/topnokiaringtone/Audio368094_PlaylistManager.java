/*
 * Background worker that runs LOAD, EXPAND and SAVE intents in order on one worker thread, while
 * CANCEL is handled on the main thread in onStartCommand. LOAD reads a stored playlist through a
 * PlaylistLoader and checks its age. EXPAND builds a full playlist from the current one's id and
 * title plus four string-array resources, optionally saving it. SAVE writes the current playlist.
 * Each step writes a PlaylistStatus to a field and to SharedPreferences, and each job ends with a
 * local broadcast carrying the filename or playlist id.
 */
package com.dalrinor.topnokiaringtone;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dalrinor.topnokiaringtone.Playlist.PlaylistExpander;
import com.dalrinor.topnokiaringtone.Playlist.PlaylistLoader;
import com.dalrinor.topnokiaringtone.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves the playlist of Audio368094, one intent at a time on the worker
 * thread. The status is kept in SharedPreferences so the soundboard can read it with getStatus().
 */
public class Audio368094_PlaylistManager extends IntentService {
    /**
     * Shared by the action and broadcast names, and trimmed to form the preferences file name.
     */
    private static final String PREFIX = "com.dalrinor.topnokiaringtone.Audio368094.PlaylistManager.";

    /**
     * Intent actions this service accepts; CANCEL is acted on before the intent is queued.
     */
    public static final String LOAD_ACTION = PREFIX + "action.LOAD";
    public static final String SAVE_ACTION = PREFIX + "action.SAVE";
    public static final String EXPAND_ACTION = PREFIX + "action.EXPAND";
    public static final String CANCEL_ACTION = PREFIX + "action.CANCEL";

    /**
     * Local broadcasts sent when a job ends; all carry CATEGORY_DEFAULT.
     */
    public static final String PLAYLIST_LOADED_ACTION = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_ACTION = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_SAVED_ACTION = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED_ACTION = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ERROR_ACTION = PREFIX + "broadcast.ERROR";

    /**
     * Extras use their own prefix, which is separate from PREFIX.
     */
    private static final String EXTRA = "com.dalrinor.topnokiaringtone.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA + "STATUS";

    /** The prefix without its trailing dot. */
    private static final String PREFERENCES_NAME = PREFIX.substring(0, PREFIX.length() - 1);
    /**
     * The only key in the preferences file; its value is a PlaylistStatus name.
     */
    private static final String STATUS_KEY = "STATUS";

    /** SAVE and EXPAND work on this playlist; LOAD and EXPAND replace it. */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the stored status, so broadcasts can read it without a preferences lookup.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the worker thread and read on the main thread in onStartCommand and onDestroy,
     * hence volatile. A save also replaces it.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /** Set by CANCEL on the main thread; stays set for the rest of this instance. */
    private volatile boolean cancelled;
    /**
     * Set in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio368094_PlaylistManager() {
        // The name given to the IntentService worker thread.
        super("Audio368094_PlaylistManager");
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /** A LOAD intent with a max age of 0, which accepts a file of any age. */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, context, Audio368094_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /** UNKNOWN until a status was stored. */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // The value is only ever written by setStatus with a constant's name(), so valueOf can map
        // it back.
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        return PlaylistStatus.valueOf(pref.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts stay inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On the main thread, so it reaches a job running on the worker; the queued CANCEL does
        // nothing.
        if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
            // Checked by onHandleIntent after a load or expansion returns, so a running job's
            // result is thrown away.
            cancelled = true;
            if (loader != null) {
                // Marks the running load as cancelled directly through its state field.
                loader.state = LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop; onDestroy then runs once the queue is done.
            stopSelf();
        }
        // The CANCEL intent is still queued, but onHandleIntent has no branch for it, so it is
        // dropped there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save is left to finish; a load or expansion is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent comes when the service is restarted with no pending work.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (LOAD_ACTION.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, files older than 86,400,000 ms (24 hours) are rejected.
            // createLoadIntent always passes 0 instead.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Sets FRESH, STALE, NOT_FOUND or ERROR_LOADING, or leaves LOADING when cancelled.
            Playlist playlist = loadPlaylist(filename, maxAge);
            // A CANCEL during the load sets cancelled, and onDestroy may mark the loader. Either
            // way the result is discarded and CANCELLED_LOADING replaces whatever status
            // loadPlaylist set.
            if (cancelled || (loader != null && loader.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist == null) {
                // The status tells why: STALE, NOT_FOUND or ERROR_LOADING.
                Intent broadcast = new Intent(PLAYLIST_NOT_LOADED_ACTION);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            } else {
                // Replaced only on success, so a failed load keeps the previous playlist for SAVE
                // and EXPAND.
                currentPlaylist = playlist;
                Intent broadcast = new Intent(PLAYLIST_LOADED_ACTION);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcast);
            }
        } else if (EXPAND_ACTION.equals(action)) {
            // Set before the null check, so callers see EXPANDING even when the job ends at once.
            setStatus(PlaylistStatus.EXPANDING);
            // The current playlist serves only as a header: its id and title name the expanded
            // result.
            Playlist header = currentPlaylist;
            if (header == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off whatever the extra says.
            boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist playlist = null;
            if (!cancelled) {
                Resources res = getResources();
                expander = new PlaylistExpander(header.id, header.title);
                // Each extra is a string-array resource id. The four arrays go in order: files,
                // titles, descriptions, track types.
                playlist = expander.expand(res.getStringArray(intent.getIntExtra(EXTRA_FILES_RES_ID, 0)),
                        res.getStringArray(intent.getIntExtra(EXTRA_TITLES_RES_ID, 0)),
                        res.getStringArray(intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0)),
                        res.getStringArray(intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0))).build();
            }
            if (cancelled || expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, header.id);
            } else if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, header.id);
            } else {
                // Set before AudioService is told and the broadcast is sent, so listeners that
                // read getStatus see EXPANDED.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                currentPlaylist = playlist;
                Intent broadcast = new Intent(PLAYLIST_EXPANDED_ACTION);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcast);
                // Runs after the broadcast, so the status then moves on to SAVING and then SAVED
                // or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            }
        } else if (SAVE_ACTION.equals(action)) {
            // Set here as well as in savePlaylist, so a missing playlist or filename shows SAVING
            // before ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist the last successful LOAD or EXPAND left, or one set through
            // setCurrentPlaylist.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
    }

    /**
     * Returns null when the load is cancelled, failed, stale, not found or hit an I/O error; a
     * cancelled load leaves the status as it was, a failed one is ERROR_LOADING. The age counts from the start of the
     * load; a file dated in the future is stale, and a max age of 0 or less accepts any age.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new PlaylistLoader();
        try {
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load returns without changing the status; the caller sets
            // CANCELLED_LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            long age = now - loader.lastModified;
            // Example: with maxAge 86,400,000, a file modified 90,000,000 ms before now gives age
            // 90,000,000, which is over maxAge, so it is STALE. A lastModified later than now
            // gives a negative age and is also STALE.
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            Playlist playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before the caller stores the playlist in currentPlaylist.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader means onDestroy, seeing SAVING, leaves this save running.
            loader = new PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent(PLAYLIST_SAVED_ACTION);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on bad arguments or after an IOException; the success path returns above.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /** commit() writes at once, so getStatus() sees the new status when this returns. */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first, so a broadcast built right after this call carries the new
        // status.
        status = newStatus;
        getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).edit().putString(STATUS_KEY, newStatus.name()).commit();
    }

    /** Carries the current status; filename and id only when not null. */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent(ERROR_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
