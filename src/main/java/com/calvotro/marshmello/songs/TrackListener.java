package com.calvotro.marshmello.songs;

/**
 * Listeners for the status of a live stream, as MetadataTask reports it.
 */
interface TrackListener {

    interface ResultListener {
        /** The stream's status; LoadedTrack.empty() when it could not be had. */
        void onResult(LoadedTrack track);

        /**
         * Why the status could not be had: the stream's URL with MetadataTask.ERROR_UNREACHABLE
         * (-1) or MetadataTask.ERROR_NOT_A_STATUS (-3). Comes before onResult.
         */
        void onStatus(String streamUrl, int code);
    }
}
