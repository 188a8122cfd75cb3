package com.calvotro.marshmello.songs;

import android.media.AudioManager;

final class Audioplayer$16 implements com.calvotro.marshmello.songs.MetadataTask.TrackListener {
	final AudioItem item;
	final com.calvotro.marshmello.songs.Audioplayer this$0;
	Audioplayer$16(final com.calvotro.marshmello.songs.Audioplayer name, final AudioItem item) {
		super();
		this.this$0 = name;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(final com.calvotro.marshmello.songs.LoadedTrack track) {
		Audioplayer.access$3300(this.this$0, this.item, track);
	}
	@Override
	public final void onFocusChange(final String action, final int focusChange) {
		// Records the action only on a full loss or a loss where ducking is allowed; other focus
		// changes leave it unchanged.
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK || focusChange == AudioManager.AUDIOFOCUS_LOSS) {
			this.this$0.focusLossAction = action;
		}
	}
}
