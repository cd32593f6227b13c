/*
 * Each intent is handled on the IntentService worker thread in two steps: copyAudio writes the
 * track into the public directory chosen by RINGTONE_TYPE, then register replaces any MediaStore
 * row for that path and inserts a new one. Only when the insert yields a URI does the track become
 * the default, and the reply action switches from ERROR to RINGTONE_SET.
 */
package com.dalrinor.topnokiaringtone;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies one track per intent into the public Ringtones, Notifications or Alarms directory,
 * registers the copy with MediaStore and makes it the default sound of that type. Replies with a
 * RINGTONE_SET or ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService {

    public static final String AUDIO_ITEM = "com.dalrinor.topnokiaringtone.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.dalrinor.topnokiaringtone.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.dalrinor.topnokiaringtone.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.dalrinor.topnokiaringtone.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.dalrinor.topnokiaringtone.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // AUDIO_ITEM is required: its url names the source and its title becomes the MediaStore
        // title.
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR so an IOException or a refused insert both reply with ERROR.
        String action = ERROR;
        try {
            Uri uri = register(copyAudio(item, folder, type), item.title, type);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = RINGTONE_SET;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        if (ERROR.equals(action)) {
            // Only the error reply carries a message, a localized string under this extra key.
            reply.putExtra("com.dalrinor.topnokiaringtone.extra.ERROR_MESSAGE", getString(R.string.unable_to_set_sound));
        }
        // Sent through LocalBroadcastManager, so only receivers registered with it in this process
        // get the reply.
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * An asset track is read from the playlist folder when one is set; any other track is a file
     * path. The copy keeps the track's file name.
     */
    private File copyAudio(AudioItem item, String folder, int type) throws IOException {
        String directory = Environment.DIRECTORY_RINGTONES;
        // NOTIFICATION and ALARM pick their own directory; any other type value, such as TYPE_ALL,
        // uses Ringtones.
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result is ignored; if the directory can't be made, opening the output below throws
        // IOException.
        dir.mkdirs();
        // E.g. url "tones/beep.mp3" is copied as "beep.mp3"; a later copy with the same name
        // overwrites it.
        File file = new File(dir, new File(item.url).getName());
        String path = item.url;
        // E.g. folder "Audio368102" and url "beep.mp3" read asset "Audio368102/beep.mp3"; a null
        // or empty folder reads url from the asset root.
        if (item.isAsset() && folder != null && !"".equals(folder)) {
            path = folder + "/" + path;
        }
        try (InputStream in = item.isAsset() ? getAssets().open(path) : new FileInputStream(path);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        return file;
    }

    /**
     * Returns the new MediaStore row, or null when the media provider refuses it.
     */
    private Uri register(File file, String title, int type) {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(path.lastIndexOf('.') + 1)));
        // Exactly one flag is true for the three known types and all are false for any other
        // value.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // A path holds one row, so a copy set before gives way to this one.
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        // A null result makes onHandleIntent reply ERROR without changing the default.
        return getContentResolver().insert(table, values);
    }
}
