package com.calvotro.marshmello.songs;

final class Audioplayer_1588145580_f7543d5ff1$17
        implements TrackDetailsCallback {
    final Audioplayer_1588145580_f7543d5ff1 owner;
    final AudioItem val$item;

    Audioplayer_1588145580_f7543d5ff1$17(Audioplayer_1588145580_f7543d5ff1 owner, AudioItem item) {
        this.owner = owner;
        this.val$item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails details)
    {
        // Dialog 3 is taken down and dialog 2 shown at the end. The owner's track fields are all
        // set first, so the dialog reads complete data.
        this.owner.removeDialog(3);
        Audioplayer_1588145580_f7543d5ff1.access$5300(this.owner);
        this.owner.trackTitle = this.val$item.title;
        // With no details, artist, album and genre become empty strings instead of null, so the
        // dialog never reads stale or null values.
        if (details != null)
        {
            this.owner.trackArtist = details.artist;
            this.owner.trackAlbum = details.album;
            this.owner.trackGenre = details.genre;
        }
        else
        {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackGenre = "";
        }
        // The comment field is always cleared. Details never supply it.
        this.owner.trackComment = "";
        this.owner.trackUrl = this.val$item.url;
        Audioplayer_1588145580_f7543d5ff1.access$5100(this.owner);
        this.owner.trackInfoShown = true;
        Audioplayer_1588145580_f7543d5ff1.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}
