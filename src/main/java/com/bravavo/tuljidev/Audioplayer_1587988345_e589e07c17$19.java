/*
 * Removes the DIALOG_GETTING_INFO dialog and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.bravavo.tuljidev;

import android.widget.Toast;

final class Audioplayer_1587988345_e589e07c17$19 implements Runnable
{
	final Audioplayer_1587988345_e589e07c17 outer;

	Audioplayer_1587988345_e589e07c17$19(Audioplayer_1587988345_e589e07c17 player)
	{
		outer = player;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(Audioplayer.DIALOG_GETTING_INFO);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
