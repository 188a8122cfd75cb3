package com.calvotro.marshmello.songs;

/**
 * What the audio cache offers its clients; AudioCacheService implements it.
 */
public interface AudioCacheApi {

    /** Told of every status change of a cache entry. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status newStatus);
    }
}
