/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, choosing the
 * work from each intent's action and reporting every outcome as a local broadcast. onHandleIntent
 * dispatches the actions, loadPlaylist and savePlaylist do the file work, and each step goes
 * through setStatus, which keeps a PlaylistStatus both in a field and in private SharedPreferences
 * so static helpers such as readStatus can check progress without binding. The loaded or expanded
 * playlist is kept in a static field shared across instances. A cancel intent is acted on in
 * onStartCommand, on arrival, so it can flag work the worker thread is still running.
 */
package com.calvotro.marshmello.songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1588055830_2155da6eb7_PlaylistManager extends IntentService {
    private static final String PACKAGE_NAME = "com.calvotro.marshmello.songs";
    private static final String APP_NAME = "Audioplayer_1588055830_2155da6eb7";
    /**
     * Shared by the action and broadcast names, which differ from the extras prefix below.
     */
    private static final String ACTION_PREFIX = PACKAGE_NAME + "." + APP_NAME
        + ".";

    /**
     * Every action and broadcast name of this class starts with this string, so a receiver can
     * match all of them by prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + "PlaylistManager.";
    }

    /**
     * The LOAD action is the one these intent builders in this class set up; the other actions are
     * matched by name in onHandleIntent and onStartCommand.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "PlaylistManager.action.CANCEL";

    /**
     * Broadcast results carry the filename, playlist id and status-name extras, depending on the
     * outcome.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "PlaylistManager.broadcast.";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // Extras use the package name without the app name.
    private static final String EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Values greater than 0 set the age limit; 0 or less accepts any age, and a missing extra
     * means one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * The status is stored under this key as the enum constant's name, so renaming a
     * PlaylistStatus constant makes earlier stored values unreadable by readStatus.
     */
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Creates an intent that loads a playlist file with no age limit.
     *
     * @param context
     *            the context the intent is created for
     * @param filename
     *            the playlist file to load
     * @return the load intent
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // An explicit intent aimed at this service class, so it is delivered to onHandleIntent
        // with the LOAD action.
        final Intent intent = //
            new Intent(ACTION_LOAD, null, context, Audioplayer_1588055830_2155da6eb7_PlaylistManager.class);

        intent.putExtra(Audioplayer_1588055830_2155da6eb7_PlaylistManager.EXTRA_FILENAME, filename);
        // Passing 0 makes the maxAgeMillis > 0 test in loadPlaylist fail, so a file of any age
        // loads; leaving the extra out would apply the one-day default.
        intent.putExtra(Audioplayer_1588055830_2155da6eb7_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Current playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Null until a load or expand succeeds or setCurrentPlaylist is called; the static field
     * outlives the service instance that set it.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Playlist expander task.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Playlist file being loaded or saved.
     */
    private volatile Playlist.PlaylistFile playlistFile;

    /**
     * In-memory copy of the stored status, read by broadcastError, by the NOT_LOADED broadcast and
     * by onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** To send local broadcast events. */
    private LocalBroadcastManager broadcaster;

    /** The background processing has been cancelled. */
    private volatile boolean cancelled;

    /**
     * Loads a playlist from the file specified. When maxAgeMillis is positive,
     * a file older than that is skipped.
     *
     * @return the playlist, or null if none was loaded.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // Stays null unless the file opens without being cancelled or failing and passes the age
        // test; the status set on each path tells the caller why.
        Playlist playlist = null;

        // Kept in a field so onStartCommand and onDestroy can mark it CANCELLED while open or
        // readPlaylist is running.
        this.playlistFile = new Playlist.PlaylistFile();

        if (this.playlistFile != null) {
            try {
                // Taken before opening, so the time spent opening is not counted in the file's
                // age.
                final long now = System.currentTimeMillis();

                this.playlistFile.open(this, filename);

                // A cancelled or failed open returns null; the caller's cancel check reports a
                // cancel, and a failed open is an error in loading.
                if (this.playlistFile != null
                    && (this.playlistFile.isCancelled() || this.playlistFile.isFailed())) {
                    // Nothing is loaded in this state.
                    if (this.playlistFile.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // For example, with maxAgeMillis 86,400,000 (one day) and a timestamp
                    // 90,000,000 ms before now, age exceeds the limit and the file is STALE.
                    final long age = now - this.playlistFile.timestamp;

                    // A negative age means a timestamp later than now; with a limit set, that
                    // counts as stale too.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // File was too old, skip it.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Full load
                        playlist = this.playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Playback is told before onHandleIntent stores the playlist in
                        // currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (final FileNotFoundException e) {
                // The handler reports this status in a PLAYLIST_NOT_LOADED broadcast, not as an
                // error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                // Read errors other than a missing file end as ERROR_LOADING with a null result.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Get status from preferences. Can do this without being bound to the
     * service.
     *
     * @param context
     *            The starting context.
     * @return the status.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // UNKNOWN is returned when nothing has been stored yet; the preferences file name must
        // match the one in putStatus.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences statusStore = context.getSharedPreferences(
            PACKAGE_NAME + "." + APP_NAME + "." + "PlaylistManager", Context.MODE_PRIVATE);
        final boolean hasStatus = statusStore != null && statusStore.contains(PREFS_STATUS);

        if (hasStatus) {
            // valueOf throws IllegalArgumentException if the stored string is not a constant name.
            status = PlaylistStatus.valueOf(statusStore.getString(PREFS_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * @param newPlaylist
     * @see #currentPlaylist
     */
    static void setCurrentPlaylist(final Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * @param context
     *            current context
     * @return true if the stored status is expanding
     */
    static boolean isExpanding(final ContextWrapper context) {
        // Reads the preferences on every call, so it reflects a status written by the worker
        // thread.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Loading and expanding will both show up as loading.
     *
     * @param context
     *            current context
     * @return true if the stored status is loading or expanding
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Saving and expanding will both show up as saving.
     *
     * @param context
     *            current context
     * @return true if the stored status is saving or expanding
     */
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audioplayer_1588055830_2155da6eb7_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1588055830_2155da6eb7_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast helper depends on it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A file being saved is left to finish; a pending or running load is marked cancelled.
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null
            && (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
            this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }

        if (this.playlistExpander != null
            && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // The status is set to LOADING first, so readers of the stored status see it before
            // the file is opened.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra gives a one-day limit, unlike createLoadIntent, which
                // passes 0.
                final long maxAgeMillis =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty name is an error; for null, the error broadcast carries no
                // filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

                    // Checked after loading, so a cancel reports CANCELLED_LOADING even if a
                    // playlist was read and playback already told; the expander check also catches
                    // one cancelled earlier in this instance.
                    if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled())
                        || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist == null) {
                            // The status extra tells receivers which case applied, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            final Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            this.broadcaster.sendBroadcast(broadcastIntent);
                        } else {
                            if (loadedPlaylist != null) {
                                final Intent broadcastIntent = new Intent();

                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before sending, so a receiver calling getCurrentPlaylist
                                // sees the new playlist.
                                currentPlaylist = loadedPlaylist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                this.broadcaster.sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so a later change to the shared field does not affect this
                // expansion.
                final Playlist sourcePlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                final String playlistId = sourcePlaylist != null ? sourcePlaylist.id : null;

                // Expanding needs a loaded playlist; without one the error broadcast carries
                // neither filename nor id.
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Each resource id is 0 when its extra is absent, so callers must supply all
                    // four array ids.
                    final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, //
                            0);

                    final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, //
                            0);

                    final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, //
                            0);

                    final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, //
                            0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The follow-up save needs the flag and a non-empty filename; a null filename
                    // passes this test and then fails in savePlaylist as ERROR_SAVING.
                    final boolean saveAfterExpanding =
                        !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point stops the expansion before any
                    // expander is built.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else if (sourcePlaylist != null) {
                        final Resources resources = this.getResources();

                        if (resources != null) {
                            // Kept in a field so onStartCommand or onDestroy can cancel it during
                            // addTracks and build.
                            this.playlistExpander =
                                new Playlist.PlaylistExpander(sourcePlaylist.id,
                                        sourcePlaylist.name);

                            if (this.playlistExpander != null) {
                                final String[] files =
                                    resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);

                                // Id and name go through the constructor; the remaining display
                                // fields are copied from the source playlist.
                                this.playlistExpander.title = sourcePlaylist.title;
                                this.playlistExpander.description = sourcePlaylist.description;
                                this.playlistExpander.artwork = sourcePlaylist.artwork;
                                this.playlistExpander.subtitle = sourcePlaylist.subtitle;

                                expandedPlaylist = this.playlistExpander
                                    .addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled expander wins over its result: a built playlist is discarded and
                    // the id from the source playlist is reported.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        } else {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Playback is told of the expanded playlist, before the shared
                            // playlist is replaced by it.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {
                                final Intent broadcastIntent = new Intent();

                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast so receivers see the expanded
                                // playlist.
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                this.broadcaster.sendBroadcast(broadcastIntent);
                            }

                            // Runs on the same worker thread, so the stored status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING, and the saved
                            // broadcast follows the expanded one.
                            if (saveAfterExpanding) {
                                // Follow up with save.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A save writes the shared current playlist; a null playlist ends as ERROR_SAVING.
                final Playlist playlist = Audioplayer_1588055830_2155da6eb7_PlaylistManager.currentPlaylist;

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, which lets a cancel
        // reach work that onHandleIntent is running.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // Never reset in this instance, so any load or expand still queued here also
                // reports cancelled.
                this.cancelled = true;

                if (this.playlistFile != null) {
                    // The file is marked CANCELLED whether it is loading or saving.
                    this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }

                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }

                this.stopSelf();
            }
        }

        // The superclass queues every intent, the cancel included; onHandleIntent does nothing
        // with the cancel action.
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(final PlaylistStatus newStatus) {
        // The field serves broadcasts and onDestroy; the stored copy serves other components
        // through readStatus.
        this.status = newStatus;
        putStatus(PREFS_STATUS, newStatus);
    }

    /**
     * Stores enum as string.
     *
     * @param key
     *            Preferences key name
     * @param value
     *            Preferences value
     */
    private void putStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences statusStore = this.getSharedPreferences(
            PACKAGE_NAME + "." + APP_NAME + "." + "PlaylistManager", Context.MODE_PRIVATE);

        if (statusStore != null) {
            final SharedPreferences.Editor editor = statusStore.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the stored value is updated by the time
                // setStatus returns.
                editor.commit();
            }
        }
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // Invalid input is reported at once without touching a file; the filename extra is added
        // only if it is non-null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the field while status is SAVING, so onDestroy leaves this file alone.
            this.playlistFile = new Playlist.PlaylistFile(playlist);

            if (this.playlistFile != null) {

                try {
                    this.playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    // Returning here skips the error path; an IOException falls through to
                    // ERROR_SAVING.
                    return;
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastSaved(final String filename) {
        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes the status from the field, so setStatus must come first, as each caller does.
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcaster.sendBroadcast(broadcastIntent);
    }
}
