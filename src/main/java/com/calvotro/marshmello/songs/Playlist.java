package com.calvotro.marshmello.songs;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, the current one, and the order they play in. The id is the path the
 * screen gives its builder ("<screen>/playlist_1"); the same path is the playlist's folder under
 * the app's assets, where its ASSET tracks are.
 */
public class Playlist {
    private static final String TAG = "Playlist";

    /** MANUAL: the user asked for the next track; AUTOMATIC: the current track has ended. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Set by the screens on their builders; nothing reads it. */
    public enum SharingMode { AUTOMATIC }

    public String id;
    public String name;
    /** The asset folder of the ASSET tracks; null or empty for the assets' root. */
    public String folder;
    public String title;
    public String subtitle;
    public String description;
    public String artwork;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /** The play order in SHUFFLE mode, made by shuffle(). */
    private int[] order;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.folder = id;
        this.items = items;
    }

    /** True when the tracks hold a remote playlist file that the PlaylistManager must expand. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length; i++) {
            if (AudioItem.Type.valueOf(types[i]) == AudioItem.Type.PLAYLIST && !files[i].isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** Whether playlist state is logged: adb shell setprop log.tag.Playlist DEBUG. */
    public static boolean logState() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /** -1 when no track is selected. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist (the same id), not necessarily the same object; null is none. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /** The same object. */
    public boolean isSameAs(Object other) {
        return other == this;
    }

    /** The same tracks in the same order. */
    public boolean contentEquals(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Makes a new play order for SHUFFLE mode that starts with the current track. */
    public void shuffle() {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            list.add(i);
        }
        Collections.shuffle(list);
        if (isValidIndex(currentIndex)) {
            list.remove(Integer.valueOf(currentIndex));
            list.add(0, currentIndex);
        }
        order = new int[list.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = list.get(i);
        }
    }

    /**
     * Moves to the next track in play order; AUTOMATIC under ONE_TRACK stays on the current one.
     * Past the last track it wraps under ALL_TRACKS, else returns false and stays.
     */
    public boolean next(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /** Moves to the previous track in play order; before the first it wraps under ALL_TRACKS. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) - 1 : 0;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = trackAt(position);
        return true;
    }

    private int[] playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return null;
        }
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return order;
    }

    private int trackAt(int position) {
        int[] playOrder = playOrder();
        return playOrder == null ? position : playOrder[position];
    }

    /** -1 for a track not in the list. */
    private int positionOf(int index) {
        int[] playOrder = playOrder();
        if (playOrder == null) {
            return isValidIndex(index) ? index : -1;
        }
        for (int position = 0; position < playOrder.length; position++) {
            if (playOrder[position] == index) {
                return position;
            }
        }
        return -1;
    }

    private static String string(JSONObject json, String name) throws JSONException {
        return json.isNull(name) ? null : json.getString(name);
    }

    /** Builds a screen's playlist from its four string arrays (files, titles, descriptions, types). */
    public static class PlaylistBuilder {
        /** The playlist's id and asset folder. */
        public String path;
        public SharingMode sharingMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** The screen's class name; nothing reads it. */
        public String ownerClassName;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        /** Adds every entry as it stands; a PLAYLIST entry stays one item until it is expanded. */
        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.valueOf(types[i])));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(path, null, new ArrayList<>(items));
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Builds a playlist from the four string arrays on a worker thread, turning each PLAYLIST entry
     * into the tracks its remote file lists. That file is read line by line: "#EXTINF:<seconds>,
     * <title>" names the track on the next line, other lines starting with # are skipped, and
     * every other line is a track's URL, relative to the file's own URL or absolute. Listed tracks
     * are REMOTE and carry the entry's description.
     */
    public static class PlaylistExpander {
        public String title;
        public String subtitle;
        public String description;
        public String artwork;
        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistFile.State state = PlaylistFile.State.PENDING;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            moveTo(PlaylistFile.State.RUNNING);
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                    if (type == AudioItem.Type.PLAYLIST) {
                        readList(files[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                moveTo(PlaylistFile.State.DONE);
            } catch (IOException e) {
                Log.w(TAG, "Unable to expand playlist " + id, e);
                moveTo(PlaylistFile.State.FAILED);
            }
            return this;
        }

        private void readList(String listUrl, String description) throws IOException {
            URL base = new URL(listUrl);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(base.openStream(), "UTF-8"))) {
                String trackTitle = null;
                String line;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        trackTitle = line.substring(line.indexOf(',') + 1);
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        items.add(new AudioItem(new URL(base, line).toString(),
                                trackTitle != null ? trackTitle : line, description, AudioItem.Type.REMOTE));
                        trackTitle = null;
                    }
                }
            }
        }

        /** The expanded playlist, or null when expansion failed or was cancelled. */
        public Playlist build() {
            if (state != PlaylistFile.State.DONE) {
                return null;
            }
            Playlist playlist = new Playlist(id, name, new ArrayList<>(items));
            playlist.title = title;
            playlist.subtitle = subtitle;
            playlist.description = description;
            playlist.artwork = artwork;
            return playlist;
        }

        public void cancel() {
            state = PlaylistFile.State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistFile.State.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistFile.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFile.State.RUNNING;
        }

        private void moveTo(PlaylistFile.State next) {
            if (state != PlaylistFile.State.CANCELLED) {
                state = next;
            }
        }
    }

    /**
     * A playlist file in the app's files folder: JSON with a "timestamp" (the save time in ms) and
     * the playlist. open reads the file and its timestamp; readPlaylist makes the playlist of it.
     */
    public static class PlaylistFile {
        /** The file's work, and (CANCELLED) the flag that stops it; also the expander's. */
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile State state = State.PENDING;
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** A missing file throws FileNotFoundException; an unreadable one marks this failed. */
        public void open(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            moveTo(State.RUNNING);
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, read);
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                moveTo(State.DONE);
            } catch (JSONException e) {
                Log.w(TAG, "Unreadable playlist file " + filename, e);
                moveTo(State.FAILED);
            } catch (IOException e) {
                moveTo(State.FAILED);
                throw e;
            }
        }

        public Playlist readPlaylist(Context context) throws IOException {
            try {
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(string(track, "uri"), string(track, "title"),
                            string(track, "description"), AudioItem.Type.valueOf(track.getString("type")));
                    item.album = string(track, "album");
                    item.artist = string(track, "artist");
                    item.year = string(track, "year");
                    items.add(item);
                }
                Playlist loaded = new Playlist(string(json, "id"), string(json, "name"), items);
                loaded.folder = string(json, "folder");
                loaded.title = string(json, "title");
                loaded.subtitle = string(json, "subtitle");
                loaded.description = string(json, "description");
                loaded.artwork = string(json, "artwork");
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Unreadable playlist " + e.getMessage(), e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            moveTo(State.RUNNING);
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                timestamp = System.currentTimeMillis();
                JSONObject out = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("name", playlist.name).put("folder", playlist.folder).put("title", playlist.title)
                        .put("subtitle", playlist.subtitle).put("description", playlist.description)
                        .put("artwork", playlist.artwork).put("tracks", tracks);
                try (OutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    file.write(out.toString().getBytes("UTF-8"));
                }
                moveTo(State.DONE);
            } catch (JSONException e) {
                moveTo(State.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                moveTo(State.FAILED);
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        private void moveTo(State next) {
            if (state != State.CANCELLED) {
                state = next;
            }
        }
    }
}
