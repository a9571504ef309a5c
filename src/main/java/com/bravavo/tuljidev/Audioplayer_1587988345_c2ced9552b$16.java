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
	public final void onError(String message, int status)
	{
		// Only statuses -3 and -1 store the message in resolveError; all other statuses are
		// ignored.
		if (status == -3 || status == -1) this.audioplayer.resolveError = message;
	}
}
