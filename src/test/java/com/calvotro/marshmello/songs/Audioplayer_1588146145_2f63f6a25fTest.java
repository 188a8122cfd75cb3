/*
 * Robolectric tests that drive the Audioplayer_1588146145_2f63f6a25f activity through its rows,
 * controls, menus and dialogs, with a local SongServer serving the remote tracks. setUp starts the
 * server and makes AsyncTasks run inline. It gives every media source a 100000 ms duration, then
 * creates an AudioService and an AudioCacheService, binds them to the app and builds the screen.
 * After each user action, os() stands in for the system: it idles the main looper and hands each
 * started service intent to the matching service until none are left, so assertions see the
 * settled state.
 */
package com.calvotro.marshmello.songs;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.calvotro.marshmello.songs.stubs.SongServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Method;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The 2f63f6a25f screen as its user drives it, each job from the screen's own start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1000dp") // tall enough to lay out all six rows
public class Audioplayer_1588146145_2f63f6a25fTest {
    /**
     * Prefix the tests expect on remote track URIs, as in URL + "lighthouse.wav".
     */
    private static final String URL = "http://localhost:8765/";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Intents registered by bind(); os() uses them to tell bind requests apart from real starts,
     * since both come back from getNextStartedService.
     */
    private final List<Intent> binds = new ArrayList<>();
    /**
     * Null while a test has stopped the server; tearDown and serve() both check it.
     */
    private SongServer server;
    private ServiceController<AudioService> playerService;
    private ServiceController<AudioCacheService> cacheService;
    private AudioService player;
    private AudioCacheService cache;
    /**
     * Created by os() on the first FileDownloader start and reused after that; stays null if no
     * test step starts a download.
     */
    private ServiceController<FileDownloader> downloader;
    private ActivityController<Audioplayer_1588146145_2f63f6a25f> controller;
    private Audioplayer_1588146145_2f63f6a25f screen;

    @Before
    public void setUp() throws Exception {
        serve();
        // Each AsyncTask runs on the calling thread, so background work the screen starts is done
        // before os() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every data source reports a 100000 ms duration with no preparation delay, so there is a
        // track long enough to play for seconds and then stop.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100000, 0));
        // Called before the cache service is created; the test that simulates a new process calls
        // it again before building a fresh one.
        AudioCacheService.registerCache("audio_cache.dat", null);
        playerService = Robolectric.buildService(AudioService.class).create();
        cacheService = Robolectric.buildService(AudioCacheService.class).create();
        player = playerService.get();
        cache = cacheService.get();
        // Both binds are wired before start(), so the screen finds the services bound when its
        // activity is set up.
        bind(new Intent(AudioService.ACTION_START).setClass(app, AudioService.class), player);
        bind(new Intent(app, AudioCacheService.class), cache);
        start();
    }

    @After
    public void tearDown() {
        // Null when a test stopped the server and did not serve again.
        if (server != null) server.stop();
        // LocalBroadcastManager outlives the test: what registered with it goes
        controller.pause().stop().destroy();
        playerService.destroy();
        cacheService.destroy();
        // Only set if some test started a download.
        if (downloader != null) downloader.destroy();
    }

    /** The song server on the tracks' port; another run may hold it for a while. */
    private void serve() throws Exception {
        // Retries every 100 ms on BindException. The 601st failure (i == 600, about a minute of
        // waiting) rethrows. The loop ends as soon as start returns a server.
        for (int i = 0; server == null; i++) {
            try {
                server = SongServer.start(SongServer.DEFAULT_PORT);
            } catch (BindException e) {
                if (i == 600) throw e;
                Thread.sleep(100);
            }
        }
    }

    private void bind(Intent intent, Service service) {
        binds.add(intent);
        // bindService for this intent then hands back the service's own binder, so the screen
        // talks to the same instance the test inspects through player and cache.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    private void start() throws Exception {
        // setup() runs create, start and resume, so the views exist before os() lets the screen's
        // first service starts run.
        controller = Robolectric.buildActivity(Audioplayer_1588146145_2f63f6a25f.class).setup();
        screen = controller.get();
        os();
    }

    private void restart() throws Exception {
        // Only the activity is rebuilt; the services and anything they or the preferences hold
        // carry over into the new screen.
        controller.pause().stop().destroy();
        start();
    }

