package com.calvotro.marshmello.songs;

/**
 * Receives the result of a track listing request for an audio track.
 */
final class Audioplayer_1588146145_2f63f6a25f_ShowTrackInfoListener implements TrackListener.ResultListener {

    /**
     * Called on completion of a track listing request
     *
     * @param data The track listing data
     */
    @Override
    public final void onResult(LoadedTrack data) {
        owner.showTrackInfo(track, data);
    }

    @Override
    public final void onStatus(String report, int errorCode) {
        // Only ERROR_NOT_A_STATUS and ERROR_UNREACHABLE keep the report on the owner object; other
        // codes are ignored without any feedback.
        if (errorCode == MetadataTask.ERROR_NOT_A_STATUS || errorCode == MetadataTask.ERROR_UNREACHABLE) {
            owner.lastBadStatusUrl = report;
        }
    }

    final Audioplayer_1588146145_2f63f6a25f owner;
    final AudioItem track;

    Audioplayer_1588146145_2f63f6a25f_ShowTrackInfoListener(Audioplayer_1588146145_2f63f6a25f owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }
}
