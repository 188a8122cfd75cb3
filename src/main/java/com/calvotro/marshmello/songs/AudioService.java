package com.calvotro.marshmello.songs;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the playlist it is given with MediaPlayer: ASSET tracks from the playlist's asset folder,
 * the others from their URL. The screens start it with its actions, bind it (ServiceBinder) and
 * follow it through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String TAG = "AudioService";

    private static final String ACTION_PREFIX = "com.calvotro.marshmello.songs.audio.action.";
    static final String ACTION_START = ACTION_PREFIX + "START";
    static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    private static final String EXTRA_PREFIX = "com.calvotro.marshmello.songs.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
    private static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = "com.calvotro.marshmello.songs.PlaylistManager.extra.PLAYLIST_ID";

    private static final String BROADCAST_PREFIX = "com.calvotro.marshmello.songs.broadcast.";
    static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    public enum State { Preparing, Playing, Paused, Stopped }

    /** The playlist a PlaylistManager read last; a PLAY that waits for that load takes it. */
    private static volatile Playlist loadedPlaylist;

    /** Tracks skipped in a row because they failed to play; at the playlist's size it stops. */
    public int skipCount;

    private Playlist playlist;
    private State state = State.Stopped;
    /** A PLAY of the paused track resumes it; set on pause, cleared by a new track. */
    private boolean autoResume;
    private MediaPlayer player;
    private boolean trackLoaded;
    private boolean streaming;
    private AudioItem currentItem;
    /** The TITLE of a PLAY that waits for its playlist to load. */
    private String pendingTitle;
    private int playerType;
    private LocalBroadcastManager broadcaster;
    private BroadcastReceiver loadReceiver;

    /** Called by the PlaylistManagers when they have read a playlist file. */
    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
        if (Playlist.logState()) {
            Log.d(TAG, "Playlist " + playlist.id + " loaded, " + playlist.size() + " tracks");
        }
    }

    /** Called by the PlaylistManagers with the playlist they have expanded. */
    static void onPlaylistExpanded(Playlist playlist) {
        if (Playlist.logState()) {
            Log.d(TAG, "Playlist " + playlist.id + " expanded, " + playlist.size() + " tracks");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                onPlay(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                if (state == State.Playing) {
                    player.pause();
                    autoResume = true;
                    setState(State.Paused);
                } else if (state == State.Paused) {
                    player.start();
                    setState(State.Playing);
                }
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null && playlist.previous()) {
                    play(playlist.getCurrentIndex());
                }
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
                    play(playlist.getCurrentIndex());
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        stopWaitingForPlaylist();
        super.onDestroy();
    }

    /**
     * Plays TRACK_INDEX of the playlist it holds, or, when PLAYLIST_ID names another playlist,
     * sends PLAYLIST_LOAD_INTENT and, Preparing with TITLE as its text, plays once that
     * PlaylistManager's PLAYLIST_LOADED arrives (PLAYLIST_NOT_LOADED or ERROR stop it).
     */
    private void onPlay(Intent intent) {
        final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        stopWaitingForPlaylist();
        if (playlistId == null || loadIntent == null || (playlist != null && playlistId.equals(playlist.id))) {
            play(index);
            return;
        }
        final String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        loadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                Playlist loaded = loadedPlaylist;
                if (!(prefix + "broadcast.PLAYLIST_LOADED").equals(broadcast.getAction())) {
                    String message = getString(R.string.unable_to_play_track, getNowPlayingText());
                    stop();
                    broadcaster.sendBroadcast(broadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
                } else if (loaded != null && playlistId.equals(broadcast.getStringExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID))) {
                    stopWaitingForPlaylist();
                    setPlaylist(loaded);
                    play(index);
                }
            }
        };
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.registerReceiver(loadReceiver, filter);
        releasePlayer();
        pendingTitle = intent.getStringExtra(EXTRA_TITLE);
        setState(State.Preparing);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            Log.w(TAG, "Playlist load intent cancelled", e);
            stop();
        }
    }

    private void stopWaitingForPlaylist() {
        if (loadReceiver != null) {
            broadcaster.unregisterReceiver(loadReceiver);
            loadReceiver = null;
        }
        pendingTitle = null;
    }

    /**
     * Plays the track at index, or the current one (else the first) for an invalid index; a
     * paused track with autoResume set resumes where it paused.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        if (autoResume && state == State.Paused && item.isSameTrack(currentItem)) {
            player.start();
            setState(State.Playing);
            return;
        }
        releasePlayer();
        autoResume = false;
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor afd = getAssets().openFd(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                streaming = false;
            } else {
                String source = getSource(item);
                streaming = source.equals(item.uri);
                player.setDataSource(source);
            }
        } catch (IOException e) {
            Log.w(TAG, "Unable to play " + item.uri, e);
            failed();
            return;
        }
        broadcaster.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        broadcaster.sendBroadcast(broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        setState(State.Preparing);
        player.prepareAsync();
    }

    /**
     * Where a remote item plays from: its downloaded copy in the shared audio cache (the file that
     * the screens make current) when there is one, else its URL.
     */
    private String getSource(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        return cache != null && cache.isCached(item.uri) ? cache.getCachedPath(item.uri) : item.uri;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        trackLoaded = true;
        skipCount = 0;
        mp.start();
        setState(State.Playing);
    }

    /** At a track's end: the next track by the repeat and shuffle modes, or stop. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.w(TAG, "MediaPlayer error " + what + "/" + extra + " on " + currentItem.uri);
        failed();
        return true;
    }

    /** Reports the failed track, then skips to the next one until every track has failed. */
    private void failed() {
        String message = getString(R.string.unable_to_play_track, getNowPlayingText());
        skipCount++;
        boolean skip = playlist != null && skipCount < playlist.size() && playlist.next(Playlist.AdvanceMode.MANUAL);
        if (!skip) {
            stop();
        }
        broadcaster.sendBroadcast(broadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
        if (skip) {
            play(playlist.getCurrentIndex());
        }
    }

    private void stop() {
        stopWaitingForPlaylist();
        releasePlayer();
        autoResume = false;
        setState(State.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        trackLoaded = false;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcaster.sendBroadcast(broadcast(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
        if (newState == State.Stopped) {
            stopForeground(true);
        } else {
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(newState == State.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                    .setContentTitle(getNowPlayingText())
                    .setOngoing(true)
                    .build());
        }
    }

    private static Intent broadcast(String action) {
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Hands over the playlist that the next PLAY, PREVIOUS or NEXT works on. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /** In ms; -1 when no track is loaded. */
    public int getCurrentPosition() {
        return trackLoaded ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 when unknown (no track loaded, or a live stream). */
    public int getDuration() {
        return trackLoaded ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (trackLoaded) {
            player.seekTo(position);
            broadcaster.sendBroadcast(broadcast(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    /** A track is prepared, so its duration and position are valid. */
    public boolean isTrackLoaded() {
        return trackLoaded;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** The current track plays from the network rather than from the assets or the cache. */
    public boolean isStreaming() {
        return streaming;
    }

    /** The track last started; null before the first. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The current track's title (its URI when it has none); while a PLAY waits for its playlist,
     * that PLAY's TITLE; "" when there is none.
     */
    public String getNowPlayingText() {
        if (pendingTitle != null || currentItem == null) {
            return pendingTitle != null ? pendingTitle : "";
        }
        return currentItem.title != null && !currentItem.title.isEmpty() ? currentItem.title : currentItem.uri;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
