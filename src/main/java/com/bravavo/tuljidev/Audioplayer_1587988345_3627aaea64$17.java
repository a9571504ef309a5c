/*
 * Callback that fills the player's track-info fields from a TrackInfo result and shows the
 * track-info dialog in place of the getting-info dialog.
 */
package com.bravavo.tuljidev;

final class Audioplayer_1587988345_3627aaea64$17 implements InfoCallback {
	final Audioplayer_1587988345_3627aaea64 outer;
	final AudioItem item;
	
	Audioplayer_1587988345_3627aaea64$17(Audioplayer_1587988345_3627aaea64 player, AudioItem item) {
		outer = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(Audioplayer.DIALOG_GETTING_INFO);
		Audioplayer_1587988345_3627aaea64.access$5300(outer);
		outer.infoTitle = item.title;
		// A null result still opens the dialog, with artist, album and genre left blank.
		if (info != null) {
			outer.infoArtist = info.artist;
			outer.infoAlbum = info.album;
			outer.infoGenre = info.genre;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoComment = "";
		outer.infoDescription = item.description;
		Audioplayer_1587988345_3627aaea64.access$5100(outer);
		// Here the flag is set before access$5500 runs and the dialog is shown.
		outer.infoDialogRequested = true;
		Audioplayer_1587988345_3627aaea64.access$5500(outer);
		outer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	}
}
