package com.calvotro.marshmello.songs;

import android.widget.Toast;

/**
 * Closes the loading dialog and reports that no track info could be retrieved.
 */
final class Audioplayer_1588146145_2f63f6a25f_TrackInfoErrorTask implements Runnable {

    @Override
    public final void run() {
        // The loading dialog 3 is removed before the toast so it does not stay on screen after the
        // failure.
        owner.removeDialog(3);
        // The owner is passed as the Context, so it must still be valid when this runs.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1588146145_2f63f6a25f owner;
    Audioplayer_1588146145_2f63f6a25f_TrackInfoErrorTask(Audioplayer_1588146145_2f63f6a25f owner) {
        this.owner = owner;
    }
}
