package com.calvotro.marshmello.songs;

import java.util.Locale;

/**
 * Formats playback positions and durations.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as minutes and seconds, e.g. 61000 as "1:01". */
    static String formatTime(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
