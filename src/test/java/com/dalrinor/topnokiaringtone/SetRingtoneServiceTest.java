/*
 * Runs SetRingtoneService against a media provider that Robolectric registers under the media
 * authority, backed by an in-memory SQLite table. Each test hands the service a track, a folder
 * and a ringtone type in an intent, runs its handler directly, and idles the main looper to catch
 * the single local broadcast reply. Assertions then resolve the type's default ringtone URI, query
 * the provider for that row and compare the copied file in the matching public directory.
 */
package com.dalrinor.topnokiaringtone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A file-source track; SoundboardTest takes the bundled-asset path. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final List<Intent> replies = new ArrayList<>();
    private Context context;
    private AudioItem track;
    /**
     * Three known bytes, so the copy can be compared byte for byte with the source.
     */
    private final byte[] audio = {1, 2, 3};

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        File source = new File(context.getFilesDir(), "bell.mp3");
        Files.write(source.toPath(), audio);
        track = new AudioItem(AudioItem.Source.FILE, source.getPath(), "Bell", null);
        // The default category is added so that replies carrying it still match the filter.
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                replies.add(intent);
            }
        }, filter);
    }

    private Intent setAs(AudioItem item, String folder, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.AUDIO_FOLDER, folder)
                .putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        // The service is created with the intent and its handler runs on the test thread, so the
        // file copy and database work are done before the looper is idled.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Each request gives exactly one reply. Removing it leaves the list empty for the next
        // call in the same test.
        assertEquals(1, replies.size());
        return replies.remove(0);
    }

    /** The default's MediaStore row: its file and its three type flags. */
    private Cursor defaultRow(int type) {
        // The projection order fixes the column indices: 0 is the file path, and 1 to 3 are the
        // ringtone, notification and alarm flags.
        Cursor row = context.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(context, type),
                new String[] {"_data", "is_ringtone", "is_notification", "is_alarm"}, null, null, null);
        assertEquals(1, row.getCount());
        row.moveToFirst();
        return row;
    }

    @Test
    public void eachTypeDefaultsToTheCopyInItsPublicDirectory() throws Exception {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        // Each type is paired with the public directory at the same index in dirs.
        for (int i = 0; i < 3; i++) {
            assertEquals(SetRingtoneService.RINGTONE_SET, setAs(track, null, types[i]).getAction());
            Cursor row = defaultRow(types[i]);
            File copy = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "bell.mp3");
            assertEquals(copy.getAbsolutePath(), row.getString(0));
            assertArrayEquals(audio, Files.readAllBytes(copy.toPath()));
            for (int flag = 0; flag < 3; flag++) {
                // Only the flag at column i+1 is set. For an alarm, where i is 2, is_alarm is 1
                // and the other two flags are 0.
                assertEquals(flag == i ? 1 : 0, row.getInt(flag + 1));
            }
        }
    }

    /** The media provider holds one row per path, so the second copy's row must replace the first. */
    @Test
    public void settingATrackAgainStillMakesItTheDefault() {
        setAs(track, null, RingtoneManager.TYPE_ALARM);
        // Here insert gives null when the path already has a row, because db.insert returns -1 on
        // the UNIQUE conflict.
        assertEquals(SetRingtoneService.RINGTONE_SET, setAs(track, null, RingtoneManager.TYPE_ALARM).getAction());
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "bell.mp3")
                .getAbsolutePath(), defaultRow(RingtoneManager.TYPE_ALARM).getString(0));
    }

    @Test
    public void unreadableAudioGivesErrorAndLeavesTheDefault() {
        // The asset doesn't exist in the given folder, so the audio can't be read and the reply is
        // ERROR with the fixed message.
        AudioItem missing = new AudioItem(AudioItem.Source.ASSET, "missing.mp3", "Missing", null);
        Intent reply = setAs(missing, "Audio368102/playlist_835152_495624_368102", RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(SetRingtoneService.ERROR, reply.getAction());
        assertEquals(context.getString(R.string.unable_to_set_sound),
                reply.getStringExtra("com.dalrinor.topnokiaringtone.extra.ERROR_MESSAGE"));
        // No notification default was set earlier in this test, and the failure leaves it null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
    }

    /** MediaStore's audio table as the media provider keeps it: one row per file path. */
    public static class MediaProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database that lasts as long as the provider.
            db = SQLiteDatabase.create(null);
            // The columns are the ones the test reads, and UNIQUE on _data makes a second insert
            // for the same path fail.
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT UNIQUE, title TEXT, mime_type TEXT,"
                    + " is_ringtone INTEGER, is_notification INTEGER, is_alarm INTEGER)");
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            long id = db.insert("audio", null, values);
            // A -1 from a constraint failure becomes a null URI; otherwise the new row id is
            // appended to the given URI.
            return id < 0 ? null : ContentUris.withAppendedId(uri, id);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The projection is honoured, but selection, arguments and order are ignored. The row
            // is picked by taking the URI's last path segment as its _id, the form that insert
            // returns.
            return db.query("audio", projection, "_id=?", new String[] {uri.getLastPathSegment()}, null, null, null);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deletes by the caller's selection over the whole table, whatever the URI.
            return db.delete("audio", selection, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
