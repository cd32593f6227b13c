/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * Intent at a time, with onHandleIntent choosing the branch from the action. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so other components can poll it
 * through the static getStatus helpers. Results go out as local broadcasts carrying filename,
 * playlist id or status extras. A successful load or expand stores the playlist in a static field,
 * which later expand and save requests read, so those need an earlier load. Cancel requests are
 * handled in onStartCommand on the main thread, which sets flags that the worker checks after each
 * long step.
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

public class Audio368136_PlaylistManager extends IntentService {

    /**
     * Names the preferences file that holds the status and, through getPrefix, begins every action
     * and broadcast name; the extra keys below use their own fixed prefix instead.
     */
    public static final String PREFS_NAME = 
    		"com.dalrinor.topnokiaringtone.Audio368136.PlaylistManager";

    /**
     * Called while the static constants below are initialised; this works because PREFS_NAME is a
     * compile-time constant and so is already set.
     */
    public static String getPrefix() {
    	return PREFS_NAME + ".";
    }
    
    public static final String ACTION_CANCEL = 
    		getPrefix() + "action.CANCEL";
    public static final String ACTION_EXPAND = 
    		getPrefix() + "action.EXPAND";
    public static final String ACTION_LOAD = 
    		getPrefix() + "action.LOAD";
    public static final String ACTION_SAVE = 
    		getPrefix() + "action.SAVE";
    
    public static final String BROADCAST_ERROR = 
    		getPrefix() + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = 
    		getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
    		getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = 
    		getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
    		getPrefix() + "broadcast.PLAYLIST_SAVED";
    
    public static final String EXTRA_PLAYLIST_ID =
    		"com.dalrinor.topnokiaringtone.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = 
    		"com.dalrinor.topnokiaringtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME =
    		"com.dalrinor.topnokiaringtone.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = 
    		"com.dalrinor.topnokiaringtone.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
    		"com.dalrinor.topnokiaringtone.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
    		"com.dalrinor.topnokiaringtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = 
    		"com.dalrinor.topnokiaringtone.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = 
    		"com.dalrinor.topnokiaringtone.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = 
    		"com.dalrinor.topnokiaringtone.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Assigned on the worker thread but read by onStartCommand and onDestroy on the main thread,
     * hence volatile; each load, save or expand replaces the previous object.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a cancel request in onStartCommand and checked by the load and expand branches after
     * their work.
     */
    private volatile boolean cancelled;

