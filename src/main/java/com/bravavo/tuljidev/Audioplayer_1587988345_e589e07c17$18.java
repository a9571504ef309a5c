package com.bravavo.tuljidev;

/**
 * Fallback that shows dialog 2 with only the item's title and source.
 */
final class Audioplayer_1587988345_e589e07c17$18 implements Runnable
{
	final Audioplayer_1587988345_e589e07c17 outer;

	final AudioItem val$item;

	Audioplayer_1587988345_e589e07c17$18(Audioplayer_1587988345_e589e07c17 e,
			AudioItem item)
	{
		outer = e;
		val$item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audioplayer_1587988345_e589e07c17.access$5300(outer);
		// Runs here before the fields are set, unlike the callback that has track info.
		Audioplayer_1587988345_e589e07c17.access$5500(outer);
		outer.infoTitle = val$item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoDetails = "";
		outer.infoComment = "";
		outer.infoSource = val$item.path;
		Audioplayer_1587988345_e589e07c17.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
