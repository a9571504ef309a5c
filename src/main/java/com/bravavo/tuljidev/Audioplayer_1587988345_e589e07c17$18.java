/*
 * Shows the track info dialog with only the item's title and path, leaving artist, album, genre
 * and comment blank, after removing the DIALOG_GETTING_INFO dialog.
 */
package com.bravavo.tuljidev;

final class Audioplayer_1587988345_e589e07c17$18 implements Runnable
{
	final Audioplayer_1587988345_e589e07c17 outer;

	final AudioItem item;

	Audioplayer_1587988345_e589e07c17$18(Audioplayer_1587988345_e589e07c17 player,
			AudioItem item)
	{
		outer = player;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(Audioplayer.DIALOG_GETTING_INFO);
		Audioplayer_1587988345_e589e07c17.access$5300(outer);
		// Unlike the TrackInfo callback, access$5500 runs here before the fields are filled and
		// before showingTrackInfo is set.
		Audioplayer_1587988345_e589e07c17.access$5500(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoSource = item.path;
		Audioplayer_1587988345_e589e07c17.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	}
}
