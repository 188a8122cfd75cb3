/*
 * Each request saves the map registered under its file name at that moment, one request after
 * another on the worker thread; onDestroy cancels the token of the save in progress.
 */
package com.calvotro.marshmello.songs;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME (AudioCacheService.registerCache) to that index file
 * and answers SAVED, CANCELLED or ERROR with the request's extras. Started in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    private CancelToken currentTask;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On Android O and later the service goes to the foreground with a saving notification
        // before super queues the request; stopForeground at the end of onHandleIntent takes it
        // down again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The "audio_cache" channel is made by AudioCacheService, which starts this service.
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build();
            startForeground(R.id.audio_cache_save_notification, notification);
        }
        return super.onStartCommand(intent, flags, startId);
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
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        // ERROR stays when no cache is registered under the name or when the write throws.
        String result = "ERROR";
        if (map != null) {
            currentTask = new DownloadState();
            try {
                map.save(this, fileName, currentTask);
                // save returns at the first entry after a cancel and closes the file with only the
                // entries written so far, which is answered CANCELLED.
                result = currentTask.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
            currentTask = null;
        }
        Intent reply = new Intent("com.calvotro.marshmello.songs.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras go back unchanged, so the receiver can tell which file the answer
        // is for.
        reply.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        stopForeground(true);
    }
}
