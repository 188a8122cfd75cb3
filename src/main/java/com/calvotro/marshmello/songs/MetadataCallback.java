package com.calvotro.marshmello.songs;

/**
 * Receives the tags of a file from AssetInfoTask or MetadataFetcher, on the main thread.
 */
interface MetadataCallback {
    /** @param trackInfo the tags, or null when the file could not be read */
    void onTrackInfo(TrackInfo trackInfo);
}
