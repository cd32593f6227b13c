/*
 * Runs one set of tests per soundboard playlist manager. Each parameter row supplies the service
 * class and method references to that manager's static setter, getter, status reader and
 * load-intent factory, so the same test bodies cover all ten. Each test clears the playlist,
 * listens for the manager's local broadcasts and preference changes, and drives the service by
 * calling onHandleIntent directly. It then compares the broadcast actions, the statuses passed
 * through and the written file with what is expected.
 */
package com.dalrinor.topnokiaringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The jobs of every playlist manager, run for each of the ten through its own static API. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every extra key is this prefix plus a name and is shared by all managers, whereas the action
     * names carry the soundboard number.
     */
    private static final String EXTRA = "com.dalrinor.topnokiaringtone.PlaylistManager.extra.";
    /**
     * Milliseconds in a day, used as a max age and to backdate or forward-date the saved file.
     */
    private static final long DAY = 86400000L;

    /**
     * The display name is the soundboard number, so a failing run names the manager that broke.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Every row has the same shape, except that the 125 row takes setLoadedPlaylist as its
        // setter and the 142 row takes buildLoadIntent as its load-intent factory.
        return Arrays.asList(
                row("080", Audio368080_PlaylistManager.class, Audio368080_PlaylistManager::setCurrentPlaylist,
                        Audio368080_PlaylistManager::getCurrentPlaylist, Audio368080_PlaylistManager::getStatus,
                        Audio368080_PlaylistManager::createLoadIntent),
                row("094", Audio368094_PlaylistManager.class, Audio368094_PlaylistManager::setCurrentPlaylist,
                        Audio368094_PlaylistManager::getCurrentPlaylist, Audio368094_PlaylistManager::getStatus,
                        Audio368094_PlaylistManager::createLoadIntent),
                row("102", Audio368102_PlaylistManager.class, Audio368102_PlaylistManager::setCurrentPlaylist,
                        Audio368102_PlaylistManager::getCurrentPlaylist, Audio368102_PlaylistManager::getStatus,
                        Audio368102_PlaylistManager::createLoadIntent),
                row("111", Audio368111_PlaylistManager.class, Audio368111_PlaylistManager::setCurrentPlaylist,
                        Audio368111_PlaylistManager::getCurrentPlaylist, Audio368111_PlaylistManager::getStatus,
                        Audio368111_PlaylistManager::createLoadIntent),
                row("118", Audio368118_PlaylistManager.class, Audio368118_PlaylistManager::setCurrentPlaylist,
                        Audio368118_PlaylistManager::getCurrentPlaylist, Audio368118_PlaylistManager::getStatus,
                        Audio368118_PlaylistManager::createLoadIntent),
                row("125", Audio368125_PlaylistManager.class, Audio368125_PlaylistManager::setLoadedPlaylist,
                        Audio368125_PlaylistManager::getCurrentPlaylist, Audio368125_PlaylistManager::getStatus,
                        Audio368125_PlaylistManager::createLoadIntent),
                row("131", Audio368131_PlaylistManager.class, Audio368131_PlaylistManager::setCurrentPlaylist,
                        Audio368131_PlaylistManager::getCurrentPlaylist, Audio368131_PlaylistManager::getStatus,
                        Audio368131_PlaylistManager::createLoadIntent),
                row("136", Audio368136_PlaylistManager.class, Audio368136_PlaylistManager::setCurrentPlaylist,
                        Audio368136_PlaylistManager::getCurrentPlaylist, Audio368136_PlaylistManager::getStatus,
                        Audio368136_PlaylistManager::createLoadIntent),
                row("138", Audio368138_PlaylistManager.class, Audio368138_PlaylistManager::setCurrentPlaylist,
                        Audio368138_PlaylistManager::getCurrentPlaylist, Audio368138_PlaylistManager::getStatus,
                        Audio368138_PlaylistManager::createLoadIntent),
                row("142", Audio368142_PlaylistManager.class, Audio368142_PlaylistManager::setCurrentPlaylist,
                        Audio368142_PlaylistManager::getCurrentPlaylist, Audio368142_PlaylistManager::getStatus,
                        Audio368142_PlaylistManager::buildLoadIntent));
    }

    /**
     * The element order must match the constructor's parameter order, since the runner passes the
     * array to it by position.
     */
    private static Object[] row(String n, Class<? extends IntentService> c, Consumer<Playlist> set, Supplier<Playlist> get,
            Function<ContextWrapper, PlaylistStatus> status, BiFunction<Context, String, Intent> loadIntent) {
        return new Object[] {n, c, set, get, status, loadIntent};
    }

    private final String n;
    private final Class<? extends IntentService> managerClass;
    private final Consumer<Playlist> setPlaylist;
    private final Supplier<Playlist> getPlaylist;
    private final Function<ContextWrapper, PlaylistStatus> getStatus;
    private final BiFunction<Context, String, Intent> loadIntent;

    private final ContextWrapper app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /** The statuses getStatus reported after each change of the stored one. */
    private final List<PlaylistStatus> statuses = new ArrayList<>();
    /**
     * Collects every matching local broadcast; handle clears it first, so only the current job's
     * broadcasts are returned.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Fires on each write to the manager's preference file and asks the manager for its status at
     * that moment, which records the sequence of statuses a job passes through.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener listener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            statuses.add(getStatus.apply(app));
        }
    };
    private String prefix;
    private String file;
    private IntentService manager;

    public PlaylistManagerTest(String n, Class<? extends IntentService> managerClass, Consumer<Playlist> setPlaylist,
            Supplier<Playlist> getPlaylist, Function<ContextWrapper, PlaylistStatus> getStatus,
            BiFunction<Context, String, Intent> loadIntent) {
        this.n = n;
        this.managerClass = managerClass;
        this.setPlaylist = setPlaylist;
        this.getPlaylist = getPlaylist;
        this.getStatus = getStatus;
        this.loadIntent = loadIntent;
    }

    @Before
    public void setUp() {
        // For n = 080 the prefix is com.dalrinor.topnokiaringtone.Audio368080.PlaylistManager.
        // with a trailing dot, and the file is Audio368080_playlist.json.
        prefix = "com.dalrinor.topnokiaringtone.Audio368" + n + ".PlaylistManager.";
        file = "Audio368" + n + "_playlist.json";
        // The setter is static, so clearing it here keeps one test's playlist from carrying into
        // the next.
        setPlaylist.accept(null);
        IntentFilter filter = new IntentFilter();
        // The receiver matches exactly these five outcomes, so any other action the service sends
        // is not recorded.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // Every category on an intent must appear in the filter, so adding the default category
        // lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The preference file name is the prefix without its trailing dot.
        app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(listener);
        // The service is only created, never started; the tests call onHandleIntent themselves so
        // each job runs synchronously.
        manager = Robolectric.buildService(managerClass).create().get();
    }

    @After
    public void tearDown() {
        // Unregistering keeps a finished test's receiver from collecting the broadcasts of later
        // tests.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** Runs the intent as the worker thread would and returns the actions broadcast. */
    private List<String> handle(Intent intent) throws Exception {
        broadcasts.clear();
        statuses.clear();
        // onHandleIntent is protected in IntentService, so reflection opens it. Invoking it
        // directly skips the worker thread, so the job is complete when the call returns.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
        // LocalBroadcastManager delivers through a main-looper handler, so idling the looper hands
        // over everything sent during the job before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            // Stripping the prefix leaves names such as broadcast.PLAYLIST_SAVED.
            actions.add(broadcast.getAction().substring(prefix.length()));
        }
        return actions;
    }

    private Intent intent(String action) {
        return new Intent(prefix + "action." + action, null, app, managerClass).putExtra(EXTRA + "FILENAME", file);
    }

    private int array(String suffix) {
        // Looks up a string-array id by name, for example Audio368080_track_files; getIdentifier
        // gives 0 when no such array exists.
        return app.getResources().getIdentifier("Audio368" + n + "_track_" + suffix, "array", app.getPackageName());
    }

    /** What a soundboard does: the header-only playlist, then EXPAND with its arrays, saving after. */
    private List<String> expand() throws Exception {
        // The header playlist has a folder id and title but no tracks. EXPAND fills the tracks in
        // from the four arrays and, because SAVE_AFTER_EXPANDING is true, writes the file
        // afterwards.
        setPlaylist.accept(new Playlist.PlaylistExpander("Audio368" + n + "/playlist_835152_495624_368" + n, "T").build());
        return handle(intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", array("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private Intent load(long maxAge) {
        return intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private String status() {
        // The status travels as a string in the first broadcast's STATUS extra; this throws an
        // index error when nothing was broadcast.
        return broadcasts.get(0).getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void expandBuildsTheTracksOfTheArraysAndSavesThem() throws Exception {
        assertEquals(Arrays.asList("broadcast.PLAYLIST_EXPANDED", "broadcast.PLAYLIST_SAVED"), expand());
        assertEquals(Arrays.asList(PlaylistStatus.EXPANDING, PlaylistStatus.EXPANDED, PlaylistStatus.SAVING,
                PlaylistStatus.SAVED), statuses);
        Resources res = app.getResources();
        String[] files = res.getStringArray(array("files"));
        String[] titles = res.getStringArray(array("titles"));
        Playlist expanded = getPlaylist.get();
        assertEquals(files.length, expanded.size());
        // Tracks keep the arrays' order: the i-th file and title become the i-th item's url and
        // title.
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i], expanded.getItem(i).url);
            assertEquals(titles[i], expanded.getItem(i).title);
        }
        assertTrue(app.getFileStreamPath(file).length() > 0);
    }

    @Test
    public void loadOfTheSavedFileGivesTheSameTracks() throws Exception {
        expand();
        Playlist expanded = getPlaylist.get();
        // Clearing the playlist in memory means the later comparison proves the tracks came back
        // from the file.
        setPlaylist.accept(null);
        // The load intent the soundboards hand AudioService takes a file of any age.
        app.getFileStreamPath(file).setLastModified(System.currentTimeMillis() - 30 * DAY);

        assertEquals(Arrays.asList("broadcast.PLAYLIST_LOADED"), handle(loadIntent.apply(app, file)));
        assertEquals(Arrays.asList(PlaylistStatus.LOADING, PlaylistStatus.FRESH), statuses);
        // The loaded playlist is a new object, so content equality rather than identity is what is
        // checked.
        assertTrue(getPlaylist.get().equalsContent(expanded));
    }

    @Test
    public void fileOlderThanTheMaxAgeOrDatedAheadIsStale() throws Exception {
        expand();
        File saved = app.getFileStreamPath(file);
        // A file two days old against a one-day max age is too old, so it is reported STALE and
        // not loaded.
        saved.setLastModified(System.currentTimeMillis() - 2 * DAY);
        assertEquals(Arrays.asList("broadcast.PLAYLIST_NOT_LOADED"), handle(load(DAY)));
        assertEquals("STALE", status());
        assertEquals(PlaylistStatus.STALE, getStatus.apply(app));

        // A modification time one day ahead of now gives a negative age, which is also reported
        // STALE rather than loaded.
        saved.setLastModified(System.currentTimeMillis() + DAY);
        assertEquals(Arrays.asList("broadcast.PLAYLIST_NOT_LOADED"), handle(load(DAY)));
        assertEquals("STALE", status());
    }

    @Test
    public void loadOfAMissingFileIsNotFound() throws Exception {
        // Neither setUp nor this test writes the file, so the status in both the broadcast and
        // storage is NOT_FOUND.
        assertEquals(Arrays.asList("broadcast.PLAYLIST_NOT_LOADED"), handle(load(DAY)));
        assertEquals("NOT_FOUND", status());
        assertEquals(PlaylistStatus.NOT_FOUND, getStatus.apply(app));
    }

    @Test
    public void fileThatIsNoPlaylistIsAnErrorNotStillLoading() throws Exception {
        try (FileOutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE)) {
            // Truncated JSON whose object never closes, so parsing fails.
            out.write("{\"id\":".getBytes("UTF-8"));
        }
        assertEquals(Arrays.asList("broadcast.PLAYLIST_NOT_LOADED"), handle(load(DAY)));
        assertEquals("ERROR_LOADING", status());
        assertEquals(PlaylistStatus.ERROR_LOADING, getStatus.apply(app));
        // After the failed load the getter gives null rather than a partial playlist, and the
        // status is an error instead of staying LOADING.
        assertNull(getPlaylist.get());
    }

    @Test
    public void expandAfterACancelReportsTheCancelOnce() throws Exception {
        // CANCEL arrives through onStartCommand before the job runs, so the following expand ends
        // in a single ERROR broadcast with no expanded or saved broadcasts.
        manager.onStartCommand(intent("CANCEL"), 0, 1);
        assertEquals(Arrays.asList("broadcast.ERROR"), expand());
        assertEquals("CANCELLED_EXPANDING", status());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, getStatus.apply(app));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        // SAVE writes whatever playlist is current, even one with no tracks, passing through
        // SAVING to SAVED.
        setPlaylist.accept(new Playlist.PlaylistExpander("Audio368" + n + "/playlist", "T").build());
        assertEquals(Arrays.asList("broadcast.PLAYLIST_SAVED"), handle(intent("SAVE")));
        assertEquals(Arrays.asList(PlaylistStatus.SAVING, PlaylistStatus.SAVED), statuses);
        assertTrue(app.getFileStreamPath(file).length() > 0);
    }
}
