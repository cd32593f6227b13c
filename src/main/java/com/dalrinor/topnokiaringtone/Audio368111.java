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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio368111
    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Each receiver field is null while unregistered. onStart creates and registers a receiver
     * only when its field is null, and onStop unregisters it and nulls the field, so repeated
     * starts never register one twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Player service, set when playerConnection connects and cleared only in onDestroy. Binding is
     * asynchronous, so nearly every action checks it for null before use.
     */
    private AudioService audioService;
    /**
     * Cache service and its bound flag, both maintained by cacheConnection; CacheSyncTask and the
     * download, cancel, reset and delete menu actions read it.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Background reconciliation of cache records, cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheApi cacheApi;
    private static boolean sFirstRun = true;

    /**
     * Ids for showDialog; onCreateDialog builds each dialog once and onPrepareDialog fills or
     * starts it on every show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_PROGRESS = 3;
    /**
     * Static, so one checker is shared by every instance of this screen.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Inflated track info layout, kept so onPrepareDialog can fill it and onSaveInstanceState can
     * read its scroll offset.
     */
    private View trackInfoView;
    /**
     * True while the info dialog is meant to be visible; saved in the bundle and cleared by the
     * dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * URL of the last live stream whose metadata lookup ended with code -3 or -1. It is volatile,
     * so a write from the lookup callback is seen by later reads on any thread.
     */
    volatile String lastBadUrl;
    /**
     * Running lookup, kept so the progress dialog's cancel handler and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Rendered fields of the info dialog. Every lookup path sets all of them before showing the
     * dialog, and they are saved in the bundle so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. It is set before showDialog(DIALOG_TRACK_PROGRESS), read
     * in onPrepareDialog, cleared once a result or cancel arrives, and saved in the bundle while
     * non-null.
     */
    AudioItem pendingTrackItem;
    /**
     * 86,400,000 ms, which is 24 hours; passed as the load age limit for normal launches and in
     * onRestart.
     */
    private static final long RECHECK_AFTER_MILLISECS = 86400000;
    /**
     * True when the playlist comes from the manager service rather than being built from resource
     * arrays in onCreate; it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Whether the refresh action stays in the options menu; saved and restored with the bundle.
     */
    private boolean refreshNeeded;
    /**
     * Set when the refresh spinner was asked for before the menu item existed, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean startProgressOnOptionsMenuReady;
    /**
     * Refresh action item; null when the menu is not built yet or has no refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause, so onDestroy and
     * onUserLeaveHint can tell a configuration change from a real exit.
     */
    private boolean configChanging;
    private boolean autoPlayPending;
    /**
     * Repeat mode is stored by enum name under this key in this named preferences file, which is
     * separate from the activity's own getPreferences file holding the list index.
     */
    private static final String SETTINGS_NAME = "com.dalrinor.topnokiaringtone.SoundBoardActivity";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private int toolbarColor;
    private String statusText;
    /**
     * -1 means not looked up yet; onCreate resolves it once and share texts use it for the
     * app-name fallback.
     */
    int appNameId = -1;
    /**
     * Menu group (1 to 3) and track index of a set-sound request waiting on a permission, or -1
     * when nothing waits. Both are set together and cleared together.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Playlist shown in the list. It can be replaced by the player's own instance when both
     * describe the same playlist, or by the manager's result after a load or expand.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;

    /**
     * Yields "soundboard_event".
     */
    private static String getAnalyticsEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    /**
     * Reads the stored repeat mode, defaulting to OFF when none was saved. Enum.valueOf throws
     * IllegalArgumentException if the stored text is not one of the constant names. The fallback
     * chain below is reached only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
        Playlist.RepeatMode result = null;
        if (prefs != null) {
            String repeatMode = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(repeatMode);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Applies the mode to the player and the local playlist, then persists it so later
     * getRepeatMode calls and playlists built in onCreate or expandPlaylist pick it up. commit
     * writes synchronously. A null or empty message skips the toast, which is how the options menu
     * calls it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            // One Toast is kept in a field, so rapid taps on the repeat indicator change one
            // toast's text rather than creating a new toast each time.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private int unusedFlagA = 0xDFFFFFFF;
    private int unusedFlagB = 0xDFFFFFFF;
    /**
     * True only when the player is bound and holds a playlist that isSameAs this one. The player
     * receiver and the prev and next buttons use it to decide whether the player or the local list
     * is in charge.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }
    /**
     * serviceBindRequested is set before bindService so onStart and playTrackAt do not bind twice,
     * while serviceBound flips only when the connection arrives. onStop resets both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * On connect, adopts or hands over the playlist, then runs any autoplay the launch intent
     * asked for. Nothing below the service lookup runs when the playlist is still unloaded at that
     * moment; refreshAdapter handles autoplay then.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A player with no tracks takes this playlist, with autoplay off so nothing starts
                // by itself.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                else {
                    // When both describe the same playlist, the player's instance is adopted so
                    // the list shows the player's current index and state. A different non-empty
                    // playlist in the player is left untouched.
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }

                // A track index from the launch intent wins over the generic autoplay request.
                // Both are cleared after one use, so a later reconnect does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the service's process goes away, not on unbindService, so
            // onStop resets the flags itself.
            serviceBound = false;
        }
    };
    /**
     * The shared cache file is merged in first, then this screen's own cache file is made current
     * for later cache calls.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.mergeCache("audio_cache.dat");
            audioCacheService.setCurrentFile("Audio368111_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheApi is dropped together with the binding.
            cacheServiceBound = false;
            cacheApi = null;
        }
    };

    /**
     * Feature switches for the row context menu and the share action. The menu builder and
     * onContextItemSelected both check them, so a switched-off entry is neither shown nor handled.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * Builds share text for one item. With a title, non-empty artist, album and year go in
     * parentheses, comma-separated in that order: title Song, artist A, no album, year 1999 gives
     * "Song (A, 1999)"; only album B and year 2001 gives "Song (B, 2001)"; none gives "Song". A
     * shareable item then gets a space and its URL. Without a title only the URL is used, and a
     * null item yields an empty label. The label is always wrapped by the listening_to string.
     */
    private String formatTrackLabel(AudioItem audioItem) {
        String result = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    result = title + " (";
                    if (hasArtist) {
                        result += artist;
                        if (hasAlbum) {
                            result += ", " + album;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            result += album;
                            if (hasYear) {
                                result += ", " + year;
                            }
                        }
                        else {
                            if (hasYear) {
                                result += year;
                            }
                        }
                    }
                    result += ")";
                }
                else {
                    result = title;
                }

                if (audioItem.isShareable()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += audioItem.url;
                }
            }
            else {
                if (audioItem.url != null && audioItem.url.length() > 0) {
                    result = audioItem.url;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * This is the second permission step for setting a sound. requestCode is the menu group (1, 2
     * or 3) and doubles as the permission request code, so onRequestPermissionsResult can tell the
     * three uses apart. Type and track are stored first because a grant arrives later, in a
     * separate callback.
     */
    private void requestSavePermissionAndSet(int requestCode, int selectedIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = selectedIndex;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // When the storage permission is already held, the else branch below sets the sound at
        // once.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the app's own dialog explains the
            // request first. OK asks for the permission with the stored group as request code;
            // Cancel, any other button or dismissing the dialog drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio368111.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, confirmListener, cancelListener);
            }
            else {
                // No rationale is needed, so the system dialog is shown directly; the answer
                // arrives in onRequestPermissionsResult under the same request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else {
            // The request code is the context menu group: 1 ringtone, 2 notification, 3 alarm
            switch(requestCode) {
                case 1:
                    setAsSound(selectedIndex, RINGTONE_TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(selectedIndex, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(selectedIndex, RINGTONE_TYPE_ALARM);
                    break;
            }
            // Clearing here keeps onActivityResult from replaying a request that has already been
            // handled.
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the file name and
     * maxAgeMillis. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent;

        intent = new Intent(
                "com.dalrinor.topnokiaringtone.Audio368111.PlaylistManager.action.LOAD",
                null,
                this,
                Audio368111_PlaylistManager.class
        );
        intent.putExtra(EXTRA_FILENAME, "Audio368111_playlist.json");
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        startService(intent);
    }

    /**
     * Sets up the list, restores dialog and menu state from the bundle, records any autoplay
     * request from the launch intent, then gets the playlist either asynchronously from the
     * manager service or by building it from resource arrays right away.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio368111_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // layoutManager is kept in a field because saveListIndex and refreshAdapter read and set
        // the scroll position through it.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = ResourceNames.getAppNameId(this);
        }

        boolean restoringTrackInfo = false;

        // Keys here mirror onSaveInstanceState. A saved pendingTrackItem means an info lookup was
        // in progress when the previous instance was destroyed.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Reapplying the status text also caches the title view in trackTitleView.
            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgressOnOptionsMenuReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay. A valid index is played once the player connects or the
            // adapter is refreshed with both playlist and player present.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK_INDEX, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        autoPlayPending = false;
        // While the manager is already busy, no second load is started and its broadcast will
        // deliver the playlist. Expandability is computed here only on a fresh start, since a
        // restore already read it from the bundle.
        if (Audio368111_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                refreshNeeded = Playlist.isExpandable(
                        this,
                        R.array.Audio368111_track_types,
                        R.array.Audio368111_track_files
                );
                playlistExpandable = refreshNeeded;
            }
            // An expand in progress shows the refresh spinner; if the menu is not built yet, the
            // spinner start is deferred.
            if (Audio368111_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio368111_track_types,
                    R.array.Audio368111_track_files
            );
            // An expandable playlist is always fetched through the manager, so refreshNeeded keeps
            // the refresh action in the menu.
            if (playlistExpandable) {
                refreshNeeded = true;
                // Example: recreation while the info dialog is open, or with a lookup pending,
                // gives maxAge 0; a normal launch gives 86,400,000 ms.
                long maxAge = (showingTrackInfo || restoringTrackInfo) ? 0 : RECHECK_AFTER_MILLISECS;
                startPlaylistLoad(maxAge);
            }
            else {
                // A fixed playlist is built synchronously from the four resource arrays, with
                // MANUAL load mode and the saved repeat mode, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio368111/playlist_835152_495624_368111";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio368111_track_files,
                        R.array.Audio368111_track_titles, R.array.Audio368111_track_descriptions,
                        R.array.Audio368111_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.MANUAL;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();

                refreshAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // The starting rotation is compared in onPause to tell a rotation from leaving the screen.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * -1 until onCreate reads the display.
     */
    private int lastRotation = -1;
    /**
     * Stops playback when the screen pauses while playing and the display rotation equals the one
     * seen in onCreate; a changed rotation is taken as an orientation change and playback
     * continues. The scroll position is then saved, and configChanging is cleared so only a later
     * retain call can set it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (lastRotation == rotation) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
            }
        }

        saveListIndex();

        configChanging = false;
    }

    /**
     * Each tick flips the time label between visible and invisible; timeLabelVisible holds the
     * state the next tick applies.
     */
    private BlinkTimer timeLabelBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeLabelVisible ? View.VISIBLE : View.INVISIBLE);
                timeLabelVisible = !timeLabelVisible;
            }
        }
    });

    /**
     * Polls the player and moves the seek bar and time label. A position of -1 means none is
     * known, and the label shows 0:00. It reschedules itself through seekBar every 1000 ms only
     * while playback continues, so it stops once playback stops or seekBar is null.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The time view is looked up once and cached in currentTimeView.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Starts from SEQUENTIAL; the result is stored in new playlists and expanders and read by the
     * shuffle indicator.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Creates the adapter on the first call and swaps in the playlist on later calls, then scrolls
     * to the index saved by saveListIndex. A pending autoplay starts only when the player is
     * stopped or is paused on another playlist. The request is cleared either way.
     */
    private void refreshAdapter() {
        // Returns early when the list view is not set yet.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls only swap its playlist so the view keeps the
        // same adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio368111));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's own file, not SETTINGS_NAME; the index comes from
        // saveListIndex and defaults to 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay waits until both playlist and player exist; with either missing, the requests
        // stay for the connection callback.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Playback is not taken over while the player is playing, or while it is paused on
                // this same playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (autoPlayPending) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                    return;
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Stores the first fully visible row so refreshAdapter can scroll back to it. When no row is
     * fully visible the layout manager returns -1, which is stored as 0.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Launch intent extra naming the track to autoplay; onCreate reads it with -1 as the default.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK_INDEX = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * Sound types passed to SetRingtoneService; they equal RingtoneManager.TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM. Menu groups 1, 2 and 3 map to types 1, 2 and 4, so for
     * alarms the group number and the type differ.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;
    /**
     * Extras read by the player service: the track index to start and the player type, which this
     * screen always sets to 1.
     */
    private static final String EXTRA_TRACK_INDEX = "com.dalrinor.topnokiaringtone.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.dalrinor.topnokiaringtone.extra.PLAYER_TYPE";
    /**
     * Handles the transport and mode buttons. Play hands this playlist to the player and sends the
     * play action with the playlist's current index; pause and stop send their actions. Prev and
     * next go through the player only while it holds this playlist; otherwise they move the local
     * cursor and redraw. The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
     * with a toast at each step.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;

                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    // With no playlist the index falls back to 0.
                    intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 1);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
                else {
                    // Without the player in charge, previous() only moves the highlighted track;
                    // nothing starts playing.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Each entry's item id is the row position and its group id selects the action, which is how
     * onContextItemSelected recovers both. Invalid positions get no menu, and the ringtone entry
     * also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id, using the item id as the track index. Groups 1 to 3 start the
     * permission chain for setting a sound, 4 shares, 6 opens track info, and 11 to 19 play,
     * download, cancel, pause, stop, reset or delete. An item id of -1 is not from the track menu
     * and goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    audioItem.source.isLive();
                    pendingTrackItem = audioItem;
                    // showDialog builds the progress dialog once; onPrepareDialog then starts the
                    // lookup for pendingTrackItem.
                    showDialog(DIALOG_TRACK_PROGRESS);
                }
            }
            return true;
        }

        // The label lets inner cases leave both switches with break menuGroups, landing on the
        // final return true. A plain break leaves only the inner switch and reaches the analytics
        // calls before returning true.
        menuGroups:
        switch (groupId) {
            case 1:
                if (showRingtoneMenu) {
                    // Write-settings access is checked first. Only when it is held does the
                    // storage step run; otherwise the system settings screen is offered and
                    // onActivityResult resumes the chain.
                    if (canWriteSettings()) {
                        requestSavePermissionAndSet(1, trackIndex);
                        return true;
                    }
                    requestWriteSettingsPermission(1, trackIndex);
                    return true;
                }
                break;
            case 2:
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        requestSavePermissionAndSet(2, trackIndex);
                        return true;
                    }
                    requestWriteSettingsPermission(2, trackIndex);
                    return true;
                }
                break;
            case 3:
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        requestSavePermissionAndSet(3, trackIndex);
                        return true;
                    }
                    requestWriteSettingsPermission(3, trackIndex);
                    return true;
                }
                break;
            case 4:
                if (showShareMenu) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String label = formatTrackLabel(audioItem);
                            // The app-name fallback applies only to an empty label.
                            String message = label.length() == 0
                                    ? getString(R.string.listening_to, ResourceNames.getAppName(this, appNameId))
                                    : label;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            default:
                switch (groupId) {
                    case 11:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                                // Each PendingIntent gets its own request code from IdGenerator,
                                // because PendingIntent.getService matches earlier intents by
                                // action, component and request code while ignoring extras.
                                int requestCode = IdGenerator.next();
                                Playlist selectedPlaylist = playlist;
                                String title = audioItem.title;
                                // Group 11 needs a cacheable, non-live track. It downloads the
                                // track and hands the cache service a play intent for autoplay,
                                // carrying the track index, playlist id, manager prefix, title and
                                // a load intent for the saved playlist file.
                                Intent playIntent = new Intent("com.dalrinor.topnokiaringtone.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                                playIntent.putExtra(EXTRA_PLAYER_TYPE, 1);
                                if (selectedPlaylist != null) {
                                    playIntent.putExtra("com.dalrinor.topnokiaringtone.extra.PLAYLIST_ID", selectedPlaylist.id);
                                }
                                playIntent.putExtra("com.dalrinor.topnokiaringtone.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio368111_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.dalrinor.topnokiaringtone.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio368111_PlaylistManager.createLoadIntent(this, "Audio368111_playlist.json");
                                playIntent.putExtra("com.dalrinor.topnokiaringtone.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (playPendingIntent != null) {
                                    // With the cache service bound, the download starts directly;
                                    // otherwise a DOWNLOAD intent starts the service with the same
                                    // URL and autoplay intent.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.url, false, true, playPendingIntent);
                                        break;
                                    }
                                    Intent downloadIntent = new Intent("com.dalrinor.topnokiaringtone.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dalrinor.topnokiaringtone.extra.FROM_URI", audioItem.url);
                                    downloadIntent.putExtra("com.dalrinor.topnokiaringtone.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dalrinor.topnokiaringtone.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                    break;
                                }
                                // A null PendingIntent shows an error and returns at once.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break menuGroups;
                    case 12:
                        // Group 12 downloads a cacheable, non-live track without autoplay,
                        // directly or through a DOWNLOAD intent.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.url);
                                    return true;
                                }
                                Intent downloadIntent = new Intent("com.dalrinor.topnokiaringtone.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalrinor.topnokiaringtone.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.dalrinor.topnokiaringtone.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                                return true;
                            }
                        }
                        break menuGroups;
                    case 13:
                        // Group 13 cancels a download and needs the bound cache service; without
                        // it nothing happens.
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.url);
                                return true;
                            }
                        }
                        break menuGroups;
                    // Groups 14 and 15 both play the track.
                    case 14:
                    case 15:
                        playTrackAt(trackIndex);
                        break;
                    case 16:
                        // Groups 16 and 17 pause or stop only when this row is the current track
                        // of the player's playlist; otherwise nothing is sent.
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        break menuGroups;
                    case 17:
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        break menuGroups;
                    case 18:
                        // Group 18 rewinds saved progress to 0. For the current track the player
                        // is also reset; for other tracks only the cache progress changes, which
                        // needs the cache service. It returns true here only if an adapter exists
                        // to redraw.
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                                audioService.playerType = 1;
                                audioService.setAutoPlay(false);
                                audioService.reset();
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
                                }
                                changed = true;
                            }
                            else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break menuGroups;
                    case 19:
                        // Group 19 deletes the cached file, directly through the bound service or
                        // by a DELETE intent.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteFromCache(audioItem.url);
                                    return true;
                                }
                                Intent deleteIntent = new Intent("com.dalrinor.topnokiaringtone.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.dalrinor.topnokiaringtone.extra.FROM_URI", audioItem.url);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                        break menuGroups;
                    default:
                        return super.onContextItemSelected(item);
                }
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
        }
        // Reached by every break menuGroups and by switched-off or failed outer cases; the item is
        // reported as handled either way.
        return true;
    }

    /**
     * Receives the player's local broadcasts. Every broadcast is ignored unless the player holds
     * this playlist, so playback started elsewhere does not touch this list. State changes redraw
     * the rows, position changes move the seek bar and time label, and errors show their message
     * as status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.dalrinor.topnokiaringtone.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.dalrinor.topnokiaringtone.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalrinor.topnokiaringtone.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need the seek bar; without it the time label is not updated
                // either.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dalrinor.topnokiaringtone.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                }
            }
            else if ("com.dalrinor.topnokiaringtone.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.dalrinor.topnokiaringtone.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.dalrinor.topnokiaringtone.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.dalrinor.topnokiaringtone.extra.ERROR_MESSAGE");
                if (text != null) {
                    setStatusText(text);
                }
            }
        }
    }

    /**
     * Views looked up lazily and cached. onStop and playTrackAt clear trackTitleView so the next
     * status text looks it up again.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private boolean timeLabelVisible = false;

    /**
     * Returns true for a non-null value that differs from lastBadUrl. A live stream whose info
     * lookup already failed is then not fetched again.
     */
    private boolean differsFromLastBad(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * If the menu item does not exist yet, startProgressOnOptionsMenuReady stays true and
     * onCreateOptionsMenu starts the spinner once the item does exist. After the spinner starts,
     * the flag is cleared.
     */
    private void startRefreshProgress() {
        startProgressOnOptionsMenuReady = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressOnOptionsMenuReady = false;
        }
    }

    /**
     * Also clears the deferred flag, so a spinner requested before the menu existed will not
     * appear later.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressOnOptionsMenuReady = false;
    }

    /**
     * True only with a bound cache service, a non-empty name and a file that exists at the path
     * the service resolves for it. CacheSyncTask calls this from its background thread.
     */
    private boolean isCachedFileValid(String file) {
        return audioCacheService != null && file != null && file.length() > 0
                && new File(audioCacheService.getFilePath(file)).exists();
    }

    // Hands a newly loaded playlist to the audio service, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a player or a new playlist nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.init();
                // Both callers assign the field before calling, so playlist and newPlaylist are
                // the same object here. When the player's playlist has equal content, the index
                // work is skipped.
                if (!oldPlaylist.equalsContent(playlist)) {
                    // A player holding a different playlist keeps it; the method returns without
                    // handing over.
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The old index is trusted only if it still points at the player's current
                    // item; otherwise that item is looked up in the new playlist, first as an
                    // item, then by URL. Example: old index 3 now holds another track and the
                    // current item is found at 5, so 5 becomes current. Not found gives -1, which
                    // is invalid, and the new playlist's index stays as it was.
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Whenever the player had a playlist, its playback state is copied into the new
                // playlist's playbackState field.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the player had no playlist, so in that case the new one is always
            // handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Receives the playlist manager's local broadcasts and installs each new playlist. A load
     * failure triggers an expand from resources; an expand result stops the refresh spinner, and
     * so does an error while expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalrinor.topnokiaringtone.Audio368111.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean autoAddCurrentPlaylist = false;

                // Decided before the field is replaced, because it compares the player's playlist
                // with the old one; it is also true when the player has no playlist.
                if (audioService != null) {
                    autoAddCurrentPlaylist = (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                }

                // Repeat and shuffle come from the current settings, not from the loaded file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio368111_PlaylistManager.getCurrentPlaylist();
                // A null current playlist is ignored and the list keeps the old one.
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    // The loaded playlist is written back through savePlaylist, which also makes
                    // it the manager's current playlist.
                    savePlaylist();

                    if (autoAddCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else if ("com.dalrinor.topnokiaringtone.Audio368111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.dalrinor.topnokiaringtone.Audio368111.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoAddCurrentPlaylist = false;

                if (audioService != null) {
                    autoAddCurrentPlaylist = (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio368111_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    if (autoAddCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                // The spinner stops even when the expanded playlist is null.
                stopRefreshProgress();
            }
            else if ("com.dalrinor.topnokiaringtone.Audio368111.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.dalrinor.topnokiaringtone.Audio368111.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.dalrinor.topnokiaringtone.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException if the status text is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Extra keys read by the manager service; the resource ids let it use the same arrays this
     * screen builds its fixed playlist from.
     */
    private static final String EXTRA_FILENAME = "com.dalrinor.topnokiaringtone.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.dalrinor.topnokiaringtone.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalrinor.topnokiaringtone.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalrinor.topnokiaringtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalrinor.topnokiaringtone.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalrinor.topnokiaringtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalrinor.topnokiaringtone.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The playlist travels through the manager's static current playlist, set before the service
     * starts, rather than inside the intent; only the file name goes as an extra.
     */
    private void savePlaylist() {
        Intent intent;

        intent = new Intent(
                "com.dalrinor.topnokiaringtone.Audio368111.PlaylistManager.action.SAVE",
                null,
                this,
                Audio368111_PlaylistManager.class
        );
        intent.putExtra(EXTRA_FILENAME, "Audio368111_playlist.json");
        Audio368111_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds a playlist with this screen's path, modes and class name, makes it the manager's
     * current playlist, and sends the four resource array ids with a request to save after
     * expanding. The outcome returns as PLAYLIST_EXPANDED or ERROR, and the spinner started here
     * stops on either.
     */
    private void expandPlaylist() {
        Intent intent;

        intent = new Intent(
                "com.dalrinor.topnokiaringtone.Audio368111.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio368111_PlaylistManager.class
        );

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio368111/playlist_835152_495624_368111";
        expander.loadMode = Playlist.LoadMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        Playlist newPlaylist = expander.build();
        Audio368111_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra(EXTRA_FILES_RES_ID, R.array.Audio368111_track_files);
        intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio368111_track_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio368111_track_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio368111_track_types);
        intent.putExtra(EXTRA_FILENAME, "Audio368111_playlist.json");
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);

        startService(intent);

        startRefreshProgress();
    }

    protected LinearLayoutManager layoutManager;


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio368111_activity_title);
    }

    /**
     * Track index to start once player and playlist are ready; -1 means none, and it is cleared
     * after one use.
     */
    private int autoPlayTrack = -1;

    /**
     * Marks the track current, then asks the player to play it with this playlist and autoplay
     * off. The item comes from the adapter; with no item or no player nothing is sent. If the
     * player is not bound yet, the same play intent also binds it.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? playlistAdapter.getItem(trackIndex) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                startService(intent);

                // Makes setStatusText look up the title view again.
                trackTitleView = null;

                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrackAt(position);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * First step of setting a sound. WRITE_SETTINGS is not granted through the runtime permission
     * dialog, so after the user agrees the system's per-app settings screen opens with request
     * code 50, and onActivityResult resumes the chain. Declining or dismissing drops the pending
     * group and track.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = trackIndex;
        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalrinor.topnokiaringtone"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, confirmListener, cancelListener);
    }

    /**
     * Reused by setRepeatMode.
     */
    private Toast toast = null;
    /**
     * Both buttons share one listener, which tells them apart by its which argument; back or a
     * touch outside goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request 50 is the return from the write-settings screen. resultCode is not used; canWrite is
     * checked again instead, and if it now holds and a request is pending, the storage step runs
     * with the saved group and track.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                        requestSavePermissionAndSet(pendingPermissionRequest, pendingPermissionTrack);
                    }
                }
                else {
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the menu groups stored by requestSavePermissionAndSet. An empty
     * grantResults array counts as denied. The pending fields are cleared whatever the outcome,
     * including for unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * The share action is pinned to the toolbar when enabled. The refresh item exists only while
     * refreshNeeded holds and its reference is kept for the spinner; a spinner requested before
     * the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressOnOptionsMenuReady) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the repeat submenu entry matching the stored mode, so the menu shows the persisted
     * choice each time it opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(checkedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true when handled here; otherwise the base class decides. Repeat entries need a
     * loaded playlist. Refresh saves the scroll position before expanding, so the rebuilt list can
     * scroll back to it. goto_current_track only shows a notice.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                saveListIndex();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // While the player is active, its title and its current item's URL are shared; the
            // title is skipped when it is the no_track placeholder. Otherwise the local current
            // track is described. An empty message falls back to the app name.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isShareable()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += audioItem.url;
                        }
                    }
                }
                else {
                    if (playlist != null) {
                        int currentIndex = playlist.getCurrentIndex();
                        if (currentIndex != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            message = formatTrackLabel(audioItem);
                        }
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ResourceNames.getAppName(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            else {
                return false;
            }
        }

        return true;
    }

    /**
     * Binds the player without starting it and registers the three local receivers. The bind flag
     * and the null receiver fields keep repeated starts from binding or registering twice, and
     * onStop undoes all of it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding uses SoundboardService with the START action and player type 1; playerConnection
        // fills audioService once it connects.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent(
                    "com.dalrinor.topnokiaringtone.soundboard.action.START",
                    null,
                    this,
                    SoundboardService.class
            );
            intent.putExtra(EXTRA_PLAYER_TYPE, 1);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dalrinor.topnokiaringtone.broadcast.STATE_CHANGED");
            filter.addAction("com.dalrinor.topnokiaringtone.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalrinor.topnokiaringtone.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalrinor.topnokiaringtone.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalrinor.topnokiaringtone.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dalrinor.topnokiaringtone.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalrinor.topnokiaringtone.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dalrinor.topnokiaringtone.Audio368111.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalrinor.topnokiaringtone.Audio368111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalrinor.topnokiaringtone.Audio368111.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalrinor.topnokiaringtone.Audio368111.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalrinor.topnokiaringtone.Audio368111.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.dalrinor.topnokiaringtone.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalrinor.topnokiaringtone.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels
     * cache syncing, unbinds the player, unregisters the receivers and drops cached views.
     * unbindService does not call onServiceDisconnected, so the bind flags are reset here.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio368111_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        trackTitleView = null;

        // With seekBar null, seekUpdater stops rescheduling itself.
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Created while the activity is built, on the main thread, so runnables posted to it run where
     * dialogs can be shown and views changed.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Builds the two managed dialogs, once per id; onPrepareDialog fills or starts them each time
     * showDialog is called.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept for onPrepareDialog and for reading the scroll offset
                // in onSaveInstanceState.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case DIALOG_TRACK_PROGRESS: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog so the
                // next showDialog builds a fresh one. It does nothing when no task is set.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_PROGRESS);
                        }
                    }
                });
                return progress;
            }
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    /**
     * For the info dialog, fills the kept view from the trackInfo fields. For the progress dialog,
     * starts the lookup for pendingTrackItem: a remote metadata task for live streams, an asset
     * task for bundled assets and a local task otherwise, each ending in the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView;
                    View labelView;

                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing or empty title shows the track_has_no_title text.
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section has a heading, a divider line and a text view. All
                    // three show when the value is non-empty and are set to GONE otherwise, so no
                    // gap is left; album, year, shoutcast and description follow the same pattern.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                // Posted so the saved offset is applied after the new text has
                                // been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });

                            }
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == DIALOG_TRACK_PROGRESS) {
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    boolean fetchMetadata = differsFromLastBad(audioItem.url);
                    if (fetchMetadata) {
                        pendingTrackItem = audioItem;
                        RemoteTrackInfoTask.InfoListener callback = new RemoteTrackInfoTask.InfoListener() {
                            @Override
                            public void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
                                // The empty check compares by reference, so only the instance
                                // returned by ShoutcastInfo.empty() counts as empty. A failed
                                // lookup records its result in lastBadUrl, through onError.
                                if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                                    showTrackInfo(audioItem, shoutcastInfo);
                                } else {
                                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                                }
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only codes -3 and -1 keep the stream URL in lastBadUrl. All
                                // other codes are ignored.
                                switch (code) {
                                    case -3:
                                    case -1:
                                        lastBadUrl = url;
                                        break;
                                }
                            }
                        };
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        trackInfoTask = remoteTask;
                        // The task receives the stream URL; its result arrives through the
                        // callback above.
                        remoteTask.execute(audioItem.url);
                    }
                    else {
                        // A stream URL equal to lastBadUrl opens the dialog with just the item's
                        // title and description.
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                }
                else {
                    pendingTrackItem = audioItem;
                    InfoCallback callback = new InfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo trackInfo) {
                            // The callback clears the task fields first, then posts the UI work to
                            // uiHandler. Missing metadata fields become empty text and a missing
                            // title falls back to the item's title.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_TRACK_PROGRESS);

                                    if (trackInfo != null && trackInfo.title != null && trackInfo.title.length() > 0) {
                                        trackInfoTitle = trackInfo.title;
                                    } else {
                                        trackInfoTitle = audioItem.title;
                                    }
                                    trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                                    trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                                    trackInfoYear = trackInfo != null ? trackInfo.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    };

                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        AssetFileDescriptor fd;
                        try {
                            String url = audioItem.url;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            // Assets are opened relative to the playlist folder when it is set:
                            // folder sounds and URL a.mp3 open sounds/a.mp3.
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                url = assetFolder + "/" + url;
                            }
                            fd = getAssets().openFd(url);
                            assetTask.execute(fd);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_PROGRESS);

                                        trackInfoTitle = audioItem.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        LocalTrackInfoTask localTask = new LocalTrackInfoTask(callback);
                        trackInfoTask = localTask;
                        localTask.execute(audioItem.url);
                    }
                }
            }
            else {
                // Without a pending item, the spinner is removed and an error toast shown.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_PROGRESS);
                            Toast.makeText(Audio368111.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Renders a live stream's info on the UI thread. The empty instance, compared by reference,
     * shows only the item title. Otherwise a song title is appended after a blank line, as in
     * "Radio X", two line separators, then "Song Y", and a five-line summary lists status, current
     * and unique listeners, peak, maximum and bitrate. Artist, album and year stay blank for
     * streams.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_PROGRESS);

                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");

                        trackInfoTitle = (shoutcastInfo.getSongTitle().length() > 0) ? audioItem.title + newline + newline + shoutcastInfo.getSongTitle() : audioItem.title;

                        // Any non-zero online value counts as online.
                        trackInfoShoutcast =
                                getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                        getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newline +
                                        getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newline +
                                        getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newline +
                                        getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBad(audioItem.url);
                }

            });
        }
    }

    /**
     * Acts only for manager-backed playlists: refreshes ads, re-expands when the last status is
     * EXPANDED, and reloads with the 24-hour age limit when it is SAVED. Other statuses leave the
     * list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio368111_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(RECHECK_AFTER_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called only when the activity is being recreated for a configuration change, after onPause,
     * so configChanging is true when onDestroy runs in that case.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Loads the content ad again once the deferred ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops playback unless a configuration change is in progress, cancels any lookup and drops
     * the service reference. pendingTrackItem is cleared here, after any onSaveInstanceState call
     * has already stored it.
     */
    @Override
    protected void onDestroy() {
        if (audioService != null) {
            if (!configChanging) {
                if (audioService.isPlaying()) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
            }
        }
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Leaving the screen by user choice, such as pressing Home, stops playback unless the activity
     * is only being recreated.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !configChanging && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }

    /**
     * -1 means no color was found, and the previous value is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Kept in statusText so onSaveInstanceState can carry it across recreation.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Last step of the set-sound flow. It needs mounted external storage, a playlist and a valid
     * index; live streams are refused, and so is a ringtone on a device without telephony.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the type. Each
     * failure shows a toast naming the sound type where relevant.
     */
    private void setAsSound(int selectedIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(selectedIndex) ? playlist.getItem(selectedIndex) : null;

                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        String typeName = getSoundTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalrinor.topnokiaringtone.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.dalrinor.topnokiaringtone.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dalrinor.topnokiaringtone.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String typeName = getSoundTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before API 23 write-settings access comes with installation, so true is returned; from API
     * 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Only types 1, 2 and 4 are valid; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        String typeName;

        switch(ringtoneType) {
            case RINGTONE_TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RINGTONE_TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }

    /**
     * Stores track info, dialog and menu state under the keys onCreate reads back. The scroll
     * offset is read from the live dialog only while it is showing; otherwise the key is absent
     * and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (this.trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressOnOptionsMenuReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);


    }
    /**
     * Reconciles cache records for every track with the files on disk and with the player's state,
     * in the background. The audio field must be set before execute, since doInBackground reads
     * the activity's playlist and services through it. It returns true when any record changed,
     * and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, String, Boolean> {
        Audio368111 audio;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Object[] params) {
            boolean result = false;

            // Needs a playlist and a bound cache service; otherwise nothing changes and false is
            // returned.
            if (audio.playlist != null && audio.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isEnabled();
                boolean cacheQueueEnabled = CacheSettings.isQueueSyncEnabled();
                if (audio.audioService != null) {
                    boolean isCurrentPlaylist = audio.playlist.isSameAs(audio.audioService.getPlaylist());

                    // Off the current playlist, AudioItem.empty() is compared with each track in
                    // place of the player's item.
                    AudioItem currentAudioItem = isCurrentPlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = audio.playlist.size();
                    // Cancellation is checked once per track, so a cancel takes effect at the next
                    // track.
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem trackAudioItem = audio.playlist.getItem(i);
                        if (trackAudioItem != null) {
                            String trackUrl = trackAudioItem.url;
                            boolean isCurrentAudioItem = trackAudioItem.isSameAs(currentAudioItem);
                            if (audio.audioCacheService.hasItem(trackUrl)) {
                                CacheItem cacheItem = audio.audioCacheService.getItem(trackUrl);
                                // A record marked cached loses that mark when caching is off or
                                // its file is gone. An unmarked DOWNLOADED record gains the mark
                                // if its file is valid, and otherwise drops back to NONE.
                                if (cacheItem.cached) {
                                    boolean cacheIsValid = cachingEnabled && audio.isCachedFileValid(cacheItem.filePath);
                                    if (!cacheIsValid) {
                                        audio.audioCacheService.setCached(trackUrl, false);
                                        result = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cacheIsValid = cachingEnabled && audio.isCachedFileValid(cacheItem.filePath);
                                        if (cacheIsValid) {
                                            audio.audioCacheService.setCached(trackUrl, true);
                                        }
                                        else {
                                            audio.audioCacheService.setState(trackUrl, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued tracks start downloading only when queue sync is enabled
                                // and the track is cacheable and not live.
                                if (cacheQueueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (trackAudioItem.isCacheable() && !trackAudioItem.source.isLive()) {
                                        audio.audioCacheService.download(trackAudioItem.url);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentAudioItem) {
                                        audio.audioCacheService.setState(trackUrl, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current track is marked STREAMING, PLAYING or PAUSED from the
                            // player's state; a stopped player changes nothing and leaves the
                            // result flag alone.
                            if (isCurrentPlaylist && isCurrentAudioItem) {
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        audio.audioCacheService.setState(trackUrl, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        audio.audioCacheService.setState(trackUrl, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if (audio.audioService.isPaused()){
                                    audio.audioCacheService.setState(trackUrl, CacheItem.CacheState.PAUSED);
                                }
                                else {
                                    continue;
                                }
                                result = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player only the cached-flag reconciliation runs; player-related
                    // states are left as they are.
                    int trackCount = audio.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem trackAudioItem = audio.playlist.getItem(i);
                        if (trackAudioItem != null) {
                            String trackUrl = trackAudioItem.url;
                            if (audio.audioCacheService.hasItem(trackUrl)) {
                                CacheItem cacheItem = audio.audioCacheService.getItem(trackUrl);
                                if (cacheItem.cached) {
                                    boolean cacheIsValid = cachingEnabled && audio.isCachedFileValid(cacheItem.filePath);
                                    if (cacheIsValid) {
                                        continue;
                                    }
                                    audio.audioCacheService.setCached(trackUrl, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean cacheIsValid = cachingEnabled && audio.isCachedFileValid(cacheItem.filePath);
                                    if (cacheIsValid) {
                                        audio.audioCacheService.setCached(trackUrl, true);
                                    }
                                    else {
                                        audio.audioCacheService.setState(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(result);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // No redraw after cancellation, when nothing changed, or once the list view is gone.
            if (!isCancelled() && result && audio.recyclerView != null) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


}
