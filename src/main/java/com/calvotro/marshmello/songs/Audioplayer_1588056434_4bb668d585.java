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
import android.content.res.AssetFileDescriptor;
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
import android.text.format.DateUtils;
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

public class Audioplayer_1588056434_4bb668d585 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ItemContextMenuListener {

    /**
     * Each PERMISSION_REQUEST_* value is the request code for the runtime storage permission, the
     * switch key in handleStoragePermission and onRequestPermissionsResult, and the value kept in
     * pendingPermissionCode; each maps to one RingtoneManager type (1 ringtone, 2 notification, 3
     * alarm).
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen opened from
     * requestWriteSettingsPermission; onActivityResult matches it to resume the pending ringtone
     * action.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Shuffle and repeat keys hold enum names and live in the named preferences file
     * SHARED_PREFS_KEY, while the list index, player state and current track keys are written to
     * the activity's own getPreferences file, so the two groups never share a file.
     */
    private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String SHARED_PREFS_KEY = "com.calvotro.marshmello.songs.AudioActivity";
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String PLAYLIST_TRACK_KEY = "currentTrack";

    private static boolean trackingEnabled = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; it is null before the
     * first connection, so every use below checks it first.
     */
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Starts at -1 and is filled once in onCreate; it picks the app name used as the fallback
     * share text.
     */
    int brandingId = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask syncTask;
    /**
     * View inflated for dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo* values are what dialog 2 displays; showTrackInfo fills them, onPrepareDialog
     * reads them, and they are saved to and restored from the bundle so an open dialog survives
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while dialog 3 is shown; onPrepareDialog reads it to choose
     * a task, and showTrackInfo, the dialog's cancel listener and onDestroy clear it.
     */
    AudioItem pendingItem;
    /**
     * Background task started for pendingItem; cancelled from dialog 3's cancel listener and
     * onDestroy.
     */
    LoadingTask pendingTask;
    /**
     * URL of the last live stream whose status page could not be read; compared with an item URI
     * in isStatusChanged to decide whether live-stream metadata is fetched again; saved and
     * restored under the key "LastBad7Html".
     */
    volatile String lastBadStatusUrl;
    /**
     * True when the playlist comes from the playlist manager instead of straight from resources;
     * it decides whether onStop saves the playlist file and whether onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first track once both playlist and service are ready; onCreate resets it
     * to false, and onServiceConnected and refreshPlaylistView consume it.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item kept while needsRefresh is true; null otherwise, and the animation helpers
     * check it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Animation requested before the refresh menu item existed; onCreateOptionsMenu starts it once
     * the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; it is set for expandable playlists and
     * survives recreation through the bundle.
     */
    private boolean needsRefresh;
    boolean showingTrackInfo;
    /**
     * The screen's copy of the playlist; onServiceConnected may replace it with the service's
     * copy, and PlaylistManagerReceiver replaces it with each loaded or expanded playlist.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi pendingCacheHolder;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 in both fields means no pending ringtone action; otherwise the code holds a
     * PERMISSION_REQUEST_* value and the track index is the playlist position chosen in the
     * context menu.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast statusToast = null;
    private int accentColor;
    /**
     * Starting tint for icons and texts; applyThemeColors replaces both this and the inactive
     * color.
     */
    private int activeIconColor = 0xDFFFFFFF;
    private int inactiveIconColor = 0xDFFFFFFF;
    /**
     * Together these stop onStart from binding twice: bindingInProgress is set when a bind is
     * requested, and both flags are reset in onStop after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    private boolean ringtoneAllowed = true;
    private boolean notificationSoundAllowed = true;
    private boolean alarmSoundAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;
    /**
     * Visibility the next blink step applies to the current time view; the blink runnable flips it
     * after each step.
     */
    private boolean statusVisible = false;
    private String statusText;
    /**
     * Created on the thread that builds the activity, so its posts run on the UI thread;
     * showTrackInfo and the dialog-removal paths use it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int displayRotation = -1;
    /**
     * Track index requested by the launching intent's AutoPlayTrack extra, -1 for none;
     * onServiceConnected and refreshPlaylistView play it once and reset it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callback for AudioService: on connect it stores the service, refreshes the controls,
     * reconciles the playlist with the service's copy, runs any pending auto-play and restores the
     * shuffle and repeat icons.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // serviceRef.get() may yield null, which is why the steps below check audioService
            // again instead of relying on the bind having succeeded.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The controls are refreshed before the playlist is reconciled, so they reflect
            // whatever the service is already playing.
            refreshPlaybackUi();
            if (audioService != null) {
                // When the service is paused on this playlist the time display blinks, as the
                // Paused broadcast also does.
                if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
                    if (statusBlinker != null) {
                        statusBlinker.start();
                    }
                }
            }

            // Sync the playlist in our UI with the copy that the service is using
            if (playlist != null && audioService != null) {
                Playlist playlistCopy = audioService.getPlaylist();
                // An empty or absent service playlist is replaced by the screen's list, with skip
                // count and auto-resume reset so playback starts from a clean state.
                if (playlistCopy == null || playlistCopy.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.skipCount = 0;
                    audioService.setAutoResume(false);
                } else {
                    // Check if the service holds the same playlist as the UI
                    if (playlist.isSamePlaylist(playlistCopy)) {
                        // We use the copy in the service, so it maintains everything such as
                        // current track index
                        playlist = playlistCopy;
                        audioService.skipCount = 0;
                        audioService.setAutoResume(false);
                        // The adapter must be pointed at the adopted copy, otherwise the list
                        // would keep highlighting the index of the replaced playlist.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }

                // An explicit track from the launching intent wins over autoPlayPending; for
                // example AutoPlayTrack 3 plays index 3 and is reset to -1 so a later reconnect
                // does not replay it, while autoPlayPending alone plays index 0.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Initialize indicators (important after being killed by Android to reset UI)
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // Stores the cache service and names its shared cache file plus this screen's own
            // cache file, so cache calls made later use those files.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // This manually specifies the cache instead of using the default
            audioCacheService.setCurrentFile("audio_cache.dat");
            // Reserve a named slot for this activity
            audioCacheService.loadFile("Audioplayer_1588056434_4bb668d585_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Losing the cache service also drops pendingCacheHolder.
            cacheBound = false;
            pendingCacheHolder = null;
        }
    };

    /**
     * Progress poll: while the service reports playing it moves the seek bar and current time and
     * reposts itself every 1000 ms; it stops by itself once playback stops or onStop clears
     * progressBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || progressBar == null) {
                return;
            }
            int position = audioService.getCurrentPosition();
            // -1 from getCurrentPosition means no valid position, shown as 0:00; any other value
            // is in the same units as the seek bar maximum, which refreshPlaybackUi sets from
            // getDuration.
            if (position != -1) {
                progressBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.formatTime(position));
            } else {
                // Didn't find a valid position
                progressBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                progressBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Builds share text from the title plus whichever of album, artist and year are non-empty, in
     * that order and comma separated, then a space and the URI for remote items; for example title
     * Song and only artist Band gives "Song (Band)". Without a title the URI alone is used, and
     * the result always goes through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            // Add album, artist and year if available
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            String text = item.title;

            // Only add album info if we have some
            if (hasAlbum || hasArtist || hasYear) {
                text += " (";
                if (hasAlbum) {
                    text += album;
                    if (hasArtist) {
                        text += ", " + artist;
                    }
                    if (hasYear) {
                        text += ", " + year;
                    }
                } else if (hasArtist) {
                    text += artist;
                    if (hasYear) {
                        text += ", " + year;
                    }
                } else if (hasYear) {
                    text += year;
                }
                text += ")";
            }

            // Add the URI if the item has one to share
            if (item.isRemote()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.uri;
            }
            nowPlayingText = text;
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            // Just the URL
            nowPlayingText = item.uri;
        }
        return getString(R.string.listening_to, nowPlayingText);

    }

    /**
     * Each run of the blink runnable toggles the current time view between visible and invisible;
     * start() is called for paused playback and stopStatusBlink stops it and makes the view
     * visible again.
     */
    private BlinkRunner statusBlinker = new BlinkRunner(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((statusVisible ? View.VISIBLE : View.INVISIBLE));
                statusVisible = !statusVisible;
            }
        }
    });

    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Add "Track info" option
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1588056434_4bb668d585_activity_title);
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
     * Parent class names come from a string array resource rather than code.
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                    // Try again with pending action
                    handleStoragePermission(pendingPermissionCode, pendingTrackIndex);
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

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                // Play first gives the service this screen's playlist, so the button always plays
                // this list even if the service held another; the index sent is the playlist's
                // current index, or 0 when there is no playlist.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.skipCount = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.calvotro.marshmello.songs.extra.TRACK_INDEX",
                        this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.calvotro.marshmello.songs.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is playing this playlist it performs the skip; otherwise only the
            // screen's playlist selection moves and the list redraws, and nothing starts playing.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                startService(intent);
            } else {
                // Not playing this playlist but go to previous track in playlist
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                startService(intent);
            } else {
                // Not playing this playlist but go to next track in playlist
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, showing the matching toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF on successive taps.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Set ringtone
                    if (ringtoneAllowed) {
                        // Ringtone flow: on API 23 and later the app must first be allowed to
                        // write system settings; when it already is, the storage permission step
                        // runs at once, otherwise the user is sent to the settings screen and
                        // onActivityResult resumes with the same code and position.
                        if (canWriteSettings()) {
                            handleStoragePermission(PERMISSION_REQUEST_RINGTONE, id);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, id);
                        }
                    }
                    break;
                case 2:
                    // Set notification sound
                    if (notificationSoundAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, id);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, id);
                        }
                    }
                    break;
                case 3:
                    // Set alarm sound
                    if (alarmSoundAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(PERMISSION_REQUEST_ALARM_SOUND, id);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, id);
                        }
                    }
                    break;
                case 4:
                    // Share
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            // The share text is built the same way as the options menu share uses
                            // for a playlist item, with the app name as a fallback when the text
                            // is empty.
                            AudioItem shareItem = playlist.getItem(id);
                            if (shareItem != null) {
                                String shareText = buildNowPlayingText(shareItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppSettings.getAppName(this, brandingId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:  // Track info
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(id);
                        if (infoItem != null) {
                            // Show a temporary progress dialog while we fetch the track data
                            pendingItem = infoItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:    // Play and download (add to queue)
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        // Play-and-download only applies to downloadable items that are not live
                        // streams; other items are silently ignored.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Reserve an id for our pending play intent
                            int requestId = IdGenerator.nextId();
                            Playlist activePlaylist = playlist;
                            String trackTitle = audioItem.title;
                            Intent playIntent = new Intent("com.calvotro.marshmello.songs.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.calvotro.marshmello.songs.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.calvotro.marshmello.songs.extra.PLAYER_TYPE", 0);
                            if (activePlaylist != null) {
                                // Set playlist ID if we have one
                                playIntent.putExtra("com.calvotro.marshmello.songs.extra.PLAYLIST_ID",
                                        activePlaylist.id);
                            }
                            // Let the service know which playlist prefix we use
                            playIntent.putExtra("com.calvotro.marshmello.songs.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audioplayer_1588056434_4bb668d585_PlaylistManager.getPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.calvotro.marshmello.songs.extra.TITLE", trackTitle);
                            }
                            // Specify an intent to reload the current playlist
                            Intent expandIntent = Audioplayer_1588056434_4bb668d585_PlaylistManager.createLoadIntent(this,
                                    "Audioplayer_1588056434_4bb668d585_playlist.json");
                            playIntent.putExtra("com.calvotro.marshmello.songs.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(),
                                            expandIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                            if (pendingIntent != null) {
                                // With the cache service bound the download is requested directly;
                                // otherwise a DOWNLOAD intent starts the cache service with
                                // autoplay on and the same pending play intent.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.calvotro.marshmello.songs.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.calvotro.marshmello.songs.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.calvotro.marshmello.songs.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.calvotro.marshmello.songs.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:    // Cache (add to queue)
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        // Queue-only download, with the same downloadable and non-live checks as
                        // play-and-download; the fallback intent sets AUTOPLAY false so nothing
                        // plays when it finishes.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadUrl(audioItem.uri);
                            } else {
                                // If we don't have a cache service, use a service intent anyway
                                Intent cacheIntent = new Intent("com.calvotro.marshmello.songs.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.calvotro.marshmello.songs.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.calvotro.marshmello.songs.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13:    // Cancel (remove from queue)
                    // Cancelling needs a bound cache service; without one the request is dropped,
                    // since no fallback intent is sent.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:    // Cache and play
                case 15:    // Play
                    // Both cache-and-play and play simply play the chosen position.
                    this.playTrackAt(id);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:    // Resume
                    if (audioService == null || playlist == null) {
                        break;
                    }
                    // Acts only when the service holds this playlist and the chosen row is its
                    // current track; any other row does nothing.
                    if (!playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(id)) {
                        break;
                    }
                    audioService.skipCount = 0;
                    audioService.setAutoResume(false);
                    // Resume
                    {
                        Intent intent = new Intent(this.audioService.getPauseAction(),
                                null, this, this.audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:    // Pause
                    if (audioService == null || playlist == null) {
                        break;
                    }
                    // Same guard as the resume case: the service holds this playlist and the row
                    // is its current track; then the service's pause action is sent.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.skipCount = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(this.audioService.getPauseAction(),
                                null, this, this.audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18:    // Stop
                    if (audioService == null || playlist == null) {
                        break;
                    }
                    boolean refresh = false;
                    // For the playing track the service seeks to 0 and the cached position is
                    // reset; for any other track only the cached position is reset, which requires
                    // the cache service; the list redraws whenever either happened.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.skipCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.savePosition(playlist.getUri(id), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        // Make sure we reset the cache item
                        audioCacheService.savePosition(playlist.getUri(id), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:    // Delete (from cache)
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // Deletes the cached copy directly when the cache service is bound,
                            // otherwise through a DELETE intent to the cache service.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                // If we don't have a cache service, use a service intent anyway
                                Intent deleteIntent = new Intent("com.calvotro.marshmello.songs.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.calvotro.marshmello.songs.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }


    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Enable broadcasts within the app
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1588056434_4bb668d585_activity_title);

        // Inflate music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls come from a view stub; NO_ID keeps the inflated layout's own id, and a
        // failed inflate hides the stub so the screen still works without controls.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                // Something went wrong
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because updatePlayPauseButtons switches
        // their visibility on every state change.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the branding ID
        if (brandingId == -1) {
            brandingId = AppSettings.getBrandingId(this);
        }

        // Restore the saved state
        boolean trackInfoPending;
        // Restored keys mirror onSaveInstanceState; a restored pendingItem means an info fetch was
        // in progress, so it counts as pending track info just like an open info dialog.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadStatusUrl = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // A restored status line is put back on the title view so an error message shown
            // before recreation stays visible.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needsRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Check the intent, which will tell us whether an auto-play was requested
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack defaults to -1, meaning no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;

        // Check if we need to expand the playlist or not
        if (Audioplayer_1588056434_4bb668d585_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                needsRefresh = playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audioplayer_1588056434_4bb668d585_track_types,
                                R.array.Audioplayer_1588056434_4bb668d585_track_files);
            }
            if (Audioplayer_1588056434_4bb668d585_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
            // Until the manager's work ends, the list shows the playlist that the manager holds.
            this.playlist = Audioplayer_1588056434_4bb668d585_PlaylistManager.getCurrentPlaylist();
            if (this.playlist != null) {
                this.refreshPlaylistView();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1588056434_4bb668d585_track_types,
                    R.array.Audioplayer_1588056434_4bb668d585_track_files);
            // An expandable playlist is loaded from its JSON file no older than one day; when track
            // info is shown or pending, 0 is passed instead.
            if (playlistExpandable) {
                needsRefresh = true;
                // By default we don't load a playlist file older than a day
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || trackInfoPending) {
                    maxAgeMillis = 0;
                }
                // Load the playlist file
                this.loadPlaylistFile(maxAgeMillis);
            } else {
                // The playlist can't be expanded, so build it from the resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
                        this);
                builder.path = "Audioplayer_1588056434_4bb668d585/playlist_1";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Audioplayer_1588056434_4bb668d585_track_files,
                        R.array.Audioplayer_1588056434_4bb668d585_track_titles,
                        R.array.Audioplayer_1588056434_4bb668d585_track_descriptions,
                        R.array.Audioplayer_1588056434_4bb668d585_track_types);
                trackBuilder.sharingMode = Playlist.SharingMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = this.getClass().getName();
                this.playlist = trackBuilder.build();

                this.refreshPlaylistView();
            }
        }

        // Set the volume control stream to MUSIC
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize the content ad view
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the screen rotation, saving it for later comparison
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply our theme colors
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:     // Track info dialog
                // Inflate our custom layout
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Now use the builder to add our custom view
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:     // Waiting dialog
                // Indeterminate waiting dialog shown while track info loads; cancelling it cancels
                // the running task, clears the pending item and removes the dialog so the next
                // request builds a fresh one, but only when a task is running.
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:    // Let Andromo handle other dialogs
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(this.shareMenuAllowed) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Configure the refresh icon
        if (this.needsRefresh) {
            // Save a pointer
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // Start animating now (in case we're already running)
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class overload that also takes the inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /** Delayed loading of ads */
    @Override
    public void onDelayedAdLoad() {
        // Content ads are loaded again after the base class's delayed ad step.
        super.onDelayedAdLoad();
        // Initialize the content ad view
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean wasHandled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before expansion so refreshPlaylistView can scroll
                // back to it when the expanded playlist arrives.
                this.saveListPosition();
                this.startPlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                wasHandled = true;
                break;
            case R.id.goto_current_track:
                // Going to the current track always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                wasHandled = true;
                break;
            case R.id.repeat_mode_off:
                // Repeat items change the mode only while a playlist exists; without one they go
                // to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    wasHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    wasHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    wasHandled = true;
                }
                break;
            case R.id.share: {
                String shareText = "";
                // Sharing prefers the service's now-playing text when a track is loaded, skipping
                // the no_track placeholder, and appends the URI of a remote item; otherwise it
                // describes the playlist's current item, and an empty result falls back to the app
                // name.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppSettings.getAppName(this, brandingId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                wasHandled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                // Stop is reported as handled even when no service is bound.
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(),
                            null, this, this.audioService.getClass());
                    startService(intent);
                }
                wasHandled = true;
                break;
        }
        return wasHandled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first fully visible row and the playlist state are saved every time the screen
        // pauses.
        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView view;

        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Track info dialog
                if (showingTrackInfo && trackInfoView != null) {
                    // Set Title
                    view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        // Update the existing view
                        view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    // Set Artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    // Set Album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    view = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    // Set Year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    view = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    // Set Shoutcast title
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    // Set description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    view = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);
                            // We have to post the scroll position because the
                            // dialog hasn't been fully updated yet
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Waiting dialog: start the task that loads the track info
                if (pendingItem != null) {
                    if (pendingItem.type.isLiveStream()) {
                        if (isStatusChanged(pendingItem.uri)) {
                            MetadataTask metadataTask = new MetadataTask(new ShowTrackInfoListener(this, pendingItem));
                            this.pendingTask = metadataTask;
                            metadataTask.execute(pendingItem.uri);
                        } else {
                            // Status hasn't changed so we don't fetch it again
                            this.uiHandler.post(new ShowTrackInfoTask(this, pendingItem));
                        }
                    } else if (pendingItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(new TrackInfoCallback(this, pendingItem));
                        this.pendingTask = assetTask;
                        try {
                            // Asset path is the playlist folder plus a slash and the file name, or
                            // the bare name when the folder is null or empty; for example folder
                            // tracks and file a.mp3 give tracks/a.mp3.
                            String filename = pendingItem.uri;
                            // Restored before this screen's playlist is loaded, the manager's is used.
                            Playlist source = playlist != null ? playlist : Audioplayer_1588056434_4bb668d585_PlaylistManager.getCurrentPlaylist();
                            String path = source != null ? source.folder : null;
                            String filepath = (path != null && !"".equals(path) ? path + "/" + filename : filename);
                            AssetFileDescriptor afd = getAssets().openFd(filepath);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if (this.uiHandler != null) {
                                this.uiHandler.post(new TrackInfoErrorTask(this));
                            }
                        }
                    } else {
                        MetadataFetcher fetcher = new MetadataFetcher(new TrackInfoCallback(this, pendingItem));
                        this.pendingTask = fetcher;
                        fetcher.execute(pendingItem.uri);
                    }
                } else {
                    // No pending item so we can just remove the dialog
                    if (this.uiHandler != null) {
                        this.uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check/update shuffle menu
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        // Check/update repeat mode
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdLoader.refresh();
            // Check the playlist status: expand it again or reload the saved file
            PlaylistStatus status = Audioplayer_1588056434_4bb668d585_PlaylistManager.readStatus
                    (this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the playlist file into the manager
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause resets the
        // flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            // Save the item we're getting track info on
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadStatusUrl);
        // Save showing track info state
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Save the scroll position in the info dialog if open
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

    @Override
    public void onStart() {
        super.onStart();

        // Update player type (we might have changed to using a different media type
        // while the activity was in the background)
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent intent = new Intent("com.calvotro.marshmello.songs.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.calvotro.marshmello.songs.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for broadcasts from the audio service
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.calvotro.marshmello.songs.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.calvotro.marshmello.songs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.calvotro.marshmello.songs.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.calvotro.marshmello.songs.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.calvotro.marshmello.songs.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register for broadcasts from the cache service
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.calvotro.marshmello.songs.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.calvotro.marshmello.songs.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.calvotro.marshmello.songs.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.calvotro.marshmello.songs.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.calvotro.marshmello.songs.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        // Listen for broadcasts about setting ringtones etc.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.calvotro.marshmello.songs.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.calvotro.marshmello.songs.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Register for broadcasts from the playlist manager
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.calvotro.marshmello.songs.Audioplayer_1588056434_4bb668d585.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.calvotro.marshmello.songs.Audioplayer_1588056434_4bb668d585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.calvotro.marshmello.songs.Audioplayer_1588056434_4bb668d585.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.calvotro.marshmello.songs.Audioplayer_1588056434_4bb668d585.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.calvotro.marshmello.songs.Audioplayer_1588056434_4bb668d585.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audioplayer_1588056434_4bb668d585_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the expandable playlist unless it's already being saved or expanded
            savePlaylistFile();
        }

        // Stop the sync task if running
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbind from the audio service, also from a bind that has not connected yet or whose
        // service went away
        if (this.serviceBound || bindingInProgress) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Unregister for broadcasts
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clear view references
        trackTitleView = null;
        progressBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            this.accentColor = color;
            LinearLayout controlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.accentColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that reconciles the cache service's records for every playlist item with the
     * files on disk and, when the audio service is bound, with what is playing; onPostExecute
     * redraws the list if anything changed. The activity field must be set before it runs.
     */
    class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {

        Audioplayer_1588056434_4bb668d585 activity;

        @Override
        protected Boolean doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean updated = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Both settings are read once for the whole pass.
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoQueue = CachePrefs.isAutoQueueEnabled();

                if (activity.audioService != null) {
                    boolean playingQueue = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is used so no entry
                    // of this playlist matches as playing.
                    AudioItem playingItem = playingQueue ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    CacheItem.Status status;
                    for (int i = 0; i < itemCount; i++) {
                        // Cancellation is checked before each item, so a cancel from onStop ends
                        // the loop early and onPostExecute is then skipped.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean trackPlaying = item.isSameTrack(playingItem);
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A file counts as present only when caching is enabled and the named
                            // file exists; a flagged item without one loses its flag, and a
                            // DOWNLOADED unflagged item is flagged if present or reset to NONE if
                            // not, so with caching disabled every DOWNLOADED item becomes NONE.
                            if (cacheItem.downloaded) {
                                // Item is marked downloaded
                                boolean exists = cacheEnabled &&
                                        activity.audioCacheService != null &&
                                        cacheItem.key != null && cacheItem.key.length() > 0 &&
                                        new File(activity.audioCacheService.getCachedPath(cacheItem.key)).exists();
                                if (!exists) {
                                    // File doesn't exist, so the downloaded flag is no longer
                                    // relevant
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                    updated = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                // Item is not marked downloaded but its status is DOWNLOADED
                                // Check if the file exists and mark it downloaded if it does
                                boolean exists = cacheEnabled &&
                                        activity.audioCacheService != null &&
                                        cacheItem.key != null && cacheItem.key.length() > 0 &&
                                        new File(activity.audioCacheService.getCachedPath(cacheItem.key)).exists();
                                if (exists) {
                                    // Item is marked downloaded
                                    activity.audioCacheService.setItemDownloaded(uri, true);
                                } else {
                                    // The downloaded file is gone, so clear its status
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.Status.NONE);
                                }
                                updated = true;
                            }
                            status = cacheItem.status;
                            // Queued items are queued again when auto-queue is on, and entries
                            // left as PLAYING or STREAMING for a track that is not the current one
                            // become STOPPED.
                            if (autoQueue && status == CacheItem.Status.QUEUED) {
                                // Queue items still waiting for download
                                if (item != null && item.isDownloadable()) {
                                    if (!item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadUrl(item.uri);
                                    }
                                }
                            } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                // Deal with items that reference a stopped track
                                if (!playingQueue || !trackPlaying) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    updated = true;
                                }
                            }
                        }
                        // If the item is currently playing, update the status to playing
                        if (playingQueue && trackPlaying) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                }
                                updated = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Just iterate over the list sync'ing the downloaded info
                    // This is more limited, but works when not bound to the audio service
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                // Item is marked downloaded
                                boolean exists = cacheEnabled &&
                                        activity.audioCacheService != null &&
                                        cacheItem.key != null && cacheItem.key.length() > 0 &&
                                        new File(activity.audioCacheService.getCachedPath(cacheItem.key)).exists();
                                if (!exists) {
                                    // File doesn't exist, so the downloaded flag is no longer
                                    // relevant
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                    updated = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                // Item is not marked downloaded but its status is DOWNLOADED
                                // Check if the file exists and mark it downloaded if it does
                                boolean exists = cacheEnabled &&
                                        activity.audioCacheService != null &&
                                        cacheItem.key != null && cacheItem.key.length() > 0 &&
                                        new File(activity.audioCacheService.getCachedPath(cacheItem.key)).exists();
                                if (exists) {
                                    // Item is marked downloaded
                                    activity.audioCacheService.setItemDownloaded(uri, true);
                                } else {
                                    // The downloaded file is gone, so clear its status
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.Status.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected void onPostExecute(Boolean isUpdated) {
            if (!isCancelled()) {
                if (isUpdated && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Redraws the rows on every change of the cache; all but a status change (the sync's own
         * changes are status changes) also reconcile the list with the cache.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
            if (!"com.calvotro.marshmello.songs.AudioCache.broadcast.STATUS_CHANGE".equals(intent.getAction())) {
                startCacheSync();
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles the audio service's broadcasts, but ignores all of them while the service is
         * playing a playlist other than this one.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Make sure the playlist we're playing is the current one
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.calvotro.marshmello.songs.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.calvotro.marshmello.songs.extra.STATE");
                intent.getIntExtra("com.calvotro.marshmello.songs.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to hold the exact name of a State constant.
                AudioService.State state = AudioService.State.valueOf
                        (stateName);

                switch (state) {
                    // Preparing shows the title and pause button, stops the blink and clears
                    // progress until the service reports time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Show pause, enable stop if enabled
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        // Clear progress and time display until channel
                        // reports actual time data
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Playing runs a full refresh, which also sets the seek bar maximum and
                        // restarts the progress poll.
                        refreshPlaybackUi();
                        // Show correct pause/return button
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        break;
                    case Paused:
                        // Show correct pause/return button
                        updatePlayPauseButtons(false);
                        if (statusBlinker != null) {
                            statusBlinker.start();
                        }
                        break;
                    // Stopped looks up the seek bar again because onStop may have dropped it,
                    // resets progress and clears the title unless it already shows no_track.
                    case Stopped:
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        // Show correct pause/return button
                        updatePlayPauseButtons(false);
                        stopStatusBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Every state change redraws the list so row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.calvotro.marshmello.songs.broadcast.POSITION_CHANGED".equals(action)) {

                if (progressBar != null) {
                    int position = intent.getIntExtra("com.calvotro.marshmello.songs.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
            } else if ("com.calvotro.marshmello.songs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Empty text becomes no_track, and while stopped any other text is blanked,
                // matching the Stopped case so a stale title does not return.
                String trackText = intent.getStringExtra("com.calvotro.marshmello.songs.extra.NOW_PLAYING_TEXT");
                if (trackText == null || trackText.length() == 0) {
                    trackText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService
                        .State.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    trackText = "";
                }
                setTrackTitle(trackText);

            } else if ("com.calvotro.marshmello.songs.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.calvotro.marshmello.songs.broadcast.ERROR".equals(action)) {

                // Errors are shown in the title line; refreshPlaybackUi only overwrites it when it
                // is null or no_track, so the message stays visible.
                String message = intent.getStringExtra("com.calvotro.marshmello.songs.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when a service is bound and holds the same playlist as this screen; most
        // actions use it to decide between commanding the service and changing only the screen's
        // selection.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        // Applies a shuffle mode to both playlist copies, updates the icon, saves the mode name
        // and optionally shows a toast.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // In shuffle mode we always generate a new shuffle index array
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // In shuffle mode we generate a new shuffle index array, but
            // only if the playlist being played isn't the same as this one
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's copy is reshuffled only when it is not the same as this screen's
                // playlist, so one shared playlist is not shuffled twice.
                if ((playlist != null ? !servicePlaylist.isSameAs(playlist) : true)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // Save new state
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_KEY, mode.name());
                // commit writes synchronously, so the saved mode is in place before getShuffleMode
                // runs again.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // The shuffle button is tinted with the active color when shuffling, and with the inactive
        // color and the plain shuffle icon otherwise.
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // ONE_TRACK shows the repeat-one icon in the active color; ALL_TRACKS and OFF share the
        // repeat icon and differ only in tint, active versus inactive.
        ImageView repeatImage = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // The service is told first, then this playlist, then the icon and the saved preference,
        // so all three agree after the call.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        // Save new state
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private SharedPreferences getPrefs() {
        // A named private file, so the saved modes are shared by every instance of this activity.
        return this.getSharedPreferences(SHARED_PREFS_KEY, MODE_PRIVATE);
    }

    private void loadPlaylistFile(long maxAgeMillis) {
        // Asks the playlist manager to load the playlist file if it is no older than maxAgeMillis;
        // the answer comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED which starts an
        // expansion.
        Intent intent = new Intent(
                "com.calvotro.marshmello.songs.Audioplayer_1588056434_4bb668d585.PlaylistManager.action.LOAD", null, Audioplayer_1588056434_4bb668d585
                .this, Audioplayer_1588056434_4bb668d585_PlaylistManager.class);
        intent.putExtra("com.calvotro.marshmello.songs.PlaylistManager.extra.FILENAME", "Audioplayer_1588056434_4bb668d585" +
                "_playlist.json");
        intent.putExtra("com.calvotro.marshmello.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylistFile() {
        Intent intent = new Intent(
                "com.calvotro.marshmello.songs.Audioplayer_1588056434_4bb668d585.PlaylistManager.action.SAVE", null, Audioplayer_1588056434_4bb668d585
                .this, Audioplayer_1588056434_4bb668d585_PlaylistManager.class);
        intent.putExtra("com.calvotro.marshmello.songs.PlaylistManager.extra.FILENAME", "Audioplayer_1588056434_4bb668d585" +
                "_playlist.json");
        // The playlist is handed to the manager through its static setter before the service
        // starts, so the SAVE request has something to write.
        Audioplayer_1588056434_4bb668d585_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void stopStatusBlink() {
        // Stops the blink and forces the time view visible so it cannot stay hidden mid-blink.
        if (this.statusBlinker != null && this.currentTimeView != null) {
            this.statusBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void applyThemeColors(int accentTextColor) {
        // -1 takes the toolbar theme's text color as the active color, keeping the previous one
        // when there is no toolbar theme; the inactive color is then derived from the active one,
        // and the shuffle and repeat icons get it until their update methods pick a tint by mode.
        if (accentTextColor == -1) {
            int toolbarTheme = ThemeAttributes.getThemeResId(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                // Set using the color scheme of the toolbar
                accentTextColor = ThemeAttributes.getTextColor(
                        ThemeAttributes.getColors(this, toolbarTheme));
                activeIconColor = accentTextColor;
            }
        } else {
            activeIconColor = accentTextColor;
        }
        // By default the inactive icons use the active icon color
        inactiveIconColor = activeIconColor;
        // Get the color scheme
        int toolbarTheme = ThemeAttributes.getThemeResId(this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // Set using the color scheme of the toolbar
            ThemeColors colorTheme = ThemeAttributes.getColors(this, toolbarTheme);
            inactiveIconColor = ThemeAttributes.getInactiveColor(colorTheme, activeIconColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackText = (TextView) findViewById(R.id.track_title);
        if (trackText != null) {
            trackText.setTextColor(activeIconColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeIconColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeIconColor);
        }
    }

    private void setTrackTitle(String title) {
        // statusText records the last title even when the view is missing; refreshPlaybackUi and
        // the broadcast receiver compare it with no_track.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call because onStop drops the field.
        this.progressBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.progressBar != null) {
            // With the service playing this playlist the bar is enabled, sized to the track
            // duration, set to the current position and the poll started; otherwise all controls
            // show zeros and no_track and the list redraws, since a different playlist may now be
            // loaded.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                this.progressBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    this.progressBar.setMax(audioService.getDuration());
                    // Retrieve now playing text only if it is not already set
                    // (to preserve error messages)
                    if (this.trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        this.progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        // Didn't find a valid position
                        this.progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTimeSeconds = audioService.getDuration();
                    setTotalTimeText(totalTimeSeconds != -1
                            ? TimeFormatter.formatTime(totalTimeSeconds) : "0:00");

                    if (audioService.isPlaying()) {
                        // Start progress time updater
                        this.progressBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.progressBar.setProgress(0);
                }
                // Set seek bar listener
                this.progressBar
                        .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar,
                                                          int progress,
                                                          boolean fromUser) {
                                // Only user drags seek, and only on this playlist; the time label
                                // follows the thumb either way.
                                if (fromUser && audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.formatTime(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                                // Intentionally do nothing
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                // Intentionally do nothing
                            }
                        });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                this.progressBar.setEnabled(false);
                this.progressBar.setProgress(0);
                // Show correct pause/return button
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopStatusBlink();
                // Notify the adapter that the data set has changed because a
                // different playlist may be loaded
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean showPause) {
        // A request to show pause is honored only while the service plays this playlist; exactly
        // one of play and pause is visible, so with another playlist playing, play is shown.
        showPause = (showPause && isPlayingCurrentPlaylist());
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility((showPause ? View.GONE : View.VISIBLE));
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility((showPause ? View.VISIBLE : View.GONE));
        }
    }

    private void setAsRingtoneOrSound(int trackIndex, int ringtoneType) {
        // Check for external storage availability
        if (!isStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
            return;
        }
        AudioItem item = null;
        if (this.playlist != null) {
            // Get selected item
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                } else {
                    // Ringtones can't be set on devices without telephony
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.calvotro.marshmello.songs.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.calvotro.marshmello.songs.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.calvotro.marshmello.songs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Any type other than alarm, notification or ringtone throws IllegalArgumentException; the
        // callers here pass only those three.
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The saved lookup supplies SEQUENTIAL as its default, so whenever preferences exist it
        // returns a mode; the playlist, service and fixed fallbacks apply only if getPrefs
        // returned null.
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same order as getShuffleMode: the saved value or OFF from preferences, and the playlist,
        // service and fixed OFF fallbacks only without preferences.
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored string is a name written by setRepeatMode, which valueOf turns back into
            // the constant.
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY,
                    Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE_KEY,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    private void showToast(String text) {
        // One toast is reused, so quick toggles replace the text instead of queueing several
        // toasts.
        if (text != null && text.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    private void restoreListPosition() {
        // Reads from the activity's own preferences file, where saveListPosition writes, not from
        // getPrefs.
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            int offset = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no fully visible row the layout manager reports NO_POSITION, which is saved as
            // 0 so a restore scrolls to the top.
            if (offset == RecyclerView.NO_POSITION) {
                offset = 0;
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Save the first completely visible list item
                    editor.putInt(LIST_INDEX_KEY, offset);
                    // Save the playlist state
                    if (playlist != null) {
                        // The playlist's player state name and current index are saved alongside
                        // the list position.
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(PLAYLIST_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void playTrackAt(int position) {
        // Selects the position in the screen's playlist, then, when the adapter has an item there
        // and the service is bound, gives the service this playlist and starts playing that index.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && this.audioService != null) {
            // Set the service playlist in case it got lost somehow
            this.audioService.setPlaylist(playlist);
            this.audioService.skipCount = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                    this.audioService.getClass());
            intent.putExtra("com.calvotro.marshmello.songs.extra.TRACK_INDEX", position);
            startService(intent);
            // Look up the track title view again
            this.trackTitleView = null;
            // Bind to the service if necessary
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    void showTrackInfo(AudioItem item, LoadedTrack track) {
        // Clear pending vars
        pendingTask = null;
        pendingItem = null;
        // Update UI thread
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastInfo;
                    // A real track gives the item title, a blank line and the stream's song title,
                    // for example "Radio", blank line, "Tune", plus a block of status, listener
                    // and bitrate lines; the shared empty instance, compared by reference, or a
                    // null track leaves just the title and no stream block.
                    if (track != null && track != LoadedTrack.empty()) {
                        String newline = System.getProperty("line.separator");
                        // Add the stream's song title if available
                        trackInfoTitle = (track.getSongTitle().length() > 0
                                ? item.title + newline + newline + track.getSongTitle()
                                : item.title);

                        shoutcastInfo = getString(track.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + newline
                                + getString(R.string.metadata_current_listeners,
                                track.currentListeners, track.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners,
                                track.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners,
                                track.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, track.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Reset all the static info
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Reset scroll position
                    trackInfoScrollY = 0;
                    // Show dialog
                    showingTrackInfo = true;
                    showDialog(2);
                    isStatusChanged(item.uri);
                }
            });
        }
    }

    /** Blanks the tags the dialog shows (artist, album, year). */
    void resetTrackInfo() {
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
    }

    /** Shows the dialog from its top again. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** Drops the look-up that was under way: its task and item. */
    void clearTrackInfoState() {
        pendingTask = null;
        pendingItem = null;
    }

    /** Reconciles the rows with the cache service in the background. */
    private void startCacheSync() {
        syncTask = new CacheSyncTask();
        syncTask.activity = this;
        syncTask.execute();
    }

    private boolean isStatusChanged(String uri) {
        // True when the URI is non-null and differs from lastBadStatusUrl; for example with
        // lastBadStatusUrl null any non-null URI counts as changed, and a null URI never does.
        if (uri != null && !uri.equals(lastBadStatusUrl)) {
            return true;
        }
        return false;
    }

    private static String getAnalyticsEventName() {
        // Always returns the same text: "Audio", an underscore and "event", lower-cased to
        // "audio_event".
        StringBuilder builder = new StringBuilder();

        builder.append("Audio");

        builder.append('_')
                .append("event");

        return builder.toString()
                .toLowerCase();
    }

    void startPlaylistExpand() {
        // Registers a default playlist with the manager, then sends the four track resource arrays
        // and the file name so the manager expands them and saves the result; the outcome arrives
        // as PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING.
        Intent intent = new Intent(
                "com.calvotro.marshmello.songs.Audioplayer_1588056434_4bb668d585.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audioplayer_1588056434_4bb668d585_PlaylistManager.class);

        // Set default playlist builder info
        Playlist.PlaylistBuilder builder = new Playlist
                .PlaylistBuilder(this);
        builder.path = "Audioplayer_1588056434_4bb668d585/playlist_1";
        builder.sharingMode = Playlist.SharingMode.AUTOMATIC;

        // Set playlist builder info for expand request
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audioplayer_1588056434_4bb668d585_PlaylistManager.setCurrentPlaylist(builder
                .build());

        // Pass the track resources to expand into the intent
        intent.putExtra("com.calvotro.marshmello.songs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1588056434_4bb668d585_track_files);
        intent.putExtra("com.calvotro.marshmello.songs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1588056434_4bb668d585_track_titles);
        intent.putExtra("com.calvotro.marshmello.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1588056434_4bb668d585_track_descriptions);
        intent.putExtra("com.calvotro.marshmello.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1588056434_4bb668d585_track_types);
        intent.putExtra("com.calvotro.marshmello.songs.PlaylistManager.extra.FILENAME",
                "Audioplayer_1588056434_4bb668d585_playlist.json");
        intent.putExtra("com.calvotro.marshmello.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The refresh animation starts now, or is deferred until the menu item exists.
        startRefreshAnimation();
    }

    private void stopRefreshAnimation() {
        // The flag is cleared even without a menu item, so a deferred animation is not started
        // later.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    private void refreshPlaylistView() {
        // Attaches an adapter the first time and swaps the playlist afterwards, restores the list
        // position, then runs any pending auto-play.
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this,
                    this, this, this.playlist, R.layout.audio_list_row_audioplayer_1588056434_4bb668d585));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        startCacheSync();

        this.restoreListPosition();

        if (playlist != null && audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist, so active playback is never interrupted; the requested track is
                // consumed even when it was not played.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    this.playTrackAt(0);
                }
            } else {
                // With no auto-play requested nothing else changes; autoPlayPending is reset only
                // after one of the auto-play branches ran.
                return;
            }
            autoPlayPending = false;
        }
    }

    // Hands the loaded playlist to the service, keeping the playing track selected
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                // A service playlist other than the loaded one that belongs to another playlist is
                // left in place and nothing is handed over.
                if (!servicePlaylist.isSameAs(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // Try to set the play index in the new playlist from the
                    // current track
                    int playingIndex = servicePlaylist.getCurrentIndex();
                    if (playingIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(playingIndex),
                            audioService.getCurrentItem())) {
                        // Find the playing item in our playlist
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            playingIndex = loadedPlaylist.indexOf(playingItem);
                            // Try again using its URI
                            if (playingIndex == -1) {
                                playingIndex = loadedPlaylist.indexOf(playingItem.uri);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(playingIndex)) {
                        loadedPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                // The loaded playlist takes the service's play state; when the service had no
                // playlist this step is skipped and the list is handed over as is.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.skipCount = 0;
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Remembers the action, then asks the user; the positive button opens the system
        // write-settings screen for this package, and the result returns through onActivityResult
        // with REQUEST_WRITE_SETTINGS.
        pendingPermissionCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.calvotro.marshmello.songs"));
                                startActivityForResult(intent,
                                        REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or cancelling drops the pending action.
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void handleStoragePermission(int requestCode, int trackIndex) {
        // Store permission request so we can try the same action again if we're
        // granted permission
        pendingPermissionCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Check permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Check if we should show permission rationale
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why we need to do this and ask for permission again
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audioplayer_1588056434_4bb668d585.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Already permitted
            switch (requestCode) {
                case PERMISSION_REQUEST_RINGTONE:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM_SOUND:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no per-app write-settings grant, so writing is assumed allowed.
        boolean write = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            write = Settings.System.canWrite(this);
        }
        return write;
    }

    private boolean hasTelephony() {
        // A missing telephony service counts as having telephony; only PHONE_TYPE_NONE reports
        // none, which hides the ringtone menu entry and blocks ringtone setting.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ||
                tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        // Only MEDIA_MOUNTED passes; read-only or removed storage returns false.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private void startRefreshAnimation() {
        // Start animating the refresh icon
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // Save requested animation for later so that we can start it when
            // the action is ready
            startProgressWhenReady = true;
        }
    }

    /**
     * Turns the playlist manager's broadcasts into playlist updates: loaded or expanded playlists
     * replace this screen's list and are synced to the service, a missing file starts an
     * expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.calvotro.marshmello.songs.Audioplayer_1588056434_4bb668d585.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
                    action)) {
                // Worked out before the playlist is replaced: true when the service has no
                // playlist or holds the one being replaced, and it decides whether the service
                // gets the new list.
                boolean playingCurrentPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The saved modes are read first and written onto the loaded playlist, so a reload
                // never undoes the user's shuffle and repeat choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1588056434_4bb668d585_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the loaded playlist
                    savePlaylistFile();

                    // A service that was on the old list also gets the new one, after
                    // syncServicePlaylist has had its chance to keep the playing index.
                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.skipCount = 0;
                    }
                    refreshPlaybackUi();
                    // Start updating status blinker if necessary
                    if (audioService != null) {
                        // Restarts the blinking time display when the service is paused on the
                        // reloaded playlist, as onServiceConnected does.
                        if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State
                                .Paused) {
                            if (statusBlinker != null) {
                                statusBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.calvotro.marshmello.songs.Audioplayer_1588056434_4bb668d585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No playlist file found - start expanding it
                startPlaylistExpand();
            } else if ("com.calvotro.marshmello.songs.Audioplayer_1588056434_4bb668d585.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The expanded case mirrors the loaded one but does not save the file here, since
                // the expansion request already asked the manager to save afterwards.
                boolean playingCurrentPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1588056434_4bb668d585_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.skipCount = 0;
                    }
                }
                // Stop the refresh animation
                stopRefreshAnimation();
            } else if ("com.calvotro.marshmello.songs.Audioplayer_1588056434_4bb668d585.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.calvotro.marshmello.songs.Audioplayer_1588056434_4bb668d585.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent
                        .getStringExtra("com.calvotro.marshmello.songs.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf needs the STATUS extra to hold an exact PlaylistStatus name; only
                    // ERROR_EXPANDING is acted on.
                    PlaylistStatus status = PlaylistStatus
                            .valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Stop refresh animation
                            stopRefreshAnimation();
                            break;
                    }
                }
            }

        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each ringtone result is told to the user in a toast.
            String action = intent.getAction();
            if ("com.calvotro.marshmello.songs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                Toast.makeText(context, R.string.sound_set, Toast.LENGTH_LONG).show();
            } else if ("com.calvotro.marshmello.songs.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(context, R.string.unable_to_set_sound, Toast.LENGTH_LONG).show();
            }
        }
    }

}
