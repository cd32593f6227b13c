/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Each job records its progress as a
 * PlaylistStatus, which setStatus keeps both in a field and in shared preferences so the static
 * checks can read it without a service instance. The static loadedPlaylist holds the current
 * playlist. A successful load or expand replaces it, and expand and save both read it, so a load
 * has to come before either of them. A cancel intent is caught in onStartCommand, which flags the
 * running loader or expander; each job checks those flags after its work returns.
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

public class Audio368125_PlaylistManager extends IntentService {

  /**
   * These fields hold the job in progress so that onStartCommand and onDestroy, which run on the
   * main thread, can cancel it. Being volatile makes the worker thread's assignment visible to
   * them.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  /**
   * Shared across instances and threads. It is set after a successful load or expand and by
   * setLoadedPlaylist, and read by expand, save and getCurrentPlaylist.
   */
  private static Playlist loadedPlaylist;

  private static final String PACKAGE_NAME = "com.dalrinor.topnokiaringtone";
  private static final String ACTION_PFX = PACKAGE_NAME + ".Audio368125.PlaylistManager";

  private static final String ACTION_LOAD =
    ACTION_PFX + ".action.LOAD";
  private static final String ACTION_SAVE =
    ACTION_PFX + ".action.SAVE";
  private static final String ACTION_EXPAND =
    ACTION_PFX + ".action.EXPAND";

  private static final String ACTION_PLAYLIST_NOT_LOADED =
    ACTION_PFX + ".broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_LOADED =
    ACTION_PFX + ".broadcast.PLAYLIST_LOADED";
  private static final String ACTION_PLAYLIST_SAVED =
    ACTION_PFX + ".broadcast.PLAYLIST_SAVED";
  private static final String ACTION_PLAYLIST_EXPANDED =
    ACTION_PFX + ".broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_PLAYLIST_ERROR =
    ACTION_PFX + ".broadcast.ERROR";

  private static final String ACTION_CANCEL =
    ACTION_PFX + ".action.CANCEL";

  //NOTE distinct from ACTION_PFX
  private static final String EXTRA_PFX =
    PACKAGE_NAME + ".PlaylistManager.extra";

  private static final String EXTRA_PARAM_FILENAME = EXTRA_PFX + ".FILENAME";
  private static final String EXTRA_PARAM_FILES_RES_ID = EXTRA_PFX + ".FILES_RES_ID";
  private static final String EXTRA_PARAM_TITLES_RES_ID = EXTRA_PFX + ".TITLES_RES_ID";
  private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = EXTRA_PFX + ".DESCRIPTIONS_RES_ID";
  private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = EXTRA_PFX + ".TRACK_TYPES_RES_ID";
  private static final String EXTRA_PARAM_MAX_AGE_MILLISECS = EXTRA_PFX + ".MAX_AGE_MILLISECS";
  private static final String EXTRA_PARAM_PLAYLIST_ID = EXTRA_PFX + ".PLAYLIST_ID";
  private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = EXTRA_PFX + ".SAVE_AFTER_EXPANDING";
  private static final String EXTRA_PARAM_STATUS = EXTRA_PFX + ".STATUS";

  /**
   * The status is stored in preferences so the static getStatus checks can see it without a
   * service instance.
   */
  private static final String PREFERENCES_NAME = ACTION_PFX;
  private static final String PREF_STATUS = "STATUS";

  private LocalBroadcastManager broadcaster;

  /**
   * Mirrors the last value passed to setStatus in this instance. broadcastError and the not-loaded
   * broadcast send its name, while the static checks read the preference copy instead.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Set by a cancel intent and never cleared within an instance, so every later load or expand
   * handled by the same instance ends as cancelled.
   */
  private volatile boolean cancelled;

  public Audio368125_PlaylistManager() {
    super("Audio368125_PlaylistManager");
  }

