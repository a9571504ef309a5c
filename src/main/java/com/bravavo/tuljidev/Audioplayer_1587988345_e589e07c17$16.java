package com.bravavo.tuljidev;

/**
 * Callback bound to the item it was created for.
 */
final class Audioplayer_1587988345_e589e07c17$16 implements AudioResolver.AudioCallback
{
	final Audioplayer_1587988345_e589e07c17 outer;

	final AudioItem val$item;

	Audioplayer_1587988345_e589e07c17$16(Audioplayer_1587988345_e589e07c17 e,
			AudioItem item)
	{
		outer = e;
		val$item = item;
	}

	@Override
	public final void onResult(AudioResult result)
	{
		// Passes along the item captured at construction, not the current one.
		Audioplayer_1587988345_e589e07c17.access$3300(outer, val$item, result);
	}

	@Override
	public final void onError(String error, int code)
	{
		// Only these two codes record an error; all others are ignored.
		if (code == -3 || code == -1)
		{
			outer.lastError = error;
		}
	}
}
