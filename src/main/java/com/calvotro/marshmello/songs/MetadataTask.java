package com.calvotro.marshmello.songs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Fetches the status of a live stream from its server's status page (/7.html on the stream's
 * host) and hands it to the listener on the main thread.
 */
class MetadataTask extends LoadingTask<String, LoadedTrack> {
    /** The server could not be reached or gave no page. */
    static final int ERROR_UNREACHABLE = -1;
    /** The page holds no status line. */
    static final int ERROR_NOT_A_STATUS = -3;

    private final TrackListener.ResultListener listener;
    private String streamUrl;
    private int error;

    MetadataTask(TrackListener.ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected LoadedTrack doInBackground(String... urls) {
        streamUrl = urls[0];
        try {
            LoadedTrack track = LoadedTrack.parse(read(new URL(new URL(streamUrl), "/7.html")));
            if (track == null) {
                error = ERROR_NOT_A_STATUS;
            }
            return track;
        } catch (IOException e) {
            error = ERROR_UNREACHABLE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(LoadedTrack track) {
        if (track == null) {
            listener.onStatus(streamUrl, error);
            track = LoadedTrack.empty();
        }
        listener.onResult(track);
    }

    private static String read(URL url) throws IOException {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        try (InputStream in = url.openStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                page.write(buffer, 0, n);
            }
        }
        return page.toString("UTF-8");
    }
}
