package com.calvotro.marshmello.songs;

final class Audioplayer_1588145580_f7543d5ff1$18
        implements Runnable {
    final Audioplayer_1588145580_f7543d5ff1 owner;
    final AudioItem val$item;

    Audioplayer_1588145580_f7543d5ff1$18(Audioplayer_1588145580_f7543d5ff1 owner, AudioItem item) {
        this.owner = owner;
        this.val$item = item;
    }

    @Override
    public final void run()
    {
        // This takes the same steps as the details callback but uses only the item's title and
        // URL. The metadata fields are blanked so the dialog shows nothing left over from an
        // earlier track.
        this.owner.removeDialog(3);
        Audioplayer_1588145580_f7543d5ff1.access$5300(this.owner);
        Audioplayer_1588145580_f7543d5ff1.access$5500(this.owner);
        this.owner.trackTitle = this.val$item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackGenre = "";
        this.owner.trackComment = "";
        this.owner.trackUrl = this.val$item.url;
        Audioplayer_1588145580_f7543d5ff1.access$5100(this.owner);
        this.owner.trackInfoShown = true;
        this.owner.showDialog(2);
    }
}
