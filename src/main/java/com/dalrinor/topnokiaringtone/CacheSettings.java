/*
 * Both switches return the constant true; neither reads any stored setting.
 */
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
}
