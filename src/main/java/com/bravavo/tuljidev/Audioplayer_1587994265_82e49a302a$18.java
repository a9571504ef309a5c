/*
 * Does the same as the $17 callback with a null trackInfo: the item's title and description are
 * kept, the other track fields are blanked and the track info dialog is opened. Unlike $17,
 * access$5500 runs here before the fields are set.
 */
package com.bravavo.tuljidev;

final class Audioplayer_1587994265_82e49a302a$18 implements Runnable {
	final Audioplayer_1587994265_82e49a302a player;
	final AudioItem item;

	Audioplayer_1587994265_82e49a302a$18(final Audioplayer_1587994265_82e49a302a player, final AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run() {
		this.player.removeDialog(Audioplayer.DIALOG_GETTING_INFO);
		Audioplayer_1587994265_82e49a302a.access$5300(this.player);
		Audioplayer_1587994265_82e49a302a.access$5500(this.player);
		this.player.trackTitle = this.item.title;
		this.player.trackAlbum = "";
		this.player.trackArtist = "";
		this.player.trackGenre = "";
		this.player.trackComment = "";
		this.player.trackDescription = this.item.description;
		Audioplayer_1587994265_82e49a302a.access$5100(this.player);
		this.player.trackInfoShown = true;
		this.player.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	}
}
