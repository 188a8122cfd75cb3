/*
 * Drives the first screen end to end. The activity is set up as the launcher starts it, and
 * AudioService and AudioCacheService are created once and registered so the screen's binds reach
 * them. run() takes every started service from the queue. The two services' start requests go to
 * their single instances, FileDownloader requests go to a lasting instance whose worker thread
 * downloads, and any other service is built per request with its onHandleIntent called directly. A
 * SongServer on a fixed port serves remote tracks and a live stream's status; hold and release
 * pause its answers.
 */
package com.calvotro.marshmello.songs;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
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
import android.widget.SeekBar;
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
import org.robolectric.shadows.ShadowActivity;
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
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The first screen, started as the launcher starts it, with its services run as the OS runs them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class Audioplayer_1588056434_4bb668d585Test {
    private static final String HARBOUR = "http://localhost:8765/harbour.wav";
    private static final String RIVER = "http://localhost:8765/river.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    /** The services' requests in the order they were handled: class and action. */
    private final List<String> handled = new ArrayList<>();
    private SongServer server;
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    private ServiceController<FileDownloader> downloader;
    /**
     * Counts the start ids given to FileDownloader instances; when an instance's stopSelf id
     * equals it, that instance has taken every request and stopped.
     */
    private int downloads;
    private ActivityController<Audioplayer_1588056434_4bb668d585> screen;
    private Audioplayer_1588056434_4bb668d585 activity;

    @Before
    public void setUp() throws Exception {
        startServer();
        // As in a fresh process, no cache map is registered under audio_cache.dat when the screen
        // starts.
        AudioCacheService.registerCache("audio_cache.dat", null);
        // AsyncTasks run on the calling thread, so their results exist as soon as the call
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every source reports 60000 ms, which becomes the seek bar's maximum and makes "0:30" the
        // halfway time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // The screen's bindService calls get these instances' own binders, so the screen and the
        // tests share the same service objects.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
        start();
    }

    @After
    public void tearDown() {
        // The screen is taken down first, and the requests it makes on the way out are handled
        // while the services still exist.
        screen.pause().stop().destroy();
        run();
        cache.destroy();
        audio.destroy();
        server.release();
        server.stop();
    }

    private void startServer() throws Exception {
        // Retries every 200 ms while the fixed port cannot be bound, and gives up with the
        // BindException after 151 attempts, about 30 s.
        for (int tries = 0; ; tries++) {
            try {
                server = SongServer.start(SongServer.DEFAULT_PORT);
                return;
            } catch (BindException e) {
                if (tries == 150) throw e;
                Thread.sleep(200);
            }
        }
    }

    private void start() {
        // setup creates, starts and resumes the activity and makes it visible; run then handles
        // the service requests it made.
        screen = Robolectric.buildActivity(Audioplayer_1588056434_4bb668d585.class).setup();
        activity = screen.get();
        run();
    }

    private void restart() {
        screen.pause().stop().destroy();
        run();
        start();
    }

    /** Hands every started service its intent, as the OS would, until none is left. */
    private void run() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            handled.add(name.substring(name.lastIndexOf('.') + 1) + " " + intent.getAction());
            if (name.equals(AudioService.class.getName())) {
                audio.get().onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                if (intent.getAction() != null) { // else it is the screen's bind
                    cache.get().onStartCommand(intent, 0, 1);
                }
            } else if (name.equals(FileDownloader.class.getName())) {
                // One instance takes requests on its worker thread until it stops itself.
                if (downloader == null || shadowOf(downloader.get()).getStopSelfId() == downloads) {
                    // A new instance is made when none exists or the last one has stopped itself
                    // with the latest id; otherwise the request joins the running instance's
                    // queue.
                    downloader = Robolectric.buildService(FileDownloader.class).create();
                }
                // Each request gets the next start id, so the ids match what stopSelf is later
                // called with.
                downloader.get().onStartCommand(intent, 0, ++downloads);
            } else {
                handle(name, intent);
            }
            // Idling after each request delivers its broadcasts and posted work, which may start
            // further services for the loop to pick up.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    private static void handle(String name, Intent intent) {
        try {
            // Each request gets its own instance, created with the request as its start intent and
            // destroyed afterwards.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
            ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create();
            Method work = type.getDeclaredMethod("onHandleIntent", Intent.class);
            work.setAccessible(true);
            work.invoke(service.get(), intent);
            service.destroy();
        } catch (ReflectiveOperationException e) {
            // InvocationTargetException is also a ReflectiveOperationException, so an exception
            // thrown inside onHandleIntent fails the test here with its cause.
            throw new AssertionError(e);
        }
    }

    /** Runs the services until the condition holds (downloads run on their own thread). */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each pass, so one that already holds returns at once;
        // otherwise the services run and the loop sleeps 5 ms, failing after 10 s.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            run();
        }
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private View row(int position) {
        // Needs the row's view holder to be bound; for a row that is not laid out this gets null
        // and throws.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    /** What the row shows: its title, * when bold, and its description. */
    private String rowText(int position) {
        TextView title = (TextView) row(position).findViewById(R.id.row_title);
        // A null typeface counts as not bold; the playing Evening row, for example, reads
        // "Evening*: A longer tune in the app".
        return title.getText() + (title.getTypeface() != null && title.getTypeface().getStyle() == Typeface.BOLD ? "*" : "")
                + ": " + ((TextView) row(position).findViewById(R.id.row_description)).getText();
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            rows.add(rowText(i));
        }
        return rows;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        run();
    }

    private void tapRow(int position) {
        row(position).performClick();
        run();
    }

    /** The row's long-press menu, as the window builds it. */
    private ContextMenuBuilder contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        return menu;
    }

    private List<String> rowMenu(int position) {
        ContextMenuBuilder menu = contextMenu(position);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    private void rowItem(int position, String title) {
        ContextMenuBuilder menu = contextMenu(position);
        // indexOf gives -1 for a title the menu lacks, and getItem then throws, so asking for an
        // item that is not offered fails the test.
        activity.onContextItemSelected(menu.getItem(rowMenu(position).indexOf(title)));
        run();
    }

    private MenuItem menuItem(int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private void menu(int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        run();
    }

    private String playing() {
        AudioService service = audio.get();
        // Gives, for example, "Playing Morning", or just the state when no item is current.
        return service.getState() + (service.getCurrentItem() == null ? "" : " " + service.getCurrentItem().title);
    }

    private void assertToast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    private String shared() {
        // Each share has to be the next started activity and an ACTION_SEND; its text is returned.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void playsFromTheControlsAndTheRowsAndSeeks() {
        // Six rows from the playlist: two assets, a remote file, the live stream and two more
        // remote songs.
        assertEquals(asList("Morning: A short tune in the app", "Evening: A longer tune in the app",
                "Harbour: A tune to download", "Live: The live stream", "River: From the list of more songs",
                "Meadow: From the list of more songs"), rows());

        tap(R.id.play);
        assertEquals("Playing Morning", playing());
        assertEquals("Morning", text(R.id.track_title));
        // The play button is hidden while playing and shown again when paused.
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        tap(R.id.pause);
        assertEquals("Paused Morning", playing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        tap(R.id.play);
        assertEquals("Playing Morning", playing());
        tap(R.id.next);
        assertEquals("Playing Evening", playing());
        // The current row's title turns bold.
        assertEquals("Evening*: A longer tune in the app", rowText(1));
        tap(R.id.prev);
        assertEquals("Playing Morning", playing());
        tap(R.id.stop);
        assertEquals("Stopped Morning", playing());

        tapRow(2);
        assertEquals("Playing Harbour", playing());
        // While the remote Harbour row plays, its menu offers Pause and Stop; after pausing, the
        // same row offers Resume.
        assertEquals(asList("Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share", "Play and download", "Download", "Pause", "Stop"), rowMenu(2));
        rowItem(2, "Pause");
        assertEquals("Paused Harbour", playing());
        rowItem(2, "Resume");
        assertEquals("Playing Harbour", playing());
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(60000, bar.getMax());
        // A change from the user (fromUser true) to 30000 seeks the player there and shows 0:30.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        run();
        assertEquals(30000, audio.get().getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));
        // Stop from the row sets both the position and the time label back to zero.
        rowItem(2, "Stop");
        assertEquals(0, audio.get().getCurrentPosition());
        assertEquals("0:00", text(R.id.time_current));
        // Play from row 0's menu starts Morning again after the stop.
        rowItem(0, "Play");
        assertEquals("Playing Morning", playing());
    }

    @Test
    public void keepsShuffleAndRepeatFromTheControlsAndTheMenuAcrossARestart() {
        // The shuffle indicator turns shuffle on, and the repeat indicator steps from off to one
        // song to all songs, each step with its own toast.
        tap(R.id.indicator_shuffle);
        assertToast("Shuffle is on");
        tap(R.id.indicator_repeat);
        assertToast("Repeating the current song");
        tap(R.id.indicator_repeat);
        assertToast("Repeating all songs");
        tap(R.id.play);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());

        // Modes set through the menu have to survive the screen's restart.
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_single);
        restart();
        // The menu is rebuilt after the restart so that its checks come from the kept modes.
        activity.invalidateOptionsMenu();
        run();
        assertTrue(menuItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menuItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.get().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getRepeatMode());
    }

    @Test
    public void sharesFromARowAndTheMenuAndOpensTheStorePage() {
        rowItem(2, "Share");
        // A remote track's share text adds its URL; the asset shared below gives only its title.
        assertEquals("Listening to Harbour " + HARBOUR, shared());
        tapRow(0);
        menu(R.id.share);
        assertEquals("Listening to Morning", shared());
        menu(R.id.store);
        // The store page is the market URI for the app's own package.
        assertEquals("market://details?id=com.calvotro.marshmello.songs",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /** The shown track-info dialog: each field's text, "-" for a hidden one. */
    private String info() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The platform prepares a dialog on every showDialog; Robolectric only when it makes it.
        activity.onPrepareDialog(2, dialog);
        // Each field ends with |, in the order title, artist, album, year, stream status,
        // description; the positive button then closes the dialog so the next call sees a new one.
        StringBuilder text = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView view = (TextView) dialog.findViewById(id);
            text.append(view.getVisibility() == View.VISIBLE ? view.getText() : "-").append('|');
        }
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        run();
        return text.toString();
    }

    @Test
    public void showsTrackInfoOfAnAssetARemoteFileAndALiveStreamOrSaysItCannot() throws Exception {
        DataSource harbour = DataSource.toDataSource(HARBOUR);
        // Metadata is given only for the Harbour URL; the asset row shows just its title and
        // description.
        ShadowMediaMetadataRetriever.addMetadata(harbour, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Harbour Band");
        ShadowMediaMetadataRetriever.addMetadata(harbour, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sea");
        ShadowMediaMetadataRetriever.addMetadata(harbour, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

        rowItem(0, "Track info");
        assertEquals("Morning|-|-|-|-|A short tune in the app|", info());
        rowItem(2, "Track info");
        assertEquals("Harbour|Harbour Band|Sea|2020|-|A tune to download|", info());
        rowItem(3, "Track info");
        // The live row's title gains the stream's current song, and the status field lists the
        // server's listener figures and bitrate.
        assertEquals("Live\n\nPlaceholder Band - Live Tune|-|-|-|Stream is online\nListeners: 3 (9 unique)\n"
                + "Peak listeners: 12\nMax listeners: 100\nBitrate: 128 kbps|The live stream|", info());

        server.stop();
        // With the server down, the live row shows no status.
        rowItem(3, "Track info");
        assertEquals("Live|-|-|-|-|The live stream|", info());
        startServer();
        rowItem(3, "Track info"); // a status that could not be had is not asked again
        assertEquals("Live|-|-|-|-|The live stream|", info());

        ((AudioListAdapter) list().getAdapter()).getItem(1).uri = "gone.wav";
        // Row 1's uri was just set to one that does not exist, so the info cannot be read and only
        // a toast appears.
        rowItem(1, "Track info");
        assertToast("Unable to get the track info");
    }

    @Test
    public void setsARingtoneANotificationSoundAndAnAlarm() throws Exception {
        // With storage mounted and the write-settings op denied, setting a sound first offers to
        // send the user to system settings.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        rowItem(0, "Set as ringtone");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The dialog's positive button opens the write-settings screen for this package.
        run();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.calvotro.marshmello.songs", settings.intent.getDataString());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Even with RESULT_CANCELED the activity carries on, since the op is now allowed, and asks
        // for runtime permissions with request code 1.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // Granting them lets the ringtone be set.
        activity.onRequestPermissionsResult(1, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        run();
        assertToast("The sound is set");
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // With both grants in place, the notification and alarm sounds are set with no further
        // prompt.
        rowItem(1, "Set as notification sound");
        assertToast("The sound is set");
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        rowItem(2, "Set as alarm sound");
        assertToast("The sound is set");
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        server.stop();
        // Meadow is remote, so with the server down its sound cannot be fetched and setting it
        // fails.
        rowItem(5, "Set as alarm sound");
        assertToast("Unable to set the sound");
        startServer();
    }

    @Test
    public void downloadsCancelsAndDeletesFromTheRows() throws Exception {
        server.hold(); // the download cannot end before the row is read; it may have started
        rowItem(4, "Play and download");
        // A middle dot separates the download state from the description.
        assertTrue(rowText(4), rowText(4).matches("River: (Queued|Downloading) · From the list of more songs"));
        server.release();
        // Waits for the download to finish on the downloader's thread and for the track to start.
        await(() -> audio.get().isPlaying());
        assertEquals("Playing River", playing());
        // Not streaming, because River now plays from the downloaded file.
        assertFalse(audio.get().isStreaming());
        assertEquals("River*: Downloaded · From the list of more songs", rowText(4));

        server.hold();
        rowItem(2, "Download");
        assertTrue(rowText(2), rowText(2).matches("Harbour: (Queued|Downloading) · A tune to download"));
        // Once the row reads Downloading, its menu offers Cancel download.
        await(() -> rowText(2).equals("Harbour: Downloading · A tune to download"));
        rowItem(2, "Cancel download");
        // Cancelling returns the row to its plain text at once.
        assertEquals("Harbour: A tune to download", rowText(2));
        server.release();
        // After the release, waits until the downloader has stopped itself with the latest start
        // id; the cancelled Harbour still shows no download and offers Download again.
        await(() -> shadowOf(downloader.get()).getStopSelfId() == downloads);
        assertEquals("Harbour: A tune to download", rowText(2));
        assertTrue(rowMenu(2).contains("Download"));

        rowItem(5, "Download");
        await(() -> rowText(5).equals("Meadow: Downloaded · From the list of more songs"));
        // Delete download removes Meadow's file, and its row and menu go back to the
        // not-downloaded state.
        rowItem(5, "Delete download");
        await(() -> rowText(5).equals("Meadow: From the list of more songs"));
        assertTrue(rowMenu(5).contains("Download"));
        assertEquals("River*: Downloaded · From the list of more songs", rowText(4)); // while it plays

        // A downloaded file that went away is no longer offered for deletion once the screen is back.
        assertTrue(new File(AudioCacheService.getCache("audio_cache.dat").getCachedPath(RIVER)).delete());
        restart();
        // Menu items 5 and 6 of River's row are Play and download and Download again, as for a
        // track never downloaded.
        assertEquals(asList("Play and download", "Download"), rowMenu(4).subList(5, 7));
    }

    @Test
    public void refreshesAndKeepsThePlaylistAcrossARestart() {
        tapRow(2);
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(menuItem(R.id.refresh).isActionViewExpanded()); // until the manager answers
        // handled is cleared so that it lists only the requests made from here on.
        handled.clear();
        run();
        // The first request handled is an EXPAND action, and its answer collapses the refresh
        // view.
        assertTrue(handled.toString(), handled.get(0).endsWith("action.EXPAND"));
        assertFalse(menuItem(R.id.refresh).isActionViewExpanded());
        // The refresh still yields six rows.
        assertEquals(6, rows().size());
        assertEquals("Harbour*: A tune to download", rowText(2)); // the playing track stays current
        tap(R.id.next);
        // Next after Harbour is Live, so the refreshed list keeps its order.
        assertEquals("Playing Live", playing());

        server.stop();
        handled.clear();
        // With the server down and handled cleared, the restarted screen shows the kept playlist,
        // Meadow included, without asking for EXPAND.
        restart();
        assertEquals("Meadow: From the list of more songs", rowText(5));
        assertFalse(handled.toString(), handled.toString().contains("EXPAND"));
    }
}