    /** Runs what the screen and the services started, as the system would, until nothing is left. */
    private void os() throws Exception {
        // Idles 20 ms first so posted callbacks can start services; the loop idles again after
        // each intent to collect the starts it causes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // filterEquals ignores extras, so any start whose action, data, type, class and
            // categories match a bound intent is also skipped.
            if (binds.stream().anyMatch(intent::filterEquals)) {
                continue; // Robolectric lists binds with the starts; a bind starts nothing
            } else if (type == AudioService.class) {
                // Calls onStartCommand with flags 0 and start id 1 directly on the bound instance,
                // so starts and binds reach one object.
                player.onStartCommand(intent, 0, 1);
            } else if (type == AudioCacheService.class) {
                cache.onStartCommand(intent, 0, 1);
            } else if (type == FileDownloader.class) { // downloads on its own worker thread
                if (downloader == null) downloader = Robolectric.buildService(FileDownloader.class).create();
                downloader.withIntent(intent).startCommand(0, 1);
            } else {
                // Any other service is handled as an IntentService. It is built with the intent,
                // its onHandleIntent is invoked on this thread through reflection, and then it is
                // destroyed. A class that is not an IntentService makes asSubclass throw
                // ClassCastException.
                Service service = Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get();
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
                service.onDestroy();
            }
        }
    }

    private void await(BooleanSupplier done) throws Exception {
        // Polls up to 500 times, sleeping 10 ms and running os() each round, which gives a
        // background download about five seconds. The final assert fails the test if the condition
        // never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            os();
        }
        assertTrue(done.getAsBoolean());
    }

    private View row(int index) {
        // The index counts attached children, not adapter positions; the tall qualifier keeps all
        // six rows laid out, so child 0 is row 0.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
    }

    /** A row as it reads: "title | description". */
    private String rowText(int index) {
        return text(row(index), R.id.row_title) + " | " + text(row(index), R.id.row_description);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String shown(int id) {
        // Searches the whole window, so it also finds player controls outside the list.
        return text(screen.getWindow().getDecorView(), id);
    }

    private void tap(View view) throws Exception {
        // performClick returns false when the view has no click listener, so tapping a dead
        // control fails the test.
        assertTrue(view.performClick());
        os();
    }

    /** Long-presses a row and picks the menu item of that title. */
    private void pick(int index, String title) throws Exception {
        // Builds the menu a long press would show by letting the row fill a ContextMenuBuilder,
        // then dispatches the matching item to the screen.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
            if (title.equals(titles.get(i))) {
                screen.onContextItemSelected(menu.getItem(i));
                os();
                return;
            }
        }
        // The collected titles show what the menu offered when the wanted one is missing.
        throw new AssertionError(title + " not in " + titles);
    }

    private MenuItem option(int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private void choose(int id) throws Exception {
        // Fails unless an item with this id exists and performs its action.
        assertTrue(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0));
        os();
    }

    private String shared() {
        // Each call consumes one started activity and reads the text carried by that share intent.
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The track-info dialog as it reads: its title and its visible sections; closes it. */
    private String trackInfo() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        screen.onPrepareDialog(2, dialog); // as the platform does on each show; Robolectric only on the first
        // Sections that are not VISIBLE are left out; each shown one is appended after " | ".
        StringBuilder text = new StringBuilder(text(dialog.getWindow().getDecorView(), R.id.title_text));
        for (int id : new int[]{R.id.artist_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView section = (TextView) dialog.findViewById(id);
            if (section.getVisibility() == View.VISIBLE) text.append(" | ").append(section.getText());
        }
        // The positive button closes the dialog, so the next pick reads a fresh latest dialog.
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Line breaks inside a section become "/", so an empty line gives two slashes, as in
        // "Live//Placeholder Band - Live Tune".
        return text.toString().replace(System.lineSeparator(), "/");
    }

    @Test
    public void listsItsTracksWithTheRemoteListExpanded() {
        assertEquals("More Songs", screen.getTitle().toString());
        assertEquals("No track", shown(R.id.track_title));
        List<String> rows = new ArrayList<>();
        // The first four rows are the app's own; Forest and Valley come from the trail song list.
        for (int i = 0; i < 6; i++) rows.add(rowText(i));
        assertEquals(asList("Sunrise | A short tune in the app", "Sunset | A longer tune in the app",
                "Lighthouse | A tune to download", "Live | The live stream",
                "Forest | From the list of trail songs", "Valley | From the list of trail songs"), rows);
    }

    @Test
    public void controlsAndRowActionsDrivePlayback() throws Exception {
        // Row 1 is Sunset; next moves on to Lighthouse, a remote track, and prev returns to
        // Sunset.
        tap(row(1));
        assertEquals("Sunset", shown(R.id.track_title));
        assertTrue(player.isPlaying());
        tap(screen.findViewById(R.id.pause));
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        tap(screen.findViewById(R.id.play));
        assertTrue(player.isPlaying());
        tap(screen.findViewById(R.id.next));
        assertEquals("Lighthouse", shown(R.id.track_title));
        assertEquals(URL + "lighthouse.wav", player.getCurrentItem().uri);
        tap(screen.findViewById(R.id.prev));
        assertEquals("Sunset", player.getNowPlayingText());

        pick(4, "Play");
        assertEquals(URL + "forest.wav", player.getCurrentItem().uri);
        tap(screen.findViewById(R.id.pause));
        pick(4, "Resume");
        assertTrue(player.isPlaying());
        pick(4, "Pause");
        assertTrue(player.isPaused());
        pick(4, "Resume");
        // Three seconds of playback carry the position past 1000 ms, so the check after Stop shows
        // a reset, not a position that never moved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        pick(4, "Stop"); // back to the start of the track
        assertTrue(player.getCurrentPosition() < 1000);
    }

    @Test
    public void shuffleAndRepeatAreKeptForTheNextVisit() throws Exception {
        // One shuffle tap turns shuffle on; repeat needs two taps to reach all songs.
        tap(screen.findViewById(R.id.indicator_shuffle));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        tap(screen.findViewById(R.id.indicator_repeat));
        tap(screen.findViewById(R.id.indicator_repeat));
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());

        // The modes are read back from the player, and the checks come from the new screen's menu.
        restart();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        // Rebuilds the toolbar menu and runs the looper so the checked items reflect the restored
        // modes.
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(option(R.id.shuffle_mode_on).isChecked());
        assertTrue(option(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void sharesTheAppTheTrackPlayingAndARow() throws Exception {
        choose(R.id.share);
        // With nothing playing, the app itself is shared. A playing remote track adds its URI,
        // while row 0, an app track, gives only its title.
        assertEquals("Listening to Songs", shared());
        tap(row(2));
        choose(R.id.share);
        assertEquals("Listening to Lighthouse " + URL + "lighthouse.wav", shared());
        pick(0, "Share");
        assertEquals("Listening to Sunrise", shared());
    }

    @Test
    public void showsTrackInfoOfAnAssetAFileAStreamAndWhenTheStreamIsDown() throws Exception {
        // App tracks open through a file descriptor, and the transform names each such source "an
        // asset" so metadata can be attached to it; remote tracks are keyed by their URL.
        DataSource.setFileDescriptorTransform((fd, offset) -> "an asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("an asset"), METADATA_KEY_ARTIST, "Dawn Band");
        ShadowMediaMetadataRetriever.addMetadata(URL + "lighthouse.wav", METADATA_KEY_ARTIST, "Sea Band");

        pick(0, "Track info");
        assertEquals("Sunrise | Dawn Band | A short tune in the app", trackInfo());
        pick(2, "Track info");
        assertEquals("Lighthouse | Sea Band | A tune to download", trackInfo());
        pick(3, "Track info");
        // The stream's status page supplies the now-playing line under the title and the listener
        // figures in the shoutcast section.
        assertEquals("Live//Placeholder Band - Live Tune | Stream is online/Listeners: 3 (9 unique)/"
                + "Peak listeners: 12/Max listeners: 100/Bitrate: 128 kbps | The live stream", trackInfo());

        server.stop();
        server = null;
        pick(3, "Track info");
        assertEquals("Live | The live stream", trackInfo());
        // With the server back, only the screen's memory of the failed request can keep the
        // section hidden.
        serve();
        pick(3, "Track info"); // a status page that failed is not asked again
        assertEquals("Live | The live stream", trackInfo());
    }

    @Test
    public void setsEachKindOfSoundOnceTheAppMaySetThem() throws Exception {
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // MODE_ERRORED denies the write-settings app op, so the first pick leads through the
        // explanation dialog to the system settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        pick(0, "Set as ringtone");
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE));
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Coming back from settings with the op now allowed lets the ringtone be set; os() runs
        // any service that step starts.
        shadowOf(screen).receiveResult(settings, 0, null);
        os();
        pick(1, "Set as notification sound");
        pick(2, "Set as alarm sound");
        // Each of the three defaults must now be set, one per row.
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        }
        assertEquals("The sound is set", ShadowToast.getTextOfLatestToast());
        // Row 3 is the live stream, which is refused with a toast.
        pick(3, "Set as alarm sound");
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsCancelsAndDeletesWithTheRowsState() throws Exception {
        server.hold(); // downloads wait for the server
        try {
            pick(2, "Play and download");
            // startsWith leaves room for text after the description.
            await(() -> rowText(2).startsWith("Lighthouse | Downloading · A tune to download"));
            pick(4, "Download");
            // The second download is shown as Queued while the first waits on the held server.
            assertEquals("Forest | Queued · From the list of trail songs", rowText(4));
        } finally {
            // Released in finally so a failed assertion does not leave the server holding
            // requests.
            server.release();
        }
        await(() -> rowText(4).startsWith("Forest | Downloaded · "));
        assertEquals("Lighthouse | Downloaded · A tune to download", rowText(2));
        assertEquals("Lighthouse", player.getNowPlayingText());
        assertFalse(player.isStreaming()); // it plays the copy

        server.hold(); // downloads wait for the server
        try {
            pick(5, "Download");
            await(() -> rowText(5).startsWith("Valley | Downloading"));
            pick(5, "Cancel download");
            // Cancelling returns the row to its plain label with no status.
            assertEquals("Valley | From the list of trail songs", rowText(5));
        } finally {
            server.release();
        }
        // Both paths are read before anything is deleted, while the cache still maps the URLs.
        File copy = new File(cache.getCachedPath(URL + "forest.wav"));
        File gone = new File(cache.getCachedPath(URL + "lighthouse.wav"));
        pick(4, "Delete download");
        assertEquals("Forest | From the list of trail songs", rowText(4));
        // Deleting removes the stored file as well as the row's status.
        assertFalse(copy.exists());

        // The app comes back in a new process after a copy went: the list is squared with the files
        controller.pause().stop().destroy();
        // The activity and the cache service are destroyed, and a fresh cache service is then
        // registered, built and bound the same way.
        cacheService.destroy();
        os();
        // The Lighthouse copy is removed without the cache knowing; the new cache must still offer
        // Download on row 2.
        assertTrue(gone.delete());
        AudioCacheService.registerCache("audio_cache.dat", null);
        cacheService = Robolectric.buildService(AudioCacheService.class).create();
        cache = cacheService.get();
        bind(new Intent(app, AudioCacheService.class), cache);
        start();
        // pick throws if the menu lacks "Download", so this checks that the list was brought in
        // line with the files.
        pick(2, "Download");
    }

    @Test
    public void refreshesItsListAndKeepsItWhenTheServerIsGone() throws Exception {
        // Called directly instead of choose() so the spinner can be seen before os() runs the
        // refresh.
        assertTrue(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0));
        assertTrue(option(R.id.refresh).isActionViewExpanded()); // the spinner while the list is read again
        os();
        assertFalse(option(R.id.refresh).isActionViewExpanded());
        assertEquals("Valley | From the list of trail songs", rowText(5));

        server.stop();
        server = null;
        // With the server stopped, the restarted screen must still show the list read earlier.
        restart();
        assertEquals("Valley | From the list of trail songs", rowText(5));
    }

    @Test
    public void keepsItsListAndTrackInfoWhenRecreated() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "an asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("an asset"), METADATA_KEY_ARTIST, "Dawn Band");
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the lookup still runs when the screen turns
        pick(0, "Track info");
        // Tasks started after the recreation run inline again.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // recreate() passes saved state to the new screen, which must finish the lookup the old
        // screen had started.
        screen = controller.recreate().get();
        screen.onPrepareDialog(3, ShadowDialog.getLatestDialog()); // as the platform restores the showing dialog
        os();
        assertEquals("Sunrise | Dawn Band | A short tune in the app", trackInfo());

        // Marks the playlist manager's preferences as still expanding, so the recreated screen
        // meets a list that is mid-update and must still show all six rows.
        app.getSharedPreferences("com.calvotro.marshmello.songs.Audioplayer_1588146145_2f63f6a25f.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit(); // the manager is at work
        screen = controller.recreate().get();
        os();
        assertEquals("Valley | From the list of trail songs", rowText(5));
    }
}
