/*
 * Opens each soundboard activity the way a user would, by clicking through the MainActivity list
 * until it launches the board under test. It then drives the board's screen, options menu,
 * long-press menus and context-item handlers. Every result is checked on one SoundboardService
 * instance that the test creates and binds itself. Robolectric does not run started services, so
 * deliver() hands the player's own intents to that service and keeps the rest in started. Every
 * helper that acts on the screen ends by advancing the main looper, so asserts see the state after
 * callbacks and dialogs have run.
 */
package com.dalrinor.topnokiaringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.view.WindowManager;
import android.widget.TextView;
import com.dalrinor.topnokiaringtone.Playlist.RepeatMode;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The soundboards' jobs, each run from the launcher for every soundboard class. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SoundboardTest {
    /**
     * Each array entry becomes the one constructor argument, and name = "{0}" labels every run
     * with its board, so a failing run names the board.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> boards() {
        return Arrays.asList(new Object[][] {
                {"Audio368080"},
                {"Audio368094"},
                {"Audio368102"},
                {"Audio368111"},
                {"Audio368118"},
                {"Audio368125"},
                {"Audio368131"},
                {"Audio368136"},
                {"Audio368138"},
                {"Audio368142"},
        });
    }

    /**
     * The board activity's simple class name; it also prefixes the board's resource names, as in
     * board + "_track_titles".
     */
    private final String board;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created once per test and shared: the activity binds to it and the test asserts on it, so
     * its playback state is independent of activity recreation.
     */
    private SoundboardService service;
    /**
     * Kept so close() can tear the activity down and tests can recreate the same board.
     */
    private ActivityController<?> controller;
    /**
     * Reassigned after each recreate() so the helpers act on the live instance.
     */
    private Activity activity;
    /**
     * The board's track titles in list order, which are the expected labels of rows 0 to 2.
     */
    private String[] titles;
    /** Started-service intents other than the player's. */
    private final List<Intent> started = new ArrayList<>();

    public SoundboardTest(String board) {
        this.board = board;
    }

    @After
    public void close() {
        // The receivers it registers would outlive the test in the static LocalBroadcastManager.
        controller.pause().stop().destroy();
    }

    @Before
    public void openFromTheLauncher() throws Exception {
        // Every media source reports 5000 ms of duration and a 10 ms preparation delay, so a
        // prepare completes within the 20 ms that idle() advances.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 10));
        // Created but never started: its onStartCommand is called only from deliver().
        service = Robolectric.buildService(SoundboardService.class).create().get();
        // Any bindService for this component now receives this service's binder, so the activity
        // talks to the instance the test inspects.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoundboardService.class),
                service.onBind(null));
        titles = app.getResources().getStringArray(res(board + "_track_titles", "array"));

        Activity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        Intent open = null;
        // Clicks rows 0, 1, 2 and so on in turn; getNextStartedActivity takes each launched intent
        // off the queue, so only the current click's intent is examined, until one names a class
        // ending in "." plus board.
        for (int i = 0; open == null; i++) {
            list.performItemClick(null, i, i);
            Intent next = shadowOf(launcher).getNextStartedActivity();
            if (next.getComponent().getClassName().endsWith("." + board)) {
                open = next;
            }
        }
        // Builds the activity from the launcher's own intent, so whatever the launcher put in it
        // reaches the board; setup() creates, starts, resumes and shows it.
        controller = Robolectric.buildActivity(Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class),
                open).setup();
        activity = (Activity) controller.get();
        // Lets the bind and any work posted during startup run before a test begins.
        idle();
    }

    private int res(String name, String type) {
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }

    private static void idle() {
        // Advances the paused main looper's clock by 20 ms and runs whatever falls due, which
        // covers the 10 ms media preparation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Hands the started intents to the player (others are kept), then lets the main looper run. */
    private void deliver() {
        idle();
        // Drains the started-service queue until it gives null; a forwarded intent may start
        // further services, which the same loop then picks up.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (SoundboardService.class.getName().equals(intent.getComponent().getClassName())) {
                // Run on the test thread as a normal start would be, with flags 0 and a fixed
                // start id of 1 every time.
                service.onStartCommand(intent, 0, 1);
            } else {
                // Intents for other services, such as SetRingtoneService or AudioCacheService,
                // wait here in arrival order for the tests to remove.
                started.add(intent);
            }
            idle();
        }
    }

    private RecyclerView recycler() {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // Robolectric draws no frames, so the RecyclerView is measured and laid out by hand at 480
        // by 800 pixels; without this it has no child views, and the test expects all three rows
        // to fit.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    private View row(int position) {
        // A child index equals the adapter position only while nothing is scrolled and every row
        // is laid out, as with three rows in 800 pixels.
        return recycler().getChildAt(position);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Each control click is followed by deliver() so the player intent it starts reaches the
        // service.
        deliver();
    }

    private Menu optionsMenu() {
        // Robolectric keeps the menu built by onCreateOptionsMenu, and item lookups go through it.
        return shadowOf(activity).getOptionsMenu();
    }

    private void option(int id) {
        // Calls the handler directly instead of opening the menu, as a selection of that item
        // would.
        activity.onOptionsItemSelected(optionsMenu().findItem(id));
        deliver();
    }

    /** The long-press menu of a row, as the dialog lists its entries. */
    private ListView longPress(int position) {
        // The context menu is read from the latest dialog, a platform AlertDialog whose list items
        // are the MenuItems.
        row(position).performLongClick();
        idle();
        return ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private List<String> entries(ListView menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) {
            titles.add(((MenuItem) menu.getItemAtPosition(i)).getTitle().toString());
        }
        return titles;
    }

    private void choose(ListView menu, int titleRes) {
        // Finds the entry by its visible title rather than by position, since the ringtone entry
        // is absent without telephony and the positions shift.
        int position = entries(menu).indexOf(app.getString(titleRes));
        menu.performItemClick(null, position, position);
        deliver();
    }

    /** A context item of a group that no menu adds, as the framework would hand it. */
    private void handed(int group, int position) {
        // The item id carries the row position and the group id selects the handler, so
        // onContextItemSelected is reached even for groups that no long-press menu offers.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        deliver();
    }

    private String sentText() {
        // Takes the next started activity off the queue, so each call checks a new share; that
        // activity must be an ACTION_SEND intent.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private void allowWriteSettings(boolean allowed) {
        // Sets the WRITE_SETTINGS app-op for this uid and package to allowed or errored; the test
        // flips it to mimic the user granting it on the system settings screen.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void listsItsThreeTracks() {
        RecyclerView recycler = recycler();
        // Exactly three rows, labelled in the order of the board's title array.
        assertEquals(3, recycler.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], ((TextView) recycler.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
    }

    @Test
    public void aTapPlaysTheTrack() {
        // Row 1 rather than 0, so the asserts show that the tapped track plays and not merely the
        // first one.
        row(1).performClick();
        deliver();
        assertTrue(service.isPlaying());
        assertEquals(titles[1], service.getCurrentItem().title);
        // The playing row is marked as activated in the list.
        assertTrue(row(1).isActivated());
    }

    @Test
    public void theControlsAndTheMenuStopActOnThePlayer() {
        // Play starts from track 0, and next and prev step by one from it, which is why titles[1]
        // and then titles[0] are expected.
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.next);
        assertEquals(titles[1], service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        click(R.id.prev);
        assertEquals(titles[0], service.getCurrentItem().title);
        click(R.id.stop);
        assertTrue(service.isStopped());
        click(R.id.play);
        assertTrue(service.isPlaying());
        // The options-menu stop must act like the button, checked after play has restarted the
        // player.
        option(R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void theRepeatIndicatorCyclesAndTheSubmenuSetsAndChecksTheMode() {
        // Starting from repeat off, each tap moves to one track, then all tracks, then off again,
        // and the toast names the new mode; the two arrays follow that order.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        RepeatMode[] modes = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getRepeatMode());
        }
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        for (int i = 0; i < 3; i++) {
            option(items[i]);
            assertEquals(modes[i], service.getRepeatMode());
            // Robolectric does not prepare the menu again on its own, so the test calls this
            // before reading the check mark of the chosen mode.
            activity.onPrepareOptionsMenu(optionsMenu());
            assertTrue(optionsMenu().findItem(items[i]).isChecked());
        }
    }

    @Test
    public void aLongPressOffersRingtoneOnAPhoneNotificationAlarmAndShare() {
        // All four entries in menu order; with a phone present, the ringtone entry comes first.
        List<String> all = Arrays.asList(app.getString(R.string.audio_context_menu_ringtone),
                app.getString(R.string.audio_context_menu_notification_sound),
                app.getString(R.string.audio_context_menu_alarm_sound), app.getString(R.string.audio_context_menu_share));
        assertEquals(all, entries(longPress(0)));
        // With no telephony the ringtone entry is dropped and the other three keep their order.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(all.subList(1, 4), entries(longPress(0)));
    }

    @Test
    public void eachSetAsEntryAsksForWriteSettingsThenStorageAndMakesTheTrackTheDefault() {
        // Mounted storage and a provider registered for the media authority, which MediaStore URIs
        // use, give SetRingtoneService somewhere to insert the track and let the default URI
        // resolve to a row.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, "media");
        // Row 1's asset file name, which the stored _data path must end with.
        String file = app.getResources().getStringArray(res(board + "_track_files", "array"))[1];
        int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            // Both permissions are revoked on every pass, so each entry goes through the whole
            // write-settings then storage sequence.
            allowWriteSettings(false);
            shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            choose(longPress(1), entries[i]);

            Dialog rationale = ShadowDialog.getLatestDialog();
            assertEquals(app.getString(R.string.write_settings_permission_request),
                    ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
            ((AlertDialog) rationale).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            // The positive button must open the system write-settings screen for a result.
            ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            // Granted before the result comes back, as if the user allowed it on that screen.
            allowWriteSettings(true);
            shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
            deliver();

            // With write settings granted, the activity must ask for storage next.
            ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Activity routes permission results through dispatchActivityResult with the
            // @android:requestPermissions: tag, so this delivers the grant as the framework would,
            // with names and results in matching order.
            shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", storage.requestCode,
                    Activity.RESULT_OK, new Intent()
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, storage.requestedPermissions)
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED}));
            deliver();

            // The first kept intent after this pass is the set-as request; it is run by calling
            // onHandleIntent directly, since the service is never started for real.
            Intent set = started.remove(0);
            Robolectric.buildService(SetRingtoneService.class, set).create().get().onHandleIntent(set);
            // The default URI for the ringtone, notification or alarm type must now point at a
            // media row whose _data path ends with the track's file.
            Cursor row = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]),
                    new String[] {"_data"}, null, null, null);
            assertTrue(row.moveToFirst());
            assertTrue(row.getString(0).endsWith("/" + file));
        }
    }

    @Test
    public void shareSendsTheTrackLabelAndTheMenuShareWhatPlays() {
        // A long-press share on row 2 sends a text naming that row's track.
        choose(longPress(2), R.string.audio_context_menu_share);
        assertTrue(sentText().contains(titles[2]));
        row(1).performClick();
        deliver();
        // The menu share follows the playing track, row 1, not the row shared before.
        option(R.id.share);
        assertTrue(sentText().contains(titles[1]));
    }

    @Test
    public void theTrackInfoHandlerShowsTheTrackInADialog() {
        // AsyncTasks now run inline on the calling thread, so the info fetch finishes within
        // handed().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Group 6 at position 1; the asserts check that an info dialog opens for track 1.
        handed(6, 1);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(titles[1], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void aRotationDuringATrackInfoFetchWhileThePlaylistLoadsEndsTheFetch() {
        // An executor that drops every task leaves the fetch pending while the activity is
        // recreated.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        handed(6, 1);
        // The playlist manager is loading, so the new screen has no playlist yet.
        app.getSharedPreferences("com.dalrinor.topnokiaringtone." + board + ".PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "LOADING").commit();
        // The controller is the same, but the field must take the new instance for the helpers.
        activity = (Activity) controller.recreate().get();
        // Android brings the managed progress dialog (3) back after the rotation; Robolectric's
        // shadow keeps no managed dialogs, so it is shown as the framework would.
        activity.showDialog(3);
        // Taken before deliver() so a dialog shown afterwards can be told apart from it.
        Dialog progress = ShadowDialog.getLatestDialog();
        deliver();
        // The asset is out of reach without the playlist's folder: the board's own path for that
        // shows the track without its tags, or a toast.
        Dialog info = ShadowDialog.getLatestDialog();
        // If the progress dialog is still the latest, no info dialog appeared, so the toast must
        // be the one shown.
        if (info == progress) {
            assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        } else {
            assertEquals(titles[1], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        }
    }

    @Test
    public void thePlaybackAndCacheHandlersActOnTheirTrack() {
        // Groups 14 to 18 act on the player; the asserts check that 14 plays track 1, 16 pauses,
        // 15 resumes, 18 leaves it not playing and 17 stops.
        handed(14, 1);
        assertEquals(titles[1], service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        handed(16, 1);
        assertTrue(service.isPaused());
        handed(15, 1);
        assertTrue(service.isPlaying());
        handed(18, 1);
        assertFalse(service.isPlaying());
        // Plays again first, so that group 17 acts on a running track.
        handed(14, 1);
        handed(17, 1);
        assertTrue(service.isStopped());

        // Groups 11 to 13 on row 0 must start no service other than the player.
        handed(11, 0);
        handed(12, 0);
        handed(13, 0);
        assertEquals(0, started.size());
        // Group 19 must start AudioCacheService with its DELETE action.
        handed(19, 0);
        Intent delete = started.remove(0);
        assertEquals("com.dalrinor.topnokiaringtone.AudioCache.action.DELETE", delete.getAction());
        assertEquals(AudioCacheService.class.getName(), delete.getComponent().getClassName());
    }

    @Test
    public void theScreenSurvivesARotationAndPlaybackGoesOn() {
        row(1).performClick();
        deliver();
        // The rotation and the landscape qualifier make recreate() build the activity in a
        // landscape configuration.
        shadowOf(((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay())
                .setRotation(Surface.ROTATION_90);
        RuntimeEnvironment.setQualifiers("+land");
        activity = (Activity) controller.recreate().get();
        deliver();
        // Playback lives in the test-owned service, so the recreated screen must bind to it again
        // and show row 1 as activated.
        assertTrue(service.isPlaying());
        assertEquals(titles[1], service.getCurrentItem().title);
        assertEquals(3, recycler().getChildCount());
        assertTrue(row(1).isActivated());
    }
}
