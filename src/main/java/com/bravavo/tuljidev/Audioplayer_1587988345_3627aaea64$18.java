/*
 * Fallback that dismisses the getting-info dialog and shows the track-info dialog with only the
 * item's title and description, every other info field blank.
 */
package com.bravavo.tuljidev;

final class Audioplayer_1587988345_3627aaea64$18 implements Runnable {
	final Audioplayer_1587988345_3627aaea64 outer;
	final AudioItem item;
	
	Audioplayer_1587988345_3627aaea64$18(Audioplayer_1587988345_3627aaea64 player, AudioItem item) {
		outer = player;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audioplayer.DIALOG_GETTING_INFO);
		Audioplayer_1587988345_3627aaea64.access$5300(outer);
		// Unlike the callback path, access$5500 runs here before the info fields are filled and
		// the flag is set.
		Audioplayer_1587988345_3627aaea64.access$5500(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoDescription = item.description;
		Audioplayer_1587988345_3627aaea64.access$5100(outer);
		outer.infoDialogRequested = true;
		outer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	}
}
