package com.calvotro.marshmello.songs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file, a remote file, a live stream or a remote playlist file
 * that expansion turns into the tracks it lists.
 */
public class AudioItem implements Parcelable {

    /** The track types, written by name in the screens' _track_types arrays. */
    public enum Type {
        /** A file in the playlist's asset folder. */
        ASSET,
        /** A file at a URL, which the cache can download. */
        REMOTE,
        /** A live stream at a URL: it has no end and is not downloaded. */
        STREAM,
        /** A remote playlist file (Playlist.PlaylistExpander): its lines are the tracks. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, "", "", Type.ASSET);

    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    /** The asset file name (in the playlist's folder) or the URL; also the cache key. */
    public String uri;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A placeholder that matches no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** The item has a URL worth sharing. */
    public boolean isRemote() {
        return type != Type.ASSET;
    }

    public boolean isDownloadable() {
        return type == Type.REMOTE;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** The same uri, type and title; the empty item matches nothing. */
    public boolean isSameTrack(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri) && type == other.type
                && (title == null ? other.title == null : title.equals(other.title));
    }

    /** Two nulls are the same track; a null and an item are not. */
    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
