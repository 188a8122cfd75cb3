package com.calvotro.marshmello.songs;

final class Audioplayer_1588145580_f7543d5ff1$16
        implements MetadataTask.TrackListener {
    final Audioplayer_1588145580_f7543d5ff1 owner;
    final AudioItem val$item;

    Audioplayer_1588145580_f7543d5ff1$16(Audioplayer_1588145580_f7543d5ff1 owner, AudioItem item) {
        this.owner = owner;
        this.val$item = item;
    }

    @Override
    public final void onTrackLoaded(LoadedTrack track)
    {
        Audioplayer_1588145580_f7543d5ff1.access$3300(this.owner, this.val$item, track);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only codes -3 and -1 store the message. Every other status code is ignored.
        if ((code == -3) || (code == -1))
            this.owner.errorMessage = message;
    }
}
