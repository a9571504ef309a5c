package com.bravavo.tuljidev;

final class Audioplayer_1587994265_82e49a302a$17 implements InfoCallback {
	final /* synthetic */ Audioplayer_1587994265_82e49a302a this$0;
	final /* synthetic */ AudioItem val$a;

	Audioplayer_1587994265_82e49a302a$17(final Audioplayer_1587994265_82e49a302a activity, final AudioItem val$a) {
		this.this$0 = activity;
		this.val$a = val$a;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown, so the two are never open together.
		this.this$0.removeDialog(3);
		Audioplayer_1587994265_82e49a302a.access$5300(this.this$0);
		this.this$0.trackTitle = this.val$a.title;
		if (trackInfo != null) {
			this.this$0.trackArtist = trackInfo.artist;
			this.this$0.trackAlbum = trackInfo.album;
			this.this$0.trackGenre = trackInfo.genre;
		}
		else {
			final Audioplayer_1587994265_82e49a302a activity = this.this$0;
			final String empty = "";
			this.this$0.trackGenre = empty;
			activity.trackAlbum = empty;
			this.this$0.trackArtist = empty;
		}
		this.this$0.trackComment = "";
		this.this$0.trackDescription = this.val$a.description;
		Audioplayer_1587994265_82e49a302a.access$5100(this.this$0);
		// trackInfoShown is set before dialog 2 is shown.
		this.this$0.trackInfoShown = true;
		Audioplayer_1587994265_82e49a302a.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
