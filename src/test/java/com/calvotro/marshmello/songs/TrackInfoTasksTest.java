/*
 * Tests the two AsyncTasks that read track information. MetadataTask fetches a stream server's
 * status page and reports a status code and a LoadedTrack to a ResultListener. AssetInfoTask reads
 * the tags of a file descriptor through MediaMetadataRetriever and hands a TrackInfo, or null, to
 * a MetadataCallback. Both deliver on the main looper, so each test waits with get() for the
 * background work and then runs the looper to fire the callbacks.
 */
package com.calvotro.marshmello.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.calvotro.marshmello.songs.stubs.SongServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Holds LoadedTrack objects and "url code" strings together, in the order the callbacks ran,
     * so the asserts index by position.
     */
    private final List<Object> heard = new ArrayList<>();

    private final TrackListener.ResultListener listener = new TrackListener.ResultListener() {
        @Override
        public void onResult(LoadedTrack track) {
            heard.add(track);
        }

        @Override
        public void onStatus(String streamUrl, int code) {
            heard.add(streamUrl + " " + code);
        }
    };

    private void fetchStatus(String url) throws Exception {
        MetadataTask task = new MetadataTask(listener);
        // get() blocks until doInBackground returns; the result callbacks are posted to the main
        // looper, which the next line runs.
        task.execute(url).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsTheStatusLineOfTheStreamsServer() throws Exception {
        // The test expects the task to read this page: comma-separated fields, with everything
        // from the seventh on kept as the title, commas included. From 3,1,12,100,9,128 come
        // current 3, status 1, peak 12, max 100, unique 9 and bitrate 128.
        write("7.html", "<html><body>3,1,12,100,9,128,Band - Song, live</body></html>");
        SongServer server = new SongServer(folder.getRoot(), 0);
        try {
            fetchStatus(server.url("live"));
        } finally {
            server.stop();
        }

        LoadedTrack track = (LoadedTrack) heard.get(0);
        assertEquals(3, track.currentListeners);
        assertEquals(1, track.status);
        assertEquals(12, track.peakListeners);
        assertEquals(100, track.maxListeners);
        assertEquals(9, track.uniqueListeners);
        assertEquals(128, track.bitrate);
        assertEquals("Band - Song, live", track.getSongTitle());
    }

    @Test
    public void reportsTheStreamAndAnEmptyStatusWhenThereIsNone() throws Exception {
        SongServer server = new SongServer(folder.getRoot(), 0);
        try {
            String url = server.url("live");
            // With no 7.html in the folder yet, this fetch is expected to report status -1 and
            // then the shared empty track.
            fetchStatus(url);
            // Written after the first fetch, so the second fetch sees a page with no comma fields
            // and is expected to report -3.
            write("7.html", "<html><body>Not a status</body></html>");
            fetchStatus(url);

            assertEquals(url + " -1", heard.get(0));
            // assertSame requires empty() to return one shared instance, not a new empty track
            // each time.
            assertSame(LoadedTrack.empty(), heard.get(1));
            assertEquals(url + " -3", heard.get(2));
            assertSame(LoadedTrack.empty(), heard.get(3));
        } finally {
            server.stop();
        }
    }

    @Test
    public void readsTheTagsOfAnAssetFileOrNoneWhenItCannot() throws Exception {
        // The bytes are not audio. Robolectric's retriever answers only with what is registered
        // for a DataSource, so nothing is ever parsed.
        File song = write("song.mp3", "not really audio");
        AssetFileDescriptor tagged = open(song);
        // A second descriptor on the same file gives a second DataSource key, so one can carry
        // tags and the other an exception.
        AssetFileDescriptor unreadable = open(song);
        // Offset 0 and the full length match what open() gave the AssetFileDescriptor; a source
        // set with other values would not find the registered metadata.
        DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), 0, song.length());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        // Registering an exception makes the shadow throw when the task sets this source, and the
        // task is expected to report null for it.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable.getFileDescriptor(), 0,
                song.length()), new IllegalArgumentException("unreadable"));
        final List<TrackInfo> tags = new ArrayList<>();
        MetadataCallback callback = new MetadataCallback() {
            @Override
            public void onTrackInfo(TrackInfo trackInfo) {
                tags.add(trackInfo);
            }
        };

        new AssetInfoTask(callback).execute(tagged).get();
        new AssetInfoTask(callback).execute(unreadable).get();
        // Both tasks have finished by now, but their callbacks run only here, in order, so tags[0]
        // is the tagged file and tags[1] the unreadable one.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Band", tags.get(0).artist);
        assertEquals("Album", tags.get(0).album);
        assertEquals("2020", tags.get(0).year);
        assertNull(tags.get(1));
    }

    private static AssetFileDescriptor open(File file) throws Exception {
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY),
                0, file.length());
    }

    private File write(String name, String text) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
