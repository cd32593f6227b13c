/*
 * Loads, expands and saves a playlist on the worker thread of an IntentService, and reports each
 * outcome through local broadcasts. Every step writes its progress into the status field and also
 * into SharedPreferences, so the static helpers can read the last status from any context. A
 * successful load becomes the static currentPlaylist. EXPAND builds a new playlist from it plus
 * string-array resources named in the intent, and can save the result straight away. A CANCEL
 * intent is caught in onStartCommand on the main thread, where it sets the shared cancelled flag
 * and cancels the running loader or expander.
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

public class Audio368138_PlaylistManager extends IntentService {
	public static final String		ACTION_LOAD                              = "com.dalrinor.topnokiaringtone.Audio368138.PlaylistManager.action.LOAD";
	public static final String		ACTION_EXPAND                            = "com.dalrinor.topnokiaringtone.Audio368138.PlaylistManager.action.EXPAND";
	public static final String		ACTION_SAVE                              = "com.dalrinor.topnokiaringtone.Audio368138.PlaylistManager.action.SAVE";
	public static final String		ACTION_CANCEL                            = "com.dalrinor.topnokiaringtone.Audio368138.PlaylistManager.action.CANCEL";

	public static final String		BROADCAST_PLAYLIST_LOADED                = "com.dalrinor.topnokiaringtone.Audio368138.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String		BROADCAST_PLAYLIST_NOT_LOADED            = "com.dalrinor.topnokiaringtone.Audio368138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String		BROADCAST_PLAYLIST_EXPANDED              = "com.dalrinor.topnokiaringtone.Audio368138.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String		BROADCAST_PLAYLIST_SAVED                 = "com.dalrinor.topnokiaringtone.Audio368138.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String		BROADCAST_ERROR                          = "com.dalrinor.topnokiaringtone.Audio368138.PlaylistManager.broadcast.ERROR";

	public static final String		EXTRA_FILENAME                           = "com.dalrinor.topnokiaringtone.PlaylistManager.extra.FILENAME";
	public static final String		EXTRA_PLAYLIST_ID                        = "com.dalrinor.topnokiaringtone.PlaylistManager.extra.PLAYLIST_ID";
	public static final String		EXTRA_STATUS                             = "com.dalrinor.topnokiaringtone.PlaylistManager.extra.STATUS";

	public static final String		EXTRA_FILES_RES_ID                       = "com.dalrinor.topnokiaringtone.PlaylistManager.extra.FILES_RES_ID";
	public static final String		EXTRA_TITLES_RES_ID                      = "com.dalrinor.topnokiaringtone.PlaylistManager.extra.TITLES_RES_ID";
	public static final String		EXTRA_DESCRIPTIONS_RES_ID                = "com.dalrinor.topnokiaringtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String		EXTRA_TRACK_TYPES_RES_ID                 = "com.dalrinor.topnokiaringtone.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String		EXTRA_SAVE_AFTER_EXPANDING               = "com.dalrinor.topnokiaringtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String		EXTRA_MAX_AGE_MILLISECS                  = "com.dalrinor.topnokiaringtone.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000. It is the max age onHandleIntent uses when a
	 * LOAD intent carries no EXTRA_MAX_AGE_MILLISECS extra.
	 */
	public static final long		ONE_DAY_MILLISECS                        = 86400000L;

	/**
	 * The EXTRA_ keys do not share this prefix, so getActionPrefix matches only the ACTION_ and
	 * BROADCAST_ names.
	 */
	public static final String		PREFS_NAME                               = "com.dalrinor.topnokiaringtone.Audio368138.PlaylistManager";

	public static final String		PREF_STATUS                              = "STATUS";

	/**
	 * These fields are volatile because onStartCommand and onDestroy read and change them on the
	 * main thread while onHandleIntent runs on the worker thread. Each load or save replaces the
	 * loader, so a cancel reaches only the latest one.
	 */
	private volatile Playlist.PlaylistLoader	playlistLoader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Nothing resets this flag. Once a CANCEL arrives, any LOAD or EXPAND this instance handles
	 * afterwards is reported as cancelled.
	 */
	private volatile boolean		cancelled;
	private volatile PlaylistStatus	status                                   = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager	broadcastManager;
	/**
	 * It is static, so it outlives a single service instance and is shared with setCurrentPlaylist
	 * and getCurrentPlaylist callers.
	 */
	private static Playlist			currentPlaylist;

	public Audio368138_PlaylistManager() {
		super("Audio368138_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio368138_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);

		// A max age of zero disables the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns null on every failure; the reason is left in the status, except for a cancel below,
	 * which leaves it at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			try {
				// The time is taken before the load starts, so age is measured from the start of
				// the request, not from when the read finishes.
				long time = System.currentTimeMillis();

				playlistLoader.load(this, filename);

				// A cancelled loader returns here with no playlist, and onHandleIntent then reports
				// the load as cancelled; a failed one as ERROR_LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				// For example, with the one-day default and a file modified 90,000,000 ms before
				// the load began, age is 90,000,000. That is more than 86,400,000, so the status
				// becomes STALE, nothing is read, and null is returned.
				long age = time - playlistLoader.lastModified;

				// A positive max age rejects playlists that are too old or dated in the future
				if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
					playlist = playlistLoader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// AudioService hears of the playlist here, before onHandleIntent sends
					// BROADCAST_PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// The status is read from preferences, not from a running instance. It therefore still
		// gives the last value written by setStatus after the service has stopped.
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// valueOf needs an exact enum name. Only setStatus writes this key, and it always
			// stores name().
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		} else {
			status = PlaylistStatus.UNKNOWN;
		}

		return status;
	}

	/**
	 * The start of the action and broadcast names: PREFS_NAME with a trailing dot.
	 */
	public static String getActionPrefix() {
		return PREFS_NAME + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio368138_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlistToSave, String filename) {
		boolean error = false;

		// A null or empty playlist or filename goes straight to ERROR_SAVING. broadcastError then
		// omits a null filename.
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			error = true;
		} else {
			setStatus(PlaylistStatus.SAVING);

			// The loader is built around the playlist to save. While status is SAVING, onDestroy
			// leaves it alone.
			playlistLoader = new Playlist.PlaylistLoader(playlistToSave);

			if (playlistLoader == null) {
				return;
			} else {
				try {
					playlistLoader.save(this, filename);

					// SAVED is stored before the broadcast, so a receiver that calls getStatus
					// already sees it.
					setStatus(PlaylistStatus.SAVED);

					Intent msgIntent = new Intent();
					msgIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
					msgIntent.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(msgIntent);
				} catch (IOException e) {
					e.printStackTrace();

					error = true;
				}
			}
		}

		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(PREF_STATUS, playlistStatus.name());
				// commit is synchronous, so the status is on disk before the caller sends its
				// broadcast.
				editor.commit();
			}
		}
	}

	/**
	 * The status extra carries whatever setStatus stored last, so each caller sets the failure
	 * status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent msgIntent = new Intent();
		msgIntent.setAction(BROADCAST_ERROR);
		msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
		msgIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			msgIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(msgIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus pStatus = getStatus(contextWrapper);

		// Both this check and isSavingOrExpanding go through getStatus, so they read the persisted
		// value.
		return pStatus == PlaylistStatus.LOADING || pStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus pStatus = getStatus(contextWrapper);

		return pStatus == PlaylistStatus.SAVING || pStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// onCreate runs before any onHandleIntent, so the manager is ready for every broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
			// Marks the running load as cancelled
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		// This covers an expansion that is still pending as well as one that is running.
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first, so isLoadingOrExpanding is true for the whole load.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent sends 0, which disables the age check. Other intents that lack
				// the extra fall back to one day.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);

				Playlist playlist = null;

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
					return;
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
				}

				// Cancellation is checked before the result. A playlist read before the cancel is
				// then reported as cancelled and never becomes currentPlaylist.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);

					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent msgIntent = new Intent();
						msgIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only on success, so a failed load keeps the
						// previous playlist.
						currentPlaylist = playlist;
						msgIntent.putExtra(EXTRA_FILENAME, filename);
						msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(msgIntent);
					}
				} else {
					Intent msgIntent = new Intent();
					msgIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Here the status tells receivers why nothing was loaded, for example
					// NOT_FOUND, STALE or ERROR_LOADING.
					msgIntent.putExtra(EXTRA_STATUS, status.name());
					msgIntent.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(msgIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// The static field is copied once, so the whole expansion works on one playlist
				// even if another thread replaces it.
				final Playlist playlistToExpand = currentPlaylist;

				if (playlistToExpand != null) {
					String playlistId = playlistToExpand.id;

					// Each of these must name a string-array resource. A missing extra reads as 0,
					// which is not a valid resource id.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename forces this to false. A null filename still takes the
					// flag from the intent, and savePlaylist then reports ERROR_SAVING.
					boolean toSaveAfterExpanding = !"".equals(filenameToSave) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

					// A cancel that arrived earlier stops the expansion before any resources are
					// read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistToExpand.id);

						playlist = null;
						return;
					} else if (playlistToExpand != null) {
						Resources res = getResources();

						if (res == null) {
							playlist = null;
						} else {
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);

							if (expander == null) {
								playlist = null;
							} else {
								String[] fileNames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypeArray = res.getStringArray(trackTypesResId);

								// The expanded playlist inherits these settings from the playlist
								// it replaces.
								expander.baseUrl = playlistToExpand.baseUrl;
								expander.fileTypes = playlistToExpand.fileTypes;
								expander.baseDirectory = playlistToExpand.baseDirectory;
								expander.trackLimit = playlistToExpand.trackLimit;

								playlist = expander.expand(fileNames, titles, descriptions, trackTypeArray).build();
							}
						}
					}

					// As with loading, a cancel wins over a finished result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent msgIntent = new Intent();
							msgIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces currentPlaylist, so a later SAVE
							// writes it rather than the loaded one.
							currentPlaylist = playlist;
							msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(msgIntent);
						}

						// The save runs inside this same call, so the status moves on from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (toSaveAfterExpanding) {
							savePlaylist(playlist, filenameToSave);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, playlistId);
					}
				} else {
					// This branch is reached when no load has succeeded in this process, so no
					// playlist id can be sent.
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// With no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued. The cancel therefore takes
		// effect while the worker is still busy with an earlier intent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			// After stopSelf, onDestroy runs and cancels again anything still running.
			stopSelf();
		}

		// The CANCEL intent is still queued here, and onHandleIntent then does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
