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
 * Loads, saves and expands a playlist.
 */
public class Audioplayer_1588146145_2f63f6a25f_PlaylistManager extends IntentService {

  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistFile playlistFile;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Written by setStatus and read by the broadcast code; the same value is also persisted to
   * SharedPreferences so other components can read it through readStatus without holding this
   * service.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audioplayer_1588146145_2f63f6a25f_PlaylistManager() {
    super("Audioplayer_1588146145_2f63f6a25f_PlaylistManager");
  }

  static Intent createLoadIntent(final Context context, final String filename) {
    final Intent intent = new Intent(
            "com.calvotro.marshmello.songs.Audioplayer_1588146145_2f63f6a25f.PlaylistManager.action.LOAD",
            null, context, Audioplayer_1588146145_2f63f6a25f_PlaylistManager.class);
    intent.putExtra("com.calvotro.marshmello.songs.PlaylistManager.extra.FILENAME", filename);
    // A zero max age disables the staleness check in loadPlaylist, so a playlist loaded through
    // this intent is never rejected as too old. Without this extra, onHandleIntent falls back to
    // one day.
    intent.putExtra("com.calvotro.marshmello.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Load a Playlist from a file saved in the Android application's directory on the device.
   * 
   * @param filename the base name of the file, not including the path or file extension
   * @param maxAgeMillisecs the maximum age, in milliseconds, of the file being loaded. If 0 is
   *        passed for this argument, no check is made as to the age, & the file is always loaded,
   *        regardless of its age. If a non-zero value is passed for this argument, then unless the
   *        file's age is between 0 and this value, it will not be loaded
   * @return the Playlist, or null if no Playlist could be loaded, or if the Playlist was too old
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist result = null;
    playlistFile = new Playlist.PlaylistFile();
    if (playlistFile != null) {
      try {
        // The clock is read before opening the file, so the age is measured against the moment the
        // load started, not after a slow read.
        long now = System.currentTimeMillis();
        playlistFile.open(this, filename);
        if (playlistFile.isCancelled()) {
          // Cancelled: nothing is loaded
        } else if (playlistFile.isFailed()) {
          // The file could not be read
          setStatus(PlaylistStatus.ERROR_LOADING);
        } else {
          boolean stale = false; // Whether there was a Playlist, but it is now stale
          // Example: a timestamp 90000000 ms in the past with a one-day limit (86400000) gives
          // stale = true. A negative age means the file's timestamp is in the future, and that is
          // treated as stale too.
          long age = now - playlistFile.timestamp;
          if (maxAgeMillisecs > 0) {
            if (age < 0 || age > maxAgeMillisecs) stale = true;
          }
          if (stale) {
            setStatus(PlaylistStatus.STALE);
          } else {
            result = playlistFile.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // The status is FRESH before AudioService is notified, so anything it checks through
            // readStatus already sees the load as finished.
            AudioService.onPlaylistLoaded(result);
          }
        }
      } catch (FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ex) {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  /**
   * Read the status of the Playlist Manager.
   * 
   * @param wrapper e.g. Activity's application context, used for accessing SharedPreferences
   * @return the PlaylistStatus of this PlaylistManager
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences pref = wrapper.getSharedPreferences(
            "com.calvotro.marshmello.songs.Audioplayer_1588146145_2f63f6a25f.PlaylistManager", Context.MODE_PRIVATE);
    if (pref != null) {
      if (pref.contains("STATUS")) {
        // valueOf throws if the stored text no longer names a PlaylistStatus constant, so renaming
        // or removing a constant can break reads of status values already saved.
        status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  /**
   * @return the prefix string to be used in Intent Actions & Broadcasts
   */
  public static String getActionPrefix() {
    return "com.calvotro.marshmello.songs.Audioplayer_1588146145_2f63f6a25f.PlaylistManager.";
  }

  /**
   * Sets the current Playlist.
   *
   * @param playlist the new current Playlist
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Save a Playlist to a file in the Android application's directory on the device.
   * 
   * @param playlist the Playlist to be saved
   * @param filename the base name of the file, not including the path or file extension
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      // A null filename is passed through and simply left out of the error broadcast.
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      playlistFile = new Playlist.PlaylistFile(playlist);
      if (playlistFile == null) {
        // Error
      } else {
        try {
          playlistFile.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);
        } catch (IOException ex) {
          ex.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * Set the current Status, and save it.
   * 
   * @param newStatus the new Status
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    // Every change is also committed to SharedPreferences synchronously, so a caller that reads
    // status right after a broadcast sees the new value.
    saveStatus("STATUS", newStatus);
  }

  /**
   * Notify the appropriate BroadcastListeners that the Playlist has been saved.
   * 
   * @param filename the base name of the file, not including the path or file extension
   */
  private void broadcastSaved(String filename) {
    Intent i = new Intent();
    i.setAction(
            "com.calvotro.marshmello.songs.Audioplayer_1588146145_2f63f6a25f.PlaylistManager.broadcast.PLAYLIST_SAVED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.calvotro.marshmello.songs.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(i);
  }

  /**
   * Save the status that a PlaylistManager is in, using the specified key in SharedPreferences.
   * 
   * @param key the key to use for saving the status in SharedPreferences; for example "STATUS"
   * @param status the status to save, e.g. LOADING or SAVED
   */
  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences pref = getSharedPreferences(
            "com.calvotro.marshmello.songs.Audioplayer_1588146145_2f63f6a25f.PlaylistManager", Context.MODE_PRIVATE);
    if (pref != null) {
      SharedPreferences.Editor edit = pref.edit();
      if (edit != null) {
        edit.putString(key, status.name());
        edit.commit();
      }
    }
  }

  /**
   * Notify the appropriate BroadcastListeners that an error occurred.
   * 
   * @param filename the base name of the file, not including the path or file extension
   * @param playlistId the Id of the Playlist, if this error occurred while expanding a Playlist
   */
  private void broadcastError(String filename, String playlistId) {
    Intent i = new Intent();
    i.setAction(
            "com.calvotro.marshmello.songs.Audioplayer_1588146145_2f63f6a25f.PlaylistManager.broadcast.ERROR");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    // The broadcast carries whatever status was set last, so callers must call setStatus before
    // broadcastError.
    i.putExtra("com.calvotro.marshmello.songs.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      i.putExtra("com.calvotro.marshmello.songs.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      i.putExtra("com.calvotro.marshmello.songs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(i);
  }

  /**
   * @return the current Playlist
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Find out whether the Playlist is still expanding in the background.
   * 
   * @param wrapper Activity's context, used for accessing SharedPreferences
   * @return true, if the Playlist is expanding still
   */
  static boolean isExpanding(ContextWrapper wrapper) {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * Find out whether work is being done on the Playlist: loading or expanding.
   * 
   * @param wrapper Activity's context, used for accessing SharedPreferences
   * @return true, if the Playlist is being loaded or expanded
   */
  static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus status = readStatus(wrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Find out whether work is being done on the Playlist: saving or expanding.
   * 
   * @param wrapper Activity's context, used for accessing SharedPreferences
   * @return true, if the Playlist is being saved or expanded
   */
  static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus status = readStatus(wrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save in progress is left to finish even when the service is destroyed; only reads or
    // writes in other states are marked CANCELLED.
    if (status != PlaylistStatus.SAVING) {
      // The service is being destroyed
      if (playlistFile != null) {
        if (playlistFile.isPending() || playlistFile.isRunning()) {
          playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
      }
    }
    if (expander != null) {
      if (expander.isPending() || expander.isRunning()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if ("com.calvotro.marshmello.songs.Audioplayer_1588146145_2f63f6a25f.PlaylistManager.action.LOAD".equals(action)) {
        // Load a Playlist
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra("com.calvotro.marshmello.songs.PlaylistManager.extra.FILENAME");
        final long maxAgeMillisecs = intent.getLongExtra(
                "com.calvotro.marshmello.songs.PlaylistManager.extra.MAX_AGE_MILLISECS",
                DateUtils.DAY_IN_MILLIS);
        // An empty or missing filename fails at once, without touching the file store.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          // Load the specified file
          final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
          // Set from onStartCommand, which runs on the main thread while this method runs on the
          // worker thread, hence the volatile field.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            // Both the playlist file and the expander are checked, because a CANCEL can reach either
            // one even when the cancelled flag was read too early to catch it.
            if ((playlistFile == null || !playlistFile.isCancelled()) &&
                    (expander == null || !expander.isCancelled())) {
              if (loadedPlaylist == null) {
                Intent i = new Intent();
                i.setAction(
                        "com.calvotro.marshmello.songs.Audioplayer_1588146145_2f63f6a25f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.calvotro.marshmello.songs.PlaylistManager.extra.STATUS", status.name());
                i.putExtra("com.calvotro.marshmello.songs.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(i);
              } else {
                Intent i = new Intent();
                i.setAction(
                        "com.calvotro.marshmello.songs.Audioplayer_1588146145_2f63f6a25f.PlaylistManager.broadcast.PLAYLIST_LOADED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // Receivers read the playlist through getCurrentPlaylist, so the static field must
                // be assigned before sendBroadcast or they would see the old playlist.
                Audioplayer_1588146145_2f63f6a25f_PlaylistManager.currentPlaylist = loadedPlaylist; // Set this BEFORE broadcasting

                i.putExtra("com.calvotro.marshmello.songs.PlaylistManager.extra.FILENAME", filename);
                i.putExtra("com.calvotro.marshmello.songs.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                broadcastManager.sendBroadcast(i);
              }
            } else {
              setStatus(PlaylistStatus.CANCELLED_LOADING);
              broadcastError(filename, null);
            }
          }
        }
      } else if ("com.calvotro.marshmello.songs.Audioplayer_1588146145_2f63f6a25f.PlaylistManager.action.EXPAND".equals(action)) {
        // Expand the currently loaded Playlist
        setStatus(PlaylistStatus.EXPANDING);
        boolean saveAfterExpanding = false;
        // A local snapshot is taken so a concurrent setCurrentPlaylist cannot swap the playlist
        // partway through the expansion.
        final Playlist sourcePlaylist = currentPlaylist;
        String filename = null;
        Playlist expandedPlaylist = null;
        final String currentPlaylistId = sourcePlaylist == null ? null : sourcePlaylist.id;
        if (sourcePlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          // A resource id of 0 is the default when the extra is missing, and getStringArray would
          // then throw; callers must supply all four ids.
          final int filesResId = intent.getIntExtra("com.calvotro.marshmello.songs.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResId = intent.getIntExtra("com.calvotro.marshmello.songs.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsResId = intent.getIntExtra("com.calvotro.marshmello.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesResId = intent.getIntExtra("com.calvotro.marshmello.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          filename = intent.getStringExtra("com.calvotro.marshmello.songs.PlaylistManager.extra.FILENAME");
          // Saving is skipped for an empty filename, but a null filename still passes this test
          // and is then rejected inside savePlaylist.
          saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                  "com.calvotro.marshmello.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
          } else {
            Resources resources;
            if (sourcePlaylist == null || (resources = getResources()) == null) {
              // Error
            } else {
              expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
              if (expander != null) {
                // Do the work
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                expander.title = sourcePlaylist.title;
                expander.subtitle = sourcePlaylist.subtitle;
                expander.description = sourcePlaylist.description;
                expander.artwork = sourcePlaylist.artwork;
                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // The expander's own cancel flag is checked first, because expand or build may return a
          // partial playlist after a cancel.
          if (expander != null && expander.isCancelled()) { // In this case, we've been interrupted. The work is not complete.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
              Intent i = new Intent();
              i.setAction(
                      "com.calvotro.marshmello.songs.Audioplayer_1588146145_2f63f6a25f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              i.addCategory(Intent.CATEGORY_DEFAULT);
              // Same ordering rule as in LOAD: the expanded playlist replaces the current one
              // before receivers are told.
              Audioplayer_1588146145_2f63f6a25f_PlaylistManager.currentPlaylist = expandedPlaylist; // Set this BEFORE broadcasting

              i.putExtra("com.calvotro.marshmello.songs.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              broadcastManager.sendBroadcast(i);
            }
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, currentPlaylistId);
          }
        }
      } else if ("com.calvotro.marshmello.songs.Audioplayer_1588146145_2f63f6a25f.PlaylistManager.action.SAVE".equals(action)) {
        // Save the current Playlist
        setStatus(PlaylistStatus.SAVING);
        // If no playlist has been loaded yet, savePlaylist reports ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.calvotro.marshmello.songs.PlaylistManager.extra.FILENAME"));
      } else if ("com.calvotro.marshmello.songs.Audioplayer_1588146145_2f63f6a25f.PlaylistManager.action.CANCEL".equals(action)) {
        // Handled in onStartCommand(...)
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.calvotro.marshmello.songs.Audioplayer_1588146145_2f63f6a25f.PlaylistManager.action.CANCEL".equals(action)) {
        // CANCEL is handled here, not in onHandleIntent, because IntentService queues intents one
        // at a time; handling it in onHandleIntent would delay it until the current load or expand
        // had finished.
        cancelled = true;
        if (playlistFile != null) {
          playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // The intent is still passed to super afterwards, so it is queued and later reaches
        // onHandleIntent, where it is ignored.
        stopSelf();
      }
    }
    // The default IntentService return value is kept so ordinary intents are still queued to the
    // worker thread.
    return super.onStartCommand(intent, flags, startId);
  }
}
