/*
 * Fills the player's track fields once info for one AudioItem arrives, then opens the track info
 * dialog. Title and description always come from the item. Artist, album and genre come from
 * trackInfo, or become empty strings when it is null.
 */
package com.bravavo.tuljidev;

final class Audioplayer_1587994265_82e49a302a$17 implements InfoCallback {
	final Audioplayer_1587994265_82e49a302a player;
	final AudioItem item;

	Audioplayer_1587994265_82e49a302a$17(final Audioplayer_1587994265_82e49a302a player, final AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.player.removeDialog(Audioplayer.DIALOG_GETTING_INFO);
		Audioplayer_1587994265_82e49a302a.access$5300(this.player);
		this.player.trackTitle = this.item.title;
		if (trackInfo != null) {
			this.player.trackArtist = trackInfo.artist;
			this.player.trackAlbum = trackInfo.album;
			this.player.trackGenre = trackInfo.genre;
		}
		else {
			this.player.trackGenre = "";
			this.player.trackAlbum = "";
			this.player.trackArtist = "";
		}
		// Comment is cleared on both paths, so a value left over from an earlier track is not
		// shown.
		this.player.trackComment = "";
		this.player.trackDescription = this.item.description;
		Audioplayer_1587994265_82e49a302a.access$5100(this.player);
		this.player.trackInfoShown = true;
		Audioplayer_1587994265_82e49a302a.access$5500(this.player);
		this.player.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	}
}
