/*
 * Runnable that removes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.calvotro.marshmello.songs;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audioplayer_1588056434_4bb668d585 owner;

    TrackInfoErrorTask(final Audioplayer_1588056434_4bb668d585 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // The owner serves as the Context for the toast.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
