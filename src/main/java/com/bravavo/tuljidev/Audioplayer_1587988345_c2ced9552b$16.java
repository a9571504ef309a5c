/*
 * Receives the outcome of resolving one AudioItem for the player. A result goes back through
 * access$3300 together with the item given at construction. An error only records its message on
 * the player, and only for the two codes checked below.
 */
package com.bravavo.tuljidev;

final class Audioplayer_1587988345_c2ced9552b$16 implements AudioResolver.AudioCallback
{
	final AudioItem item;
	final Audioplayer_1587988345_c2ced9552b audioplayer;
	
	Audioplayer_1587988345_c2ced9552b$16(final Audioplayer_1587988345_c2ced9552b audioplayer, final AudioItem item)
	{
		this.audioplayer = audioplayer;
		this.item = item;
	}
	
	@Override
	public final void onResult(AudioResult result)
	{
		Audioplayer_1587988345_c2ced9552b.access$3300(this.audioplayer, this.item, result);
	}
	
	@Override
	public final void onError(String message, int code)
	{
		// Only these two codes store the message in resolveError; all other codes are
		// ignored.
		if (code == AudioResolver.ERROR_NO_NETWORK || code == AudioResolver.ERROR_DOWNLOAD) this.audioplayer.resolveError = message;
	}
}
