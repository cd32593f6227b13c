/*
 * Loads, expands and saves a playlist on an IntentService worker thread, one intent at a time, and
 * reports each outcome as a local broadcast. Each step writes its status both to a volatile field
 * and to private SharedPreferences, so the static query helpers can read it from any component
 * even while the service is stopped. A loaded or expanded playlist is kept in a static field
 * shared by the process, and EXPAND works only on the playlist a prior LOAD stored there. CANCEL
 * is handled in onStartCommand on the main thread, which marks the running loader or expander and
 * the cancelled flag that the worker reads.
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

public class Audio368080_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names share this prefix so that receivers can build their filters from
	 * getActionPrefix; the extra keys use a separate prefix.
	 */
	private static final String ACTIONS_PREFIX = "com.dalrinor.topnokiaringtone.Audio368080.PlaylistManager.";
	public static String getActionPrefix() {
		return ACTIONS_PREFIX;
	}
	private static final String ACTION_LOAD = ACTIONS_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTIONS_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTIONS_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTIONS_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = ACTIONS_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTIONS_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTIONS_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTIONS_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTIONS_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.dalrinor.topnokiaringtone.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalrinor.topnokiaringtone.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.dalrinor.topnokiaringtone.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dalrinor.topnokiaringtone.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalrinor.topnokiaringtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalrinor.topnokiaringtone.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalrinor.topnokiaringtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.dalrinor.topnokiaringtone.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.dalrinor.topnokiaringtone.PlaylistManager.extra.STATUS";
	private static final String STATUS_PREFERENCES = "com.dalrinor.topnokiaringtone.Audio368080.PlaylistManager";
	
	/**
	 * Static so the playlist outlives the service instance, which IntentService stops once its
	 * queue is empty; LOAD and EXPAND replace it.
	 */
	private static Playlist currentPlaylist = null;
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread in onStartCommand and never reset, so after a CANCEL this instance
	 * reports every later LOAD or EXPAND as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set in onCreate, which the service lifecycle runs before any intent is handled; every
	 * broadcast goes through it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	// Intent to instruct the PlaylistManager service to load the playlist from a file
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio368080_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// Max age of 0 means any age
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); 
		return loadIntent;
	}
	
	// synchronous load
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist newPlaylist = null;
		// Kept in the field so that a CANCEL or onDestroy on the main thread can mark this loader
		// as cancelled.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
			try {
				long dateTimeNow = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null and leaves the status unchanged; a failed one is
				// ERROR_LOADING.
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: now 10,000 ms and lastModified 4,000 ms give an age of 6,000 ms;
					// with a limit of 5,000 ms the result is STALE and null.
					long fileAgeMillisecs = dateTimeNow - loader.lastModified;
					// if max age to check for
					if (maxAgeMillisecs > 0) {
						// if age could not be determined or age exceeds max age
						if (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs) {
							setStatus(PlaylistStatus.STALE);
							newPlaylist = null;	// explicit set to null
							return newPlaylist;
						}
					}
					newPlaylist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is notified here, before onHandleIntent stores the playlist and
					// broadcasts it.
					AudioService.onPlaylistLoaded(newPlaylist);
				}
			} catch (FileNotFoundException e) {
				// This catch must stay before the IOException one, since FileNotFoundException is
				// a subclass and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return newPlaylist;
	}
	
	public Audio368080_PlaylistManager() {
		super("Audio368080_PlaylistManager");
	}

	/**
	 * Reads the last persisted status; enum valueOf throws IllegalArgumentException if the stored
	 * string matches no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(android.content.ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(STATUS_PREFERENCES, ContextWrapper.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			String playlistManagerStatusString = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(playlistManagerStatusString);
		}
		return result;
	}
		
	static boolean isExpanding(android.content.ContextWrapper context) {
		final PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(android.content.ContextWrapper context) {
		final PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(android.content.ContextWrapper context) {
		final PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
    public void onDestroy() {
		// A saving loader is left running so the file write is not cut short; an expander is
		// cancelled in every status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		Intent broadcastIntent;
	    if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	    		// LOADING is persisted before any work so that isLoadingOrExpanding reports true
	    		// throughout the load.
	    		setStatus(PlaylistStatus.LOADING);
	        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// The fallback of 86,400,000 ms (one day) applies only when the extra is absent.
	        	final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
	        	if (filename != null && !"".equals(filename)) {
	        		Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
	        		// A cancelled load also returns null, so cancellation is tested first to
	        		// report CANCELLED_LOADING rather than NOT_LOADED; a cancelled earlier
	        		// expansion in this instance counts too.
	        		if (cancelled 
	        				|| (loader != null && loader.isCancelled()) 
	        				|| (expander != null && expander.isCancelled())) {
	    				setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
	        		} else if (newPlaylist == null) {
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status set by loadPlaylist, such as STALE, NOT_FOUND or
						// ERROR_LOADING, tells receivers why nothing was loaded.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
	        		} else if (newPlaylist != null) {
		        		// Save it for later retrieval
		        		setCurrentPlaylist(newPlaylist);
		        		// broadcast
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
	        		}
	        	} else {
    				setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
	        	}
	        } else if (ACTION_EXPAND.equals(action)) {
	    		setStatus(PlaylistStatus.EXPANDING);
	        	final Playlist oldPlaylist = currentPlaylist;
	        	if (oldPlaylist != null) {
	        		final String playlistId = oldPlaylist.id;
		        	// Each id must name a string array resource; the default 0 from a missing
		        	// extra makes getStringArray throw Resources.NotFoundException, which nothing
		        	// here catches.
		        	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
		        	// A null filename passes the empty-string test, so the later save then fails
		        	// with ERROR_SAVING and an error broadcast.
		        	final boolean saveAfterExpanding = 
		        			(!"".equals(filename) && 
			        			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
		        	Playlist newPlaylist = null;
		        	if (cancelled) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
    					broadcastError(null, oldPlaylist.id);
    					return;
		        	} else {
			        	if (oldPlaylist != null) {
		    		        final Resources resources = this.getResources();
		    		        if (resources != null) {
		    			     	// Use a new one (not the single instance) to allow for simultaneous expansions
		    					expander = new Playlist.PlaylistExpander(
		    							oldPlaylist.id, oldPlaylist.title);
		    					if (expander != null) {
		    						expander.creator = oldPlaylist.creator;
		    						expander.info = oldPlaylist.info;
		    						expander.annotation = oldPlaylist.annotation;
		    						expander.image = oldPlaylist.image;
		    		    		    final String[] files = resources.getStringArray(filesResId);
		    		    		    final String[] titles = resources.getStringArray(titlesResId);
		    		    		    final String[] descriptions = resources.getStringArray(descriptionsResId);
		    		    		    final String[] trackTypes = resources.getStringArray(trackTypesResId);
		    		    		    newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
		    					}
		    		        }
			        	}
		        	}
		        	// Cancellation is tested before the result, so a cancelled expansion reports
		        	// CANCELLED_EXPANDING even when it produced a playlist.
		        	if (expander != null && expander.isCancelled()) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
						broadcastError(null, playlistId);
		        	} else if (newPlaylist != null) {
			        	// Order: EXPANDED is set, AudioService is told, the static playlist is
			        	// replaced and broadcast, and then an optional save moves the status on to
			        	// SAVED or ERROR_SAVING.
			        	setStatus(PlaylistStatus.EXPANDED);
			        	// Notify that the currentPlaylist has a new expanded Playlist
			        	AudioService.onPlaylistExpanded(newPlaylist);
		        		// Save it for later retrieval
		        		if (newPlaylist != null) {
		        			currentPlaylist = newPlaylist;
			        		// broadcast
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
		        		}
			        	if (saveAfterExpanding)
			        		savePlaylist(newPlaylist, filename);
		        	} else {
    					setStatus(PlaylistStatus.ERROR_EXPANDING); 
						broadcastError(null, playlistId);
		        	}
	        	} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
	        	}
	        } else if (ACTION_SAVE.equals(action)) {
	        	// Saves whatever the static field holds; a null playlist or a null or empty
	        	// filename ends in ERROR_SAVING.
	        	setStatus(PlaylistStatus.SAVING);
	        	savePlaylist(
	        			currentPlaylist,
	        			intent.getStringExtra(EXTRA_FILENAME));
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// Do nothing. Cancelling is signaled by setting the field cancelled = true
	        	// during onStartCommand(..)
	        }
	    }
	}
	
	/**
	 * The loader field is replaced by a saving loader, which onDestroy leaves alone while the
	 * status is SAVING; only success returns early, and every other path falls through to the
	 * error tail.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
        	// Create a PlaylistLoader
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader == null)
    			return;
	        try {
	        	loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
        }
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field is set first because broadcastError reads it for the status extra, so setStatus
	 * must precede each error broadcast; commit writes synchronously, so a reader right after sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
    	SharedPreferences sp = getSharedPreferences(STATUS_PREFERENCES, ContextWrapper.MODE_PRIVATE);
		SharedPreferences.Editor e;
		if (sp != null && (e = sp.edit()) != null) {
			e.putString("STATUS", newStatus.name());
			e.commit();
		}
	}
	
	/**
	 * Filename and playlist id extras are added only when non-null, so receivers must handle
	 * either being absent.
	 */
	private void broadcastError(String eFilename, String playlistId) {
		Intent broadcastIntent;
		broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (eFilename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, eFilename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a CANCEL reaches a worker
		// that is still busy; the intent still goes on to onHandleIntent, where it does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
    	return super.onStartCommand(intent, flags, startId);
    }
		
}
