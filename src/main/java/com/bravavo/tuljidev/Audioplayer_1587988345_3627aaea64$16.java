package com.bravavo.tuljidev;

/**
 * Callback bound to one item; results are forwarded to the player together with that item.
 */
final class Audioplayer_1587988345_3627aaea64$16 implements AudioResolver.AudioCallback {
	final Audioplayer_1587988345_3627aaea64 outer;
	final AudioItem item;
	
	Audioplayer_1587988345_3627aaea64$16(Audioplayer_1587988345_3627aaea64 player, AudioItem item) {
		outer = player;
		this.item = item;
	}

	@Override
	public final void onResult(AudioResult result) {
		Audioplayer_1587988345_3627aaea64.access$3300(outer, item, result);
	}

	@Override
	public final void onError(String message, int code) {
		// Only these two error codes store the message in resolveError; other codes change nothing.
		if (code == AudioResolver.ERROR_NO_NETWORK || code == AudioResolver.ERROR_DOWNLOAD)
			outer.resolveError = message;
	}
}
