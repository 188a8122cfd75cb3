/*
 * Each request runs on the IntentService worker thread, one after another, and builds a fresh
 * AudioCacheMap from the file. onDestroy cancels the token of the request in progress, and a load
 * cut short that way is answered CANCELLED without registering the partial map.
 */
package com.calvotro.marshmello.songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the index file FILENAME into a new cache, registers it under that name
 * (AudioCacheService.registerCache) and answers LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with
 * the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Token of the load in progress, null between requests; onDestroy reads it on the main thread.
     */
    private CancelToken currentTask;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.calvotro.marshmello.songs.extra.FILENAME");
        AudioCacheMap map = new AudioCacheMap();
        currentTask = new DownloadState();
        String result;
        try {
            map.load(this, fileName, currentTask);
            // load stops reading lines once the token is cancelled, so the map may lack entries;
            // it is registered only when the whole file was read.
            if (currentTask.isCancelled()) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(fileName, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        currentTask = null;
        Intent reply = new Intent("com.calvotro.marshmello.songs.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
