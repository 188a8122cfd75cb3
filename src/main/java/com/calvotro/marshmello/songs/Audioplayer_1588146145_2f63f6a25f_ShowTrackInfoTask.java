package com.calvotro.marshmello.songs;

/**
 * Shows the track info dialog with only the audio item's own title and description.
 */
final class Audioplayer_1588146145_2f63f6a25f_ShowTrackInfoTask implements Runnable {

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // Unlike Audioplayer_1588146145_2f63f6a25f_TrackInfoCallback, clearTrackInfoState runs here before the
        // fields are filled, not after resetTrackInfoScroll.
        owner.clearTrackInfoState();
        owner.trackInfoTitle = track.title;
        // All fields except the title and description are cleared, so no data from an earlier item
        // is shown.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audioplayer_1588146145_2f63f6a25f owner;
    final AudioItem track;
    Audioplayer_1588146145_2f63f6a25f_ShowTrackInfoTask(final Audioplayer_1588146145_2f63f6a25f owner, final AudioItem track) {
        this.owner = owner;
        this.track = track;
    }
}
