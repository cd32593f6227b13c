/*
 * Runs a soundboard screen that lists tracks, plays them through a bound audio service and offers
 * per-track actions: setting a ringtone, notification or alarm sound, sharing, caching and showing
 * track info. The playlist is either built in onCreate straight from resource arrays or delivered
 * by the playlist manager's LOADED and EXPANDED broadcasts. Each path ends in refreshAdapter, and
 * the broadcast paths also run syncPlaylistWithService, so the list and the service end up holding
 * the same Playlist. The playlist, audioService and cacheService fields are shared by the
 * receivers, service connections, menus and click handlers, and the code reaching them mostly
 * checks them for null because binding finishes asynchronously. Setting a sound goes through a
 * write-settings step and a storage-permission step, carried across callbacks in
 * pendingPermissionRequest and pendingItemId. Track info uses dialog 3 as a progress step that
 * starts a background fetch, and dialog 2 to show the result.
 */
package com.dalrinor.topnokiaringtone;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/** Soundboard activity. */
public class Audio368125
    extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener
{
    //---------------------------------------------------------------------------------------------
    // Inner classes
    //---------------------------------------------------------------------------------------------

    final class CacheSyncTask
        extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Activity whose playlist, cache service and audio service the task reads; doInBackground
         * returns FALSE at once when the playlist or cache service is null.
         */
        Audio368125 activity;

        /**
         * Walks every playlist item and brings its cache record in line with the disk. A record
         * flagged cached whose file is gone is flagged uncached. A DOWNLOADED record becomes
         * cached when its file exists and NONE when it does not. When the audio service is bound,
         * the walk also restarts queued downloads, marks stale PLAYING or STREAMING records
         * STOPPED and writes the live state of the current track. The returned flag tells
         * onPostExecute whether the list must be redrawn.
         */
        @Override
        protected Boolean doInBackground(Void... args)
        {
            Playlist playlist = activity.playlist;
            if (playlist == null || activity.cacheService == null)
            {
                return Boolean.FALSE;
            }

            boolean dataChanged = false;

            // downloadEnabled gates every file check below. With downloads disabled
            // cacheFileExists is never consulted, so every record flagged cached is treated as
            // missing and flagged uncached.
            boolean downloadEnabled = CacheSettings.isEnabled(),
                cleanupEnabled = CacheSettings.isQueueSyncEnabled();

            if (activity.audioService != null)
            {
                // The current track only counts when the service plays this same playlist;
                // otherwise currentAudioItem is AudioItem.empty() and each item's isSameAs test
                // runs against that empty item.
                boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem currentAudioItem = (isCurrentPlaylist ?
                    activity.audioService.getCurrentItem() : AudioItem.empty());

                int n = activity.playlist.size();
                // isCancelled is checked on each pass, so the cancel(true) issued in onStop ends
                // the walk between two items.
                for (int i = 0; i < n && !isCancelled(); ++i)
                {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    // Null entries are skipped without touching the cache.
                    if (audioItem == null) continue;

                    String trackUri = audioItem.url;
                    boolean isCurrentAudioItem = audioItem.isSameAs(currentAudioItem);

                    if (activity.cacheService.hasItem(trackUri))
                    {
                        CacheItem cacheItem = activity.cacheService.getItem(trackUri);
                        if (cacheItem.cached)
                        {
                            // Example: downloads enabled and the cached file deleted from disk, so
                            // cacheFileExists returns false, the record is flagged uncached and
                            // dataChanged makes the list redraw.
                            boolean cacheFileExists = (downloadEnabled && activity.cacheFileExists(cacheItem.filePath));
                            if (!cacheFileExists)
                            {
                                activity.cacheService.setCached(trackUri, false);
                                dataChanged = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            // A finished download not yet flagged cached is settled one way or the
                            // other, so dataChanged is set whether the file turned up or not.
                            boolean cacheFileExists = (downloadEnabled && activity.cacheFileExists(cacheItem.filePath));

                            if (cacheFileExists)
                            {
                                activity.cacheService.setCached(trackUri, true);
                            }
                            else
                            {
                                activity.cacheService.setState(trackUri, CacheItem.CacheState.NONE);
                            }

                            dataChanged = true;
                        }

                        CacheItem.CacheState cacheState = cacheItem.state;
                        // Queued items are restarted only when queue sync is enabled and the item
                        // is cacheable and not from a live source.
                        if (cleanupEnabled && cacheState == CacheItem.CacheState.QUEUED)
                        {
                            if (audioItem.isCacheable()
                                && !audioItem.source.isLive())
                            {
                                activity.cacheService.download(audioItem.url);
                            }
                        }
                        else if (cacheState == CacheItem.CacheState.PLAYING
                            || cacheState == CacheItem.CacheState.STREAMING)
                        {
                            // A PLAYING or STREAMING record is stale unless it belongs to the
                            // service's current track in this playlist; stale records become
                            // STOPPED.
                            if (!isCurrentPlaylist || !isCurrentAudioItem)
                            {
                                activity.cacheService.setState(trackUri, CacheItem.CacheState.STOPPED);

                                dataChanged = true;
                            }
                        }
                    }

                    // For the current track the service's live state is written: streaming gives
                    // STREAMING, playing from a file gives PLAYING, paused gives PAUSED. In any
                    // other state cacheService stays null, so nothing is written and dataChanged
                    // is left alone.
                    if (isCurrentPlaylist && isCurrentAudioItem)
                    {
                        CacheItem.CacheState newState = CacheItem.CacheState.NONE;
                        AudioCacheService cacheService = null;

                        if (activity.audioService.isPlaying())
                        {
                            if (activity.audioService.isStreaming())
                            {
                                cacheService = activity.cacheService;
                                newState = CacheItem.CacheState.STREAMING;
                            }
                            else
                            {
                                cacheService = activity.cacheService;
                                newState = CacheItem.CacheState.PLAYING;
                            }
                        }
                        else if (activity.audioService.isPaused())
                        {
                            cacheService = activity.cacheService;
                            newState = CacheItem.CacheState.PAUSED;
                        }

                        if (cacheService != null)
                        {
                            cacheService.setState(trackUri, newState);
                            dataChanged = true;
                        }
                    }
                }
            }
            else
            {
                // Without a bound audio service only the disk reconciliation runs; queued
                // downloads and playback states are left as they are.
                int n = activity.playlist.size();
                for (int i = 0; i < n && !isCancelled(); ++i)
                {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem == null) continue;

                    String trackUri = audioItem.url;
                    if (activity.cacheService.hasItem(trackUri))
                    {
                        CacheItem cacheItem = activity.cacheService.getItem(trackUri);
                        if (cacheItem.cached)
                        {
                            boolean cacheFileExists = (downloadEnabled && activity.cacheFileExists(cacheItem.filePath));
                            if (!cacheFileExists)
                            {
                                activity.cacheService.setCached(trackUri, false);
                                dataChanged = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            boolean cacheFileExists = (downloadEnabled && activity.cacheFileExists(cacheItem.filePath));

                            if (cacheFileExists)
                            {
                                activity.cacheService.setCached(trackUri, true);
                            }
                            else
                            {
                                activity.cacheService.setState(trackUri, CacheItem.CacheState.NONE);
                            }

                            dataChanged = true;
                        }
                    }
                }
            }

            return dataChanged;
        }

        @Override
        protected void onPostExecute(Boolean dataChanged)
        {
            // Runs on the main thread after the walk and redraws all rows only when the task was
            // not cancelled and at least one record changed.
            if (!isCancelled()
                && dataChanged
                && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Empty, so a cancelled task neither redraws nor reports anything.
         */
        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions; onReceive
     * reads the action but changes no field or view of this screen.
     */
    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.dalrinor.topnokiaringtone.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.dalrinor.topnokiaringtone.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED both adopt the manager's
     * current playlist, keep the repeat and shuffle modes this screen uses, sync it with the
     * service and refresh the list. NOT_LOADED starts an expansion from the resource arrays. The
     * end of an expansion, or an ERROR_EXPANDING status, stops the refresh spinner.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dalrinor.topnokiaringtone.Audio368125.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before this.playlist is replaced, so it asks whether the service had no
                // playlist or was playing the one shown so far; only then is the newly loaded
                // playlist pushed to the service.
                boolean applyToAudioService = (Audio368125.this.audioService != null &&
                    (Audio368125.this.audioService.getPlaylist() == null ||
                     Audio368125.this.audioService.getPlaylist().isSameAs(Audio368125.this.playlist)));

                // The modes are read before the swap because getRepeatMode may fall back to the
                // current playlist's value.
                Playlist.RepeatMode repeatMode = Audio368125.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio368125.this.getShuffleMode();
                Playlist playlist = Audio368125_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Audio368125.this.playlist = playlist;
                    Audio368125.this.playlist.repeatMode = repeatMode;
                    Audio368125.this.playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(Audio368125.this.playlist);

                    Audio368125.this.refreshAdapter();
                    // A loaded playlist is written back through the manager at once; the EXPANDED
                    // branch skips this because expandPlaylist already asks for
                    // SAVE_AFTER_EXPANDING.
                    Audio368125.this.savePlaylist();

                    if (applyToAudioService)
                    {
                        Audio368125.this.audioService.setPlaylist(
                            Audio368125.this.playlist);
                        Audio368125.this.audioService.playerType = (1);
                    }
                }
            }
            else if ("com.dalrinor.topnokiaringtone.Audio368125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When nothing could be loaded from the JSON file, the playlist is rebuilt from
                // the resource arrays, which ends in an EXPANDED or ERROR broadcast.
                expandPlaylist();
            }
            else if ("com.dalrinor.topnokiaringtone.Audio368125.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean applyToAudioService = (Audio368125.this.audioService != null &&
                    (Audio368125.this.audioService.getPlaylist() == null ||
                     Audio368125.this.audioService.getPlaylist().isSameAs(Audio368125.this.playlist)));

                Playlist.RepeatMode repeatMode = Audio368125.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio368125.this.getShuffleMode();
                Playlist playlist = Audio368125_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Audio368125.this.playlist = playlist;
                    Audio368125.this.playlist.repeatMode = repeatMode;
                    Audio368125.this.playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(Audio368125.this.playlist);

                    Audio368125.this.refreshAdapter();

                    if (applyToAudioService)
                    {
                        Audio368125.this.audioService.setPlaylist(
                            Audio368125.this.playlist);
                        Audio368125.this.audioService.playerType = (1);
                    }
                }

                // Stopped whether or not the manager returned a playlist, so the spinner ends
                // together with the expansion.
                Audio368125.this.stopRefreshAnimation();
            }
            else if ("com.dalrinor.topnokiaringtone.Audio368125.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.dalrinor.topnokiaringtone.Audio368125.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // STATUS carries a PlaylistStatus name; Enum.valueOf throws
                // IllegalArgumentException for any other string.
                String statusStr = intent.getStringExtra("com.dalrinor.topnokiaringtone.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            Audio368125.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the list, the seek bar and the status line from the audio service's broadcasts, but
     * only while the service plays this screen's playlist, so playback started from another screen
     * leaves this one untouched.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("com.dalrinor.topnokiaringtone.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.dalrinor.topnokiaringtone.extra.STATE");
                intent.getIntExtra("com.dalrinor.topnokiaringtone.extra.PLAYER_TYPE", 0);

                // Rebinds every row so each reflects the new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.dalrinor.topnokiaringtone.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are dropped while no seek bar is attached; the time label is
                // looked up on first use and shows the position formatted by TimeFormatter.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.dalrinor.topnokiaringtone.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    if (currentTimeView == null)
                    {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null)
                    {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                }
            }
            else if ("com.dalrinor.topnokiaringtone.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.dalrinor.topnokiaringtone.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.dalrinor.topnokiaringtone.broadcast.ERROR".equals(action))
            {
                // Only a non-null message reaches the status line, which also keeps it in
                // statusText for the saved state.
                String errorMessage = intent.getStringExtra("com.dalrinor.topnokiaringtone.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    //---------------------------------------------------------------------------------------------
    // Data members
    //---------------------------------------------------------------------------------------------

    private static boolean defaultFlag = true;
    /**
     * Shared by all instances of this screen; isParentReachable asks it with the argument
     * "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 until onCreate looks up the app name id, which both share actions use for their
     * last-resort message.
     */
    int appNameId = -1;

    /**
     * Set by audioConnection when the service binds and cleared in onDestroy; most code reaching
     * it checks for null because binding completes asynchronously.
     */
    private AudioService audioService;

    /**
     * Set when cacheConnection connects. While it is null, the context actions for downloading and
     * deleting fall back to intents sent to AudioCacheService.
     */
    private AudioCacheService cacheService;
    /**
     * -1 in both fields means no ringtone request is waiting. pendingPermissionRequest holds
     * the request type 1–3 and pendingItemId the track position.
     */
    private int pendingPermissionRequest = -1, pendingItemId = -1;
    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Looked up lazily by setStatusText, and reset to null in playTrackAt and onStop so the next
     * lookup finds the view that is current.
     */
    private TextView trackTitleView;
    /**
     * Created on first use and then reused with setText, so a new repeat-mode message replaces the
     * one on screen instead of queueing another toast.
     */
    private Toast toast = null;
    private int positionMarker = -536870913;
    private int durationMarker = -536870913;
    /**
     * bindRequested stops a second bindService while the first connection is still pending; onStop
     * unbinds only when it is set, then clears both flags.
     */
    private boolean serviceBound = false, bindRequested = false;
    /**
     * Follows cacheConnection: set on connect and cleared on disconnect.
     */
    private boolean cacheBound;
    private AudioCacheApi cacheApi;

    /**
     * Cleared in onStop; while it is null, POSITION_CHANGED broadcasts and progressUpdater skip
     * their updates.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * These flags decide which long-press menu entries appear and which selections are acted on;
     * all four start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Kept from onToolbarSwatchReady unless the color passed is -1.
     */
    private int toolbarColor;

    /**
     * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog, reset to 0 for each new result and restored after
     * the description has been laid out.
     */
    int trackInfoScrollY;
    /**
     * Text for the rows of the track-info dialog, filled by fillTrackInfo and saved across
     * recreation; a null or empty value hides its row.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
        trackInfoShoutcast, trackInfoDescription;
    /** Keeps the item for which we're getting the track info. The item may not be playing.  */
    AudioItem pendingItem;
    /**
     * The running track-info fetch; cleared when it reports, when the progress dialog is
     * cancelled, when opening an asset fails and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by differsFromLastBad and kept across recreation under the LastBad7Html key.
     */
    volatile String lastBadUrl;

    /**
     * True when the track resources describe an expandable playlist; decides whether onStop saves
     * the playlist and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the service and the playlist are ready; cleared
     * after either place tries it.
     */
    private boolean autoPlayPending;

    /**
     * Obtained in onCreate; every receiver is registered and unregistered through this
     * process-local broadcast manager.
     */
    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True only between onRetainCustomNonConfigurationInstance and the next onPause, so onDestroy
     * and onUserLeaveHint keep playback running through a configuration change.
     */
    private boolean retainingInstance;

    /**
     * The playlist shown in the list. It is replaced by the service's instance on bind or by the
     * manager's result, and each new instance reaches the adapter through refreshAdapter or
     * setPlaylist.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Found in onCreateOptionsMenu only when needRefreshAction is set and null otherwise, in which
     * case a refresh spinner waits for the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Saved across recreation, so a refresh started before the menu exists shows its spinner once
     * the menu is built.
     */
    private boolean startProgressOnOptionsMenuReady;
    private boolean needRefreshAction;
    /**
     * Last text shown in the status line, restored in onCreate.
     */
    private String statusText;
    boolean showingTrackInfo;
    /**
     * Track position taken from the launching intent's AutoPlayTrack extra, -1 for none; consumed
     * once by refreshAdapter or by the service connection.
     */
    private int autoPlayTrack = -1;
    /**
     * Created together with the activity on the main thread, so runnables posted to it run there.
     */
    private final android.os.Handler handler = new android.os.Handler();
    private boolean timeLabelVisible = false;
    /**
     * Display rotation seen in onCreate; onPause compares it with the current rotation to tell
     * rotating the device apart from leaving the screen.
     */
    private int displayRotation = -1;

    /**
     * Adopts or hands over the playlist when the audio service binds, then plays any track waiting
     * for auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder must be a ServiceBinder. Its serviceReference may yield null, and in that
            // case nothing below runs.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            // Marks the connection live, so playTrackAt does not bind again.
            serviceBound = true;

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist counts as none and this playlist is handed over; a
                // non-empty service playlist that is a different playlist is left alone, and this
                // screen keeps its own.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Same playlist: the service's instance replaces the local one and is given to
                    // the adapter, so the list and the service share one object; auto-play is
                    // turned off so binding alone starts nothing.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = (1);
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = (1);
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the intent wins over a plain auto-play request; both are
                // cleared so a later bind does not replay them.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // audioService keeps its last reference; only the flag is cleared, so the next
            // playTrackAt binds again.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.mergeCache("audio_cache.dat");
            cacheService.setCurrentFile("Audio368125_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // cacheService keeps its reference after a disconnect. Only the bound flag and the
            // cacheApi are cleared.
            cacheApi = null;
        }
    };

    /**
     * Each tick flips currentTimeView between visible and invisible. timeLabelVisible starts false,
     * so the first tick hides it.
     */
    private BlinkTimer timeLabelBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(timeLabelVisible ? View.VISIBLE : View.INVISIBLE);
                timeLabelVisible = !timeLabelVisible;
            }
        }
    });

    /**
     * Copies the service's position to the seek bar and time label, then reposts itself every 1000
     * ms while the service is playing; once playback is not running, it stops rescheduling.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null
                || seekBar == null)
            {
                return;
            }

            int position = audioService.getPosition();
            // -1 is the service's no-position value; the bar still receives it and the label shows
            // 0:00.
            if (position != -1)
            {
                seekBar.setProgress(position);

                if (currentTimeView == null)
                {
                    currentTimeView = findViewById(R.id.time_current);
                }
                if (currentTimeView != null) currentTimeView.setText(TimeFormatter.format(position));
            }
            else
            {
                seekBar.setProgress(position);
                if (currentTimeView == null)
                {
                    currentTimeView = findViewById(R.id.time_current);
                }
                if (currentTimeView != null) currentTimeView.setText("0:00");
            }

            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    //---------------------------------------------------------------------------------------------
    // Section: Private methods
    //---------------------------------------------------------------------------------------------

    private String buildTrackLabel(AudioItem audioItem)
    {
        // Builds "title (album, artist, year)" from the parts present, appends the url for
        // shareable items and wraps the result in the listening_to string. Example: title "Song",
        // no album, artist "Band", year "1999" gives "Song (Band, 1999)". With no title the url
        // alone is used and nothing more is appended.
        String trackLabel = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0),
                    hasArtist = (artist != null && artist.length() > 0),
                    hasYear = (year != null && year.length() > 0);

                // Without any of album, artist or year, the title stands alone without
                // parentheses.
                if (hasAlbum || hasArtist || hasYear)
                {
                    trackLabel = title + " (";

                    if (hasAlbum)
                    {
                        trackLabel += album;
                        if (hasArtist)
                        {
                            trackLabel += ", " + artist;
                        }
                        if (hasYear)
                        {
                            trackLabel += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        trackLabel += artist;
                        if (hasYear)
                        {
                            trackLabel += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        trackLabel += year;
                    }

                    trackLabel += ")";
                }
                else
                {
                    trackLabel = title;
                }

                // Shareable items add their url after a space, so "Song (Band, 1999)" becomes that
                // text, a space and the url.
                if (audioItem.isShareable())
                {
                    if (trackLabel.length() > 0) trackLabel += " ";
                    trackLabel += audioItem.url;
                }
            }
            else
            {
                // Untitled items fall back to their url; with no url either, the label stays
                // empty.
                String uri = audioItem.url;
                if (uri != null && uri.length() > 0)
                {
                    trackLabel = audioItem.url;
                }
            }
        }

        // listening_to formats the label into the full message; a null item formats an empty
        // label.
        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * Stores the request, then asks the user to open the system page that grants write-settings
     * access; onActivityResult continues from there.
     */
    private void ensureWriteSettingsPermission(int requestCode, int itemId)
    {
        // Stored first, so the result of the settings page in onActivityResult can resume this
        // same request.
        pendingPermissionRequest = requestCode;
        pendingItemId = itemId;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                // One listener serves both buttons (see showConfirmDialog), so the switch tells
                // them apart; any button other than OK drops the pending request.
                switch (i)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the write-settings page for this app's package; request code 50
                        // routes the return to onActivityResult.
                        intent.setData(Uri.parse("package:com.dalrinor.topnokiaringtone"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                // Dismissing with back or an outside touch also drops the request.
                pendingPermissionRequest = -1;
                pendingItemId = -1;
            }
        });
    }

    /**
     * Runs the sound request at once when storage access is granted; otherwise asks for
     * WRITE_EXTERNAL_STORAGE, explaining first when the platform says a rationale is due, and
     * leaves the rest to onRequestPermissionsResult.
     */
    private void ensureStoragePermission(int requestCode, int itemId)
    {
        // Stored before the check so onRequestPermissionsResult, which gets only the request code,
        // can find the track.
        pendingPermissionRequest = requestCode;
        pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(Audio368125.this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale is due, a confirm dialog explains before the system prompt;
            // otherwise the prompt appears at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio368125.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            switch (i)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the pending type, which
                                    // onRequestPermissionsResult maps back to the sound type.
                                    ActivityCompat.requestPermissions(Audio368125.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingItemId = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            pendingPermissionRequest = -1;
                            pendingItemId = -1;
                        }
                    });
            }
            else
            {
                // Uses requestCode directly; it equals pendingPermissionRequest stored above.
                ActivityCompat.requestPermissions(Audio368125.this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        }
        else
        {
            // Request types 1-3 map to ringtone, notification sound and alarm sound
            switch (requestCode)
            {
                case 1:
                    setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Access was already granted, so the request is complete and both fields return to -1.
            pendingPermissionRequest = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Hands playlist to the service. If the service holds different content that belongs to
     * another playlist, it is left untouched. If it holds the same playlist with changed content,
     * playlist takes over the service's current position so playback does not jump. Whenever the
     * service has a playlist, its playback state is copied over.
     */
    private void syncPlaylistWithService(Playlist playlist)
    {
        // Nothing happens until the service is bound.
        if (audioService == null || playlist == null) return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.isDebug();
            // Compares with the field, which every caller passes as the argument; equal content
            // needs no repositioning.
            if (!servicePlaylist.equalsContent(Audio368125.this.playlist))
            {
                if (!servicePlaylist.isSameAs(playlist))
                {
                    return;
                }

                // Example: the service's index is 4 but its item 4 is no longer its current item,
                // so the current item is searched in the new playlist, first as an item and then
                // by its url. If neither search finds it, position stays -1.
                int position = servicePlaylist.getCurrentIndex();
                if (position == -1
                    || !AudioItem.isSame(
                    servicePlaylist.getItem(position), audioService.getCurrentItem()))
                {
                    //Service playlist has an out-of-sync position

                    position = -1;
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null)
                    {
                        position = playlist.indexOf(audioItem);
                        if (position == -1)
                        {
                            position = playlist.indexOf(audioItem.url);
                        }
                    }
                }

                // Only a valid index is applied, so -1 keeps the playlist's own current index.
                if (playlist.isValidIndex(position))
                {
                    playlist.setCurrentIndex(position);
                }
            }

            // The service's playback state carries over to the playlist handed back to it.
            playlist.playbackState = audioService.getPlaybackState();
        }

        // Reached with or without a service playlist; the only early return above is for a
        // different playlist with different content.
        audioService.setPlaylist(playlist);
        audioService.playerType = (1);
    }

    /**
     * Null or empty names and an unbound cache service all count as missing; otherwise the cache
     * service resolves the name to a path, which is checked on disk.
     */
    private boolean cacheFileExists(String fileName)
    {
        return cacheService != null
            && fileName != null
            && fileName.length() > 0
            && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True only for a non-null value that differs from lastBadUrl. A live stream whose uri equals
     * it gets no remote fetch and shows empty shoutcast info.
     */
    private boolean differsFromLastBad(String url)
    {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Applies the mode to the service and the playlist when present and stores its name under
     * REPEAT_MODE, where getRepeatMode reads it back. commit writes synchronously, so the stored
     * value is in place before this returns. A non-empty statusText is shown in the shared toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = (repeatMode);
        }

        SharedPreferences prefs = getSharedPreferences(
            "com.dalrinor.topnokiaringtone.SoundBoardActivity",
            Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(statusText);
                toast.show();
            }
        }
    }

    /**
     * The OK and Cancel buttons share okListener, which receives BUTTON_POSITIVE or
     * BUTTON_NEGATIVE; back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Stores the text for the saved state even when the title view is missing, so a recreated
     * screen still shows it.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, a non-live source and,
     * for TYPE_RINGTONE, a phone radio; each failure shows a toast and stops. A passing item goes
     * to SetRingtoneService with the item, the playlist's folder and the type.
     */
    private void setAsRingtone(int itemId, int ringtoneType)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(Audio368125.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = (playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null);
        if (audioItem != null)
        {
            if (audioItem.source.isLive())
            {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                return;
            }

            if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
            {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(Audio368125.this, SetRingtoneService.class);
            intent.putExtra("com.dalrinor.topnokiaringtone.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.dalrinor.topnokiaringtone.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.dalrinor.topnokiaringtone.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        }
        else
        {
            Toast.makeText(Audio368125.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String ringtoneTypeName = null;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringtoneTypeName;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAgeMilisecs on
     * unchanged. Callers pass 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, or 0; the result comes
     * back through PlaylistManagerReceiver.
     */
    private void startLoadService(long maxAgeMilisecs)
    {
        Intent intent = new Intent(
            "com.dalrinor.topnokiaringtone.Audio368125.PlaylistManager.action.LOAD",
            null,
            this,
            Audio368125_PlaylistManager.class);

        intent.putExtra(
            "com.dalrinor.topnokiaringtone.PlaylistManager.extra.FILENAME",
            "Audio368125_playlist.json");

        intent.putExtra(
            "com.dalrinor.topnokiaringtone.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMilisecs);

        startService(intent);
    }

    /**
     * Moves the playlist cursor, then, when the adapter has an item there and the service is
     * bound, hands the playlist to the service and starts playback with an explicit play intent
     * for that position. The item comes from the adapter, so a position the adapter lacks plays
     * nothing, though the cursor has already moved.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem =
            (adapter == null ? null : ((PlaylistAdapter)adapter).getItem(position));

        if (audioItem != null
            && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = (1);
            // Auto-play is turned off because the play intent below names the track.
            audioService.setAutoPlay(false);

            Intent intent = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
            intent.putExtra(
                "com.dalrinor.topnokiaringtone.extra.TRACK_INDEX",
                position);

            startService(intent);

            // Makes setStatusText look the title view up again.
            trackTitleView = null;
            // Binds only while no connection is live; bindRequested lets onStop unbind it later.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Creates the adapter on the first call and otherwise swaps in the current playlist, restores
     * the scroll position saved by saveListIndex, then handles a pending auto-play. Auto-play
     * starts only when the service is stopped, or paused on another playlist, so returning to this
     * screen does not restart or override playback of this playlist.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio368125));
        }
        else
        {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                ((PlaylistAdapter)adapter).setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's private file, the same one saveListIndex writes.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play needs both the playlist and the service; while either is missing the request
        // is kept, and the service connection picks it up on bind.
        if (playlist == null
            || audioService == null
            )
        {
            return;
        }

        if (autoPlayTrack >= 0)
        {
            boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
            // Example: the service paused on another screen's playlist counts as free and the
            // requested track starts; paused on this playlist, the pause is kept.
            if (audioService.isStopped() ||
                (audioService.isPaused() && !isCurrentPlaylist))
            {
                playTrackAt(autoPlayTrack);
            }

            // Cleared even when playback did not start, so the request is tried only once.
            autoPlayTrack = -1;
            autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
            boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                (audioService.isPaused() && !isCurrentPlaylist))
            {
                playTrackAt(0);
            }

            autoPlayPending = false;
        }
    }

    /**
     * Reads the stored REPEAT_MODE name, with OFF when none is stored. Enum.valueOf never returns
     * null, so the fallbacks below apply only when no preferences object comes back; an unknown
     * stored name throws IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences(
            "com.dalrinor.topnokiaringtone.SoundBoardActivity",
            Context.MODE_PRIVATE);
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
                "REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Returns SEQUENTIAL; expandPlaylist, onCreate and the receivers use the result as the
     * playlist's shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the first fully visible row as listIndex for refreshAdapter; -1, meaning no row is
     * fully visible, is stored as 0.
     */
    private void saveListIndex()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", listIndex);
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True when the service is bound and holds this screen's playlist according to isSameAs; the
     * receivers and the prev and next buttons use it to choose between driving the service and
     * moving the local cursor.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null
            && playlist != null
            && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 write-settings access is granted at install time, so it is reported as held.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, as on a device without a
     * radio, gives false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
            || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /** Asks the playlist manager to expand the playlist and save it afterwards.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
            "com.dalrinor.topnokiaringtone.Audio368125.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio368125_PlaylistManager.class);

        // The seed playlist carries only the path, modes and class name; the tracks come from the
        // four resource arrays passed below.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio368125/playlist_835152_495624_368125";
        builder.loadMode = Playlist.LoadMode.MANUAL;
        builder.shuffleMode = (getShuffleMode());
        builder.repeatMode = (getRepeatMode());
        builder.className = (getClass().getName());

        // Set before startService so the manager finds the seed when it handles EXPAND.
        Audio368125_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra(
            "com.dalrinor.topnokiaringtone.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio368125_track_files);
        intent.putExtra(
            "com.dalrinor.topnokiaringtone.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio368125_track_titles);
        intent.putExtra(
            "com.dalrinor.topnokiaringtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio368125_track_descriptions);
        intent.putExtra(
            "com.dalrinor.topnokiaringtone.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio368125_track_types);
        intent.putExtra(
            "com.dalrinor.topnokiaringtone.PlaylistManager.extra.FILENAME",
            "Audio368125_playlist.json");
        intent.putExtra(
            "com.dalrinor.topnokiaringtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);

        startService(intent);
        // The spinner is stopped by the PLAYLIST_EXPANDED broadcast or by an ERROR_EXPANDING
        // status.
        startRefreshAnimation();
    }

    /**
     * Returns "soundboard_event".
     */
    private static String getAnalyticsEvent()
    {
        return ("Soundboard".toLowerCase() + "_event");
    }

    /**
     * If the refresh menu item does not exist yet, startProgressOnOptionsMenuReady stays true and
     * onCreateOptionsMenu starts the animation later. Once it is started on the item, the flag is
     * cleared. The flag is saved as StartProgressWhenActionReady.
     */
    private void startRefreshAnimation()
    {
        boolean activated = true;
        if (refreshMenuItem != null)
        {
            activated = false;
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
        startProgressOnOptionsMenuReady = activated;
    }

    /**
     * Removes the spinner and drops any deferred start, so a menu built later shows no spinner.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressOnOptionsMenuReady = false;
    }

    /** Asks the playlist manager to save the playlist.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
            "com.dalrinor.topnokiaringtone.Audio368125.PlaylistManager.action.SAVE",
            null,
            Audio368125.this,
            Audio368125_PlaylistManager.class);
        intent.putExtra(
            "com.dalrinor.topnokiaringtone.PlaylistManager.extra.FILENAME",
            "Audio368125_playlist.json");

        // Handed to the manager before the SAVE intent so the manager saves this instance.
        Audio368125_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Fills the track-info fields from the item and optional shoutcast data. ShoutcastInfo.empty()
     * is compared by identity, so only that exact instance counts as no data. A non-empty stream
     * title follows the item title after two line separators. Example: "Radio", separator,
     * separator, "Now Song". Artist, album and year come from the track's tags; without tags they
     * are emptied, which hides those rows in the dialog.
     */
    private void fillTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo, TrackInfo trackTags)
    {
        String shoutcastText;
        if (shoutcastInfo != null
            && shoutcastInfo != ShoutcastInfo.empty())
        {
            String lineSeparator = System.getProperty("line.separator");

            trackInfoTitle = (
                shoutcastInfo.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle()
                    : audioItem.title
                    );

            // Five lines joined by the line separator: online or offline status, current and
            // unique listeners, peak listeners, maximum listeners and bitrate, each formatted from
            // a string resource.
            shoutcastText =
                getString((shoutcastInfo.online != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline)) +
                    lineSeparator +
                    getString(R.string.metadata_current_listeners,
                        shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) +
                    lineSeparator +
                    getString(R.string.metadata_peak_listeners,
                        shoutcastInfo.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners,
                        shoutcastInfo.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate,
                        shoutcastInfo.bitrate);
        }
        else
        {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = (trackTags != null ? trackTags.artist : "");
        trackInfoAlbum = (trackTags != null ? trackTags.album : "");
        trackInfoYear = (trackTags != null ? trackTags.year : "");
        trackInfoDescription = audioItem.description;
    }

    /**
     * Drops the fetch bookkeeping at once, then on the main thread closes the progress dialog,
     * fills the fields and opens dialog 2 scrolled to the top.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo,
                               final TrackInfo trackTags)
    {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    fillTrackInfo(audioItem, shoutcastInfo, trackTags);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog because onPrepareDialog fills
                    // dialog 2 only while it is true.
                    showDialog(2);

                    differsFromLastBad(audioItem.url);
                }
            });
        }
    }

    //---------------------------------------------------------------------------------------------
    // Section: Protected methods
    //---------------------------------------------------------------------------------------------

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio368125_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared parentChecker whether a parent screen can be reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names for the parent lookup come from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    //---------------------------------------------------------------------------------------------
    // Section: Activity lifecycle
    //---------------------------------------------------------------------------------------------

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the list, restores the saved state and takes the auto-play request from the intent.
     * The playlist then arrives in one of three ways: loading the saved JSON when the tracks are
     * expandable, building it here from the resource arrays otherwise, or, when the manager is
     * already loading or expanding, waiting for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio368125_activity_title);
        recyclerView = findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean wasShowingTrackInfo = false;

        // Looked up only while still -1.
        if (appNameId == -1)
        {
            appNameId = ResourceNames.getAppNameId(this);
        }

        if (savedInstanceState != null)
        {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;

            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            // A track-info fetch in progress when the state was saved counts as showing info,
            // which also changes the load age passed below.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                wasShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // setStatusText may not find the title view this early, but statusText still keeps the
            // value.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setStatusText(statusText);
            }

            startProgressOnOptionsMenuReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // AutoPlayTrack names a position to play once ready; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is busy no new request is sent, and its result arrives through
        // PlaylistManagerReceiver.
        if (!Audio368125_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio368125_track_types, R.array.Audio368125_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Example: a normal start passes 86,400,000 ms, one day; a recreation with the
                // track-info dialog open or a fetch pending passes 0.
                startLoadService(!showingTrackInfo && !wasShowingTrackInfo ? 24 * 60 * 60 * 1000 :
                    0);
            }
            else
            {
                // Non-expandable tracks are built here on the main thread and shown at once, with
                // no round trip through the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio368125/playlist_835152_495624_368125";
                builder = builder.addTracks(this,
                    R.array.Audio368125_track_files,
                    R.array.Audio368125_track_titles,
                    R.array.Audio368125_track_descriptions,
                    R.array.Audio368125_track_types);
                builder.loadMode = Playlist.LoadMode.MANUAL;
                builder.shuffleMode = (getShuffleMode());
                builder.repeatMode = (getRepeatMode());
                builder.className = (getClass().getName());
                playlist = builder.build();

                refreshAdapter();
            }
        }
        else
        {
            // After a recreation the restored flags are kept; on a first start they are computed
            // here.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio368125_track_types, R.array.Audio368125_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio368125_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this,
            findViewById(R.id.contentAdLayout));

        Display display =
            ((WindowManager)getSystemService(WINDOW_SERVICE))
               .getDefaultDisplay();
        // Stored for onPause; -1 remains when no display is returned.
        if (display != null) displayRotation = display.getRotation();
    }

    /**
     * Binds the soundboard service, creating it if needed, and registers the three local
     * receivers. Each step is guarded, so a repeated onStart neither binds nor registers twice;
     * onStop undoes all of them.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            // The bind intent names the START action and player type 1, the type this screen also
            // sets on the service elsewhere.
            Intent intent = new Intent("com.dalrinor.topnokiaringtone.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.dalrinor.topnokiaringtone.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dalrinor.topnokiaringtone.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalrinor.topnokiaringtone.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalrinor.topnokiaringtone.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalrinor.topnokiaringtone.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalrinor.topnokiaringtone.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dalrinor.topnokiaringtone.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalrinor.topnokiaringtone.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dalrinor.topnokiaringtone.Audio368125.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalrinor.topnokiaringtone.Audio368125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalrinor.topnokiaringtone.Audio368125.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalrinor.topnokiaringtone.Audio368125.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalrinor.topnokiaringtone.Audio368125.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Stops playback when the screen is left, but only when the display rotation still matches the
     * one seen in onCreate, so a pause caused by rotating the device leaves playback running. The
     * list position is saved on every pause.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        if (audioService != null && audioService.isPlaying())
        {
            Display display =
                ((WindowManager)getSystemService(WINDOW_SERVICE))
                    .getDefaultDisplay();
            if (display != null)
            {
                int rotation = display.getRotation();
                if (displayRotation == rotation)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
            }
        }

        saveListIndex();

        // Reset here; during a configuration change onRetainCustomNonConfigurationInstance runs
        // after onPause and sets it again before onDestroy.
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds the audio service and unregisters every receiver. Views are dropped so
     * the next onStart cycle looks up fresh ones.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            boolean isManagerBusy = Audio368125_PlaylistManager.isSavingOrExpanding(this);
            if (!isManagerBusy)
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (bindRequested)
        {
            // Unbinding follows bindRequested rather than serviceBound, so a bind that has not
            // connected yet is released too.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Writes the keys onCreate reads back. The dialog's scroll offset is taken from the live view
     * only while the track-info dialog is showing; otherwise no offset is saved and onCreate reads
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo
            && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressOnOptionsMenuReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For expandable playlists, refreshes ads and picks up work the manager finished while the
     * screen was stopped: an EXPANDED status runs the expansion again, and a SAVED status reloads
     * the JSON with a one-day maximum age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio368125_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                startLoadService(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Stops playback unless the instance is being retained through a configuration change, cancels
     * any track-info fetch and drops the service reference before the base class tears down.
     */
    @Override
    protected void onDestroy()
    {
        if (audioService != null
            && !retainingInstance
            && audioService.isPlaying())
        {
            Intent stopIntent = new Intent(audioService.getStopAction(),
                null,
                this,
                audioService.getClass());
            startService(stopIntent);
        }

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    //---------------------------------------------------------------------------------------------
    // Section: Options menu
    //---------------------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the menu, shows share as an action when enabled and keeps the refresh item only
        // when the playlist can be refreshed; a refresh started before the menu existed gets its
        // spinner here.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            // Keeping the item lets startRefreshAnimation and stopRefreshAnimation set its action
            // view.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressOnOptionsMenuReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the repeat entry that matches the stored mode; OFF, and any value the switch does not
     * list, check repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu repeatModesMenu = repeatModeItem.getSubMenu();
            if (repeatModesMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuResId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        menuResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuResId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem modeItem = repeatModesMenu.findItem(menuResId);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the menu actions here; shuffle items, repeat items without a playlist and unknown
     * ids go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // This screen always answers with the no-current-track message.
                Toast.makeText(this, getString(R.string.no_current_track), Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, because the expanded playlist
                // reaches the adapter through refreshAdapter, which scrolls to the saved index.
                saveListIndex();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
            {
                String shareMessage = "";

                // Prefers the service's now-playing text, skipped when it equals
                // R.string.no_track, plus the uri of a remote item. Next comes the playlist's
                // current track, and last the app name from appNameId.
                if (audioService != null
                    && audioService.hasCurrentTrack())
                {
                    String trackLabel = audioService.getNowPlayingText();
                    if (trackLabel != null && trackLabel.length() > 0)
                    {
                        if (!trackLabel.equals(getString(R.string.no_track)))
                        {
                            shareMessage += getString(R.string.listening_to, trackLabel);
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null
                        && audioItem.isShareable())
                    {
                        if (shareMessage.length() > 0) shareMessage += " ";
                        shareMessage += audioItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Example: with no service track and the playlist on index 2, the message is
                    // buildTrackLabel of item 2.
                    shareMessage = buildTrackLabel(playlist.getCurrentItem());
                }
                else {
                    shareMessage = "";
                }
                // An empty message falls back to listening_to with the app name.
                if (shareMessage.length() == 0)
                {
                    shareMessage =
                        getString(R.string.listening_to,
                            ResourceNames.getAppName(this, appNameId));
                }

                // ACTION_SEND with text/plain lets the user pick any app that accepts shared text.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(intent);
            }
            break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    //---------------------------------------------------------------------------------------------
    // Section: ContextMenu
    //---------------------------------------------------------------------------------------------

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemId)
    {
        // Builds the long-press menu for a track: the header is its title, and every entry carries
        // the track position as its item id, which onContextItemSelected uses to find the track.
        // An invalid position adds nothing.
        if (playlist != null
            && playlist.isValidIndex(itemId))
        {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Group ids: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share
            if (ringtoneEnabled
                && hasTelephony())
            {
                menu.add(1, itemId, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, itemId, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, itemId, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled)
            {
                menu.add(4, itemId, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id, with the item id as track position; an item id of -1 and unknown
     * groups go to the base class. Groups 1 to 4 come from onCreateItemContextMenu, and the other
     * groups handled here use the same item-id convention.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;

        int itemId = item.getItemId();
        if (itemId != -1)
        {
            switch (item.getGroupId())
            {
                case 14: // play
                    playTrackAt(itemId);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case 15: // stream
                    playTrackAt(itemId);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case 11: // play through the cache service
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null
                            && audioItem.isCacheable()
                            && !audioItem.source.isLive())
                        {
                            // Separate request codes from IdGenerator keep this PendingIntent and
                            // the load PendingIntent below from matching other PendingIntents that
                            // use the same code.
                            int requestId = IdGenerator.next();

                            String title = audioItem.title;

                            // The play intent is not started now; it is wrapped in a PendingIntent
                            // that the cache fires after the download, and it carries the playlist
                            // id, the manager's action prefix, the title and a PendingIntent for
                            // loading the saved playlist.
                            Intent intent = new Intent("com.dalrinor.topnokiaringtone.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                            intent.putExtra(
                                "com.dalrinor.topnokiaringtone.extra.TRACK_INDEX",
                                itemId);
                            intent.putExtra("com.dalrinor.topnokiaringtone.extra.PLAYER_TYPE", 1);

                            if (playlist != null)
                            {
                                intent.putExtra("com.dalrinor.topnokiaringtone.extra.PLAYLIST_ID",
                                    playlist.id);
                            }
                            intent.putExtra("com.dalrinor.topnokiaringtone.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio368125_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                intent.putExtra("com.dalrinor.topnokiaringtone.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio368125_PlaylistManager.createLoadIntent(this, "Audio368125_playlist.json");
                            intent.putExtra("com.dalrinor.topnokiaringtone.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestId, intent, 0);
                            if (pendingIntent != null)
                            {
                                // A bound cache service takes the download directly; otherwise a
                                // DOWNLOAD intent with autoplay set asks AudioCacheService for the
                                // same through startService.
                                if (cacheService != null)
                                {
                                    cacheService.startDownload(audioItem.url, false, true, pendingIntent);
                                }
                                else
                                {
                                    Intent downloadIntent =
                                        new Intent("com.dalrinor.topnokiaringtone.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra(
                                        "com.dalrinor.topnokiaringtone.extra.FROM_URI",
                                        audioItem.url);
                                    downloadIntent.putExtra("com.dalrinor.topnokiaringtone.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dalrinor.topnokiaringtone.extra.AUTOPLAY_INTENT", pendingIntent);

                                    startService(downloadIntent);
                                }

                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    handled = true;
                    break;

                case 12: // download to the cache
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Live sources and non-cacheable items are ignored, as in group 11.
                        if (audioItem != null
                            && audioItem.isCacheable()
                            && !audioItem.source.isLive())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.url);
                            }
                            else
                            {
                                Intent downloadIntent =
                                    new Intent("com.dalrinor.topnokiaringtone.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                    "com.dalrinor.topnokiaringtone.extra.FROM_URI",
                                    audioItem.url);
                                downloadIntent.putExtra("com.dalrinor.topnokiaringtone.extra.AUTOPLAY", false);

                                startService(downloadIntent);
                            }
                        }
                    }

                    handled = true;
                }
                break;

                case 13: // cancel download
                {
                    // Cancelling needs the bound cache service; without it the selection is still
                    // reported as handled.
                    if (playlist != null
                        && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }

                    handled = true;
                }
                break;

                case 19: // delete cached file
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteFromCache(audioItem.url);
                            }
                            else
                            {
                                Intent deleteIntent =
                                    new Intent("com.dalrinor.topnokiaringtone.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra(
                                    "com.dalrinor.topnokiaringtone.extra.FROM_URI",
                                    audioItem.url);

                                startService(deleteIntent);
                            }
                        }
                    }

                    handled = true;
                }
                break;

                case 18: // reset cache state
                {
                    boolean changed = false;
                    if (audioService != null
                        && playlist != null)
                    {
                        // When the item is the service's current track, the player is reset before
                        // its stored progress is zeroed; any other item only has its stored
                        // progress set to 0.
                        if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId))
                        {
                            audioService.playerType = (1);
                            audioService.setAutoPlay(false);
                            audioService.reset();

                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUrl(itemId), 0);
                            }

                            changed = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUrl(itemId), 0);
                            changed = true;
                        }
                    }

                    // Rows are redrawn only when something was reset.
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }

                    handled = true;
                }
                break;

                case 16: // pause
                {
                    // Pause acts only on the track the service is playing from this playlist;
                    // other rows ignore it.
                    if (audioService != null
                        && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = (1);

                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                        startService(intent);
                    }

                    handled = true;
                }
                break;

                case 17: // stop
                {
                    // Stop follows the same rule as pause: only the service's current track of
                    // this playlist is affected.
                    if (audioService != null
                        && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = (1);

                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                        startService(intent);
                    }

                    handled = true;
                }
                break;

                case 6: // track info
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            audioItem.source.isLive();
                            // Kept in pendingItem so onPrepareDialog for dialog 3 knows which item
                            // to fetch and onSaveInstanceState can keep it across recreation.
                            pendingItem = audioItem;

                            showDialog(3);
                        }
                    }

                    handled = true;
                }
                break;

                case 1: // set as ringtone
                    if (ringtoneEnabled)
                    {
                        // On API 23 and later without write-settings access, the settings page
                        // comes first and onActivityResult continues to the storage step.
                        if (canWriteSettings())
                        {
                            ensureStoragePermission(1, itemId);
                        }
                        else
                        {
                            ensureWriteSettingsPermission(1, itemId);
                        }
                        handled = true;
                    }
                    break;

                case 2: // set as notification sound
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            ensureStoragePermission(2, itemId);
                        }
                        else
                        {
                            ensureWriteSettingsPermission(2, itemId);
                        }
                        handled = true;
                    }
                    break;

                case 3: // set as alarm sound
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            ensureStoragePermission(3, itemId);
                        }
                        else
                        {
                            ensureWriteSettingsPermission(3, itemId);
                        }
                        handled = true;
                    }
                    break;

                case 4: // share
                {
                    if (shareMenuEnabled)
                    {
                        Intent intent = null;

                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null)
                            {
                                // buildTrackLabel already wraps the label in listening_to.
                                String message = buildTrackLabel(audioItem);
                                if (message.length() == 0)
                                {
                                    message =
                                        getString(R.string.listening_to,
                                            ResourceNames.getAppName(this, appNameId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                            handled = true;
                        }

                        handled = true;
                    }
                }
                break;

                default:
                    handled = super.onContextItemSelected(item);
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    //---------------------------------------------------------------------------------------------
    // Section: Dialogs
    //---------------------------------------------------------------------------------------------

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        // 2: track info, 3: track info progress
        switch (id)
        {
            case 3:
                // Indeterminate progress shown while a track-info task runs; cancelling it stops
                // the task.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // A cancelled task delivers nothing, so a late result is dropped.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder =
                    new AlertDialog.Builder(this)
                        .setCancelable(true);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        // OK and cancel both clear showingTrackInfo, so a recreated screen does
                        // not reopen the dialog.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields every time it is shown. Dialog 3 starts the
     * fetch for pendingItem, choosing the remote, asset or local task by the item's source, and
     * removes itself when there is nothing to fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                // Skipped while showingTrackInfo is false, so the view keeps whatever it showed
                // before.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView;
                    View headingView;
                    View lineView;
                    int resId;

                    resId = R.id.title_text;
                    textView = trackInfoView.findViewById(resId);
                    if (textView != null)
                    {
                        String title = trackInfoTitle;
                        // A null or empty title shows track_has_no_title.
                        if (title == null || title.length() <= 0)
                        {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }

                    resId = R.id.artist_heading;
                    headingView = trackInfoView.findViewById(resId);

                    resId = R.id.artist_line;
                    lineView = trackInfoView.findViewById(resId);

                    resId = R.id.artist_text;
                    textView = trackInfoView.findViewById(resId);

                    // Each row below follows one rule: a non-empty value shows its heading, line
                    // and text; otherwise all three are GONE, so no blank row is left.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    resId = R.id.album_heading;
                    headingView = trackInfoView.findViewById(resId);

                    resId = R.id.album_line;
                    lineView = trackInfoView.findViewById(resId);

                    resId = R.id.album_text;
                    textView = trackInfoView.findViewById(resId);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    resId = R.id.year_heading;
                    headingView = trackInfoView.findViewById(resId);

                    resId = R.id.year_line;
                    lineView = trackInfoView.findViewById(resId);

                    resId = R.id.year_text;
                    textView = trackInfoView.findViewById(resId);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    resId = R.id.shoutcast_heading;
                    headingView = trackInfoView.findViewById(resId);

                    resId = R.id.shoutcast_line;
                    lineView = trackInfoView.findViewById(resId);

                    resId = R.id.shoutcast_text;
                    textView = trackInfoView.findViewById(resId);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    resId = R.id.description_heading;
                    headingView = trackInfoView.findViewById(resId);

                    resId = R.id.description_line;
                    lineView = trackInfoView.findViewById(resId);

                    resId = R.id.description_text;
                    textView = trackInfoView.findViewById(resId);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll happens after the new text is laid out;
                                // ScrollView clamps scrollTo to the current content height, so an
                                // earlier call could stop short.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // No item to fetch, for example after a cancel: the dialog is removed on a later
                // pass of the message loop instead of while it is being prepared.
                if (pendingItem == null)
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }
                else
                {
                    final AudioItem trackAudioItem = pendingItem;
                    // Live streams fetch remote info unless the uri matches lastBadUrl. In that
                    // case the dialog opens with no shoutcast data.
                    if (trackAudioItem.source.isLive())
                    {
                        if (differsFromLastBad(trackAudioItem.url))
                        {
                            pendingItem = trackAudioItem;
                            // A cancelled task delivers nothing to either callback.
                            RemoteTrackInfoTask.InfoListener callback = new RemoteTrackInfoTask.InfoListener()
                            {
                                @Override
                                public void onInfoLoaded(ShoutcastInfo shoutcastInfo)
                                {
                                    // The task has finished, so its reference is dropped before
                                    // showTrackInfo clears the rest.
                                    trackInfoTask = null;

                                    showTrackInfo(trackAudioItem, shoutcastInfo, null);
                                }

                                @Override
                                public void onError(String url, int errorCode)
                                {
                                    // Only error codes -3 and -1 store the stream's url in
                                    // lastBadUrl. Any other code is dropped.
                                    if (errorCode != -3 && errorCode != -1) return;

                                    lastBadUrl = url;
                                }
                            };

                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                            trackInfoTask = remoteTask;
                            // Runs RemoteTrackInfoTask on the stream url; the result or error
                            // comes back through callback.
                            remoteTask.execute(trackAudioItem.url);
                        }
                        else
                        {
                            showTrackInfo(trackAudioItem, ShoutcastInfo.empty(), null);
                        }
                    }
                    else
                    {
                        pendingItem = trackAudioItem;
                        // Non-live items show their tags; the shoutcast part is
                        // ShoutcastInfo.empty(), which fillTrackInfo treats as no data.
                        InfoCallback callback = new InfoCallback()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo trackTags)
                            {
                                trackInfoTask = null;

                                showTrackInfo(trackAudioItem, ShoutcastInfo.empty(), trackTags);
                            }
                        };

                        // Assets are opened here as a file descriptor for AssetInfoTask; any other
                        // item passes its url to LocalTrackInfoTask.
                        if (trackAudioItem.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try
                            {
                                String filename = trackAudioItem.url;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                // Example: folder "sounds" and url "a.mp3" open "sounds/a.mp3"; a
                                // null or empty folder leaves the url as the asset name.
                                if (audioFolder != null && !("".equals(audioFolder)))
                                {
                                    filename = audioFolder + "/" + filename;
                                }

                                // openFd throws IOException for a missing or compressed asset. The
                                // catch clears the fetch and says so in a toast.
                                assetTask.execute(getAssets().openFd(filename));
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                // The dialog removal and the toast are posted so they run after
                                // onPrepareDialog returns.
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                            Toast.makeText(Audio368125.this,
                                                R.string.unable_to_get_track_info,
                                                Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            LocalTrackInfoTask localTask = new LocalTrackInfoTask(callback);
                            trackInfoTask = localTask;
                            localTask.execute(trackAudioItem.url);
                        }
                    }
                }
                break;
        }
    }

    //---------------------------------------------------------------------------------------------
    // Section: Activity result callback handler
    //---------------------------------------------------------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // On return from the write-settings page, granted access resumes the stored request with
        // the storage step and a refusal drops it. The base class receives every result.
        switch (requestCode)
        {
            case 50: // write settings permission screen
                if (canWriteSettings())
                {
                    if (pendingPermissionRequest != -1 && pendingItemId != -1)
                    {
                        ensureStoragePermission(pendingPermissionRequest, pendingItemId);
                    }
                }
                else
                {
                    pendingPermissionRequest = -1;
                    pendingItemId = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    //---------------------------------------------------------------------------------------------
    // Section: Permission request callback handler
    //---------------------------------------------------------------------------------------------

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults)
    {
        // Request codes 1 to 3 are the sound types stored by ensureStoragePermission; a grant sets
        // the pending track and a denial does nothing. Both fields are reset afterwards for every
        // code, including ones passed to the base class.
        switch (requestCode)
        {
            case 1:
                // An empty grantResults, returned when the request is interrupted, counts as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingItemId = -1;
    }

    //---------------------------------------------------------------------------------------------
    // Section: OnClickListener
    //---------------------------------------------------------------------------------------------

    @Override
    public void onClick(View view)
    {
        // Handles the player bar buttons by view id. Play, pause and stop send explicit intents to
        // the bound service; prev and next drive the service only while it plays this playlist,
        // and otherwise move this playlist's cursor and redraw the list.
        if (view != null)
        {
            switch (view.getId())
            {
                case R.id.play:
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = (1);

                        // Plays from the playlist's current index, or from 0 when there is no
                        // playlist.
                        int selectedTrackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);

                        Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                        intent.putExtra(
                            "com.dalrinor.topnokiaringtone.extra.TRACK_INDEX",
                            selectedTrackIndex);
                        intent.putExtra("com.dalrinor.topnokiaringtone.extra.PLAYER_TYPE", 1);
                        startService(intent);

                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }

                    break;
                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist())
                    {
                        Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        String audioShuffleIsOn = getString(R.string.audio_shuffle_is_on);
                    }
                    else
                    {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        String audioShuffleIsOff = getString(R.string.audio_shuffle_is_off);
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, storing each step and
                    // confirming it in the toast.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode)
                    {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            String res = getString(R.string.repeating_current_song);
                            setRepeatMode(repeatMode, res);
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            res = getString(R.string.repeating_all_songs);
                            setRepeatMode(repeatMode, res);
                            break;
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            res = getString(R.string.repeat_is_off);
                            setRepeatMode(repeatMode, res);
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    // Section: ItemClickListener
    //---------------------------------------------------------------------------------------------

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is being
        // removed, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrackAt(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    //---------------------------------------------------------------------------------------------
    // Section: AndromoActivity
    //---------------------------------------------------------------------------------------------

    @Override
    public void onDelayedAdLoad()
    {
        // Reloads the content ad into the same layout slot onCreate uses.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
            findViewById(R.id.contentAdLayout));
    }

    /**
     * Called when the user leaves through Home or a similar action; playback stops unless a
     * configuration change is retaining the instance.
     */
    @Override
    protected void onUserLeaveHint()
    {
        if (audioService != null
            && !retainingInstance
            && audioService.isPlaying())
        {
            Intent intent = new Intent(audioService.getStopAction(),
                null,
                this,
                audioService.getClass());
            startService(intent);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int colorDark)
    {
        // -1 is not stored, so toolbarColor keeps its previous value.
        if (color != -1)
        {
            toolbarColor = color;
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
}
