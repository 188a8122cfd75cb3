/*
 * Exercises the audio cache service through start intents, binder calls and direct method calls,
 * with a SongServer serving the temporary folder's two files over HTTP. The receiver turns every
 * local broadcast from the service into a short line in log, and most tests compare that log with
 * an exact expected sequence. Requests the service hands to FileDownloader, AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater wait in the shadow application's started-service queue
 * until a test pulls one and runs its onHandleIntent, so each step happens at a chosen point.
 * AsyncTasks run inline, and the main looper is idled after each step so posted broadcasts arrive
 * before the next assertion.
 */
package com.calvotro.marshmello.songs;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.calvotro.marshmello.songs.stubs.SongServer;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * P prefixes every action and extra name, and X prefixes the extra names, so X + "STATUS" is
     * the full key of the STATUS extra.
     */
    private static final String P = "com.calvotro.marshmello.songs.";
    private static final String X = P + "extra.";
    /**
     * K is only used as a cache key whose state the tests set directly; no request ever fetches
     * it.
     */
    private static final String K = "http://host/k.mp3";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every service built through service() is kept here so that tearDown destroys it.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    /** The service's broadcasts: action, STATUS, and the last part of the URI or file name. */
    private final List<String> log = new ArrayList<>();
    /**
     * Overwritten on every broadcast: after an ERROR it holds that broadcast's message, and after
     * any later broadcast without the extra it is null.
     */
    private String errorMessage;
    private SongServer server;
    /**
     * URL of the 3000-byte a.mp3 on the test server, set in setUp.
     */
    private String a;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(X + "STATUS");
            // The name comes from FROM_URI if present, else FILE, else FILENAME; a broadcast with
            // none of them leaves name null and makes the substring below throw.
            String name = intent.getStringExtra(X + (intent.hasExtra(X + "FROM_URI") ? "FROM_URI"
                    : intent.hasExtra(X + "FILE") ? "FILE" : "FILENAME"));
            log.add(intent.getAction().substring(P.length() + 21) + (status == null ? "" : " " + status)
                    + " " + name.substring(name.lastIndexOf('/') + 1));
            errorMessage = intent.getStringExtra(X + "ERROR_MESSAGE");
        }
    };

    @Before
    public void setUp() throws Exception {
        IntentFilter filter = new IntentFilter();
        for (String action : asList("STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED",
                "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR")) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // An intent filter matches only if it lists every category the intent carries, so this
        // lets broadcasts with the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // a.mp3 is 3000 bytes and long.mp3 is 3 << 20 = 3,145,728 bytes, large enough to be
        // stopped partway in the cancel test.
        Files.write(tmp.newFile("a.mp3").toPath(), new byte[3000]);
        Files.write(tmp.newFile("long.mp3").toPath(), new byte[3 << 20]);
        server = new SongServer(tmp.getRoot(), 0);
        a = server.url("a.mp3");
        // AsyncTasks started by the service run on the calling thread, so their results exist as
        // soon as the call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        server.stop();
    }

    /**
     * Builds and creates the service without starting it; tests then start it with startCommand or
     * call its methods.
     */
    private ServiceController<AudioCacheService> service() {
        ServiceController<AudioCacheService> service = Robolectric.buildService(AudioCacheService.class).create();
        services.add(service);
        return service;
    }

    /**
     * Discards queued intents for other service classes; if the queue empties before a match,
     * getNextStartedService returns null and this throws.
     */
    private Intent next(Class<?> type) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(type.getName()));
        return intent;
    }

    /** Runs the next request started for the IntentService, as its worker thread would. */
    private void run(Class<? extends IntentService> type) throws Exception {
        Intent intent = next(type);
        // Each request gets a fresh instance with the request as its start intent. Calling
        // onHandleIntent directly keeps the work on the test thread, whereas startCommand would
        // hand it to the worker thread.
        ServiceController<? extends IntentService> service = Robolectric.buildService(type, intent).create();
        Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service.get(), intent);
        service.destroy();
        // Broadcasts posted by the work reach the receiver only once the main looper runs.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent action(String name, String extra, String value) {
        return new Intent(P + "AudioCache.action." + name).putExtra(X + extra, value);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void downloadsIntoTheCacheAndAutoplays() throws Exception {
        ServiceController<AudioCacheService> service = service();
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("PLAY"), PendingIntent.FLAG_IMMUTABLE);
        service.withIntent(action("DOWNLOAD", "FROM_URI", a).putExtra(X + "AUTOPLAY", true)
                .putExtra(X + "AUTOPLAY_INTENT", play)).startCommand(0, 1);
        ((ServiceBinder<AudioCacheService>) service.get().onBind(null)).serviceRef.get()
                .downloadFile(server.url("long.mp3"), false, false, null);

        // Only one FileDownloader request is handled, so a.mp3 goes from QUEUED through
        // DOWNLOADING to DOWNLOADED while long.mp3, queued through the binder, stays QUEUED.
        run(FileDownloader.class);
        assertEquals(asList("STATUS_CHANGE QUEUED a.mp3", "STATUS_CHANGE QUEUED long.mp3",
                "STATUS_CHANGE DOWNLOADING a.mp3", "DOWNLOADING a.mp3",
                "STATUS_CHANGE DOWNLOADED a.mp3", "DOWNLOADED a.mp3"), log);
        assertEquals(3000, new File(service.get().getCacheDirectory(), "a.mp3").length());
        // With AUTOPLAY set, the finished download sends the given PendingIntent, seen here as the
        // PLAY broadcast.
        assertEquals("PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification progress = shadowOf(manager).getNotification(R.id.audio_download_notification);
        // The progress notification counts bytes, so a finished a.mp3 shows 3000.
        assertEquals(3000, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("a.mp3", progress.extras.getCharSequence(Notification.EXTRA_TEXT));

        // The second queued request downloads long.mp3, and after it the progress notification is
        // gone.
        run(FileDownloader.class);
        assertNull(shadowOf(manager).getNotification(R.id.audio_download_notification));
        log.clear();
        // Asking for a.mp3 again finds it in the cache: READY and ALREADY_IN_CACHE are broadcast
        // and no FileDownloader request is started.
        service.withIntent(action("DOWNLOAD", "FROM_URI", a)).startCommand(0, 2);
        idle();
        assertEquals(asList("STATUS_CHANGE READY a.mp3", "ALREADY_IN_CACHE a.mp3"), log);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service.get()).isForegroundStopped()); // a cache hit starts no download
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        AudioCacheService service = service().get();
        server.hold(); // the download waits for the server
        String uri = server.url("long.mp3");
        service.downloadUrl(uri);
        // startCommand gives the request to the IntentService's worker thread, so the download
        // runs alongside the test and blocks on the held server.
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, next(FileDownloader.class)).create().startCommand(0, 1);
        // Polls up to 500 times at 10 ms for the DOWNLOADING broadcast, idling the looper each
        // time so that it can be delivered.
        for (int i = 0; i < 500 && !log.contains("DOWNLOADING long.mp3"); i++) {
            Thread.sleep(10);
            idle();
        }
        // Cancelling starts another FileDownloader request, which is handed below to the same
        // running instance as start id 2.
        service.cancelDownload(uri);
        downloader.withIntent(next(FileDownloader.class)).startCommand(0, 2);
        downloader.destroy(); // as its stopSelf does
        idle();
        // The index shows CANCELLED at once, before the worker has noticed.
        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(uri).status);

        server.release();
        // Waits until "STATUS_CHANGE CANCELLED long.mp3" is in the log twice, when lastIndexOf
        // first differs from indexOf, meaning the worker reported the cancel after the server let
        // it go.
        for (int i = 0; i < 500 && log.lastIndexOf("STATUS_CHANGE CANCELLED long.mp3") == log.indexOf("STATUS_CHANGE CANCELLED long.mp3"); i++) {
            Thread.sleep(10);
            idle();
        }
        assertFalse(log.contains("DOWNLOADED long.mp3"));
        // The part written before the cancel stays shorter than the full 3 MiB file.
        assertTrue(new File(service.getCachedPath(uri)).length() < 3 << 20);
        assertFalse(service.isCached(uri));
    }

    @Test
    public void deletesACachedFileOrTellsWhyNot() throws Exception {
        ServiceController<AudioCacheService> service = service();
        // track is an ordinary file, while stuck is a folder holding a file, which File.delete
        // cannot remove while it has contents.
        File track = tmp.newFile("t.mp3");
        File stuck = tmp.newFolder("stuck");
        new File(stuck, "x").createNewFile();
        AudioCacheMap map = new AudioCacheMap();
        for (File file : asList(track, stuck)) {
            map.setCachedPath("http://host/" + file.getName(), file.getPath());
            map.setDownloaded("http://host/" + file.getName(), true);
        }
        // The map registered as del.dat is the index the service uses once del.dat is its current
        // file.
        AudioCacheService.registerCache("del.dat", map);
        service.get().setCurrentFile("del.dat");

        service.withIntent(action("DELETE", "FROM_URI", "http://host/t.mp3")).startCommand(0, 1);
        service.withIntent(action("DELETE", "FROM_URI", "http://host/stuck")).startCommand(0, 2);
        idle();
        assertFalse(track.exists());
        assertFalse(service.get().isCached("http://host/t.mp3"));
        // Only the removed file gets READY and DELETED; the folder gives ERROR, and errorMessage
        // holds the formatted reason.
        assertEquals(asList("STATUS_CHANGE READY t.mp3", "DELETED t.mp3", "ERROR stuck"), log);
        assertEquals(app.getString(R.string.unable_to_delete_file, stuck.getPath()), errorMessage);
    }

    @Test
    public void savesTheIndexAndLoadsItIntoANewService() throws Exception {
        ServiceController<AudioCacheService> first = service();
        first.get().setCurrentFile("s.dat");
        // The first load of s.dat, which does not exist yet, broadcasts ERROR with an empty name,
        // the first line of the expected log.
        run(AudioCacheLoader.class);
        first.get().setItemState(K, 7, CacheItem.Status.DOWNLOADED);
        first.get().setItemDownloaded(K, true);
        // FILENAME is empty, yet the SAVED lines name s.dat, the current file.
        first.withIntent(action("SAVE_CACHE", "FILENAME", "")).startCommand(0, 1);
        // Advances the main looper 10 ms so that work posted by the save request runs before the
        // position changes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        first.get().savePosition(K, 42); // while the saver writes
        run(AudioCacheSaver.class);
        // ONLY_IF_CHANGED still writes here, as the second SAVED line shows, because position 42
        // came after the first snapshot.
        first.withIntent(action("SAVE_CACHE", "FILENAME", "").putExtra(X + "ONLY_IF_CHANGED", true)).startCommand(0, 3);
        run(AudioCacheSaver.class); // the change is not in the file yet
        first.withIntent(action("LOAD_CACHE", "FILENAME", "")).startCommand(0, 2);
        run(AudioCacheLoader.class);
        // The first instance is destroyed here and dropped from services so that tearDown does not
        // destroy it twice.
        first.destroy();
        services.clear();
        AudioCacheService.registerCache("s.dat", null); // a new process: nothing registered

        AudioCacheService second = service().get();
        second.setCurrentFile("s.dat");
        // The second service has to read s.dat from storage, and it gets back the status, size 7,
        // the downloaded flag and position 42.
        run(AudioCacheLoader.class);
        CacheItem item = second.getCacheItem(K);
        assertEquals(asList(K, CacheItem.Status.DOWNLOADED, 7, true, 42),
                asList(item.key, item.status, item.size, item.downloaded, item.position));
        assertEquals(asList("ERROR ", "STATUS_CHANGE DOWNLOADED k.mp3", "SAVED s.dat", "SAVED s.dat",
                "LOADED s.dat", "LOADED s.dat"), log);
    }

    @Test
    public void mergesAndDeletesAnotherFileAndRemembersAMissingOne() throws Exception {
        // old.dat is written to app storage holding a single QUEUED entry.
        AudioCacheMap old = new AudioCacheMap();
        old.setStatus("http://host/old.mp3", CacheItem.Status.QUEUED);
        old.save(app, "old.dat", new DownloadState());
        AudioCacheService service = service().get();
        service.setCurrentFile("m.dat");
        run(AudioCacheLoader.class);
        service.setItemStatus(K, CacheItem.Status.READY);

        // Loading old.dat merges its entry into the current index, leaving K at READY, and then
        // deletes old.dat.
        service.loadFile("old.dat");
        run(AudioCacheLoader.class);
        // gone.dat does not exist, yet loading it still runs a loader.
        service.loadFile("gone.dat");
        run(AudioCacheLoader.class);
        assertEquals(CacheItem.Status.QUEUED, service.getCacheItem("http://host/old.mp3").status);
        assertEquals(CacheItem.Status.READY, service.getCacheItem(K).status);
        assertFalse(app.getFileStreamPath("old.dat").exists());
        // Asking for either file again starts no loader: one was already merged and the other is
        // remembered as missing.
        service.loadFile("old.dat");
        service.loadFile("gone.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void recordsADownloadForAnotherFileInThatFile() throws Exception {
        AudioCacheService service = service().get();
        service.setCurrentFile("b.dat");
        run(AudioCacheLoader.class);
        // The download is queued while b.dat is current, and c.dat becomes current before the
        // downloader runs.
        service.downloadUrl(a);
        service.setCurrentFile("c.dat");
        run(FileDownloader.class);
        run(AudioCacheSaver.class);
        run(AudioCacheUpdater.class);

        // A new map read from b.dat shows the download recorded in the file that was current when
        // the download was queued.
        AudioCacheMap saved = new AudioCacheMap();
        saved.load(app, "b.dat", new DownloadState());
        assertTrue(saved.isCached(a));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(a));
        assertTrue(log.contains("DOWNLOADED a.mp3"));
    }
}
