package com.bravavo.tuljidev;

/**
 * Callback of resolving a track: passes the result on to the player
 * and keeps the message of some of the errors.
 */
final class Audioplayer_1587988345_c36ab15f63$16 implements AudioResolver.AudioCallback {
	final Audioplayer_1587988345_c36ab15f63 player;
	final AudioItem item;

	Audioplayer_1587988345_c36ab15f63$16(Audioplayer_1587988345_c36ab15f63 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onResult(AudioResult result) {
		Audioplayer_1587988345_c36ab15f63.access$3300(player, item, result);
	}

	@Override
	public final void onError(String message, int code) {
		// Only these two codes keep their message in resolveError; every other error is dropped here
		// without notice.
		if (code == AudioResolver.ERROR_NO_NETWORK ||
				code == AudioResolver.ERROR_DOWNLOAD)
			player.resolveError = message;
	}
}
