package com.calvotro.marshmello.songs;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one cache index file, by key (a track's URI). It holds at most maxSize entries;
 * the oldest goes first, and its downloaded file with it. Loads and saves run on worker threads
 * while the service changes entries, hence the synchronized methods.
 */
public class AudioCacheMap {

    /** Compared with, never changed. */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /** Set by AudioCacheService.onCreate from its files directory, as maps are built without a Context. */
    static String directory;

    AudioCacheApi.StatusListener statusListener;
    CacheChangeListener changeListener;

    private final LinkedHashMap<String, CacheItem> items;

    public interface CacheChangeListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    public AudioCacheMap() {
        this(AudioCacheService.defaultCacheSize(), null);
    }

    public AudioCacheMap(final int maxSize, CacheChangeListener listener) {
        changeListener = listener;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxSize) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                if (item.downloaded && item.path.length() > 0) {
                    boolean deleted = new File(item.path).delete();
                    if (changeListener != null) {
                        changeListener.onFileDeleted(item.key, item.path, deleted);
                    }
                }
                return true;
            }
        };
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    private void statusChanged(String key, CacheItem.Status status) {
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        statusChanged(key, status);
    }

    /** The status of the key, null when it is not in the cache. */
    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item == null ? null : item.status;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    public synchronized void setSizeAndStatus(String key, int size, CacheItem.Status status) {
        CacheItem item = item(key);
        item.size = size;
        item.status = status;
        statusChanged(key, status);
    }

    public synchronized void setPosition(String key, int position) {
        item(key).position = position;
    }

    /** True when the key is downloaded to a known path. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded && item.path.length() > 0;
    }

    /** The path recorded for the key, empty when none. */
    public synchronized String getCachedPath(String key) {
        CacheItem item = items.get(key);
        return item == null ? "" : item.path;
    }

    public synchronized void setCachedPath(String key, String path) {
        item(key).path = path;
    }

    /** The path recorded for the key, else the path its file takes in the cache directory. */
    public synchronized String getFilePath(String key) {
        String path = getCachedPath(key);
        return path.length() > 0 ? path : new File(getDirectory(), URLUtil.guessFileName(key, null, null)).getPath();
    }

    public String getDirectory() {
        return directory;
    }

    /** A path in the cache directory named after the URI that no file holds yet. */
    public String newFilePath(String uri) {
        String name = URLUtil.guessFileName(uri, null, null);
        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists(); i++) {
            file = new File(getDirectory(), i + "_" + name);
        }
        return file.getPath();
    }

    /** The entry of the key, an empty one when it is not in the cache. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item == null ? CacheItem.empty() : item;
    }

    /** Takes in the entries of other, which win over those of this map. */
    public synchronized void merge(AudioCacheMap other) {
        items.putAll(other.items);
    }

    /**
     * Reads the index file from app-private storage, one entry a line: key, path, size, status,
     * downloaded, position, tab-separated. FileNotFoundException when there is none.
     */
    public synchronized void load(Context ctx, String fileName, CancelToken token) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(ctx.openFileInput(fileName), "UTF-8"));
        try {
            String line;
            while ((line = in.readLine()) != null && !token.isCancelled()) {
                String[] fields = line.split("\t", -1);
                CacheItem item = item(fields[0]);
                item.path = fields[1];
                item.size = Integer.parseInt(fields[2]);
                item.status = CacheItem.Status.valueOf(fields[3]);
                item.downloaded = Boolean.parseBoolean(fields[4]);
                item.position = Integer.parseInt(fields[5]);
            }
        } finally {
            in.close();
        }
    }

    /** Writes the index file that load reads. */
    public synchronized void save(Context ctx, String fileName, CancelToken token) throws IOException {
        Writer out = new OutputStreamWriter(ctx.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8");
        try {
            for (CacheItem item : items.values()) {
                if (token.isCancelled()) {
                    return;
                }
                out.write(item.key + "\t" + item.path + "\t" + item.size + "\t" + item.status
                        + "\t" + item.downloaded + "\t" + item.position + "\n");
            }
        } finally {
            out.close();
        }
    }
}
