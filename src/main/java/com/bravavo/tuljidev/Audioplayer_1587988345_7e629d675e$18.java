/*
 * Runnable that shows the track info dialog without any metadata, using only the item's title and
 * path.
 */
package com.bravavo.tuljidev;

final class Audioplayer_1587988345_7e629d675e$18 implements Runnable {
	
	private final Audioplayer_1587988345_7e629d675e owner;
	private final AudioItem item;
	
	Audioplayer_1587988345_7e629d675e$18(Audioplayer_1587988345_7e629d675e owner,
		AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void run() {
		owner.removeDialog(Audioplayer.DIALOG_GETTING_INFO);
		owner.stopTrackInfoRequest();
		// Here refreshControls runs before the fields are filled, not after updateTrackInfo.
		owner.refreshControls();
		owner.trackTitle = item.title;
		// Artist, album, genre and comment are blanked here, since no info object is available to
		// fill them.
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackGenre = "";
		owner.trackComment = "";
		owner.trackLocation = item.path;
		owner.updateTrackInfo();
		owner.showingTrackDetails = true;
		owner.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	}
	
}
