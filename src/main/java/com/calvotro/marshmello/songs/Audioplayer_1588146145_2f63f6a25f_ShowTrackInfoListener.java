package com.calvotro.marshmello.songs;

/**
 * Receives the result of a track listing request for an audio item.
 */
final class Audioplayer_1588146145_2f63f6a25f_ShowTrackInfoListener implements TrackListener.ResultListener {

    /**
     * Called on completion of a track listing request
     *
     * @param data The track listing data
     */
    @Override
    public final void onResult(LoadedTrack data) {
        outer.showTrackInfo(item, data);
    }

    @Override
    public final void onStatus(String receivedData, int errorCode) {
        // Only error codes -3 and -1 keep the received data on the outer object; other codes are
        // ignored without any feedback.
        if (errorCode == -3 || errorCode == -1) {
            outer.lastBadHtml = receivedData;
        }
    }

    final Audioplayer_1588146145_2f63f6a25f outer ;
    final AudioItem item ;

    Audioplayer_1588146145_2f63f6a25f_ShowTrackInfoListener(Audioplayer_1588146145_2f63f6a25f outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
}
