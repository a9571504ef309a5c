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
	public final void onError(String uri, int sourceId) {
		// Only these two source ids update resolvedUri; any other id leaves it unchanged.
		if ((sourceId == -3) || (sourceId == -1))
			outer.resolvedUri = uri;
	}
}
