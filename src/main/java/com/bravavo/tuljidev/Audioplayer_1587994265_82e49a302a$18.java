package com.bravavo.tuljidev;

final class Audioplayer_1587994265_82e49a302a$18 implements Runnable {
	final /* synthetic */ Audioplayer_1587994265_82e49a302a this$0;
	final /* synthetic */ AudioItem val$a;

	Audioplayer_1587994265_82e49a302a$18(final Audioplayer_1587994265_82e49a302a activity, final AudioItem val$a) {
		this.this$0 = activity;
		this.val$a = val$a;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audioplayer_1587994265_82e49a302a.access$5300(this.this$0);
		Audioplayer_1587994265_82e49a302a.access$5500(this.this$0);
		this.this$0.trackTitle = this.val$a.title;
		this.this$0.trackGenre = (this.this$0.trackArtist = (this.this$0.trackAlbum = ""));
		this.this$0.trackComment = "";
		this.this$0.trackDescription = this.val$a.description;
		Audioplayer_1587994265_82e49a302a.access$5100(this.this$0);
		this.this$0.trackInfoShown = true;
		this.this$0.showDialog(2);
	}
}
