/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, one request at a
 * time. It reports progress two ways: a status kept in memory and written to shared preferences,
 * and local broadcasts that carry that status. A load reads a Playlist.PlaylistFile, rejects it if
 * it is too old, stores the result in the static currentPlaylist and tells AudioService. An expand
 * builds a larger playlist from four string-array resources with a PlaylistExpander, publishes it
 * the same way and can save it afterwards. Cancel requests arrive on the main thread and mark the
 * in-flight file or expander, which is why those fields are volatile.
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

public class Audioplayer_1588056434_4bb668d585_PlaylistManager extends IntentService {
    /**
     * Namespace for the action and broadcast names and the preferences file; getPrefix hands it to
     * callers. The extra keys below use a different literal prefix.
     */
    private static final String PREFIX = "com.calvotro.marshmello.songs.Audioplayer_1588056434_4bb668d585.PlaylistManager.";

    /**
     * Shared by every instance of this service and by callers in the same process. Load and expand
     * replace it, expand and save read it, and setCurrentPlaylist lets callers set it directly.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the value saved under PREFS_STATUS. It is volatile because onDestroy reads it on the
     * main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request and never cleared. Every later load or expand handled by this
     * same instance is therefore reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Created in onCreate, so every broadcast helper depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcaster;

    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";

    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * These keys are read from incoming request intents and also written into outgoing broadcasts,
     * so receivers use the same names.
     */
    private static final String EXTRA_FILENAME = "com.calvotro.marshmello.songs.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.calvotro.marshmello.songs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.calvotro.marshmello.songs.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.calvotro.marshmello.songs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.calvotro.marshmello.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.calvotro.marshmello.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.calvotro.marshmello.songs.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.calvotro.marshmello.songs.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.calvotro.marshmello.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * One day. It applies only when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE = DateUtils.DAY_IN_MILLIS;

    /**
     * Status is kept here, outside the service, so the static is... helpers can read it from any
     * component even after this service has stopped.
     */
    private static final String PREFS_NAME = "com.calvotro.marshmello.songs.Audioplayer_1588056434_4bb668d585.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    public Audioplayer_1588056434_4bb668d585_PlaylistManager() {
        super("Audioplayer_1588056434_4bb668d585_PlaylistManager");
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file from this intent is
     * loaded whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588056434_4bb668d585_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so the answer is the last status any instance wrote, not whether
     * a service is alive.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Stored values come from setStatus, which
     * always writes an enum constant's name(), so valueOf finds a match.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if ((prefs != null) && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set here, before any intent reaches onHandleIntent, because every broadcast goes
        // through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Copying the volatile field to a local makes the null check and the state change act on
        // the same object, even if the worker thread replaces the field in between.
        Playlist.PlaylistFile playlistFile = this.playlistFile;

        // A save in progress is left to finish. A pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            // Do not cancel during saving,
            // just let it finish.

            if ((playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }

        Playlist.PlaylistExpander expander = this.expander;

        // Unlike the file, a pending or running expander is cancelled whatever the status.
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                Playlist.PlaylistFile playlistFile = this.playlistFile;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }

                Playlist.PlaylistExpander expander = this.expander;
                if (expander != null) {
                    expander.cancel();
                }

                // Asks the system to stop the service, which leads to onDestroy and its own
                // cancellation pass.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // DEFAULT_MAX_AGE applies only when the extra is absent. createLoadIntent always
                // supplies 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
                Playlist loadedPlaylist = null;

                // Both null and empty names fail before any file access, with ERROR_LOADING and no
                // playlist id in the broadcast.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    loadedPlaylist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked after reading, so it wins over a successful load.
                    // loadPlaylist may already have set FRESH and notified AudioService, and the
                    // status is then overwritten with CANCELLED_LOADING. A cancelled expander left
                    // from an earlier expand in this instance also counts.
                    if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcast = new Intent();

                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Updated before sending so a receiver that calls getCurrentPlaylist
                            // finds the new playlist.
                            currentPlaylist = loadedPlaylist;

                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                            broadcaster.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        // Not cancelled, but nothing was loaded.
                        // The status tells why (not found, stale or failed).

                        Intent broadcast = new Intent();

                        // The status set inside loadPlaylist travels with the broadcast:
                        // NOT_FOUND, STALE or ERROR_LOADING.
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);

                        broadcaster.sendBroadcast(broadcast);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Snapshot of the shared playlist, so a concurrent setCurrentPlaylist does not
                // change which playlist is expanded.
                Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    String playlistId = playlist.id;
                    // A missing resource id extra defaults to 0.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving requires a non-empty filename and the flag. A null filename passes
                    // the first test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Stored in the field rather than a local so a cancel request on the
                            // main thread can reach it while it builds.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);

                                // The new playlist keeps the source playlist's id, name, title,
                                // subtitle, description and artwork. Only the tracks come from the
                                // four arrays.
                                expander.title = playlist.title;
                                expander.subtitle = playlist.subtitle;
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;

                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that lands while tracks are being added wins over a built result.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        // Order here: status EXPANDED, AudioService told, currentPlaylist
                        // replaced, broadcast sent, then the optional save.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();

                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expandedPlaylist;

                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcaster.sendBroadcast(broadcast);
                        }

                        // The save moves the status on to SAVING and then SAVED or ERROR_SAVING,
                        // so the final stored status reflects the save, not the expansion.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        // Not expanded. Some error happened.

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // Null playlist. Some error happened.

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever currentPlaylist holds when this intent is handled, not when it
                // was queued.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Null playlist, null filename and empty filename all end in ERROR_SAVING without touching
     * storage.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename))  {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);

            // Assigned to the field so onDestroy and cancel requests can see it. onDestroy skips
            // it while status is SAVING, but a cancel request still marks it CANCELLED.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                boolean saved = false;

                try {
                    // If save throws an IOException, saved stays false and the block below reports
                    // ERROR_SAVING.
                    playlistFile.save(this, filename);

                    saved = true;

                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);

                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (!saved) {
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * The broadcast carries the current status name, so every caller sets the status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * commit writes synchronously. Once setStatus returns, readStatus on another thread sees the
     * new value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        saveStatus(PREFS_STATUS, status);
    }

    /**
     * Returns null whenever nothing usable was read; the status it leaves says why. playlistFile
     * is replaced before opening so cancel requests reach this load.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist loadedPlaylist = null;

        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            boolean shouldProceed = true;

            try {
                // Taken before open, so the time spent opening the file does not add to the
                // measured age.
                long now = System.currentTimeMillis();

                playlistFile.open(this, filename);

                // Only a failed open sets a status here. A cancelled open leaves LOADING, and the
                // caller then reports CANCELLED_LOADING through playlistFile.isCancelled().
                if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                    shouldProceed = false;
                    if (playlistFile.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    long age = now - playlistFile.timestamp;

                    // With maxAge 86,400,000, a file 90,000,000 ms old is stale, and so is one
                    // whose timestamp lies in the future (age < 0). A maxAge of 0 or less accepts
                    // any age.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        // Stale

                        setStatus(PlaylistStatus.STALE);

                        shouldProceed = false;
                    }
                }

                if (shouldProceed) {
                    // FRESH is set and AudioService told before the caller checks for
                    // cancellation.
                    loadedPlaylist = playlistFile.readPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }
}
