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
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = track.title;
        // A null track info leaves the artist, album and year fields empty rather than keeping
        // values from an earlier item.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared so that nothing is left over from a previous
        // stream.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.clearTrackInfoState();
        owner.showDialog(2);
    }

    final Audioplayer_1588146145_2f63f6a25f owner;
    final AudioItem track;
    Audioplayer_1588146145_2f63f6a25f_TrackInfoCallback(Audioplayer_1588146145_2f63f6a25f owner, final AudioItem track) {
        this.owner = owner;
        this.track = track;
    }
}
