package com.calvotro.marshmello.songs;

/**
 * Shows the track info dialog once the track info of an audio item is available.
 */
final class Audioplayer_1588146145_2f63f6a25f_TrackInfoCallback implements MetadataCallback {

    /**
     * Called on completion of a track info request
     * @param trackInfo The track info data, may be null
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so both are never on screen together.
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null track info leaves the artist, album and year fields empty rather than keeping
        // values from an earlier item.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast field is always cleared so that nothing is left over from a previous
        // stream.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.clearTrackInfoState();
        outer.showDialog(2);
    }

    final Audioplayer_1588146145_2f63f6a25f outer ;
    final AudioItem item ;
    Audioplayer_1588146145_2f63f6a25f_TrackInfoCallback(Audioplayer_1588146145_2f63f6a25f outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
}
