package com.bravavo.tuljidev;

/**
 * Forwards the resolve result to the owner, together with the item this callback was
 * created for.
 */
final class Audioplayer_1587988345_7e629d675e$16 implements AudioResolver.AudioCallback {

	private final Audioplayer_1587988345_7e629d675e owner;
	private final AudioItem item;
	
	Audioplayer_1587988345_7e629d675e$16(Audioplayer_1587988345_7e629d675e owner,
		AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void onResult(final AudioResult result) {
		owner.onTitleResult(item, result);
	}

	@Override
	public void onError(String message, int code) {
		// Only no-network and download errors are kept.
		if ( code == AudioResolver.ERROR_NO_NETWORK
				|| code == AudioResolver.ERROR_DOWNLOAD) {
			// Messages with other codes are dropped and leave the previous audioMessage in place.
			owner.audioMessage = message;
		}
		
	}

}
