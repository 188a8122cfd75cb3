/*
 * Shows one playlist of audio tracks with a control bar, and keeps the list and controls in step
 * with a bound playback service and a bound download cache service. The playlist is built directly
 * from four resource arrays, or, when those need expanding, a playlist manager service loads,
 * expands and saves it as a JSON file, hands it over through a static holder and reports back by
 * local broadcast. Four local receivers are registered in onStart and removed in onStop; they
 * carry playback state, cache changes, ringtone results and playlist manager results into the UI.
 * Row context menus send ringtone, notification and alarm requests through a write-settings step
 * and then a storage-permission step, and pendingPermissionCode and pendingTrackIndex carry the
 * request across dialogs and system callbacks. A background task matches each row's cache status
 * against the files on disk and the service's current track, and two managed dialogs fetch and
 * show track details.
 */
package com.calvotro.marshmello.songs;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener of the control-bar buttons and as both the item-click and the
 * context-menu listener of the list adapter, which is why refreshPlaylistView passes this to the
 * adapter more than once.
 */
public class Audioplayer_1588146145_2f63f6a25f extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {
    private static boolean firstLaunch = true;

    /**
     * One instance is shared by every instance of this screen; isParentReachable delegates to it
     * with this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set from the toolbar swatch's background color in onToolbarSwatchReady and painted onto the
     * music controls bar; a swatch background of -1 leaves it unchanged.
     */
    private int accentColor;

    /**
     * Holds the last text passed to setTrackTitle, even when the title view cannot be found, and
     * is saved under "StatusText" so a recreated screen shows the same title. Comparing it with
     * the no_track string decides whether later service text may replace it.
     */
    private String statusText;

    /**
     * Taken from the binder in onServiceConnected; it stays null until the first connection and is
     * cleared again in onDestroy, so each use below checks it first.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Becomes true when the cache service connects and false on disconnect or in onStop; onStart
     * binds the cache service only while it is false.
     */
    private boolean cacheBound;

    /**
     * While this is null, the cache actions in onContextItemSelected start the cache service with
     * a DOWNLOAD or DELETE intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * The latest run started by syncCache; onStop cancels it and drops the reference.
     */
    private CacheSyncTask syncTask;

    /**
     * Inflated when dialog 2 is first created and filled by onPrepareDialog; it stays null until
     * then, and onSaveInstanceState reads its scroll view only when it exists.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the info dialog. onSaveInstanceState captures it and a posted
     * scrollTo applies it again after the layout pass; showTrackInfo resets it to 0 for each newly
     * fetched track.
     */
    int trackInfoScrollY;

    /**
     * The six trackInfo strings are what the info dialog shows, and each is saved under its own
     * bundle key so the dialog fills again after rotation. An empty or null value hides that
     * section's heading, divider and text together.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * The track whose details are being fetched. onPrepareDialog reads it for dialog 3, and it is
     * parcelled into the saved state, so a recreated screen treats the lookup as still in
     * progress.
     */
    AudioItem pendingItem;

    /**
     * The running details lookup; cancelling the progress dialog or destroying the screen cancels
     * it with interruption allowed.
     */
    LoadingTask pendingTask;

    /**
     * Declared volatile, so a write from any thread is seen by the main-thread check in
     * isNewShoutcastUrl; it is kept across rotation under "LastBad7Html".
     */
    volatile String lastBadStatusUrl;

    /**
     * True when the track arrays must be expanded by the playlist manager. In that case the
     * playlist is loaded from and saved to the JSON file, onStop saves it, and onRestart loads it
     * again or re-expands it.
     */
    private boolean playlistExpandable;

    /**
     * A request to start track 0 once both the playlist and the service are present; whichever of
     * onServiceConnected and refreshPlaylistView sees both first uses it and clears the flag.
     */
    private boolean autoPlayPending;

    private boolean retainingInstance;

    /**
     * Set in onCreate. playTrackAt, onClick and the broadcast receivers call getAdapter on it
     * without a null check, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, or when that item was removed; while
     * it is null, startRefreshAnimation only records startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * Marks a refresh animation that was requested before the menu existed; onCreateOptionsMenu
     * starts it once the item is found, and the flag is saved so it survives rotation.
     */
    private boolean startProgressWhenReady;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it from
     * expandability, and it is saved across recreation.
     */
    private boolean needsRefresh;

    /**
     * True while the info dialog is up and cleared by its OK button or by cancel; it is saved so
     * that after rotation onPrepareDialog fills the restored dialog again.
     */
    boolean showingTrackInfo;

    /**
     * This screen's list, which may be a different object from the service's playlist;
     * isSamePlaylist checks against the service's copy decide whether the controls reflect
     * playback.
     */
    private Playlist playlist;

    private AudioCacheApi pendingCacheHolder;

    /**
     * The control views are looked up on first use and cached; onStop clears trackTitleView and
     * progressBar so the next start finds them again.
     */
    private SeekBar progressBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Stays -1 until onCreate reads it; the share actions use it to get the app name for the
     * fallback text.
     */
    int brandingId = -1;

    /**
     * The action waiting for permission: 1 is ringtone, 2 notification sound, 3 alarm sound and -1
     * none. Together with pendingTrackIndex it survives the trip through the rationale dialog, the
     * write-settings screen and the system prompt; the cancel and completion paths reset both to
     * -1.
     */
    private int pendingPermissionCode = -1;

    private int pendingTrackIndex = -1;

    /**
     * Read again from preferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast instance is reused by showToast, so a new message replaces the text of the toast
     * already shown instead of queueing a second one.
     */
    private Toast statusToast = null;

    /**
     * Default colors used until applyControlColors takes the active color from the toolbar theme
     * or the swatch and the inactive color from the theme.
     */
    private int activeIconColor = 0xDFFFFFFF;

    private int inactiveIconColor = 0xDFFFFFFF;

    /**
     * serviceBound is true between connection and onStop or disconnect. bindingInProgress covers
     * the gap between bindService and the connection arriving, and onStop clears both together.
     */
    private boolean serviceBound = false;

    private boolean bindingInProgress = false;

    /**
     * These flags gate the matching context-menu entries and actions; all of them start true here.
     */
    private boolean ringtoneAllowed = true;

    private boolean notificationSoundAllowed = true;

