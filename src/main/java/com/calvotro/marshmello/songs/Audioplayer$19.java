package com.calvotro.marshmello.songs;

import android.widget.Toast;

final class Audioplayer$19 implements Runnable {
	final com.calvotro.marshmello.songs.Audioplayer this$0;
	Audioplayer$19(final com.calvotro.marshmello.songs.Audioplayer name) {
		super();
		this.this$0 = name;
	}
	@Override
	public final void run() {
		// Closes dialog 3 before telling the user the track info could not be loaded.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
