/*
 * Exercises the four PlaylistManager service classes, one per name in APPS, reached by reflection
 * from the class name each app prefix gives. run() calls onHandleIntent on a newly created service
 * and runs the main looper so the local broadcasts arrive. It then folds the last broadcast and
 * its STATUS extra into one string. The current playlist goes in and out through static
 * setCurrentPlaylist and getCurrentPlaylist, so tests set it before SAVE or EXPAND and clear it
 * before LOAD. The last test drives Playlist.PlaylistExpander directly against a SongServer.
 */
package com.calvotro.marshmello.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.calvotro.marshmello.songs.stubs.SongServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.calvotro.marshmello.songs.PlaylistManager.extra.";
    private static final String[] APPS = {"Audioplayer_1588055830_2155da6eb7", "Audioplayer_1588056434_4bb668d585",
            "Audioplayer_1588145580_f7543d5ff1", "Audioplayer_1588146145_2f63f6a25f"};
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        // One receiver takes all five result actions of every app, so whichever manager runs, its
        // broadcasts land in the one list in send order.
        for (String app : APPS) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
                filter.addAction(prefix(app) + "broadcast." + name);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private static String prefix(String app) {
        return "com.calvotro.marshmello.songs." + app + ".PlaylistManager.";
    }

    private static Class<? extends Service> manager(String app) throws ClassNotFoundException {
        // asSubclass throws ClassCastException if the named class is not a Service, and forName
        // throws ClassNotFoundException if it does not exist.
        return Class.forName("com.calvotro.marshmello.songs." + app + "_PlaylistManager").asSubclass(Service.class);
    }

    /** Runs one request; returns its last broadcast and STATUS, e.g. "PLAYLIST_NOT_LOADED NOT_FOUND". */
    private String run(String app, String action, String filename, long maxAge) throws Exception {
        return run(app, new Intent(prefix(app) + "action." + action)
                .putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    private String run(String app, Intent request) throws Exception {
        // Each call builds and creates a new service instance, so between requests only static
        // state and written files carry over.
        manager(app).getDeclaredMethod("onHandleIntent", Intent.class).invoke(
                Robolectric.buildService(manager(app)).create().get(), request);
        shadowOf(Looper.getMainLooper()).idle();
        Intent last = broadcasts.get(broadcasts.size() - 1);
        String status = last.getStringExtra(EXTRA + "STATUS");
        // The 10 skips "broadcast.". For example an action ending in
        // ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE" gives
        // "PLAYLIST_NOT_LOADED STALE". This assumes the last broadcast used this app's prefix.
        return last.getAction().substring(prefix(app).length() + 10) + (status != null ? " " + status : "");
    }

    private static Playlist playlist(String id) {
        // One ASSET and one REMOTE item; artist and title are set after construction, so the round
        // trip also covers fields the constructor does not take.
        Playlist playlist = new Playlist(id, "Songs", Arrays.asList(
                new AudioItem("morning.wav", "Morning", "An asset", AudioItem.Type.ASSET),
                new AudioItem("http://localhost:8765/harbour.wav", "Harbour", null, AudioItem.Type.REMOTE)));
        playlist.getItem(1).artist = "Band";
        playlist.title = "Morning songs";
        return playlist;
    }

    @Test
    public void eachManagerSavesAPlaylistAndLoadsItBack() throws Exception {
        for (String app : APPS) {
            Playlist playlist = playlist(app + "/playlist_1");
            manager(app).getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
            // maxAge 0 on SAVE; only LOAD is checked against the age.
            assertEquals(app, "PLAYLIST_SAVED", run(app, "SAVE", app + ".json", 0));
            // The current playlist is cleared, so what getCurrentPlaylist returns afterwards must
            // have come from the LOAD, not from the object still held.
            manager(app).getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, (Playlist) null);

            // A maximum age of 60,000 ms leaves a file saved moments ago well inside the limit.
            assertEquals(app, "PLAYLIST_LOADED", run(app, "LOAD", app + ".json", 60000));
            Playlist loaded = (Playlist) manager(app).getDeclaredMethod("getCurrentPlaylist").invoke(null);
            assertTrue(app, loaded.contentEquals(playlist));
            // The loaded playlist's folder is expected to equal the id the saved one was built
            // with, here app + "/playlist_1".
            assertEquals(playlist.id, loaded.folder);
            assertEquals("Morning songs", loaded.title);
            assertEquals("Band", loaded.getItem(1).artist);
            // The preferences named after each manager are expected to hold STATUS "FRESH" after a
            // good load.
            assertEquals("FRESH", RuntimeEnvironment.getApplication().getSharedPreferences(
                    "com.calvotro.marshmello.songs." + app + ".PlaylistManager", 0).getString("STATUS", null));
        }
    }

    @Test
    public void aStaleOrMissingFileIsNotLoaded() throws Exception {
        Audioplayer_1588056434_4bb668d585_PlaylistManager.setCurrentPlaylist(playlist("old"));
        run(APPS[1], "SAVE", "old.json", 0);
        // Sleeping 5 ms lets more than the 1 ms maximum age pass between the save and the load, so
        // the file counts as stale.
        Thread.sleep(5);
        assertEquals("PLAYLIST_NOT_LOADED STALE", run(APPS[1], "LOAD", "old.json", 1));
        // Here and for bad.json a maximum age of 0 does not give STALE: the missing file reports
        // NOT_FOUND and the unreadable one ERROR_LOADING.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", run(APPS[1], "LOAD", "none.json", 0));
        for (String app : APPS) {
            // Mode 0 (MODE_PRIVATE) rewrites bad.json in the app's files folder before each
            // manager reads it.
            try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("bad.json", 0)) {
                out.write("not a playlist".getBytes());
            }
            assertEquals(app, "PLAYLIST_NOT_LOADED ERROR_LOADING", run(app, "LOAD", "bad.json", 0));
        }
    }

    @Test
    public void eachManagerTellsThePlayerOfThePlaylistItExpanded() throws Exception {
        // Without this, Robolectric's log would drop DEBUG messages under the "Playlist" tag.
        ShadowLog.setLoggable("Playlist", Log.DEBUG);
        SongServer server = SongServer.start(SongServer.DEFAULT_PORT);
        try {
            for (String app : APPS) {
                manager(app).getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist(app));
                // Every manager gets the same four resource arrays, all from one app's names, so
                // each should report the same count.
                Intent expand = new Intent(prefix(app) + "action.EXPAND")
                        .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1588056434_4bb668d585_track_files)
                        .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1588056434_4bb668d585_track_titles)
                        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1588056434_4bb668d585_track_descriptions)
                        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1588056434_4bb668d585_track_types);
                assertEquals(app, "PLAYLIST_EXPANDED", run(app, expand)); // 5 tracks, one a list of 2
                List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AudioService");
                // The check is on the last message logged under "AudioService", so a later log
                // under that tag would break it.
                assertEquals(app, "Playlist " + app + " expanded, 6 tracks", logs.get(logs.size() - 1).msg);
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void expansionTurnsARemotePlaylistFileIntoItsTracks() throws Exception {
        // A relative File resolves against the working folder, so this test needs to run from the
        // folder that holds stubs/server.
        SongServer server = new SongServer(new File("stubs/server"), 0);
        try {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "Songs");
            expander.artwork = "cover.png";
            // The two entries are an asset and an m3u list of type PLAYLIST. The list expands into
            // its own tracks, so the build has 3 items: morning.wav at 0, river.wav at 1 and
            // "Meadow" at 2. Tracks from the list come out REMOTE and carry the list entry's
            // description "From the list".
            Playlist expanded = expander.addTracks(new String[] {"morning.wav", server.url("more_songs.m3u")},
                    new String[] {"Morning", "More"}, new String[] {"", "From the list"},
                    new String[] {"ASSET", "PLAYLIST"}).build();
            assertEquals(3, expanded.size());
            assertEquals(server.url("river.wav"), expanded.getUri(1));
            assertEquals("Meadow", expanded.getItem(2).title);
            assertEquals(AudioItem.Type.REMOTE, expanded.getItem(2).type);
            assertEquals("From the list", expanded.getItem(2).description);
            assertEquals("cover.png", expanded.artwork);

            // A list file the server does not have makes build() return null, not an empty
            // playlist.
            assertNull(new Playlist.PlaylistExpander("list", "Songs").addTracks(new String[] {server.url("none.m3u")},
                    new String[] {"None"}, new String[] {""}, new String[] {"PLAYLIST"}).build());
        } finally {
            server.stop();
        }
    }
}
