/*
 * Dismisses the getting-info dialog and shows a long toast saying the track info could not be
 * obtained.
 */
package com.bravavo.tuljidev;

import android.widget.Toast;

final class Audioplayer_1587988345_3627aaea64$19 implements Runnable {
	final Audioplayer_1587988345_3627aaea64 outer;
	
	Audioplayer_1587988345_3627aaea64$19(Audioplayer_1587988345_3627aaea64 player) {
		outer = player;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audioplayer.DIALOG_GETTING_INFO);
		// Dialog 3 is removed before the toast.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
