/*
 * Fills the player's track-info fields when information for one item arrives, then shows
 * DIALOG_TRACK_INFO. The getting-info dialog is removed first, title and path come from the item,
 * and artist, album and genre come from the info or become empty strings when it is null. Every
 * field is set before showDialog, so the dialog opens with this item's data.
 */
package com.bravavo.tuljidev;

final class Audioplayer_1587988345_c2ced9552b$17 implements InfoCallback
{
	final AudioItem item;
	final Audioplayer_1587988345_c2ced9552b audioplayer;
	
	Audioplayer_1587988345_c2ced9552b$17(final Audioplayer_1587988345_c2ced9552b audioplayer, final AudioItem item)
	{
		this.audioplayer = audioplayer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this.audioplayer.removeDialog(Audioplayer.DIALOG_GETTING_INFO);
		Audioplayer_1587988345_c2ced9552b.access$5300(this.audioplayer);
		this.audioplayer.infoTitle = this.item.title;
		if (info != null) {
			this.audioplayer.infoArtist = info.artist;
			this.audioplayer.infoAlbum = info.album;
			this.audioplayer.infoGenre = info.genre;
		}
		else {
			this.audioplayer.infoArtist = "";
			this.audioplayer.infoAlbum = "";
			this.audioplayer.infoGenre = "";
		}
		// The comment is always cleared; only title and path come from the item.
		this.audioplayer.infoComment = "";
		this.audioplayer.infoPath = this.item.path;
		Audioplayer_1587988345_c2ced9552b.access$5100(this.audioplayer);
		this.audioplayer.infoRequested = true;
		Audioplayer_1587988345_c2ced9552b.access$5500(this.audioplayer);
		this.audioplayer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	}
}
