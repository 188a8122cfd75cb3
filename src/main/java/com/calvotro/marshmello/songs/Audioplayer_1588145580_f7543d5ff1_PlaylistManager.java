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
 * Background service that loads, expands and saves playlists and reports the outcome
 * through local broadcasts.
 */
public class Audioplayer_1588145580_f7543d5ff1_PlaylistManager extends IntentService {
    /**
     * The action strings are matched exactly in onHandleIntent and onStartCommand, so renaming one
     * breaks callers that build intents by hand.
     */
    public static final String ACTION_LOAD = "com.calvotro.marshmello.songs.Audioplayer_1588145580_f7543d5ff1.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.calvotro.marshmello.songs.Audioplayer_1588145580_f7543d5ff1.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.calvotro.marshmello.songs.Audioplayer_1588145580_f7543d5ff1.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.calvotro.marshmello.songs.Audioplayer_1588145580_f7543d5ff1.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_ERROR = "com.calvotro.marshmello.songs.Audioplayer_1588145580_f7543d5ff1.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.calvotro.marshmello.songs.Audioplayer_1588145580_f7543d5ff1.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.calvotro.marshmello.songs.Audioplayer_1588145580_f7543d5ff1.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.calvotro.marshmello.songs.Audioplayer_1588145580_f7543d5ff1.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.calvotro.marshmello.songs.Audioplayer_1588145580_f7543d5ff1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Status is kept in shared preferences under this name so that other components can read it
     * through getStatus without binding to the service.
     */
    private static final String PREFS_NAME = "com.calvotro.marshmello.songs.Audioplayer_1588145580_f7543d5ff1.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * The extra keys use a shorter prefix than the actions, so both sides must use these constants
     * rather than building the strings themselves.
     */
    public static final String EXTRA_FILENAME = "com.calvotro.marshmello.songs.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.calvotro.marshmello.songs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_TITLES_RES_ID = "com.calvotro.marshmello.songs.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.calvotro.marshmello.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILES_RES_ID = "com.calvotro.marshmello.songs.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.calvotro.marshmello.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.calvotro.marshmello.songs.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.calvotro.marshmello.songs.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.calvotro.marshmello.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand sets these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static so the playlist outlives each service instance; expand and save read it instead of
     * taking the playlist from the intent.
     */
    private static Playlist currentPlaylist;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1588145580_f7543d5ff1_PlaylistManager() {
        super("Audioplayer_1588145580_f7543d5ff1_PlaylistManager");
    }

    /**
     * Creates the intent that loads an existing playlist, without any age limit.
     *
     * @param context the caller context
     * @param filename the filename to load the playlist from
     * @return the Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588145580_f7543d5ff1_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An age of 0 turns the age check off, so an old file still loads; an intent without this
        // extra gets a default of one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from file.
     *
     * @param filename  the filename to load the playlist from
     * @param maxAge the maximum age the playlist may have, no limit if not positive
     *
     * @return the playlist loaded, null in case of error or if it is too old
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before loading, so a slow load does not make the file look
                // older than it is.
                long now = System.currentTimeMillis();
                playlistFile.open(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {

                    long age = now - playlistFile.timestamp;
                    // A negative age means the file's timestamp is in the future, and it is
                    // treated as stale like one past maxAge; a stale or failed load returns null
                    // without throwing.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told about the result before the broadcast goes
                        // out, so receivers can rely on it already knowing the playlist.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex) {
                // A missing file gets its own status, kept apart from read errors, so receivers
                // can tell the two cases apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * @param context the context
     * @return the status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREFS_STATUS)) {
                // valueOf throws if the stored name matches no constant, for example after a
                // constant is renamed.
                result = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    public static String getPrefix() {
        return PREFS_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * @param playlist the playlist to be saved
     * @param filename the filename whereto saving the playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before the save starts so that onDestroy lets a running save finish
            // rather than cancelling it.
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Null or empty input and a failed save both end here; a successful save returns early and
        // never reaches this.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * @param status the new status
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The status is written both to the field and to preferences, so the static readers see
        // the same value as this instance.
        saveStatus(PREFS_STATUS, status);
    }

    /**
     * Broadcasts a successful event for a playlist saving request.
     *
     * @param filename the file where the playlist has been saved
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @param key the key to save the status for
     * @param status the status to save
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor edit = settings.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the broadcast that follows it is sent.
                edit.commit();
            }
        }
    }

    /**
     * Broadcasts an error event
     *
     * @param filename the filename
     * @param playlistId the id of the playlist
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This sends the status set just before the call, so callers must call setStatus first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @return the currentPlaylist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Determines whether the PlaylistManager is currently expanding playlists
     *
     * @param context the context to retrieve the preferences from
     * @return true if the PlaylistManager is currently expanding playlists, false otherwise
     */
    static boolean isExpanding(ContextWrapper context) {
        // These read the stored status, which stays at its last value if the process dies in the
        // middle of a step.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether the PlaylistManager is currently loading playlists
     *
     * @param context the context to retrieve the preferences from
     * @return true if the PlaylistManager is currently loading or expanding playlists, false otherwise
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether the PlaylistManager is currently saving playlists
     *
     * @param context the context to retrieve the preferences from
     * @return true if the PlaylistManager is currently saving or expanding playlists, false otherwise
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the playlist file is left alone so the file is not cut off halfway; an
        // expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isRunning() || playlistFile.isPending()) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
            }
        } // else saving is allowed to complete
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, playlists older than one day count as stale.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancellation request is reported as CANCELLED_LOADING even when the load
                    // itself succeeded.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        broadcastNewPlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy is taken because broadcasts can replace the static field while
                // expansion is running.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;

                    // A missing resource id defaults to 0, and getStringArray then throws
                    // Resources.NotFoundException, which this method does not catch.
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // An empty filename turns off the save after expanding; a null filename still
                    // allows it, but savePlaylist then rejects it as an error.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist result = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    }
                    else if (sourcePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {

                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.title = sourcePlaylist.title;
                                expander.subtitle = sourcePlaylist.subtitle;
                                expander.description = sourcePlaylist.description;
                                expander.artwork = sourcePlaylist.artwork;
                                result = expander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // The expander is a field, so one left over from an earlier intent can also
                    // trigger this branch.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service, receivers and currentPlaylist all get the expanded
                        // result.
                        AudioService.onPlaylistExpanded(result);

                        broadcastPlaylistExpanded(result);

                        if (saveAfterExpanding) {
                            savePlaylist(result, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Broadcasts the loaded playlist, or that no playlist could be loaded.
     *
     * @param result   the new playlist, null if none was loaded
     * @param filename the path and the filename of the new playlist
     */
    private void broadcastNewPlaylist(Playlist result, String filename) {
        if (result != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is replaced before the broadcast is sent, so receivers reading
            // getCurrentPlaylist see the new one.
            currentPlaylist = result;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, result.id);

            broadcastManager.sendBroadcast(intent);
        }
        else {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * @param result the new (expanded) playlist
     */
    private void broadcastPlaylistExpanded(Playlist result) {
        if (result != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = result;
            intent.putExtra(EXTRA_PLAYLIST_ID, result.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Cancelling is done here on the main thread because onHandleIntent runs intents
                // one after another, so a cancel queued there would only run after the work it
                // should stop.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent is still handed to the queue, where onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
