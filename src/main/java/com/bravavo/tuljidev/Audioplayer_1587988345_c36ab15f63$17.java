package com.bravavo.tuljidev;

/**
 * When the track info is available, this method displays a dialog that 
 * shows it, with empty fields if no info was found.
 */
final class Audioplayer_1587988345_c36ab15f63$17 implements InfoCallback {
	final Audioplayer_1587988345_c36ab15f63 player;
	final AudioItem item;

	Audioplayer_1587988345_c36ab15f63$17(Audioplayer_1587988345_c36ab15f63 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown, so both are never open together.
		player.removeDialog(Audioplayer.DIALOG_GETTING_INFO);
		Audioplayer_1587988345_c36ab15f63.access$5300(player);

		// fill the fields from the item and, if present, from the track info
		player.infoItemTitle = item.title;
		if (trackInfo != null) {
			player.infoTitle = trackInfo.title;
			player.infoArtist = trackInfo.artist;
			player.infoAlbum = trackInfo.album;
		} else {
			// A null trackInfo still opens the dialog, with blank title, artist and album; the
			// comment is always blank.
			player.infoTitle = "";
			player.infoArtist = "";
			player.infoAlbum = "";
		}
		player.infoComment = "";
		player.infoLocation = item.path;
		Audioplayer_1587988345_c36ab15f63.access$5100(player);
		player.showingInfo = true;
		Audioplayer_1587988345_c36ab15f63.access$5500(player);
		player.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	}
}
