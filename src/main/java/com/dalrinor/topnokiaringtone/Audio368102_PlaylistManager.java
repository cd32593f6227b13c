/*
 * Runs playlist load, expand and save jobs in the background and reports each outcome as a local
 * broadcast. Each job first records a status in SharedPreferences, so callers with any context can
 * read it through getStatus and the isX helpers. Load reads a file into a Playlist, expand builds
 * a larger playlist from string-array resources, and save writes the current playlist to a file. A
 * loaded or expanded playlist replaces the static current playlist before its broadcast goes out,
 * and save and expand both start from that playlist. A CANCEL intent is handled as soon as it
 * arrives, before any queued job, and flags the running worker or expander.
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

public class Audio368102_PlaylistManager extends IntentService
{
	/**
	 * Keys for the Intent extras that requests carry in and broadcasts carry out; EXTRA_FILENAME
	 * appears in both.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.dalrinor.topnokiaringtone.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_FILENAME = "com.dalrinor.topnokiaringtone.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.dalrinor.topnokiaringtone.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dalrinor.topnokiaringtone.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalrinor.topnokiaringtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalrinor.topnokiaringtone.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS  = "com.dalrinor.topnokiaringtone.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Broadcast actions, built from getActionPrefix when the class is initialised; every broadcast
	 * also adds CATEGORY_DEFAULT.
	 */
	public static final String PLAYLIST_SAVED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_LOADED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_EXPANDED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_NOT_LOADED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	public static final String ERROR_ACTION = getActionPrefix() + "broadcast.ERROR";

	public static final String EXTRA_STATUS = "com.dalrinor.topnokiaringtone.PlaylistManager.extra.STATUS";

	/**
	 * This is the action prefix without its trailing dot:
	 * "com.dalrinor.topnokiaringtone.Audio368102.PlaylistManager".
	 */
	static final String SHARED_PREFERENCE_NAME = getActionPrefix().substring(0, getActionPrefix().length()-1);
	/**
	 * Holds PlaylistStatus.name(), so getStatus can turn it back into the enum with valueOf.
	 */
	private static final String SHARED_PREFERENCE_STATUS_KEY = "STATUS";


	/**
	 * Read only for EXPAND intents; when true, the expanded playlist is also written to
	 * EXTRA_FILENAME.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalrinor.topnokiaringtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public Audio368102_PlaylistManager()
	{
		// IntentService uses this name for its worker thread, which handles one queued intent at a
		// time.
		super("Audio368102_PlaylistManager");
	}

	static Intent createLoadIntent( final Context context, final String filename )
	{
		Intent load = new Intent( LOAD_ACTION, null, context, Audio368102_PlaylistManager.class );
		load.putExtra( EXTRA_FILENAME, filename );
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
		// accepted.
		load.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
		return load;
	}
	
    /**
     * Returns null when the load is cancelled, failed, stale, not found or hit an I/O error. Each
     * case except a cancel sets its own status; a failure without an exception is ERROR_LOADING.
     */
    private Playlist loadPlaylist( final String filename, final long maxAgeMillisecs )
    {
    	// A new loader is made for each load and kept in m_worker, so onStartCommand and onDestroy
    	// can cancel it.
    	this.m_worker = new PlaylistLoader();
    	Playlist playlist = null;

    	if ( null != m_worker )
    	{

    		try {
    			// The time is taken before the read, so the read's own duration does not count
    			// toward the file's age.
    			final long now = System.currentTimeMillis();
    			m_worker.load( this, filename );
        		
        		if ( m_worker.hasFailed() )
        			setStatus( PlaylistStatus.ERROR_LOADING );
        		// On a cancel the status stays LOADING here, and onHandleIntent then sets
        		// CANCELLED_LOADING.
        		if ( !m_worker.isCancelled() && !m_worker.hasFailed() )
        		{
        			final long age = now - m_worker.lastModified;
        			// Example: now 10000, lastModified 4000, maxAge 5000 gives age 6000, so STALE.
        			// A lastModified later than now makes age negative, which is also STALE.
        			if ( maxAgeMillisecs > 0 && ( age < 0 || age > maxAgeMillisecs) ) {
        				setStatus( PlaylistStatus.STALE );
        			} else {
		    			playlist = m_worker.readPlaylist( this );
		    			setStatus( PlaylistStatus.FRESH );
		    			// AudioService gets the playlist here, but it only becomes the current
		    			// playlist later, in onHandleIntent.
		    			AudioService.onPlaylistLoaded( playlist );
        			}
        		}
        		
    		} catch (final FileNotFoundException e) {
    			setStatus( PlaylistStatus.NOT_FOUND );
    		} catch (final IOException e) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}

    	}
    	return playlist;
    }
    
    static Playlist getCurrentPlaylist(){ return currentPlaylist; }

    /**
     * Reads the stored status, not m_status, so it works from any component; it is UNKNOWN when
     * nothing has been stored yet.
     */
    static PlaylistStatus getStatus(final ContextWrapper context){
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCE_NAME, MODE_PRIVATE);
		if ( null != pref && pref.contains(SHARED_PREFERENCE_STATUS_KEY) )
		{
			String state = pref.getString(SHARED_PREFERENCE_STATUS_KEY, PlaylistStatus.UNKNOWN.name());//for safety
			// Only setStatus writes this key, and it stores an enum name, so valueOf gets a name
			// it knows.
			ret = PlaylistStatus.valueOf(state);
		}
		return ret;		
	}
    
	static boolean isExpanding(final ContextWrapper context){
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
    	
	static boolean isLoadingOrExpanding(final ContextWrapper context){
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context){
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
    /**
     * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING with an
     * error broadcast, as an IOException from save does.
     */
    private void savePlaylist(final Playlist playlist, final String filename){
		if ( null != playlist && null != filename && !"".equals(filename) ){

			setStatus( PlaylistStatus.SAVING );
			m_worker = new PlaylistLoader( playlist );
			if ( null == m_worker ) return;

			try {
				m_worker.save( this, filename );
				setStatus( PlaylistStatus.SAVED );

				// Announce that the playlist has been saved
				Intent broadcast = new Intent();
				broadcast.setAction(Audio368102_PlaylistManager.PLAYLIST_SAVED_ACTION);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				m_broadcastManager.sendBroadcast( broadcast );	
				// This return skips the ERROR_SAVING path below, which only failures reach.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
    }

    /**
     * Updates the copy in memory for later broadcasts and commits the stored copy at once, so
     * another component calling getStatus sees it as soon as this returns.
     */
    private void setStatus(final PlaylistStatus status) {
		m_status = status;
		SharedPreferences pref = getSharedPreferences(SHARED_PREFERENCE_NAME, MODE_PRIVATE);
		if ( null != pref )
		{
			SharedPreferences.Editor editor = pref.edit();
			if ( null != editor ) {
				editor.putString(SHARED_PREFERENCE_STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries m_status, so callers call setStatus with the failure status first.
	 */
	private void broadcastError(final String filename, final String playlistId) {
    	Intent broadcast = new Intent();
		broadcast.setAction(ERROR_ACTION);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, m_status.name());
		if ( null!=filename ) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if ( null!=playlistId ) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		m_broadcastManager.sendBroadcast( broadcast );
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.m_broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A worker that is pending or running is cancelled unless a save is in progress; during
		// SAVING it is left to finish.
		if ( m_status != PlaylistStatus.SAVING && null != m_worker && ( m_worker.isPending() || m_worker.isRunning() ) )
		{// stop a worker that has not finished yet
			m_worker.state = LoadState.CANCELLED;
		}

		if ( null != this.m_expander && ( m_expander.isPending() || m_expander.isRunning() ) ) {
			this.m_expander.cancel();
		} 
			
		super.onDestroy();
	}

	/**
	 * Volatile because the worker thread writes it and the main thread reads it in onDestroy.
	 */
	private volatile PlaylistStatus m_status = PlaylistStatus.UNKNOWN;
	
	/**
	 * -- PlaylistLoader Objects --
	 */
	private volatile PlaylistLoader m_worker;
	private volatile PlaylistExpander m_expander;
	private LocalBroadcastManager m_broadcastManager;
	/**
	 * Set only by a CANCEL intent and never cleared, so every later load or expand this instance
	 * handles reports itself cancelled.
	 */
	private volatile boolean m_cancelRequest;

	@Override
	protected void onHandleIntent( final Intent intent ) 
	{
		if ( null == intent ) return;

		final String action = intent.getAction();

		if ( LOAD_ACTION.equals(action) ) {
			setStatus( PlaylistStatus.LOADING );
    		final String fileName = intent.getStringExtra( EXTRA_FILENAME );
    		// With no extra, the max age is 86400000 ms, one day; createLoadIntent passes 0 to
    		// accept any age.
    		long maxAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000L );

    		if ( null == fileName || "".equals( fileName ) ) {
    			setStatus( PlaylistStatus.ERROR_LOADING );
    			broadcastError( fileName, null );
    			return;
    		}

    		Playlist playlist = loadPlaylist( fileName, maxAge );
    		// Any of the three cancel signals wins over a result, even when a playlist was read.
    		if ( ( m_cancelRequest ) || ( null != m_worker && m_worker.isCancelled() ) || ( null != m_expander && m_expander.isCancelled() ) ) {
    			setStatus( PlaylistStatus.CANCELLED_LOADING );
    			broadcastError( fileName, null );
    		} else if ( null == playlist ) {
                Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_NOT_LOADED_ACTION);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status is STALE, NOT_FOUND or ERROR_LOADING, so a receiver can tell why
				// nothing loaded.
				broadcast.putExtra(EXTRA_STATUS, m_status.name());
				broadcast.putExtra(EXTRA_FILENAME, fileName );

				m_broadcastManager.sendBroadcast(broadcast);
    		} else if ( null != playlist ) {
				if ( null != playlist ) {
					Intent broadcast = new Intent();
					broadcast.setAction(Audio368102_PlaylistManager.PLAYLIST_LOADED_ACTION);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist becomes current before the broadcast, so receivers that call
					// getCurrentPlaylist get the new one.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					m_broadcastManager.sendBroadcast( broadcast );
				}
			} 
        } else if ( EXPAND_ACTION.equals(action) ) {
			setStatus( PlaylistStatus.EXPANDING );
    		String playlistId = null;
    		Playlist playlist=null;
    		{
	    		// A local copy, so the whole expansion works on one playlist even if
	    		// setCurrentPlaylist is called meanwhile.
	    		Playlist currPlaylist = currentPlaylist;
        		if ( null != currPlaylist ) {
	    			playlistId = currPlaylist.id;
	    		} else {
	    			setStatus( PlaylistStatus.ERROR_EXPANDING );
	    			broadcastError( null, null );
	    			return;
	    		}
	    		
	    		// Missing resource ids default to 0, and Resources.getStringArray throws
	    		// NotFoundException for an id it cannot find.
	    		int filesId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
	    		int titlesId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
	    		int descriptionsId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
	    		int typesId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
	
	    		String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		boolean saveAfterExpanding = false;
	    		// A null filename passes this check, so the flag is still read, and savePlaylist
	    		// then ends in ERROR_SAVING.
	    		if ( !"".equals(filename) )
	    			saveAfterExpanding = intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
	
	    		if ( m_cancelRequest ) {
	    			setStatus( PlaylistStatus.CANCELLED_EXPANDING );
	    			broadcastError( null, currPlaylist.id );
	    			return;
	    		} else if ( null != currPlaylist ) {    			
		    		Resources res = getResources();
		    		if ( null != res ) {
		    	    m_expander = new PlaylistExpander( currPlaylist.id, currPlaylist.title );
		    		
		    	    if ( null != m_expander ) {
		        		String[] files = res.getStringArray( filesId );
		        		String[] titles = res.getStringArray( titlesId );
		        		String[] descriptions = res.getStringArray( descriptionsId );
		        		String[] types = res.getStringArray( typesId );
		        		// The expanded playlist keeps the description, category, author and
		        		// language of the playlist it came from.
		        		m_expander.description = currPlaylist.description;
		        		m_expander.category = currPlaylist.category;
		        		m_expander.author = currPlaylist.author;
                        m_expander.language = currPlaylist.language;
		        		playlist = m_expander
		        				.expand( files, titles, descriptions, types )
								.build();
		    	    }
		    		}
	    		}
	
	    		if ( null != m_expander && m_expander.isCancelled() ) {
	    			setStatus( PlaylistStatus.CANCELLED_EXPANDING );
	    			broadcastError( null, playlistId );
	    		} else if ( null != playlist ) {
	    			setStatus( PlaylistStatus.EXPANDED );
	    			// AudioService receives the expanded playlist before it becomes current below.
	    			AudioService.onPlaylistExpanded( playlist );
		            if ( null != playlist ) {
		                Intent broadcast = new Intent();
		                broadcast.setAction(Audio368102_PlaylistManager.PLAYLIST_EXPANDED_ACTION);
		                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		                // The expanded playlist replaces the current one before the broadcast and
		                // before the save.
		                currentPlaylist = playlist;
		                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                m_broadcastManager.sendBroadcast( broadcast );
		            }
		            // The save sets its own status, SAVED or ERROR_SAVING, in place of EXPANDED
		            // and sends its own broadcast.
		            if ( saveAfterExpanding )
		    	    	savePlaylist( playlist, filename );
	    		} else {
        			setStatus( PlaylistStatus.ERROR_EXPANDING );
        			broadcastError( null, playlistId );
                }
        	}
        } else if ( SAVE_ACTION.equals(action) ) {
			setStatus( PlaylistStatus.SAVING );

    		// Saves whatever playlist is current when the intent is handled, which may come from a
    		// load or an expand.
    		Playlist playlist = currentPlaylist;
    		String filename = intent.getStringExtra(EXTRA_FILENAME);
    		savePlaylist( playlist, filename );
    	} else if ( CANCEL_ACTION.equals(action) ) {
    		// cancellation is handled in onStartCommand()
		}
    }

    @Override
    public int onStartCommand( final Intent intent, final int flags, final int startId )
    {
    	// This runs on the main thread as soon as the intent arrives, so it can flag a job that
    	// onHandleIntent is still running on the worker thread.
    	if ( null != intent && CANCEL_ACTION.equals( intent.getAction() ) ) {
    		m_cancelRequest = true;
    		if ( null != m_worker )
    			m_worker.state = LoadState.CANCELLED;
    		if ( null != m_expander )
    			m_expander.cancel();
    		// stopSelf stops the service, so onDestroy also runs its cancel checks.
    		stopSelf();
    	}
        // The CANCEL intent is still queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Every action string and SHARED_PREFERENCE_NAME are built from this prefix, which keeps its
     * trailing dot.
     */
    public static String getActionPrefix() 
    {
    	return "com.dalrinor.topnokiaringtone.Audio368102.PlaylistManager.";
    }
    
    public static final String SAVE_ACTION = getActionPrefix()+"action.SAVE";
    public static final String LOAD_ACTION = getActionPrefix()+"action.LOAD";
    public static final String EXPAND_ACTION = getActionPrefix()+"action.EXPAND";
	public static final String CANCEL_ACTION = getActionPrefix()+"action.CANCEL";

	/**
	 * Static, so it outlives each service instance and is shared with AudioService and other
	 * callers of setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	static void setCurrentPlaylist( final Playlist currentPlaylist)
	{
		Audio368102_PlaylistManager.currentPlaylist = currentPlaylist;
	}
}
