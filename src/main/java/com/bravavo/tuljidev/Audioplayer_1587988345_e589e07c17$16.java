/*
 * Receives the outcome of resolving one AudioItem: a result is passed with that item to
 * access$3300, and only network or download failures keep their message in the player's lastError,
 * while other error codes are ignored.
 */
package com.bravavo.tuljidev;

final class Audioplayer_1587988345_e589e07c17$16 implements AudioResolver.AudioCallback
{
	final Audioplayer_1587988345_e589e07c17 outer;

	final AudioItem item;

	Audioplayer_1587988345_e589e07c17$16(Audioplayer_1587988345_e589e07c17 player,
			AudioItem item)
	{
		outer = player;
		this.item = item;
	}

	@Override
	public final void onResult(AudioResult result)
	{
		Audioplayer_1587988345_e589e07c17.access$3300(outer, item, result);
	}

	@Override
	public final void onError(String message, int code)
	{
		if (code == AudioResolver.ERROR_NO_NETWORK || code == AudioResolver.ERROR_DOWNLOAD)
		{
			outer.lastError = message;
		}
	}
}
