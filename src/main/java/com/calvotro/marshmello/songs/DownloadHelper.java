package com.calvotro.marshmello.songs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL over HTTP into a file, reporting progress to a callback that can stop it.
 */
public class DownloadHelper {

    public interface Callback {
        /** Bytes to transfer between two progress reports. */
        int getChunkSize();

        /** Returns true to stop the transfer. */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    /**
     * Returns true when the whole body was written, false when the callback stopped it. A refused
     * MIME type or an HTTP error status throws IOException.
     */
    public static boolean download(String fromUri, File toFile, String acceptHeader,
            Collection<String> unacceptableMimeTypes, Callback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim();
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
            }
            callback.setTotalBytes(connection.getContentLength());
            int chunkSize = callback.getChunkSize();
            long progressBytes = 0;
            long nextReport = chunkSize;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    progressBytes += read;
                    if (progressBytes >= nextReport) {
                        nextReport = progressBytes + chunkSize;
                        if (callback.onProgress(progressBytes)) {
                            return false;
                        }
                    }
                }
            }
            return !callback.onProgress(progressBytes);
        } finally {
            connection.disconnect();
        }
    }
}