    private boolean alarmSoundAllowed = true;

    private boolean shareAllowed = true;

    private boolean shareMenuAllowed = true;

    /**
     * The phase of the pause blink, flipped on each blink step.
     */
    private boolean statusVisible = false;

    /**
     * Created during construction on the main thread, so runnables posted from lookup callbacks
     * run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * The rotation of the default display when the screen was created.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 when it is absent;
     * onServiceConnected or refreshPlaylistView uses it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * The binding to the playback service. On connection it shares or hands over the playlist,
     * uses any pending auto-play, and repaints the controls and mode indicators.
     */
    private final ServiceConnection audioConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(ComponentName componentName, IBinder binder) {
                    // The binder carries the service through serviceRef.get(), which can yield null,
                    // so every later use below re-checks audioService.
                    audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                    serviceBound = true;
                    // The controls are repainted before the playlist handover, so they first
                    // reflect whatever the service was already playing.
                    updateControls();
                    // A paused service on this playlist starts the blinking time right away, as
                    // the Paused broadcast does later.
                    if ((audioService != null) && (isPlayingCurrentPlaylist())
                            && (audioService.getState() == AudioService.State.Paused)) {
                        blinkCurrentTime();
                    }
                    if ((playlist != null) && (audioService != null)) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                            // When the service already holds the same playlist, the service's
                            // object replaces ours so both share one current index and state; the
                            // adapter switches to it too, so the rows show the service's position.
                            if (playlist.isSamePlaylist(servicePlaylist)) {
                                playlist = servicePlaylist;
                                audioService.skipCount = 0;
                                audioService.setAutoResume(false);
                                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.setPlaylist(servicePlaylist);
                            }
                        } else {
                            // The service has no tracks, so our playlist becomes the service's,
                            // with a fresh skip count and auto-resume off.
                            audioService.setPlaylist(playlist);
                            audioService.skipCount = 0;
                            audioService.setAutoResume(false);
                        }
                        // An explicit track from the launching intent wins over autoPlayPending.
                        // Both flags are cleared so the track plays only once per launch.
                        if (autoPlayTrack >= 0) {
                            playTrackAt(autoPlayTrack);
                            autoPlayTrack = -1;
                            autoPlayPending = false;
                        } else if (autoPlayPending) {
                            playTrackAt(0);
                            autoPlayPending = false;
                        }
                    }
                    // The indicators are refreshed after binding because the service's modes are
                    // one of the fallbacks in resolveShuffleMode and resolveRepeatMode.
                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());
                }

                @Override
                public final void onServiceDisconnected(ComponentName componentName) {
                    serviceBound = false;
                }
            };

    private final ServiceConnection cacheConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(ComponentName componentName, IBinder binder) {
                    audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                    cacheBound = true;
                    // The cache service gets its current file name and then loads this screen's
                    // cache file; syncCache then matches the rows against the loaded entries.
                    audioCacheService.setCurrentFile("audio_cache.dat");
                    audioCacheService.loadFile("Audioplayer_1588146145_2f63f6a25f_cache.dat");
                    syncCache();
                }

                @Override
                public final void onServiceDisconnected(ComponentName componentName) {
                    cacheBound = false;
                    // The cache holder depends on the cache service, so it is dropped when that
                    // connection goes away.
                    pendingCacheHolder = null;
                }
            };

    // Toggles the current time view on and off while playback is paused
    private final BlinkRunner statusBlinker =
            new BlinkRunner(new Runnable() {
                @Override
                public final void run() {
                    // Each run shows the time when statusVisible is true and hides it otherwise,
                    // then flips the flag, so the view alternates on every run.
                    if (currentTimeView != null) {
                        if (statusVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        statusVisible = (!statusVisible);
                    }
                }
            });

    /**
     * Polls the service once per second while playing. Each run sets the seek bar and the time
     * text, then posts itself again after 1000 ms only if the service still reports playing, so
     * pausing or stopping ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means there is no position: the text shows 0:00 while the
                    // bar is still given the -1.
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        progressBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for a track: the title, followed in parentheses by whichever of
     * artist, album and year exist, plus the URI for remote items; with an empty title the text is
     * the URI alone. For title "Song", artist "A", album "B" and no year, the text is "Song (A,
     * B)", which is then wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    String titleWithDetails = title + " (";
                    if (hasArtist) {
                        titleWithDetails = titleWithDetails + artist;
                        if (hasAlbum)
                            titleWithDetails = titleWithDetails + ", " + album;
                        if (hasYear)
                            titleWithDetails = titleWithDetails + ", " + year;
                    } else if (hasAlbum) {
                        // Without an artist the album comes first, so album "B" alone gives "Song
                        // (B)", and album "B" with year "Y" gives "Song (B, Y)".
                        titleWithDetails = titleWithDetails + album;
                        if (hasYear)
                            titleWithDetails = titleWithDetails + ", " + year;
                    } else if (hasYear) {
                        titleWithDetails = titleWithDetails + year;
                    }
                    title = titleWithDetails + ")";
                }
                // Remote items get a space and the URI after a non-empty title, so a remote "Song"
                // at URI U becomes "Song U".
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0))
                    text = item.uri;
            }
        }
        // Even with no title and no URI, the empty text is still passed into listening_to.
        return getString(R.string.listening_to, text);
    }

    /**
     * The storage step of setting a sound. It records the request first; when the permission is
     * already held, it calls setRingtoneFromItem at once with the sound type mapped from
     * requestCode and clears the pending values.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        pendingPermissionCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Only when permission is missing does the flow go through the rationale dialog or the
        // system request.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Any answer but positive drops the pending request.
                        switch (which) {
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored pendingPermissionCode is reused so
                                // onRequestPermissionsResult can map it back to a sound type.
                                ActivityCompat.requestPermissions(Audioplayer_1588146145_2f63f6a25f.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // With no rationale to show, the system prompt appears directly, and its answer
            // arrives in onRequestPermissionsResult under the same requestCode.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code does nothing
        // here but still clears the pending values below.
        switch (requestCode) {
            case 1:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load this screen's playlist from its JSON file, passing
     * the allowed age of the saved file in milliseconds; the answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.calvotro.marshmello.songs.Audioplayer_1588146145_2f63f6a25f.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1588146145_2f63f6a25f_PlaylistManager.class);
        intent.putExtra("com.calvotro.marshmello.songs.PlaylistManager.extra.FILENAME", "Audioplayer_1588146145_2f63f6a25f_playlist.json");
        intent.putExtra("com.calvotro.marshmello.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Metadata callbacks can arrive off the main thread, so dialog work is posted to uiHandler.
     * Clearing the task fields first marks the lookup as finished.
     */
    void showTrackInfo(final AudioItem item, final LoadedTrack metadata) {
        pendingTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) builds a fresh one.
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    // The scroll position and showingTrackInfo are set before showDialog(2),
                    // because onPrepareDialog reads them while filling the dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewShoutcastUrl(item.uri);
                }
            });
        }
    }

    // The steps the track-info callbacks take on this screen.

    /** The lookup has ended. */
    void resetTrackInfo() {
        pendingTask = null;
    }

    /** No track waits for its info any more. */
    void clearTrackInfoState() {
        pendingItem = null;
    }

    /** The info dialog opens at its top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Copies the lookup result into the trackInfo fields that onPrepareDialog shows. Metadata
     * other than the shared empty instance adds the song title under the item title and builds a
     * five-line stream status block; otherwise only the item title remains and the status block is
     * empty.
     */
    private void fillTrackInfo(AudioItem item, LoadedTrack metadata) {
        String shoutcastText;
        if (metadata != null && metadata != LoadedTrack.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With item title "Radio" and song title "Tune", the title becomes "Radio", two line
            // separators, then "Tune"; an empty song title leaves just "Radio".
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            // The block opens with online for a non-zero status and offline for zero, followed by
            // the listener counts and the bitrate, one per line.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            metadata.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are cleared, so their sections stay hidden in the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Reads the repeat mode stored by setRepeatMode and defaults to OFF when the key is missing.
     * The result is null only when no preferences object is returned, and that is the only case
     * where resolveRepeatMode's fallbacks are used; an unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences preferences = getPlayerPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (preferences != null)
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        return repeatMode;
    }

    /**
     * The same lookup for shuffle under "PLAYLIST_MODE", defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences preferences = getPlayerPreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (preferences != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        return shuffleMode;
    }

    /**
     * Only the fully mounted state counts, so read-only or absent storage returns false.
     */
    private static boolean isExternalStorageMounted() {
        boolean writeable = true;
        if (! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ){
            writeable = false;
        }
        return writeable; // For read/write
    }

    /**
     * The common test for whether the service is playing this screen's list. It is false while the
     * service is unbound or before the playlist exists; otherwise isSamePlaylist against the
     * service's playlist decides.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isCachedFileAvailable(String key) {
        // An empty or null key, or an unbound cache service, counts as not available without
        // touching the file system.
        return audioCacheService != null && key != null && key.length() > 0
                && new File(audioCacheService.getCachedPath(key)).exists();
    }

    // True unless the stream's status page already failed to load
    private boolean isNewShoutcastUrl(String url) {
        // A null URL is never looked up. lastBadStatusUrl is restored from the saved state, so a
        // failing page is not re-fetched after rotation.
        return url != null && !url.equals(lastBadStatusUrl);
    }

    /**
     * Makes exactly one of play and pause visible: pause only when playback runs and the service
     * plays this list, and play in every other case, including playback of another screen's list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Stops the blinking and leaves the time view visible. It is used when playback leaves the
     * paused state.
     */
    private void stopStatusBlink() {
        if ((statusBlinker != null) && (currentTimeView != null)) {
            statusBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the pause blink; stopStatusBlink ends it and makes the time visible again.
     */
    private void blinkCurrentTime() {
        if (statusBlinker != null)
            statusBlinker.start();
    }

    /**
     * Returns the bar and the time text to the start, looking the bar up again if onStop cleared
     * it.
     */
    private void resetProgress() {
        if (progressBar == null)
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null)
            progressBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Matches each row's cache record against the files on disk and the service's current track.
     * doInBackground reads the activity's fields and calls the cache service off the main thread,
     * and onPostExecute redraws the list on the main thread. syncCache sets activity before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audioplayer_1588146145_2f63f6a25f activity;

        @Override
        protected Boolean doInBackground(Object... params) {

            String uri;
            boolean autoQueue;
            boolean isCurrent;
            AudioItem currentAudioItem;
            boolean cacheEnabled;
            boolean isCurrentTrack;
            AudioItem audioItem;
            boolean needNotify = false;

            Playlist currentPlaylist = activity.playlist;
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {

                // The cache switches are read once per run, so a change made during a run takes
                // effect on the next sync.
                cacheEnabled = CachePrefs.isCacheEnabled();
                autoQueue = CachePrefs.isAutoQueueEnabled();
                if (activity.audioService != null) {
                    // isCurrent means the service plays this list; otherwise a placeholder item
                    // stands in for the current track.
                    isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (isCurrent) {
                        currentAudioItem = activity.audioService.getCurrentItem();
                    } else {
                        currentAudioItem = AudioItem.empty();
                    }

                    int playlistSize = activity.playlist.size();
                    for (int i = 0; (i < playlistSize) && (!isCancelled()); i++) {
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            uri = audioItem.uri;

                            isCurrentTrack = audioItem.isSameTrack(currentAudioItem);
                            if (activity.audioCacheService.hasItem(uri)) {

                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // When the downloaded flag is set but the cache is off or the file
                                // is gone, the flag is cleared.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.key))) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        needNotify = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.key)) {
                                        // File still exists, so restore the cached flag
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    needNotify = true;
                                }

                                CacheItem.Status itemStatus = cacheItem.status;

                                // Queued items are started only with auto-queue on, and never
                                // for live streams, which have no end to download.
                                if (autoQueue && (itemStatus == CacheItem.Status.QUEUED)) {
                                    if ((audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                                        activity.audioCacheService.downloadUrl(audioItem.uri);
                                    }
                                } else if ((itemStatus == CacheItem.Status.PLAYING)
                                        || (itemStatus == CacheItem.Status.STREAMING)) {
                                    // A row still marked playing or streaming that is not the
                                    // service's current track on this list is marked STOPPED.
                                    if ((!isCurrent) || (!isCurrentTrack)) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                        needNotify = true;
                                    }
                                }
                            }
                            // The service's current track takes its status from the player:
                            // STREAMING or PLAYING while playing, PAUSED while paused. Other
                            // states leave the stored status unchanged.
                            if (isCurrent && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                    needNotify = true;
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                        needNotify = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the download flags are matched; play
                    // statuses are left as they are.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; (i < playlistSize) && (!isCancelled()); i++) {
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    // A consistent record skips needNotify, so unchanged rows do
                                    // not force a redraw.
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.key)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                } else {
                                    // Records that are neither flagged nor marked downloaded need
                                    // no change.
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.key)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                needNotify = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return needNotify;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean needNotify) {
            // A cancelled run, or one that changed nothing, leaves the list as it is.
            if ((!isCancelled()) && (needNotify) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Attaches the playlist to the list. The first call creates the adapter with this screen's row
     * layout and later calls swap its playlist; then the list scrolls back to the saved row and
     * any pending auto-play is used.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1588146145_2f63f6a25f));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            boolean samePlaylist = false;
            if (autoPlayTrack >= 0) {
                Playlist currentPlaylist = audioService.getPlaylist();
                samePlaylist = playlist.isSamePlaylist(currentPlaylist);
                // Auto-play starts only if the service is stopped, or paused on a different list,
                // so a paused session of this same list stays paused; either way the request is
                // used up. For example, autoPlayTrack 2 with the service stopped plays track 2 and
                // resets autoPlayTrack to -1.
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist currentPlaylist = audioService.getPlaylist();
                samePlaylist = playlist.isSamePlaylist(currentPlaylist);
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Order of precedence: the saved preference, then this playlist's mode, then the service's,
     * then OFF.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode resolvedRepeatMode;
        resolvedRepeatMode = loadSavedRepeatMode();
        if (resolvedRepeatMode == null) {
            if (playlist != null)
                resolvedRepeatMode = playlist.repeatMode;
            else if (audioService != null)
                resolvedRepeatMode = audioService.getRepeatMode();
            else
                resolvedRepeatMode = Playlist.RepeatMode.OFF;
        }

        return resolvedRepeatMode;
    }

    /**
     * The same order for shuffle, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode resolvedShuffleMode;
        resolvedShuffleMode = loadSavedShuffleMode();
        if (resolvedShuffleMode == null) {
            if (playlist != null)
                resolvedShuffleMode = playlist.shuffleMode;
            else if (audioService != null) {
                resolvedShuffleMode = audioService.getShuffleMode();
            }else {
                resolvedShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return resolvedShuffleMode;
    }

    /**
     * On Android 6.0 and later, writing system settings needs a grant that the user gives in a
     * settings screen, which requestWriteSettingsPermission opens.
     */
    private boolean canWriteSettings() {
        boolean isAllowed;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isAllowed = Settings.System.canWrite(this);
        } else {
            isAllowed = true; //Prior to Android 6.0 system settings are unrestricted so just return true
        }
        return isAllowed;
    }

    /**
     * Only a reported phone type of none counts as a device without a phone.
     */
    private boolean hasPhoneService() {
        boolean hasPhone = false;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (telephonyManager == null) {
            // no telephony manager available, assume a phone
            hasPhone = true;
        } else if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = true;
        }
        return hasPhone;
    }

    /**
     * A named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
     * per-activity file that holds the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.calvotro.marshmello.songs.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the per-activity file written by saveListPosition; when nothing is stored, index 0,
     * the top, is used.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * player state and current index. commit writes synchronously, so the values are on disk
     * before the call returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());

                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist object is placed in the manager's static holder before the SAVE request starts;
     * the intent itself carries only the file name.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.calvotro.marshmello.songs.Audioplayer_1588146145_2f63f6a25f.PlaylistManager.action.SAVE", null, this, Audioplayer_1588146145_2f63f6a25f_PlaylistManager.class);
        intent.putExtra("com.calvotro.marshmello.songs.PlaylistManager.extra.FILENAME", "Audioplayer_1588146145_2f63f6a25f_playlist.json");
        Audioplayer_1588146145_2f63f6a25f_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * statusText is updated even when the view is missing, so the saved state and later
     * comparisons see the new title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. A playlist
     * built here without tracks, carrying path, sharing mode, current modes and owner, goes into
     * the holder; the intent names the four arrays and the file, and SAVE_AFTER_EXPANDING asks for
     * the result to be stored. The refresh animation runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.calvotro.marshmello.songs.Audioplayer_1588146145_2f63f6a25f.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1588146145_2f63f6a25f_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audioplayer_1588146145_2f63f6a25f/playlist_3";
        builder.sharingMode = Playlist.SharingMode.AUTOMATIC;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = resolveRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audioplayer_1588146145_2f63f6a25f_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.calvotro.marshmello.songs.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1588146145_2f63f6a25f_track_files);
        intent.putExtra("com.calvotro.marshmello.songs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1588146145_2f63f6a25f_track_titles);
        intent.putExtra("com.calvotro.marshmello.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1588146145_2f63f6a25f_track_descriptions);
        intent.putExtra("com.calvotro.marshmello.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1588146145_2f63f6a25f_track_types);
        intent.putExtra("com.calvotro.marshmello.songs.PlaylistManager.extra.FILENAME", "Audioplayer_1588146145_2f63f6a25f_playlist.json");
        intent.putExtra("com.calvotro.marshmello.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }


    /**
     * The first step of setting a sound when system settings are not writable: a confirmation
     * dialog leads to the system write-settings screen for this package, and the return from that
     * screen lands in onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
        pendingPermissionCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    default:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.calvotro.marshmello.songs"));
                        startActivityForResult(intent, 50);
                        // Here it is break rather than return, so the pending values are kept for
                        // onActivityResult.
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the playback
     * position. If the service's playlist is another object but the same playlist, its current
     * index is trusted only while it still points at the service's current item; otherwise the
     * item is looked up in the new list by item, then by URI. If the service's playlist is a
     * different playlist, nothing is handed over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int audioPos = servicePlaylist.getCurrentIndex();
                    // For example, a reload that moved the service's current track from index 3 to
                    // 5: index 3 no longer matches, indexOf finds 5, and 5 becomes the new list's
                    // current index.
                    if ((audioPos == -1) || (!AudioItem.areSameTrack(servicePlaylist.getItem(audioPos), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            audioPos = newPlaylist.indexOf(currentItem);
                            if (audioPos == -1) {
                                audioPos = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            audioPos = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(audioPos))
                        newPlaylist.setCurrentIndex(audioPos);
                }
                // When isSameAs holds, the index copy is skipped and only the player state is
                // carried over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.skipCount = 0;
        }
    }

    /**
     * A null or empty message shows nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null)
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    private void applyControlColors(int color) {
        // -1 means "no color given". The text color of the toolbar theme is used then, and without
        // a theme the previous activeIconColor stays.
        if (color == -1) {
            int toolbarTheme = ThemeAttributes.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeAttributes.getTextColor(ThemeAttributes.getColors(this, toolbarTheme));
                activeIconColor = color;
            }
        } else {
            activeIconColor = color;
        }
        // The inactive color defaults to the active one. The shuffle and repeat indicators use
        // it for the off state.
        inactiveIconColor = activeIconColor;
        int toolbarTheme = ThemeAttributes.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveIconColor = ThemeAttributes.getInactiveColor(ThemeAttributes.getColors(this, toolbarTheme), activeIconColor);
        }
        // Playback buttons, title and time texts take the active color; the shuffle and repeat
        // icons start in the inactive color until their indicators are updated.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(activeIconColor);
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(activeIconColor);
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(activeIconColor);
    }

    /**
     * Starts a track of this screen's playlist. The index is set on our playlist first; then, if
     * the adapter has an item there and the service is known, the playlist goes to the service and
     * a play intent carries the index.
     */
    private void playTrackAt(final int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.skipCount = 0;
            audioService.setAutoResume(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.calvotro.marshmello.songs.extra.TRACK_INDEX", index);
            startService(intent);
            // The cached title view is dropped, so the next setTrackTitle looks it up again.
            trackTitleView = null;
            // When the service is not bound yet, it is bound now and onServiceConnected repaints
            // the controls, so updateControls is skipped here.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0)
            return;
        playTrackAt(index);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Fills a row's context menu: the group id encodes the action and the item id the row index,
     * which onContextItemSelected decodes. Track info is offered only when the row's item exists,
     * and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1588146145_2f63f6a25f_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent activity class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen. The result code is not consulted
     * here; canWriteSettings is checked again instead. If the grant now holds and a request is
     * waiting, the storage step continues with the stored code and track; without the grant the
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionCode, pendingTrackIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles control-bar taps by view id. Previous and next go to the service when it plays this
     * list; otherwise they only move this playlist's current index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            Intent intent;
            int id = view.getId();
            if(id == R.id.prev) {
                // send intent to audioplayer
                if(isPlayingCurrentPlaylist()){
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }else if(playlist != null){
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }else{
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            }else if(id == R.id.next) {
                // send intent to audioplayer
                if(isPlayingCurrentPlaylist()){
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }else if(playlist != null){
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }else{
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            }else if(id == R.id.play) {
                // send intent
                if(audioService != null) {
                    // Play hands this list to the service and starts its current index, or index 0
                    // when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.skipCount = 0;


                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if(playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.calvotro.marshmello.songs.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.calvotro.marshmello.songs.extra.PLAYER_TYPE", 0);

                    startService(playIntent);
                    buildEventName();
                    getActivityTitleForAnalytics();

                }

            } else {
                if(id == R.id.pause) {
                    if(audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }

                }else if(id == R.id.stop) {
                    if(audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }

                }else if(id == R.id.indicator_shuffle) {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the resolved mode,
                    // so a saved preference counts even before the service connects.
                    if(resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }

                }else if(id == R.id.indicator_repeat) {
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
                    // showing its own toast; from OFF, one tap repeats the current song.
                    Playlist.RepeatMode repeatMode = resolveRepeatMode();
                    switch(repeatMode){
                        default:
                            return;
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,getString(R.string.repeating_current_song));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,getString(R.string.repeat_is_off));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,getString(R.string.repeating_all_songs));
                            return;

                    }
                }
            }
        }

    }

    /**
     * Decodes the context action from the group id and the row from the item id set in
     * onCreateItemContextMenu. An item id of -1 and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info is fetched in onPrepareDialog for dialog 3, which reads pendingItem;
        // it must be set before showDialog.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    pendingItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                // Ringtone, notification and alarm share one path with codes 1, 2 and 3: straight
                // to the storage step when system settings are writable, and through the
                // write-settings dialog first otherwise.
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        requestStoragePermission(1, itemId);
                    else
                        requestWriteSettingsPermission(1, itemId);
                }
                break;
            case 2:
                if (notificationSoundAllowed) {
                    if (canWriteSettings())
                        requestStoragePermission(2, itemId);
                    else
                        requestWriteSettingsPermission(2, itemId);
                }
                break;
            case 3:
                if (alarmSoundAllowed) {
                    if (canWriteSettings())
                        requestStoragePermission(3, itemId);
                    else
                        requestWriteSettingsPermission(3, itemId);
                }
                break;
            case 4:
                if (shareAllowed) {
                    // Shares a plain-text description of the chosen row through an ACTION_SEND
                    // intent, with the app name as fallback text; a missing playlist or item shows
                    // an error toast instead.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String text = describeTrack(selected);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppSettings.getAppName(this, brandingId)) : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            case 11:
                // Download the track and play it once it is cached
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.nextId, so
                        // equal intents do not collide and overwrite each other's extras.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;
                        // The play intent names the track index, the playlist id and the playlist
                        // manager's action prefix, adds the title when there is one, and carries a
                        // PendingIntent that loads this screen's playlist file.
                        Intent playIntent = new Intent("com.calvotro.marshmello.songs.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.calvotro.marshmello.songs.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.calvotro.marshmello.songs.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.calvotro.marshmello.songs.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.calvotro.marshmello.songs.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1588146145_2f63f6a25f_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.calvotro.marshmello.songs.extra.TITLE", title);
                        }
                        Intent loadIntent = Audioplayer_1588146145_2f63f6a25f_PlaylistManager.createLoadIntent(this,
                                "Audioplayer_1588146145_2f63f6a25f_playlist.json");
                        playIntent.putExtra("com.calvotro.marshmello.songs.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With the cache service bound, the download starts directly;
                            // otherwise a DOWNLOAD intent carries the URI, the autoplay flag and
                            // the autoplay PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(selected.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.calvotro.marshmello.songs.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.calvotro.marshmello.songs.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.calvotro.marshmello.songs.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.calvotro.marshmello.songs.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Downloads without autoplay, through the cache service, or through a
                        // DOWNLOAD intent when it is unbound; live streams and items that cannot
                        // be downloaded are skipped.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.calvotro.marshmello.songs.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.calvotro.marshmello.songs.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.calvotro.marshmello.songs.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadUrl(selected.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling a download needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(itemId);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Groups 16 and 17 pause only when the row is the current track of the list the
                // service plays, and they reset the skip count and auto-resume first.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.skipCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.skipCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Rewind the track to its start
                if (audioService != null && playlist != null) {
                    // Rewinds to the start. The current track of the playing list is sought to 0
                    // and its saved position reset; for any other row only the saved cache
                    // position is reset, which needs the cache service. The rows redraw when
                    // anything changed.
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.skipCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.savePosition(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.savePosition(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached file, either directly or through a DELETE intent when the
                // cache service is unbound.
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.calvotro.marshmello.songs.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.calvotro.marshmello.songs.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(selected.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the screen in this order: inflates the control bar, wires the buttons and the list,
     * restores the saved state, and reads the auto-play track from the intent. It then gets the
     * playlist from the resource arrays, from a load request, or from a playlist manager that is
     * still busy.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1588146145_2f63f6a25f_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of NO_ID keeps the ids inside the inflated layout, so
            // R.id.music_controls and the button ids resolve.
            stub.setInflatedId(View.NO_ID);
            // A stub that inflates nothing is hidden.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size tells RecyclerView that adapter changes do not resize the list view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (brandingId == -1)
            brandingId = AppSettings.getBrandingId(this);
        boolean restoringTrackInfo;
        // A recreated screen restores the dialog texts, the title and the menu flags;
        // restoringTrackInfo becomes true when the info dialog was open or a lookup was running.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadStatusUrl = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needsRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, expandability decides. An expandable list is loaded from its
        // saved file with a maximum age of 86400000 ms, that is 24 hours, or 0 while track info is
        // being restored; otherwise the playlist is built from the four arrays and shown at once.
        if (!Audioplayer_1588146145_2f63f6a25f_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1588146145_2f63f6a25f_track_types,
                    R.array.Audioplayer_1588146145_2f63f6a25f_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audioplayer_1588146145_2f63f6a25f/playlist_3";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                        R.array.Audioplayer_1588146145_2f63f6a25f_track_files,
                        R.array.Audioplayer_1588146145_2f63f6a25f_track_titles,
                        R.array.Audioplayer_1588146145_2f63f6a25f_track_descriptions,
                        R.array.Audioplayer_1588146145_2f63f6a25f_track_types);
                tracksBuilder.sharingMode = Playlist.SharingMode.AUTOMATIC;
                tracksBuilder.shuffleMode = resolveShuffleMode();
                tracksBuilder.repeatMode = resolveRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is busy. A fresh start works out the expandable and refresh flags again
            // while a recreated screen keeps its saved ones, and an expansion in progress shows
            // the refresh animation.
            if (bundle == null) {
                needsRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1588146145_2f63f6a25f_track_types,
                        R.array.Audioplayer_1588146145_2f63f6a25f_track_files);
            }
            if (Audioplayer_1588146145_2f63f6a25f_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
            // Until the manager's work ends, the list shows the playlist that the manager holds.
            playlist = Audioplayer_1588146145_2f63f6a25f_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                refreshPlaylistView();
            }
        }
        // The volume keys change media volume here.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks for the toolbar theme's text color.
        applyControlColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track info dialog, whose OK or cancel clears showingTrackInfo, and
     * 3 is the indeterminate progress shown during a lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress while a lookup runs stops that lookup, forgets
                        // the item and removes the dialog, so the next request builds a new one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Builds the options menu. The share item is pinned to the bar with its icon, the refresh item
     * is kept only when needsRefresh is set, and an animation requested before the menu existed
     * starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuAllowed) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Loads the content ad into the same layout again after the base class's delayed-load
     * handling.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the service reference; the unbinding already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is stored before rebuilding, so restoreListPosition returns to
                // the same row once the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String text = "";
                // Sharing prefers the service's now-playing text when a track is loaded, ignoring
                // the no_track placeholder and appending the URI of a remote item. Without a
                // loaded track it describes this playlist's current row, and an empty text falls
                // back to the app name.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppSettings.getAppName(this, brandingId)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the scroll position and player state each time the screen is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Shows or hides a heading, its divider line and its text as one unit, depending on whether
     * value is non-empty.
     */
    private void showTrackInfoSection(int headingId, int lineId, int textId, String value) {
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        if (value != null && value.length() > 0) {
            if (heading != null)
                heading.setVisibility(View.VISIBLE);
            if (line != null)
                line.setVisibility(View.VISIBLE);
            if (text != null) {
                text.setText(value);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null)
                heading.setVisibility(View.GONE);
            if (line != null)
                line.setVisibility(View.GONE);
            if (text != null)
                text.setVisibility(View.GONE);
        }
    }

    /**
     * For dialog 2 it fills the info view from the trackInfo fields; for dialog 3 it starts the
     * lookup that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing title shows the track_has_no_title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the saved scroll position once the layout is done
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
                return;
            }
        } else if (id == 3) {
            final AudioItem pending = pendingItem;
            if (pending != null) {
                // Live streams use the stream metadata task, unless their URL failed before; in
                // that case the dialog is shown at once with the empty metadata.
                if (pending.type.isLiveStream()) {
                    if (isNewShoutcastUrl(pending.uri)) {
                        pendingItem = pending;
                        MetadataTask shoutcastTask = new MetadataTask(new Audioplayer_1588146145_2f63f6a25f_ShowTrackInfoListener(this, pending));
                        pendingTask = shoutcastTask;
                        shoutcastTask.execute(pending.uri);
                        return;
                    }
                    showTrackInfo(pending, LoadedTrack.empty());
                    return;
                }
                pendingItem = pending;
                MetadataCallback listener = new Audioplayer_1588146145_2f63f6a25f_TrackInfoCallback(this, pending);
                // Bundled assets are read through a file descriptor from the app's assets; all
                // other items are fetched by URI.
                if (pending.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    pendingTask = assetTask;
                    try {
                        String uri = pending.uri;
                        // Restored before this screen's playlist is loaded, the manager's is used.
                        Playlist source = playlist != null ? playlist : Audioplayer_1588146145_2f63f6a25f_PlaylistManager.getCurrentPlaylist();
                        String folder = source != null ? source.folder : null;
                        // The playlist's folder is put in front of the asset name: folder "music"
                        // and URI "a.mp3" open "music/a.mp3", and an empty or missing folder opens
                        // the URI as is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        // An asset that cannot be opened is handed to a ShowTrackInfoTask for this
                        // item, posted to the UI thread.
                        e.printStackTrace();
                        if (uiHandler != null) {
                            uiHandler.post(new Audioplayer_1588146145_2f63f6a25f_ShowTrackInfoTask(this, pending));
                        }
                        return;
                    }
                }
                MetadataFetcher urlTask = new MetadataFetcher(listener);
                pendingTask = urlTask;
                urlTask.execute(pending.uri);
                return;
            }
            // With no pending item, an error task is posted instead.
            if (uiHandler != null) {
                uiHandler.post(new Audioplayer_1588146145_2f63f6a25f_TrackInfoErrorTask(this));
            }
        }
    }

    /**
     * Each time the menu opens, the radio items are checked from the resolved modes: OFF by
     * default, single for ONE_TRACK and all for ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage step for codes 1 to 3 using the stored track index. An empty
     * grantResults array means the request was interrupted and counts as denied, and the pending
     * values are cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // The track index comes from the field stored when the request started.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Back from the stopped state, an expandable playlist follows the manager's stored status:
     * EXPANDED expands again from the arrays, and SAVED loads the file again with the 24-hour age
     * limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audioplayer_1588146145_2f63f6a25f_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog state. The scroll offset is read only while the info dialog is open and its
     * view exists; otherwise no offset is written.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadStatusUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needsRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service with a START intent unless it is bound or being bound, binds the
     * cache service, and registers the four local receivers. Each receiver is created only when
     * its field is null and onStop nulls them, so registrations and unregistrations pair up.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bindingInProgress keeps a second bind from starting before the first connects.
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent intent = new Intent("com.calvotro.marshmello.songs.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.calvotro.marshmello.songs.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvotro.marshmello.songs.broadcast.STATE_CHANGED");
            filter.addAction("com.calvotro.marshmello.songs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.calvotro.marshmello.songs.broadcast.POSITION_CHANGED");
            filter.addAction("com.calvotro.marshmello.songs.broadcast.TRACK_CHANGED");
            filter.addAction("com.calvotro.marshmello.songs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvotro.marshmello.songs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.calvotro.marshmello.songs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvotro.marshmello.songs.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.calvotro.marshmello.songs.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.calvotro.marshmello.songs.AudioCache.broadcast.DELETED");
            filter.addAction("com.calvotro.marshmello.songs.AudioCache.broadcast.LOADED");
            filter.addAction("com.calvotro.marshmello.songs.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvotro.marshmello.songs.Audioplayer_1588146145_2f63f6a25f.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.calvotro.marshmello.songs.Audioplayer_1588146145_2f63f6a25f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calvotro.marshmello.songs.Audioplayer_1588146145_2f63f6a25f.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calvotro.marshmello.songs.Audioplayer_1588146145_2f63f6a25f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calvotro.marshmello.songs.Audioplayer_1588146145_2f63f6a25f.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the sync, unbinds both services, unregisters every receiver and forgets the cached
     * views so the next onStart starts clean.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audioplayer_1588146145_2f63f6a25f_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // The flags are reset together so onStart binds again; a bind that has not connected yet,
        // or whose service went away, is let go as well.
        if (serviceBound || bindingInProgress) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        progressBar = null;
        stopRefreshAnimation();
    }

    /**
     * A background of -1 leaves the control bar's color as it is; the text color goes to
     * applyControlColors either way.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            accentColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(accentColor);
            }
        }
        applyControlColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Repaints the control bar from the service. When the service plays this list, the bar is
     * enabled and filled from the loaded track, polling starts while playing, and a seek listener
     * is attached; otherwise the bar, the times and the title are reset to the no-track state.
     */
    private void updateControls() {

        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if(progressBar != null) {
            if(audioService != null && isPlayingCurrentPlaylist()) {
                progressBar.setEnabled(true);
                if(!audioService.isTrackLoaded()) {
                    progressBar.setProgress(0);
                }else{
                    progressBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when the view has not been looked
                    // up, no title is set, or the title still shows no_track.
                    if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int time = audioService.getCurrentPosition();
                    String timeText;
                    if(time != -1) {
                        progressBar.setProgress(time);
                        timeText = TimeFormatter.formatTime(time);

                    }else{
                        progressBar.setProgress(0);
                        timeText = "0:00";

                    }
                    setCurrentTime(timeText);

                    int totalTime = audioService.getDuration();
                    setTotalTime(totalTime != -1 ? TimeFormatter.formatTime(totalTime) : "0:00");
                    if(audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // A user drag seeks only when the service plays this list, but the time
                        // text follows the thumb in either case.
                        if(fromUser) {
                            if(audioService != null) {
                                if(isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.formatTime(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // When the service is not playing this list, the bar goes back to the idle look and
            // the rows redraw.
            progressBar.setEnabled(false);
            progressBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopStatusBlink();

            RecyclerView.Adapter adapter =  recyclerView.getAdapter();
            if(adapter != null) {
                // update titles
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            startWhenReady = false;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Collapses the action view and clears any deferred start request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Shows the repeat icon for a mode: the one-track drawable for ONE_TRACK and the plain
     * drawable otherwise.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            int color;
            // Off uses the inactive color and the two active modes the active one. ALL_TRACKS
            // sets colorPrimary first, but the filter after the switch replaces it.
            switch(mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
                case ONE_TRACK :
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeIconColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    color = activeIconColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL sets the shuffle drawable in the inactive color, and SHUFFLE keeps the current
     * drawable and only switches to the active color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            int color;
            switch(mode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
                case SHUFFLE:
                    color = activeIconColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and to this playlist, updates the indicator and stores
     * the mode, which from then on takes precedence in resolveRepeatMode; a non-empty message
     * appears as a toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {

        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if(playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences preferences = getPlayerPreferences();

        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }

        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a shuffle mode to both playlists and the indicator, shuffles this playlist when
     * turning shuffle on, and stores the mode under "PLAYLIST_MODE".
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        if(playlist != null) {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if(servicePlaylist != null){
            servicePlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when there is no playlist here or its
                // contents differ from this playlist's; a list with equal contents per
                // contentEquals is not shuffled a second time.
                if(playlist != null?!servicePlaylist.contentEquals(playlist):true) {
                    servicePlaylist.shuffle();
                }

            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences preferences = getPlayerPreferences();

        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }

        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Returns the display name of a sound type for error toasts; any type other than the three
     * RingtoneManager constants throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
    }

    /**
     * Redraws the list on every cache broadcast, so rows show download progress and deletions as
     * they happen.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            // The sync's own status changes come back here, so only the other broadcasts run it.
            if (!"com.calvotro.marshmello.songs.AudioCache.broadcast.STATUS_CHANGE".equals(intent.getAction()))
                syncCache();
        }
    }

    /** Reconciles the rows with the cache in the background. */
    private void syncCache() {
        // A new task is made on each call, since an AsyncTask can be executed only once.
        syncTask = new CacheSyncTask();
        syncTask.activity = this;
        syncTask.execute();
    }

    /**
     * Updates the controls from playback broadcasts; every broadcast is ignored while the service
     * plays another list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.calvotro.marshmello.songs.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.calvotro.marshmello.songs.extra.STATE");
                intent.getIntExtra("com.calvotro.marshmello.songs.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or unknown.
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button and the new title before playback begins,
                    // and the time starts from 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the progress and blanks the title unless it already shows
                    // no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopStatusBlink();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            setTrackTitle("");
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        break;
                    // Paused keeps the position and starts the time blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        blinkCurrentTime();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if ("com.calvotro.marshmello.songs.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.calvotro.marshmello.songs.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
                return;
            }
            if ("com.calvotro.marshmello.songs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.calvotro.marshmello.songs.extra.NOW_PLAYING_TEXT");
                // While the service is stopped and a real title shows, new text is blanked; empty
                // or missing text becomes no_track.
                if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                    if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped)
                            && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        nowPlayingText = "";
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // TRACK_CHANGED needs nothing here; an ERROR broadcast puts its message into the
            // title.
            if (!"com.calvotro.marshmello.songs.broadcast.TRACK_CHANGED".equals(action)
                    && "com.calvotro.marshmello.songs.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.calvotro.marshmello.songs.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Applies the playlist manager's load, expand and error results to this screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calvotro.marshmello.songs.Audioplayer_1588146145_2f63f6a25f.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playingCurrentPlaylist is decided against the playlist from before the swap: an
                // unbound service counts as not playing it, and a service without a playlist
                // counts as playing it.
                boolean playingCurrentPlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))
                    playingCurrentPlaylist = false;
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                // The loaded list takes the resolved modes, is synced to the service and shown,
                // and is then saved back through the manager.
                Playlist loadedPlaylist = Audioplayer_1588146145_2f63f6a25f_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());
                    savePlaylist();

                    // A service already on this list receives the new object.
                    if(playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.skipCount = 0;
                    }
                    updateControls();
                    if((audioService != null) && (isPlayingCurrentPlaylist())
                            && (audioService.getState() == AudioService.State.Paused)) {
                        blinkCurrentTime();
                    }
                }
                return;
            }
            // With no usable saved file, the list is rebuilt from the resource arrays.
            if("com.calvotro.marshmello.songs.Audioplayer_1588146145_2f63f6a25f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // The expansion result is applied like a load but without a save request, since
            // expandPlaylist already asked the manager to save after expanding; the refresh
            // animation stops.
            if("com.calvotro.marshmello.songs.Audioplayer_1588146145_2f63f6a25f.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingCurrentPlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))
                    playingCurrentPlaylist = false;
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1588146145_2f63f6a25f_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());
                    if(playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.skipCount = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // Among error statuses only ERROR_EXPANDING has an effect, and it stops the animation;
            // an unknown status name makes valueOf throw.
            if(!"com.calvotro.marshmello.songs.Audioplayer_1588146145_2f63f6a25f.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.calvotro.marshmello.songs.Audioplayer_1588146145_2f63f6a25f.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusName = intent.getStringExtra("com.calvotro.marshmello.songs.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * OK and Cancel share one listener and are told apart by its which argument; dismissing the
     * dialog any other way goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
     * for TYPE_RINGTONE a phone service. The first failure shows a toast and stops.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {

        boolean notExternalStorage = !isExternalStorageMounted();
        if(notExternalStorage) {
            Toast.makeText(this,getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),Toast.LENGTH_LONG).show();

        }else if(playlist == null){
            Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();

        }else{
            AudioItem item = null;
            if(playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }

            if(item == null) {
                Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
            }else if(item.type.isLiveStream()) {
                Toast.makeText(this,getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),Toast.LENGTH_LONG).show();

            }else{
                boolean noPhoneService = !hasPhoneService();
                // Notification and alarm sounds are allowed without telephony.
                if(noPhoneService && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,R.string.unable_to_set_ringtone_on_wifi,Toast.LENGTH_LONG).show();
                    return;
                }
                // The ringtone service receives the item, the playlist folder and the sound type;
                // its outcome comes back as a RINGTONE_SET or ERROR broadcast to
                // SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.calvotro.marshmello.songs.SetRingtoneService.AUDIO_ITEM", item);

                intent.putExtra("com.calvotro.marshmello.songs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.calvotro.marshmello.songs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
        }
    }

    /**
     * Turns the ringtone service's result into a success or failure toast.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if("com.calvotro.marshmello.songs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                Toast.makeText(context, R.string.sound_set, Toast.LENGTH_LONG).show();
            } else if ("com.calvotro.marshmello.songs.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(context, R.string.unable_to_set_sound, Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Looks the time view up once and keeps it; the blink runner toggles the same view.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    private static String buildEventName() {
        // audio_event
        return "Audio".toLowerCase() + "_event";
    }

}
