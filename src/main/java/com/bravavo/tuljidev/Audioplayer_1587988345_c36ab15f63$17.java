package com.bravavo.tuljidev;

/**
 * When the track info is available, this method displays a dialog that 
 * shows it, with empty fields if no info was found.
 */
final class Audioplayer_1587988345_c36ab15f63$17 implements InfoCallback {
	final Audioplayer_1587988345_c36ab15f63 this$0;
	final AudioItem item;

	Audioplayer_1587988345_c36ab15f63$17(Audioplayer_1587988345_c36ab15f63 self, AudioItem val) {
		this$0 = self;
		this.item = val;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown, so both are never open together.
		this$0.removeDialog(3);
		Audioplayer_1587988345_c36ab15f63.access$5300(this$0);

		// fill the fields from the item and, if present, from the track info
		this$0.infoItemTitle = item.title;
		if (trackInfo != null) {
			this$0.infoTitle = trackInfo.title;
			this$0.infoArtist = trackInfo.artist;
			this$0.infoAlbum = trackInfo.album;
		} else {
			// A null trackInfo still opens the dialog, with blank title, artist and album; the
			// comment is always blank.
			this$0.infoTitle = "";
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
		}
		this$0.infoComment = "";
		this$0.infoLocation = item.path;
		Audioplayer_1587988345_c36ab15f63.access$5100(this$0);
		this$0.showingInfo = true;
		Audioplayer_1587988345_c36ab15f63.access$5500(this$0);
		this$0.showDialog(2); // trackinfo dialog
	}
}
