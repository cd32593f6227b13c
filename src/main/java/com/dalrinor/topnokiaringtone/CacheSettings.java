package com.dalrinor.topnokiaringtone;

/**
 * Switches of the audio cache: whether tracks are cached at all, and whether queued downloads
 * are started again.
 */
public class CacheSettings {
    public static boolean isEnabled() {
        return true;
    }

    public static boolean isQueueSyncEnabled() {
        return true;
    }

    public static boolean isStorageAvailable() { return isEnabled(); }

    public static boolean isKeepCached() { return isEnabled(); }

    public static boolean getEnabled() { return isEnabled(); }

    public static boolean isDownloadEnabled() { return isEnabled(); }

    public static boolean isCacheEnabled() { return isEnabled(); }

    public static boolean isDownloadAllowed() { return isQueueSyncEnabled(); }

    public static boolean getQueueEnabled() { return isQueueSyncEnabled(); }

    public static boolean isCleanupEnabled() { return isQueueSyncEnabled(); }

    public static boolean isAutoDownloadEnabled() { return isQueueSyncEnabled(); }
}
