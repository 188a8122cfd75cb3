package com.calvotro.marshmello.songs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This service handles song downloading and the audio cache.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    private static final String TAG = "AudioCacheService";

    /**
     * Shared across instances and created lazily by registerCache. Keys are cache file names; a
     * null value is never stored, so callers read an absent entry as "not loaded yet".
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Empty means no file has been chosen yet; setCurrentFile then merges the in-memory cache into
     * the first file instead of saving it.
     */
    private String currentFileName    = "";
    /**
     * Name of the file the saver is writing, or empty when idle. It blocks a second save of the
     * same file until SAVED, CANCELLED or ERROR clears it.
     */
    private String savingFileName;
    /** When the running save started; changes made after it are not in the saved file. */
    private long savingStartTime;
    /**
     * Name of the file the loader is reading, or empty when idle. It blocks a second load of the
     * same file until LOADED, CANCELLED or an error clears it.
     */
    private String loadingFileName;
    /**
     * File queued to load once the running save finishes; the saver receiver starts it and then
     * resets this to empty.
     */
    private String pendingFileName    = "";

    private FileDownloaderReceiver  fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Number of downloads holding the foreground notification. Each decrement clamps at zero, and
     * reaching zero saves pending changes and drops the notification.
     */
    private int                     activeDownloadCount = 0;

    /**
     * URIs whose download was started or reported as downloading. The field is null whenever it is
     * empty, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;

    LocalBroadcastManager localBroadcastManager;
    private NotificationManager     notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * lastChangeTime > lastSaveTime means the cache has unsaved changes. Any status change, and
     * any load or merge, moves lastChangeTime forward.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Turns map deletions into DELETED broadcasts, or into an error broadcast carrying the path
     * when the file could not be removed.
     */
    private AudioCacheMap.CacheChangeListener mapListener = new AudioCacheMap.CacheChangeListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Must be non-null before onCreate runs because setCurrentFile and switchToCache read it;
     * onDestroy sets it to null.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), mapListener);

    /**
     * Return the default cache size.
     * @return int default cache size
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Every status change marks the cache dirty, so the next saveIfChanged writes it out. The
     * change is broadcast locally first and then forwarded to the optional bound listener.
     */
    private AudioCacheApi.StatusListener serviceListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status newStatus) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.calvotro.marshmello.songs.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.calvotro.marshmello.songs.extra.STATUS", newStatus.name());
            intent.putExtra("com.calvotro.marshmello.songs.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(key, newStatus);
            }
        }
    };

    private AudioCacheApi.StatusListener listener;

    /**
     * Show an ongoing (foreground) notification for downloading MP3.
     * @param notification The notification to show.
     */
    private void showForegroundNotification(Notification notification) {
        // Counted once for every download that downloadFile starts.
        ++activeDownloadCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Register cache for a file.
     * If a file name is specified and no cache is specified, then the cache entry for that
     * file is deleted.
     * @param fileName File name to register.
     * @param cache Cache to associate with the file.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() == 0) {
            return;
        }
        // Created lazily, so a lookup before the first registration finds a null map; getCache
        // returns null in that case.
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheMaps != null) {
            // A null cache unregisters the file name, which lets the next switchToCache start a
            // fresh load.
            if (cache != null) {
                cacheMaps.put(fileName, cache);
            } else {
                cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Get the cache associated with fileName.
     * @param fileName The file name for which the cache is requested.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName == null || fileName.length() == 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(fileName);
    }

    /**
     * Set flag to indicate that a cache is not found.
     * @param context A context.
     * @param fileName The file name to mark as not found.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() == 0) {
            return;
        }
        // Stores the flag as the preference "notfound_<fileName>"; loadFile reads it to skip
        // merging a file that is already known to be missing.
        SharedPreferences prefs = context.getSharedPreferences(TAG, MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editPrefs = prefs.edit();
        if (editPrefs != null) {
            editPrefs.putBoolean("notfound_" + fileName, true);
            editPrefs.apply();
        }
    }

    /**
     * Start the saver if not running.
     * @param fileName The file name to save.
     * @param cache The cache to register for the file name to save, may be null.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        // A null cache is ignored here, even though the javadoc says it may be null.
        if (fileName == null || fileName.length() == 0 || cache == null) {
            return;
        }
        // A save of this same file is already running; a second one would race on the same file.
        if (fileName.equals(savingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The cache must be registered before the saver starts, because the saver looks it up by
        // file name through getCache.
        registerCache(fileName, cache);
        intent.putExtra("com.calvotro.marshmello.songs.extra.FILENAME", fileName);
        savingFileName = fileName;
        savingStartTime = System.currentTimeMillis();
        // startForegroundService is used so the saver can still be started while the app is in the
        // background on Android O and later.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Activates the cache registered for the file name.
     * If no cache is registered, a new one is created and the loader is started.
     * @param fileName The filename to switch to.
     * @param mergeCurrent Whether the current cache is merged into the registered one.
     */
    private void switchToCache(String fileName, boolean mergeCurrent) {
        AudioCacheMap useCache = getCache(fileName);
        // Nothing is registered for this file yet: start with an empty map, register it so the
        // loader's result can find it, and load the file from disk.
        if (useCache == null) {
            currentCache = new AudioCacheMap(defaultCacheSize(), mapListener);
            currentCache.statusListener = serviceListener;
            registerCache(fileName, currentCache);
            startLoader(fileName);
        } else {
            useCache.changeListener = mapListener;
            useCache.statusListener = serviceListener;
            // mergeCurrent folds entries made before any file was chosen into the registered cache,
            // so they are not lost.
            if (mergeCurrent && currentCache != null && useCache != currentCache) {
                useCache.merge(currentCache);
            }
            currentCache = useCache;
        }
        currentFileName = fileName;
    }

    /**
     * Runs the save only when something changed since the last SAVED broadcast from the saver.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, currentCache);
        }
    }

    private void broadcastAlreadyInCache(String fromUri, String toFilePath) {
        Intent intent = new Intent();
        intent.setAction("com.calvotro.marshmello.songs.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvotro.marshmello.songs.extra.FROM_URI", fromUri);
        intent.putExtra("com.calvotro.marshmello.songs.extra.TO_PATH", toFilePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.calvotro.marshmello.songs.extra.AUDIO_CACHE_FILENAME");
            // An event counts for this service when it names the current cache file, or when its
            // URI is already a key in the current cache.
            boolean forCurrent = fileName != null && fileName.equals(currentFileName);
            if ("com.calvotro.marshmello.songs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.calvotro.marshmello.songs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A download that belongs to another cache file is ignored, unless its URI is
                    // also a key here.
                    if (forCurrent || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.calvotro.marshmello.songs.extra.TO_PATH");
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Recording the URI here lets later CANCELLED, ERROR and DOWNLOADED events
                        // decrement the active count, even for downloads this service did not
                        // start.
                        addPendingDownload(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.calvotro.marshmello.songs.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.calvotro.marshmello.songs.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.calvotro.marshmello.songs.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
                return;
            }
            if ("com.calvotro.marshmello.songs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.calvotro.marshmello.songs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrent || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.calvotro.marshmello.songs.extra.TO_PATH");
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // Autoplay is sent before the DOWNLOADED broadcast. A cancelled
                        // PendingIntent is ignored so that the bookkeeping below still runs.
                        if (intent.getBooleanExtra("com.calvotro.marshmello.songs.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.calvotro.marshmello.songs.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {}
                            }
                        }
                        // Read before the URI is removed below; otherwise the check would always
                        // be false once the set is cleared.
                        boolean isPending = forCurrent || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (isPending) {
                            --activeDownloadCount;
                            // When the last download ends, save once and take down the
                            // notification. The save comes first so it is started while the
                            // service is still in the foreground.
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download for a different cache file is written into that file by the
                    // updater, because only the current file's map is held in memory.
                    if (!forCurrent) {
                        // Let the updater record the download in the cache file it belongs to.
                        String mediaPath = intent.getStringExtra("com.calvotro.marshmello.songs.extra.TO_PATH");
                        if (mediaPath != null && !mediaPath.isEmpty()
                                && fileName != null && !fileName.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()) {
                            Intent downloadIntent = new Intent("com.calvotro.marshmello.songs.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies the original extras, including the autoplay ones, so the
                                // updater's SAVED broadcast can trigger autoplay.
                                downloadIntent.putExtras(intent.getExtras());
                            }
                            downloadIntent.putExtra("com.calvotro.marshmello.songs.extra.AUDIO_CACHE_FILENAME", fileName);
                            downloadIntent.putExtra("com.calvotro.marshmello.songs.extra.KEY", fromUri);
                            downloadIntent.putExtra("com.calvotro.marshmello.songs.extra.PATH", mediaPath);
                            ContextCompat.startForegroundService(AudioCacheService.this,
                                    downloadIntent);
                        }
                    }
                }
                return;
            }
            if ("com.calvotro.marshmello.songs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.calvotro.marshmello.songs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrent || currentCache.contains(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.calvotro.marshmello.songs.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.calvotro.marshmello.songs.extra.TOTAL_BYTES", 0);
                        String toFilePath = intent.getStringExtra("com.calvotro.marshmello.songs.extra.TO_PATH");
                        String toFileName = "";
                        if (toFilePath != null) {
                            toFileName = toFilePath;
                            // Shows only the file name. It looks for '/' first and falls back to
                            // '\\' only when there is no '/'.
                            int lastSlashPos = toFileName.lastIndexOf('/');
                            if (lastSlashPos < 0) {
                                lastSlashPos = toFileName.lastIndexOf('\\');
                            }
                            if (lastSlashPos >= 0) {
                                toFileName = toFileName.substring(lastSlashPos + 1);
                            }
                        }
                        Notification notification =
                                getNotificationBuilder()
                                .setContentText(toFileName)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }
            if ("com.calvotro.marshmello.songs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.calvotro.marshmello.songs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrent || currentCache.contains(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        // Only downloads tracked as pending, or for the current file, decrement
                        // the count; this keeps foreign events from unbalancing it.
                        if (forCurrent || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
            if ("com.calvotro.marshmello.songs.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.calvotro.marshmello.songs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrent || currentCache.contains(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
                        // A non-empty message is sent in the ERROR_MESSAGE extra of the ERROR
                        // broadcast, with the URI in FILE; otherwise the generic error goes out with
                        // an empty FILE.
                        String errorMessage = intent.getStringExtra("com.calvotro.marshmello.songs.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }
                        if (forCurrent || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
        }
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The builder is reused so progress updates change one notification. The "audio_cache"
            // channel is created in onCreate on Android O and later.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calvotro.marshmello.songs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.calvotro.marshmello.songs.extra.FILENAME");
                // Only the save this service started is acknowledged. Results for other file names
                // are dropped.
                if (fileName != null && fileName.equals(savingFileName)) {
                    // lastSaveTime becomes the time the save started, so a change made while the
                    // saver was writing still counts as unsaved.
                    lastSaveTime = savingStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.calvotro.marshmello.songs.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.calvotro.marshmello.songs.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    // A load that was waiting for this save starts now, so the file is not read
                    // while it is still being written.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }
            if ("com.calvotro.marshmello.songs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.calvotro.marshmello.songs.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }
            if ("com.calvotro.marshmello.songs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.calvotro.marshmello.songs.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Start the loader if not running.
     * @param fileName The file name to load.
     */
    final void startLoader(String fileName) {
        if (fileName == null || fileName.length() == 0) {
            return;
        }
        // The same file is already loading. Repeated requests are dropped until the loader reports
        // back.
        if (fileName.equals(loadingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.calvotro.marshmello.songs.extra.FILENAME", fileName);
        loadingFileName = fileName;
        // A plain startService, unlike the saver, so it can fail with an exception if the app is
        // in the background on Android O and later.
        startService(intent);
        if (fileName.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    /**
     * Set the size for a file in the cache.
     * @param key The key of the file whose size is to be set.
     * @param fileSize The size of the file.
     */
    public final void setItemSize(String key, int fileSize) {
        if (currentCache != null) {
            currentCache.setSize(key, fileSize);
        }
    }

    /**
     * Set the size and status for a file in the cache.
     * @param key The key of the file whose state is to be set.
     * @param fileSize The size of the file.
     * @param newStatus The status of the file.
     */
    public final void setItemState(String key, int fileSize, CacheItem.Status newStatus) {
        if (currentCache != null) {
            currentCache.setSizeAndStatus(key, fileSize, newStatus);
        }
    }

    /**
     * Set the status for a file in the cache.
     *
     * @param key       The key of the file whose status is to be set.
     * @param newStatus The status of the file.
     */
    public final void setItemStatus(String key, CacheItem.Status newStatus) {
        if (currentCache != null) {
            currentCache.setStatus(key, newStatus);
        }
    }

    /**
     * Broadcast that a download has been downloaded.
     *
     * @param fromUri    The source URI.
     * @param toFilePath The path of the downloaded file.
     */
    final void broadcastDownloaded(String fromUri, String toFilePath) {
        Intent intent = new Intent();
        intent.setAction("com.calvotro.marshmello.songs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvotro.marshmello.songs.extra.FROM_URI", fromUri);
        intent.putExtra("com.calvotro.marshmello.songs.extra.TO_PATH", toFilePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Set the downloaded flag for a file in the cache.
     *
     * @param key        The key of the file whose flag is to be set.
     * @param downloaded Whether the file is downloaded.
     */
    public final void setItemDownloaded(String key, boolean downloaded) {
        if (currentCache != null) {
            currentCache.setDownloaded(key, downloaded);
        }
    }

    /**
     * Keep the playback position of a track in the cache; the cache counts as changed, so the
     * position is saved with it.
     * @param uri The key of the track.
     * @param position The position to keep.
     */
    public void savePosition(String uri, int position) {
        if (currentCache != null) {
            currentCache.setPosition(uri, position);
            lastChangeTime = System.currentTimeMillis();
        }
    }

    private void saveCache(String fileName) {
        startSaver(fileName, currentCache);
    }

    /**
     *
     * @param fromUri Source URI to download.
     * @param overwrite If true, file will be downloaded even if already in cache.
     * @param addAutoplay If true, an auto-play intent is sent on successful download.
     * @param autoplayIntent The intent to send.
     * @return True if the file is already cached or pending, or if the download was started.
     */
    public final boolean downloadFile(String fromUri, boolean overwrite, boolean addAutoplay, PendingIntent autoplayIntent) {
        // Check if this is already a pending download.
        if (isPendingDownload(fromUri)) {
            // No need to do anything, it is already starting up.
            return true;
        }

        if (currentCache == null || fromUri == null || fromUri.length() == 0) {
            return false;
        }

        // A cache hit counts only if the file is still on disk. A missing file falls through to a
        // new download.
        if (!overwrite && currentCache.isCached(fromUri)) {
            String cachedPath = currentCache.getCachedPath(fromUri);
            if (new File(cachedPath).exists()) {
                currentCache.setStatus(fromUri, CacheItem.Status.READY);
                broadcastAlreadyInCache(fromUri, cachedPath);
                return true;
            }
        }

        boolean canAllowOnlineAccess = CachePrefs.canAllowOnlineAccess();

        if (canAllowOnlineAccess) {
            // The foreground notification and the count increment come only with a download that
            // starts, so each is matched by the end of that download.
            Notification notification =
                    getNotificationBuilder()
                    .setContentText("")
                    .build();
            showForegroundNotification(notification);
            currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);
            // Creates the cache directory before FileDownloader writes the first file into it.
            new File(currentCache.getDirectory()).mkdirs();
            String toFilePath = currentCache.newFilePath(fromUri);
            // The target path is recorded before the download starts, so later DOWNLOADED or
            // DELETE handling can find the file.
            currentCache.setCachedPath(fromUri, toFilePath);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.calvotro.marshmello.songs.extra.FROM_URI", fromUri);
            intent.putExtra("com.calvotro.marshmello.songs.extra.TO_PATH", currentCache.getCachedPath(fromUri));
            intent.putExtra("com.calvotro.marshmello.songs.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.calvotro.marshmello.songs.extra.AUTOPLAY", addAutoplay);
            // The current file name is sent with the download so the result can be routed back: to
            // this map if it is still current, otherwise through the updater.
            intent.putExtra("com.calvotro.marshmello.songs.extra.AUDIO_CACHE_FILENAME", currentFileName);
            intent.putExtra("com.calvotro.marshmello.songs.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra("com.calvotro.marshmello.songs.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            // Always false here. The overwrite argument only skips the cache-hit check above.
            intent.putExtra("com.calvotro.marshmello.songs.extra.OVERWRITE", false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
            unacceptableMimeTypes.add("text/html");
            // Rejects HTML responses, so an error page is not saved as audio.
            intent.putStringArrayListExtra("com.calvotro.marshmello.songs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            startService(intent);
            addPendingDownload(fromUri);
            return true;
        }

        return false;
    }

    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    final boolean isPendingDownload(String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * Start downloading a file into the cache.
     * @param fromUri URI to download into the cache.
     */
    public final boolean downloadUrl(String fromUri) {
        return downloadFile(fromUri, false, false, null);
    }

    /**
     * Cancel a download.
     * @param fromUri The URI to shutdown the download for.
     */
    public final void cancelDownload(String fromUri) {
        if (currentCache == null || fromUri == null || fromUri.length() == 0) {
            return;
        }
        CacheItem.Status status = currentCache.getStatus(fromUri);
        // A cancel is sent only for downloads that are queued or in progress; other states are
        // left alone.
        if (status == CacheItem.Status.QUEUED ||
            status == CacheItem.Status.DOWNLOADING) {
            Intent cancelIntent = new Intent("com.calvotro.marshmello.songs.FileDownloader.action.CANCEL",
                null, getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra("com.calvotro.marshmello.songs.extra.FROM_URI", fromUri);
            cancelIntent.putExtra("com.calvotro.marshmello.songs.extra.TIMESTAMP", System.currentTimeMillis());
            cancelIntent.putExtra("com.calvotro.marshmello.songs.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(cancelIntent);
        }
    }

    /**
     * Delete a downloaded file from the cache.
     *
     *      Note: it also returns false if key is not part of the cache.
     *
     * @param key The file to delete.
     * @return False if URI cannot be deleted.
     */
    public final boolean deleteCachedFile(final String key) {
        if (currentCache == null || key == null || key.length() == 0) {
            return false;
        }
        // Deletion also depends on the online-access preference and returns false when it is off.
        boolean canAllowOnlineAccess = CachePrefs.canAllowOnlineAccess();
        if (!canAllowOnlineAccess) {
            return false;
        }
        if (currentCache.isCached(key)) {
            final String path = currentCache.getCachedPath(key);
            if (path != null && path.length() > 0) {

                if (new File(path).exists()) {
                    // The file is deleted asynchronously. Status and broadcasts are updated in the
                    // callback, after the method has already returned true, on the map taken here,
                    // which outlives this service in the registered caches.
                    final AudioCacheMap cache = currentCache;
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean wasDeleted) {
                            if (wasDeleted) {
                                cache.setDownloaded(key, false);
                                cache.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                                return;
                            }
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                } else {
                    // The file is already gone, so only the entry is reset. No DELETED broadcast
                    // is sent in this case.
                    currentCache.setDownloaded(key, false);// we can still remove from the cache list
                    currentCache.setStatus(key, CacheItem.Status.READY);
                }

            }
            // True means the key was cached, even if the delete has not finished yet.
            return true;
        }
        return false;
    }

    /**
     * Get a CacheItem for the specified key.
     * @param key The key to get.
     * @return The CacheItem.
     */
    public final CacheItem getCacheItem(String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Check if key is in the hash.
     * @param key The key to check.
     * @return True if key is in the hash, false otherwise.
     */
    public final boolean hasItem(String key) {
        if (currentCache != null) {
            return currentCache.contains(key);
        }
        return false;
    }

    /**
     * Check if key is already fully loaded into our local cache.
     * @param key The key the check.
     * @return True if item is in our local cache and fully downloaded.
     */
    public final boolean isCached(String key) {
        if (currentCache != null) {
            return currentCache.isCached(key);
        }
        return false;
    }

    /**
     * Return the cached path for the given key.
     * @param key Key to get the cache path for.
     * @return The full path of the downloaded key, an empty string when not running.
     */
    public final String getCachedPath(String key) {
        if (currentCache != null) {
            return currentCache.getCachedPath(key);
        }
        return "";
    }

    /**
     * Return the file path for the given key.
     * @param key Key to get the file path for.
     * @return The file path for the given key, an empty string when not running.
     */
    public final String getFilePath(String key) {
        if (currentCache != null) {
            return currentCache.getFilePath(key);
        }
        return "";
    }

    /**
     * Get the current cache directory.
     * @return The current cache directory when running, an empty string otherwise.
     */
    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    /**
     * Broadcast that a cached file was deleted.
     * @param key The key of the deleted file.
     * @param toFilePath The path of the deleted file.
     */
    final void broadcastDeleted(String key, String toFilePath) {
        Intent intent = new Intent();
        intent.setAction("com.calvotro.marshmello.songs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvotro.marshmello.songs.extra.FROM_URI", key);
        intent.putExtra("com.calvotro.marshmello.songs.extra.TO_PATH", toFilePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.calvotro.marshmello.songs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvotro.marshmello.songs.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Load a cache file to merge it into the current cache, unless it was marked as not found
     * or is the current file.
     * @param fileName The file to load.
     */
    public final void loadFile(String fileName) {
        // fileName must not be null; only empty strings are guarded here.
        if (fileName.length() > 0) {
            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(TAG, MODE_PRIVATE);
                boolean wasNotFound = false;
                if (prefs != null) {
                    wasNotFound = prefs.getBoolean("notfound_" + fileName, false);
                }
                if (wasNotFound) {
                    return;
                }
            }
            if (fileName.equals(currentFileName)) {
                return;
            }
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.calvotro.marshmello.songs.extra.FILENAME", fileName);
            // The loader result is merged into the current cache, and the file is then deleted and
            // marked not found by AudioCacheLoaderReceiver.
            intent.putExtra("com.calvotro.marshmello.songs.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.calvotro.marshmello.songs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvotro.marshmello.songs.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.calvotro.marshmello.songs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvotro.marshmello.songs.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.calvotro.marshmello.songs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvotro.marshmello.songs.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.calvotro.marshmello.songs.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Set the current file. If one was already open, it is saved.
     * If the file name passed is already the file open, then the file is not re-read.
     * @param fileName The name of the cache index file to set the cache for.
     */
    public final void setCurrentFile(String fileName) {
        // fileName must not be null; an empty name is ignored.
        if (fileName.length() == 0) {
            return;
        }
        if (currentCache != null) {
            if (fileName.equals(currentFileName)) {
                return;
            }
            if (currentFileName == null || currentFileName.length() <= 0) {
                // no file yet, so merge the current cache into the new one
                switchToCache(fileName, true);
                return;
            }
            // The outgoing cache is registered under its own name so the saver can find it, then
            // saved before switching.
            registerCache(currentFileName, currentCache);
            // now save it
            saveCache(currentFileName);
        }
        switchToCache(fileName, false);
    }

    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // true asks the system to call onRebind when a client binds again.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getAbsolutePath();

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel channel = new NotificationChannel("audio_cache", name,
                    importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            // Sets whether notifications posted to this channel should vibrate.
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces the shared EMPTY sentinel so mutations never reach a shared map.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCacheSize(), mapListener);
        }
        currentCache.statusListener = serviceListener;

        if (fileDownloaderReceiver == null) {
            IntentFilter fileDownloaderFilters = new IntentFilter("com.calvotro.marshmello.songs.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderFilters.addAction("com.calvotro.marshmello.songs.FileDownloader.broadcast.DOWNLOADING");
            fileDownloaderFilters.addAction("com.calvotro.marshmello.songs.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilters.addAction("com.calvotro.marshmello.songs.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilters.addAction("com.calvotro.marshmello.songs.FileDownloader.broadcast.ERROR");
            fileDownloaderFilters.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderFilters);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilters = new IntentFilter("com.calvotro.marshmello.songs.AudioCacheSaver.broadcast.SAVED");
            saverFilters.addAction("com.calvotro.marshmello.songs.AudioCacheSaver.broadcast.CANCELLED");
            saverFilters.addAction("com.calvotro.marshmello.songs.AudioCacheSaver.broadcast.ERROR");
            saverFilters.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilters);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilters = new IntentFilter("com.calvotro.marshmello.songs.AudioCacheLoader.broadcast.LOADED");
            loaderFilters.addAction("com.calvotro.marshmello.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilters.addAction("com.calvotro.marshmello.songs.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilters.addAction("com.calvotro.marshmello.songs.AudioCacheLoader.broadcast.ERROR");
            loaderFilters.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilters);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilters = new IntentFilter("com.calvotro.marshmello.songs.AudioCacheUpdater.broadcast.SAVED");
            updaterFilters.addAction("com.calvotro.marshmello.songs.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilters.addAction("com.calvotro.marshmello.songs.AudioCacheUpdater.broadcast.ERROR");
            updaterFilters.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilters);
            }
        }
    }

    @Override
    public void onDestroy() {

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs after the receivers are unregistered, so the saver's SAVED reply is not received
        // and lastSaveTime is not updated.
        saveIfChanged();

        // Detaches the listeners so the registered map, which stays in the static cacheMaps, no
        // longer calls back into this destroyed service.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.changeListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent must be non-null and carry an action. START_NOT_STICKY means the system does
        // not restart the service with a null intent.
        final String action = intent.getAction();

        if (action.equals("com.calvotro.marshmello.songs.AudioCache.action.START")) {
            // Do nothing
        } else if (action.equals("com.calvotro.marshmello.songs.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.calvotro.marshmello.songs.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                // Use current if no file was provided
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // ONLY_IF_CHANGED skips the save when nothing changed since the last save.
            if (!intent.getBooleanExtra("com.calvotro.marshmello.songs.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.calvotro.marshmello.songs.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.calvotro.marshmello.songs.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                // Use current if no file was provided
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            startLoader(fileName);
        } else if (action.equals("com.calvotro.marshmello.songs.AudioCache.action.SET_ITEM")) {
            // Do nothing
        } else if (action.equals("com.calvotro.marshmello.songs.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.calvotro.marshmello.songs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.calvotro.marshmello.songs.extra.OVERWRITE", false);
            boolean addAutoplay = intent.getBooleanExtra("com.calvotro.marshmello.songs.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.calvotro.marshmello.songs.extra.AUTOPLAY_INTENT");
            downloadFile(fromUri, overwrite, addAutoplay, autoplayIntent);
        } else if (action.equals("com.calvotro.marshmello.songs.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.calvotro.marshmello.songs.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receives the broadcasts of the updater when the file has been updated.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calvotro.marshmello.songs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.calvotro.marshmello.songs.extra.KEY");
                if (key == null || key.length() == 0) {
                    return;
                }
                String path = intent.getStringExtra("com.calvotro.marshmello.songs.extra.PATH");
                if (intent.getBooleanExtra("com.calvotro.marshmello.songs.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.calvotro.marshmello.songs.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {}
                    }
                }
                // A download that is not pending is still announced, but it does not change the
                // active count.
                if (isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    --activeDownloadCount;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }
                return;
            }
            if ("com.calvotro.marshmello.songs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.calvotro.marshmello.songs.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloadCount;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
            if ("com.calvotro.marshmello.songs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.calvotro.marshmello.songs.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloadCount;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Receives the broadcasts of the loader when the file has been loaded.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calvotro.marshmello.songs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.calvotro.marshmello.songs.extra.FILENAME");
                if (fileName == null || fileName.length() == 0) {
                    return;
                }
                boolean mergeAndDelete = intent.getBooleanExtra("com.calvotro.marshmello.songs.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    boolean loaded = false;
                    if (fileName != null && fileName.length() > 0) {
                        // Merging the current file into itself is skipped.
                        if (!fileName.equals(currentFileName)) {
                            AudioCacheMap useCache = AudioCacheService.getCache(fileName);
                            if (useCache != null) {
                                useCache.changeListener = mapListener;
                                useCache.statusListener = serviceListener;
                                // The current entries are merged into the loaded map, and the
                                // result becomes the cache for the current file name.
                                if (useCache != currentCache && currentCache != null) {
                                    useCache.merge(currentCache);
                                }
                                currentCache = useCache;
                                registerCache(currentFileName, currentCache);
                                loaded = true;

                                // delete the merged cache file
                                File file = getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean wasDeleted) {
                                        }
                                    }).execute(path);
                                }
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(fileName);
                                    }
                                }

                            }
                        }
                    }
                    if (loaded) {
                        lastChangeTime = System.currentTimeMillis(); // mark as changed
                        broadcastLoaded(fileName);
                    }
                } else {
                    // Results for a file that is no longer current are ignored, so a late load
                    // cannot replace the active cache.
                    if (fileName.equals(currentFileName)) {
                        switchToCache(fileName, true);
                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis(); // mark as changed
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
                return;
            }
            if ("com.calvotro.marshmello.songs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.calvotro.marshmello.songs.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
                return;
            }
            if ("com.calvotro.marshmello.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.calvotro.marshmello.songs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.calvotro.marshmello.songs.extra.MERGE_AND_DELETE", false);
                // A missing merge source is recorded so loadFile does not ask for it again.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }
            if ("com.calvotro.marshmello.songs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.calvotro.marshmello.songs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.calvotro.marshmello.songs.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Do nothing
                    return;
                }
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

}
