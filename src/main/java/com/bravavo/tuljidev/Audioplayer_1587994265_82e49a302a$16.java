/*
 * A callback for one AudioItem: a result is passed, together with that item, to
 * Audioplayer_1587994265_82e49a302a through access$3300. An error only stores its message on the
 * player, and only for two codes.
 */
package com.bravavo.tuljidev;

final class Audioplayer_1587994265_82e49a302a$16 implements AudioResolver.AudioCallback {
	final Audioplayer_1587994265_82e49a302a player;
	final AudioItem item;

	Audioplayer_1587994265_82e49a302a$16(final Audioplayer_1587994265_82e49a302a player, final AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onError(final String message, final int code) {
		// Only no-network and download errors record a message. Other codes are ignored.
		if (code == AudioResolver.ERROR_NO_NETWORK || code == AudioResolver.ERROR_DOWNLOAD) {
			// This overwrites any earlier message kept on the player.
			this.player.audioErrorMessage = message;
		}
	}

	@Override
	public final void onResult(final AudioResult audioResult) {
		Audioplayer_1587994265_82e49a302a.access$3300(this.player, this.item, audioResult);
	}
}
