package com.calvotro.marshmello.songs;

/**
 * The cache settings, read without a Context.
 */
public class CachePrefs {

    static boolean onlineAccess = true;
    static boolean cacheEnabled = true;
    static boolean autoQueue = false;

    /** Whether tracks may be downloaded into the cache and deleted from it. */
    public static boolean canAllowOnlineAccess() {
        return onlineAccess;
    }

    /** Whether downloaded files are kept and used. */
    public static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    /** Whether entries left queued are queued for download again. */
    public static boolean isAutoQueueEnabled() {
        return autoQueue;
    }
}
