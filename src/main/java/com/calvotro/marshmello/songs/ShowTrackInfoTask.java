/*
 * Runnable that opens the owner's track-info dialog for one track, filling the title and
 * description from the track and blanking artist, album, year and shoutcast. Before filling the
 * fields, it removes dialog 3 and resets and clears the owner's track-info state. It then resets
 * the scroll, sets showingTrackInfo and shows dialog 2.
 */
package com.calvotro.marshmello.songs;

final class ShowTrackInfoTask implements Runnable {
    final AudioItem track;
    final Audioplayer_1588056434_4bb668d585 owner;

    ShowTrackInfoTask(final Audioplayer_1588056434_4bb668d585 owner, final AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        this.owner.clearTrackInfoState();
        // The fields are set after resetTrackInfo and clearTrackInfoState have run.
        this.owner.trackInfoTitle = this.track.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.track.description;
        this.owner.resetTrackInfoScroll();
        // The flag is set before showDialog, so it is already true when the dialog appears.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
