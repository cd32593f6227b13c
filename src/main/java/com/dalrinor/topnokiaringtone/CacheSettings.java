package com.dalrinor.topnokiaringtone;

/**
 * Switches of the audio cache: whether tracks are cached at all, and whether queued downloads
 * are started again.
 */
public class CacheSettings {
    static boolean enabled = true;
    static boolean queueEnabled = true;

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isQueueEnabled() {
        return queueEnabled;
    }

    public static boolean isStorageAvailable() { return isEnabled(); }

    public static boolean isKeepCached() { return isEnabled(); }

    public static boolean getEnabled() { return isEnabled(); }

    public static boolean isDownloadEnabled() { return isEnabled(); }

    public static boolean isCacheEnabled() { return isEnabled(); }

    public static boolean isDownloadAllowed() { return isQueueEnabled(); }

    public static boolean isQueueSyncEnabled() { return isQueueEnabled(); }

    public static boolean getQueueEnabled() { return isQueueEnabled(); }

    public static boolean isCleanupEnabled() { return isQueueEnabled(); }

    public static boolean isAutoDownloadEnabled() { return isQueueEnabled(); }
}
