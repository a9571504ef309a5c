package com.bravavo.tuljidev;

final class Audioplayer_1587994265_82e49a302a$16 implements AudioResolver.AudioCallback {
	final /* synthetic */ Audioplayer_1587994265_82e49a302a this$0;
	final /* synthetic */ AudioItem val$a;

	Audioplayer_1587994265_82e49a302a$16(final Audioplayer_1587994265_82e49a302a activity, final AudioItem val$a) {
		this.this$0 = activity;
		this.val$a = val$a;
	}

	@Override
	public final void onError(final String s, final int n) {
		// Only codes -3 and -1 record a message. Other codes are ignored.
		if (n == -3 || n == -1) {
			this.this$0.audioErrorMessage = s;
		}
	}

	@Override
	public final void onResult(final AudioResult audioResult) {
		// Forwards the result together with the item captured when this callback was created.
		Audioplayer_1587994265_82e49a302a.access$3300(this.this$0, this.val$a, audioResult);
	}
}
