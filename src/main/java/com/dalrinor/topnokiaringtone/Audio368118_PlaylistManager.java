package com.dalrinor.topnokiaringtone;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs each start intent in turn on one worker thread. The status is also stored in shared
 * preferences so other components can read it through the static helpers without a running
 * service.
 */
public class Audio368118_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "com.dalrinor.topnokiaringtone.Audio368118.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.dalrinor.topnokiaringtone.PlaylistManager.";

	// Actions
	private static final String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD"; // loads a playlist from storage
	// -- extra data for loading:
	//  EXTRA_FILENAME
	//  EXTRA_MAX_AGE_MILLISECS

	private static final String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE"; // saves the current playlist to storage
	// -- extra data for saving:
	//  EXTRA_FILENAME

	private static final String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND"; // expands the playlist using resources
	// -- extra data for expanding:
	//  EXTRA_FILES_RES_ID
	//  EXTRA_TITLES_RES_ID
	//  EXTRA_DESCRIPTIONS_RES_ID
	//  EXTRA_TRACK_TYPES_RES_ID
	//  EXTRA_FILENAME
	//  EXTRA_SAVE_AFTER_EXPANDING

	private static final String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL"; // cancels any ongoing load/save/expand action

	// Extra data
	private static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS =
			EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	// Broadcast actions (sent by this service as intents with local broadcast manager)
	private static final String BROADCAST_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String PREFS_FILE = "com.dalrinor.topnokiaringtone.Audio368118.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static, so the loaded or expanded playlist outlives this service instance and is shared by
	 * every instance in the process.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	/**
	 * Creates a playlist loading intent.
	 * 
	 * @param context an instance of a Context
	 * @param filename name of the file to load
	 * @return an intent that starts this service to load the playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio368118_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// 0 turns off the age check. Without this extra, the handler falls back to 24 hours
		// (86,400,000 ms).
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no age limit
		return i;
	}

	/**
	 * The name is passed to super.
	 */
	public Audio368118_PlaylistManager() {
		super("Audio368118_PlaylistManager");
	}

	// loads the playlist from cache-file and returns it
	// returns null if playlist could not be loaded or if cache is too stale
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist newPlaylist = null;

        loader = new Playlist.PlaylistLoader();
		if (loader == null)  return null;

		try {
			// The clock is read before the file, so the time spent reading does not count toward
			// the cache age.
			long now = System.currentTimeMillis();

		    loader.load(this, fileName);
		    if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}

            long ageMilliSecs = now - loader.lastModified;
			// Example: with a limit of 86,400,000 ms, a file stamped 25 hours ago is 90,000,000 ms
			// old and is reported STALE. A negative age means the stamp is later than now.
			if (maxAgeMillisecs > 0) { // only check cache if maxAgeMillisecs > 0; otherwise cache is always OK
				if (ageMilliSecs < 0 || ageMilliSecs > maxAgeMillisecs) {
					// file too old or its timestamp from the future...
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			// FRESH is set only once readPlaylist has returned. A cancelled read returns earlier and
			// leaves the status unchanged; a failed one is ERROR_LOADING.
			newPlaylist = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(newPlaylist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return newPlaylist;
	}
	
	// takes a playlist and saves it to cache-file, returns when done
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist or a null or empty filename is rejected with ERROR_SAVING before any
		// file is touched.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		
		try {
		    loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
			localBroadcastManager.sendBroadcast(broadcastIntent);
			
			return;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored. Any stored value comes only from setStatus,
	 * which writes an enum name, so valueOf can parse it.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS))
			result = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return result;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;		

		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				// commit writes synchronously, so the status is already on disk before the next
				// broadcast or step runs.
				editor.commit();
			}
		}
	}

	/**
	 * The error broadcast always carries the current status name. A null filename or playlist id
	 * is simply left out of the intent.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	// METHODS OVERRIDES
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// An ongoing save is not marked cancelled, so a write already in progress is not
		// interrupted when the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving()))
			    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isStarted() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored, and the stored status stays as it was.
		if (intent == null) return;
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Load playlist
			
			setStatus(PlaylistStatus.LOADING);
			
			// retrieve wanted filename (playlist file) and max cache age
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in
			// an int.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
	
			// try to load the playlist
			Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
			
			// check if task has been cancelled
			if(cancelled || 
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
				// A cancel from the main thread can arrive while the file is being read. In that
				// case no success or not-loaded broadcast is sent.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			
			if (playlist != null) {
				// SUCCESS: send broadcast
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced before the broadcast, so receivers calling
					// getCurrentPlaylist see the new one.
					Audio368118_PlaylistManager.currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
				
			} else {
				// error loading playlist: send message
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Receivers learn the reason, such as STALE or NOT_FOUND, from the status name.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				localBroadcastManager.sendBroadcast(broadcastIntent);				
			}				

		} else if (ACTION_EXPAND.equals(action)) {
			// Expand playlist
						
			setStatus(PlaylistStatus.EXPANDING);
			
			// get a local reference to the current playlist to work on
			Playlist srcPlaylist = currentPlaylist;
			
			// Working on a local copy keeps a concurrent setCurrentPlaylist from swapping the
			// playlist mid-expansion. A null copy means nothing has been loaded.
			if (srcPlaylist == null) {
				// no playlist to work on
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The source id is kept so error broadcasts can name the playlist even when no new one
			// is built.
			String newPlaylistId = srcPlaylist.id;
			
			// read resource ids and options from the intent
			Resources res = null;
			// All four resource ids must be supplied. The default 0 is not a valid resource id,
			// and getStringArray throws Resources.NotFoundException for it.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this check, since "".equals(null) is false. savePlaylist then
			// rejects it with ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			// expand the playlist
			Playlist newPlaylist = null;
			if (cancelled) {
				// is cancelled, set status and send error
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, newPlaylistId);
				return;
			} else if (srcPlaylist != null) {
				res = getResources();
				if (res != null) {
					// The new playlist takes its id and type from the source, and its name,
					// category, description and source are copied below.
					expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.type);
					if (expander != null) {
						// read the files, titles, descriptions and track types arrays
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						
						// expand the playlist
						expander.name = srcPlaylist.name;
						expander.category = srcPlaylist.category;
						expander.description = srcPlaylist.description;
						expander.source = srcPlaylist.source;
						newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// check if task has been cancelled
			if(expander != null && expander.isCancelled()) {
				// Checked after build, because the main thread may call expander.cancel() while
				// the tracks are being added.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, newPlaylistId);
				return;
			}
			
			if (newPlaylist != null) {
				// SUCCESS: send broadcast
				setStatus(PlaylistStatus.EXPANDED);
				
                AudioService.onPlaylistExpanded(newPlaylist);
				
				if (newPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced before the broadcast so receivers read the
					// expanded one.
					Audio368118_PlaylistManager.currentPlaylist = newPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
				
				if (saveAfterExpanding == true) {
					// The save runs on the same worker thread after the expanded broadcast,
					// leaving the status at SAVED or ERROR_SAVING.
					savePlaylist(newPlaylist, fileName);
				}
								
			} else {
				// error expanding: send message
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, newPlaylistId);
			}
			
		} else if (ACTION_SAVE.equals(action)) {
			// Save playlist
			
			setStatus(PlaylistStatus.SAVING);
			
			// get a local reference to the current playlist to work on
			Playlist playlist = currentPlaylist;
			
			// A null or empty filename, or no current playlist, ends in ERROR_SAVING and an error
			// broadcast.
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, fileName);
						
		} else if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand
		}		
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy with an earlier intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// if action is cancel, set cancelled variable to true so that
			// onHandleIntent skips processing, and stop running tasks
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// This flag is never reset. Every later intent handled by this instance is treated
				// as cancelled.
				cancelled = true;
				if (loader != null) 
				    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// stopSelf without a start id stops the service even if more intents are queued,
				// and onDestroy then cancels the remaining work.
				stopSelf();
			}			
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	// UTILITY METHODS
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * These helpers read the stored status, so they answer even when no service instance is
	 * running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
}
