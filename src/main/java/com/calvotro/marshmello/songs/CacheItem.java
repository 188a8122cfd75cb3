package com.calvotro.marshmello.songs;

/**
 * One entry of the audio cache: a track's key (its URI) and what the cache knows of it.
 */
public class CacheItem {

    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /** The key, so that getCachedPath(key) finds the file. */
    public String key;
    /** The full path of the downloaded file, empty when none was set. */
    public String path = "";
    public int size;
    public Status status = Status.NONE;
    /** Set when the file is downloaded. */
    public boolean downloaded;
    /** The playback position saved for the track. */
    public int position;

    CacheItem(String key) {
        this.key = key;
    }

    static CacheItem empty() {
        return new CacheItem("");
    }
}
