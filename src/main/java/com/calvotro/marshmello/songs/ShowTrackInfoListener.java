package com.calvotro.marshmello.songs;

final class ShowTrackInfoListener implements TrackListener.ResultListener {
    final AudioItem track;
    final Audioplayer_1588056434_4bb668d585 owner;

    ShowTrackInfoListener(final Audioplayer_1588056434_4bb668d585 owner, final AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    /**
     * Keeps the report for status codes -3 and -1.
     */
    @Override
    public final void onStatus(final String report, final int code) {
        switch (code) {
            case -3:
                owner.lastStatusHtml = report;
                break;
            case -1:
                owner.lastStatusHtml = report;
                break;
        }
    }

    @Override
    public final void onResult(final LoadedTrack resultData) {
        this.owner.showTrackInfo(this.track, resultData);
    }
}
