/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so other components can poll it through the
 * static helpers. A load reads a file, may reject it by age, and publishes the result as the
 * static currentPlaylist. An expand merges string-array resources into that playlist and may then
 * save it. Cancel intents are handled in onStartCommand on the main thread, which sets flags and
 * task states that the worker checks after each task returns.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread. It loads, expands, and saves
 * playlists.
 */
public class Audio368111_PlaylistManager extends IntentService {

	// IntentService can perform, e.g. ACTION_LOAD tasks
	private static final String EXTRA_PACKAGE = "com.dalrinor.topnokiaringtone.PlaylistManager.";
	/**
	 * Prefix shared by every action string; getActionPrefix hands it out so callers can match
	 * these actions.
	 */
	private static final String ACTION_PACKAGE = "com.dalrinor.topnokiaringtone.Audio368111.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PACKAGE + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PACKAGE + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PACKAGE + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PACKAGE + "action.CANCEL";

	// Broadcasts notify listeners of activity and results
	private static final String BROADCAST_PACKAGE = "com.dalrinor.topnokiaringtone.Audio368111.PlaylistManager.broadcast."; // used locally
	private static final String BROADCAST_LOADED = BROADCAST_PACKAGE + "PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = BROADCAST_PACKAGE + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED = BROADCAST_PACKAGE + "PLAYLIST_EXPANDED";

	/**
	 * Intent extra keys read by onHandleIntent; FILENAME is also put into the outgoing broadcasts.
	 */
	private static final String FILENAME = EXTRA_PACKAGE + "extra.FILENAME"; // used locally
	private static final String MAX_AGE_MILLISECS = EXTRA_PACKAGE + "extra.MAX_AGE_MILLISECS"; // used locally
	private static final String SAVE_AFTER_EXPANDING = EXTRA_PACKAGE + "extra.SAVE_AFTER_EXPANDING"; // used locally
	/**
	 * Resource ids of string arrays for an expand; each is read with a default of 0.
	 */
	private static final String FILES_RES_ID = EXTRA_PACKAGE + "extra.FILES_RES_ID";
	private static final String TITLES_RES_ID = EXTRA_PACKAGE + "extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = EXTRA_PACKAGE + "extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = EXTRA_PACKAGE + "extra.TRACK_TYPES_RES_ID";

	/**
	 * Carries status.name() in error and not-loaded broadcasts.
	 */
	private static final String STATUS = EXTRA_PACKAGE + "extra.STATUS"; // broadcast as extra
	private static final String PLAYLIST_ID = EXTRA_PACKAGE + "extra.PLAYLIST_ID"; // broadcast as extra

	// Shared preferences file and key under which the status is stored
	private static final String PREFS_NAME = "com.dalrinor.topnokiaringtone.Audio368111.PlaylistManager";
	/**
	 * Holds the status enum's name; getStatus turns it back with valueOf.
	 */
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives any one service instance; the load and expand paths replace it, and
	 * the static accessors share it with other code.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set by onStartCommand on the main thread and read by the worker between steps.
	 */
	private volatile boolean cancelled;
	// These are kept in fields so that load and expand tasks can be cancelled
	// from onStartCommand and onDestroy
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;

	public Audio368111_PlaylistManager() {
		// The name is passed to IntentService, which uses it for its worker thread.
		super("Audio368111_PlaylistManager");
	}

