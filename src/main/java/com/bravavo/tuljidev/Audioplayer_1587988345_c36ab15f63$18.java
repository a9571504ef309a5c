package com.bravavo.tuljidev;

/**
 * Shows the track info dialog with only the fields taken from the item.
 */
final class Audioplayer_1587988345_c36ab15f63$18 implements Runnable {
	final Audioplayer_1587988345_c36ab15f63 this$0;
	final AudioItem item;

	Audioplayer_1587988345_c36ab15f63$18(Audioplayer_1587988345_c36ab15f63 self, AudioItem val) {
		this$0 = self;
		this.item = val;
	}

	@Override
	public final void run() {
		// Like the info callback but with every info field blank; access$5500 runs before the
		// fields are set rather than after.
		this$0.removeDialog(3);
		Audioplayer_1587988345_c36ab15f63.access$5300(this$0);

		Audioplayer_1587988345_c36ab15f63.access$5500(this$0);
		this$0.infoItemTitle = item.title;
		this$0.infoTitle = "";
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoComment = "";
		this$0.infoLocation = item.path;
		Audioplayer_1587988345_c36ab15f63.access$5100(this$0);
		this$0.showingInfo = true;
		this$0.showDialog(2); // trackinfo dialog
	}
}
