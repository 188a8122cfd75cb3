package com.calvotro.marshmello.songs;

import android.widget.Toast;

final class Audioplayer_1588145580_f7543d5ff1$19
        implements Runnable {
    final Audioplayer_1588145580_f7543d5ff1 owner;

    Audioplayer_1588145580_f7543d5ff1$19(Audioplayer_1588145580_f7543d5ff1 owner) {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        // The 1 is the duration argument, the same value as Toast.LENGTH_LONG. The progress dialog
        // is removed first so the toast is not covered.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
