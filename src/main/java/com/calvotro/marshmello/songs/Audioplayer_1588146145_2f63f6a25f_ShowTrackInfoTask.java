package com.calvotro.marshmello.songs;

/**
 * Shows the track info dialog with only the audio item's own title and description.
 */
final class Audioplayer_1588146145_2f63f6a25f_ShowTrackInfoTask implements Runnable {

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        // Unlike Audioplayer_1588146145_2f63f6a25f_TrackInfoCallback, clearTrackInfoState runs here before the
        // fields are filled, not after resetTrackInfoScroll.
        outer.clearTrackInfoState();
        outer.trackInfoTitle = item.title;
        // All fields except the title and description are cleared, so no data from an earlier item
        // is shown.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audioplayer_1588146145_2f63f6a25f outer ;
    final AudioItem item ;
    Audioplayer_1588146145_2f63f6a25f_ShowTrackInfoTask(final Audioplayer_1588146145_2f63f6a25f outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
}
