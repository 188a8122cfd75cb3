/*
 * Receives the outcome of a metadata lookup for one track on behalf of the player screen: a result
 * is passed with the track to the owner's showTrackInfo, and a report for either listed error code
 * is stored on the owner.
 */
package com.calvotro.marshmello.songs;

final class ShowTrackInfoListener implements TrackListener.ResultListener {
    final AudioItem track;
    final Audioplayer_1588056434_4bb668d585 owner;

    ShowTrackInfoListener(final Audioplayer_1588056434_4bb668d585 owner, final AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    /**
     * Keeps the report for both of MetadataTask's error codes.
     */
    @Override
    public final void onStatus(final String report, final int code) {
        // Codes other than these two leave lastBadStatusUrl unchanged.
        switch (code) {
            case MetadataTask.ERROR_NOT_A_STATUS:
                owner.lastBadStatusUrl = report;
                break;
            case MetadataTask.ERROR_UNREACHABLE:
                owner.lastBadStatusUrl = report;
                break;
        }
    }

    @Override
    public final void onResult(final LoadedTrack resultData) {
        // The track held since construction goes along with the result, so the owner knows which
        // item it belongs to.
        this.owner.showTrackInfo(this.track, resultData);
    }
}
