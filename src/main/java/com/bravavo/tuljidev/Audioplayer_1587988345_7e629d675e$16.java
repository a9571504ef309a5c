package com.bravavo.tuljidev;

/**
 * Forwards load results to the owner's static handler, together with the item this callback was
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
	public void onError(String message, int type) {
		// Only messages of types -3 and -1 are kept.
		if ( type == -3 
				|| type == -1) {
			// Messages of any other type are dropped and leave the previous audioMessage in place.
			owner.audioMessage = message;
		}
		
	}

}
