/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every status change is also committed to shared
 * preferences, so other components can poll it through getStatus and the is-helpers without
 * binding to the service. A load reads a file through a PlaylistLoader, rejects it when too old,
 * and publishes it as the static current playlist. Expand and save both start from that current
 * playlist, so a load or setCurrentPlaylist must come first. A cancel intent is acted on in
 * onStartCommand, ahead of the queue, by setting flags the worker checks after loading or
 * expanding.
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
 * An {@link IntentService} subclass for handling asynchronous IO to load
 * and save a {@link Playlist} on a background thread, with expansion of
 * any further-playlists handled in the same thread by a {@link Playlist.PlaylistExpander}.
 */
public class Audio368131_PlaylistManager extends IntentService {
    /**
     * Shared by the action names, the broadcast names and getActionPrefix, so callers can match
     * every action and broadcast of this service by prefix.
     */
    private static final String ACTION_PREFIX =
            "com.dalrinor.topnokiaringtone.Audio368131.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.dalrinor.topnokiaringtone.PlaylistManager.extra.";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String PREFS_FILENAME = "com.dalrinor.topnokiaringtone.Audio368131.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Created in onCreate, before any intent reaches onHandleIntent, and used for every result and
     * error broadcast.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread but read and cancelled from onStartCommand and onDestroy on the
     * main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and read by the worker when a load or expand finishes; nothing in
     * this class clears it again.
     */
    private volatile boolean mCancelled;
    /**
     * Always written through updateStatus, which also persists it so other components can read it
     * via getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Static, so it is shared with code outside the service and across service instances; LOAD and
     * EXPAND replace it and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    public Audio368131_PlaylistManager() {
        super("Audio368131_PlaylistManager");
    }
    
    public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
    
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	// The preferences only ever receive a value from updateStatus, which writes an enum name,
    	// so valueOf can parse what it reads back.
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
    	if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
    		status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	
		return status;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    /**
     * Creates an intent that starts this service to perform action LOAD,
     * without a maximum age for the stored playlist. If the service is
     * already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio368131_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 switches off the staleness check in loadPlaylist, because that check
        // runs only when maxAge > 0.
        intent.putExtra(EXTRA_MAX_AGE, 0L);

        return intent;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus ps = getStatus(context);
    	// EXPANDING counts as loading here and also as saving in isSavingOrExpanding, since an expand may end
    	// with a save.
    	return ((ps == PlaylistStatus.LOADING) ||
    			(ps == PlaylistStatus.EXPANDING) );
    }
    static boolean isExpanding(ContextWrapper context) {
    	return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus ps = getStatus(context);
    	return ((ps == PlaylistStatus.SAVING) ||
    			(ps == PlaylistStatus.EXPANDING) );
    }

	/**
	 * Returns null on cancel, failure, missing file or stale file, having first recorded which one
	 * in status; onHandleIntent tells the cases apart through status and the cancel flags.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
    	PlaylistStatus errorStatus = null;
    	Playlist playlist = null;

    	// A new loader is kept in the field so a cancel arriving on the main thread can reach the
    	// load that is in progress.
    	playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
	        try {
	        	// The time is taken before the load starts, so a slow load does not make the file
	        	// look older than it was when the request began.
	        	long now = System.currentTimeMillis();
	        	playlistStore.load(this, filename);

	        	// A cancel returns null without changing status, a failure as ERROR_LOADING;
	        	// onHandleIntent then checks the cancel flags to pick the outcome.
	        	if (playlistStore.hasFailed()) { updateStatus(PlaylistStatus.ERROR_LOADING); }
	        	if (playlistStore.isCancelled() || playlistStore.hasFailed()) { return playlist; }

				// For example, now 1,000,000 and lastModified 900,000 give an age of 100,000; with
				// maxAge 50,000 the file is STALE. A negative age, meaning the file is dated after
				// now, is treated as stale too.
				long age = now - playlistStore.lastModified;
				if ((maxAge > 0) &&
						((age < 0) ||
						(age > maxAge)) ) {
					updateStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = playlistStore.readPlaylist(this);

				updateStatus(PlaylistStatus.FRESH);

				// The audio service is told about the new playlist here, before onHandleIntent
				// sets it as current and broadcasts it.
				AudioService.onPlaylistLoaded(playlist);

			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (errorStatus != null) {
				updateStatus(errorStatus);
			}
        }
		return playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and goes straight to
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
        	updateStatus(PlaylistStatus.SAVING);

        	playlistStore = new Playlist.PlaylistLoader(playlist);
        	if (playlistStore != null) {
		        try {
		        	playlistStore.save(this, filename);

				    updateStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
	                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

	            	broadcastManager.sendBroadcast(broadcastIntent);
					// Returning here keeps a successful save from reaching the error path below;
					// an IOException falls through to it instead.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }
        }
		updateStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(filename, null/* playlistId */);
    }

    /**
     * commit writes synchronously, so the new status is stored before any broadcast that follows,
     * and a receiver that calls getStatus sees it.
     */
    private void updateStatus(PlaylistStatus status) {
    	this.status = status;
    	
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor prefsEdit = prefs.edit();
        	if (prefsEdit != null) {
        		prefsEdit.putString(PREFS_KEY_STATUS, status.name());
        		prefsEdit.commit();
        	}
        }
    }

    /**
     * The broadcast takes its status from the field, so callers update status first; every caller
     * in this class does so.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
    	broadcastManager.sendBroadcast(broadcastIntent);
    }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
        // The loader is left alone while status is SAVING; otherwise a loader that is still
        // running or pending is marked cancelled.
        if (status != PlaylistStatus.SAVING &&
                (playlistStore != null) && (playlistStore.isRunning() || playlistStore.isPending()) ) {
        playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if ((expander != null) && (expander.isRunning() || expander.isPending()) ) {
	        expander.cancel();
        }

		super.onDestroy();
	}

	/**
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Each branch sets a starting status first, so isLoadingOrExpanding and
        // isSavingOrExpanding report the work while it runs.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
            	updateStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An intent without this extra gets 86400000 ms as its maximum age, while
                // createLoadIntent always sends 0, which means no limit.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // The expander is checked as well because the field keeps the expander of any
                    // earlier expand run by this service instance.
                    if (mCancelled || (((playlistStore != null) && playlistStore.isCancelled())) ||
                    		((expander != null) && expander.isCancelled()) ) {
                    	updateStatus(PlaylistStatus.CANCELLED_LOADING);
                   	broadcastError(filename, null/* playlistId */);
                    }
                    else {
                        if (playlist != null) {
                			if (playlist != null) {
                				Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The playlist becomes current before the broadcast goes out, so a
                                // receiver that calls getCurrentPlaylist gets the new one.
                                Audio368131_PlaylistManager.setCurrentPlaylist(playlist);

                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            	broadcastManager.sendBroadcast(broadcastIntent);
                			}
                        }
                        else {
                			Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        	broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
                else {
                	// A null or empty filename is reported as a load error without any file
                	// access.
                	updateStatus(PlaylistStatus.ERROR_LOADING);

                	broadcastError(filename, null/* playlistId */);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	updateStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                Playlist originalPlaylist = Audio368131_PlaylistManager.getCurrentPlaylist();
                // Expanding needs a current playlist to work from; without one the request fails
                // at once and no playlist id goes into the error broadcast.
                if (originalPlaylist == null) {
                	updateStatus(PlaylistStatus.ERROR_EXPANDING);

                	broadcastError(null/* filename */, null/* playlistId */);
                	return;
                }
                String playlistId = originalPlaylist.id;

                // The four resource ids default to 0 when the extra is missing, and 0 names no
                // resource, so getStringArray would throw; callers must send all four.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: with a null filename, !"".equals(null) is true, so the flag is read,
                // but savePlaylist later rejects the null name and reports ERROR_SAVING.
                boolean saveAfterExpanding =
                	!"".equals(filename) ?
                		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) :
                		false;

                // A cancel that arrived before the expand starts stops it here, before any
                // resources are read.
                if (mCancelled) {
                	updateStatus(PlaylistStatus.CANCELLED_EXPANDING);

                	broadcastError(null/* filename */, playlistId);
                	return;
                }
                else {
                	if (originalPlaylist != null) {
		                Resources resources = getResources();
		                if (resources != null) {
		                	expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.contextId);
		                	if (expander != null) {
		                        String[] files = resources.getStringArray(filesResId);
		                        String[] titles = resources.getStringArray(titlesResId);
		                        String[] descriptions = resources.getStringArray(descriptionsResId);
		                        String[] trackTypes = resources.getStringArray(trackTypesResId);

		                        // The new playlist carries over these settings from the original
		                        // so it points at the same folder and URLs.
		                        expander.folderPath = originalPlaylist.folderPath;
		                        expander.urlFile = originalPlaylist.urlFile;
		                        expander.urlPrefix = originalPlaylist.urlPrefix;
		                        expander.extras = originalPlaylist.extras;
	
		                    	playlist =
		                    		expander.expand(files, titles, descriptions, trackTypes).build();
		                	}
		                }
                	}
                }

                // A cancel during expand throws away the built playlist, leaving the original as
                // current.
                if ((expander != null) && expander.isCancelled()) {
                	updateStatus(PlaylistStatus.CANCELLED_EXPANDING);

                	broadcastError(null/* filename */, playlistId);
                	return;
                }

                if (playlist != null) {
                	// After this, the audio service is notified, the playlist becomes current, the
                	// broadcast is sent, and only then is it saved if asked.
                	updateStatus(PlaylistStatus.EXPANDED);
                	
                    // Receives the expanded playlist, before it replaces currentPlaylist below.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
	            		Intent broadcastIntent = new Intent();
	                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

	                    Audio368131_PlaylistManager.setCurrentPlaylist(playlist);

	                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

	                	broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    if (saveAfterExpanding) {
                    	// The local expanded playlist is saved, and the final status becomes SAVED
                    	// or ERROR_SAVING in place of EXPANDED.
                    	savePlaylist(playlist, filename);
                    }
                }
            	else {
                	updateStatus(PlaylistStatus.ERROR_EXPANDING);

                	broadcastError(null/* filename */, playlistId);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// savePlaylist sets SAVING again itself; the write here marks the save as busy
            	// even when savePlaylist turns the request down.
            	updateStatus(PlaylistStatus.SAVING);

                Playlist playlist = Audio368131_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread when the intent is delivered, before it is queued behind
        // work already running, so a cancel reaches the current load or expand without waiting.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                mCancelled = true;
                if (playlistStore != null) { playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED; }
                if (expander != null) { expander.cancel(); }
                // stopSelf asks the service to stop, which in turn leads to onDestroy and its own
                // cancellation of running work.
                stopSelf();
            }
        }
        // The cancel intent is still passed to the superclass, which queues it, and onHandleIntent
        // does nothing when it comes round.
        return super.onStartCommand(intent, flags, startId);
    }
}
