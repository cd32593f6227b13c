/*
 * Runs an Android service that keeps an in-memory audio cache map for one named cache file at a
 * time, starts downloads into it and persists it through separate loader, saver and updater
 * services. Requests arrive through onStartCommand or through the AudioCacheApi methods. Work is
 * handed to FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater, whose local
 * broadcasts come back to four inner receivers; these update the map and re-broadcast the results
 * as AudioCache events. Maps are kept in a static registry keyed by cache filename, and the saver
 * and loader are sent only that filename. A counter of active downloads keeps the service in the
 * foreground; when it reaches zero, the service saves the map if it changed since the last
 * completed save and leaves the foreground.
 */
package com.dalrinor.topnokiaringtone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Process-wide registry from cache filename to map, created on first registration and shared
     * by every instance of the service. A map stays here until it is replaced or removed, so a
     * file that was switched away from can be made current again without reloading it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the cache file the current map belongs to. Empty means no file has been chosen yet,
     * which setCurrentFile treats as the first choice.
     */
    private String currentFilename = "";
    /**
     * A file to load once the running save ends; it is set back to empty once loadFile has been
     * called for it.
     */
    private String nextFilename = "";
    /**
     * File whose save is running. Saver broadcasts naming any other file are ignored, and
     * startSaving refuses a second save of this name. It is empty when idle and is reset to empty
     * in onCreate and onDestroy.
     */
    private String savingFilename;
    /**
     * File whose ordinary load is running. CANCELLED, FILE_NOT_FOUND and ERROR loader broadcasts
     * are matched against it, and loadFile refuses to start the same file twice while it is set.
     */
    private String loadingFilename;
    /**
     * Wall-clock milliseconds of the last change to the map, stamped on each status change, merge
     * and load, and compared with lastSaveTime in hasPendingChanges.
     */
    private long lastChangeTime;
    /**
     * Start time of the last save that completed, not the time it finished.
     */
    private long lastSaveTime;
    /**
     * Start time of the running save. It is copied into lastSaveTime on SAVED, so changes made
     * while the file was being written still count as unsaved.
     */
    private long savingStartTime;
    /**
     * Number of downloads holding the service in the foreground. Each path that lowers it clamps
     * it at zero, and reaching zero saves if needed and leaves the foreground.
     */
    private int activeDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keys of downloads this service is tracking. markPending creates the set lazily, and it is
     * set back to null once emptied, so null means nothing is pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Optional extra receiver of status changes, called after the STATUS_CHANGE broadcast; null
     * means none.
     */
    private AudioCacheApi.StatusListener listener;

    /**
     * Turns the map's file removal results into a DELETED broadcast or an ERROR broadcast; the
     * error text is the localized message built with the file path.
     */
    private AudioCacheMap.FileRemovalCallback mapCallback = new AudioCacheMap.FileRemovalCallback() {
        @Override
        public final void onRemovalResult(String key, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(key, filePath);
            } else {
                broadcastDeleteFailed(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Map of the current cache file. switchToFile and a merge replace it, and both callbacks are
     * reattached to each map that becomes current.
     */
    AudioCacheMap cache = new AudioCacheMap(mapCallback);

    /**
     * Each status change in the current map stamps lastChangeTime, so the next saveIfChanged or
     * ONLY_IF_CHANGED save writes the file. The change then goes out as a STATUS_CHANGE broadcast
     * carrying the state's enum name and the key.
     */
    private AudioCacheApi.StatusListener cacheCallback = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String url, CacheItem.CacheState state) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent statusIntent = new Intent();
            statusIntent.setAction("com.dalrinor.topnokiaringtone.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra("com.dalrinor.topnokiaringtone.extra.STATUS", state.name());
            statusIntent.putExtra("com.dalrinor.topnokiaringtone.extra.FILE", url);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(statusIntent);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(url, state);
            }
        }
    };

    /**
     * Registers, replaces or, with a null map, removes the entry for filename. Null or empty names
     * are ignored, so no entry ever has an empty key.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (AudioCacheService.cacheMaps == null) {
                AudioCacheService.cacheMaps = new ConcurrentHashMap<>();
            }
            if (AudioCacheService.cacheMaps != null) {
                if (map != null) {
                    AudioCacheService.cacheMaps.put(filename, map);
                } else {
                    AudioCacheService.cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for a name never registered, and before anything has
     * been registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && AudioCacheService.cacheMaps != null) {
            return AudioCacheService.cacheMaps.get(filename);
        } else {
            return null;
        }
    }

    /**
     * Follows FileDownloader broadcasts, each tagged with the cache filename its download was
     * started for. An event is taken when that filename is the current one or when the current map
     * already holds the key. A taken event sets the key's state. The terminal events DOWNLOADED,
     * CANCELLED and ERROR give back the key's share of activeDownloads when the key was tracked.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.dalrinor.topnokiaringtone.extra.AUDIO_CACHE_FILENAME");
            // A null filename extra never matches, so such events are taken only for keys already
            // in the map.
            boolean isCurrentCache = cacheFilename != null && cacheFilename.equals(AudioCacheService.this.currentFilename);
            if ("com.dalrinor.topnokiaringtone.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalrinor.topnokiaringtone.extra.FROM_URI");
                // Keys first seen here are counted in activeDownloads as they are marked pending,
                // so their terminal broadcast does not use up another running download's count.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || AudioCacheService.this.cache.hasItem(fromUri))) {
                    String filePath = intent.getStringExtra("com.dalrinor.topnokiaringtone.extra.TO_PATH");
                    AudioCacheService.this.cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    if (!AudioCacheService.this.isPending(fromUri)) {
                        AudioCacheService.this.activeDownloads++;
                    }
                    AudioCacheService.this.markPending(fromUri);
                    // Re-announced as the service's own DOWNLOADING event with the same key and
                    // target path.
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.dalrinor.topnokiaringtone.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.dalrinor.topnokiaringtone.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.dalrinor.topnokiaringtone.extra.TO_PATH", filePath);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.dalrinor.topnokiaringtone.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalrinor.topnokiaringtone.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || AudioCacheService.this.cache.hasItem(fromUri)) {
                        String filePath = intent.getStringExtra("com.dalrinor.topnokiaringtone.extra.TO_PATH");
                        // The key is marked cached and set to DOWNLOADED before autoplay is sent
                        // and before the DOWNLOADED broadcast goes out.
                        AudioCacheService.this.cache.setCached(fromUri, true);
                        AudioCacheService.this.cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // Autoplay fires only when the downloader's broadcast carries both the
                        // flag and the pending intent that startDownload passed along.
                        if (intent.getBooleanExtra("com.dalrinor.topnokiaringtone.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalrinor.topnokiaringtone.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // the autoplay target is gone; nothing to start
                                }
                            }
                        }
                        // Read before the key leaves pendingDownloads below. Read afterwards, it
                        // would be false for every pending key of another file, and that key's
                        // count would never be given back.
                        boolean useForegroundTracking = isCurrentCache || AudioCacheService.this.isPending(fromUri);
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, filePath);
                        // Example: two running downloads make activeDownloads 2. The first
                        // DOWNLOADED leaves 1 and the service stays in the foreground. The second
                        // reaches 0, starts a save if the map changed and removes the
                        // notification.
                        if (useForegroundTracking) {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    if (!isCurrentCache) {
                        // the download belongs to another cache file: let the updater record it there
                        String filePath = intent.getStringExtra("com.dalrinor.topnokiaringtone.extra.TO_PATH");
                        // The updater is started only when filename, key and path are all
                        // non-empty. It receives every extra of the downloader broadcast,
                        // including the autoplay ones, plus the filename, the key under KEY and
                        // the path under PATH.
                        if (cacheFilename != null && !cacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && filePath != null && !filePath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.dalrinor.topnokiaringtone.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.dalrinor.topnokiaringtone.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updaterIntent.putExtra("com.dalrinor.topnokiaringtone.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.dalrinor.topnokiaringtone.extra.PATH", filePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.dalrinor.topnokiaringtone.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalrinor.topnokiaringtone.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || AudioCacheService.this.cache.hasItem(fromUri))) {
                    // Missing byte counts read as 0. Both are cast to int for the notification, so
                    // counts above Integer.MAX_VALUE wrap.
                    long progress = intent.getLongExtra("com.dalrinor.topnokiaringtone.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.dalrinor.topnokiaringtone.extra.TOTAL_BYTES", 0);
                    String filePath = intent.getStringExtra("com.dalrinor.topnokiaringtone.extra.TO_PATH");
                    String displayName = "";
                    if (filePath != null) {
                        // show only the file name, cut after the last '/' or '\'
                        displayName = filePath;
                        // Examples: "/sdcard/tones/a.mp3" gives "a.mp3", "C:\\tones\\b.mp3" gives
                        // "b.mp3", and "c.mp3" stays whole. The backslash is looked for only when
                        // the path has no slash.
                        int idx = displayName.lastIndexOf('/');
                        if (idx < 0) {
                            idx = displayName.lastIndexOf('\\');
                        }
                        if (idx >= 0) {
                            displayName = displayName.substring(idx + 1);
                        }
                    }
                    // The shared builder posts under the foreground notification's id, so each
                    // update replaces that notification's text and bar instead of adding a new
                    // one.
                    Notification notification = AudioCacheService.this.getNotificationBuilder()
                            .setContentText(displayName)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.dalrinor.topnokiaringtone.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalrinor.topnokiaringtone.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || AudioCacheService.this.cache.hasItem(fromUri))) {
                    // The state becomes CANCELLED even for an untracked key; only a tracked
                    // download gives back its count.
                    AudioCacheService.this.cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    // As for DOWNLOADED, this is true for any key of the current file or any key
                    // still pending, and it is checked before the key is removed.
                    boolean useForegroundTracking = isCurrentCache || AudioCacheService.this.isPending(fromUri);
                    if (useForegroundTracking) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.dalrinor.topnokiaringtone.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalrinor.topnokiaringtone.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || AudioCacheService.this.cache.hasItem(fromUri))) {
                    AudioCacheService.this.cache.setState(fromUri, CacheItem.CacheState.ERROR);
                    // A non-empty message from the downloader is re-broadcast in the FILE extra of
                    // an ERROR event. Without one, broadcastError sends the ERROR event with an
                    // empty FILE.
                    String errorMessage = intent.getStringExtra("com.dalrinor.topnokiaringtone.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.dalrinor.topnokiaringtone.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.dalrinor.topnokiaringtone.extra.FILE", errorMessage);
                        AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    boolean useForegroundTracking = isCurrentCache || AudioCacheService.this.isPending(fromUri);
                    if (useForegroundTracking) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Follows AudioCacheSaver broadcasts and acts only on those naming the file in savingFilename,
     * so a late broadcast from an earlier save cannot end the current one. After any of the three
     * outcomes, savingFilename is cleared and a queued nextFilename is loaded.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalrinor.topnokiaringtone.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.dalrinor.topnokiaringtone.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // Example: a save starts at t=1000 and a status change happens at t=1500 while
                    // the file is written. On SAVED, lastSaveTime becomes 1000; lastChangeTime
                    // 1500 is still greater, so hasPendingChanges still reports the change.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.savingStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.dalrinor.topnokiaringtone.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.dalrinor.topnokiaringtone.extra.FILENAME", filename);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(savedIntent);
                    // Cleared before nextFilename is loaded, so a later saveIfChanged can start
                    // another save of the same file.
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.nextFilename != null && AudioCacheService.this.nextFilename.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.nextFilename);
                        AudioCacheService.this.nextFilename = "";
                    }
                }
            } else if ("com.dalrinor.topnokiaringtone.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dalrinor.topnokiaringtone.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // Cancelled and failed saves leave lastSaveTime alone, so their changes stay
                    // pending for the next save.
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.nextFilename != null && AudioCacheService.this.nextFilename.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.nextFilename);
                        AudioCacheService.this.nextFilename = "";
                    }
                }
            } else if ("com.dalrinor.topnokiaringtone.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dalrinor.topnokiaringtone.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.nextFilename != null && AudioCacheService.this.nextFilename.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.nextFilename);
                        AudioCacheService.this.nextFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Follows AudioCacheLoader broadcasts. Loads started by mergeCache carry MERGE_AND_DELETE and
     * fold another file's map into the current one. Ordinary loads are matched by name: LOADED
     * against currentFilename, the other outcomes against loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalrinor.topnokiaringtone.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dalrinor.topnokiaringtone.extra.FILENAME");
                if (filename == null || filename.length() <= 0) {
                    return;
                }
                boolean mergeAndDelete = intent.getBooleanExtra("com.dalrinor.topnokiaringtone.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    boolean merged = false;
                    // A merge happens only into a different file, and only when a map is
                    // registered under the loaded name. Otherwise nothing changes and no LOADED
                    // broadcast goes out.
                    if (filename.length() > 0 && !filename.equals(AudioCacheService.this.currentFilename)) {
                        AudioCacheMap loadedCache = AudioCacheService.getCacheMap(filename);
                        if (loadedCache != null) {
                            // The loaded map takes over as current. It gets the service callbacks,
                            // is given the map in use through mergeFrom, and is then registered
                            // under the current file's name rather than its own.
                            loadedCache.removalCallback = AudioCacheService.this.mapCallback;
                            loadedCache.statusListener = AudioCacheService.this.cacheCallback;
                            if (loadedCache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                loadedCache.mergeFrom(AudioCacheService.this.cache);
                            }
                            AudioCacheService.this.cache = loadedCache;
                            AudioCacheService.registerCacheMap(AudioCacheService.this.currentFilename, AudioCacheService.this.cache);
                            // the merged cache file is no longer needed
                            java.io.File deleteFile = AudioCacheService.this.getFileStreamPath(filename);
                            String deletePath = deleteFile.getAbsolutePath();
                            if (deleteFile.exists()) {
                                // The merged file is looked up in the app's private files
                                // directory and deleted in the background. The callback is empty,
                                // so a failed delete is not reported.
                                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                    @Override
                                    public final void onResult(boolean success) {
                                    }
                                });
                                deleteTask.execute(deletePath);
                            }
                            // Recording the name as not found and dropping its registry entry
                            // keeps mergeCache from loading the same file again.
                            AudioCacheService.markNotFound(AudioCacheService.this, filename);
                            if (AudioCacheService.cacheMaps != null) {
                                AudioCacheService.cacheMaps.remove(filename);
                            }
                            merged = true;
                        }
                    }
                    if (merged) {
                        // Stamping lastChangeTime makes the merged map count as unsaved, so the
                        // next saveIfChanged writes it under the current file name.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                    }
                } else if (filename.equals(AudioCacheService.this.currentFilename)) {
                    // The map registered under the current name becomes current, and when it is a
                    // different object it is given the map used meanwhile through mergeFrom. If no
                    // map is registered, switchToFile creates an empty one, and its loadFile call
                    // is skipped while loadingFilename still names this file.
                    AudioCacheService.this.switchToFile(filename, true);
                    if (filename.equals(AudioCacheService.this.nextFilename)) {
                        AudioCacheService.this.nextFilename = "";
                    }
                    AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastLoaded(filename);
                    // Cleared only after the switch. Because LOADED is matched against
                    // currentFilename, it is handled even when loadFile did not start the load.
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.dalrinor.topnokiaringtone.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dalrinor.topnokiaringtone.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.dalrinor.topnokiaringtone.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.dalrinor.topnokiaringtone.extra.FILENAME");
                // For a merge, a missing file is recorded in preferences so mergeCache skips that
                // name from then on. For an ordinary load of the file being loaded, a plain ERROR
                // event is sent.
                boolean mergeAndDelete = intent.getBooleanExtra("com.dalrinor.topnokiaringtone.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.dalrinor.topnokiaringtone.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dalrinor.topnokiaringtone.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dalrinor.topnokiaringtone.extra.MERGE_AND_DELETE", false);
                // Failed merge loads are not recorded, so a later mergeCache call tries the file
                // again.
                if (!mergeAndDelete && filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
        }
    }

    /**
     * Follows AudioCacheUpdater broadcasts for downloads recorded in a cache file other than the
     * current one. Each outcome gives back the key's count when the key is still pending. SAVED
     * also sends the autoplay intent it carries and broadcasts DOWNLOADED for the key whether or
     * not it was pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalrinor.topnokiaringtone.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.dalrinor.topnokiaringtone.extra.KEY");
                if (key != null && key.length() > 0) {
                    String filePath = intent.getStringExtra("com.dalrinor.topnokiaringtone.extra.PATH");
                    if (intent.getBooleanExtra("com.dalrinor.topnokiaringtone.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalrinor.topnokiaringtone.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // the autoplay target is gone; nothing to start
                            }
                        }
                    }
                    // Read before the key is removed from pendingDownloads, for the same reason as
                    // in the downloader receiver.
                    boolean wasPending = AudioCacheService.this.isPending(key);
                    if (wasPending) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, filePath);
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, filePath);
                    }
                }
            } else if ("com.dalrinor.topnokiaringtone.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dalrinor.topnokiaringtone.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean wasPending = AudioCacheService.this.isPending(key);
                    if (wasPending) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.dalrinor.topnokiaringtone.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dalrinor.topnokiaringtone.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean wasPending = AudioCacheService.this.isPending(key);
                    if (wasPending) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Set in onCreate. Every broadcast this service sends or listens for goes through it, so all
     * of them stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * This only starts the saver service; lastSaveTime advances to the time the save started when
     * the SAVED broadcast arrives, not here.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaving(currentFilename, cache);
        }
    }

    /**
     * Records in the private "AudioCacheService" preferences, under "notfound_" plus the name,
     * that a cache file is not to be merged; mergeCache reads the same key. Null or empty names
     * are ignored, and apply() writes the preference file in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts AudioCacheSaver for one file. A null or empty name, a null map, or a save of that
     * name already running makes this a no-op. The map is registered under the name first and only
     * the name goes in the intent. savingStartTime is taken just before the start so it can become
     * lastSaveTime when SAVED arrives.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerCacheMap(filename, map);
            saverIntent.putExtra("com.dalrinor.topnokiaringtone.extra.FILENAME", filename);
            savingFilename = filename;
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Makes the map for filename current. A registered map is reused; otherwise a fresh empty map
     * is registered and a load is requested to fill it. currentFilename is set in both branches,
     * even while the fresh map is still loading.
     */
    private void switchToFile(String filename, boolean resetTransientData) {
        AudioCacheMap newCache = AudioCacheService.getCacheMap(filename);
        if (newCache == null) {
            this.cache = new AudioCacheMap(mapCallback);
            this.cache.statusListener = cacheCallback;
            AudioCacheService.registerCacheMap(filename, this.cache);
            loadFile(filename);
        } else {
            newCache.removalCallback = mapCallback;
            newCache.statusListener = cacheCallback;
            // Only when resetTransientData is true does the new map receive the entries of the map
            // in use; setCurrentFile passes false when switching between two named files.
            if (resetTransientData && this.cache != null && newCache != this.cache) {
                newCache.mergeFrom(this.cache);
            }
            this.cache = newCache;
        }
        currentFilename = filename;
    }

    /**
     * Equal timestamps count as no change, so a change in the same millisecond as the start of the
     * last completed save is not seen.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once on first use and shared by startForeground and the progress updates. Because the
     * builder is reused, each caller sets the content text again; startDownload clears it to
     * empty.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created at startup on Android O and later, before any startForeground
        // call can post to it. It is low importance, hidden on the lock screen, with no badge,
        // lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The map created at construction is kept unless it is null or the shared EMPTY map, and
        // in every case it gets cacheCallback.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(mapCallback);
        }
        this.cache.statusListener = cacheCallback;
        // Each receiver is registered only if it is not present yet, so a second onCreate on the
        // same instance cannot register it twice.
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalrinor.topnokiaringtone.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dalrinor.topnokiaringtone.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.dalrinor.topnokiaringtone.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.dalrinor.topnokiaringtone.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.dalrinor.topnokiaringtone.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalrinor.topnokiaringtone.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.dalrinor.topnokiaringtone.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.dalrinor.topnokiaringtone.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Resetting the saver and loader names to empty means startSaving and loadFile
                // begin with no stale name to match.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalrinor.topnokiaringtone.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.dalrinor.topnokiaringtone.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.dalrinor.topnokiaringtone.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.dalrinor.topnokiaringtone.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalrinor.topnokiaringtone.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.dalrinor.topnokiaringtone.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.dalrinor.topnokiaringtone.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so this service no longer hears the result of the
        // save started below.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // The map can stay in the static registry after the service is gone; detaching both
        // callbacks stops it from calling into a destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.removalCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every command needs an action, which is compared against the AudioCache action names; an
        // unknown action does nothing. START_NOT_STICKY keeps the system from restarting the
        // service with a null intent after killing it.
        String action = intent.getAction();
        if (action.equals("com.dalrinor.topnokiaringtone.AudioCache.action.START")) {
            // starting the service is all this command does
        } else if (action.equals("com.dalrinor.topnokiaringtone.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.dalrinor.topnokiaringtone.extra.FILENAME");
            // An empty FILENAME falls back to the current file. If there is no current file
            // either, startSaving ignores the empty name.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.dalrinor.topnokiaringtone.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED, the save runs only when a change is newer than the start of
            // the last completed save. Without it, every request saves, unless that file is
            // already being saved.
            if (!onlyIfChanged || hasPendingChanges()) {
                saveFile(filename);
            }
        } else if (action.equals("com.dalrinor.topnokiaringtone.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.dalrinor.topnokiaringtone.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // loadFile ignores the request when the same file is already loading.
            loadFile(filename);
        } else if (action.equals("com.dalrinor.topnokiaringtone.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.dalrinor.topnokiaringtone.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.dalrinor.topnokiaringtone.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dalrinor.topnokiaringtone.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dalrinor.topnokiaringtone.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalrinor.topnokiaringtone.extra.AUTOPLAY_INTENT");
            // The extras map directly onto startDownload; a missing OVERWRITE or AUTOPLAY reads as
            // false.
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.dalrinor.topnokiaringtone.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.dalrinor.topnokiaringtone.extra.FROM_URI");
            // The boolean result is dropped, so callers learn the outcome only from the broadcasts
            // and state changes deleteFromCache triggers.
            deleteFromCache(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind rather than onBind when a client binds
        // again after all clients have unbound.
        return true;
    }

    final void broadcastDeleted(String url, String filePath) {
        Intent i = new Intent();
        i.setAction("com.dalrinor.topnokiaringtone.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.dalrinor.topnokiaringtone.extra.FROM_URI", url);
        i.putExtra("com.dalrinor.topnokiaringtone.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Sent as an ERROR event with the message in ERROR_MESSAGE and the key in FILE.
     */
    final void broadcastDeleteFailed(String url, String error) {
        Intent i = new Intent();
        i.setAction("com.dalrinor.topnokiaringtone.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.dalrinor.topnokiaringtone.extra.ERROR_MESSAGE", error);
        i.putExtra("com.dalrinor.topnokiaringtone.extra.FILE", url);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * An ERROR event without details: FILE is empty and no ERROR_MESSAGE is set.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.dalrinor.topnokiaringtone.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.dalrinor.topnokiaringtone.extra.FILE", "");
        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastCancelled(String filename) {
        Intent i = new Intent();
        i.setAction("com.dalrinor.topnokiaringtone.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.dalrinor.topnokiaringtone.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Used by both the downloader and the updater receivers, with the key under FROM_URI and the
     * local path under TO_PATH.
     */
    final void broadcastDownloaded(String key, String filePath) {
        Intent i = new Intent();
        i.setAction("com.dalrinor.topnokiaringtone.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.dalrinor.topnokiaringtone.extra.FROM_URI", key);
        i.putExtra("com.dalrinor.topnokiaringtone.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastLoaded(String filename) {
        Intent i = new Intent();
        i.setAction("com.dalrinor.topnokiaringtone.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.dalrinor.topnokiaringtone.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(i);
    }

    final boolean isPending(String key) {
        // Null-safe for both the set and the key, and false whenever nothing is pending.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Starts AudioCacheLoader with plain startService. A request for the file already in
     * loadingFilename is skipped, so repeated requests before the result arrives start only one
     * load. loadingFilename is set before the start so the loader receiver can match the reply.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.dalrinor.topnokiaringtone.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loadIntent);
            if (filename.equals(nextFilename)) {
                nextFilename = "";
            }
        }
    }

    private void markPending(String key) {
        if (pendingDownloads == null) {
            // The ArraySet keeps one entry per key however often it is marked; the counting in
            // activeDownloads is left to the callers.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    private void saveFile(String filename) {
        // Always saves the current map under the given name, whichever file it was loaded for.
        startSaving(filename, cache);
    }

    /**
     * Only a key in QUEUED or DOWNLOADING state is cancelled. The request goes to FileDownloader
     * with a timestamp and the current file name. The state is left unchanged here and is set by
     * the CANCELLED branch of the downloader receiver.
     */
    @Override
    public final void cancelDownload(String key) {
        if (cache != null && key != null && key.length() > 0) {
            CacheItem.CacheState state = cache.getState(key);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.dalrinor.topnokiaringtone.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.dalrinor.topnokiaringtone.extra.FROM_URI", key);
                cancelIntent.putExtra("com.dalrinor.topnokiaringtone.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.dalrinor.topnokiaringtone.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    @Override
    public final boolean deleteFromCache(String key) {
        if (cache != null && key != null && key.length() > 0) {
            if (!CacheSettings.isEnabled()) {
                return false;
            }
            boolean isInCache = cache.isCached(key);
            if (isInCache) {
                String filePath = cache.getPath(key);
                if (filePath != null && filePath.length() > 0) {
                    java.io.File deleteFile = new java.io.File(filePath);
                    boolean fileExists = deleteFile.exists();
                    if (!fileExists) {
                        cache.setCached(key, false);
                        cache.setState(key, CacheItem.CacheState.READY);
                        return true;
                    } else {
                        // The map in use now is captured, so the background result updates it even
                        // if another file has become current meanwhile. The method returns true
                        // before the delete finishes.
                        AudioCacheMap deleteCache = cache;
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                            @Override
                            public final void onResult(boolean success) {
                                if (success) {
                                    deleteCache.setCached(key, false);
                                    deleteCache.setState(key, CacheItem.CacheState.READY);
                                    broadcastDeleted(key, filePath);
                                } else {
                                    broadcastDeleteFailed(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        });
                        deleteTask.execute(filePath);
                        return true;
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean download(String key) {
        // A plain download with no overwrite and no autoplay; its return value is that of
        // startDownload.
        return startDownload(key, false, false, null);
    }

    @Override
    public final String getPath(String key) {
        // An empty string is returned only when there is no map; otherwise the map decides what an
        // unknown key gives.
        if (cache != null) {
            return cache.getPath(key);
        } else {
            return "";
        }
    }

    /**
     * The file a cache item stores; its path is already absolute.
     */
    public final String getFilePath(String path) {
        return path;
    }

    @Override
    public final CacheItem getItem(String key) {
        // With no map, an empty CacheItem is returned rather than null.
        if (cache != null) {
            return cache.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final boolean hasItem(String key) {
        if (cache != null) {
            return cache.hasItem(key);
        } else {
            return false;
        }
    }

    @Override
    public final boolean isCached(String key) {
        if (cache != null) {
            return cache.isCached(key);
        } else {
            return false;
        }
    }

    @Override
    public final void mergeCache(String filename) {
        if (filename.length() > 0) {
            boolean notFoundCached = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    notFoundCached = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFoundCached && !filename.equals(currentFilename)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.dalrinor.topnokiaringtone.extra.FILENAME", filename);
                loadIntent.putExtra("com.dalrinor.topnokiaringtone.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    @Override
    public final void setCurrentFile(String filename) {
        // filename must not be null. An empty name is ignored, and the current name is a no-op.
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                // For the first file chosen, the map filled before any file was set is carried
                // into that file's map through switchToFile with merging.
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchToFile(filename, true);
                    return;
                }
                // Registering the old map keeps it findable, so switching back to its name reuses
                // it instead of loading it again; it is then saved under its own name before the
                // switch.
                AudioCacheService.registerCacheMap(currentFilename, cache);
                saveFile(currentFilename);
            }
            // Switches without merging, so two named files keep separate entries. This line is
            // reached directly when there is no map at all.
            switchToFile(filename, false);
        }
    }

    @Override
    public final void setCached(String key, boolean cached) {
        if (cache != null) {
            cache.setCached(key, cached);
        }
    }

    @Override
    public final void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    @Override
    public final void setState(String key, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(key, state);
        }
    }

    /**
     * Returns true when the key is already pending, when it is cached and its file is on disk, or
     * when its download has been queued. Returns false when nothing is started: a null or empty
     * key, no map, or caching disabled. The service enters the foreground before any check and
     * leaves again on both paths where nothing is downloaded.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (this.isPending(fromUri)) {
            return true;
        } else {
            // Example: activeDownloads goes from 0 to 1 here. If the file turns out to be cached,
            // the count drops back to 0 and the notification is removed at once.
            Notification notification = this.getNotificationBuilder()
                    .setContentText("")
                    .build();
            this.activeDownloads++;
            this.startForeground(R.id.audio_download_notification, notification);

            if (cache != null && fromUri != null && fromUri.length() > 0) {
                // Without overwrite, a cached item whose file still exists is set to READY,
                // announced as ALREADY_IN_CACHE and, with autoplay, played.
                if (!overwrite && cache.isCached(fromUri)) {
                    String filePath = cache.getPath(fromUri);
                    java.io.File existingFile = new java.io.File(filePath);
                    // A cached key whose file is gone falls through and is downloaded again, even
                    // without overwrite.
                    if (existingFile.exists()) {
                        cache.setState(fromUri, CacheItem.CacheState.READY);
                        Intent i = new Intent();
                        i.setAction("com.dalrinor.topnokiaringtone.AudioCache.broadcast.ALREADY_IN_CACHE");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.dalrinor.topnokiaringtone.extra.FROM_URI", fromUri);
                        i.putExtra("com.dalrinor.topnokiaringtone.extra.TO_PATH", filePath);
                        localBroadcastManager.sendBroadcast(i);
                        // nothing is downloaded: undo the foreground start above, and play at once
                        this.activeDownloads--;
                        if (this.activeDownloads <= 0) {
                            this.activeDownloads = 0;
                            this.stopForeground(true);
                        }
                        if (autoplay && autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // the autoplay target is gone; nothing to start
                            }
                        }
                        return true;
                    }
                }
                // With caching enabled, the key is set to QUEUED, the cache directory is created,
                // and a fresh local path from makePath is stored before FileDownloader starts. The
                // downloader receives the target path, an audio Accept header, the autoplay data,
                // the current file name for matching its broadcasts, and text/html as a rejected
                // type.
                if (CacheSettings.isEnabled()) {
                    cache.setState(fromUri, CacheItem.CacheState.QUEUED);
                    java.io.File dir = new java.io.File(cache.getDirectory());
                    dir.mkdirs();
                    String localPath = cache.makePath(fromUri);
                    cache.setPath(fromUri, localPath);
                    Intent dlIntent = new Intent(this, FileDownloader.class);
                    dlIntent.putExtra("com.dalrinor.topnokiaringtone.extra.FROM_URI", fromUri);
                    dlIntent.putExtra("com.dalrinor.topnokiaringtone.extra.TO_PATH", cache.getPath(fromUri));
                    dlIntent.putExtra("com.dalrinor.topnokiaringtone.extra.ACCEPT_HEADER", "audio/*");
                    dlIntent.putExtra("com.dalrinor.topnokiaringtone.extra.AUTOPLAY", autoplay);
                    dlIntent.putExtra("com.dalrinor.topnokiaringtone.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    dlIntent.putExtra("com.dalrinor.topnokiaringtone.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        dlIntent.putExtra("com.dalrinor.topnokiaringtone.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    dlIntent.putExtra("com.dalrinor.topnokiaringtone.extra.OVERWRITE", overwrite);
                    ArrayList<String> unacceptableMime = new ArrayList<>();
                    unacceptableMime.add("text/html");
                    dlIntent.putStringArrayListExtra("com.dalrinor.topnokiaringtone.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMime);
                    startService(dlIntent);
                    // The key is marked pending after the start. Since this method already counted
                    // it, the later DOWNLOADING broadcast finds it pending and does not count it
                    // again; the count stays until a terminal broadcast for the key gives it back.
                    markPending(fromUri);
                    return true;
                }
            }
            // nothing is downloaded: undo the foreground start above
            this.activeDownloads--;
            if (this.activeDownloads <= 0) {
                this.activeDownloads = 0;
                this.stopForeground(true);
            }
            return false;
        }
    }
}
