package com.bravavo.tuljidev;

/**
 * Callback of the track info lookup: passes the result on to the player
 * and keeps the message of some of the errors.
 */
final class Audioplayer_1587988345_c36ab15f63$16 implements AudioResolver.AudioCallback {
	final Audioplayer_1587988345_c36ab15f63 this$0;
	final AudioItem item;

	Audioplayer_1587988345_c36ab15f63$16(Audioplayer_1587988345_c36ab15f63 self, AudioItem val) {
		this.this$0 = self;
		this.item = val;
	}

	@Override
	public final void onResult(AudioResult result) {
		Audioplayer_1587988345_c36ab15f63.access$3300(this$0, item, result);
	}

	@Override
	public final void onError(String message, int errorCode) {
		// Only errors -3 and -1 keep their message in infoError; every other error is dropped here
		// without notice.
		if (errorCode == -3 || 
				errorCode == -1)
			this$0.infoError = message;
	}
}
