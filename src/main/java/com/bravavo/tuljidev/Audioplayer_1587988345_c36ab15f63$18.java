/*
 * Runs on the player to close the getting-info dialog, fill its info fields from the item alone
 * and then open the track info dialog.
 */
package com.bravavo.tuljidev;

/**
 * Shows the track info dialog with only the fields taken from the item.
 */
final class Audioplayer_1587988345_c36ab15f63$18 implements Runnable {
	final Audioplayer_1587988345_c36ab15f63 player;
	final AudioItem item;

	Audioplayer_1587988345_c36ab15f63$18(Audioplayer_1587988345_c36ab15f63 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run() {
		player.removeDialog(Audioplayer.DIALOG_GETTING_INFO);
		Audioplayer_1587988345_c36ab15f63.access$5300(player);

		Audioplayer_1587988345_c36ab15f63.access$5500(player);
		player.infoItemTitle = item.title;
		// Title, artist, album and comment are blanked, so no values from an earlier track stay in
		// the dialog.
		player.infoTitle = "";
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoComment = "";
		player.infoLocation = item.path;
		Audioplayer_1587988345_c36ab15f63.access$5100(player);
		player.showingInfo = true;
		player.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	}
}
