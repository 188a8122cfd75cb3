package com.calvotro.marshmello.songs;

final class Audioplayer$17 implements com.calvotro.marshmello.songs.TrackDetailsCallback {
	final AudioItem item;
	final com.calvotro.marshmello.songs.Audioplayer this$0;
	Audioplayer$17(final com.calvotro.marshmello.songs.Audioplayer name, final AudioItem item) {
		super();
		this.this$0 = name;
		this.item = item;
	}
	@Override
	public final void onMetadataLoaded(final com.calvotro.marshmello.songs.TrackDetails details) {
		// Closes dialog 3 before the details dialog 2 is shown.
		this.this$0.removeDialog(3);
		Audioplayer.access$5300(this.this$0);
		this.this$0.detailTitle = this.item.title;
		// With null details the artist, album and genre are set to empty strings, so the dialog
		// never shows values from an earlier track.
		if (details != null) {
			this.this$0.detailArtist = details.artist;
			this.this$0.detailAlbum = details.album;
			this.this$0.detailGenre = details.genre;
		} else {
			this.this$0.detailArtist = "";
			this.this$0.detailAlbum = "";
			this.this$0.detailGenre = "";
		}
		this.this$0.detailInfo = "";
		this.this$0.detailPath = this.item.path;
		Audioplayer.access$5100(this.this$0);
		// The flag is set before showDialog(2), so the dialog sees the new fields.
		this.this$0.detailsAvailable = true;
		Audioplayer.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