	/**
	 * Creates an intent to load a playlist.
	 * 
	 * @param context
	 * @param filename
	 *          of the playlist to be loaded
	 * @return a new intent for this service to handle
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent playlistIntent = new Intent(ACTION_LOAD, null, context, Audio368111_PlaylistManager.class);
		playlistIntent.putExtra(FILENAME, filename);
		// A max age of 0 means the file is never stale, so this overrides the one-day default that
		// onHandleIntent uses when the extra is absent.
		playlistIntent.putExtra(MAX_AGE_MILLISECS, 0L);
		return playlistIntent;
	}

	/**
	 * Returns a playlist only when the file loads and is fresh enough; otherwise it returns null
	 * after setting a status that the caller broadcasts. The loader is stored in the field so a
	 * cancel can reach it mid-load.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		Playlist playlist = null;

		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null) {
			try {
				// Taken before loading, so the age is measured from the start of the load.
				long now = System.currentTimeMillis();
				loadTask.load(this, filename);
				// A cancel returns without changing the status, a failure as ERROR_LOADING. The
				// caller then checks the cancellation flags and reports the outcome.
				if (loadTask.isCancelled() || loadTask.hasFailed()) {
					if (loadTask.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

				// Example: with maxAgeMS 86,400,000 (one day) and a file modified two days
				// earlier, age is 172,800,000, which exceeds the limit, so the status becomes
				// STALE. A negative age, from a timestamp later than now, also counts as stale.
				long age = now - loadTask.lastModified;

				// a max age of zero or less never makes the playlist stale
				if ((maxAgeMS > 0) && ((age < 0) || (age > maxAgeMS))) {
					setStatus(PlaylistStatus.STALE);
					playlist = null;
				} else {
					// The file is parsed only when it is fresh; AudioService is told before the
					// caller broadcasts.
					playlist = loadTask.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// The caller then sends PLAYLIST_NOT_LOADED carrying NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		return playlist;
	}

	/**
	 * Reads the status from shared preferences rather than the field, so it works from any context
	 * without the service instance; returns UNKNOWN when the key has never been written.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS)) {
				s = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return s;
	}

	public static String getActionPrefix() {
		return ACTION_PACKAGE;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING with an error
	 * broadcast. The loader goes into loadTask so that cancel and onDestroy can see it, and
	 * onDestroy leaves it alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if ((p != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loadTask = new Playlist.PlaylistLoader(p);
			if (loadTask != null) {
				try {
					loadTask.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PACKAGE + "PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Reached when the input is rejected or when save throws.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The status goes into both places; commit writes synchronously, so getStatus elsewhere sees
	 * the new value as soon as this returns, at the cost of blocking the worker.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is whatever status is current, so every caller sets the error status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PACKAGE + "ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper c) {
		return (getStatus(c) == PlaylistStatus.EXPANDING);
	}

	/**
	 * For example, a stored LOADING or EXPANDING gives true, while FRESH or UNKNOWN gives false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus s = getStatus(c);
		return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus s = getStatus(c);
		return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any onHandleIntent runs, so the broadcast calls on the worker always have
		// it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel in-progress tasks
		if (status != PlaylistStatus.SAVING) {
			if ((loadTask != null) && (loadTask.isLoading() || loadTask.isSaving())) {
				loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if ((expandTask != null) && (expandTask.isRunning() || expandTask.isDone())) {
			expandTask.cancel();
		}

		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME);
				// The default of 86,400,000 ms (one day) applies only when the extra is missing.
				final long maxAgeMS = intent.getLongExtra(MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // default
																																														// is
																																														// 1
																																														// day

				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMS);

				// Any of the three cancel signals overrides the load's own result; for example, a
				// FRESH load becomes CANCELLED_LOADING and currentPlaylist is left unchanged.
				if (cancelled || ((loadTask != null) && loadTask.isCancelled()) || ((expandTask != null) && expandTask.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before sending, so receivers that call getCurrentPlaylist see the
					// new playlist.
					currentPlaylist = playlist;
					broadcast.putExtra(FILENAME, filename);
					broadcast.putExtra(PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcast);
				} else {
					// report that nothing was loaded
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Here the status is STALE, NOT_FOUND or ERROR_LOADING, which tells receivers
					// why nothing loaded.
					broadcast.putExtra(STATUS, status.name());
					broadcast.putExtra(FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Local snapshot, so a concurrent setCurrentPlaylist cannot change which playlist
				// is expanded.
				final Playlist p = currentPlaylist;

				if (p != null) {
					final String playlistId = p.id;
					final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(FILENAME);
					// Requires both a non-empty filename and the flag. A null filename passes this
					// test, but savePlaylist then ends with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
					Playlist expanded = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					} else {
						if (p != null) {
							Resources r = getResources();

							if (r != null) {
								// kept in a field so that onStartCommand and onDestroy can cancel it
								expandTask = new Playlist.PlaylistExpander(p.id, p.name);

								if (expandTask != null) {
									String[] files = r.getStringArray(filesResId);
									String[] titles = r.getStringArray(titlesResId);
									String[] descriptions = r.getStringArray(descriptionsResId);
									String[] trackTypes = r.getStringArray(trackTypesResId);

									// The expander starts from the current playlist's arrays and
									// is given the resource arrays to expand with.
									expandTask.files = p.files;
									expandTask.titles = p.titles;
									expandTask.descriptions = p.descriptions;
									expandTask.trackTypes = p.trackTypes;
									expanded = expandTask.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// Checked after expand returns, so a cancel that arrived during the expand
					// discards its result.
					if ((expandTask != null) && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							// report the expanded current playlist
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, as in the load path.
							currentPlaylist = expanded;
							broadcast.putExtra(PLAYLIST_ID, expanded.id);
							broadcaster.sendBroadcast(broadcast);
						}

						// Saving runs after the EXPANDED broadcast, so the status then moves on to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Setting SAVING first also stops onDestroy from cancelling the loader. A null
				// currentPlaylist ends in ERROR_SAVING with the filename.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
					return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so the flags reach the
			// worker while it is still inside a load or an expand. stopSelf then asks the service
			// to stop, which leads to onDestroy.
			if (ACTION_CANCEL.equals(action)) {
					cancelled = true;
					if (loadTask != null) {
						loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
					}
					if (expandTask != null) {
						expandTask.cancel();
					}
					stopSelf();
			}
		}
		// Queues every intent for onHandleIntent, including the cancel intent, which returns there
		// without doing anything.
		return super.onStartCommand(intent, flags, startId);
	}
}
