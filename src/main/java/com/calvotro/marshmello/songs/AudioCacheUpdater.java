/*
 * Runs cache updates off the main thread: a SET_DOWNLOADED intent loads the named cache map, marks
 * one key as downloaded at the given path and saves the map back. Each outcome is reported as a
 * local SAVED, CANCELLED or ERROR broadcast that carries the request's extras. onStartCommand runs
 * on the main thread before the intent is queued. It promotes the service to foreground on API 26
 * and up, and it acts on CANCEL at once. The currentTask field is shared between both threads, so
 * onDestroy and CANCEL can reach whichever load or save is running.
 */
package com.calvotro.marshmello.songs;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

///////////////////////////////////////////////////////////////////
// An IntentService that updates the audio cache in the background
public class AudioCacheUpdater extends IntentService {
	private LocalBroadcastManager broadcastManager;
	private static String channelId = "audio_cache";
	private static int notificationId = R.id.audio_cache_save_notification;
	private boolean isForeground;
	/**
	 * Token for the load or save now running, or null between steps; the main thread reads it to
	 * cancel.
	 */
	private CancelToken currentTask;
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	/**
	 * Copies the request's extras so receivers can match the result to the request they sent.
	 */
	private void broadcastCancelled(Intent intent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.calvotro.marshmello.songs.AudioCacheUpdater.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			broadcastIntent.putExtras(intent.getExtras());
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(Intent intent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.calvotro.marshmello.songs.AudioCacheUpdater.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			broadcastIntent.putExtras(intent.getExtras());
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// The channel must exist before onStartCommand posts the foreground notification on it on
		// API 26 and up.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			manager.createNotificationChannel(channel);
		}
	}
	
	@Override
	public void onDestroy() {
		// Cancels any running load or save so the worker thread sees it on its next check.
		if (currentTask != null) {
			currentTask.cancel();
			currentTask = null;
		}
		if (isForeground) {
			stopForeground(true);
			isForeground = false;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// The do/while(false) lets every break skip the remaining steps yet still reach the
		// foreground cleanup below.
		do {
			if (intent != null) {
				final String action = intent.getAction();
				if ("com.calvotro.marshmello.songs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
					String cacheFileName = intent.getStringExtra("com.calvotro.marshmello.songs.extra.AUDIO_CACHE_FILENAME");
					if (cacheFileName != null && cacheFileName.length() > 0) {
						String key = intent.getStringExtra("com.calvotro.marshmello.songs.extra.KEY");
						if (key != null && key.length() > 0) {
							String path = intent.getStringExtra("com.calvotro.marshmello.songs.extra.PATH");
							if (path != null && path.length() > 0) {
								AudioCacheMap map = new AudioCacheMap();
								// Each task is kept in a local too, as onDestroy cancels the field's
								// task and clears the field from the main thread.
								CancelToken task = currentTask = new DownloadState();
								try {
									// A missing cache file is not an error, so the code goes on to
									// update and save the map as loaded.
									map.load(this, cacheFileName, task);
									// A cancelled load ends here, and nothing is saved.
									if (task.isCancelled()) {
										broadcastCancelled(intent);
										currentTask = null;
										break;
									}
									currentTask = null;
								} catch (FileNotFoundException e) {
									// a missing cache file is not treated as an error
								} catch (IOException e) {
									e.printStackTrace();
									broadcastError(intent);
									currentTask = null;
									break;
								}
								// Records the path, the downloaded flag and the DOWNLOADED status
								// for the same key before the single save.
								map.setCachedPath(key, path);
								map.setDownloaded(key, true);
								map.setStatus(key, CacheItem.Status.DOWNLOADED);
								if (cacheFileName != null && cacheFileName.length() > 0) {
									task = currentTask = new DownloadState();
									try {
										map.save(this, cacheFileName, task);
										if (task.isCancelled()) {
											broadcastCancelled(intent);
											// A cancelled save broadcasts CANCELLED and skips the
											// SAVED broadcast.
											break;
										}
										currentTask = null;
										Intent broadcastIntent = new Intent();
										broadcastIntent.setAction("com.calvotro.marshmello.songs.AudioCacheUpdater.broadcast.SAVED");
										broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
										if (intent != null) {
											broadcastIntent.putExtras(intent.getExtras());
										}
										broadcastManager.sendBroadcast(broadcastIntent);
										break;
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
					// Reached when any extra is missing or empty, or the save threw IOException;
					// the success and cancel paths break before this line.
					broadcastError(intent);
				} else if ("com.calvotro.marshmello.songs.AudioCacheUpdater.action.CANCEL".equals(action)) {
				}
			}
		} while (false);
		// Drops the foreground notification from onStartCommand once this intent's work ends.
		if (isForeground) {
			stopForeground(true);
			isForeground = false;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
					.setContentTitle(getString(R.string.audio_notification_saving))
					.setContentText("")
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(R.drawable.ic_save_white_24dp)
					.setShowWhen(false)
					.build();
				// The flag lets onHandleIntent and onDestroy know that stopForeground is still
				// owed.
				isForeground = true;
				startForeground(notificationId, notification);
			}
			final String action = intent.getAction();
			if (action != null) {
				// CANCEL is handled here because the worker thread may still be busy with an
				// earlier request; onHandleIntent does nothing for it.
				if (action.equals("com.calvotro.marshmello.songs.AudioCacheUpdater.action.CANCEL")) {
					if (currentTask != null) {
						currentTask.cancel();
					}
					stopForeground(true);
					isForeground = false;
					stopSelf();
				}
			}
		}
		// The superclass queues the intent, CANCEL included, for onHandleIntent on the worker
		// thread.
		return super.onStartCommand(intent, flags, startId);
	}
}
