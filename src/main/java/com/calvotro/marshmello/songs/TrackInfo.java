package com.calvotro.marshmello.songs;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a file; a field is null when the file does not have that tag.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    /** Reads the tags of the source the retriever was set to. */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
