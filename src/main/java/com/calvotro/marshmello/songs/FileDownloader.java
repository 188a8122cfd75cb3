/*
 * An IntentService that downloads one URI per queued intent into a file on its worker thread and
 * reports each stage through local broadcasts: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR and
 * CANCELLED. onHandleIntent reads the extras and calls downloadFile, which hands the transfer to
 * DownloadHelper with a DownloadCallback. onStartCommand runs on the main thread and handles a
 * CANCEL intent at once. It does this by setting flags that the worker sees: this class's
 * cancelled flag and the current callback's flag. The fromUri and timestamp fields describe the
 * request in progress, so that a cancel can be matched against it.
 */
package com.calvotro.marshmello.songs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Written from the main thread in onStartCommand and onDestroy, and read by the worker after
     * the transfer; volatile makes the write visible across threads.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;

    /**
     * Set in onCreate, which runs before any intent arrives, so every broadcast method can use it.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Holds the callback of the latest download so that a cancel or onDestroy can flag the
     * transfer in flight.
     */
    DownloadCallback downloadCallback;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null if an argument is missing or an IOException occurs. A
     * directory target gets a filename guessed from the URI, for example a directory plus
     * ".../song.mp3" gives "<dir>/song.mp3". An IllegalArgumentException thrown there escapes to
     * the caller.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {

        if (fromUri == null || toPath == null) return null;

        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            String guessedFilename = URLUtil.guessFileName(fromUri, null, null);
            if (guessedFilename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, guessedFilename);
        }

        // An existing file is returned without any network access, so the caller still broadcasts
        // DOWNLOADED for it.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                // The lock is not reference counted, so the single release in finally frees it
                // however often it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            // From here on, broadcasts carry the resolved absolute file path rather than a
            // directory.
            toPath = toFile.getAbsolutePath();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.calvotro.marshmello.songs.FileDownloader.broadcast.DOWNLOADING");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                // Copying the caller's extras lets receivers match this broadcast to their
                // request; FROM_URI and TO_PATH are then written over them.
                broadcastIntent.putExtras(originalIntent.getExtras());
            }
            broadcastIntent.putExtra("com.calvotro.marshmello.songs.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.calvotro.marshmello.songs.extra.TO_PATH", toPath);
            localBroadcastManager.sendBroadcast(broadcastIntent);
            // The callback is stored in the field before the transfer starts so that
            // onStartCommand can reach it while DownloadHelper runs.
            downloadCallback = new DownloadCallback(fromUri, new Intent(originalIntent));
            DownloadHelper.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, downloadCallback);

        } catch (IOException e) {
            e.printStackTrace();
            // Reports the failure and returns null, so onHandleIntent sends no DOWNLOADED
            // broadcast.
            broadcastError(fromUri, e.getMessage(), originalIntent);
            toFile = null;

        } finally {
            // Release wifi lock
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return toFile;
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.calvotro.marshmello.songs.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra("com.calvotro.marshmello.songs.extra.FROM_URI", fromUri);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.calvotro.marshmello.songs.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra("com.calvotro.marshmello.songs.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.calvotro.marshmello.songs.extra.ERROR_MESSAGE", errorMessage);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        if (downloadCallback != null) {
            // Lets an in-flight transfer see the cancel at its next progress callback.
            downloadCallback.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel takes effect in onStartCommand or not at all; it is queued only so the service
        // stops in turn.
        if ("com.calvotro.marshmello.songs.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }

        // These fields are written on the worker thread and read by onStartCommand on the main
        // thread to decide whether a cancel applies.
        fromUri = intent.getStringExtra("com.calvotro.marshmello.songs.extra.FROM_URI");
        // A value of 0 means no timestamp; onStartCommand then accepts cancels regardless of their
        // time.
        timestamp = intent.getLongExtra("com.calvotro.marshmello.songs.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.calvotro.marshmello.songs.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.calvotro.marshmello.songs.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.calvotro.marshmello.songs.extra.UNACCEPTABLE_MIME_TYPES");
        // If the extra is missing, an existing file is overwritten.
        boolean overwrite = intent.getBooleanExtra("com.calvotro.marshmello.songs.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            broadcastError(this.fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked after downloadFile returns, so a transfer that was cancelled midway reports
        // CANCELLED instead of DOWNLOADED. This is in addition to the CANCELLED broadcast already
        // sent from onStartCommand.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        if (toFile != null) {
            String downloadedPath = toFile.getAbsolutePath();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.calvotro.marshmello.songs.FileDownloader.broadcast.DOWNLOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastIntent.putExtra("com.calvotro.marshmello.songs.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.calvotro.marshmello.songs.extra.TO_PATH", downloadedPath);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.calvotro.marshmello.songs.FileDownloader.action.CANCEL")) {
                    String requestedFromUri = intent.getStringExtra("com.calvotro.marshmello.songs.extra.FROM_URI");
                    long requestTimestamp = intent.getLongExtra("com.calvotro.marshmello.songs.extra.TIMESTAMP", 0);
                    // With a running timestamp of 1000, a cancel stamped 900 is ignored, while a
                    // cancel stamped 1000 or 1200 is accepted; a 0 on either side always accepts.
                    boolean processRequest = (requestTimestamp == 0 || timestamp == 0 || requestTimestamp >= timestamp);
                    // && binds tighter than ||, so a cancel with no FROM_URI applies whatever its
                    // timestamp. Otherwise the URI must be non-empty, equal the current fromUri
                    // and pass the timestamp check.
                    if (requestedFromUri == null || (requestedFromUri.length() > 0 && requestedFromUri.equals(fromUri)) && processRequest) {
                        cancelled = true;
                        if (downloadCallback != null) {
                            downloadCallback.cancelled = true;
                        }
                        broadcastCancelled(fromUri, intent);
                        // Stops the service once the intents queued before this call have been
                        // handled.
                        stopSelf();
                    }
                }
            }
        }
        // Every intent still goes to IntentService, so a cancel intent is queued too; onHandleIntent
        // skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Carries the URI and a copy of the original intent so that progress broadcasts repeat the
     * caller's extras.
     */
    final class DownloadCallback implements DownloadHelper.Callback {

        private String fromUri;
        private Intent originalIntent;
        /**
         * Stays 0 until DownloadHelper calls setTotalBytes.
         */
        private long totalBytes;
        /** Set from the main thread while the worker thread transfers. */
        volatile boolean cancelled;

        DownloadCallback(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getChunkSize() {
            // 5% of total (or minimum 2 MB)
            return Math.max((int) ((double) totalBytes * 0.05), 2048 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // No progress is broadcast once cancelled; the return value passes the cancel flag
            // back to DownloadHelper.
            if (!cancelled) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.calvotro.marshmello.songs.FileDownloader.broadcast.PROGRESS");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    broadcastIntent.putExtras(originalIntent.getExtras());
                }
                broadcastIntent.putExtra("com.calvotro.marshmello.songs.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.calvotro.marshmello.songs.extra.PROGRESS_BYTES", progressBytes);
                broadcastIntent.putExtra("com.calvotro.marshmello.songs.extra.TOTAL_BYTES", totalBytes);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
