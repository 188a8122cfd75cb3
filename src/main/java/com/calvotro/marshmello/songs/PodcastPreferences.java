package com.calvotro.marshmello.songs;

import android.content.Context;

/**
 * The user's choices for playback.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The player type in use; this build streams. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
