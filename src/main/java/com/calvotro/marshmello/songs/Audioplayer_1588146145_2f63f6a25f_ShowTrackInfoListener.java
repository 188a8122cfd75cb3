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
    public final void onStatus(String report, int errorCode) {
        // Only ERROR_NOT_A_STATUS and ERROR_UNREACHABLE keep the report on the outer object; other
        // codes are ignored without any feedback.
        if (errorCode == MetadataTask.ERROR_NOT_A_STATUS || errorCode == MetadataTask.ERROR_UNREACHABLE) {
            outer.lastBadStatusUrl = report;
        }
    }

    final Audioplayer_1588146145_2f63f6a25f outer ;
    final AudioItem item ;

    Audioplayer_1588146145_2f63f6a25f_ShowTrackInfoListener(Audioplayer_1588146145_2f63f6a25f outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
}
