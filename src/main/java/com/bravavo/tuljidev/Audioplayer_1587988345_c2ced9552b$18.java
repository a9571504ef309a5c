/*
 * Opens the track info dialog for one item with no fetched information: title and path come from
 * the item, and artist, album, genre and comment are empty. It follows the same steps as the
 * InfoCallback above with a null info, except that access$5500 runs before the fields are set
 * rather than after.
 */
package com.bravavo.tuljidev;

final class Audioplayer_1587988345_c2ced9552b$18 implements Runnable
{
	final AudioItem item;
	final Audioplayer_1587988345_c2ced9552b audioplayer;
	
	Audioplayer_1587988345_c2ced9552b$18(final Audioplayer_1587988345_c2ced9552b audioplayer, final AudioItem item)
	{
		this.audioplayer = audioplayer;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		this.audioplayer.removeDialog(Audioplayer.DIALOG_GETTING_INFO);
		Audioplayer_1587988345_c2ced9552b.access$5300(this.audioplayer);
		Audioplayer_1587988345_c2ced9552b.access$5500(this.audioplayer);
		this.audioplayer.infoTitle = this.item.title;
		this.audioplayer.infoArtist = "";
		this.audioplayer.infoAlbum = "";
		this.audioplayer.infoGenre = "";
		this.audioplayer.infoComment = "";
		this.audioplayer.infoPath = this.item.path;
		Audioplayer_1587988345_c2ced9552b.access$5100(this.audioplayer);
		this.audioplayer.infoRequested = true;
		this.audioplayer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	}
}
