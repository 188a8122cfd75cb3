package com.calvotro.marshmello.songs;

final class Audioplayer$18 implements Runnable {
	final AudioItem item;
	final com.calvotro.marshmello.songs.Audioplayer this$0;
	Audioplayer$18(final com.calvotro.marshmello.songs.Audioplayer name, final AudioItem item) {
		super();
		this.this$0 = name;
		this.item = item;
	}
	@Override
	public final void run() {
		// Shows the details dialog with only title and path; the other fields are emptied so no
		// values from an earlier track remain.
		this.this$0.removeDialog(3);
		Audioplayer.access$5300(this.this$0);
		Audioplayer.access$5500(this.this$0);
		this.this$0.detailTitle = this.item.title;
		this.this$0.detailArtist = "";
		this.this$0.detailAlbum = "";
		this.this$0.detailGenre = "";
		this.this$0.detailInfo = "";
		this.this$0.detailPath = this.item.path;
		Audioplayer.access$5100(this.this$0);
		this.this$0.detailsAvailable = true;
		this.this$0.showDialog(2);
	}
}
