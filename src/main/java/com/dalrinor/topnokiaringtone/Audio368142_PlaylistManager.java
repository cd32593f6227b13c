/*
 * Loads a playlist file, expands the current playlist from string-array resources, and saves it,
 * reporting each outcome as a local broadcast. LOAD, EXPAND and SAVE requests run one at a time on
 * the IntentService worker thread in onHandleIntent, while CANCEL is acted on at once in
 * onStartCommand on the main thread. Every step records a PlaylistStatus through setStatus, which
 * also writes it to private SharedPreferences so the static status helpers can read it from other
 * components. The loaded or expanded playlist is kept in the static currentPlaylist, so EXPAND and
 * SAVE work on whatever a previous LOAD, EXPAND or setCurrentPlaylist left there.
 */
package com.dalrinor.topnokiaringtone;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio368142_PlaylistManager extends IntentService {

    // Actions
    private static final String ACTION_LOAD = "com.dalrinor.topnokiaringtone.Audio368142.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.dalrinor.topnokiaringtone.Audio368142.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dalrinor.topnokiaringtone.Audio368142.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.dalrinor.topnokiaringtone.Audio368142.PlaylistManager.action.EXPAND";
    // Broadcast Actions
    private static final String ACTION_PLAYLIST_LOADED = "com.dalrinor.topnokiaringtone.Audio368142.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.dalrinor.topnokiaringtone.Audio368142.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.dalrinor.topnokiaringtone.Audio368142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.dalrinor.topnokiaringtone.Audio368142.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.dalrinor.topnokiaringtone.Audio368142.PlaylistManager.broadcast.ERROR";
    // Extras
    private static final String EXTRA_FILENAME = "com.dalrinor.topnokiaringtone.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalrinor.topnokiaringtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.dalrinor.topnokiaringtone.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalrinor.topnokiaringtone.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalrinor.topnokiaringtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalrinor.topnokiaringtone.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.dalrinor.topnokiaringtone.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.dalrinor.topnokiaringtone.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalrinor.topnokiaringtone.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread; it
     * starts as UNKNOWN in each new instance, while the copy in preferences keeps the last value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives a service instance, which ends once its queue is empty; a
     * LOAD and a later EXPAND or SAVE may run in different instances.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by CANCEL and never reset, so every later LOAD or EXPAND handled by the same
     * instance reports a cancellation.
     */
    private volatile boolean cancelled;
    /**
     * The current loader and expander are kept in fields so CANCEL and onDestroy can mark the
     * running job cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * The name is passed to IntentService, which uses it for the worker thread.
     */
    public Audio368142_PlaylistManager() {
        super("Audio368142_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, unlike the one-day default
     * used when the extra is missing.
     */
    static Intent buildLoadIntent(Context packageContext, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audio368142_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast goes through it, so only receivers
        // in this process see them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left running; otherwise a loader still loading or
        // saving is stopped by writing CANCELLED into its state.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if ((loader.isLoading()) || (loader.isSaving())) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here rather than in onHandleIntent, where CANCEL would wait in the queue
            // behind the job it is meant to stop; the flags set here are checked by the worker
            // once the current step returns.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    // Cancel if still running
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    // Cancel if still running
                    expander.cancel();
                }

                stopSelf();
            }
        }
        // The intent is still queued, CANCEL included; onHandleIntent matches no branch for CANCEL
        // and does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename never reaches the loader and is reported as
                // ERROR_LOADING.
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMs);
                    // Cancellation is checked before the result, so even a playlist that loaded
                    // fully is dropped and currentPlaylist is left unchanged.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on a successful, uncancelled load.
                            currentPlaylist = loadedPlaylist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToExpand = currentPlaylist;
                // EXPAND works on the playlist from an earlier LOAD or setCurrentPlaylist; with
                // none, it fails at once with ERROR_EXPANDING.
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlistToExpand.id;
                // The four extras are resource ids of string arrays that the expander reads side
                // by side, one entry per track.
                final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a non-empty name; a null name passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(saveFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                // A cancel that arrived before this point stops the expansion before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes the source id and title, and the lines below copy the
                        // rest of the metadata, so the expanded playlist keeps the source's
                        // description, artist, category and cover.
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] desc = resources.getStringArray(descsId);
                            String[] trackTypes = resources.getStringArray(trackTypesId);
                            // The volatile field is read once into a local, so every call below
                            // goes to the same expander.
                            Playlist.PlaylistExpander playlistExpander = expander;
                            playlistExpander.description = playlistToExpand.description;
                            playlistExpander.artist = playlistToExpand.artist;
                            playlistExpander.category = playlistToExpand.category;
                            playlistExpander.coverImage = playlistToExpand.coverImage;
                            expandedPlaylist = playlistExpander.expand(files, titles, desc, trackTypes).build();
                        }
                    }
                }

                // A cancel during expansion wins over a result that was built, and the result is
                // then discarded.
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, which becomes current below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing currentPlaylist makes a later SAVE write the expanded version.
                        currentPlaylist = expandedPlaylist;
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                    // Saving comes after the EXPANDED broadcast, so receivers get
                    // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR, and the status
                    // goes EXPANDED, SAVING, SAVED.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, saveFileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; with none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Checks its inputs, wraps the playlist in a new loader and writes it to fileName, then
     * broadcasts PLAYLIST_SAVED; an IOException becomes ERROR_SAVING with an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Stored in the field so onDestroy and CANCEL can reach the save in progress.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                Intent loadedIntent = new Intent();
                loadedIntent.setAction(ACTION_PLAYLIST_SAVED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(loadedIntent);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * Returns null on cancellation, failure, staleness, a missing file or an I/O error, with the
     * status set to match; a cancellation leaves the status at LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMs) {
        Playlist p = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            // The time is taken before the load, so the age is measured from when the request
            // began.
            long nowMs = System.currentTimeMillis();
            loader.load(this, filename);
            if ((loader.isCancelled()) || (loader.hasFailed())) {
                // cancelled or failed, data not read; a failed load is ERROR_LOADING
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // With maxAgeMs 86,400,000 and a file modified 90,000,000 ms earlier, age exceeds the
            // limit and the result is STALE; a modification time in the future gives a negative
            // age, which is also STALE.
            long age = nowMs - loader.lastModified;
            if ((maxAgeMs > 0) && ((age < 0) || (age > maxAgeMs))) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            p = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService gets the playlist before the caller broadcasts PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(p);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return p;
    }

    /**
     * commit() writes synchronously, so getStatus in another component sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first because broadcastError reads it to fill EXTRA_STATUS.
        status = newStatus;
        // This preferences name and the "STATUS" key must match getStatus.
        SharedPreferences sp = getSharedPreferences("com.dalrinor.topnokiaringtone.Audio368142.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("STATUS", newStatus.name());
                ed.commit();
            }
        }
    }

    /**
     * Static so other components can read the status without binding to the service; returns
     * UNKNOWN when no status has been stored yet. setStatus stores name(), which valueOf maps back
     * to the constant.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = c.getSharedPreferences("com.dalrinor.topnokiaringtone.Audio368142.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Every failure and cancellation uses the one ERROR action, and receivers tell them apart by
     * EXTRA_STATUS; the filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * The action and broadcast names begin with this string, but the extra keys do not.
     */
    public static String getActionPrefix() {
        return "com.dalrinor.topnokiaringtone.Audio368142.PlaylistManager.";
    }

    /**
     * Lets other code provide the playlist that EXPAND and SAVE use, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status, which stays in preferences after the service stops, so
     * a run that ended without a final setStatus still reads as LOADING, EXPANDING or SAVING.
     */
    static boolean isExpanding(ContextWrapper c) {
        return (getStatus(c) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
}
