package com.bravavo.tuljidev;

/**
 * Fills the track info fields from the lookup result and shows dialog 2.
 */
final class Audioplayer_1587988345_e589e07c17$17 implements InfoCallback
{
	final Audioplayer_1587988345_e589e07c17 outer;

	final AudioItem val$item;

	Audioplayer_1587988345_e589e07c17$17(Audioplayer_1587988345_e589e07c17 e,
			AudioItem item)
	{
		outer = e;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		outer.removeDialog(3);
		Audioplayer_1587988345_e589e07c17.access$5300(outer);
		outer.infoTitle = val$item.title;
		// A null result leaves artist, album and details empty instead of null.
		if (info != null)
		{
			outer.infoArtist = info.artist;
			outer.infoAlbum = info.album;
			outer.infoDetails = info.genre;
		}
		else
		{
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoDetails = "";
		}
		// The comment is always cleared, whatever the result.
		outer.infoComment = "";
		outer.infoSource = val$item.path;
		Audioplayer_1587988345_e589e07c17.access$5100(outer);
		// Set before access$5500 and showDialog(2) run.
		outer.showingTrackInfo = true;
		Audioplayer_1587988345_e589e07c17.access$5500(outer);
		outer.showDialog(2);
	}
}
