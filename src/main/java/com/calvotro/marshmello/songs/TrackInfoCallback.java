/*
 * Callback that fills the owner's track-info fields from a metadata result for one track and then
 * shows dialog 2 after removing dialog 3. The title and description come from the track; artist,
 * album and year come from the result, and a null result leaves them empty.
 */
package com.calvotro.marshmello.songs;

final class TrackInfoCallback implements MetadataCallback {
    final AudioItem track;
    final Audioplayer_1588056434_4bb668d585 owner;

    TrackInfoCallback(final Audioplayer_1588056434_4bb668d585 owner, final AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();

        this.owner.trackInfoTitle = this.track.title;

        // A null result blanks the three fields instead of copying nulls into them.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        // The shoutcast field is blanked whatever the result.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.track.description;
        this.owner.resetTrackInfoScroll();
        this.owner.showingTrackInfo = true;
        // Unlike ShowTrackInfoTask, state is cleared after the fields are filled and the scroll reset.
        this.owner.clearTrackInfoState();
        this.owner.showDialog(2);
    }
}