	/**
	 * Mirrors the persisted status; broadcastError and the not-loaded broadcast read this field,
	 * so it must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives one service instance; it is assigned only after a successful load or
	 * expand and read by expand and save.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	
    public Audio368136_PlaylistManager() {
        super("Audio368136_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the freshness test in loadPlaylist, so the file is read however old
     * it is; without this extra the default is 24 hours.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio368136_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
    /**
     * Returns the playlist only when the file loads and is fresh; otherwise it returns null with
     * the status set to STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING after a cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
        	return playlist;
        }
        
        boolean wasError = false;
        PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
        try {
        	// Taken before the load, so the age is measured from when the request started.
        	long now = System.currentTimeMillis();
            loader.load(this, filename);

            // Check for interruption before proceeding.
            if (loader.isCancelled() || loader.hasFailed()) {
            	// A cancel returns null without changing the status, a plain failure as
            	// ERROR_LOADING. The caller works out whether this was a cancellation.
            	if (loader.hasFailed()) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            	}
            	return playlist;
            }
        	// For example, with maxAgeMillis 86,400,000 and a file changed 90,000,000 ms earlier
        	// the age exceeds the limit and the result is STALE; a negative age is stale too, and
        	// maxAgeMillis of 0 or less is always fresh.
        	long age = now - loader.lastModified;
            boolean isFresh = !(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)); 
            if (isFresh) {
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist here, before onHandleIntent makes it current
                // and broadcasts.
                AudioService.onPlaylistLoaded(playlist);
            } else {
            	setStatus(PlaylistStatus.STALE);
                return playlist;
            }
        }
        catch (FileNotFoundException e) {
        	// FileNotFoundException subclasses IOException, so this handler must come before the
        	// general one to map a missing file to NOT_FOUND.
        	wasError = true;
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
        	wasError = true;
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        if (wasError) {
        	setStatus(errorStatus);
        }
        return playlist;
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted value, so any component with a ContextWrapper can query it; UNKNOWN is
	 * returned if nothing was stored. valueOf would throw on a name that isn't a constant, but
	 * setStatus only stores status.name().
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (settings != null && settings.contains("STATUS")) {
    		status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Shared by ACTION_SAVE and save-after-expand. A null playlist or a null or empty filename
	 * gives ERROR_SAVING and an error broadcast without passing through SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean wasError = false;

		if (playlist == null || filename == null || "".equals(filename)) {
			wasError = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader is replaced by one wrapping this playlist; onDestroy leaves it running
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
	        if (loader == null) {
	        	return;
	        }
			try {
				loader.save(this, filename);
				
				// Stored before the broadcast, so receivers that call getStatus already see
				// SAVED.
				setStatus(PlaylistStatus.SAVED);
				
				// If no error, broadcast saved message.
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
				wasError = true;
			}
		}
		if (wasError) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// Keeps the status in memory and in the preferences, where other components read it.
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows.
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS comes from the status field, so callers set the specific error status first,
	 * for example ERROR_SAVING before the call in savePlaylist.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast error message.
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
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

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created here, before any intent reaches the worker thread, since every branch of
		// onHandleIntent may broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // Stop loader or expander if still running.
        if (status != PlaylistStatus.SAVING) {
	        if (loader != null && (loader.isRunning() || loader.isPending())) {
	        	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	        }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
        	expander.cancel();
        }
		
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default 24 * 60 * 60 * 1000 gives 86,400,000 ms when the extra is absent.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * (60 * 60 * 1000));
                boolean wasError = false;

                // A missing or empty filename skips loading and ends in an error broadcast with
                // status ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	wasError = true;
                }
                
                Playlist playlist = null;
                if (!wasError) {
                	playlist = loadPlaylist(filename, maxAgeMillis);

                    // Check for interruption before proceeding.
                	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                		// A cancel overrides whatever loadPlaylist set, even after a fresh read
                		// that already notified AudioService, and the playlist is then not made
                		// current.
                		wasError = true;
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	}
                }
                if (wasError) {
                	broadcastError(filename, null);
                } else if (playlist != null) {
                	// Broadcast notice that playlist was successfully loaded.
	        		Intent broadcast = new Intent();
	        		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
	        		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before sending, so receivers that call getCurrentPlaylist see the new
					// playlist.
					setCurrentPlaylist(playlist);
	        		broadcast.putExtra(EXTRA_FILENAME, filename);
	        		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                	broadcastManager.sendBroadcast(broadcast);

                } else {
	        		// Reached for STALE, NOT_FOUND or ERROR_LOADING. EXTRA_STATUS tells receivers
	        		// which one.
	        		Intent broadcast = new Intent();
	        		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	        		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	        		broadcast.putExtra(EXTRA_STATUS, status.name());
	        		broadcast.putExtra(EXTRA_FILENAME, filename);
                	broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);

            	// Expansion works from the playlist stored by an earlier load or expand.
            	Playlist compactPlaylist = getCurrentPlaylist();
            	if (compactPlaylist == null) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	String compactPlaylistId = compactPlaylist.id;
            	Playlist expandedPlaylist = null;
            	// Callers must pass all four string-array resource ids; the default 0 names no
            	// resource.
            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// An empty filename turns off saving; a null one still reaches savePlaylist, which
            	// answers with ERROR_SAVING.
            	boolean saveAfter = 
            			!"".equals(filename) &&
            			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            	if (cancelled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, compactPlaylist.id);
	        		return;
            	} else if (compactPlaylist != null) {
            		Resources resources = getResources();
            		if (resources != null) {
	                	// The expander takes the compact playlist's id, title and metadata, expand
	                	// adds the tracks from the four parallel arrays, and build produces the
	                	// new playlist.
	                	expander = new Playlist.PlaylistExpander(compactPlaylist.id, compactPlaylist.title);
	                	if (expander != null) {
		                	String [] files = resources.getStringArray(filesResId);
		                	String [] titles = resources.getStringArray(titlesResId);
		                	String [] descriptions = resources.getStringArray(descriptionsResId);
		                	String [] trackTypes = resources.getStringArray(trackTypesResId);
		                	expander.description = compactPlaylist.description;
		                	expander.genre = compactPlaylist.genre;
		                	expander.author = compactPlaylist.author;
		                	expander.artwork = compactPlaylist.artwork;
		                	expandedPlaylist = 
		                			expander.
		                				expand(files, titles, descriptions, trackTypes).
		                				build();
	                	}
            		}
            	}
                // Check for interruption before proceeding.
            	if (expander != null && expander.isCancelled()) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, compactPlaylistId);
            		return;
            	}
            	if (expandedPlaylist != null) {
	        		setStatus(PlaylistStatus.EXPANDED);

	        		// Notified with the expanded playlist, before it replaces the current one.
	        		AudioService.onPlaylistExpanded(expandedPlaylist);

	        		// Broadcast message.
                	if (expandedPlaylist != null) {
		        		Intent broadcast = new Intent();
		        		broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
		        		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Made current before the broadcast, so receivers reading
						// getCurrentPlaylist get the expanded version.
						setCurrentPlaylist(expandedPlaylist);
		        		broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	                	broadcastManager.sendBroadcast(broadcast);
                	}
                	// Runs after the expanded broadcast, moving the status on to SAVING and then
                	// SAVED or ERROR_SAVING.
                	if (saveAfter) {
                		savePlaylist(expandedPlaylist, filename);
                	}
                } else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, compactPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
            	// With no current playlist, savePlaylist turns this into ERROR_SAVING and an error
            	// broadcast.
            	setStatus(PlaylistStatus.SAVING);

            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	
            	savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Will already be cancelled in onStartCommand.
            }
        }
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel takes effect while an earlier intent is still being
        // handled on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
        	cancelled = true;
	        if (loader != null) {
	        	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	        }
	        if (expander != null) {
	        	expander.cancel();
	        }
    		// Stopping the service leads to onDestroy, which also cancels a running loader or
    		// expander.
    		stopSelf();
        }
		// The cancel intent is still queued, and its onHandleIntent branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
    
}
