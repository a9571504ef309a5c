/*
 * Callback for a track info request: it clears the progress dialog, ends the request, copies the
 * artist, album and genre from the info along with the item's title and path into the owner, then
 * redraws and shows the track info dialog.
 */
package com.bravavo.tuljidev;

final class Audioplayer_1587988345_7e629d675e$17 implements InfoCallback {

	private final Audioplayer_1587988345_7e629d675e owner;
	private final AudioItem item;
	
	Audioplayer_1587988345_7e629d675e$17(Audioplayer_1587988345_7e629d675e owner,
		AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(final TrackInfo info) {
		owner.removeDialog(Audioplayer.DIALOG_GETTING_INFO);
		owner.stopTrackInfoRequest();
		owner.trackTitle = item.title;
		if ( info != null ) {
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackGenre = info.genre;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackGenre = "";
		}
		owner.trackComment = "";
		owner.trackLocation = item.path;
		owner.updateTrackInfo();
		owner.showingTrackDetails = true;
		owner.refreshControls();
		owner.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	}
		
}
