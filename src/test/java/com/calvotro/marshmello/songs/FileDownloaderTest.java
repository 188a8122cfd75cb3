/*
 * Drives the FileDownloader service by calling onHandleIntent directly, against a SongServer or a
 * hand-built HttpServer, and records every local broadcast it sends. setUp registers one receiver
 * for the five broadcast actions before each test, so the broadcasts list fills in send order.
 * received() first runs the main looper, because LocalBroadcastManager delivers there rather than
 * during sendBroadcast. It then cuts each action down to its last dotted part. The tests cover a
 * full download with progress, refusal of an unwanted MIME type and of a missing target path, and
 * cancellation in mid-transfer.
 */
package com.calvotro.marshmello.songs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.calvotro.marshmello.songs.stubs.SongServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private static final String P = "com.calvotro.marshmello.songs.";

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final List<Intent> broadcasts = new ArrayList<>();
    private SongServer server;
    private FileDownloader downloader;

    @Before
    public void setUp() throws Exception {
        IntentFilter filter = new IntentFilter();
        // An intent that carries categories matches only if the filter lists all of them, so
        // adding DEFAULT lets broadcasts tagged with it through; intents with no category match
        // regardless.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(P + "FileDownloader.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        server = new SongServer(folder.newFolder("server"), 0);
        // create() runs onCreate but never onStartCommand, so each test calls onHandleIntent
        // itself, on the calling thread unless it starts its own.
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Intent request(String fromUri, File toFile) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(P + "extra.FROM_URI", fromUri);
        // A null target leaves TO_PATH out; the second test uses this to get the "Invalid
        // parameters" error.
        if (toFile != null) intent.putExtra(P + "extra.TO_PATH", toFile.getPath());
        // Every request marks text/html as unacceptable, which is what makes the html page in the
        // second test fail.
        intent.putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Collections.singletonList("text/html")));
        return intent;
    }

    private List<String> received() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // For example "...FileDownloader.broadcast.PROGRESS" becomes "PROGRESS".
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    @Test
    public void downloadsIntoTheFileWithProgress() throws Exception {
        // 3 MiB (3,145,728 bytes) of random data from a fixed seed, so the content repeats between
        // runs and assertArrayEquals checks every byte that reached the file.
        byte[] body = new byte[3 * 1024 * 1024];
        new Random(1).nextBytes(body);
        Files.write(new File(folder.getRoot(), "server/track.mp3").toPath(), body);
        File target = new File(folder.getRoot(), "track.mp3");

        downloader.onHandleIntent(request(server.url("track.mp3"), target));

        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
        List<String> names = received();
        assertEquals("DOWNLOADING", names.get(0));
        assertTrue(names.contains("PROGRESS"));
        assertEquals("DOWNLOADED", names.get(names.size() - 1));
        // The final DOWNLOADED broadcast is expected to carry the absolute path, even though the
        // request gave getPath().
        Intent done = broadcasts.get(broadcasts.size() - 1);
        assertEquals(target.getAbsolutePath(), done.getStringExtra(P + "extra.TO_PATH"));
        // indexOf finds the first PROGRESS; its TOTAL_BYTES must equal body.length, 3,145,728.
        Intent progress = broadcasts.get(names.indexOf("PROGRESS"));
        assertEquals(body.length, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
    }

    @Test
    public void refusesAnUnacceptableMimeTypeAndMissingParameters() throws Exception {
        Files.write(new File(folder.getRoot(), "server/page.html").toPath(), "<html></html>".getBytes());

        downloader.onHandleIntent(request(server.url("page.html"), new File(folder.getRoot(), "page.mp3")));
        // This request has no target path, so it fails before any DOWNLOADING is sent.
        downloader.onHandleIntent(request(server.url("page.html"), null));

        // The first request sends DOWNLOADING and then ERROR for the MIME type; the second sends
        // only its ERROR, giving three broadcasts in all.
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "ERROR"), received());
        assertTrue(broadcasts.get(1).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals("Invalid parameters", broadcasts.get(2).getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // The latch holds the response in mid-body. 3 MiB go out, then the handler waits up to 10
        // s for the test to cancel before writing the other 5 MiB.
        CountDownLatch cancelled = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        slow.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Announcing 8 MiB as the length makes the client expect far more than the first 3
            // MiB, so the download is still running when the cancel arrives.
            exchange.sendResponseHeaders(200, 8 * 1024 * 1024);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[3 * 1024 * 1024]);
                out.flush();
                cancelled.await(10, TimeUnit.SECONDS);
                out.write(new byte[5 * 1024 * 1024]);
            } catch (Exception e) {
                // the client went away
            }
        });
        slow.start();
        String uri = "http://localhost:" + slow.getAddress().getPort() + "/live.mp3";
        File target = new File(folder.getRoot(), "live.mp3");
        // onHandleIntent blocks until the transfer ends, so it runs on its own thread. Meanwhile
        // this thread polls, and each received() call runs the looper that delivers the
        // broadcasts.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request(uri, target)));
        worker.start();
        while (!received().contains("PROGRESS")) {
            Thread.sleep(10);
        }

        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", uri);
        // The cancel comes in through onStartCommand, as the system would deliver it, while the
        // worker is still inside onHandleIntent; start id 2 follows the download's request.
        downloader.onStartCommand(cancel, 0, 2);
        // The server is released only after the cancel has been issued, so the remaining bytes
        // cannot complete the file first.
        cancelled.countDown();
        worker.join(10000);
        slow.stop(0);

        List<String> names = received();
        assertEquals("CANCELLED", names.get(names.size() - 1));
        assertFalse(names.contains("DOWNLOADED"));
        // A file shorter than the announced 8 MiB shows the transfer stopped before the end.
        assertTrue(target.length() < 8 * 1024 * 1024);
    }
}
