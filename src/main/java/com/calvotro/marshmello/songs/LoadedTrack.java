package com.calvotro.marshmello.songs;

/**
 * The status of a live stream, read from its server's Shoutcast-style status line: current
 * listeners, status (non-zero when the stream is up), peak, max and unique listeners, bitrate
 * and the song now playing.
 */
final class LoadedTrack {
    private static final LoadedTrack EMPTY = new LoadedTrack(new int[6], "");

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    private LoadedTrack(int[] values, String songTitle) {
        currentListeners = values[0];
        status = values[1];
        peakListeners = values[2];
        maxListeners = values[3];
        uniqueListeners = values[4];
        bitrate = values[5];
        this.songTitle = songTitle;
    }

    /** The one instance that stands for "no status"; callers compare with it by reference. */
    static LoadedTrack empty() {
        return EMPTY;
    }

    /** Never null; "" when the server names no song. */
    String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a status page: six numbers and the song, comma-separated, in an HTML body. Null when
     * the page holds no such line.
     */
    static LoadedTrack parse(String page) {
        String[] parts = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (parts.length < 7) {
            return null;
        }
        int[] values = new int[6];
        try {
            for (int i = 0; i < values.length; i++) {
                values[i] = Integer.parseInt(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new LoadedTrack(values, parts[6].trim());
    }
}
