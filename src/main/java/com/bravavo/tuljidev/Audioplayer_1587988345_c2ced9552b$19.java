/*
 * Runs when track information can't be obtained: removes the getting-info dialog and shows a long
 * toast with the unable_to_get_track_info string, using the player as the toast's context.
 */
package com.bravavo.tuljidev;

import android.widget.Toast;

final class Audioplayer_1587988345_c2ced9552b$19 implements Runnable
{
	final Audioplayer_1587988345_c2ced9552b audioplayer;
	
	Audioplayer_1587988345_c2ced9552b$19(final Audioplayer_1587988345_c2ced9552b audioplayer)
	{
		this.audioplayer = audioplayer;
	}
	
	@Override
	public final void run()
	{
		this.audioplayer.removeDialog(Audioplayer.DIALOG_GETTING_INFO);
		// Closes dialog 3 without opening dialog 2.
		Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
