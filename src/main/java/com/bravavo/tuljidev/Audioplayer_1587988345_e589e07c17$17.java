/*
 * Fills the player's track info fields from the item and a TrackInfo lookup result, then shows the
 * track info dialog after removing the DIALOG_GETTING_INFO dialog.
 */
package com.bravavo.tuljidev;

final class Audioplayer_1587988345_e589e07c17$17 implements InfoCallback
{
	final Audioplayer_1587988345_e589e07c17 outer;

	final AudioItem item;

	Audioplayer_1587988345_e589e07c17$17(Audioplayer_1587988345_e589e07c17 player,
			AudioItem item)
	{
		outer = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		outer.removeDialog(Audioplayer.DIALOG_GETTING_INFO);
		Audioplayer_1587988345_e589e07c17.access$5300(outer);
		outer.infoTitle = item.title;
		// A null result leaves artist, album and genre empty instead of null.
		if (info != null)
		{
			outer.infoArtist = info.artist;
			outer.infoAlbum = info.album;
			outer.infoGenre = info.genre;
		}
		else
		{
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		// Comment is left blank and the source is the item's path, whatever the lookup returned.
		outer.infoComment = "";
		outer.infoSource = item.path;
		Audioplayer_1587988345_e589e07c17.access$5100(outer);
		// Set before access$5500 runs and dialog 2 is shown.
		outer.showingTrackInfo = true;
		Audioplayer_1587988345_e589e07c17.access$5500(outer);
		outer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	}
}