  /** Utilities to generate intents to be sent to the service. */

  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context,
      Audio368125_PlaylistManager.class);
    intent.putExtra(EXTRA_PARAM_FILENAME, filename);
    // A max age of 0 turns off the staleness check in loadPlaylist, so a load started by this
    // intent accepts a file of any age.
    intent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns the playlist only if the loader finishes without being cancelled or failing and the
   * file is young enough. Every other path returns null, with the reason left in the status.
   * AudioService is told before the method returns, so it already has the playlist when the loaded
   * broadcast goes out.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        // A cancel returns with the status left unchanged, normally still LOADING from
        // onHandleIntent; a failure is ERROR_LOADING.
        if (loader.isCancelled() || loader.hasFailed()) {
          if (loader.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return null;
        }

        long lastModified = loader.lastModified;
        // For example, with maxAgeMillis 1000, now 5000 and lastModified 3500, staleAge is 1500,
        // which exceeds 1000, so the result is STALE. A negative age, meaning a modification time
        // later than now, is also treated as STALE.
        long staleAge = now - lastModified;
        if (maxAgeMillis > 0 && (staleAge < 0 || staleAge > maxAgeMillis)) {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        Playlist loadedPlaylist = loader.readPlaylist(this);
        setStatus(PlaylistStatus.FRESH);

        AudioService.onPlaylistLoaded(loadedPlaylist);
        return loadedPlaylist;
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return null;
  }

  /**
   * Returns UNKNOWN if no status has been written yet. valueOf throws IllegalArgumentException if
   * the stored string matches no constant.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    final SharedPreferences prefs =
      context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

    if (prefs != null && prefs.contains(PREF_STATUS)) {
      status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  public static String getActionPrefix() {
    // The trailing dot lets callers match any action or broadcast of this service by prefix.
    return ACTION_PFX + ".";
  }

  static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }

  /**
   * A null playlist, or a null or empty filename, skips the save and falls through to ERROR_SAVING
   * and an error broadcast, as an IOException does. A successful save returns early after the
   * saved broadcast. The loader is wrapped around the playlist and kept in the field so a cancel
   * can reach it.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }

      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);

        /** broadcast playlist saved */
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);

        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void setStatus(PlaylistStatus status) {
    // The field is updated first so that broadcastError, which is often called right after, sends
    // the new value.
    this.status = status;

    final SharedPreferences prefs =
      getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_STATUS, status.name());
        // commit writes synchronously, so a getStatus call right after sees the new value.
        editor.commit();
      }
    }
  }

  /**
   * Carries the current status name so receivers can tell which job ended and why. The filename
   * and playlist id are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    /** broadcast error */
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(broadcastIntent);
  }

  static Playlist getCurrentPlaylist() {
    return loadedPlaylist;
  }

  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Like isExpanding, these read the preference copy, so they reflect the last status written by
   * any instance, including one left behind by a service that has since been destroyed.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save in progress keeps running when the service is destroyed. Other loader work is marked
    // cancelled, and a running or pending expander is cancelled.
    if (status != PlaylistStatus.SAVING && loader != null) {
      if (loader.isLoading() || loader.isSaving()) {
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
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
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is written before the filename is checked, so isLoadingOrExpanding reports true
        // as soon as the job starts.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
        // The default applies only when the extra is absent. createLoadIntent always sets it to 0.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 86400000L);

        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // Cancellation is checked before the result, so a cancel wins even if loadPlaylist
        // returned a playlist. The loader flag catches a cancel that arrived while the load was
        // running.
        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        else if (playlist != null) {
          if (playlist != null) {
            /** broadcast playlist loaded */
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before the broadcast so receivers that call getCurrentPlaylist get this playlist.
            loadedPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
          }
        }
        else {
          /** broadcast playlist not loaded */
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The status tells why nothing was loaded: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
          // if the loader was cancelled.
          broadcastIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
          broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
          broadcaster.sendBroadcast(broadcastIntent);
        }
      }

      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on the shared current playlist. Without an earlier load it ends at
        // ERROR_EXPANDING, and the error broadcast carries no id.
        final Playlist playlist = loadedPlaylist;
        if (playlist != null) {
          final String id = playlist.id;
          final int filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
          // The save runs only when the flag is set and the filename is not empty. A missing
          // filename still passes this test and is then rejected by savePlaylist with
          // ERROR_SAVING.
          final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);

          Playlist expandedPlaylist = null;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }

          else if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // Kept in the field before it runs so a cancel arriving during expand can stop it.
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
              if (expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);

                // The playlist's header fields are copied so the built playlist keeps them. Only
                // the track arrays come from the resources.
                expander.baseUrl = playlist.baseUrl;
                expander.pathPrefix = playlist.pathPrefix;
                expander.title = playlist.title;
                expander.description = playlist.description;

                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // A cancel during expansion takes precedence over any playlist that was built.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, id);
          }

          else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the expanded playlist before the broadcast and before the optional
            // save, so a failed save does not undo the expansion; it only adds ERROR_SAVING and an
            // error broadcast.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
              /** broadcast playlist expanded */
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              loadedPlaylist = expandedPlaylist;
              broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, expandedPlaylist.id);
              broadcaster.sendBroadcast(broadcastIntent);
            }

            if (save) {
              savePlaylist(expandedPlaylist, filename);
            }
          }

          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, id);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }

      else if (ACTION_SAVE.equals(action)) {
        // Saves whatever loadedPlaylist holds at this moment. If nothing has been loaded,
        // savePlaylist reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
        savePlaylist(loadedPlaylist, filename);
      }

      else if (ACTION_CANCEL.equals(action)) {
        // cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread as soon as an intent arrives, whereas onHandleIntent
    // processes queued intents one at a time on the worker. Handling cancel here lets it reach a
    // job already in progress. stopSelf then asks the service to stop, which leads to onDestroy.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    // The cancel intent is still passed to super, so it is queued as well, and onHandleIntent
    // ignores it when it comes up.
    return super.onStartCommand(intent, flags, startId);
  }
}
