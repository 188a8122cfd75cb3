/*
 * Tests AudioService playback by calling onStartCommand with play, pause, stop, next and previous
 * intents and reading its getters and broadcasts. ShadowMediaPlayer reports every data source as a
 * 1000 ms track with no preparation delay and records each source it is asked about. Tests can
 * therefore check what would have been opened, and can let a track end by advancing the main
 * looper clock. State-change and error broadcasts are collected in order, and lastState gives the
 * state of the newest one.
 */
package com.calvotro.marshmello.songs;

import static com.calvotro.marshmello.songs.AudioService.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Every state-change and error broadcast, in delivery order.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Each data source the player asked about, newest last.
     */
    private final List<DataSource> sources = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            // A duration of 1000 ms and a preparation delay of 0, so preparing completes at once
            // and a track ends after 1000 ms of looper time.
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        service = Robolectric.buildService(AudioService.class).create().get();
        IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
        filter.addAction(BROADCAST_ERROR);
        // An intent filter matches only if it lists every category the intent carries, so
        // broadcasts with the default category get through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    static Playlist remote(int count) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            items.add(new AudioItem("http://localhost/" + i + ".wav", "Track " + i, "", AudioItem.Type.REMOTE));
        }
        return new Playlist("test/playlist", null, items);
    }

    /**
     * Tests pass index -1 with actions that take no track index; idling afterwards delivers
     * broadcasts and any posted playback work.
     */
    private void send(String action, int index) {
        service.onStartCommand(new Intent(action).putExtra(EXTRA_TRACK_INDEX, index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(Playlist playlist, int index) {
        service.setPlaylist(playlist);
        send(ACTION_PLAY, index);
    }

    /**
     * The reduce keeps the last matching broadcast, and the result is null when no state has been
     * broadcast yet.
     */
    private String lastState() {
        return broadcasts.stream().filter(i -> BROADCAST_STATE_CHANGED.equals(i.getAction()))
                .reduce((a, b) -> b).map(i -> i.getStringExtra(EXTRA_STATE)).orElse(null);
    }

    private long errors() {
        return broadcasts.stream().filter(i -> BROADCAST_ERROR.equals(i.getAction())).count();
    }

    @Test
    public void playsTheScreensAssetsFromTheirFolderAndRemoteFilesByUrl() {
        // Builds the playlist the screen uses from its resource arrays, with the screen's folder
        // as its path.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(service);
        builder.path = "Audioplayer_1588056434_4bb668d585/playlist_1";
        Playlist playlist = builder.addTracks(service, R.array.Audioplayer_1588056434_4bb668d585_track_files,
                R.array.Audioplayer_1588056434_4bb668d585_track_titles,
                R.array.Audioplayer_1588056434_4bb668d585_track_descriptions,
                R.array.Audioplayer_1588056434_4bb668d585_track_types).build();

        // Track 1 is an asset: it plays locally with the provider's 1000 ms duration, and its
        // title becomes the now-playing text.
        play(playlist, 1);
        assertEquals("Playing", lastState());
        assertEquals(0L, errors());
        assertEquals(1000, service.getDuration());
        assertFalse(service.isStreaming());
        assertEquals("Evening", service.getNowPlayingText());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        send(ACTION_PLAY, 2);
        // Track 2 is remote and is opened by its URL, so the service reports streaming.
        assertEquals(DataSource.toDataSource("http://localhost:8765/harbour.wav"), sources.get(sources.size() - 1));
        assertTrue(service.isStreaming());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void aDownloadedTrackPlaysFromTheSharedCache() {
        // 1.wav is marked downloaded at /cache/1.wav in a map registered under the name the
        // service reads its cache from.
        AudioCacheMap cache = new AudioCacheMap();
        cache.setCachedPath("http://localhost/1.wav", "/cache/1.wav");
        cache.setDownloaded("http://localhost/1.wav", true);
        AudioCacheService.registerCache("audio_cache.dat", cache);

        try {
            play(remote(2), 1);

            // The cached path, not the URL, becomes the data source.
            assertEquals(DataSource.toDataSource("/cache/1.wav"), sources.get(sources.size() - 1));
            assertFalse(service.isStreaming());
        } finally {
            // Puts an empty map back so later tests see no cached track.
            AudioCacheService.registerCache("audio_cache.dat", new AudioCacheMap());
        }
    }

    @Test
    public void pauseTogglesAndPlayResumesThePausedTrackUntilAutoResumeIsOff() {
        play(remote(2), 0);
        // Advances playback 300 ms before pausing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // PAUSE toggles: the three sends give Paused, Playing again, and Paused.
        send(ACTION_PAUSE, -1);
        assertEquals("Paused", lastState());
        send(ACTION_PAUSE, -1);
        assertEquals("Playing", lastState());
        send(ACTION_PAUSE, -1);

        // With auto resume on, PLAY of the paused track continues at 300 ms, since the clock did
        // not move while it was paused.
        send(ACTION_PLAY, 0);
        assertEquals("Playing", lastState());
        assertEquals(300, service.getCurrentPosition());

        send(ACTION_PAUSE, -1);
        service.setAutoResume(false);
        // With auto resume off, the same PLAY restarts the track from 0.
        send(ACTION_PLAY, 0);
        assertTrue(service.isPlaying());
        assertEquals(0, service.getCurrentPosition());
    }

    @Test
    public void stopReleasesTheTrackAndTheNotification() {
        play(remote(1), 0);
        send(ACTION_STOP, 0);
        assertEquals("Stopped", lastState());
        assertFalse(service.isTrackLoaded());
        // With no track loaded after the stop, the position reads -1.
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void nextAndPreviousStopAtTheEndsWithRepeatOff() {
        Playlist playlist = remote(2);
        play(playlist, 0);
        // NEXT at the last of two tracks and PREVIOUS at the first leave the index unchanged and
        // keep playback running.
        send(ACTION_NEXT, -1);
        assertEquals("Track 1", service.getCurrentItem().title);
        send(ACTION_NEXT, -1);
        assertEquals(1, playlist.getCurrentIndex());
        send(ACTION_PREVIOUS, -1);
        send(ACTION_PREVIOUS, -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Track 0", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        // Each case gives a repeat mode, a start index, and the index playing after the track
        // ends, or -1 where playback should stop; with three tracks, index 2 is the last.
        Object[][] cases = {
                {Playlist.RepeatMode.OFF, 0, 1}, {Playlist.RepeatMode.OFF, 2, -1},
                {Playlist.RepeatMode.ONE_TRACK, 2, 2}, {Playlist.RepeatMode.ALL_TRACKS, 2, 0}};
        for (Object[] c : cases) {
            Playlist playlist = remote(3);
            playlist.repeatMode = (Playlist.RepeatMode) c[0];
            play(playlist, (Integer) c[1]);
            // 1100 ms passes the end of the 1000 ms track once, but not the end of the track that
            // follows.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            int expected = (Integer) c[2];
            // The message names the case, for example "OFF from 2".
            assertEquals(c[0] + " from " + c[1], expected == -1 ? "Stopped" : "Playing", lastState());
            if (expected != -1) {
                assertEquals(expected, playlist.getCurrentIndex());
            }
        }
    }

    @Test
    public void shufflePlaysEveryTrackOnceInAnotherOrder() {
        // With ten tracks and SHUFFLE, ten NEXT steps starting from index 3 record ten indices.
        Playlist playlist = remote(10);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        play(playlist, 3);
        List<Integer> played = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            played.add(playlist.getCurrentIndex());
            send(ACTION_NEXT, -1);
        }
        // Ten distinct indices mean each track played once; the first is the requested start, and
        // the order differs from plain sequence from 3.
        assertEquals(10, new HashSet<>(played).size());
        assertEquals(3, (int) played.get(0));
        assertNotEquals(Arrays.asList(3, 4, 5, 6, 7, 8, 9, 0, 1, 2), played);
    }

    @Test
    public void aTrackThatFailsIsReportedAndSkippedUntilAllHaveFailed() {
        // Opening 0.wav throws, so the first broadcast is the error naming its title, and playback
        // moves on to track 1.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost/0.wav"), new IOException("gone"));
        play(remote(2), 0);
        assertEquals("Unable to play Track 0", broadcasts.get(0).getStringExtra(EXTRA_ERROR_MESSAGE));
        assertEquals("Playing", lastState());
        assertEquals("Track 1", service.getCurrentItem().title);

        // Now 1.wav fails too and 0.wav still does; with ALL_TRACKS repeat the service stops after
        // one error per track instead of cycling.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost/1.wav"), new IOException("gone"));
        Playlist playlist = remote(2);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        broadcasts.clear();
        play(playlist, 0);
        assertEquals(2L, errors());
        assertEquals("Stopped", lastState());
    }

    @Test
    public void playForAnotherPlaylistLoadsItThroughItsManagerFirst() {
        // saved is written to saved.json by calling the manager's handler directly on the test
        // thread.
        Playlist saved = remote(2);
        Audioplayer_1588056434_4bb668d585_PlaylistManager manager =
                Robolectric.buildService(Audioplayer_1588056434_4bb668d585_PlaylistManager.class).create().get();
        Audioplayer_1588056434_4bb668d585_PlaylistManager.setCurrentPlaylist(saved);
        manager.onHandleIntent(new Intent(Audioplayer_1588056434_4bb668d585_PlaylistManager.ACTION_SAVE)
                .putExtra("com.calvotro.marshmello.songs.PlaylistManager.extra.FILENAME", "saved.json"));
        // This intent makes the manager load saved.json; it is wrapped below in a PendingIntent.
        Intent load = Audioplayer_1588056434_4bb668d585_PlaylistManager.createLoadIntent(service, "saved.json");
        // The service holds a different playlist with id "other", so the PLAY below names a
        // playlist it does not have.
        service.setPlaylist(remote(1));
        service.getPlaylist().id = "other";

        service.onStartCommand(new Intent(ACTION_PLAY).putExtra(EXTRA_TRACK_INDEX, 1)
                .putExtra(EXTRA_PLAYLIST_ID, saved.id)
                .putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audioplayer_1588056434_4bb668d585_PlaylistManager.getPrefix())
                .putExtra(EXTRA_TITLE, "Track 1")
                .putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                        PendingIntent.getService(service, 0, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Until the playlist arrives, the service shows the given title and stays Preparing.
        assertEquals("Track 1", service.getNowPlayingText());
        assertEquals("Preparing", lastState());

        // The PendingIntent started the manager with the load intent, and after handling it the
        // service has saved's id and plays its index 1.
        manager.onHandleIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Playing", lastState());
        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals("Track 1", service.getCurrentItem().title);
    }
}
